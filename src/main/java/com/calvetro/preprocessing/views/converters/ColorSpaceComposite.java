/*
 * Form that turns color-space sequencing input into conversion jobs: either paired csFASTA and
 * QUAL lists or a csFASTQ list, converted to csFASTQ or FASTQ in a destination folder. The RUN
 * button calls run, which applies the validation chain (selection, then input, then output). Only
 * if every check passes does it build a newline-separated script with buildCommand and submit it
 * through PreprocessingUtils.runCommandHTTP, reporting the outcome in a dialog. The radio buttons
 * decide which input lists are read, and the combo decides the output extension.
 */
package com.calvetro.preprocessing.views.converters;

import com.calvetro.commons.model.DropManager;
import com.calvetro.pipelinestools.utils.PipelineUtils;
import com.calvetro.preprocessing.PreprocessingUtils;
import com.calvetro.preprocessing.views.PreprocessingComposite;
import com.calvetro.preprocessing.views.PreprocessingInputComposite;
import com.calvetro.utils.Constants;
import com.calvetro.utils.PreferenceManager;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ColorSpaceComposite extends PreprocessingComposite {

	private Button buttonInputFastaAndQual;
	private Button buttonInputFastq;
	private List listInputFasta;
	private List listInputQual;
	private List listInputFastq;
	private Text textOutput;
	private final String TITLE = "Color space converter";
	private final String HELP = "Convert csFASTA + QUAL or csFASTQ to csFASTQ or FASTQ formats.";
	private Combo comboFormat;
	/**
	 * Order matters: index 0 (csFASTQ) is the combo default and is the value that
	 * validateSelection and buildCommand test against.
	 */
	private final String OUTPUT_FORMATS[] = { "csFASTQ", "FASTQ" };

	/**
	 * Launch the application.
	 * 
	 * @param args
	 */
	public static void main(final String[] args) {
		// Standalone entry point that shows the form in its own shell and runs the SWT event loop
		// until the shell is closed.
		Display display = new Display();
		Shell shell = new Shell(display);
		ColorSpaceComposite composite = new ColorSpaceComposite(shell, SWT.NONE);
		composite.pack();
		shell.pack();
		shell.open();
		while (!shell.isDisposed())
			if (!display.readAndDispatch())
				display.sleep();
		display.dispose();
	}

	/**
	 * Create the composite.
	 * 
	 * @param parent
	 * @param style
	 */
	public ColorSpaceComposite(final Composite parent, final int style) {
		super(parent, style);
		FormLayout layout = new FormLayout();
		layout.marginHeight = 10;
		layout.marginWidth = 20;
		setLayout(layout);

		Composite helpGroup = PreprocessingUtils.createHelpGroup(this, HELP,
				null);
		// The layout is a vertical FormLayout chain: help at the top, each group 20 pixels below
		// the one before it, and RUN placed with its left edge at half the width.
		FormData layoutData = new FormData();
		layoutData.top = new FormAttachment(0, 0);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.right = new FormAttachment(100, 0);
		helpGroup.setLayoutData(layoutData);

		Group inputGroup = createInputGroup(this);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(helpGroup, 20);
		layoutData.left = new FormAttachment(0, 0);
		inputGroup.setLayoutData(layoutData);

		Group outputGroup = createOutputGroup(this);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(inputGroup, 20);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.right = new FormAttachment(100, 0);
		outputGroup.setLayoutData(layoutData);

		Button buttonRun = new Button(this, SWT.PUSH);
		buttonRun.setText("RUN");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(outputGroup, 20);
		layoutData.left = new FormAttachment(50, 0);
		buttonRun.setLayoutData(layoutData);
		buttonRun.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent e) {
				// Validation, command building and the submission all run on the UI thread when
				// the button is pressed.
				run();
			}
		});
	}

	private Group createOutputGroup(final Composite parent) {
		Group composite = new Group(parent, SWT.NONE);
		composite.setText("Output");
		FormLayout layout = new FormLayout();
		layout.marginHeight = 10;
		layout.marginWidth = 20;
		composite.setLayout(layout);

		Label label = new Label(composite, SWT.NONE);
		label.setText("Convert to:");
		FormData layoutData = new FormData();
		layoutData.top = new FormAttachment(0, 0);
		layoutData.left = new FormAttachment(0, 0);
		label.setLayoutData(layoutData);

		// Read-only, so getText always equals one of OUTPUT_FORMATS; it starts on csFASTQ.
		comboFormat = new Combo(composite, SWT.READ_ONLY | SWT.BORDER | SWT.DROP_DOWN);
		comboFormat.setItems(OUTPUT_FORMATS);
		comboFormat.select(0);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(label, 0, SWT.CENTER);
		layoutData.left = new FormAttachment(label, 70);
		comboFormat.setLayoutData(layoutData);

		label = new Label(composite, SWT.NONE);
		label.setText("Destination folder: ");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(comboFormat, 10);
		layoutData.left = new FormAttachment(0, 0);
		label.setLayoutData(layoutData);

		// Cannot be edited by typing. A DropManager is attached to it, built from the ssh_host,
		// ssh_user and ssh_password preferences (empty when unset) and the literal arguments
		// shown.
		textOutput = new Text(composite, SWT.READ_ONLY | SWT.BORDER | SWT.SINGLE);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(label, 0, SWT.CENTER);
		layoutData.left = new FormAttachment(comboFormat, 0, SWT.LEFT);
		layoutData.right = new FormAttachment(100, 0);
		textOutput.setLayoutData(layoutData);
		new DropManager(textOutput, 9,
				PreferenceManager.getInstance().get("ssh_host", ""), "21",
				PreferenceManager.getInstance().get("ssh_user", ""),
				PreferenceManager.getInstance().get("ssh_password", ""));
	
		return composite;
	}

	private Group createInputGroup(final Composite parent) {
		Group composite = new Group(parent, SWT.NONE);
		composite.setText("Input");
		FormLayout layout = new FormLayout();
		layout.marginHeight = 10;
		layout.marginWidth = 20;
		composite.setLayout(layout);

		// Radio buttons sharing one Group are mutually exclusive; csFASTA and QUAL is the initial
		// mode.
		buttonInputFastaAndQual = new Button(composite, SWT.RADIO);
		buttonInputFastaAndQual.setText("csFASTA and QUAL");
		buttonInputFastaAndQual.setSelection(true);
		FormData layoutData = new FormData();
		layoutData.top = new FormAttachment(0, 0);
		layoutData.left = new FormAttachment(0, 0);
		buttonInputFastaAndQual.setLayoutData(layoutData);

		PreprocessingInputComposite inputFastaComposite = new PreprocessingInputComposite(
				composite, SWT.NONE, "csFASTA:");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(buttonInputFastaAndQual, 10);
		layoutData.left = new FormAttachment(buttonInputFastaAndQual, 40, SWT.LEFT);
		inputFastaComposite.setLayoutData(layoutData);
		// Only the inner List controls are kept, and validation and command building read their
		// items directly.
		listInputFasta = inputFastaComposite.getListControl();

		PreprocessingInputComposite inputQualComposite = new PreprocessingInputComposite(
				composite, SWT.NONE, "QUAL:");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(inputFastaComposite, 10);
		layoutData.left = new FormAttachment(buttonInputFastaAndQual, 40, SWT.LEFT);
		inputQualComposite.setLayoutData(layoutData);
		listInputQual = inputQualComposite.getListControl();

		buttonInputFastq = new Button(composite, SWT.RADIO);
		buttonInputFastq.setText("csFASTQ");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(inputQualComposite, 30);
		layoutData.left = new FormAttachment(0, 0);
		buttonInputFastq.setLayoutData(layoutData);

		PreprocessingInputComposite inputFastqComposite = new PreprocessingInputComposite(
				composite, SWT.NONE, "csFASTQ:");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(buttonInputFastq, 10);
		layoutData.left = new FormAttachment(buttonInputFastq, 40, SWT.LEFT);
		inputFastqComposite.setLayoutData(layoutData);
		listInputFastq = inputFastqComposite.getListControl();

		return composite;
	}

	private void run() {
		if (!validate()) {
			return;
		}
		String command = buildCommand();
		// The dialog is chosen by the boolean from runCommandHTTP; nothing is retried or kept
		// afterwards.
		if (!PreprocessingUtils.runCommandHTTP(command)) {
			MessageDialog.openWarning(getShell(), TITLE,
					"Error running command.");
		} else {
			MessageDialog.openInformation(getShell(), TITLE,
					"Command launched successfully.");
		}
	}

	private boolean validate() {
		// The checks short-circuit in this order. The input lists are not examined when the format
		// combination is rejected, and the folder is checked only once the inputs pass.
		if (!validateSelection()) {
			return false;
		}

		if (!validateInput()) {
			return false;
		}

		if (!validateOutput()) {
			return false;
		}
		return true;
	}

	private boolean validateSelection() {
		// The one rejected combination is csFASTQ input with csFASTQ output (combo index 0).
		// Because run validates first, buildCommand's csFASTQ branch is reached from run only with
		// FASTQ output.
		if (buttonInputFastq.getSelection() && comboFormat.getSelectionIndex() == 0) {
			MessageDialog.openWarning(getShell(), TITLE,
					"Cannot convert from csFASTQ to csFASTQ.");
			return false;	
		}
		return true;
	}

	private boolean validateOutput() {
		// Delegates the destination check to PreprocessingUtils, passing this form's shell and
		// title.
		return PreprocessingUtils.validateOutputFolder(textOutput.getText(),
				getShell(), TITLE);
	}

	private boolean validateInput() {
		// list contains at least one input value
		if (buttonInputFastaAndQual.getSelection()) {
			// Only the lists of the selected radio mode are checked; entries left in the other
			// mode's lists are ignored here and in buildCommand.
			return PreprocessingUtils.validateDoubleInputs(
					listInputFasta.getItems(), listInputQual.getItems(),
					getShell(), TITLE);
		} else {
			return PreprocessingUtils.validateSingleInput(
					listInputFastq.getItems(), getShell(), TITLE);
		}
	}

	private String buildCommand() {
		StringBuilder command = new StringBuilder();
		String outputBase = textOutput.getText();
		// Per-file subfolders are used only when the active list has more than one entry; a single
		// input writes straight into the destination folder.
		boolean multipleInput = (buttonInputFastaAndQual.getSelection() ? listInputFasta
				: listInputFastq).getItemCount() > 1;

		if (buttonInputFastaAndQual.getSelection()) {
			// The two csFASTA branches differ only in the output extension, and QUAL entry i is
			// paired with csFASTA entry i by position. For example, with destination /out and
			// inputs /d/a.csfasta and /d/b.csfasta (paths before sanitizeFilePath), the script is
			// 'mkdir /out/a', then the converter with -seq /d/a.csfasta -qual, QUAL entry 0 and -o
			// /out/a/a.csfastq, then the same lines for b. With only a.csfasta there is no mkdir
			// and the output is /out/a.csfastq.
			if (comboFormat.getText().equals(OUTPUT_FORMATS[0])) {
				for (int i = 0; i < listInputFasta.getItemCount(); i++) {
					String fastaBase = FilenameUtils.getBaseName(listInputFasta
							.getItem(i));
					String currentOutput = outputBase;

					if (multipleInput) {
						currentOutput = outputBase + "/" + fastaBase;
						command.append("mkdir "
								+ PipelineUtils.sanitizeFilePath(currentOutput)
								+ "\n");
					}
					command.append(Constants.PIPELINE_PREPROCESSING_CSFASTA_TO_FASTQ_EXE);
					command.append(" -seq "
							+ PipelineUtils
									.sanitizeFilePath(listInputFasta.getItem(i)));
					command.append(" -qual "
							+ PipelineUtils.sanitizeFilePath(listInputQual
									.getItem(i)));
					// getBaseName drops the directory and the last extension, so /d/a.csfasta
					// gives a for both the subfolder and the file name.
					command.append(" -o "
							+ PipelineUtils
									.sanitizeFilePath(currentOutput + "/"
											+ fastaBase + ".csfastq"));
					command.append("\n");
				}
			} else {
				for (int i = 0; i < listInputFasta.getItemCount(); i++) {
					String fastaBase = FilenameUtils.getBaseName(listInputFasta
							.getItem(i));
					String currentOutput = outputBase;

					if (multipleInput) {
						currentOutput = outputBase + "/" + fastaBase;
						command.append("mkdir "
								+ PipelineUtils.sanitizeFilePath(currentOutput)
								+ "\n");
					}
					command.append(Constants.PIPELINE_PREPROCESSING_CSFASTA_TO_FASTQ_EXE);
					command.append(" -seq "
							+ PipelineUtils
									.sanitizeFilePath(listInputFasta.getItem(i)));
					command.append(" -qual "
							+ PipelineUtils.sanitizeFilePath(listInputQual
									.getItem(i)));
					command.append(" -o "
							+ PipelineUtils
									.sanitizeFilePath(currentOutput + "/"
											+ fastaBase + ".fastq"));
					command.append("\n");
				}
			}
		} else {
			// select FASTQ as input
			for (int i = 0; i < listInputFastq.getItemCount(); i++) {
				String fastqBase = FilenameUtils.getBaseName(listInputFastq
						.getItem(i));
				String currentOutput = outputBase;
				if (multipleInput) {
					currentOutput = outputBase + "/" + fastqBase;
					command.append("mkdir "
							+ PipelineUtils.sanitizeFilePath(currentOutput)
							+ "\n");
				}
				command.append(Constants.PIPELINE_PREPROCESSING_CSFASTA_TO_FASTQ_EXE);
				// csFASTQ input uses the same executable with a -fastq flag in place of -seq and
				// -qual, and always writes a .fastq file.
				command.append(" -fastq "
						+ PipelineUtils
								.sanitizeFilePath(listInputFastq.getItem(i)));
				command.append(" -o "
						+ PipelineUtils.sanitizeFilePath(currentOutput + "/"
								+ fastqBase + ".fastq"));
				command.append("\n");
			}
		}

		// Every command ends with a newline, so mkdir and converter lines each occupy one line; an
		// empty active list yields an empty string.
		return command.toString();
	}

}
