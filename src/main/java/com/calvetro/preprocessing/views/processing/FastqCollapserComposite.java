/*
 * Builds a form that collects FASTQ files, with an optional second list for paired input, and an
 * output folder. It turns them into a bash script that runs the collapser tool on each file. The
 * constructor stacks a help panel, the input and output groups, a RUN button and a process query
 * panel from top to bottom. Pressing RUN calls run, which stops unless validate passes and then
 * calls buildCommand inside a progress dialog. buildCommand reads the list and text widgets cached
 * by createInputGroup and createOutputGroup, so those groups must be built first, and it hands the
 * script to PipelineExecutor.
 */
package com.calvetro.preprocessing.views.processing;

import com.calvetro.pipelinestools.utils.PipelineExecutor;
import com.calvetro.pipelinestools.utils.PipelineUtils;
import com.calvetro.pipelinestools.utils.ProcessQueryComposite;
import com.calvetro.preprocessing.PreprocessingUtils;
import com.calvetro.preprocessing.views.PreprocessingInputPairedComposite;
import com.calvetro.preprocessing.views.PreprocessingOutputComposite;
import com.calvetro.utils.Constants;

import java.lang.reflect.InvocationTargetException;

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

/**
 * GUI composite to build and launch the fastq-collapser job.
 */
public class FastqCollapserComposite extends Composite{


	/**
	 * Output folder field owned by the PreprocessingOutputComposite; it is set in
	 * createOutputGroup and read both when validating and when building the script.
	 */
	private Text textOutput;
	
	/**
	 * TITLE: Pipeline module title.
	 */
	private final String TITLE = "FASTQ collapser";
	
	/**
	 * HELP: Help message to be shown on top of the module GUI.
	 */
	private final String HELP = "FASTQ collapser: remove duplicate sequences in a FASTQ sequence file.";
	
	/**
	 * listInputComposite: Input Fastq files. 
	 */
	private List listInputComposite;

	/**
	 * listInputComposite2: Second input Fastq files (paired end). 
	 */
	private List listInputComposite2;

	/**
	 * Paired input widget; its own validate is the input check run before launch, and its two
	 * lists are cached in the fields above.
	 */
	private PreprocessingInputPairedComposite inputFastaComposite;
	
	/**
	 * Main class to launch local tests.
	 * @param args
	 */
	public static void main(String args[]){

		// Standalone harness: opens the composite alone in a new shell with a 500 pixel width and
		// runs the SWT event loop until the shell is closed.
		Display display = new Display ();
		Shell shell = new Shell (display);


		FastqCollapserComposite composite = 
				new FastqCollapserComposite(shell, SWT.NONE, 500);

		composite.pack();
		shell.pack();

		shell.open ();
		while (!shell.isDisposed ()) {
			if (!display.readAndDispatch ()) display.sleep ();
		}
		display.dispose ();
	}

	/**
	 * Constructor.
	 * @param parent: Parent composite.
	 * @param style: Show style.
	 */
	public FastqCollapserComposite(Composite parent, 
			int style,
			int preferredWidth){
		super(parent,style);

		// Children are placed with a FormLayout; each group is attached 20 pixels below the one
		// before it and given the same preferred width, so the panels form one column.
		FormLayout layout = new FormLayout ();
		layout.marginHeight = 10;
		layout.marginWidth = 20;
		this.setLayout(layout);

		// Help group
		Composite helpGroup = 
				PreprocessingUtils.createHelpGroup(this,HELP, null);

		FormData layoutData = new FormData ();
		layoutData.top = new FormAttachment(0,0);
		layoutData.left = new FormAttachment(0,0);
		layoutData.width = preferredWidth;
		helpGroup.setLayoutData(layoutData);


		// Input group
		Group groupConfig = createInputGroup(this);

		layoutData = new FormData ();
		layoutData.top = new FormAttachment(helpGroup,20);
		layoutData.left = new FormAttachment(0,0);
		layoutData.width = preferredWidth;
		groupConfig.setLayoutData(layoutData);

		
		// Output group
		Group outputGroup = createOutputGroup(this);

		layoutData = new FormData ();
		layoutData.top = new FormAttachment(groupConfig,20);
		layoutData.left = new FormAttachment(0,0);
		layoutData.width = preferredWidth;
		outputGroup.setLayoutData(layoutData);

		// Go button
		Button buttonRun = new Button(this, SWT.PUSH);
		buttonRun.setText("RUN");

		layoutData = new FormData ();
		layoutData.top = new FormAttachment(outputGroup,20);
		// The left edge sits at 50% of the composite width, so the button starts at the horizontal
		// middle rather than being centred on it.
		layoutData.left = new FormAttachment(50,0);
		buttonRun.setLayoutData(layoutData);

		// Listener
		buttonRun.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				run();
			}
		});

		// Placed 40 pixels below the RUN button, with the same width as the groups above.
		ProcessQueryComposite processQueryComposite = 
				new ProcessQueryComposite(this,SWT.NONE);

		layoutData = new FormData ();
		layoutData.top = new FormAttachment(buttonRun,40);
		layoutData.left = new FormAttachment(0,0);
		layoutData.width = preferredWidth;
		processQueryComposite.setLayoutData(layoutData);

	}


	/**
	 * creates the Fasta input group. 
	 * @return the created group
	 */
	private Group createInputGroup(Composite parent){

		Group group = new Group(parent, SWT.NONE);
		group.setText("Input");
		// A single-column grid, so the hint label, spacer label and input widget stack vertically.
		group.setLayout(new GridLayout(1, false));

		Label label = new Label(group, SWT.WRAP);
		label.setText("Drag and drop here input FASTQ files.");
		label.setLayoutData(new GridData(SWT.WRAP, SWT.CENTER, false, false));

		// An empty label with a 10 pixel vertical indent, used only as spacing before the file
		// lists.
		label = new Label(group, SWT.NONE);
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		((GridData)label.getLayoutData()).verticalIndent = 10;

		// Fasta Input Composite
		this.inputFastaComposite = 
				new PreprocessingInputPairedComposite(group,
						SWT.NONE,
						"FASTQ:", 
						"FASTQ 2 \n(Only if paired end):",
						5,
						160);

		inputFastaComposite.setLayoutData(
				new GridData(SWT.FILL, 
						SWT.CENTER, 
						true, 
						false));

		// Cached here because buildCommand reads the list contents directly rather than going
		// through the paired composite.
		this.listInputComposite = inputFastaComposite.getListControl();
		this.listInputComposite2 = inputFastaComposite.getListControl2();

		return group;
	}

	/**
	 * createOutputGroup
	 * @param parent
	 * @return
	 */
	private Group createOutputGroup(Composite parent){
		Group composite = new Group(parent, SWT.NONE);
		composite.setText("Output");

		FormLayout layout = new FormLayout ();
		layout.marginHeight = 10;
		layout.marginWidth = 20;
		composite.setLayout(layout);

		PreprocessingOutputComposite poc = 
				new PreprocessingOutputComposite(composite, 
						SWT.NONE, 
						"Output folder: " );

		FormData layoutData = new FormData ();
		layoutData.top = new FormAttachment(0,0);
		layoutData.left = new FormAttachment(0,0);
		layoutData.right = new FormAttachment(100,0);
		poc.setLayoutData(layoutData);

		this.textOutput = poc.getTextControl();

		return composite;
	}

	private void run(){

		// Validation shows its own error dialogs, so a failed check simply returns without
		// launching anything.
		if (!validate()){return;}

		// Build command and launch
		try {
			ProgressMonitorDialog dialog = 
					new ProgressMonitorDialog(getShell());

			// fork is false, so the runnable runs on the UI thread; buildCommand reads SWT
			// widgets, which throws an invalid thread access error off that thread. cancelable is
			// true, and a cancel arrives as InterruptedException, which is ignored below.
			dialog.run(false, 
					true, 
					new IRunnableWithProgress() {
				@Override
				public void run(IProgressMonitor monitor)
						throws InvocationTargetException, InterruptedException {

					buildCommand(monitor);
					
				}
			});


		} catch (InvocationTargetException e2) {
				// Any exception wrapped by the runnable is reported with its message, and its
				// stack trace is printed.
				MessageDialog.openError(
					this.getShell(), 
					"FASTQ collapser", 
					"Error: "+e2.getMessage());
			e2.printStackTrace();
		} catch (InterruptedException e1) {
			// Nothing
		}

	}

	// Validates the form input
	private boolean validate(){
		// Input is checked first, so an output folder error is only shown once the inputs pass.
		if (!inputFastaComposite.validate()){return false;}
		if (!validateOutput()){return false;}
		return true;
	}

	/**
	 * validateOutput.
	 * @return
	 */
	private boolean validateOutput(){
	
		return PreprocessingUtils.validateOutputFolder(
				textOutput.getText(), 
				this.getShell(), 
				TITLE);

	}

	/**
	 * Builds the fastq-collapser command script and launches it.
	 */	
	private void buildCommand(IProgressMonitor monitor) 
			throws InterruptedException{

		// Output path
		String oPath = 
				PipelineUtils.sanitizeFilePath(textOutput.getText());
		
		String [] arrayInputFiles = this.listInputComposite.getItems();
		String [] arrayInputFiles2 = this.listInputComposite2.getItems();
		
		monitor.beginTask("FASTQ COLLAPSER", 1);

		// Paired mode depends only on equal list sizes: 3 FASTQ files and 3 second files give
		// paired mode, while 3 and 0 give single mode and files2 is never written. The arrays are
		// indexed together, so item i of the second list pairs with item i of the first.
		boolean isPairedInput = false;
		if (listInputComposite2.getItemCount() == listInputComposite.getItemCount()){
			isPairedInput = true;
		}
		
		StringBuilder command = new StringBuilder();
		
		// The script has one files[i] assignment per input (plus files2[i] when paired), then a
		// loop that starts one background subshell per file, then a final wait so the script ends
		// only after every job finishes.
		command.append("#!/bin/bash");
		command.append("\n");
		command.append(
				"inputlen="+arrayInputFiles.length);
		command.append("\n");
		for (int i=0; i<arrayInputFiles.length; i++){
			command.append(
					"files["+i+"]=\""+
					PipelineUtils.sanitizeFilePath(arrayInputFiles[i])+"\"");
			if (isPairedInput){
				command.append("\n");
				command.append(
					"files2["+i+"]=\""+
					PipelineUtils.sanitizeFilePath(arrayInputFiles2[i])+"\"");
			}
			command.append("\n");
		}
		// The loop bound is taken from the bash array itself and replaces the count written above
		// with the same value.
		command.append("inputlen=${#files[@]}");
		command.append("\n");
		command.append("for ((index=0; index<${inputlen}; index++))");
		command.append("\n");
		command.append("do");
		command.append("\n");
		command.append("(");
		command.append("\n");
		command.append("\tfile=${files[${index}]}");
		command.append("\n");
		command.append("\tfilebase=$(basename \"$file\")");
		command.append("\n");
		// Strips only the last extension: /data/s1.fastq gives basename s1.fastq and filenoext s1,
		// so results go to a folder s1 inside the output path; s1.fastq.gz would give s1.fastq.
		command.append("\tfilenoext=${filebase%.*}");
		command.append("\n");
		
		if (isPairedInput){
			command.append("\tfile2=${files2[${index}]}");
			command.append("\n");
			command.append("\tfilebase2=$(basename \"$file2\")");
			command.append("\n");
			command.append("\tfilenoext2=${filebase2%.*}");
			command.append("\n");
		}
		
		// Creates the per-file output folder only when it is absent, so a rerun into the same
		// output folder does not fail on mkdir.
		command.append("\tif [ ! -d "+oPath+"/\"${filenoext}\" ]; then");
		command.append("\n");
		command.append("\t\tmkdir "+oPath+"/\"${filenoext}\"");
		command.append("\n");		
		command.append("\tfi");
		command.append("\n");
		command.append("\t");		
		command.append(Constants.PIPELINE_FASTQ_COLLAPSER);
		command.append(" -i1 \"${file}\" ");
		if (isPairedInput){
			command.append(" -i2 \"${file2}\" ");
		}		
		command.append(" -o "+oPath+"/\"${filenoext}\"");
		
		command.append("\n");
		// The trailing & runs each subshell in the background, so all inputs are processed in
		// parallel.
		command.append(") &");
		command.append("\n");
		command.append("done");
		command.append("\n");
		command.append("wait");
		command.append("\n");
		
		// The script text goes to the executor together with a hidden file path inside the output
		// folder; a false result raises a warning, and the progress task is marked done either
		// way.
		if (!PipelineExecutor.runCommandWithHTTP(
				command.toString(),
				"",
				"",
				oPath+"/.fastqcollapser_command")){
			MessageDialog.openWarning(
					this.getShell(), 
					"FASTQ collapser", 
					"Error running command.");
		}


		monitor.done();


	}




}
