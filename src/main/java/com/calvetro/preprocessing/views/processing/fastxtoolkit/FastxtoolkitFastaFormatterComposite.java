/*
 * Builds an SWT form that reformats FASTA files. The user picks inputs, an output folder and
 * flags, and the form generates a bash script that runs the formatter once per file and passes the
 * script to PipelineExecutor. The constructor stacks help, input, output and options sections,
 * then a RUN button, a process query panel and a citation. The builders keep the file list, the
 * folder text and the options composite in fields. RUN validates the inputs and the folder, then
 * calls buildCommand in a progress dialog. buildCommand reads the chosen flags and writes one
 * background job per file. Each job refuses to write onto its own input file.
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

// FASTXTOOLKIT - FASTA Formatter Composite
public class FastxtoolkitFastaFormatterComposite extends Composite {
	/**
	 * Assigned in createOutputGroup; read by validateOutput and twice by buildCommand, for the
	 * output path and for the executor's file path.
	 */
	private Text textOutput; // reference to output composite text
	private final String TITLE = "FASTXTOOLKIT: FASTA Formatter";
	private final String HELP = "FASTA Formatter: Format FASTA files.";
	private final String LINK = "Online docs: <a href=\"http://hannonlab.cshl.edu/fastx_toolkit/commandline.html#fasta_formatter_usage\">http://hannonlab.cshl.edu/fastx_toolkit/commandline.html#fasta_formatter_usage</a>";
	/**
	 * Created by parseOptions and passed to the options composite, which renders the entries.
	 */
	private List<PreprocessingOption> listPreprocessingOptions; // options
	/**
	 * Source of the flag string that buildCommand inserts after the executable.
	 */
	private PreprocessingOptionsScrolledComposite compositeOptions; // options
	/**
	 * Kept because createOptionsGroup runs after the constructor's own parameter has been used for
	 * layout, and it passes this width to the scrolled options composite.
	 */
	private int preferredWidth; // preferred width
	/**
	 * Fully qualified because java.util.List is imported for the options list.
	 */
	private org.eclipse.swt.widgets.List listInputComposite; // list input
	// component
	
	// main function for testing purposes
	public static void main(String[] args) {
		Display display = new Display();
		Shell shell = new Shell(display);

		FastxtoolkitFastaFormatterComposite composite = new FastxtoolkitFastaFormatterComposite(
				shell, SWT.NONE, 500);
		composite.pack();
		shell.pack();
		shell.open();

		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		display.dispose();
	}

	// create Composite
	public FastxtoolkitFastaFormatterComposite(Composite parent, int style, int preferredWidth) {
		super(parent, style);
		this.preferredWidth = preferredWidth;
		FormLayout layout = new FormLayout();
		layout.marginHeight = 10;
		layout.marginWidth = 20;
		// Sections are chained top to bottom: each is attached 20 pixels below the one before, and
		// the query panel and citation 40 below theirs.
		setLayout(layout);
		
		// create help group
		Composite helpGroup = PreprocessingUtils.createHelpGroup(this, HELP, LINK);
		FormData layoutData = new FormData();
		layoutData.top = new FormAttachment(0, 0);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.width = preferredWidth;
		helpGroup.setLayoutData(layoutData);
		
		// create the input group
		Group groupConfig = createInputGroup(this);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(helpGroup, 20);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.width = preferredWidth;
		groupConfig.setLayoutData(layoutData);
		
		// create the output group
		Group outputGroup = createOutputGroup(this);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(groupConfig, 20);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.width = preferredWidth;
		outputGroup.setLayoutData(layoutData);
		
		// create options group
		Group optionsGroup = createOptionsGroup(this);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(outputGroup, 20);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.width = preferredWidth;
		optionsGroup.setLayoutData(layoutData);

		// create RUN button
		Button buttonRun = new Button(this, SWT.PUSH);
		buttonRun.setText("RUN");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(optionsGroup, 20);
		// A 50% attachment puts the button's left edge at the horizontal midpoint.
		layoutData.left = new FormAttachment(50, 0);
		buttonRun.setLayoutData(layoutData);
		buttonRun.addSelectionListener(new SelectionAdapter() {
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
		
		// create citing label
		Label labelCiting = new Label(this, SWT.WRAP);
		labelCiting.setText("Cite FastxToolkit:\nPearson WR, Wood T, Zhang Z, Miller W: Comparison of DNA sequences with protein sequences. Genomics. 1997, 46 (1): 24-36. 10.1006/geno.1997.4995.");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(processQueryComposite, 40);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.width = preferredWidth;
		labelCiting.setLayoutData(layoutData);
	}
	
	private Group createInputGroup(Composite parent) {
		Group group = new Group(parent, SWT.NONE);
		group.setText("Input");
		group.setLayout(new GridLayout(1, false));
		
		Label label = new Label(group, SWT.WRAP);
		label.setText("Drag and drop here input FASTA files.");
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		
		// An empty label with a 10-pixel vertical indent adds space before the file list.
		label = new Label(group, SWT.NONE);
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		((GridData) label.getLayoutData()).verticalIndent = 10;
		
		PreprocessingInputComposite inputFastaComposite = new PreprocessingInputComposite(
				group, SWT.NONE, "FASTA:", 5, 160);
		inputFastaComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Kept so validateInput and buildCommand can read the chosen files.
		listInputComposite = inputFastaComposite.getListControl();
		
		return group;
	}

	// create the options composite
	private Group createOptionsGroup(Composite parent) {
		// Must run before the scrolled composite is created, because that composite receives the
		// list. Each call appends three more entries, since the list is never cleared.
		parseOptions();
		Group composite = new Group(parent, SWT.NONE);
		composite.setText("Options");
		// The grid has four columns, but its only child spans one column (1, 1).
		GridLayout layout = new GridLayout(4, false);
		layout.marginHeight = 10;
		layout.marginWidth = 20;
		composite.setLayout(layout);
		compositeOptions = new PreprocessingOptionsScrolledComposite(
				composite, SWT.NONE, listPreprocessingOptions, preferredWidth);
		GridData layoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false, 1, 1);
		compositeOptions.setLayoutData(layoutData);
		return composite;
	}

	// create the output composite
	private Group createOutputGroup(Composite parent) {
		Group composite = new Group(parent, SWT.NONE);
		composite.setText("Output");
		FormLayout layout = new FormLayout();
		layout.marginHeight = 10;
		layout.marginWidth = 20;
		composite.setLayout(layout);
		PreprocessingOutputComposite poc = new PreprocessingOutputComposite(
				composite, SWT.NONE, "Output folder: ");
		FormData layoutData = new FormData();
		layoutData.top = new FormAttachment(0, 0);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.right = new FormAttachment(100, 0);
		poc.setLayoutData(layoutData);
		textOutput = poc.getTextControl();
		return composite;
	}

	// run the command
	private void run() {
		if (!validate())
			return;
		try {
			// With fork false, buildCommand runs on the UI thread and can read the widgets
			// directly. The dialog is cancelable, and a cancel surfaces as InterruptedException.
			new ProgressMonitorDialog(getShell()).run(false, true,
					new IRunnableWithProgress() {
						public void run(IProgressMonitor monitor)
								throws InvocationTargetException,
								InterruptedException {
							buildCommand(monitor);
						}
					});
		} catch (InvocationTargetException e) {
			// Shows the exception buildCommand threw when a cause exists, or the wrapper
			// otherwise.
			MessageDialog.openError(getShell(), TITLE, "Error: "
					+ (e.getCause() != null ? e.getCause() : e));
			e.printStackTrace();
		} catch (InterruptedException e) {
			return;
		}
	}

	// validate input
	private boolean validate() {
		// The checks stop at the first failure, so the user sees one error at a time: first the
		// empty list, then the folder.
		if (!validateInput())
			return false;
		if (!validateOutput())
			return false;
		return true;
	}

	// validate output
	private boolean validateOutput() {
		return PreprocessingUtils.validateOutputFolder(
				textOutput.getText(), getShell(), TITLE);
	}

	// validate only input files
	private boolean validateInput() {
		// Only an empty list is rejected; the paths themselves are not checked here.
		if (listInputComposite.getItemCount() == 0) {
			MessageDialog.openError(getShell(), TITLE,
					"Error: invalid input files provided");
			return false;
		}
		return true;
	}
	
	// parse the options
	private void parseOptions() {
		// Created on first use and never reset, so repeated calls add the same flags again.
		if (listPreprocessingOptions == null)
			listPreprocessingOptions = new ArrayList<PreprocessingOption>();
		try {
			// Each option is given as its flag, its help text, an integer and a default string, in
			// that order; -w defaults to "0" and the two other flags to an empty string.
			listPreprocessingOptions.add(new PreprocessingOption("-w",
					"max. sequence line width for output FASTA file. When ZERO (the default), sequence lines will NOT be wrapped - all nucleotides of each sequences will appear on a single line (good for scripting)",
					0, "0"));
			listPreprocessingOptions.add(new PreprocessingOption("-t",
					"Output tabulated format (instead of FASTA format). Sequence-Identifiers will be on first column, Nucleotides will appear on second column (as single line).",
					2, ""));
			listPreprocessingOptions.add(new PreprocessingOption("-e",
					"Output empty sequences (default is to discard them). Empty sequences are ones who have only a sequence identifier, but not actual nucleotides.",
					2, ""));

		} catch (PreprocessingOption.PreprocessingOptionInvalidTypeException e) {
			MessageDialog.openWarning(getShell(), TITLE,
					"Error parsing option: " + e.getMessage());
		}
	}

	// build the command
	private void buildCommand(IProgressMonitor monitor)
			throws InterruptedException {
		// Read once before the script is built. It is appended as is, unquoted, right after the
		// executable, so whatever it returns becomes part of the shell line.
		String parsedOptions    = compositeOptions.getDefinedOptions();
		monitor.beginTask("FASTXTOOLKIT", 1);
		
		// build the final command
		StringBuilder command = new StringBuilder();
		command.append("#!/bin/bash");
		command.append("\n");
		// Each list item becomes a quoted array element, for example files[0]='/data/a.fasta'.
		for (int i = 0; i < listInputComposite.getItemCount(); i++) {
			command.append("files[" + i + "]="
					+ shellQuote(PipelineUtils.sanitizeFilePath(listInputComposite.getItem(i))));
			command.append("\n");
		}
		
		// generate for loop
		command.append("for file in \"${files[@]}\"");
		command.append("\n");
		command.append("do");
		command.append("\n");
		// Each file gets its own subshell, which the closing ") &" sends to the background, so all
		// files run in parallel.
		command.append("(");
		command.append("\n");
		
		// set filename base and no extension
		command.append("\tfilebase=$(basename \"$file\")");
		command.append("\n");
		// ${filebase%.*} strips the shortest suffix that starts at a dot, so a.fasta gives a and
		// a.b.fasta gives a.b.
		command.append("\tfilenoext=${filebase%.*}");
		command.append("\n");
		// An input that is the same file as its output target is skipped, so it is never
		// overwritten while being read.
		command.append("\tif [ \"${file}\" -ef " + shellQuote(PipelineUtils.sanitizeFilePath(textOutput.getText()))
				+ "/\"${filebase}\" ]; then echo \"Skipping ${file}: output would overwrite input\" >&2; exit 1; fi");
		command.append("\n");
		
		// build final command
		command.append(Constants.PIPELINE_FASXTOOLKIT_FASTA_FORMATTER_EXE);
		// Flags come between the executable and -i, for example "-w 60 -i ...".
		command.append(" " + parsedOptions);
		command.append(" -i \"${file}\"");
		// The output keeps the input's basename inside the chosen folder: /data/a.fasta with
		// folder /out becomes /out/a.fasta.
		command.append(" -o " + shellQuote(PipelineUtils.sanitizeFilePath(textOutput.getText())) + "/\"${filebase}\"");
		command.append("\n");
		command.append(") &");
		command.append("\n");
		command.append("done");
		command.append("\n");

		// wait for all threads to finish
		command.append("wait");
		command.append("\n");
		
		// run command
		if (!PipelineExecutor.runCommandWithHTTP(command.toString(), "","", 
				PipelineUtils.sanitizeFilePath(textOutput.getText()) + "/.fastxtoolkit_command"))
			MessageDialog.openWarning(getShell(), TITLE, "Error running command.");
		
		monitor.done();
	}

	/**
	 * Wraps a value in single quotes so bash reads it as one literal word.
	 */
	private static String shellQuote(String value) {
		// Each embedded quote closes the quoting, adds an escaped quote and reopens it, so a'b
		// becomes 'a'\''b', which bash reads back as a'b.
		return "'" + value.replace("'", "'\\''") + "'";
	}
}
