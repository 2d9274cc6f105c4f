/*
 * Builds an SWT form that collects read files, an output folder and options, then writes and runs
 * a bash script that corrects and then trims each input file with the executable named in
 * Constants.PIPELINE_CANU_EXE. The constructor stacks the groups with a FormLayout, and the group
 * builders store the input list, output text and options composite in fields that later steps
 * read. Pressing RUN calls validate, and only if that passes does buildCommand run inside a
 * progress dialog. buildCommand reads the fields to produce the script, in which each file is
 * processed in its own background subshell.
 */
package com.calvetro.preprocessing.views.processing;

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

public class TrimPacBioComposite extends Composite {

	/**
	 * Output folder text, set by createOutputGroup and read by validateOutput and buildCommand.
	 */
	private Text textOutput;
	private final String TITLE = "Trim and correct PacBio reads";
	private final String HELP = "CANU: improve the accuracy of bases in reads and  trim reads to the portion that appears to be high-quality sequence, removing suspicious regions such as remaining SMRTbell adapter. ";
	private final String LINK = "Online docs: <a href=\"https://canu.readthedocs.io/en/latest/quick-start.html\">https://canu.readthedocs.io/en/latest/quick-start.html</a>";

	/**
	 * Built by parseOptions before the options composite is created, then replaced in buildCommand
	 * by the composite's current list, so values edited in the UI are used.
	 */
	private List<PreprocessingOption> listPreprocessingOptions;
	private PreprocessingOptionsScrolledComposite compositeOptions;
	/**
	 * List widget of the input composite; its items are the file paths that go into the script.
	 */
	private org.eclipse.swt.widgets.List listInputComposite;

	/**
	 * Standalone preview that hosts the composite at width 500 in its own shell and runs the usual
	 * SWT event loop until the shell is disposed.
	 */
	public static void main(String[] args) {
		Display display = new Display();
		Shell shell = new Shell(display);

		TrimPacBioComposite composite = new TrimPacBioComposite(shell, SWT.NONE, 500);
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
	 * @param preferredWidth
	 */
	public TrimPacBioComposite(Composite parent, int style, int preferredWidth) {
		// Each group below attaches its top 20 pixels under the previous widget, so creation order
		// fixes the vertical order: help, input, output, options, RUN, process output, cite label.
		super(parent, style);
		FormLayout layout = new FormLayout();
		layout.marginHeight = 10;
		layout.marginWidth = 20;
		setLayout(layout);

		// help group info
		Composite helpGroup = PreprocessingUtils.createHelpGroup(this, HELP, LINK);
		FormData layoutData = new FormData();
		layoutData.top = new FormAttachment(0, 0);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.right = new FormAttachment(100, 0);
		helpGroup.setLayoutData(layoutData);

		// input group
		Group groupConfig = createInputGroup(this);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(helpGroup, 20);
		layoutData.left = new FormAttachment(0, 0);
		// Input, output and options groups share the fixed preferredWidth, while the help group
		// and process area stretch from 0% to 100%.
		layoutData.width = preferredWidth;
		groupConfig.setLayoutData(layoutData);

		// output group
		Group outputGroup = createOutputGroup(this);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(groupConfig, 20);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.width = preferredWidth;
		outputGroup.setLayoutData(layoutData);

		// options group
		Group optionsGroup = createOptionsGroup(this, preferredWidth);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(outputGroup, 20);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.width = preferredWidth;
		optionsGroup.setLayoutData(layoutData);

		// RUN button
		Button buttonRun = new Button(this, SWT.PUSH);
		buttonRun.setText("RUN");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(optionsGroup, 20);
		// Left edge at 50% places the button's left side at the horizontal middle, not its centre.
		layoutData.left = new FormAttachment(50, 0);
		buttonRun.setLayoutData(layoutData);
		buttonRun.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				run();
			}
		});

		// PROCESS output
		ProcessQueryComposite processQueryComposite = new ProcessQueryComposite(this, SWT.NONE);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(buttonRun, 40);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.right = new FormAttachment(100, 0);
		processQueryComposite.setLayoutData(layoutData);

		// cite text
		Label labelCite = new Label(this, SWT.WRAP);
		labelCite.setText("");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(processQueryComposite, 20);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.right = new FormAttachment(100, 0);
		labelCite.setLayoutData(layoutData);
	}

	private Group createInputGroup(Composite parent) {
		Group group = new Group(parent, SWT.NONE);
		group.setText("Input");
		group.setLayout(new GridLayout(1, false));

		Label label = new Label(group, SWT.WRAP);
		label.setText("Drag and drop here input reads files.");
		label.setLayoutData(new GridData(SWT.WRAP, SWT.CENTER, false, false));
		// Empty label that acts as a spacer, with a 10 pixel vertical indent.
		label = new Label(group, SWT.NONE);
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		((GridData) label.getLayoutData()).verticalIndent = 10;

		PreprocessingInputComposite inputFastaComposite = new PreprocessingInputComposite(group, SWT.NONE, "FASTQ:", 5, 160);
		inputFastaComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Keeps the list control so validation and script building can read the dropped files.
		listInputComposite = inputFastaComposite.getListControl();

		return group;
	}

	private Group createOptionsGroup(Composite parent, int preferredWidth) {
		// Must run first, because the scrolled options composite is built from
		// listPreprocessingOptions.
		parseOptions();
		Group composite = new Group(parent, SWT.NONE);
		composite.setText("Options");
		GridLayout layout = new GridLayout(4, false);
		layout.marginHeight = 10;
		layout.marginWidth = 20;
		composite.setLayout(layout);
		compositeOptions = new PreprocessingOptionsScrolledComposite(composite, SWT.NONE, listPreprocessingOptions,
				preferredWidth);
		compositeOptions.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 1, 1));
		((GridData) compositeOptions.getLayoutData()).widthHint = preferredWidth - 60;

		return composite;
	}

	private Group createOutputGroup(Composite parent) {
		Group composite = new Group(parent, SWT.NONE);
		composite.setText("Output");
		FormLayout layout = new FormLayout();
		layout.marginHeight = 10;
		layout.marginWidth = 20;
		composite.setLayout(layout);
		PreprocessingOutputComposite poc = new PreprocessingOutputComposite(composite, SWT.NONE, "Output folder: ");
		FormData layoutData = new FormData();
		layoutData.top = new FormAttachment(0, 0);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.right = new FormAttachment(100, 0);
		poc.setLayoutData(layoutData);
		// Keeps the text control so the chosen folder can be read when RUN is pressed.
		textOutput = poc.getTextControl();

		return composite;
	}

	private void run() {
		if (!validate())
			return;
		try {
			// With fork set to false the runnable runs in the UI thread, which lets buildCommand
			// read widgets directly. Cancelable is true.
			new ProgressMonitorDialog(getShell()).run(false, true, new IRunnableWithProgress() {
				@Override
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					buildCommand(monitor);
				}
			});
		} catch (InvocationTargetException e) {
			MessageDialog.openError(getShell(), TITLE, "Error: " + e.getMessage());
			e.printStackTrace();
		} catch (InterruptedException e1) {
			// Cancellation ends the run silently with no message.
			return;
		}
	}

	private boolean validate() {
		// Short-circuits, so when the input check fails the output check and its dialog do not
		// run.
		if (!validateInput()
				|| !validateOutput())
			return false;
		return true;
	}

	private boolean validateInput() {
		// Only emptiness is checked; the files themselves are not examined.
		if (listInputComposite.getItemCount() == 0) {
			MessageDialog.openError(getShell(), TITLE, "Error: invalid input files provided");
			return false;
		}
		return true;
	}

	private boolean validateOutput() {
		return PreprocessingUtils.validateOutputFolder(textOutput.getText(), getShell(), TITLE);
	}

	private void parseOptions() {
		// Appends to any existing list, so each further call would add a duplicate genomeSize
		// entry.
		if (listPreprocessingOptions == null)
			listPreprocessingOptions = new ArrayList<>();
		try {
			listPreprocessingOptions.add(new PreprocessingOption("genomeSize",
					"Genome size: Fractional values are allowed: '4.7m' is the same as '4700k' and '4700000'", 0, ""));
		} catch (PreprocessingOption.PreprocessingOptionInvalidTypeException e) {
			MessageDialog.openWarning(getShell(), TITLE, "Error parsing option: " + e.getMessage());
		}
	}

	private void buildCommand(IProgressMonitor monitor) throws InterruptedException {
		String oPath = PipelineUtils.sanitizeFilePath(textOutput.getText());
		String[] arrayInputFiles = listInputComposite.getItems();

		monitor.beginTask("CANU", 1);
		StringBuilder command = new StringBuilder();
		command.append("#!/bin/bash");
		command.append("\n");
		for (int i = 0; i < arrayInputFiles.length; i++) {
			// Each path is sanitized and then single-quoted, so spaces or quotes in it reach bash
			// as one array element.
			command.append("files[" + i + "]=" + shellQuote(PipelineUtils.sanitizeFilePath(arrayInputFiles[i])));
			command.append("\n");
		}
		command.append("for file in \"${files[@]}\"");
		command.append("\n");
		command.append("do");
		command.append("\n");
		// The body runs in a subshell sent to the background by the closing ") &", so every file
		// is processed in parallel and the final wait blocks until all finish.
		command.append("(");
		command.append("\n");
		command.append("\tfilebase=$(basename \"$file\")");
		command.append("\n");
		// Removes only the last extension: reads.fastq becomes reads, but reads.fastq.gz becomes
		// reads.fastq, which then names the output folder and prefix.
		command.append("\tfilenoext=${filebase%.*}");
		command.append("\n");
		command.append("\tif [ ! -d " + oPath + "/\"${filenoext}\" ]; then");
		command.append("\n");
		command.append("\t\tmkdir " + oPath + "/\"${filenoext}\"");
		command.append("\n");
		command.append("\tfi");
		command.append("\n");

		// Takes the current values from the options composite.
		listPreprocessingOptions = compositeOptions.getListOptions();
		String parsedOptions = "";
		for (PreprocessingOption po : listPreprocessingOptions)
			parsedOptions += po.getKey() + "=" + shellQuote(String.valueOf(po.getValue()));

		command.append("\t");
		command.append(Constants.PIPELINE_CANU_EXE);
		// The first pass corrects the raw reads into the per-file folder under the prefix
		// filenoext.
		command.append(" -correct");
		command.append(" -p \"${filenoext}\"");
		command.append(" -d " + oPath + "/\"${filenoext}\"");
		command.append(" " + parsedOptions);
		command.append(" -pacbio-raw");
		command.append(" \"${file}\"");
		command.append("\n");

		command.append("\t");
		command.append(Constants.PIPELINE_CANU_EXE);
		// The second pass trims the file the correction pass wrote,
		// filenoext.correctedReads.fasta.gz in the same folder, so it depends on the first pass
		// succeeding.
		command.append(" -trim");
		command.append(" -p \"${filenoext}\"");
		command.append(" -d " + oPath + "/\"${filenoext}\"");
		command.append(" " + parsedOptions);
		command.append(" -pacbio-corrected");
		command.append(" " + oPath + "/\"${filenoext}\"/\"${filenoext}\".correctedReads.fasta.gz");
		command.append("\n");

		command.append(") &");
		command.append("\n");
		command.append("done");
		command.append("\n");
		command.append("wait");
		command.append("\n");

		// Failure only shows a warning; the script text and a path under the output folder ending
		// in .canu_command are passed to the executor.
		if (!PipelineExecutor.runCommandWithHTTP(command.toString(), "", "", oPath + "/.canu_command"))
			MessageDialog.openWarning(getShell(), TITLE, "Error running command.");

		// Closes the single-unit task started by beginTask.
		monitor.done();
	}

	private static String shellQuote(String value) {
		// Wraps the value in single quotes and turns each inner quote into '\'' (close, escaped
		// quote, reopen), so it's becomes 'it'\''s'.
		return "'" + value.replace("'", "'\\''") + "'";
	}

}
