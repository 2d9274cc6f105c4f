/*
 * Builds an SWT panel that collects input FASTQ/A files, an output folder and options, then
 * generates and launches a bash script that runs the collapser executable once for each input
 * file. The constructor stacks these rows with FormLayout, top to bottom: the help text, the
 * input, output and options groups, the Run button, a process query panel and a citation label.
 * Pressing Run validates the file list and the output folder. buildCommand then runs inside a
 * progress dialog. It reads the list, the output text and the option string that the groups set
 * up, and writes one backgrounded subshell per file, ending the script with a wait.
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
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class FastxtoolkitFastxCollapserComposite extends Composite {

	/**
	 * Output folder text box, assigned in createOutputGroup; validateOutput and buildCommand read
	 * its text only when Run is pressed.
	 */
	private Text textOutput;

	/**
	 * Title of every warning and error dialog this panel opens, also passed to the output folder
	 * check.
	 */
	private final String TITLE = "FASTXTOOLKIT: FASTX Collapser";
	/**
	 * HELP and LINK are the texts handed to PreprocessingUtils.createHelpGroup for the top row.
	 */
	private final String HELP = "FASTX Collapser: Collapse FASTA/FASTQ files.";
	private final String LINK = "Online docs: <a href=\"http://hannonlab.cshl.edu/fastx_toolkit/commandline.html#fastx_collapser_usage\">http://hannonlab.cshl.edu/fastx_toolkit/commandline.html#fastx_collapser_usage</a>";

	/**
	 * SWT list taken from the input composite; each item is one input file path, and its item
	 * count drives both validateInput and the number of files[] entries in the script.
	 */
	private List listInputComposite;
	/**
	 * Filled by parseOptions and handed to the options composite, which builds its controls from
	 * these definitions.
	 */
	private java.util.List<PreprocessingOption> listPreprocessingOptions;
	/**
	 * Source of the option string that buildCommand inserts into every command line.
	 */
	private PreprocessingOptionsScrolledComposite compositeOptions;
	/**
	 * Width applied to every full-width row and passed to the options composite.
	 */
	private int preferredWidth;


	/**
	 * Test this composite.
	 *
	 * @param args
	 */
	public static void main(final String[] args) {
		// Stand-alone harness that shows the panel in its own shell at a width of 500.
		final Display display = new Display();
		final Shell shell = new Shell(display);
		final FastxtoolkitFastxCollapserComposite composite = new FastxtoolkitFastxCollapserComposite(shell, SWT.NONE, 500);
		composite.pack();

		shell.pack();
		shell.open();
		// Standard SWT loop: dispatch pending events, sleep when readAndDispatch finds none, and
		// stop once the shell is closed, then dispose the display to free native resources.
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
	public FastxtoolkitFastxCollapserComposite(Composite parent, int style, int preferredWidth) {
		super(parent, style);

		// Stored before any group is built, because createOptionsGroup reads this field.
		this.preferredWidth = preferredWidth;

		FormLayout layout = new FormLayout();
		layout.marginHeight = 10;
		layout.marginWidth = 20;
		setLayout(layout);

		// Each row is attached below the previous one with a 20-pixel gap, pinned to the left edge
		// and sized to preferredWidth, so the order of these blocks is the order on screen; moving
		// a block means re-pointing the next row's top attachment.
		Composite helpGroup = PreprocessingUtils.createHelpGroup(this, HELP, LINK);
		FormData layoutData = new FormData();
		layoutData.top = new FormAttachment(0, 0);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.width = preferredWidth;
		helpGroup.setLayoutData(layoutData);

		Group groupConfig = createInputGroup(this);
		layoutData =new FormData();
		layoutData.top = new FormAttachment(helpGroup, 20);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.width = preferredWidth;
		groupConfig.setLayoutData(layoutData);

		Group outputGroup = createOutputGroup(this);
		layoutData =new FormData();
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
		// Attaching the left edge at 50 percent puts the button's left side at the horizontal
		// midpoint; the button itself is not centred.
		layoutData.left = new FormAttachment(50, 0);
		buttonRun.setLayoutData(layoutData);
		// The listener only calls run, which does nothing further unless validation passes.
		buttonRun.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				run();
			}
		});

		// Sits 40 pixels below the Run button; the citation label follows it with the same gap.
		ProcessQueryComposite processQueryComposite = new ProcessQueryComposite(this, SWT.NONE);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(buttonRun, 40);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.width = preferredWidth;
		processQueryComposite.setLayoutData(layoutData);
		
		Label labelCiting = new Label(this, SWT.WRAP);
		labelCiting.setText("Cite FastxToolkit:\nPearson WR, Wood T, Zhang Z, Miller W: Comparison of DNA sequences with protein sequences. Genomics. 1997, 46 (1): 24-36. 10.1006/geno.1997.4995.");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(processQueryComposite, 40);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.width = preferredWidth;
		labelCiting.setLayoutData(layoutData);
	}

	/**
	 * Single-column grid holding an instruction label, then an empty label whose 10-pixel vertical
	 * indent serves as a spacer, then the input composite filling the width; the input composite's
	 * list control is kept for validation and script building.
	 */
	private Group createInputGroup(Composite parent) {
		Group group = new Group(parent, SWT.NONE);
		group.setText("Input");
		group.setLayout(new GridLayout(1, false));

		Label label = new Label(group, SWT.WRAP);
		label.setText("Drag and drop here input FASTQ/A files.");
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		label = new Label(group, SWT.NONE);
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		((GridData)label.getLayoutData()).verticalIndent = 10;

		PreprocessingInputComposite inputFastaComposite = new PreprocessingInputComposite(group, SWT.NONE, "FASTQ/A:", 5, 160);
		inputFastaComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		listInputComposite = inputFastaComposite.getListControl();

		return group;
	}

	/**
	 * parseOptions must run first so the definitions list is filled before the scrolled composite
	 * is built from it; that composite is the group's only child and takes the first of the four
	 * grid columns.
	 */
	private Group createOptionsGroup(Composite parent) {
		parseOptions();

		Group composite = new Group(parent, SWT.NONE);
		composite.setText("Options");

		GridLayout layout = new GridLayout(4, false);
		layout.marginHeight = 10;
		layout.marginWidth = 20;
		composite.setLayout(layout);

		// Create options composite
		compositeOptions = new PreprocessingOptionsScrolledComposite(composite, SWT.NONE, listPreprocessingOptions, preferredWidth);
		GridData layoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false, 1, 1);
		compositeOptions.setLayoutData(layoutData);

		return composite;
	}

	/**
	 * Creates the list on first use and adds the -Q33 flag definition; if PreprocessingOption
	 * rejects it, a warning dialog shows the message and the list is left without that entry.
	 */
	private void parseOptions() {
		// Parse options
		if (listPreprocessingOptions == null) {
			listPreprocessingOptions = new ArrayList<PreprocessingOption>();
		}

		try {
			listPreprocessingOptions.add(new PreprocessingOption("-Q33", "Adjust FASTQ input file quality scores (Use it when output is empty).", 2, ""));
		} catch(PreprocessingOption.PreprocessingOptionInvalidTypeException e) {
			MessageDialog.openWarning(getShell(), TITLE, "Error parsing option: " + e.getMessage());
		}
	}

	/**
	 * The output composite is stretched across the group by attaching its left edge at 0 percent
	 * and its right edge at 100 percent; its text control is saved in textOutput.
	 */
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

		textOutput = poc.getTextControl();

		return composite;
	}

	/**
	 * Run and wait.
	 */
	private void run() {
		// Check we have all needed parameters
		if (!validate()) {
			return;
		}

		// Run command
		try {
			// fork=false runs buildCommand on the UI thread, which is what lets it read the SWT
			// list and text widgets directly; cancelable=true adds a Cancel button. Exceptions
			// thrown inside the runnable arrive wrapped in InvocationTargetException, and the
			// dialog below shows the wrapped cause when there is one.
			new ProgressMonitorDialog(getShell()).run(false, true, new IRunnableWithProgress() {
				@Override
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					buildCommand(monitor);
				}
			});
		} catch (InvocationTargetException e) {
			MessageDialog.openError(getShell(), TITLE, "Error: " + (e.getCause() != null ? e.getCause() : e));
			e.printStackTrace();
		} catch (InterruptedException ie) {
		}
	}

	/**
	 * Validate composite
	 * @return 	Return true if there are all needed parameters.
	 */
	private boolean validate() {
		// We need at least one input fasta file
		if (!validateInput()) {
			// Input is checked before the output folder; the first failing check returns false, so
			// the later check does not run.
			return false;
		}

		// We need one output directory
		if (!validateOutput()){
			return false;
		}

		return true;
	}

	/**
	 * At least 1 input file is required
	 * @return Return true if validation of input files is OK.
	 */
	private boolean validateInput() {
		// We need at least one input file
		if (listInputComposite.getItemCount() == 0) {
			// Only an empty list fails here; the listed paths themselves are not examined.
			MessageDialog.openError(getShell(), TITLE, "Error: invalid input files provided");
			return false;
		}

		return true;
	}

	/**
	 * Output folder can not be null or empty
	 * @return Return true if validation of output folder is OK.
	 */
	private boolean validateOutput() {
		// Returns the helper's verdict on the raw text box contents, passing the shell and TITLE
		// along to it.
		return PreprocessingUtils.validateOutputFolder(textOutput.getText(), getShell(), TITLE);
	}


	/**
	 * Build command 
	 */
	private void buildCommand(IProgressMonitor monitor) throws InterruptedException {
		// The option string is read once and pasted, after a space, into the command line for each
		// file.
		monitor.beginTask("FASTXTOOLKIT", 1);
		String parsedOptions = compositeOptions.getDefinedOptions();

		// Create command
		StringBuilder command = new StringBuilder();
		command.append("#!/bin/bash");
		command.append("\n");

		// Input files
		for (int i = 0; i < listInputComposite.getItemCount(); i++) {
			// Each path is sanitized, single-quoted and stored as one bash array element; for
			// example, /data/a.fq becomes files[0]='/data/a.fq' if sanitizing leaves it unchanged.
			// The quoted "${files[@]}" expansion below keeps paths containing spaces as single
			// words.
			command.append("files[" + i + "]=" + shellQuote(PipelineUtils.sanitizeFilePath(listInputComposite.getItem(i))));
			command.append("\n");
		}
		command.append("for file in \"${files[@]}\"");
		command.append("\n");
		command.append("do");
		command.append("\n");

		// The ( ... ) & pair runs each file's commands in a backgrounded subshell, so all files
		// are processed in parallel, and the exit 1 in the overwrite check ends only that file's
		// subshell, not the loop.
		command.append("(");
		command.append("\n");
		// basename strips the directory, and ${filebase%.*} removes the shortest suffix that
		// starts at a dot, so /data/s1.reads.fq gives filebase s1.reads.fq and filenoext s1.reads.
		command.append("\t" + "filebase=$(basename \"$file\")");
		command.append("\n");
		command.append("\t" + "filenoext=${filebase%.*}");
		command.append("\n");
		// An input that is the same file as its output target is skipped, so it is never
		// overwritten while being read.
		command.append("\tif [ \"${file}\" -ef " + shellQuote(PipelineUtils.sanitizeFilePath(textOutput.getText()))
				+ "/\"${filebase}\" ]; then echo \"Skipping ${file}: output would overwrite input\" >&2; exit 1; fi");
		command.append("\n");
		// The output keeps the input's base name inside the output folder: with output folder
		// /out, /data/a.fq is written to /out/a.fq, which is the exact path the -ef check above
		// compares against.
		command.append(Constants.PIPELINE_FASXTOOLKIT_FASTX_COLLAPSER_EXE);
		command.append(" " + parsedOptions);
		command.append(" " + "-i \"${file}\"");
		command.append(" " + "-o " + shellQuote(PipelineUtils.sanitizeFilePath(textOutput.getText())) + "/\"${filebase}\"");
		command.append("\n");
		command.append(") &");
		command.append("\n");
		command.append("done");
		command.append("\n");
		// wait holds the script until every backgrounded subshell has exited, so the script does
		// not finish while any file is still being processed.
		command.append("wait");
		command.append("\n");

		// Run process and wait for finish
		if (!PipelineExecutor.runCommandWithHTTP(command.toString(), "", "", PipelineUtils.sanitizeFilePath(textOutput.getText()) + "/.fastxtoolkit_command")) {
			MessageDialog.openWarning(getShell(), TITLE, "Error running command.");
		}

		monitor.done();
	}

	/**
	 * Wraps a value in single quotes so bash reads it as one literal word.
	 */
	private static String shellQuote(String value) {
		// Closes the quote, emits an escaped quote and reopens the quote, so O'Brien becomes
		// 'O'\''Brien'; a null value throws NullPointerException at replace.
		return "'" + value.replace("'", "'\\''") + "'";
	}
}
