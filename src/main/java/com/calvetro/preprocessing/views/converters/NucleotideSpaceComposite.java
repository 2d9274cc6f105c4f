/*
 * Form for converting paired FASTA and QUAL files to FASTQ in a destination folder. RUN triggers
 * run, which validates the two input lists and then the folder. On success it builds a
 * newline-separated script with buildCommand and prints it to standard output. Inputs are paired
 * by their position in the two lists.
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
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class NucleotideSpaceComposite extends PreprocessingComposite {

	private List listInputFasta;
	private List listInputQual;
	private Text textOutput;
	private final String TITLE = "Nucleotide space converter";
	private final String HELP = "Convert FASTA + QUAL files to FASTQ format.";

	/**
	 * Launch the application.
	 * 
	 * @param args
	 */
	public static void main(final String[] args) {
		// Standalone entry point: opens the form in its own shell and runs the SWT event loop
		// until the shell is closed.
		Display display = new Display();
		Shell shell = new Shell(display);
		NucleotideSpaceComposite composite = new NucleotideSpaceComposite(shell,
				SWT.NONE);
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
	public NucleotideSpaceComposite(final Composite parent, final int style) {
		super(parent, style);
		FormLayout layout = new FormLayout();
		layout.marginHeight = 10;
		layout.marginWidth = 20;
		setLayout(layout);

		Composite helpGroup = PreprocessingUtils.createHelpGroup(this, HELP,
				null);
		// A vertical FormLayout chain: help at the top, each group 20 pixels below the previous
		// one, and RUN with its left edge at half the width.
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
		label.setText("Destination folder:");
		FormData layoutData = new FormData();
		layoutData.top = new FormAttachment(0, 0);
		layoutData.left = new FormAttachment(0, 0);
		label.setLayoutData(layoutData);

		// Cannot be edited by typing. A DropManager is attached to it, built from the ssh_host,
		// ssh_user and ssh_password preferences (empty when unset) and the literal arguments
		// shown.
		textOutput = new Text(composite, SWT.READ_ONLY | SWT.BORDER | SWT.SINGLE);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(label, 0, SWT.CENTER);
		layoutData.left = new FormAttachment(label, 10);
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

		PreprocessingInputComposite inputFastaComposite = new PreprocessingInputComposite(
				composite, SWT.NONE, "FASTA:");
		// Both list inputs sit at the group's left edge, FASTA above QUAL with 10 pixels between
		// them; only their List controls are kept in fields.
		FormData layoutData = new FormData();
		layoutData.top = new FormAttachment(0, 0);
		layoutData.left = new FormAttachment(0, 0);
		inputFastaComposite.setLayoutData(layoutData);
		listInputFasta = inputFastaComposite.getListControl();

		PreprocessingInputComposite inputQualComposite = new PreprocessingInputComposite(
				composite, SWT.NONE, "QUAL:");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(inputFastaComposite, 10);
		layoutData.left = new FormAttachment(0, 0);
		inputQualComposite.setLayoutData(layoutData);
		listInputQual = inputQualComposite.getListControl();

		return composite;
	}

	private void run() {
		if (!validate()) {
			return;
		}

		String command = buildCommand();
		// Here the script is only written to standard output.
		System.out.println(command);
	}

	private boolean validate() {
		// The input lists are checked before the folder, and the first failing check stops the
		// chain.
		if (!validateInput()) {
			return false;
		}

		if (!validateOutput()) {
			return false;
		}
		return true;
	}

	private boolean validateOutput() {
		return PreprocessingUtils.validateOutputFolder(textOutput.getText(),
				getShell(), TITLE);
	}

	/**
	 * Both item arrays are handed to PreprocessingUtils.validateDoubleInputs together with this
	 * form's shell and title.
	 */
	private boolean validateInput() {
		// list contains at least one input value
		return PreprocessingUtils.validateDoubleInputs(listInputFasta.getItems(),
				listInputQual.getItems(), getShell(), TITLE);
	}

	private String buildCommand() {
		StringBuilder command = new StringBuilder();
		String outputBase = textOutput.getText();
		// Per-input subfolders are used only when there are at least two FASTA entries.
		boolean multipleInput = listInputFasta.getItemCount() > 1;

		for (int i = 0; i < listInputFasta.getItemCount(); i++) {
			String fastaBase = FilenameUtils.getBaseName(listInputFasta
					.getItem(i));
			String currentOutput = outputBase;
			if (multipleInput) {
				currentOutput = outputBase + "/" + fastaBase;
				command.append("mkdir "
						+ PipelineUtils.sanitizeFilePath(currentOutput) + "\n");
			}
			// Arguments are positional (FASTA, QUAL, output) with no flags. For example, with
			// destination /out and FASTA inputs /d/x.fasta and /d/y.fasta (paths before
			// sanitizeFilePath), the script is 'mkdir /out/x', then the converter with /d/x.fasta,
			// QUAL entry 0 and /out/x/x.fastq, then the same lines for y. A single x.fasta instead
			// writes /out/x.fastq with no mkdir.
			command.append(Constants.PIPELINE_PREPROCESSING_FASTAQUAL_TO_FASTQ_EXE);
			command.append(" "
					+ PipelineUtils.sanitizeFilePath(listInputFasta.getItem(i)));
			// QUAL entry i is read at the same index as FASTA entry i; the loop bound comes from
			// the FASTA list alone.
			command.append(" "
					+ PipelineUtils.sanitizeFilePath(listInputQual.getItem(i)));
			command.append(" "
					+ PipelineUtils
							.sanitizeFilePath(currentOutput + "/" + fastaBase
									+ ".fastq"));
			command.append("\n");
		}

		// Each command ends with a newline, so the result has one command per line, mkdir lines
		// included.
		return command.toString();
	}
}
