/*
 * Collects FASTQ inputs (a first list and an optional list of mates), an output folder and three
 * flag options, then turns them into a bash script that runs the intersect tool on each input and
 * passes it to PipelineExecutor. The constructor stacks the help, input, output and options
 * groups, the RUN button and a process query panel vertically, each attached below the previous
 * one. The RUN button calls run, which validates and then calls buildCommand inside a progress
 * dialog. buildCommand reads the list, text and options widgets filled in by the create methods.
 */
package com.calvetro.preprocessing.views.processing;

import com.calvetro.config.views.ConfigInputLoaderComposite;
import com.calvetro.pipelinestools.utils.PipelineExecutor;
import com.calvetro.pipelinestools.utils.PipelineUtils;
import com.calvetro.pipelinestools.utils.ProcessQueryComposite;
import com.calvetro.preprocessing.PreprocessingOption;
import com.calvetro.preprocessing.PreprocessingUtils;
import com.calvetro.preprocessing.views.PreprocessingInputPairedComposite;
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

public class FastqIntersectComposite extends Composite {

	private final String TITLE = "FASTQ intersect";
	private final String HELP = "FASTQ intersect: performs the intersection of sequences between two FASTQ files and sorting outputs according to the order of the first file of each pair.";

	/**
	 * Created and filled by parseOptions, then handed to the options composite; buildCommand reads
	 * the user's choices from compositeOptions, not from this list.
	 */
	private List<PreprocessingOption> listPreprocessingOptions;

	private PreprocessingOptionsScrolledComposite compositeOptions;
	private ConfigInputLoaderComposite configLoaderComposite;

	// files
	private ArrayList<String> listMatePairFiles;

	/**
	 * Taken from inputFastaComposite in createInputGroup; buildCommand pairs items of the two
	 * lists by index, so item i of the second list is the mate of item i of the first.
	 */
	private org.eclipse.swt.widgets.List listInputComposite;
	private org.eclipse.swt.widgets.List listInputComposite2;
	private PreprocessingInputPairedComposite inputFastaComposite;

	// output
	private Text textOutput;

	// testing
	public static void main(String[] args) {
		// Stand-alone harness with a preferred width of 500, running the standard SWT event loop
		// until the shell is disposed.
		Display display = new Display();
		Shell shell = new Shell(display);
		FastqIntersectComposite composite = new FastqIntersectComposite(shell, SWT.NONE, 500);
		composite.pack();
		shell.pack();
		shell.open();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		display.dispose();
	}

	/**
	 * preferredWidth fixes the width of the help, input, output and process query areas; the
	 * options group gets it only through its inner widthHint.
	 */
	public FastqIntersectComposite(Composite parent, int style, int preferredWidth) {
		super(parent, style);

		FormLayout layout = new FormLayout();
		layout.marginHeight = 10;
		layout.marginWidth = 20;
		this.setLayout(layout);

		// help
		Composite helpGroup = PreprocessingUtils.createHelpGroup(this, HELP, null);
		FormData layoutData = new FormData();
		layoutData.top = new FormAttachment(0, 0);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.width = preferredWidth;
		helpGroup.setLayoutData(layoutData);

		// input
		Group groupConfig = createInputGroup(this);
		layoutData = new FormData();
		// Each group's top is attached to the previous control with a 20 px gap, so the creation
		// order here is also the vertical order on screen.
		layoutData.top = new FormAttachment(helpGroup, 20);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.width = preferredWidth;
		groupConfig.setLayoutData(layoutData);

		// output
		Group outputGroup = createOutputGroup(this);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(groupConfig, 20);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.width = preferredWidth;
		outputGroup.setLayoutData(layoutData);

		// options
		Group optionsGroup = createOptionsGroup(this, preferredWidth);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(outputGroup, 20);
		layoutData.left = new FormAttachment(0, 0);
		optionsGroup.setLayoutData(layoutData);

		// run
		Button buttonRun = new Button(this, SWT.PUSH);
		buttonRun.setText("RUN");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(optionsGroup, 20);
		// A 50 percent attachment puts the button's left edge at the horizontal midpoint, so the
		// button starts at the centre rather than being centred on it.
		layoutData.left = new FormAttachment(50, 0);
		buttonRun.setLayoutData(layoutData);
		buttonRun.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				run();
			}
		});

		ProcessQueryComposite processQueryComposite = new ProcessQueryComposite(this, SWT.NONE);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(buttonRun, 40);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.width = preferredWidth;
		processQueryComposite.setLayoutData(layoutData);
	}

	/**
	 * Creates the input group.
	 * 
	 * @param parent the parent
	 * @return the group
	 */
	private Group createInputGroup(Composite parent) {
		Group group = new Group(parent, SWT.NONE);
		group.setText("Input");

		GridLayout layout = new GridLayout(1, false);
		group.setLayout(layout);

		// drag&drop
		Label label = new Label(group, SWT.WRAP);
		label.setText("Drag and drop here input FASTQ files.");
		label.setLayoutData(new GridData(SWT.WRAP, SWT.CENTER, false, false));

		// An empty label with a 10 px vertical indent, used only as a spacer above the paired
		// input control.
		label = new Label(group, SWT.NONE);
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		((GridData) label.getLayoutData()).verticalIndent = 10;

		inputFastaComposite = new PreprocessingInputPairedComposite(group, SWT.NONE, "FASTQ:", "FASTQ 2 \n(Only if paired end):", 5, 160);
		inputFastaComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Both list controls are kept so buildCommand can read the chosen file paths without going
		// back through inputFastaComposite.
		listInputComposite = inputFastaComposite.getListControl();
		listInputComposite2 = inputFastaComposite.getListControl2();

		return group;
	}

	/**
	 * Creates the options group.
	 * 
	 * @param parent         the parent
	 * @param preferredWidth the preferred width
	 * @return the group
	 */
	private Group createOptionsGroup(Composite parent, int preferredWidth) {
		// Options must exist before the scrolled composite is built, because the list is passed to
		// its constructor.
		parseOptions();

		Group composite = new Group(parent, SWT.NONE);
		composite.setText("Options");

		GridLayout layout = new GridLayout(4, false);
		layout.marginHeight = 10;
		layout.marginWidth = 20;
		composite.setLayout(layout);

		compositeOptions = new PreprocessingOptionsScrolledComposite(composite, SWT.NONE, listPreprocessingOptions, preferredWidth);
		compositeOptions.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 1, 1));
		((GridData) compositeOptions.getLayoutData()).widthHint = preferredWidth - 60;

		return composite;
	}

	/**
	 * Creates the output group.
	 * 
	 * @param parent the parent
	 * @return the group
	 */
	private Group createOutputGroup(Composite parent) {
		Group composite = new Group(parent, SWT.NONE);
		composite.setText("Output");

		FormLayout layout = new FormLayout();
		layout.marginHeight = 10;
		layout.marginWidth = 20;
		composite.setLayout(layout);

		// output folder
		PreprocessingOutputComposite poc = new PreprocessingOutputComposite(composite, SWT.NONE, "Output folder: ");
		FormData layoutData = new FormData();
		layoutData.top = new FormAttachment(0, 0);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.right = new FormAttachment(100, 0);
		poc.setLayoutData(layoutData);
		// The output text is read both by validateOutput and by buildCommand.
		textOutput = poc.getTextControl();

		return composite;
	}

	/*
	 * RUN
	 */
	private void run() {
		// validate
		if (!validate())
			return;

		try {
			// run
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
			// ignore
		}
	}
		
	/**
	 * Validate.
	 * 
	 * @return true, if successful
	 */
	private boolean validate() {

		// Inputs are checked before the output folder, and the first failure stops the run before
		// any script is built.
		if (!inputFastaComposite.validate())
			return false;

		if (!validateOutput())
			return false;

		return true;
	}

	/**
	 * Validate output folder.
	 * 
	 * @return true, if successful
	 */
	private boolean validateOutput() {
		return PreprocessingUtils.validateOutputFolder(textOutput.getText(), getShell(), TITLE);
	}

	/**
	 * Parses the options.
	 */
	private void parseOptions() {
		// The list is created only once, but each call appends the three options again.
		if (listPreprocessingOptions == null)
			listPreprocessingOptions = new ArrayList<PreprocessingOption>();

		try {

			// Each option is a flag, its label, type code 2 and an empty default. If a constructor
			// throws, a warning is shown and the options added before it stay in the list.
			listPreprocessingOptions.add(new PreprocessingOption("-m", "MISMATCH:  Output mismatching sequence names (Optional).", 2, ""));
			listPreprocessingOptions.add(new PreprocessingOption("-nonmatching", "NONMATCHING: Export non-matching FASTQ files (Optional).", 2, ""));
			listPreprocessingOptions.add(new PreprocessingOption("-nosort", "NOSORT: Do not sort output files (Optional).", 2, ""));

		} catch (PreprocessingOption.PreprocessingOptionInvalidTypeException e) {
			MessageDialog.openWarning(getShell(), TITLE, "Error parsing option: " + e.getMessage());
		}
	}

	/**
	 * Builds the command.
	 * 
	 * @param monitor the monitor
	 * @throws InterruptedException the interrupted exception
	 */
	private void buildCommand(IProgressMonitor monitor) throws InterruptedException {

		// The output path is sanitized once here and then written unquoted in front of a quoted
		// subfolder name.
		String oPath = PipelineUtils.sanitizeFilePath(textOutput.getText());
		String[] arrayInputFiles = listInputComposite.getItems();
		String[] arrayInputFiles2 = listInputComposite2.getItems();

		// A single unit of work is declared, and it is closed by monitor.done at the end.
		monitor.beginTask("FASTQ INTERSECT", 1);

		// paired end?
		boolean isPairedInput = false;
		// Paired mode means the two lists have equal counts. For example, 3 and 3 gives paired,
		// and 3 and 0 gives single. Two empty lists also count as paired, but the loop then emits
		// no files.
		if (listInputComposite2.getItemCount() == listInputComposite.getItemCount())
			isPairedInput = true;

		StringBuilder command = new StringBuilder();

		command.append("#!/bin/bash");
		command.append("\n");
		command.append("inputlen=" + arrayInputFiles.length);
		command.append("\n");
		for (int i = 0; i < arrayInputFiles.length; i++) {
			// For example, two paired inputs a.fq and b.fq give files[0]="a.fq" and
			// files2[0]="b.fq", each path sanitized and wrapped in double quotes.
			command.append("files[" + i + "]=\"" + PipelineUtils.sanitizeFilePath(arrayInputFiles[i]) + "\"");
			if (isPairedInput) {
				command.append("\n");
				command.append("files2[" + i + "]=\"" + PipelineUtils.sanitizeFilePath(arrayInputFiles2[i]) + "\"");
			}
			command.append("\n");
		}
		command.append("inputlen=${#files[@]}");
		command.append("\n");
		command.append("for ((index=0; index<${inputlen}; index++))");
		command.append("\n");
		command.append("do");
		command.append("\n");
		command.append("(");
		command.append("\n");
		command.append("	file=${files[${index}]}");
		command.append("\n");
		command.append("	filebase=$(basename \"$file\")");
		command.append("\n");
		// %.* strips only the last extension: sample.fastq gives sample, and sample.fastq.gz gives
		// sample.fastq. The output subfolder is named after the first file only, so inputs with
		// the same base name share one folder.
		command.append("	filenoext=${filebase%.*}");
		command.append("\n");
		if (isPairedInput) {
			command.append("	file2=${files2[${index}]}");
			command.append("\n");
			command.append("	filebase2=$(basename \"$file2\")");
			command.append("\n");
			command.append("	filenoext2=${filebase2%.*}");
			command.append("\n");
		}
		command.append("	if [ ! -d " + oPath + "/\"${filenoext}\" ]; then");
		command.append("\n");
		// mkdir is used without -p, so it relies on oPath already existing.
		command.append("		mkdir " + oPath + "/\"${filenoext}\"");
		command.append("\n");
		command.append("	fi");
		command.append("\n");
		command.append("	");
		command.append(Constants.PIPELINE_FASTQ_INTERSECT);
		command.append(" -i1 \"${file}\" ");
		if(isPairedInput)
			command.append(" -i2 \"${file2}\" ");
		// The defined-options string is inserted verbatim between the input and output arguments.
		command.append(" " + compositeOptions.getDefinedOptions());
		command.append(" -o " + oPath + "/\"${filenoext}\"");
		command.append(" -v");
		command.append("\n");
		command.append(") &");
		command.append("\n");
		command.append("done");
		command.append("\n");
		command.append("wait");
		command.append("\n");
		
		
		// The script is passed with two empty strings and the path of a hidden file in the output
		// folder. A false return only shows a warning, and monitor.done still runs after it.
		if(!PipelineExecutor.runCommandWithHTTP(command.toString(), "", "", oPath + "/." + "fastqintersect_command"))
			MessageDialog.openWarning(getShell(), TITLE, "Error running command.");

		monitor.done();
	}
}
