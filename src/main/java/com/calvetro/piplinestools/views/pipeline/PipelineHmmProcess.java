/*
 * SWT form that collects settings for parsing HMM result files and submits them as a single batch
 * command. The constructor stacks input, output, options and email groups, a Run button, an
 * optional process-query panel and a help group top to bottom with FormLayout. The create methods
 * fill the widget fields, so they must run before validation or run() read them. Pressing Run
 * calls validation(), which stops at the first failing check and shows an error dialog. Otherwise
 * run() builds command lines from the fields, submits them through PipelineExecutor and clears the
 * form on success.
 */
package com.calvetro.piplinestools.views.pipeline;

import com.calvetro.pipelinestools.utils.PipelineExecutor;
import com.calvetro.pipelinestools.utils.PipelineProcessQuery;
import com.calvetro.pipelinestools.utils.PipelineUtils;
import com.calvetro.pipelinestools.utils.ProcessQueryComposite;
import com.calvetro.piplinestools.model.Validation;
import com.calvetro.preprocessing.views.PreprocessingInputComposite;
import com.calvetro.preprocessing.views.PreprocessingOutputComposite;
import com.calvetro.utils.Constants;
import com.calvetro.utils.HTMLTooltip;
import com.calvetro.utils.PreferenceManager;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

public class PipelineHmmProcess extends Composite {
	/**
	 * These fields stay null until the constructor's create methods assign them; listInput and
	 * textOutput are controls owned by the preprocessing composites and taken from their getters.
	 */
	private List listInput;
	private Text textOutput;
	private Text textEvalue;
	private Text textEmail;
	private Button buttonRun;
	private Button buttonRedundant;
	private Spinner spinnerBest;

	/**
	 * Create the composite.
	 */
	public PipelineHmmProcess(Composite parent, int style, int preferredWidth) {
		super(parent, style);

		FormLayout layout = new FormLayout();
		layout.marginHeight = 20;
		layout.marginWidth = 20;
		setLayout(layout);

		// Input
		Group groupInput = createInputGroup(this, SWT.NONE);
		// Each group is attached 20 px below the previous one, at the left edge and at
		// preferredWidth, so changing the creation order means changing these attachments too.
		FormData layoutData = new FormData();
		layoutData.top = new FormAttachment(0, 0);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.width = preferredWidth;
		groupInput.setLayoutData(layoutData);

		// Output
		Group groupOutput = createOutputGroup(this, SWT.NONE);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(groupInput, 20);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.width = preferredWidth;
		groupOutput.setLayoutData(layoutData);

		// Options
		Group groupOptions = createOptionsGroup(this, SWT.NONE);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(groupOutput, 20);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.width = preferredWidth;
		groupOptions.setLayoutData(layoutData);

		// Email
		Group groupEmail = createEmailGroup(this, SWT.NONE);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(groupOptions, 20);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.width = preferredWidth;
		groupEmail.setLayoutData(layoutData);

		// Button
		buttonRun = new Button(this, SWT.PUSH);
		buttonRun.setText("Run");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(groupEmail, 30);
		layoutData.left = new FormAttachment(0, 0);
		// The button has no width in its FormData, so it keeps its preferred size.
		buttonRun.setLayoutData(layoutData);

		buttonRun.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// validation() already shows the error dialog, so a failed check just abandons the
				// click.
				if (!validation()) {
					return;
				}
				run();
			}
		});

		// When a PipelineProcessQuery instance exists, a ProcessQueryComposite goes 40 px under
		// Run and help sits below it; otherwise help hangs directly under Run.
		PipelineProcessQuery pipelineProcessQuery = PipelineProcessQuery.getInstance();
		if (pipelineProcessQuery != null) {
			ProcessQueryComposite processComposite = new ProcessQueryComposite(this, SWT.NONE);
			layoutData = new FormData();
			layoutData.top = new FormAttachment(buttonRun, 40);
			layoutData.left = new FormAttachment(0, 0);
			layoutData.width = preferredWidth;
			processComposite.setLayoutData(layoutData);

			Group groupHelp = createHelpGroup(this, SWT.NONE);
			layoutData = new FormData();
			layoutData.top = new FormAttachment(processComposite, 20);
			layoutData.left = new FormAttachment(0, 0);
			layoutData.width = preferredWidth;
			groupHelp.setLayoutData(layoutData);
		} else {
			// Help
			Group groupHelp = createHelpGroup(this, SWT.NONE);
			layoutData = new FormData();
			layoutData.top = new FormAttachment(buttonRun, 40);
			layoutData.left = new FormAttachment(0, 0);
			layoutData.width = preferredWidth;
			groupHelp.setLayoutData(layoutData);
		}
	}

	/**
	 * Empty text fails first, and any other text passes only if Validation.emailValidation accepts
	 * it.
	 */
	private boolean validateEmail() {
		if (textEmail.getText().isEmpty()) {
			return false;
		}

		if (!Validation.emailValidation(textEmail.getText())) {
			return false;
		}

		return true;
	}

	private Group createEmailGroup(Composite parent, int style) {
		Group group = new Group(parent, style);
		group.setText("Notifications");
		group.setLayout(new GridLayout(2, false));

		// Email
		Label labelEmail = new Label(group, SWT.NONE);
		labelEmail.setText("Email address:");
		labelEmail.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		textEmail = new Text(group, SWT.BORDER | SWT.SINGLE);
		textEmail.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// The field is prefilled from the stored "email" preference, with an empty default; the
		// null check skips setText if the manager still returns null.
		String preferredEmail = PreferenceManager.getInstance().get("email", "");
		if (preferredEmail != null) {
			textEmail.setText(preferredEmail);
		}

		return group;
	}

	private Group createOptionsGroup(Composite parent, int style) {
		Group group = new Group(parent, style);
		group.setText("Options");
		group.setLayout(new GridLayout(3, false));

		// E value
		Label labelEvalue = new Label(group, SWT.NONE);
		labelEvalue.setText("E value cutoff:");
		labelEvalue.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		textEvalue = new Text(group, SWT.SINGLE | SWT.BORDER | SWT.RIGHT);
		// This default must match the value that reset() restores.
		textEvalue.setText("0.0001");
		textEvalue.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		((GridData) textEvalue.getLayoutData()).widthHint = 100;
		Link linkExpect = new Link(group, SWT.NONE);
		linkExpect.setText("<a>Examples</a>");
		linkExpect.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		new HTMLTooltip(linkExpect, "Examples of valid expect cutoff values are:"
				+ "<ul><li>10</li><li>1.5</li><li>0.0001</li><li>1e-20</li><ul>");

		// Best
		Label labelBest = new Label(group, SWT.NONE);
		labelBest.setText("Take n best hits: ");
		labelBest.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		spinnerBest = new Spinner(group, SWT.BORDER);
		// The arguments are selection 1, minimum 1, maximum 100, no decimal digits, increment 1
		// and page step 10, so the text is normally a whole number from 1 to 100.
		spinnerBest.setValues(1, 1, 100, 0, 1, 10);
		// It spans two columns to fill the three-column row, since this row has no Examples link;
		// the checkbox below spans all three.
		spinnerBest.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1));
		((GridData) spinnerBest.getLayoutData()).widthHint = 100;

		// Redundant
		buttonRedundant = new Button(group, SWT.CHECK);
		buttonRedundant.setText("Filter redundant matches by position");
		buttonRedundant.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 3, 1));

		return group;
	}

	private Group createOutputGroup(Composite parent, int style) {
		Group group = new Group(parent, style);
		group.setText("Output");
		group.setLayout(new GridLayout(1, false));

		PreprocessingOutputComposite poc = new PreprocessingOutputComposite(group, SWT.NONE, "Output");
		poc.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		textOutput = poc.getTextControl();

		return group;
	}

	private Group createInputGroup(Composite parent, int style) {
		Group group = new Group(parent, style);
		group.setText("Input");
		group.setLayout(new GridLayout(1, false));

		PreprocessingInputComposite pic = new PreprocessingInputComposite(group, SWT.NONE, "Input", 9, 160);
		pic.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		listInput = pic.getListControl();

		return group;
	}

	private Group createHelpGroup(Composite parent, int style) {
		Group group = new Group(parent, SWT.SHADOW_OUT);
		group.setText("Help");

		FormLayout layout = new FormLayout();
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		group.setLayout(layout);

		FormData layoutData = new FormData();
		StringBuilder sbuilder = new StringBuilder();
		sbuilder.append(
				"Process HMM outputs is a module for parsing HMM result files generated in 'HMM analyses' module \r\n\r\n ");
		sbuilder.append("\t 1. Drop result folder from the FTP viewer.\r\n");
		sbuilder.append("\t 2. Drop output folder for generated files from the FTP viewer.\r\n");
		sbuilder.append("\t 3. Finally, press 'Run'\r\n");

		Label textHelp = new Label(group, SWT.WRAP);
		textHelp.setText(sbuilder.toString());
		layoutData = new FormData();
		// The label is centred vertically in the group and offset 10 px from its left edge.
		layoutData.top = new FormAttachment(group, 0, SWT.CENTER);
		layoutData.left = new FormAttachment(group, 10);
		textHelp.setLayoutData(layoutData);

		return group;
	}

	private boolean validateInput() {
		// This only checks that something was dropped in; the entries themselves are not inspected
		// here.
		if (listInput.getItemCount() == 0) {
			return false;
		}

		return true;
	}

	private boolean validateEvalue() {
		if (textEvalue.getText().isEmpty()) {
			return false;
		}

		// Any string that Double.parseDouble accepts passes: "1e-20" parses and passes, while
		// "abc" throws and fails.
		String evalueT = textEvalue.getText();
		if (!evalueT.isEmpty()) {
			try {
				Double.parseDouble(evalueT);
			} catch (Exception e) {
				return false;
			}
		}

		return true;
	}

	private boolean validateOutput() {
		if (textOutput.getText().isEmpty()) {
			return false;
		}

		return true;
	}

	private boolean validation() {
		// Checks run in this order and return at the first failure, so an empty list with a bad
		// e-value reports only "Invalid input". The email is optional, and empty text skips its
		// check.
		if (!validateInput()) {
			MessageDialog.openError(getShell(), "HMM process", "Invalid input");
			return false;
		}

		if (!validateEvalue()) {
			MessageDialog.openError(getShell(), "HMM process", "Invalid evalue");
			return false;
		}

		if (!validateOutput()) {
			MessageDialog.openError(getShell(), "HMM process", "Invalid output folder");
			return false;
		}

		if (!textEmail.getText().isEmpty() && !validateEmail()) {
			MessageDialog.openError(getShell(), "HMM process", "Invalid email address");
			return false;
		}
		return true;
	}

	/**
	 * The spinner, checkbox and email keep their values for the next job.
	 */
	private void reset() {
		listInput.removeAll();
		textOutput.setText("");
		textEvalue.setText("0.0001");
	}

	/**
	 * For each input path this appends one line: the parse jar with -i input, -c
	 * output/report.csv, -e, -b and -n. With the redundancy filter, a second line runs the removal
	 * jar on that same report.csv. Two inputs with the filter produce four lines, and every input
	 * writes to the same report path.
	 */
	private void run() {
		StringBuilder command = new StringBuilder();
		for (String input : listInput.getItems()) {
			command.append("java -jar " + Constants.PIPELINE_HMMPARSE_SCRIPT);
			command.append(" -i " + PipelineUtils.sanitizeFilePath(input));
			command.append(" -c " + PipelineUtils.sanitizeFilePath(textOutput.getText()) + "/" + "report.csv");

			// When getEvalueString returns null for the text, the command falls back to "-e 10".
			if (PipelineUtils.getEvalueString(textEvalue.getText()) != null) {
				command.append(" -e " + PipelineUtils.getEvalueString(textEvalue.getText()));
			} else {
				command.append(" -e 10");
			}

			// Empty spinner text falls back to one best hit.
			if (spinnerBest.getText().isEmpty()) {
				command.append(" -b 1");
			} else {
				command.append(" -b " + spinnerBest.getText());
			}

			// The email is added as typed, so an empty field leaves the line ending in " -n ".
			command.append(" -n " + textEmail.getText() + "\n");

			if (buttonRedundant.getSelection()) {
				command.append("java -jar " + Constants.PIPELINE_REMOVE_REDUNDANT_SCRIPT + " ");
				command.append(" " + PipelineUtils.sanitizeFilePath(textOutput.getText()) + "/report.csv\n");
			}
		}

		// The whole multi-line command goes out in one call. On failure the fields keep their
		// values so the user can retry; on success they are cleared and the user is told a
		// notification will follow.
		if (!PipelineExecutor.runCommandWithHTTP(command.toString(), "", "", "")) {
			MessageDialog.openWarning(getShell(), "HMM", "Failed running command");
		} else {
			reset();
			MessageDialog.openInformation(getShell(), "Process HMM result job",
					"Process HMM result job launched. You will receive a notification when job finishes.");
		}
	}
}
