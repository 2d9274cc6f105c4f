/*
 * Builds an SWT form for gene prediction with Augustus and, when RUN is pressed, turns the form's
 * current values into one perl command line that PipelineExecutor runs. The constructor lays
 * widgets out in a two-column GridLayout in creation order. Full-width rows span both columns, and
 * each label/control pair takes one column each. On RUN, run() calls validate(), which stops at
 * the first empty required field with a warning dialog. Only after that does runTraining()
 * assemble the command. A false result from the executor becomes an InvocationTargetException,
 * which the button listener shows as a warning.
 */
package com.calvetro.piplinestools.views.pipeline;

import com.calvetro.pipelinestools.utils.PipelineExecutor;
import com.calvetro.pipelinestools.utils.PipelineUtils;
import com.calvetro.preprocessing.views.PreprocessingInputSingleComposite;
import com.calvetro.preprocessing.views.PreprocessingOutputComposite;
import com.calvetro.utils.Constants;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class PipelineAugustusCompositePrediction extends Composite {
	private final String TITLE = "Augustus";
	private String[] arraySpecies = { "human", "fly", "arabidopsis", "brugia", "aedes", "tribolium", "schistosoma",
			"tetrahymena", "galdieria", "maize", "toxoplasma", "caenorhabditis", "aspergillus_fumigatus",
			"aspergillus_nidulans", "aspergillus_oryzae", "aspergillus_terreus", "botrytis_cinerea", "candida_albicans",
			"candida_guilliermondii", "candida_tropicalis", "chaetomium_globosum", "coccidioides_immitis", "coprinus",
			"coprinus_cinereus", "cryptococcus_neoformans_gattii", "cryptococcus_neoformans_neoformans_B",
			"cryptococcus_neoformans_neoformans_JEC21", "debaryomyces_hansenii", "encephalitozoon_cuniculi_GB",
			"eremothecium_gossypii", "fusarium_graminearum", "histoplasma_capsulatum", "kluyveromyces_lactis",
			"laccaria_bicolor", "lamprey", "leishmania_tarentolae", "lodderomyces_elongisporus", "magnaporthe_grisea",
			"neurospora_crassa", "phanerochaete_chrysosporium", "pichia_stipitis", "rhizopus_oryzae",
			"saccharomyces_cerevisiae_S288C", "saccharomyces_cerevisiae_rm11-1a_1", "schizosaccharomyces_pombe",
			"trichinella", "ustilago_maydis", "yarrowia_lipolytica", "nasonia", "tomato", "chlamydomonas", "amphimedon",
			"pneumocystis" };
	
	/**
	 * Kept as fields because runTraining reads their values long after the constructor has
	 * returned.
	 */
	private Text textSpecies;
	private Button buttonContinue;
	private Button buttonUseExisting;
	private Button buttonUtr;
	private PreprocessingInputSingleComposite inputGenome;
	/**
	 * Optional input: its flag is added to the command only when its path is non-empty.
	 */
	private PreprocessingInputSingleComposite inputHints;
	private PreprocessingInputSingleComposite inputExtrinsic;
	private PreprocessingOutputComposite outputComposite;

	/**
	 * Creation order decides placement: in the two-column grid, each Label lands in column one and
	 * the control created right after it lands in column two, so moving one half of a pair shifts
	 * every later row.
	 */
	public PipelineAugustusCompositePrediction(Composite parent, int style, int preferredWidth) {
		super(parent, style);

		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 20;
		layout.marginWidth = 20;
		setLayout(layout);
		// Passed to each input composite so that their labels share one width and their fields
		// line up.
		int labelWidth = 120;

		Label labelTitle = new Label(this, SWT.NONE);
		labelTitle.setText("PREDICTION");
		labelTitle.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1));

		Label labelDescription = new Label(this, SWT.NONE);
		labelDescription.setText("Predict genes in genome");
		labelDescription.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1));

		// An empty full-width label whose 10-pixel vertical indent adds space between the heading
		// and the first input.
		Label labelSpacer = new Label(this, SWT.NONE);
		labelSpacer.setText("");
		labelSpacer.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1));
		((GridData) labelSpacer.getLayoutData()).verticalIndent = 10;

		inputGenome = new PreprocessingInputSingleComposite(this, SWT.NONE, "Genome:", labelWidth);
		inputGenome.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1));
		((GridData) inputGenome.getLayoutData()).widthHint = 550;

		Label labelSpecies = new Label(this, SWT.NONE);
		labelSpecies.setText("Species: ");
		GridData layoutData = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
		labelSpecies.setLayoutData(layoutData);
		// Free text; it is checked only for emptiness and reshaped by sanitizeSpeciesName when the
		// command is built.
		textSpecies = new Text(this, SWT.BORDER | SWT.SINGLE);
		textSpecies.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		((GridData) textSpecies.getLayoutData()).widthHint = 400;

		Label labelContinue = new Label(this, SWT.NONE);
		labelContinue.setText("Continue: ");
		layoutData = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
		labelContinue.setLayoutData(layoutData);
		// All three checkboxes start unchecked, and each one adds a bare flag only while it is
		// checked.
		buttonContinue = new Button(this, SWT.CHECK);
		buttonContinue.setSelection(false);
		buttonContinue.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		Label labelUseExisting = new Label(this, SWT.NONE);
		labelUseExisting.setText("Use existing folder: ");
		layoutData = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
		labelUseExisting.setLayoutData(layoutData);
		buttonUseExisting = new Button(this, SWT.CHECK);
		buttonUseExisting.setSelection(false);
		buttonUseExisting.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		Label labelUtr = new Label(this, SWT.NONE);
		labelUtr.setText("Use UTR: ");
		layoutData = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
		labelUtr.setLayoutData(layoutData);
		buttonUtr = new Button(this, SWT.CHECK);
		buttonUtr.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		inputHints = new PreprocessingInputSingleComposite(this, SWT.NONE, "Hints GFF:", labelWidth);
		inputHints.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1));
		((GridData) inputHints.getLayoutData()).widthHint = 550;

		inputExtrinsic = new PreprocessingInputSingleComposite(this, SWT.NONE, "Extrinsic cfg:", labelWidth);
		inputExtrinsic.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1));
		((GridData) inputExtrinsic.getLayoutData()).widthHint = 550;

		outputComposite = new PreprocessingOutputComposite(this, SWT.NONE, "Output directory: ", labelWidth);
		outputComposite.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1));
		((GridData) outputComposite.getLayoutData()).widthHint = 550;

		Label labelSpacerEnd = new Label(this, SWT.NONE);
		labelSpacerEnd.setText("");
		labelSpacerEnd.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1));
		((GridData) labelSpacerEnd.getLayoutData()).verticalIndent = 10;

		Button buttonRun = new Button(this, SWT.PUSH);
		buttonRun.setText("RUN");
		buttonRun.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 2, 1));
		// RUN executes on the UI thread, so the form does not respond until the executor call
		// returns.
		buttonRun.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					run();
				} catch (InvocationTargetException exception) {
					exception.printStackTrace();
					MessageDialog.openWarning(getShell(), TITLE, "Error found: " + exception.getTargetException().getMessage());
				}
			}
		});

	}

	/**
	 * Worked example: " Homo sapiens-v2." becomes "_Homo_sapiens-v2_" after the space and dot
	 * replacements. The hyphen replacement gives "_Homo_sapiens_v2_", and trimming gives
	 * "Homo_sapiens_v2". A name made only of symbols, such as "#", reduces to an empty string.
	 */
	private String sanitizeSpeciesName(String speciesName) {
		speciesName = speciesName.replace(" ", "_");
		speciesName = speciesName.replace(".", "_");
		speciesName = speciesName.replace("/", "_");
		speciesName = speciesName.replace("-", "_");
		// the name goes into a shell command, so keep only word characters
		speciesName = speciesName.replaceAll("[^A-Za-z0-9_]", "_");
		// Each anchored pattern removes at most one underscore, so "__x__" ends up as "_x_".
		speciesName = speciesName.replaceAll("^_", "");
		speciesName = speciesName.replaceAll("_$", "");
		return speciesName;
	}

	/**
	 * Checks run in the order genome, species, output folder. Only the first failure shows a
	 * dialog. The species check runs on the raw text, before sanitizing.
	 */
	private boolean validate() {

		if (inputGenome.getInputPath().isEmpty()) {
			MessageDialog.openWarning(getShell(), TITLE, "Invalid genome file");
			return false;
		}

		if (textSpecies.getText().isEmpty()) {
			MessageDialog.openWarning(getShell(), TITLE, "Invalid species");
			return false;
		}

		if (outputComposite.getTextValue().isEmpty()) {
			MessageDialog.openWarning(getShell(), TITLE, "Invalid output folder");
			return false;
		}

		return true;
	}

	/**
	 * Nothing is built or run unless every required field passes validation.
	 */
	private void run() throws InvocationTargetException {
		if (!validate()) {
			return;
		}
		runTraining();
	}

	/**
	 * The resulting command has the form "perl <script> --genome=… --workingdir=… --species=…",
	 * followed by any optional flags. Each path goes through PipelineUtils.sanitizeFilePath before
	 * it is appended.
	 */
	private void runTraining() throws InvocationTargetException {
		StringBuilder command = new StringBuilder();
		command.append("perl");
		// The script name is appended directly after the constant, with no separator added.
		command.append(" " + Constants.PIPELINE_AUGUSTUS_SCRIPT_PATH + "autoAugPred.pl");
		command.append(" --genome=" + PipelineUtils.sanitizeFilePath(inputGenome.getInputPath()));
		command.append(" --workingdir=" + PipelineUtils.sanitizeFilePath(outputComposite.getTextValue()));
		command.append(" --species=" + sanitizeSpeciesName(textSpecies.getText()));

		if (buttonContinue.getSelection()) {
			command.append(" --continue");
		}

		if (buttonUseExisting.getSelection()) {
			command.append(" --useexisting");
		}

		if (buttonUtr.getSelection()) {
			command.append(" --utr");
		}

		// Hints and extrinsic config are optional: an empty path leaves the flag out entirely, so
		// the command never gets an empty "--hints=".
		if (!inputHints.getInputPath().isEmpty()) {
			command.append(" --hints=" + PipelineUtils.sanitizeFilePath(inputHints.getInputPath()));
		}

		if (!inputExtrinsic.getInputPath().isEmpty()) {
			command.append(" --extrinsiccfg=" + PipelineUtils.sanitizeFilePath(inputExtrinsic.getInputPath()));
		}

		// The semicolon and newline end the statement before the command is handed to the
		// executor.
		command.append(";\n");
		System.out.println(command.toString());

		// The three trailing arguments are always empty strings here. Only the boolean result is
		// used.
		if (!PipelineExecutor.runCommandWithHTTP(command.toString(), "", "", "")) {
			throw new InvocationTargetException(new Exception("Failed creating hints"));
		}
	}

}
