/*
 * Builds an SWT panel for the FASTX barcode splitter and runs the tool when RUN is pressed. The
 * constructor creates the help, input, output and options groups from top to bottom, and those
 * builders fill in the fields that run() later reads: the input list, the output folder text, the
 * barcode text and the options widget. On RUN, validate() checks the inputs and buildCommand()
 * writes a bash script. The script splits every input file in its own background subshell and
 * waits for all of them. The script goes to PipelineExecutor.runCommandWithHTTP, along with a
 * command file path inside the output folder.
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

public class FastxtoolkitFastxBarcodeSplitterComposite extends Composite {
	/**
	 * Text field of the barcode file chooser, set by createOptionsGroup and read by validate() and
	 * buildCommand().
	 */
	private Text textBarcode;
	/**
	 * Text field of the output folder chooser, set by createOutputGroup; it gives both the
	 * --prefix directory and the folder for the saved command file.
	 */
	private Text textPrefix;


	/**
	 * Used as the title of every warning and error dialog this panel opens.
	 */
	private final String TITLE = "FASTXTOOLKIT: FASTX Barcode Splitter";
	private final String HELP = "FASTX Barcode Splitter: reads FASTA/FASTQ file and splits it into several smaller files based on barcode matching.";
	private final String LINK = "Online docs: <a href=\"http://hannonlab.cshl.edu/fastx_toolkit/commandline.html#fastx_barcode_splitter_usage\">http://hannonlab.cshl.edu/fastx_toolkit/commandline.html#fastx_barcode_splitter_usage</a>";
	/**
	 * List of all available options for this tool
	 */
	private List<PreprocessingOption> listPreprocessingOptions;
	
	/**
	 * Widget containing options
	 */
	private PreprocessingOptionsScrolledComposite compositeOptions;

	
	/**
	 * Width in pixels given to each full-width row of the form and passed on to the options
	 * widget.
	 */
	private int preferredWidth;

	/**
	 * Set by createInputGroup; its items are the input file paths that become the script's files
	 * array.
	 */
	private org.eclipse.swt.widgets.List listInputComposite;
	

	
	
	/**
	 * Standalone harness that shows the panel in its own shell at width 500 and runs the SWT event
	 * loop until the shell is closed.
	 */
	public static void main(String[] args) {
		Display display = new Display();
		Shell shell = new Shell(display);
		FastxtoolkitFastxBarcodeSplitterComposite composite = new FastxtoolkitFastxBarcodeSplitterComposite(shell, SWT.NONE, 500);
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


	public FastxtoolkitFastxBarcodeSplitterComposite(Composite parent, int style,
			int preferredWidth) {
		super(parent, style);

		this.preferredWidth = preferredWidth;

		FormLayout layout = new FormLayout();
		layout.marginHeight = 10;
		layout.marginWidth = 20;
		setLayout(layout);

		
		Composite helpGroup = PreprocessingUtils.createHelpGroup(this, HELP, LINK);
		FormData layoutData = new FormData();
		layoutData.top = new FormAttachment(0, 0);
		layoutData.left = new FormAttachment(0,0);
		layoutData.width = preferredWidth;
		helpGroup.setLayoutData(layoutData);


		// Each FormAttachment below names the widget created just before it, so the groups must be
		// built in this order for the 20-pixel vertical chain to resolve.
		Group groupConfig = createInputGroup(this);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(helpGroup,20);
		layoutData.left = new FormAttachment(0,0);
		layoutData.width = preferredWidth;
		groupConfig.setLayoutData(layoutData);
		
		Group outputGroup = createOutputGroup(this);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(groupConfig,20);
		layoutData.left = new FormAttachment(0,0);
		layoutData.width = preferredWidth;
		outputGroup.setLayoutData(layoutData);

		
		Group optionsGroup = createOptionsGroup(this);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(outputGroup,20);
		layoutData.left = new FormAttachment(0,0);
		layoutData.width = preferredWidth;
		optionsGroup.setLayoutData(layoutData);
		
		
		Button buttonRun = new Button(this, SWT.PUSH);
		buttonRun.setText("RUN");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(optionsGroup, 20);
		// A left attachment of 50% puts the button's left edge at the middle of the panel, not its
		// centre.
		layoutData.left = new FormAttachment(50,0);
		buttonRun.setLayoutData(layoutData);
		buttonRun.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				run();
			}
		});

		ProcessQueryComposite processQueryComposite = new ProcessQueryComposite(this, SWT.NONE);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(buttonRun,40);
		layoutData.left = new FormAttachment(0,0);
		layoutData.width = preferredWidth;
		processQueryComposite.setLayoutData(layoutData);
		
		Label labelCiting = new Label(this, SWT.WRAP);
		labelCiting.setText("Cite FastxToolkit:\nPearson WR, Wood T, Zhang Z, Miller W: Comparison of DNA sequences with protein sequences. Genomics. 1997, 46 (1): 24-36. 10.1006/geno.1997.4995.");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(processQueryComposite,40);
		layoutData.left = new FormAttachment(0,0);
		layoutData.width = preferredWidth;
		labelCiting.setLayoutData(layoutData);

	}	

	
	private Group createInputGroup(Composite parent) {
		Group group = new Group(parent, SWT.NONE);
		group.setText("Input");
		group.setLayout(new GridLayout(1, false));
		
		Label label = new Label(group, SWT.WRAP);
		label.setText("Drag and drop here input FASTQ/A files.");
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		
		// Empty label
		label = new Label(group, SWT.NONE);
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		((GridData)label.getLayoutData()).verticalIndent = 10;

		PreprocessingInputComposite inputFastaComposite = new PreprocessingInputComposite(group, SWT.None, "FASTQ/A:", 5, 160);
		inputFastaComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		listInputComposite = inputFastaComposite.getListControl();
		return group;
	}
	

	/**
	 * parseOptions() must run before the scrolled options composite is constructed, because that
	 * widget is built from listPreprocessingOptions.
	 */
	private Group createOptionsGroup(Composite parent) {

		parseOptions();

		Group composite = new Group(parent, SWT.None);
		composite.setText("Options");
		GridLayout layout = new GridLayout(4,false);
		layout.marginHeight = 10;
		layout.marginWidth = 20;
		composite.setLayout(layout);

		PreprocessingOutputComposite poc = new PreprocessingOutputComposite(composite, SWT.NONE, "Barcode file: ", 3, 160);
		// The barcode row spans all 4 grid columns, while the options widget below takes 1.
		poc.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 4, 1));
		textBarcode = poc.getTextControl();
		
		compositeOptions = new PreprocessingOptionsScrolledComposite(composite, SWT.None, listPreprocessingOptions, preferredWidth);
		GridData layoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false, 1, 1);
		compositeOptions.setLayoutData(layoutData);
				
		return composite;	
	}

	private Group createOutputGroup(Composite parent) {
		Group composite = new Group(parent, SWT.None);
		composite.setText("Output");
		FormLayout layout = new FormLayout();
		layout.marginHeight = 10;
		layout.marginWidth = 20;
		composite.setLayout(layout);

		PreprocessingOutputComposite poc = new PreprocessingOutputComposite(composite, SWT.NONE, "Output folder: ");
		FormData layoutData = new FormData();
		layoutData.top = new FormAttachment(0,0);
		layoutData.left = new FormAttachment(0,0);
		layoutData.right = new FormAttachment(100,0);
		poc.setLayoutData(layoutData);
		textPrefix = poc.getTextControl();

		return composite;
	}
	


	/**
	 * Runs the job only after validation passes; any failure inside the runnable is shown to the
	 * user by its cause, and a cancelled run ends without a message.
	 */
	private void run() {

		if (!validate())
			return;

		try {
			// With fork set to false the runnable runs on the UI thread, so buildCommand can read
			// the widgets directly; the true argument makes the dialog cancelable.
			new ProgressMonitorDialog(getShell()).run(false, true, new IRunnableWithProgress() {
				@Override
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					buildCommand(monitor);
				}
			});
		} catch (InvocationTargetException e) {
			MessageDialog.openError(getShell(),TITLE,"Error: "+(e.getCause() != null ? e.getCause() : e));
			e.printStackTrace();
		} catch (InterruptedException e) {
		}
	}


	/**
	 * Checks run in order (input list, output folder, barcode file); the first failure shows its
	 * own dialog and stops, so only one message appears per attempt.
	 */
	private boolean validate() {
		
		if (!validateInput())
			return false;
		if (!validateOutput())
			return false;
		if ( textBarcode.getText().isEmpty() ) {
			MessageDialog.openWarning(getShell(), TITLE, "Barcode file required");
			return false;
		}
		
		return true;
	}

	/**
	 * Wraps a value in single quotes so bash reads it as one literal word.
	 */
	private static String shellQuote(String value) {
		// Each embedded quote closes the quoted word, adds an escaped quote and reopens it. For
		// example, a'b becomes 'a'\''b', which bash reads back as a'b.
		return "'" + value.replace("'", "'\\''") + "'";
	}

	
	
	/**
	 * Only an empty string is refused; text made only of spaces passes this check.
	 */
	private boolean validateOutput() {
		// check prefix is not empty
		if ( textPrefix.getText().isEmpty() ) {
			MessageDialog.openWarning(getShell(), TITLE, "Prefix required");
			return false;
		}
		
		return true;
	}

	/**
	 * Unlike the other checks, which show warnings, an empty input list shows an error dialog.
	 */
	private boolean validateInput() {
        // check input files list is not empty
		if ( listInputComposite.getItemCount() == 0 ) {
			MessageDialog.openError(getShell(), TITLE, "Error: invalid input files provided");
			return false;
		}
		
		return true;
	}





	/**
	 * Appends options without clearing, so it relies on being called once, from
	 * createOptionsGroup.
	 */
	private void parseOptions() {

		if ( listPreprocessingOptions == null )
			listPreprocessingOptions = new ArrayList<PreprocessingOption>();

		try {
			
			listPreprocessingOptions.add(new PreprocessingOption(
					"--suffix",
					"File suffix (optional). Can be used to specify file extensions",
					1, ""));

			listPreprocessingOptions.add(new PreprocessingOption(
					"--bol",
					"Try to match barcodes at the BEGINNING of sequences. (What biologists would call the 5' end, and programmers would call index 0.)",
					2, ""));

			listPreprocessingOptions.add(new PreprocessingOption(
					"--eol",
					"Try to match barcodes at the END of sequences. (What biologists would call the 3' end, and programmers would call the end of the string.) NOTE: one of --bol, --eol must be specified, but not both.",
					2, ""));

			listPreprocessingOptions.add(new PreprocessingOption(
					"--mismatches",
					"Max. number of mismatches allowed. default is 1.",
					0, "1"));

			listPreprocessingOptions.add(new PreprocessingOption(
					"--exact",
					"Same as '--mismatches 0'. If both --exact and --mismatches are specified, '--exact' takes precedence",
					2, ""));

			listPreprocessingOptions.add(new PreprocessingOption(
					"--partial",
					"Allow partial overlap of barcodes. (see explanation below.) (Default is not partial matching)",
					0, ""));

		}
		
		catch (PreprocessingOption.PreprocessingOptionInvalidTypeException e) {
			MessageDialog.openWarning(getShell(),TITLE,"Error parsing option: "+e.getMessage());
		}
				
	}


	/**
	 * Monitor progress is one unit, marked done only after the executor returns.
	 */
	private void buildCommand(IProgressMonitor monitor) throws InterruptedException {

		String parsedOptions = compositeOptions.getDefinedOptions();

		monitor.beginTask("FASTXTOOLKIT", 1);

		// add command
		StringBuilder command = new StringBuilder();
		command.append("#!/bin/bash");
		command.append("\n");
		// write input files
		for ( int i = 0; i < listInputComposite.getItemCount(); i++ ) {
			command.append("files["+i+"]="+shellQuote(PipelineUtils.sanitizeFilePath(listInputComposite.getItem(i))));
			command.append("\n");
		}
		// run loop
		command.append("for file in \"${files[@]}\"");
		command.append("\n");
		command.append("do");
		command.append("\n");
		// The opening parenthesis starts a subshell that closes with ") &" below, so each file is
		// split in its own background process.
		command.append("(");
		command.append("\n");
		// get filebase
		command.append("\t"+"filebase=$(basename \"$file\")");
		command.append("\n");
		// The pattern strips only the last extension: sample.fastq gives sample, and reads.fq.gz
		// gives reads.fq.
		command.append("\t"+"filenoext=${filebase%.*}");
		command.append("\n");
		// run fastx barcode splitter
		command.append("cat \"${file}\" | ");
		command.append(Constants.PIPELINE_FASXTOOLKIT_FASTX_BARCODE_SPLITTER_EXE);
		command.append(" --bcfile "+shellQuote(PipelineUtils.sanitizeFilePath(textBarcode.getText())));
		// The quoted folder is followed by a slash and the unquoted-by-shellQuote file stem in
		// double quotes. For example, folder /out and stem sample give the prefix /out/sample for
		// that file's outputs.
		command.append(" --prefix "+shellQuote(PipelineUtils.sanitizeFilePath(textPrefix.getText()))+"/\"${filenoext}\"");
		// The option string from the options widget is appended as-is, without shellQuote.
		command.append(" "+parsedOptions);
		command.append("\n");
		command.append(") &");
		command.append("\n");
		command.append("done");
		command.append("\n");
		// The script ends only after every background subshell has finished.
		command.append("wait");
		command.append("\n");

		// The script text is passed together with a path to .fastxtoolkit_command in the output
		// folder; a false result only raises a warning, and the monitor is still closed
		// afterwards.
		if (!PipelineExecutor
				.runCommandWithHTTP(
						command.toString(),
						"",
						"",
						PipelineUtils.sanitizeFilePath(textPrefix.getText())
								+ "/.fastxtoolkit_command")) {
			MessageDialog.openWarning(getShell(), TITLE,
					"Error running command.");
		}

		
		monitor.done();
	}



}
