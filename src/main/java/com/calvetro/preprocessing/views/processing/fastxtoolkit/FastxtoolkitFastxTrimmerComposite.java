/*
 * Builds an SWT form that runs the FASTX trimmer over a list of FASTA/FASTQ files by generating a
 * bash script. The constructor lays out help, input, output, options, the Run button, the process
 * panel and the citation label from top to bottom. The create helpers store the input list, output
 * text field and options widget, which run() reads later. Run checks for a non-empty input list
 * and a valid output folder, then, under a progress dialog, builds a script that trims each file
 * in its own background subshell. Each result is written under the same file name in the output
 * folder, and the script skips any file whose output would be the file itself.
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

/**
 * Differs from the statistics form in its option list, a help panel stretched to the form's right
 * edge, and output files named exactly like their inputs.
 */
public class FastxtoolkitFastxTrimmerComposite extends Composite {
	private Text textOutput;
	private final String TITLE="FASTXTOOLKIT: FASTX Trimmer";
	private final String HELP="FASTX Trimmer: Trim sequences from FASTA/FASTQ files.";
	private final String LINK="Online docs: <a href=\"http://hannonlab.cshl.edu/fastx_toolkit/commandline.html#fastx_trimmer_usage\">http://hannonlab.cshl.edu/fastx_toolkit/commandline.html#fastx_trimmer_usage</a>";
	/**
	 * Filled by parseOptions while createOptionsGroup runs, then handed to the options panel.
	 */
	private List<PreprocessingOption> listPreprocessingOptions;
	private PreprocessingOptionsScrolledComposite compositeOptions;
	private int preferredWidth;
	/**
	 * Fully qualified because java.util.List is imported for the options list.
	 */
	private org.eclipse.swt.widgets.List listInputComposite;
	/**
	 * Standalone launcher at width 500 with its own event loop, which ends when the shell is
	 * closed.
	 */
	public static void main(String[] args) {
		Display display = new Display ();
		Shell shell = new Shell (display);
		FastxtoolkitFastxTrimmerComposite composite = new FastxtoolkitFastxTrimmerComposite(shell, SWT.NONE, 500);
		composite.pack();
		shell.pack ();
		shell.open ();
		while (!shell.isDisposed ()) {
			if (!display.readAndDispatch ()) display.sleep ();
		}
		display.dispose ();
	}
	public FastxtoolkitFastxTrimmerComposite(Composite parent, int style, int preferredWidth) {
		super(parent, style);
		this.preferredWidth = preferredWidth;
		FormLayout layout= new FormLayout();
		layout.marginHeight=10;
		layout.marginWidth=20;
		setLayout(layout);

		Composite helpGroup= PreprocessingUtils.createHelpGroup(this, HELP, LINK);
		FormData layoutData=new FormData();
		layoutData.top=new FormAttachment(0,0);
		layoutData.left=new FormAttachment(0,0);
		// The help group is attached to both edges, so it spans the whole form width instead of a
		// fixed preferredWidth.
		layoutData.right=new FormAttachment(100,0);
		helpGroup.setLayoutData(layoutData);

		Group groupConfig=createInputGroup(this);
		layoutData=new FormData();
		layoutData.top=new FormAttachment(helpGroup, 20);
		layoutData.left=new FormAttachment(0,0);
		layoutData.width=preferredWidth;
		groupConfig.setLayoutData(layoutData);

		Group outputGroup=createOutputGroup(this);
		layoutData=new FormData();
		layoutData.top=new FormAttachment(groupConfig, 20);
		layoutData.left=new FormAttachment(0,0);
		layoutData.width=preferredWidth;
		outputGroup.setLayoutData(layoutData);

		// Each group's top is attached to the group built before it, so this call order fixes the
		// vertical layout.
		Group optionsGroup=createOptionsGroup(this);
		layoutData=new FormData();
		layoutData.top=new FormAttachment(outputGroup, 20);
		layoutData.left=new FormAttachment(0,0);
		layoutData.width=preferredWidth;
		optionsGroup.setLayoutData(layoutData);

		Button buttonRun=new Button(this, SWT.PUSH);
		buttonRun.setText("RUN");
		layoutData= new FormData();
		layoutData.top=new FormAttachment(optionsGroup, 20);
		// The button's left edge is placed at half the form width.
		layoutData.left=new FormAttachment(50,0);
		buttonRun.setLayoutData(layoutData);
		buttonRun.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				run();
			}
		});
		
		ProcessQueryComposite processQueryComposite=new ProcessQueryComposite(this, SWT.NONE);
		layoutData= new FormData();
		layoutData.top=new FormAttachment(buttonRun, 40);
		layoutData.left=new FormAttachment(0,0);
		layoutData.width=preferredWidth;
		processQueryComposite.setLayoutData(layoutData);
		
		Label labelCiting= new Label(this, SWT.WRAP);
		labelCiting.setText("Cite FastxToolkit:\nPearson WR, Wood T, Zhang Z, Miller W: Comparison of DNA sequences with protein sequences. Genomics. 1997, 46 (1): 24-36. 10.1006/geno.1997.4995.");
		layoutData= new FormData();
		layoutData.top=new FormAttachment(processQueryComposite, 40);
		layoutData.left=new FormAttachment(0,0);
		layoutData.width=preferredWidth;
		labelCiting.setLayoutData(layoutData);
	}
	private Group createOptionsGroup(Composite parent) {
		// Options must be parsed before the scrolled options composite is constructed from
		// listPreprocessingOptions.
		parseOptions();
		Group composite= new Group(parent, SWT.NONE);
		composite.setText("Options");
		GridLayout layout= new GridLayout(4, false);
		layout.marginHeight=10;
		layout.marginWidth=20;
		composite.setLayout(layout);

		compositeOptions=new PreprocessingOptionsScrolledComposite(composite, SWT.NONE, listPreprocessingOptions, preferredWidth);
		GridData layoutData=new GridData(SWT.FILL, SWT.BEGINNING, true, false, 1, 1);
		compositeOptions.setLayoutData(layoutData);
		return composite;
	}
	private Group createInputGroup(Composite parent){
		Group group = new Group(parent, SWT.NONE);
		group.setText("Input");

		group.setLayout(new GridLayout(1, false));
		
		Label label=new Label(group, SWT.WRAP);
		label.setText("Drag and drop here input FASTQ/A files.");
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		
		label=new Label(group, SWT.NONE);
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		((GridData)label.getLayoutData()).verticalIndent=10;
		
		PreprocessingInputComposite inputFastaComposite= new PreprocessingInputComposite(group, SWT.NONE, "FASTQ/A:", 5, 160);
		inputFastaComposite.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false));
		// The items of this list are the input paths that validateInput counts and buildCommand
		// writes into the script.
		listInputComposite=inputFastaComposite.getListControl();
		return group;
	}
	private Group createOutputGroup(Composite parent){
		Group composite= new Group(parent, SWT.NONE);
		composite.setText("Output");
		FormLayout layout= new FormLayout();
		layout.marginHeight=10;
		layout.marginWidth=20;
		composite.setLayout(layout);
		PreprocessingOutputComposite poc= new PreprocessingOutputComposite(composite, SWT.NONE, "Output folder: ");
		FormData layoutData= new FormData();
		layoutData.top=new FormAttachment(0, 0);
		layoutData.left=new FormAttachment(0,0);
		layoutData.right=new FormAttachment(100,0);
		poc.setLayoutData(layoutData);
		// textOutput is read for validation and three times in buildCommand: for the -ef check,
		// for the -o target and for the executor path.
		textOutput=poc.getTextControl();
		return composite;
	}
	private void run(){
		if(!validate()) return;
		try {
			// fork is false, so the runnable executes on the UI thread, and cancelable is true.
			// Exceptions thrown by buildCommand arrive wrapped in InvocationTargetException.
			new ProgressMonitorDialog(getShell()).run(false, true, new IRunnableWithProgress() {
				public void run(IProgressMonitor pm) throws InvocationTargetException, InterruptedException {
					buildCommand(pm);
				}
			});
		} catch (InvocationTargetException e) {
			// Shows the wrapped cause when there is one, and otherwise the wrapper itself.
			MessageDialog.openError(getShell(), TITLE, "Error: "+(e.getCause() != null ? e.getCause() : e));
			e.printStackTrace();
		} catch (InterruptedException e1) {
		}
	}
	private boolean validate(){
		// The output check runs only when the input list is non-empty.
		if(!validateInput()) return false;
		if(!validateOutput()) return false;
		return true;
	}
	private boolean validateOutput(){
		if (!PreprocessingUtils.validateOutputFolder(textOutput.getText(), getShell(), TITLE)) return false;
		return true;
	}
	private boolean validateInput(){
		// Only the count is checked, so an empty list is the only input case that blocks a run.
		if (listInputComposite.getItemCount()==0) {
			MessageDialog.openError(getShell(), TITLE, "Error: invalid input files provided");
			return false;
		}
		return true;
	}	
	private void parseOptions(){
		// Because the list is created lazily, a repeated call would append a second copy of all
		// five options.
		if(listPreprocessingOptions==null) listPreprocessingOptions= new ArrayList<PreprocessingOption>();
		try{
			// The fourth argument is "1" for -f and empty for the other options.
			listPreprocessingOptions.add(new PreprocessingOption("-f", "First base to keep. Default is 1 (=first base).", 0, "1"));
			listPreprocessingOptions.add(new PreprocessingOption("-l", "Last base to keep. Default is entire read.", 0, ""));
			listPreprocessingOptions.add(new PreprocessingOption("-t", 
					"Trim N nucleotides from the end of the read. '-t' "+
					" can not be used with '-l' and '-f'.", 0, ""));
			listPreprocessingOptions.add(new PreprocessingOption("-m", "With [-t], discard reads shorter than MINLEN.", 0, ""));
			listPreprocessingOptions.add(new PreprocessingOption("-Q33", "Adjust FASTQ input file quality scores (Use it when output is empty).", 2, ""));
		}
		catch (PreprocessingOption.PreprocessingOptionInvalidTypeException e){
			// If a constructor throws, the options added before it remain and the later ones are
			// skipped. For example, a failure on -t leaves only -f and -l.
			MessageDialog.openWarning(getShell(), TITLE, "Error parsing option: "+e.getMessage());
		}
	}
	private void buildCommand(IProgressMonitor monitor) throws InterruptedException{
		// The options are read before beginTask, and the string is inserted verbatim after the
		// tool name for every file.
		String parsedOptions=compositeOptions.getDefinedOptions();
		monitor.beginTask("FASTXTOOLKIT", 1);
		// Bash script that processes every input file in a parallel background subshell
		StringBuilder command= new StringBuilder();
		command.append("#!/bin/bash");command.append("\n");
		for (int i=0; i<listInputComposite.getItemCount(); i++){
			// Each sanitized path is single-quoted into a bash array entry, for example
			// files[1]='/data/s2.fastq'.
			command.append("files["+i+"]="+shellQuote(PipelineUtils.sanitizeFilePath(listInputComposite.getItem(i))));
			command.append("\n");
		}
		command.append("for file in \"${files[@]}\"");command.append("\n");
		command.append("do");command.append("\n");
		// Each file gets its own subshell, backgrounded by the "&" below, so the exit 1 in the
		// overwrite check ends only that file's subshell while the others keep running.
		command.append("(");command.append("\n");
		command.append("\tfilebase=$(basename \"$file\")"); command.append("\n");
		command.append("\tfilenoext=${filebase%.*}"); command.append("\n");
		// An input that is the same file as its output target is skipped, so it is never
		// overwritten while being read.
		command.append("\tif [ \"${file}\" -ef "+shellQuote(PipelineUtils.sanitizeFilePath(textOutput.getText()))
				+"/\"${filebase}\" ]; then echo \"Skipping ${file}: output would overwrite input\" >&2; exit 1; fi"); command.append("\n");

		command.append(Constants.PIPELINE_FASXTOOLKIT_FASTX_TRIMMER_EXE);
		command.append(" "+parsedOptions);
		command.append(" -i \"${file}\"");
		// The output keeps the input's base name: /data/s1.fastq is trimmed into <output
		// folder>/s1.fastq. That is why the -ef check is needed when the output folder is the
		// input's own folder.
		command.append(" -o "+shellQuote(PipelineUtils.sanitizeFilePath(textOutput.getText()))+"/\"${filebase}\"");
		command.append("\n");
		command.append(") &");command.append("\n");
		command.append("done");command.append("\n");
		// wait holds the script until all background subshells have finished.
		command.append("wait");command.append("\n");
		// The executor receives the script and the sanitized output folder joined with
		// /.fastxtoolkit_command. A false result only shows a warning before monitor.done().
		if(!PipelineExecutor.runCommandWithHTTP(command.toString(), "", "", PipelineUtils.sanitizeFilePath(textOutput.getText())+"/.fastxtoolkit_command")){
			MessageDialog.openWarning(getShell(), TITLE, "Error running command.");			
		}
		monitor.done();
	}

	/**
	 * Wraps a value in single quotes so bash reads it as one literal word.
	 */
	private static String shellQuote(String value) {
		// Each embedded quote ends the quoting, adds an escaped quote and reopens it; for example,
		// a'b becomes 'a'\''b'.
		return "'" + value.replace("'", "'\\''") + "'";
	}
}
