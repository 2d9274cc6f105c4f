/*
 * Builds an SWT panel that collects FASTQ input files, an output folder, adapter sequences and
 * extra options, then writes and launches a bash script that runs cutadapt on each input. The
 * constructor stacks the groups top to bottom, and creating them fills the fields for the input
 * list, output text, adapter texts and options composite that later steps read. Pressing RUN calls
 * run, which validates input, output and adapters in that order. It then, inside a progress
 * dialog, has buildCommand assemble the script from those widgets and hand it to PipelineExecutor.
 * Errors from running the command or building an option are reported in message dialogs.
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

/**
 * Panel widget whose state lives in the child widgets made by the constructor, so the widget
 * fields stay null until construction finishes.
 */
public class CutadaptComposite extends Composite {
	/**
	 * Output folder text, taken from the PreprocessingOutputComposite in createOutputGroup; after
	 * sanitizing, its text becomes the script's base folder.
	 */
	private Text mTextOutput;
	/**
	 * Title used for the progress task and for the error and warning dialogs raised in this class.
	 */
	private final String TITLE = "CUTADAPT";
	private final String HELP = "CUTADAPT: Removes adapter sequences in FASTQ sequence files obtained from high-throughput sequencing data.\n\n"
			+ "Cutadapt searches for the adapter in all reads and removes it when it finds it. All reads that were present in the input file will \n"
			+ "also be present in the output file, some of them trimmed, some of them not.";
	private final String LINK = "Online docs: <a href=\"https://cutadapt.readthedocs.org/en/stable/\">https://cutadapt.readthedocs.org/en/stable/</a>";
	
	/**
	 * Options offered in the Options group; parseOptions fills it before the scrolled composite is
	 * built, and buildCommand replaces it with the composite's list.
	 */
	private List<PreprocessingOption> listPreprocessingOptions;
	private PreprocessingOptionsScrolledComposite compositeOptions;
	/**
	 * Multi-line adapter inputs, one sequence per line; getAdapters turns A into -g flags, B into
	 * -b and G into -a.
	 */
	private Text textAdaptersA;
	private Text textAdaptersB;
	private Text textAdaptersG;
	/**
	 * List control of the input composite; its items are the file paths written into the script.
	 */
	private org.eclipse.swt.widgets.List listInputComposite;


	/**
	 * Standalone launcher that opens the panel 500 pixels wide in a shell, runs the SWT event loop
	 * until the shell is closed, then frees the display.
	 */
	public static void main(String[] args) {
		Display display = new Display();
		Shell shell = new Shell(display);
		CutadaptComposite composite = new CutadaptComposite(shell, SWT.NONE, 500);

		composite.pack();
		shell.pack();
		shell.open();
		// readAndDispatch returns false when no event is pending, so sleep parks the thread
		// instead of spinning.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		display.dispose();
	}

	/**
	 * Each section is attached below the one before it with a 20-pixel gap (40 above the process
	 * panel), forming one column. Input, output and options keep preferredWidth, while the help,
	 * adapters, process and citation rows stretch to the right edge. Creation order matters
	 * because each FormAttachment needs the widget made just before it.
	 */
	public CutadaptComposite(Composite parent, int style, int preferredWidth) {
		super(parent, style);

		FormLayout layout = new FormLayout();
		layout.marginHeight = 10;
		layout.marginWidth = 20;
		
		setLayout(layout);

		Composite helpGroup = PreprocessingUtils.createHelpGroup(this, HELP, LINK);
		FormData layoutData = new FormData();
		layoutData.top = new FormAttachment(0, 0);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.right = new FormAttachment(100, 0);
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
		
		Group adaptersGroup = createAdaptersGroup(this);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(outputGroup, 20);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.right = new FormAttachment(100, 0);
		adaptersGroup.setLayoutData(layoutData);

		// createOptionsGroup calls parseOptions first, so the option list exists before the
		// scrolled composite that shows it is built.
		Group optionsGroup = createOptionsGroup(this, preferredWidth);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(adaptersGroup, 20);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.width = preferredWidth;
		optionsGroup.setLayoutData(layoutData);
		
		Button buttonRun = new Button(this, SWT.PUSH);
		buttonRun.setText("RUN");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(optionsGroup, 20);
		// Attached at 50% of the width, so the button's left edge, not its centre, sits at the
		// midpoint.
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
		layoutData.right = new FormAttachment(100, 0);
		processQueryComposite.setLayoutData(layoutData);

		Label labelCite = new Label(this, SWT.WRAP);
		labelCite.setText("Cite Cutadapt:\n"
				+ "Marcel Martin, Cutadapt removes adapter sequences from high-throughput sequencing reads, (2011) EMBnet.journal, 17:10-12");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(processQueryComposite, 20);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.right = new FormAttachment(100, 0);
		labelCite.setLayoutData(layoutData);
	}
	
	/**
	 * Builds the Input group from a drag-and-drop hint, a spacer, and a
	 * PreprocessingInputComposite labelled "FASTQ:". Its list control is kept in
	 * listInputComposite for validation and script building.
	 */
	private Group createInputGroup(Composite parent) {
		Group group = new Group(parent, SWT.NONE);
		group.setText("Input");
		GridLayout layout = new GridLayout(1, false);
		group.setLayout(layout);
		Label label = new Label(group, SWT.WRAP);
		label.setText("Drag and drop here input FASTQ files.");
		label.setLayoutData(new GridData(SWT.WRAP, SWT.CENTER, false, false));
		// Textless label with a 10-pixel vertical indent, used only as space between the hint and
		// the file list.
		label = new Label(group, SWT.NONE);
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		((GridData) label.getLayoutData()).verticalIndent = 10;
		PreprocessingInputComposite inputFastaComposite = new PreprocessingInputComposite(group,
				SWT.NONE, "FASTQ:", 5,	160);
		inputFastaComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		listInputComposite = inputFastaComposite.getListControl();
		
		return group;
	}
	
	/**
	 * Uses a four-column grid but adds only the scrolled options composite, in one cell. Its width
	 * hint is preferredWidth minus 60, so a width of 500 gives 440.
	 */
	private Group createOptionsGroup(Composite parent, int preferredWidth) {
		parseOptions();
		Group composite = new Group(parent, SWT.NONE);
		composite.setText("Options");
		GridLayout layout = new GridLayout(4, false);
		layout.marginHeight = 10;
		layout.marginWidth = 20;
		composite.setLayout(layout);
		compositeOptions = new PreprocessingOptionsScrolledComposite(composite,
				SWT.NONE, listPreprocessingOptions, preferredWidth);
		compositeOptions.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 1, 1));
		((GridData) compositeOptions.getLayoutData()).widthHint = preferredWidth - 60;
		return composite;
	}
	
	/**
	 * Holds only a folder chooser composite; its text control is kept so validateOutput and
	 * buildCommand can read the chosen folder.
	 */
	private Group createOutputGroup(Composite parent) {
		Group composite = new Group(parent, SWT.NONE);
		composite.setText("Output");
		FormLayout layout = new FormLayout();
		layout.marginHeight = 10;
		layout.marginWidth = 20;
		composite.setLayout(layout);
		
		PreprocessingOutputComposite poc = 
				new PreprocessingOutputComposite(composite, SWT.NONE, "Output folder: ");
		FormData layoutData = new FormData();
		layoutData.top = new FormAttachment(0, 0);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.right = new FormAttachment(100, 0);
		poc.setLayoutData(layoutData);
		mTextOutput = poc.getTextControl();
		return composite;
	}
	
	/**
	 * Three equal columns: a row of labels, a row of 80-pixel-high multi-line texts beneath them,
	 * and a hint spanning all three columns.
	 */
	private Group createAdaptersGroup(Composite parent) {
		Group composite = new Group(parent, SWT.NONE);
		composite.setText("Adapters");
		GridLayout layout = new GridLayout(3, true);
		layout.marginHeight = 10;
		layout.marginWidth = 20;
		composite.setLayout(layout);
		

		Label labelA = new Label(composite, SWT.NONE);
		labelA.setText("5' adapters");
		labelA.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		
		Label labelB = new Label(composite, SWT.NONE);
		labelB.setText("5' and 3' adapters");
		labelB.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		
		Label labelG = new Label(composite, SWT.NONE);
		labelG.setText("3' adapters");
		labelG.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		
		textAdaptersA = new Text(composite, SWT.MULTI | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		textAdaptersA.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		((GridData) textAdaptersA.getLayoutData()).heightHint = 80;
		
		textAdaptersB = new Text(composite, SWT.MULTI | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		textAdaptersB.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		((GridData) textAdaptersB.getLayoutData()).heightHint = 80;

		textAdaptersG = new Text(composite, SWT.MULTI | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		textAdaptersG.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		((GridData) textAdaptersG.getLayoutData()).heightHint = 80;

		Label label = new Label(composite, SWT.WRAP);
		label.setText("Multiple adapters at once allowed. Enter one per line. N's can be used as wildcards (Wildcards do not work in colorspace).");
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));

		return composite;
	}
	
	/**
	 * With fork set to false the runnable runs on the UI thread, which lets buildCommand read the
	 * widgets directly; the dialog is cancelable. An InvocationTargetException is shown in an
	 * error dialog and printed, and an InterruptedException is caught and the method returns.
	 */
	private void run() {
		if (!validate())
			return;
		try {
			new ProgressMonitorDialog(getShell()).run(false, true,
					new IRunnableWithProgress() {
						@Override
						public void run(IProgressMonitor monitor)
								throws InvocationTargetException,
								InterruptedException {
							buildCommand(monitor);

						}
					});
		} catch (InvocationTargetException e) {
			MessageDialog.openError(getShell(), TITLE, "Error: " + e.getMessage());
			e.printStackTrace();
		} catch (InterruptedException e) {
		}
	}
	
	/**
	 * Stops at the first failed check, so one click shows at most one dialog; each check shows its
	 * own message.
	 */
	private boolean validate() {
		if (!validateInput())
			return false;
		if (!validateOutput())
			return false;
		if (!validateAdapters())
			return false;
		return true;
	}
	
	private boolean validateInput() {
		// Only emptiness is checked here; the listed paths themselves are not examined.
		if (listInputComposite.getItemCount() == 0) {
			MessageDialog.openError(getShell(), TITLE, 
					"Error: invalid input files provided");
			return false;
		}
		return true;
	}

	private boolean validateOutput() {
		// PreprocessingUtils decides validity and shows any dialog using TITLE.
		return PreprocessingUtils.validateOutputFolder(mTextOutput.getText(), getShell(), TITLE);
	}
	
	/**
	 * Appends the fixed cutadapt flags, each with its help text, a numeric type code checked by
	 * PreprocessingOption, and an empty last argument. The list is created lazily and only
	 * appended to; createOptionsGroup calls this method once.
	 */
	private void parseOptions() {
		if (listPreprocessingOptions == null)
			listPreprocessingOptions = new ArrayList<>();
		
		try {
			listPreprocessingOptions.add(new PreprocessingOption("-n", "COUNT: "
					+ "Try to remove adapters at most COUNT times. Useful when an "
					+ "adapter gets appended multiple time.", 
					0, ""));
			
			listPreprocessingOptions.add(new PreprocessingOption("-O", "LENGTH: "
					+ "Minimum overlap length. If the overlap between the read and "
					+ "the adapter is shorter than LENGTH, the read is not modified. "
					+ "This reduces the no. of bases trimmed purely due to short random "
					+ "adapter matches", 
					0, ""));
			
			listPreprocessingOptions.add(new PreprocessingOption("--discard", 
					"DISCARD: Discard reads that contain the adapter instead of "
					+ "trimming them. Also use -O in order to avoid throwing away "
					+ "too many randomly matching reads!", 
					2, ""));
			
			listPreprocessingOptions.add(new PreprocessingOption("-m", 
					"MINIMUM LENGTH: Discard trimmed reads that are shorter than LENGTH. "
					+ "Reads that are too short even before adapter removal are also "
					+ "discarded. In colorspace, an initial primer is not counted.", 
					0, ""));
			
			listPreprocessingOptions.add(new PreprocessingOption("-M", 
					"MAXIMUM LENGTH: Discard trimmed reads that are longer than LENGTH. "
					+ "Reads that are too long even before adapter removal are also "
					+ "discarded. In colorspace, an initial primer is not counted.", 
					0, ""));
			
			listPreprocessingOptions.add(new PreprocessingOption("-r", 
					"FILE: When the adapter matches in the middle of a read, write the "
					+ "rest (after the adapter) into a file.", 
					3, ""));
			
			listPreprocessingOptions.add(new PreprocessingOption("--wildcard-file", 
					"WILDCARD-FILE: When the adapter has wildcard bases ('N's) write "
					+ "adapter bases matching wildcard positions to FILE.", 
					3, ""));
			
			listPreprocessingOptions.add(new PreprocessingOption("--too-short-output", 
					"Write reads that are too short (according to length specified "
					+ "by -m) to FILE.", 
					3, ""));
			
			listPreprocessingOptions.add(new PreprocessingOption("--untrimmed-output", 
					"Write reads that do not contain the adapter to FILE, instead of "
					+ "writing them to the regular output file.", 
					3, ""));
			
			listPreprocessingOptions.add(new PreprocessingOption("-q", 
					"Trim low-quality ends from reads before adapter removal. The "
					+ "algorithm is the same as the one used by BWA ). This parameter "
					+ "can be used to trim low-quality ends from reads before adapter "
					+ "removal. For this to work correctly, the quality values must "
					+ "be encoded as ascii(phred quality + 33). If they are encoded "
					+ "as ascii(phred quality + 64), you currently have to add 31 to "
					+ "the cutoff. For example, if you actually mean \"-q 10\", you have "
					+ "to write \"-q 41\"", 
					0, ""));
			
			listPreprocessingOptions.add(new PreprocessingOption("--quality-base", 
					"Assume that quality values are encoded as ascii(quality + QUALITY_BASE). "
					+ "The default (33) is usually correct, except for reads produced "
					+ "by some versions of the Illumina pipeline, where this should be "
					+ "set to 64", 
					0, ""));
			
			listPreprocessingOptions.add(new PreprocessingOption("-x", 
					"PREFIX: Add this prefix to read names.", 
					1, ""));
			
			listPreprocessingOptions.add(new PreprocessingOption("-y", 
					"SUFFIX: Add this suffix to read names.", 
					1, ""));
			
			listPreprocessingOptions.add(new PreprocessingOption("-c", 
					"Colorspace mode: Also trim the color that is adjacent to the found "
					+ "adapter.", 
					2, ""));
			
			listPreprocessingOptions.add(new PreprocessingOption("-d", 
					"When in color space, double-encode colors (map 0,1,2,3,4 to A,C,G,T,N).", 
					2, ""));
			
			listPreprocessingOptions.add(new PreprocessingOption("-t", 
					"When in color space, trim primer base and the first color (which "
					+ "is the transition to the first nucleotide).", 
					2, ""));
			
			listPreprocessingOptions.add(new PreprocessingOption("--strip-f3", 
					"For color space: Strip the _F3 suffix of read names.", 
					2, ""));
			
			listPreprocessingOptions.add(new PreprocessingOption("--maq", 
					"MAQ- -compatible color space output. This enables -c, -d, - "
					+ "t, --strip-f3, -y '/1' and -z.", 
					2, ""));
			
			listPreprocessingOptions.add(new PreprocessingOption("--bwa", 
					"BWA-compatible color space output. This enables -c, -d, -t, -- "
					+ "strip-f3, -y '/1' and -z.", 
					2, ""));
			
			listPreprocessingOptions.add(new PreprocessingOption("-z", 
					"Change negative quality values to zero (workaround to avoid "
					+ "segmentation faults in BWA).", 
					2, ""));

		} catch (PreprocessingOption.PreprocessingOptionInvalidTypeException e) {
			// An invalid type code throws out of the try block and skips the remaining adds, so
			// the list keeps only the options added before it; the user sees the exception message
			// in a warning.
			MessageDialog.openWarning(getShell(), TITLE, 
					"Error parsing option: " + e.getMessage());
		}	
	}
	
	// Builds a bash script that runs cutadapt on every input file in parallel, one output folder per file
	private void buildCommand(IProgressMonitor monitor) throws InterruptedException {
		// The sanitized output folder is written in front of each per-file folder and output path
		// in the script.
		String oPath = PipelineUtils.sanitizeFilePath(mTextOutput.getText());
		String[] arrayInputFiles = listInputComposite.getItems();
		// One unit of work; the monitor is marked done only after the executor returns.
		monitor.beginTask(TITLE, 1);
		StringBuilder command = new StringBuilder();
		command.append("#!/bin/bash");
		command.append("\n");
		// Each path goes into a bash array element, single-quoted so spaces survive, e.g.
		// files[0]='/data/run 1.fastq'.
		for (int i = 0; i < arrayInputFiles.length; i++) {
			command.append("files[" + i + "]="
					+ shellQuote(PipelineUtils.sanitizeFilePath(arrayInputFiles[i])));
			command.append("\n");
		}
		// Each iteration's body is wrapped in ( ... ) &, so every file is trimmed in its own
		// background subshell at the same time; the final wait holds the script until all of them
		// exit.
		command.append("for file in \"${files[@]}\"");
		command.append("\n");
		command.append("do");
		command.append("\n");
		command.append("(");
		command.append("\n");
		command.append("\tfilebase=$(basename \"$file\")");
		command.append("\n");
		// ${filebase%.*} strips the shortest trailing ".suffix": /data/s1.fastq gives filebase
		// s1.fastq and filenoext s1, while s1.fastq.gz gives s1.fastq.
		command.append("\tfilenoext=${filebase%.*}");
		command.append("\n");
		// Creates the per-file folder only when it is missing, so rerunning into the same output
		// folder does not fail on mkdir.
		command.append("\tif [ ! -d " + oPath + "/\"${filenoext}\" ]; then");
		command.append("\n");
		command.append("\t\tmkdir " + oPath + "/\"${filenoext}\"");
		command.append("\n");
		command.append("\tfi");
		command.append("\n");
		command.append("\t" + Constants.PIPELINE_CUTADAPT_PATH);
		// Adapters and options are computed once in Java and written into the loop body, so every
		// input file gets the same flags.
		command.append(getAdapters());
		// Refreshes the field with the options as the scrolled composite now holds them, then
		// takes the string of options the user defined.
		listPreprocessingOptions = compositeOptions.getListOptions();
		String parsedOptions = compositeOptions.getDefinedOptions();
		command.append(" " + parsedOptions);
		// The output keeps the input's file name inside its own folder, so s1.fastq ends up as
		// s1/s1.fastq under the output folder.
		command.append(" -o " + oPath + "/\"${filenoext}/${filebase}\"");
		command.append(" \"${file}\"");
		command.append("\n");
		command.append(") &");
		command.append("\n");
		command.append("done");
		command.append("\n");
		command.append("wait");
		command.append("\n");
		// The script is passed with two empty strings and a path inside the output folder. A false
		// return shows a warning, and the monitor is still marked done afterwards.
		if(!PipelineExecutor.runCommandWithHTTP(command.toString(), "", "", oPath + "/.cutadapt_command")) {
			MessageDialog.openWarning(getShell(), TITLE, "Error running command.");
		}
		monitor.done();
	}
	
	/**
	 * Passes when any of the three adapter texts holds some text, and warns otherwise.
	 */
	private boolean validateAdapters() {
		if (textAdaptersA.getText().isEmpty() && textAdaptersB.getText().isEmpty()
				&& textAdaptersG.getText().isEmpty()) {
			MessageDialog.openWarning(getShell(), TITLE, "Must provide one adapter at least.");
			return false;
		}
		return true;
	}
	
	/**
	 * Each non-blank line, trimmed, becomes one flag with its sequence quoted; trimming also drops
	 * a trailing carriage return. Flags come in the order A, B, G, so A holding "AGATC\n\n TTAG "
	 * gives " -g 'AGATC' -g 'TTAG'".
	 */
	private String getAdapters() {
		StringBuilder builder = new StringBuilder();
		
		if (!textAdaptersA.getText().isEmpty()) {
			for (String s : textAdaptersA.getText().split("\n")) {
				if (!s.trim().isEmpty())
					builder.append(" -g " + shellQuote(s.trim()));
			}
		}
		
		if (!textAdaptersB.getText().isEmpty()) {
			for (String s : textAdaptersB.getText().split("\n")) {
				if (!s.trim().isEmpty())
					builder.append(" -b " + shellQuote(s.trim()));
			}
		}
		
		if (!textAdaptersG.getText().isEmpty()) {
			for (String s : textAdaptersG.getText().split("\n")) {
				if (!s.trim().isEmpty())
					builder.append(" -a " + shellQuote(s.trim()));
			}
		}
		
		return builder.toString();
	}
	
	/**
	 * Wraps the value in single quotes and turns each embedded quote into '\'' (close, escaped
	 * quote, reopen), so bash reads the text literally; it's becomes 'it'\''s'.
	 */
	private static String shellQuote(String value) {
		return "'" + value.replace("'", "'\\''") + "'";
	}
}
