/*
 * Collects the inputs for a QBlastLauncher run and starts it in the background. The input FASTA
 * and the output folder come from drops or from browse dialogs that start in the workspace of the
 * FileExplorerBasic view; the program, database and E-value come from combos and a text field. RUN
 * reads all widgets and passes plain strings to run, which checks the paths, then schedules an
 * Eclipse Job that drives the launcher with a progress monitor. Because that job runs off the UI
 * thread, every failure inside it is routed through showError, which posts the dialog back to the
 * display.
 */
package com.calvetro.piplinestools.views.pipeline;

import com.calvetro.commons.model.DropManager;
import com.calvetro.fileExplorerBasic.FileExplorerBasic;
import com.calvetro.javabiotoolkit.exceptions.FastaReaderNotParsedException;
import com.calvetro.piplinestools.model.pipeline.QBlastLauncher;
import com.calvetro.utils.WorkspaceUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class PipelineBlastStandard extends Composite {

	/**
	 * Width hints in pixels: textWidth for the two path fields, comboWidth for the program and
	 * database combos.
	 */
	final private int textWidth=400;
	final private int comboWidth=200;

	private Text textInput;
	private Text textOutput;
	private Text textEvalue;
	private Combo comboProgram;
	private Combo comboDatabase;
	
	public PipelineBlastStandard(Composite parent, int style) {
		super(parent, style);
		
		// Three columns per row: a label, a field, then a Browse button; rows without a button
		// make their field span two columns.
		GridLayout layout = new GridLayout(3,false);
		layout.marginHeight = 40;
		layout.marginWidth = 40;
		this.setLayout(layout);
		
		Label label = new Label(this, SWT.NONE);
		label.setText("Input FASTA: ");
		
		textInput = new Text(this, SWT.READ_ONLY | SWT.BORDER | SWT.SINGLE);
		GridData layoutData = new GridData();
		layoutData.widthHint = textWidth;
		textInput.setLayoutData(layoutData);
		new DropManager(textInput, 1, 3);
		
		Button button = new Button(this, SWT.PUSH);
		button.setText("Browse");
		button.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				// Each click looks up the view again; the cast requires the view found for that ID
				// to be a FileExplorerBasic.
				File	workspacePath = (
						(FileExplorerBasic) WorkspaceUtils.findView(FileExplorerBasic.ID)
						).getWorkspace();
				FileDialog fd = new FileDialog(getShell(), SWT.OPEN);
				fd.setFilterPath(workspacePath.getAbsolutePath());
				String res = fd.open();
				// null when the dialog is cancelled
				if (res != null)
					textInput.setText(res);	
			}
		});

		Label label1 = new Label(this, SWT.NONE);
		label1.setText("Output folder: ");
		
		textOutput = new Text(this, SWT.READ_ONLY | SWT.BORDER | SWT.SINGLE);
		layoutData = new GridData();
		layoutData.widthHint = textWidth;
		textOutput.setLayoutData(layoutData);		
		new DropManager(textOutput, 1, 4);

		Button button1 = new Button(this, SWT.PUSH);
		button1.setText("Browse");
		button1.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				File	workspacePath = (
						(FileExplorerBasic) WorkspaceUtils.findView(FileExplorerBasic.ID)
						).getWorkspace();
				DirectoryDialog dd = new DirectoryDialog(getShell(), SWT.OPEN);
				dd.setFilterPath(workspacePath.getAbsolutePath());
				String res = dd.open();
				// null when the dialog is cancelled
				if (res != null)
					textOutput.setText(res);
			}
		});

		Label label2 = new Label(this, SWT.NONE);
		label2.setText("Program: ");

		// Read-only with item 0 selected, so getSelectionIndex is never -1 and the getItem call in
		// the RUN handler always has a valid index.
		comboProgram = new Combo(this, SWT.DROP_DOWN | SWT.BORDER | SWT.READ_ONLY);
		comboProgram.setItems(new String[]{"blastp","blastn","blastx","tblastn"});
		comboProgram.select(0);
		layoutData = new GridData();
		layoutData.horizontalSpan = 2;
		layoutData.widthHint = comboWidth;
		comboProgram.setLayoutData(layoutData);
		
		Label label3 = new Label(this, SWT.NONE);
		label3.setText("Database: ");

		comboDatabase = new Combo(this, SWT.DROP_DOWN | SWT.BORDER | SWT.READ_ONLY);
		comboDatabase.setItems(new String[]{"nr","nt","refseq_protein","refseq_genomic","refseq_rna","swissprot"});
		comboDatabase.select(0);
		layoutData = new GridData();
		layoutData.horizontalSpan = 2;
		layoutData.widthHint = comboWidth;
		comboDatabase.setLayoutData(layoutData);

		Label label4 = new Label(this, SWT.NONE);
		label4.setText("E-value limit: ");
		
		textEvalue = new Text(this, SWT.BORDER | SWT.SINGLE);
		// Default limit of 10, the same value run substitutes when the field is left empty.
		textEvalue.setText("10");
		layoutData = new GridData();
		layoutData.horizontalSpan = 2;
		layoutData.widthHint = 60;
		textEvalue.setLayoutData(layoutData);
		
		
		Button button2 = new Button(this, SWT.PUSH);
		button2.setText("RUN");
		layoutData = new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
		layoutData.horizontalSpan = 3;
		layoutData.verticalIndent = 40;
		button2.setLayoutData(layoutData);
		button2.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {				
				// InvocationTargetException messages are shown in an error dialog;
				// InterruptedException closes the click without any message.
				try {
					run(textInput.getText(), textOutput.getText(), comboDatabase.getItem(comboDatabase.getSelectionIndex()),
						comboProgram.getItem(comboProgram.getSelectionIndex()), textEvalue.getText() );
				} catch (InvocationTargetException e1) {
					MessageDialog.openError(getShell(), "Error found", e1.getMessage());
				} catch (InterruptedException e1) {
					// noop
				}
			}
		});
		
		// Spans all three columns and grabs spare width so the wrapped help text can use the full
		// form width.
		Group groupHelp = new Group(this, SWT.BORDER);
		groupHelp.setText("Help");		
		layoutData = new GridData();
		layoutData.horizontalSpan = 3;
		layoutData.verticalIndent = 30;
		layoutData.grabExcessHorizontalSpace = true;
		groupHelp.setLayoutData(layoutData);
		
		
		GridLayout groupLayout = new GridLayout();
		groupLayout.marginHeight = 20;
		groupLayout.marginWidth = 20;
		groupHelp.setLayout(groupLayout);
		 
		Label labelDesc = new Label(groupHelp, SWT.WRAP);
		labelDesc.setText("This tool runs an automated BLAST search using a multiple sequence FASTA local\r\n" + 
				"file connecting to the NCBI's QBLAST service.\r\n" + 
				"\r\n" + 
				"These are the available databases:\r\n" + 
				"\tnr: non-redundant protein sequence database\r\n" + 
				"\tnt: nucleotide sequence database\r\n" + 
				"\trefseq_protein: NCBI protein reference sequences\r\n" + 
				"\trefseq_genomic: NCBI genomic reference sequences\r\n" + 
				"\trefseq_rna: NCBI Transcript reference sequences\r\n" + 
				"\tswissprot: swiss-prot sequence databases");
		
	}
	
	private void run(String inputPath, String outputPath, String database, String program, String evalue) throws InvocationTargetException, InterruptedException{
		File inputFile = null;
		File outputDir = null;
		String errorMsg = "";
		// Each failed check overwrites errorMsg, so when several fail only the last is shown: with
		// both a bad input file and a bad output folder, the dialog reads "Invalid output folder".
		try{
			inputFile = new File(inputPath);
			if(!(inputFile.exists() && inputFile.isFile()))
				errorMsg = "Invalid input file";
		}catch(Exception e){
			errorMsg = "Invalid input file";
		}
		try{
			outputDir = new File(outputPath);
			if(!(outputDir.exists() && outputDir.isDirectory()))
				errorMsg = "Invalid output folder";
		}catch(Exception e){
			errorMsg = "Invalid output folder";
		}
		if(!(database !=null && !database.isEmpty())){
			errorMsg = "Invalid database";
			if(!Arrays.asList(QBlastLauncher.DATABASES).contains(database))
				errorMsg = "Invalid database";
		}
		if(!(program !=null && !program.isEmpty())){
			errorMsg = "Invalid program";
			if(!Arrays.asList(QBlastLauncher.PROGRAMS).contains(program))
				errorMsg = "Invalid program";
		}
		// A null or empty E-value falls back to "10".
		if(!(evalue !=null && !evalue.isEmpty()))
			evalue = "10";
		// evalue is reassigned above, so it is not effectively final; the anonymous Job can
		// capture only this final copy. The other parameters are never reassigned and are captured
		// directly.
		final String expect = evalue;
		
		if(errorMsg!=""){
			MessageDialog.openWarning(getShell(), "Validation failed", errorMsg);
		}else{
			// This modal notice blocks until dismissed, so the job is scheduled only after the
			// user acknowledges it.
			MessageDialog.openInformation(getShell(), "Starting BLAST", "Please. Do not close GPRO until the task is completed.");
			
			Job job = new Job("BLAST"){
				@Override
				protected IStatus run(IProgressMonitor monitor) {
					// The launcher is built inside the job from the path strings, so all of its
					// work, including file access, runs off the UI thread.
					QBlastLauncher blastLauncher = new QBlastLauncher(new File(inputPath), new File(outputPath), program, database);
					blastLauncher.setExpect(expect);
					try {
						blastLauncher.run(monitor);
					} catch (FileNotFoundException e) {
						showError("Error: file not found:" + e.getMessage());
					} catch (IOException e) {
						showError("Error: cannot read file" + e.getMessage());
					} catch (FastaReaderNotParsedException e) {
						showError("Error: cannot read file:" + e.getMessage());
					} catch (ExecutionException e) {
						showError("Error:" + e.getMessage());
					} catch (InterruptedException e) {
						// noop
					}
					// Returns OK even after a failure, since each error has already been reported
					// to the user through showError.
					return Status.OK_STATUS;
				}
			};
			// Marks the job as user-initiated, so the Eclipse job framework shows its progress to
			// the user.
			job.setUser(true);
			job.schedule();
		}
	}

	/**
	 * Shows a launcher error. The job runs off the UI thread, so the dialog is posted to the
	 * display.
	 */
	private void showError(final String message) {
		// asyncExec queues the dialog on the UI thread and returns at once, so the job thread does
		// not wait for the user to close it.
		getDisplay().asyncExec(new Runnable() {
			public void run() {
				MessageDialog.openError(getShell(), "BLAST", message);
			}
		});
	}

}
