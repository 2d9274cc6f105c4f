/*
 * Builds an SWT panel with three collapsible step boxes (BLAST input, output processing, sequence
 * retrieval), each with a check box that turns its step on or off, followed by a RUN button, an
 * optional process-query view, a help box and a citation label. Pressing RUN validates the check
 * box states and paths. It then picks one of three script builders, which read the boxes' current
 * values into a bash script string and hand it to PipelineExecutor.runCommandWithHTTP with a
 * ".blast_command" path under the output folder. The two public update methods carry a chosen
 * folder from one box to the next. The check box selections are the shared state that validation,
 * dispatch and script assembly all read.
 */
package com.calvetro.piplinestools.views.pipeline;

import com.calvetro.pipelinestools.utils.PipelineExecutor;
import com.calvetro.pipelinestools.utils.PipelineProcessQuery;
import com.calvetro.pipelinestools.utils.PipelineUtils;
import com.calvetro.pipelinestools.utils.ProcessQueryComposite;
import com.calvetro.servercommons.views.FTPExplorer2;
import com.calvetro.utils.Constants;
import com.calvetro.utils.FilenameUtils;
import com.calvetro.utils.PreferenceManager;
import com.calvetro.utils.WorkspaceUtils;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.nebula.widgets.pgroup.PGroup;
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
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IViewPart;

/**
 * Owns the three step boxes and their activation check boxes; the check boxes decide which
 * validation rules apply, which builder runs and which command lines get appended.
 */
public class PipelineBlast extends Composite{
	
	private Button buttonRun;
	private PipelineBlastBoxInput inputComposite;
	private PipelineBlastBoxProcessOutput processComposite;
	private PipelineBlastBoxRetrieval retrievalComposite;
	private Button buttonActivateBlast;
	private Button buttonActivateProcess;
	private Button buttonActivateRetrieval;
	
	/**
	 * width becomes the widthHint of every group, the process-query composite, the help group and
	 * the citation label, so they stack at one width in the single-column grid.
	 */
	public PipelineBlast(Composite parent, int style, int width) {
		super(parent, style);
		
		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 20;
		layout.marginWidth = 20;
		layout.verticalSpacing = 20;
		setLayout(layout);
		
		PGroup groupBlastRun = new PGroup(this, SWT.SMOOTH);
		groupBlastRun.setLayout(new GridLayout(1, false));
		groupBlastRun.setText("Input configuration");
		
		buttonActivateBlast = new Button(groupBlastRun, SWT.CHECK);
		buttonActivateBlast.setText("Run BLAST step (Check here to run this step)");
		buttonActivateBlast.setSelection(true);
		buttonActivateBlast.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));

		// The input box receives this panel, which gives it access to the public update methods
		// here.
		inputComposite = new PipelineBlastBoxInput(groupBlastRun, SWT.NONE, this);
		inputComposite.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
		
		// The group does not grab extra horizontal space, so its width comes only from the
		// widthHint set on the next line.
		groupBlastRun.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false));
		((GridData)groupBlastRun.getLayoutData()).widthHint =  width;
		
				
		PGroup groupBlastProcess = new PGroup(this, SWT.SMOOTH);
		groupBlastProcess.setLayout(new GridLayout(1, false));
		groupBlastProcess.setText("Process output");

		buttonActivateProcess = new Button(groupBlastProcess, SWT.CHECK);
		buttonActivateProcess.setText("Run process output step (Check here to run this step)");
		buttonActivateProcess.setSelection(true);
		buttonActivateProcess.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));		
		
		processComposite = new PipelineBlastBoxProcessOutput(groupBlastProcess, SWT.NONE, this);
		processComposite.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));

		groupBlastProcess.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false));
		((GridData)groupBlastProcess.getLayoutData()).widthHint =  width;
		
		PGroup groupBlastRetrieval = new PGroup(this, SWT.SMOOTH);
		groupBlastRetrieval.setLayout(new GridLayout(1, false));
		groupBlastRetrieval.setText("Sequence retrieval options");
		
		buttonActivateRetrieval = new Button(groupBlastRetrieval, SWT.CHECK);
		buttonActivateRetrieval.setText("Run retrieval step (Check here to run this step)");
		// Retrieval starts unchecked, unlike the other two steps, so a default run is BLAST
		// followed by output processing.
		buttonActivateRetrieval.setSelection(false);
		buttonActivateRetrieval.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
		
		// Unlike the other two boxes, the retrieval box gets no reference to this panel; its CSV
		// path is pushed in by the update methods.
		retrievalComposite = new PipelineBlastBoxRetrieval(groupBlastRetrieval, SWT.NONE);
		retrievalComposite.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
		
		groupBlastRetrieval.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false));
		((GridData)groupBlastRetrieval.getLayoutData()).widthHint =  width;
		

		buttonRun = new Button(this, SWT.PUSH);
		buttonRun.setText("RUN");
		buttonRun.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, true, false));
		((GridData)buttonRun.getLayoutData()).verticalIndent =  20;
		
		// The process-query composite is added only when getInstance returns non-null; otherwise
		// the help group follows the RUN button directly.
		PipelineProcessQuery pipelineProcessQuery = PipelineProcessQuery.getInstance();
		if (pipelineProcessQuery != null) {
			// This local shadows the processComposite field, which still refers to the
			// output-processing box used by the script builders.
			ProcessQueryComposite processComposite = new ProcessQueryComposite(this, SWT.NONE);
			processComposite.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
			((GridData)processComposite.getLayoutData()).widthHint =  width;
		}
		Group groupHelp = createHelpGroup(this, SWT.NONE);
		groupHelp.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
		((GridData)groupHelp.getLayoutData()).widthHint =  width;
		
		// SWT.WRAP together with the widthHint set below lets the long citation wrap at the panel
		// width instead of widening the panel.
		Label label = new Label(this, SWT.WRAP);
		label.setText("Cite BLAST:\nStephen F. Altschul, Thomas L. Madden, Alejandro A. Schäffer, Jinghui Zhang, Zheng Zhang, Webb Miller, and David J. Lipman (1997),\"Gapped BLAST and PSI-BLAST: a new generation of protein database search programs\", Nucleic Acids Res. 25:3389-3402.");
		label.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false));
		((GridData)label.getLayoutData()).widthHint = width;
		
		// Listeners are attached last, once buttonRun has been created.
		addListeners();
	}

	/**
	 * Sends the BLAST output path to both later boxes, so processing and retrieval default to the
	 * same folder; for example, output /home/u/out becomes the process input folder and the
	 * retrieval CSV path.
	 */
	public void updateOutputFolderProcess() {
		processComposite.setInputFolder(inputComposite.getOutputPath());
		retrievalComposite.setInputCsvPath(inputComposite.getOutputPath());
	}
	
	/**
	 * Used when processing starts from an existing folder: retrieval then follows the process
	 * box's input folder instead of the BLAST output path.
	 */
	public void updateOutputFolderRetrieve() {
		retrievalComposite.setInputCsvPath(processComposite.getInputFolder());
	}
	
	/**
	 * Returns a bordered group holding one label with the step-by-step help text, placed with
	 * FormLayout margins of 10 pixels.
	 */
	private Group createHelpGroup(Composite parent, int style) {
		Group group = new Group(parent, SWT.SHADOW_ETCHED_IN);
		group.setText("Help");
		FormLayout layout = new FormLayout();
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		group.setLayout(layout);
		FormData layoutData = new FormData();

		StringBuilder sbuilder = new StringBuilder();
		sbuilder.append("Run a pipeline BLAST job on the Example Labs server\r\n\r\n");
		sbuilder.append("Pipelined jobs will run in background mode even if your computer is turned off.\r\n\r\n");
		sbuilder.append("	 1. Select query files from FTP\r\n");
		sbuilder.append("	 2. Select BLAST database folder\r\n");
		sbuilder.append("	 3. Select program\r\n");
		sbuilder.append("	 4. Select e-value threshold\r\n");
		sbuilder.append("	 5. Enter email address\r\n");
		sbuilder.append("	 6. Select output folder\r\n");
		sbuilder.append("	 7. Finally, press 'Run BLAST' button\r\n");
		sbuilder.append("	 8. Then, close this window or wait until finish message appears\r\n");
		
		Label textHelp = new Label(group, SWT.NONE);
		textHelp.setText(sbuilder.toString());
		layoutData = new FormData();
		layoutData.top = new FormAttachment(group, 0, SWT.CENTER);
		layoutData.left = new FormAttachment(group, 10);
		textHelp.setLayoutData(layoutData);
		
		return group;
	}
	
	private String[] getSystemDatabases() {
		
		IViewPart viewPart = WorkspaceUtils.findView("com.calvetro.servercommons.views.FTPExplorer2");
		if (viewPart == null) {
			return null;
		}
		FTPExplorer2 ftpExplorer = (FTPExplorer2) viewPart;
		try {
			Arrays.toString(ftpExplorer.getFtpClient().listNames("/blastDB"));
		} catch (IOException e1) { e1.printStackTrace(); }
		
		return null;
	}
	
	/**
	 * Only the RUN button gets a listener; the check boxes have none, so their states matter only
	 * at the moment RUN is pressed.
	 */
	private void addListeners() {
		buttonRun.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				run();
			}
		});			
	}
	
	/**
	 * Returns false at the first failing rule, after showing a warning that names it. With BLAST
	 * on, the output path must be non-empty, and retrieval also requires processing, because the
	 * full script chains retrieval only after the merge and format steps of processing. With BLAST
	 * off, each checked later step needs its own non-empty input path.
	 */
	private boolean validateOutput() {
		if (buttonActivateBlast.getSelection()) {
			if(inputComposite.getOutputPath().isEmpty()) {
				MessageDialog.openWarning(getShell(), "BLAST", "Select an output FTP folder");
				return false;			
			}
			else if (buttonActivateRetrieval.getSelection()&& !buttonActivateProcess.getSelection()) {
				MessageDialog.openWarning(getShell(), "BLAST", "Cannot run retrieval without process step if running BLAST");
				return false;
			}
		}
		else {
			if (buttonActivateProcess.getSelection()&& processComposite.getInputFolder().isEmpty()) {
				MessageDialog.openWarning(getShell(), "BLAST", "Input input folder for process xml");
				return false;
			}
			else if (buttonActivateRetrieval.getSelection()&& retrievalComposite.getInputCsvPath().isEmpty()) {
				MessageDialog.openWarning(getShell(), "BLAST", "Invalid input folder for retrieval");
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Validation runs before the dialog opens. ProgressMonitorDialog.run with fork false runs the
	 * runnable on the UI thread, so the builders can read widget state directly; cancelable is
	 * true.
	 */
	private void run() {
		if (!validation()) {
			return;
		}
		try {
			new ProgressMonitorDialog(getShell()).run(false, true, new IRunnableWithProgress() {
				@Override public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {

					// "Retrieval only" and "process without BLAST" selections get their own
					// paths. Every other combination goes to the full pipeline.
					if (	buttonActivateRetrieval.getSelection() && 
							!buttonActivateProcess.getSelection()&&
							!buttonActivateBlast.getSelection()) {
						
						System.out.println("only retrieval");
						runOnlyRetrieval(monitor);
					}
					else if (	buttonActivateProcess.getSelection() && 
								!buttonActivateBlast.getSelection()) {
						System.out.println("only reports");
						runOnlyReports(monitor);
					}
					else {
						System.out.println("all");
						runBlastCommandParallel(monitor);
					}

				}
			});
		} catch (InvocationTargetException e) { MessageDialog.openError(getShell(), "BLAST", "Error found: " + e.getMessage());
			// InvocationTargetException wraps whatever the runnable threw; its message was shown
			// in the error dialog above. A cancellation InterruptedException is ignored.
			e.printStackTrace();
		} catch (InterruptedException e) {
			
		}
	}

	/**
	 * Runs validateOutput first, which shows its own warning, so a failed path check shows a
	 * warning and then this error dialog. BLAST then needs a database. With all three boxes
	 * unchecked, validateOutput passes because each else-if rule needs a checked step, and the
	 * third check here stops the run.
	 */
	private boolean validation() {
		if (!validateOutput()) {
			MessageDialog.openError(getShell(), "Validation", "Invalid output folder");
			return false;			
		}
		
		if (buttonActivateBlast.getSelection()) {
			if (inputComposite.getDatabase() == null) {
				MessageDialog.openError(getShell(), "Validation", "One database must be selected.");		
				return false;			
			}
		}
		if (!buttonActivateBlast.getSelection() && !buttonActivateProcess.getSelection() && !buttonActivateRetrieval.getSelection()) {
			MessageDialog.openError(getShell(), "Validation", "No running options where selected.");		
			return false;			
		}
		return true;
	}
	
	/**
	 * Parses existing BLAST results without running BLAST. Every subdirectory of the parent of the
	 * process input folder is parsed in its own background subshell; the script waits, merges the
	 * reports in that folder, formats them, optionally retrieves sequences and removes the raw
	 * merge. Example: input folder /data/run/q1_db gives oPath built from /data/run/q1_db/.., and
	 * subdirectory q1_db produces report_q1_db.csv there.
	 */
	private void runOnlyReports(IProgressMonitor monitor) {
		
		StringBuilder command = new StringBuilder();
		String oPath = PipelineUtils.sanitizeFilePath(processComposite.getInputFolder() + "/..");
		command.append("#!/bin/bash");
		command.append("\n");
		// ls -d with a trailing slash lists only directories, each ending in "/"; basename drops
		// that slash, so filebase is the bare directory name.
		command.append("files=($(ls -d " + oPath + "/*/))");		
		command.append("\n");
		command.append("for file in ${files[@]}");
		command.append("\n");
		command.append("do");
		command.append("\n");
		command.append("(");
		command.append("\n");
		command.append("	filebase=$(basename $file)");
		command.append("\n");
		command.append("	filenoext=${filebase%.*}");
		command.append("\n");
		// Dispatch reaches this method only with the process box checked, so the parser line is
		// emitted for every directory.
		if (buttonActivateProcess.getSelection()) {
			command.append("	" + Constants.PIPELINE_PARSE_BLAST_XML_EXE + " ");
			command.append(" -i ${file} ");
			command.append(" -o " + oPath +"/" + "report_${filebase}.csv" + " ");
			command.append(" -n " + shellQuote(processComposite.getNumHits()) + " ");
			if (!processComposite.getEvalue().isEmpty()) {
				command.append(" -e " + shellQuote(PipelineUtils.getEvalueString(processComposite.getEvalue())));
			}
			if (processComposite.getIncludeGos()) {
				command.append(" -g ");
			}
			if (processComposite.getRedundantSubject()) {
				command.append(" -p  ");
			}			
			command.append("\n");
		}
		// Each loop body runs as a background subshell; the wait after done holds the merge until
		// every parser has finished.
		command.append(") &");
		command.append("\n");
		command.append("done");
		command.append("\n");
		command.append("wait");
		command.append("\n");
		// The merge tool gets the whole folder as input; the formatter runs only if the merge
		// exits successfully, because of the &&.
		command.append(Constants.PIPELINE_MERGE_CSV_EXE + " ");
		command.append(oPath + " ");
		command.append(oPath + "/report_merged_raw.csv");
		command.append(" && ");
		command.append(Constants.PIPELINE_FORMAT_CSV_EXE );
		command.append(" -i " + oPath + "/report_merged_raw.csv");
		command.append(" -o " + oPath + "/report_merged.csv");
		// Only the locale "es" adds a flag; any other locale leaves the formatter on its default.
		if (processComposite.getLocale().equals("es")) {
			command.append(" -l es");
		}
		// Retrieval is chained with && so it runs only after a successful format, reading
		// report_merged.csv under the retrieval box's path.
		if (buttonActivateRetrieval.getSelection()) {
			command.append( " && ");
			command.append(createCommandRetrieve());
		}
		command.append("\n");
		// The raw merge is removed on its own line, so this rm runs whatever the chain above
		// returned.
		command.append("rm " + oPath + "/report_merged_raw.csv");
		command.append("\n");
		// When reports are joined, the per-directory reports are deleted, leaving only
		// report_merged.csv; the loop reuses the files array filled at the top of the script.
		if (processComposite.getJoinReports()) {
			command.append("for file in ${files[@]}");
			command.append("\n");
			command.append("do");
			command.append("\n");
			command.append("	filebase=$(basename $file)");
			command.append("\n");
			command.append("	rm " + oPath + "/" + "report_${filebase}.csv");
			command.append("\n");
			command.append("done");
			command.append("\n");
		}
		
		// Passes the script, two empty strings and a ".blast_command" path inside oPath to the
		// executor.
		PipelineExecutor.runCommandWithHTTP(command.toString(), "", "", oPath + "/.blast_command");
		
		try {
			// The five-second pause keeps the progress dialog open after submission; since the
			// runnable is not forked, the UI waits during it.
			Thread.sleep(5000);
		} catch (InterruptedException e) {
			// Setting the interrupt flag again keeps the interruption visible to code further up
			// the stack.
			Thread.currentThread().interrupt();
		} 
		
		monitor.done();
	}
	
	/**
	 * The script is only the shebang plus the retrieval commands; the retrieval box's CSV path
	 * serves both as the source of report_merged.csv and as the folder for the script file.
	 */
	private void runOnlyRetrieval(IProgressMonitor monitor) {
		
		String oPath = PipelineUtils.sanitizeFilePath(retrievalComposite.getInputCsvPath());
		
		monitor.beginTask("Run BLAST", 1);

		StringBuilder command = new StringBuilder();
		command.append("#!/bin/bash");
		command.append("\n");
		command.append(createCommandRetrieve());
		command.append("\n");
		// Prints the full script to standard output before submission.
		System.out.println(command.toString());
		
		PipelineExecutor.runCommandWithHTTP(command.toString(), "", "", oPath + "/.blast_command");
		
		try {
			Thread.sleep(5000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} 
		
		monitor.done();	
	}
	
	/**
	 * Runs the full pipeline. Each non-empty input file becomes a bash array entry; per file, a
	 * background subshell creates <name without extension>_<database basename> under oPath, runs
	 * the BLAST wrapper under php and, if processing is on, chains the XML parser. After wait, the
	 * listed reports are merged and formatted, and retrieval may follow. Example: /ftp/q1.fa with
	 * database /blastDB/nr writes oPath/q1_nr and oPath/report_q1_nr.csv.
	 */
	private void runBlastCommandParallel(IProgressMonitor monitor) throws InterruptedException {
	
		ArrayList<String> listUserFiles = inputComposite.getInputFiles();
		int fileCount = 1;
		fileCount = listUserFiles.size();
		// The task size is the number of user files; no worked units are reported before done.
		monitor.beginTask("RUN", fileCount);
		StringBuilder command = new StringBuilder();

		ArrayList<String> listInputFiles = new ArrayList<String>();
		
		String databaseBasename = FilenameUtils.getName(inputComposite.getDatabase());
		String oPath = PipelineUtils.sanitizeFilePath(inputComposite.getOutputPath());
		
		// Empty entries are skipped; with no files at all, an error dialog appears and the method
		// returns without submitting anything.
		if (listUserFiles != null && listUserFiles.size() > 0) {
			
			for(String inputFile  : listUserFiles) {
				if (!inputFile.isEmpty()) {
					listInputFiles.add(PipelineUtils.sanitizeFilePath(inputFile));
				}
			}
			
			command.append("#!/bin/bash");
			command.append("\n");
			for	(int i = 0 ; i < listInputFiles.size(); i++) {
				// Indices come from the filtered list, so the bash array is contiguous from 0 even
				// when blank entries were dropped.
				command.append("files[" + i +"]=" + listInputFiles.get(i));
				command.append("\n");
			}
			
			command.append("for file in ${files[@]}");
			command.append("\n");
			command.append("do");
			command.append("\n");
			command.append("(");
			command.append("\n");
			command.append("	filebase=$(basename $file)");
			command.append("\n");
			// ${filebase%.*} removes the shortest suffix that starts with a dot: q1.fa gives q1,
			// and a.b.fa gives a.b.
			command.append("	filenoext=${filebase%.*}");
			command.append("\n");
			// The directory is created only when it is absent, so a rerun into the same output
			// folder reuses it.
			command.append("	if [ ! -d " + oPath + "/${filenoext}"  + "_" + databaseBasename +" ]"+ "; then");
			command.append("\n");
			command.append("		mkdir " + oPath + "/${filenoext}"  + "_" + databaseBasename);
			command.append("\n");
			command.append("	fi");
			command.append("\n");

			
			command.append("	php " + Constants.PIPELINE_BLASTXML_EXE + " ");			
			command.append(" -i ${file} ");
			command.append(" -d " + PipelineUtils.sanitizeFilePath(inputComposite.getDatabase())+ " ");
			// The program name is lowercased, and it and the e-value are single-quoted so the
			// shell passes each as one literal argument.
			command.append(" -p " + shellQuote(inputComposite.getProgram().toLowerCase()) + " ");
			command.append(" -e " + shellQuote(inputComposite.getEvalue())+ " ");
			command.append(" -o " + oPath +"/" + "${filenoext}"  + "_" + databaseBasename + " ");
			// The ssh_user preference is passed as -u, or an empty quoted string when it is unset.
			command.append(" -u "+ shellQuote(PreferenceManager.getInstance().get("ssh_user", "")) +" ");
			PreferenceManager.getInstance().get("email", "").isEmpty();

			// The complexity filter always yields exactly one of -F T or -F F.
			if (inputComposite.getComplexityFilterActivated()) {
				command.append(" -F T");
			}
			else {
				command.append(" -F F");
			}
			// Extra code arguments are added only when the program matches entry 2 (-Q) or entry 3
			// (-D) of getProgramNames, compared without regard to case.
			if (inputComposite.getProgram().equalsIgnoreCase(inputComposite.getProgramNames()[2])) {
				command.append(" -Q " + shellQuote(inputComposite.getQueryCode()));
			}
			if (inputComposite.getProgram().equalsIgnoreCase(inputComposite.getProgramNames()[3])) {
				command.append(" -D " + shellQuote(inputComposite.getDatabaseCode()));
			}
			
			// With &&, the parser runs only if the BLAST wrapper exits successfully, and it reads
			// the per-file directory just written.
			if (buttonActivateProcess.getSelection()) {
				command.append( " && ");
				command.append(Constants.PIPELINE_PARSE_BLAST_XML_EXE + " ");
				command.append(" -i " + oPath +"/" + "${filenoext}"  + "_" + databaseBasename +" ");
				command.append(" -o " + oPath +"/" + "report_${filenoext}" + "_" + databaseBasename + ".csv" + " ");
				command.append(" -n " + shellQuote(processComposite.getNumHits()) + " ");
				if (!processComposite.getEvalue().isEmpty()) {
					command.append(" -e " + shellQuote(PipelineUtils.getEvalueString(processComposite.getEvalue())));
				}
				if (processComposite.getIncludeGos()) {
					command.append(" -g ");
				}
				if (processComposite.getRedundantSubject()) {
					command.append(" -p  ");
				}
			}
			
			command.append("\n");
			command.append(") &");
			command.append("\n");
			command.append("done");
			command.append("\n");
			command.append("wait");
			command.append("\n");
			
			// Without processing there is nothing to merge, so the script ends at wait.
			if (buttonActivateProcess.getSelection()) {
				command.append(Constants.PIPELINE_MERGE_CSV_EXE + " ");
				// The merge input list is rebuilt in Java from the same filtered files and must
				// match the report_<name>_<database>.csv names the loop writes.
				for (String s : listInputFiles) {
					command.append(oPath +"/" + "report_" + FilenameUtils.getBasename(s) + "_" + databaseBasename + ".csv" + " ");
				}
				command.append(oPath +"/report_merged_raw.csv");
				command.append(" && ");
				command.append(Constants.PIPELINE_FORMAT_CSV_EXE );
				command.append(" -i " + oPath +"/report_merged_raw.csv");
				command.append(" -o " + oPath +"/report_merged.csv");
				
				if (processComposite.getLocale().equals("es")) {
					command.append(" -l es");
				}
				
				if (buttonActivateRetrieval.getSelection()) {
					command.append( " && ");
					// Retrieval can only be chained inside the processing block, which is why
					// validateOutput rejects retrieval without processing when BLAST is on.
					command.append(createCommandRetrieve());
				}
				command.append("\n");
			}
			
			

			PipelineExecutor.runCommandWithHTTP(command.toString(), "", "", oPath + "/.blast_command");
		}
		else {
			MessageDialog.openError(getShell(), "BLAST", "Input files not provided");
			return;
		}
		
		try {
			Thread.sleep(5000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} 
		
		monitor.done();
	}
	
	/**
	 * Derives both file names from the retrieval box's CSV path: report_merged.csv is read and
	 * matching_sequences.fa is written. Extraction runs only when query or subject extraction is
	 * selected, and a text FASTA database takes precedence over a compiled one. If neither source
	 * is selected, nothing is added. The reverse-frame step is appended independently, so the
	 * result can be an empty string.
	 */
	private String createCommandRetrieve() {
		StringBuilder command = new StringBuilder();
		
		String outputCsvName = PipelineUtils.sanitizeFilePath(retrievalComposite.getInputCsvPath() + "/report_merged.csv");
		String outputFastaName = PipelineUtils.sanitizeFilePath(retrievalComposite.getInputCsvPath() + "/matching_sequences.fa");
		
		if (retrievalComposite.getExtractQuery() || retrievalComposite.getExtractSubject()) {
			if (retrievalComposite.getUseDatabaseText()) {
				// getExtractQuery is passed as exportSelection, so when both query and subject are
				// checked the tool receives -t q.
				command.append(extractFromFastaDatabaseCommand(outputCsvName, outputFastaName, retrievalComposite.getDatabaseTextPath(), retrievalComposite.getRetrieveFull(), retrievalComposite.getExtractQuery()));
			}
			else if (retrievalComposite.getUseDatabaseCompiled()) {
				command.append(extractFromCompiledDatabaseCommand(outputCsvName, outputFastaName, retrievalComposite.getDatabaseCompiledPath(), retrievalComposite.getRetrieveFull()));
			}
		}
		
		if (retrievalComposite.getReverse()) {
			command.append(generateReverseFramesCommand(outputCsvName, outputFastaName));
		}
		
		return command.toString();
	}
	
	/**
	 * Runs the reverse-frame tool on the CSV and FASTA, deletes both inputs, then renames
	 * output.csv and output.fa from the same directory back to the original names, so later
	 * readers find the usual file names. Each command ends with ';', so each runs regardless of
	 * the previous exit status.
	 */
	private String generateReverseFramesCommand(String outputCsvName, String outputFastaName) {
		StringBuilder command = new StringBuilder();
		command.append(Constants.PIPELINE_REVERSE_FRAME_EXE);
		command.append(" --csv " + PipelineUtils.sanitizeFilePath(outputCsvName));
		command.append(" --fasta " + PipelineUtils.sanitizeFilePath(outputFastaName));
		command.append(";\n");
		command.append("rm " + PipelineUtils.sanitizeFilePath(outputCsvName) + ";\n");
		command.append("rm " + PipelineUtils.sanitizeFilePath(outputFastaName) + ";\n");
		command.append("mv " + PipelineUtils.sanitizeFilePath(FilenameUtils.getPath(outputCsvName) + "output.csv " +outputCsvName) + ";\n");
		command.append("mv " + PipelineUtils.sanitizeFilePath(FilenameUtils.getPath(outputFastaName) + "output.fa " + outputFastaName) + ";\n");
		
		return command.toString();
	}
	
	/**
	 * With retrieveFull the tool gets -l 0 -p 0. Otherwise it gets -l 1 with the padding from
	 * getRetrievalPadding, single-quoted, or -p 0 when the padding is null or empty; for example,
	 * a padding of 100 gives -l 1 -p '100'. The -t flag selects the query (q) or the subject (s).
	 */
	private String extractFromFastaDatabaseCommand(String outputCsvName, String outputFastaName, String database, boolean retrieveFull, boolean exportSelection) {
		StringBuilder command = new StringBuilder();

		
		command.append(Constants.PIPELINE_EXTRACT_SEQUENCES_FASTA_DATABASE_EXE);
		command.append(" -c " + PipelineUtils.sanitizeFilePath(outputCsvName));
		command.append(" -f " + PipelineUtils.sanitizeFilePath(database));
		command.append(" -o " + PipelineUtils.sanitizeFilePath(outputFastaName));
		
		String limitString = getRetrievalPadding();
		if (retrieveFull) {
			command.append(" -l 0");
			command.append(" -p 0");
		}
		else {
			command.append(" -l 1");
			if (limitString != null && !limitString.isEmpty()) {
				command.append(" -p " + shellQuote(limitString));
			}
			else {
				command.append(" -p 0");
			}
		}
		
		if (exportSelection) {
			command.append(" -t q");
		}
		else {
			command.append(" -t s");
		}
		command.append(";\n");
		return command.toString();
	}
	
	/**
	 * Uses the same length and padding rules as the FASTA variant but takes a compiled database
	 * via -d and has no query or subject flag.
	 */
	private String extractFromCompiledDatabaseCommand(String outputCsvName, String outputFastaName, String database, boolean retrieveFull) {
		StringBuilder command = new StringBuilder();

		command.append(Constants.PIPELINE_EXTRACT_FASTACMD_EXE);
		command.append(" -c " + PipelineUtils.sanitizeFilePath(outputCsvName));
		command.append(" -d " + PipelineUtils.sanitizeFilePath(database));
		command.append(" -o " + PipelineUtils.sanitizeFilePath(outputFastaName));
		
		String limitString = getRetrievalPadding();
		if (retrieveFull) {
			command.append(" -l 0");
			command.append(" -p 0");
		}
		else {
			command.append(" -l 1");
			if (limitString != null && !limitString.isEmpty()) {
				command.append(" -p " + shellQuote(limitString));
			}
			else {
				command.append(" -p 0");
			}
		}
		command.append(";\n");

		return command.toString();
	}
	
	/**
	 * Wraps the value in single quotes, where the shell expands nothing, and turns each embedded
	 * quote into '\'' (close, escaped quote, reopen); for example, it's becomes 'it'\''s'.
	 * String.valueOf turns null into the text null.
	 */
	private static String shellQuote(Object value) {
		return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
	}
	
	/**
	 * The nucleotide padding is used when getRetrieveCoreNuc is true, and the protein padding
	 * otherwise; both callers treat a null or empty result as -p 0.
	 */
	private String getRetrievalPadding() {
		if (retrievalComposite.getRetrieveCoreNuc()) {
			return retrievalComposite.getRetrieveCoreNucValue();	
		}
		else {
			return retrievalComposite.getRetrieveCoreProtValue();	
		}
	}
}
