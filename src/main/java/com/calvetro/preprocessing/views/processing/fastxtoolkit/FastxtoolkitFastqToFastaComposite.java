/*
 * Builds an SWT form that converts FASTQ files to FASTA: dropped input files, an output folder and
 * option flags are collected, and RUN validates them and writes a bash script converting each
 * input in its own background subshell before handing it to PipelineExecutor. The constructor
 * creates every section in turn, and the input list, output text and options control it stores are
 * the state that validation and buildCommand share afterwards. Each result is named after its
 * input with the last extension swapped for .fasta, inside the output folder.
 */
package com.calvetro.preprocessing.views.processing.fastxtoolkit;

import com.calvetro.pipelinestools.utils.PipelineExecutor;
import com.calvetro.pipelinestools.utils.PipelineUtils;
import com.calvetro.pipelinestools.utils.ProcessQueryComposite;
import com.calvetro.preprocessing.PreprocessingOption;
import com.calvetro.preprocessing.PreprocessingUtils;
import com.calvetro.preprocessing.views.PreprocessingInputComposite;
import com.calvetro.preprocessing.views.PreprocessingOptionsScrolledComposite;
import com.calvetro.preprocessing.views.PreprocessingOutputComposite;
import com.calvetro.utils.Constants;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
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
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class FastxtoolkitFastqToFastaComposite extends Composite {

	/**
	 * Title used for every error and warning dialog raised here.
	 */
	private final String TITLE = "FASTXTOOLKIT: FASTQ to FASTA";
	private final String HELP = "FASTQ to FASTA.";
	private final String LINK = "Online docs: <a href=\"http://hannonlab.cshl.edu/fastx_toolkit/commandline.html#fastq_to_fasta_usage\">http://hannonlab.cshl.edu/fastx_toolkit/commandline.html#fastq_to_fasta_usage</a>";

	/**
	 * Assigned in createOutputGroup; holds the output folder path that validateOutput checks and
	 * buildCommand writes into.
	 */
	private Text textOutput;
	/**
	 * Filled by parseOptions with the three flag options and passed to the options control; calls
	 * append and never clear it.
	 */
	private List<PreprocessingOption> listPreprocessingOptions;
	/**
	 * Assigned in createOptionsGroup; getDefinedOptions on it supplies the option string for the
	 * script.
	 */
	private PreprocessingOptionsScrolledComposite compositeOptions;
	private int preferredWidth;
	/**
	 * List control of the input widget; its items are the input paths, one files array entry each.
	 */
	private org.eclipse.swt.widgets.List listInputComposite;

	/**
	 * Launch the application.
	 * @param args
	 */
	public static void main(String[] args) {
		// Runs the form alone at 500 pixels wide in a plain shell, dispatching events until the
		// shell is disposed.
		Display display = new Display();
		Shell shell = new Shell(display);
		FastxtoolkitFastqToFastaComposite composite = new FastxtoolkitFastqToFastaComposite(shell, SWT.NONE,
				500);
		composite.pack();
		shell.pack();
		shell.open();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		display.dispose();
	}

	/**
	 * Create the composite.
	 * 
	 * @param parent
	 * @param style
	 */
	public FastxtoolkitFastqToFastaComposite(Composite parent, int style, int preferredWidth) {
		super(parent, style);

		// Kept in a field because createOptionsGroup, called below, needs it for the options
		// control.
		this.preferredWidth = preferredWidth;

		// Sections stack vertically: each top edge attaches 20 pixels under the previous section,
		// and all share the same preferred width.
		FormLayout layout = new FormLayout();
		layout.marginHeight = 10;
		layout.marginWidth = 20;
		setLayout(layout);

		Composite helpGroup = PreprocessingUtils.createHelpGroup(this, HELP, LINK);
		FormData layoutData = new FormData();
		layoutData.top = new FormAttachment(0, 0);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.width = preferredWidth;
		helpGroup.setLayoutData(layoutData);

		Group groupConfig = createInputGroup(this);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(helpGroup, 20);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.width = preferredWidth;
		groupConfig.setLayoutData(layoutData);

		Group outputGroup = createOutputGroup(this);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(groupConfig, 20);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.width = preferredWidth;
		outputGroup.setLayoutData(layoutData);

		Group optionsGroup = createOptionsGroup(this);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(outputGroup, 20);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.width = preferredWidth;
		optionsGroup.setLayoutData(layoutData);

		Button buttonRun = new Button(this, SWT.PUSH);
		buttonRun.setText("RUN");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(optionsGroup, 20);
		// The button's left edge sits at the horizontal midpoint of the form.
		layoutData.left = new FormAttachment(50, 0);
		buttonRun.setLayoutData(layoutData);
		buttonRun.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				run();
			}
		});

		// Laid out 40 pixels under the button; nothing in this class reads it again.
		ProcessQueryComposite processQueryComposite = new ProcessQueryComposite(this, SWT.NONE);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(buttonRun, 40);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.width = preferredWidth;
		processQueryComposite.setLayoutData(layoutData);

		Label labelCiting = new Label(this, SWT.WRAP);
		labelCiting.setText(
				"Cite FastxToolkit:\nPearson WR, Wood T, Zhang Z, Miller W: Comparison of DNA sequences with protein sequences. Genomics. 1997, 46 (1): 24-36. 10.1006/geno.1997.4995.");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(processQueryComposite, 40);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.width = preferredWidth;
		labelCiting.setLayoutData(layoutData);
	}

	/**
	 * Creates input group widgets.
	 *
	 * @param parent
	 * @return
	 */
	private Group createInputGroup(Composite parent) {

		final Group group = new Group(parent, SWT.NULL);
		group.setText("Input");
		group.setLayout(new GridLayout(1, false));

		Label label = new Label(group, SWT.WRAP);
		label.setText("Drag and drop here input FASTQ files.");
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		// An empty label whose 10 pixel vertical indent only spaces the hint from the file list.
		label = new Label(group, SWT.NONE);
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		((GridData) label.getLayoutData()).verticalIndent = 10;

		PreprocessingInputComposite inputFastaComposite = new PreprocessingInputComposite(group, SWT.NONE, "FASTQ:", 5,
				160);
		inputFastaComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// The stored list is the input control's own, so dropped files are directly what
		// validation and buildCommand see.
		listInputComposite = inputFastaComposite.getListControl();

		return group;
	}

	/**
	 * Creates options group widgets.
	 *
	 * @param parent
	 * @return
	 */
	private Group createOptionsGroup(Composite parent) {

		// Runs first because listPreprocessingOptions is null until this call creates and fills
		// it.
		parseOptions();

		Group composite = new Group(parent, SWT.NONE);
		composite.setText("Options");
		// Four grid columns, yet only the options control is added, in the first cell, filling the
		// free width.
		GridLayout layout = new GridLayout(4, false);
		layout.marginHeight = 10;
		layout.marginWidth = 20;
		composite.setLayout(layout);

		compositeOptions = new PreprocessingOptionsScrolledComposite(composite, SWT.NONE, listPreprocessingOptions,
				preferredWidth);
		GridData layoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false, 1, 1);
		compositeOptions.setLayoutData(layoutData);

		return composite;
	}

	/**
	 * Creates output group widgets.
	 *
	 * @param parent
	 * @return
	 */
	private Group createOutputGroup(Composite parent) {

		final Group composite = new Group(parent, SWT.NONE);
		composite.setText("Output");
		FormLayout layout = new FormLayout();
		layout.marginHeight = 10;
		layout.marginWidth = 20;
		composite.setLayout(layout);

		PreprocessingOutputComposite poc = new PreprocessingOutputComposite(composite, SWT.NONE, "Output folder: ");
		FormData layoutData = new FormData();
		layoutData.top = new FormAttachment(0, 0);
		layoutData.left = new FormAttachment(0, 0);
		// Attachments at 0 and 100 percent make the output control span the group.
		layoutData.right = new FormAttachment(100, 0);
		poc.setLayoutData(layoutData);
		textOutput = poc.getTextControl();

		return composite;
	}

	/**
	 * Runs command.
	 */
	private void run() {

		if (!validate()) {
			return;
		}

		try {
			// The runnable runs on the UI thread (fork false), as buildCommand reads widgets and
			// opens dialogs; the dialog offers cancel.
			new ProgressMonitorDialog(getShell()).run(false, true, new IRunnableWithProgress() {
				@Override
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					buildCommand(monitor);
				}
			});

		} catch (InvocationTargetException e) {
			// Shows the wrapped cause from buildCommand if there is one, otherwise the wrapper
			// itself.
			MessageDialog.openError(getShell(), TITLE, "Error: " + (e.getCause() != null ? e.getCause() : e));
			e.printStackTrace();
		} catch (InterruptedException e1) {
			// do nothing
		}
	}

	/**
	 * Validates form.
	 *
	 * @return
	 */
	private boolean validate() {

		// Only the first failing check reports, because input is validated before output.
		if (!validateInput()) {
			return false;
		}

		if (!validateOutput()) {
			return false;
		}

		return true;
	}

	/**
	 * Validates output folder.
	 *
	 * @return
	 */
	private boolean validateOutput() {

		// Folder validity and its error message are decided by
		// PreprocessingUtils.validateOutputFolder.
		return PreprocessingUtils.validateOutputFolder(textOutput.getText(), getShell(), TITLE);
	}

	/**
	 * Validates input files.
	 *
	 * @return
	 */
	private boolean validateInput() {

		// Rejects only an empty list; individual paths are not inspected.
		if (listInputComposite.getItemCount() == 0) {
			MessageDialog.openError(getShell(), TITLE, "Error: invalid input files provided");
			return false;
		}

		return true;
	}

	/**
	 * Parses options.
	 */
	private void parseOptions() {

		// Created only when still null; a repeated call appends a second copy of each option.
		if (listPreprocessingOptions == null) {
			listPreprocessingOptions = new ArrayList<>();
		}
		// An invalid-type exception from an option constructor leaves earlier options in the list
		// and is shown as a warning.
		try {

			listPreprocessingOptions.add(new PreprocessingOption("-r", "Rename sequence identifiers to numbers.",
					2, ""));
			listPreprocessingOptions.add(new PreprocessingOption("-n", "Keep sequences with unknown (N) nucleotides.",
					2, ""));
			listPreprocessingOptions.add(new PreprocessingOption("-Q33",
					"Adjust FASTQ input file quality scores (Use it when output is empty).",
					2, ""));
		} catch (PreprocessingOption.PreprocessingOptionInvalidTypeException e) {
			MessageDialog.openWarning(getShell(), TITLE, "Error parsing option: " + e.getMessage());
		}
	}

	/**
	 * Builds FASTXTOOLKIT FASTQ TO FASTA command,
	 *
	 * @param monitor
	 * @throws InterruptedException
	 */
	private void buildCommand(IProgressMonitor monitor) throws InterruptedException {

		// Quoted option string, e.g. defined options "-r -n" become '-r' '-n'.
		String parsedOptions = quoteOptions(compositeOptions.getDefinedOptions());
		monitor.beginTask("FASTXTOOLKIT", 1);

		StringBuilder command = new StringBuilder();
		command.append("#!/bin/bash");
		command.append("\n");

		for (int i = 0; i < listInputComposite.getItemCount(); i++) {
			// One array entry per input, each single-quoted; paths sanitizing to /d/x.fq and
			// /d/y.fq give files[0]='/d/x.fq' and files[1]='/d/y.fq'.
			command.append("files[" + i + "]=" + shellQuote(PipelineUtils.sanitizeFilePath(listInputComposite.getItem(i))));
			command.append("\n");
		}

		command.append("for file in \"${files[@]}\"");
		command.append("\n");
		command.append("do");
		command.append("\n");
		// Each file's commands run in a subshell that the ampersand after it sends to the
		// background, so the conversions run concurrently.
		command.append("(");
		command.append("\n");
		command.append("\tfilebase=$(basename \"$file\")");
		command.append("\n");
		// Removes the text from the last dot on: reads.fastq gives reads, a.b.fq gives a.b, and a
		// name with no dot stays whole.
		command.append("\tfilenoext=${filebase%.*}");
		command.append("\n");

		// Options precede -i and -o; for /d/reads.fastq and output folder /out the result goes to
		// '/out'/"reads".fasta.
		command.append(Constants.PIPELINE_FASXTOOLKIT_FASTQ_TO_FASTA_EXE);
		command.append(" " + parsedOptions);
		command.append(" -i \"${file}\"");
		command.append(" -o " + shellQuote(PipelineUtils.sanitizeFilePath(textOutput.getText())) + "/\"${filenoext}\".fasta");
		command.append("\n");
		command.append(") &");
		command.append("\n");
		command.append("done");
		command.append("\n");
		// Holds the script open until all background conversions have ended.
		command.append("wait");
		command.append("\n");

		// Passes the script, two empty strings and a hidden file path in the output folder; a
		// false return shows a warning.
		boolean executed = PipelineExecutor.runCommandWithHTTP(command.toString(), "", "",
				PipelineUtils.sanitizeFilePath(textOutput.getText()) + "/.fastxtoolkit_command");

		if (!executed) {
			MessageDialog.openWarning(getShell(), TITLE, "Error running command.");
		}

		// Ends the single-unit task on both success and failure.
		monitor.done();
	}

	/**
	 * Quotes each option token as a single bash word.
	 *
	 * @param options
	 * @return
	 */
	private static String quoteOptions(String options) {
		// A null input returns an empty string; a blank input also ends empty, since its one empty
		// token is skipped.
		StringBuilder quoted = new StringBuilder();
		if (options == null) {
			return "";
		}
		// Tokens are split on whitespace runs, so an option value with spaces turns into several
		// separate arguments.
		for (String token : options.trim().split("\\s+")) {
			if (token.isEmpty()) {
				continue;
			}
			if (quoted.length() > 0) {
				quoted.append(' ');
			}
			// Embedded single quotes are written as '\'' inside the quoted token, so a'b becomes
			// 'a'\''b'.
			quoted.append('\'').append(token.replace("'", "'\\''")).append('\'');
		}
		return quoted.toString();
	}

	/**
	 * Wraps a value in single quotes so bash reads it as one literal word.
	 */
	private static String shellQuote(String value) {
		// Quotes one whole value, keeping its spaces: /my dir/it's becomes '/my dir/it'\''s'; null
		// makes replace throw NullPointerException.
		return "'" + value.replace("'", "'\\''") + "'";
	}
}
