/*
 * Builds a form that gathers a sequence file dropped from a remote explorer, an Augustus species,
 * an output folder and an email address, and starts an Augustus job through AugustusModel when Run
 * is pressed. The constructor stacks the help, input, options, output and email groups 10 pixels
 * apart, followed by the Run button. A ProcessQueryComposite is added only when
 * PipelineProcessQuery has an instance, and a citation label is anchored under whichever of those
 * widgets came last. The create helpers fill the widget fields that validate() and the Run
 * listener read later, so addListeners is called last. Connection credentials come from
 * PreferenceManager, and the job is refused when they are missing.
 */
package com.calvetro.piplinestools.views.pipeline;

import com.calvetro.commons.model.DropManager;
import com.calvetro.pipelinestools.utils.PipelineProcessQuery;
import com.calvetro.pipelinestools.utils.PipelineUtils;
import com.calvetro.pipelinestools.utils.ProcessQueryComposite;
import com.calvetro.piplinestools.model.GproInputValidator;
import com.calvetro.piplinestools.model.pipeline.AugustusModel;
import com.calvetro.preprocessing.views.PreprocessingOutputComposite;
import com.calvetro.utils.PreferenceManager;

import java.util.Arrays;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class PipelineAugustusCompositeForm extends Composite {
	/**
	 * This is the dialog title used by validate(). The Run listener passes the same text as a
	 * literal instead.
	 */
	private final String TITLE = "Augustus";

	/**
	 * These names reach runAugustus unchanged, as the combo's visible text. createOptionsGroup
	 * sorts this array in place, so its order changes once the form is built.
	 */
	private String[] arraySpecies = { "human", "fly", "arabidopsis", "brugia",
			"aedes", "tribolium", "schistosoma", "tetrahymena", "galdieria",
			"maize", "toxoplasma", "caenorhabditis", "aspergillus_fumigatus",
			"aspergillus_nidulans", "aspergillus_oryzae", "aspergillus_terreus",
			"botrytis_cinerea", "candida_albicans", "candida_guilliermondii",
			"candida_tropicalis", "chaetomium_globosum",
			"coccidioides_immitis", "coprinus", "coprinus_cinereus",
			"cryptococcus_neoformans_gattii",
			"cryptococcus_neoformans_neoformans_B",
			"cryptococcus_neoformans_neoformans_JEC21",
			"debaryomyces_hansenii", "encephalitozoon_cuniculi_GB",
			"eremothecium_gossypii", "fusarium_graminearum",
			"histoplasma_capsulatum", "kluyveromyces_lactis",
			"laccaria_bicolor", "lamprey", "leishmania_tarentolae",
			"lodderomyces_elongisporus", "magnaporthe_grisea",
			"neurospora_crassa", "phanerochaete_chrysosporium",
			"pichia_stipitis", "rhizopus_oryzae",
			"saccharomyces_cerevisiae_S288C",
			"saccharomyces_cerevisiae_rm11-1a_1",
			"schizosaccharomyces_pombe", "trichinella", "ustilago_maydis",
			"yarrowia_lipolytica", "nasonia", "tomato", "chlamydomonas",
			"amphimedon", "pneumocystis" };

	private Text textInputFile;
	private Text textOutputFolder;
	private Text textEmail;

	private Button buttonRun;

	private CCombo comboSpecies;

	/**
	 * formWidth fixes the width of every group, the process composite and the citation label. The
	 * Run button keeps its natural size.
	 */
	public PipelineAugustusCompositeForm(Composite parent, int style,
			int formWidth) {
		super(parent, style);

		FormLayout layout = new FormLayout();
		layout.marginHeight = 20;
		layout.marginWidth = 20;
		setLayout(layout);

		FormData layoutData = new FormData();

		Group groupHelp = createHelpGroup(this);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(0, 0);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.width = formWidth;
		groupHelp.setLayoutData(layoutData);

		Group groupInput = createInputGroup(this, SWT.NONE);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(groupHelp, 10);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.width = formWidth;
		groupInput.setLayoutData(layoutData);

		Group groupOptions = createOptionsGroup(this, SWT.NONE);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(groupInput, 10);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.width = formWidth;
		groupOptions.setLayoutData(layoutData);

		Group groupOutput = createOutputGroup(this, SWT.NONE);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(groupOptions, 10);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.width = formWidth;
		groupOutput.setLayoutData(layoutData);

		Group groupEmail = createEmailGroup(this, SWT.NONE);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(groupOutput, 10);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.width = formWidth;
		groupEmail.setLayoutData(layoutData);

		// Buttons
		buttonRun = new Button(this, SWT.PUSH);
		buttonRun.setText("Run");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(groupEmail, 20);
		// The button's left edge follows textEmail inside the email group rather than the form
		// margin. This works because createEmailGroup has already assigned textEmail above.
		layoutData.left = new FormAttachment(textEmail, 0, SWT.LEFT);

		buttonRun.setLayoutData(layoutData);

		// previousControl tracks the lowest widget so far. The citation therefore sits under the
		// process composite when one exists, and otherwise directly under Run.
		Control previousControl = buttonRun;
		// Adding query composite
		PipelineProcessQuery pipelineProcessQuery = PipelineProcessQuery
				.getInstance();
		// With no PipelineProcessQuery instance the query composite is skipped entirely, and the
		// citation moves up to 20 pixels below Run.
		if (pipelineProcessQuery != null) {
			ProcessQueryComposite processComposite = new ProcessQueryComposite(
					this, 0);
			layoutData = new FormData();
			layoutData.top = new FormAttachment(buttonRun, 40);
			layoutData.left = new FormAttachment(buttonRun, 0, SWT.LEFT);
			layoutData.width = formWidth;
			processComposite.setLayoutData(layoutData);

			previousControl = processComposite;
		}
		// Citing
		Label labelCiting = new Label(this, SWT.WRAP);
		// SWT.WRAP together with the fixed width below lets the long citation wrap onto several
		// lines instead of widening the form.
		labelCiting
				.setText("Cite Augustus: \nMario Stanke, Rasmus Steinkamp, Stephan Waack and Burkhard Morgenstern (2004). AUGUSTUS: a web server for gene finding in eukaryotes. Nucleic Acids Research, Vol. 32, W309-W312 ");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(previousControl, 20);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.width = formWidth;
		labelCiting.setLayoutData(layoutData);

		this.addListeners();
	}

	// Group email
	private Group createEmailGroup(Composite parent, int style) {
		Group group = new Group(parent, style);
		group.setText("Notification");
		group.setLayout(new GridLayout(1, false));

		Label labelEmail = new Label(group, SWT.NONE);
		labelEmail.setText("Email address for notifications");
		labelEmail.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false,
				false));

		textEmail = new Text(group, SWT.BORDER | SWT.SINGLE);
		textEmail.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Any exception from reading the preference is swallowed, which leaves the field empty.
		// The length check avoids writing an empty string into it.
		try {
			String email = PreferenceManager.getInstance().get("email", "");
			if (email != null && email.length() > 0) {
				textEmail.setText(email);
			}
		} catch (Exception ex) {
		}
		return group;
	}

	// Group output
	private Group createOutputGroup(Composite parent, int style) {
		Group group = new Group(parent, style);
		group.setText("Output");
		group.setLayout(new GridLayout(1, false));
		// The output path comes from a PreprocessingOutputComposite. Its inner text control is
		// kept as textOutputFolder so that validate() and the Run listener can read it.
		PreprocessingOutputComposite poc = new PreprocessingOutputComposite(
				group, SWT.NONE, "Output");
		poc.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		textOutputFolder = poc.getTextControl();
		return group;
	}

	// Group input
	private Group createInputGroup(Composite parent, int style) {
		Group group = new Group(parent, style);
		group.setText("Input");
		group.setLayout(new GridLayout(2, false));

		Label labelFile = new Label(group, SWT.NONE);
		labelFile.setText("Sequence file:");
		labelFile.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false,
				false));

		// The field is read-only, so it is filled only by the drop target below. validateInput()
		// then just tests it for non-empty text.
		textInputFile = new Text(group, SWT.BORDER | SWT.READ_ONLY | SWT.SINGLE);
		textInputFile.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
				true));
		// The host, user and password are read from preferences once, at construction, and passed
		// to DropManager with the fixed port string.
		new DropManager(textInputFile, 3,
				PreferenceManager.getInstance().get("ssh_host", ""), "21",
				PreferenceManager.getInstance().get("ssh_user", ""),
				PreferenceManager.getInstance().get("ssh_password", ""));

		return group;
	}

	// Group options
	private Group createOptionsGroup(Composite parent, int style) {
		Group group = new Group(parent, style);
		group.setText("Options");
		group.setLayout(new GridLayout(2, false));

		Label labelSpecies = new Label(group, SWT.NONE);
		labelSpecies.setText("Species:");
		labelSpecies.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false,
				false));

		// Species combo
		Arrays.sort(arraySpecies);
		// The combo is read-only with no preselected item, so getText() stays empty until a
		// species is picked. validate() requires one to be picked.
		comboSpecies = new CCombo(group, SWT.BORDER | SWT.READ_ONLY);
		comboSpecies.setItems(arraySpecies);
		comboSpecies.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false,
				false));
		((GridData) comboSpecies.getLayoutData()).widthHint = 300;

		return group;
	}

	/**
	 * The group holds a single label with no layout data, so FormLayout places it at the group's
	 * top-left, inside the 20 by 10 pixel margins.
	 */
	private Group createHelpGroup(Composite parent) {
		Group group = new Group(parent, SWT.NONE);
		FormLayout layout = new FormLayout();
		layout.marginHeight = 10;
		layout.marginWidth = 20;
		group.setLayout(layout);
		group.setText("Instructions");

		Label label = new Label(group, SWT.NONE);
		label
				.setText("AUGUSTUS is a program that predicts genes in eukaryotic genomic sequences");

		return group;
	}

	private void addListeners() {
		this.buttonRun.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// validate() checks email format, then the output folder, then the input file, then
				// the species, and stops at the first failure.
				if (!validate())
					return;

				AugustusModel augustusModel = new AugustusModel();
				try {
					// The credentials and the preference email are read at click time, so changes
					// made in preferences after the form was built still apply to the job.
					String user = PreferenceManager.getInstance().get(
							"ssh_user", "");
					String password = PreferenceManager.getInstance().get(
							"ssh_password", "");
					String email = PreferenceManager.getInstance().get("email",
							"");
					String host = PreferenceManager.getInstance().get(
							"ssh_host", "");
					// User, password and the stored preference email must all be non-empty, while
					// the host is not checked here. The job itself is sent the form's email field,
					// not this preference value.
					if (user == null || user.length() == 0
							|| password == null || password.length() == 0
							|| email == null || email.length() == 0) {
						MessageDialog
								.openWarning(
										getShell(),
										"Augustus",
										"Please, configure first your pipeline connection data at \"Preferences->Pipeline connection settings\"");
						return;
					}

					if (textInputFile.getText() != null && textInputFile.getText().length() > 0) {
						// Both paths go through PipelineUtils.sanitizeFilePath before reaching
						// runAugustus. The species is passed as the combo's selected text.
						augustusModel.runAugustus(PipelineUtils.sanitizeFilePath(textInputFile.getText()),
								PipelineUtils.sanitizeFilePath(textOutputFolder.getText()), comboSpecies.getText(),
								host, user, password,
								textEmail.getText());
						MessageDialog
								.openInformation(getShell(),
										"Augustus",
										"Process started. You will be notified by email when job finishes");
					} else {
						MessageDialog.openWarning(getShell(), "Augustus",
								"Input file is required");
					}

				} catch (Exception ex) {
					// The stack trace is printed and the exception message is shown in an error
					// dialog. The form's fields are left as they were, so the user can retry.
					ex.printStackTrace();
					MessageDialog.openError(getShell(), "Augustus",
							"Process could not be started: " + ex.getMessage());
				}

			}
		});
	}

	private boolean validate() {
		// Each failed check shows a single warning titled TITLE and returns false, so one click
		// produces at most one validation dialog. The email format test is delegated to
		// GproInputValidator.
		if (!GproInputValidator.emailIsValid(this.textEmail.getText())) {
			MessageDialog.openWarning(this.getShell(), TITLE,
					"Invalid email address");
			return false;
		}
		String output = this.textOutputFolder.getText();
		if (output == null || output.length() == 0) {
			MessageDialog.openWarning(this.getShell(), TITLE,
					"Invalid output directory");
			return false;
		}
		if (!this.validateInput()) {
			MessageDialog.openWarning(this.getShell(), TITLE,
					"Sequence or file is required");
			return false;
		}
		String species = this.comboSpecies.getText();
		if (species == null || species.length() == 0) {
			MessageDialog.openWarning(this.getShell(), TITLE,
					"Species is required");
			return false;
		}
		return true;
	}

	private boolean validateInput() {
		// The path counts as present whenever it is non-null and non-empty. Whitespace alone would
		// pass.
		String input = this.textInputFile.getText();
		if (input != null && input.length() > 0)
			return true;

		return false;
	}
}
