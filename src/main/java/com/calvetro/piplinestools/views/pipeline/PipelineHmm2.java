/*
 * Builds an SWT panel that collects HMMer scan settings and, on demand, turns them into a bash
 * script that it passes to PipelineExecutor. The constructor stacks an input group, a
 * process-output group, a run button, a query-process panel and a citation label in one column.
 * Pressing the button calls validation and then run. run opens a progress dialog whose runnable
 * calls runBlastCommandParallel. That method reads the file list, database, output folder and
 * e-value from inputComposite and the join flag from processComposite, then submits one script
 * that scans every FASTA file in parallel. runHmmPfam and createCommandReport build the per-file
 * scan and parse lines for runBlastCommandNewCommand, which submits one script per file instead.
 */
package com.calvetro.piplinestools.views.pipeline;

import com.calvetro.config.views.ConfigLibrary;
import com.calvetro.config.views.ConfigModel;
import com.calvetro.config.views.ConfigUtils;
import com.calvetro.pipelinestools.utils.PipelineExecutor;
import com.calvetro.pipelinestools.utils.PipelineUtils;
import com.calvetro.pipelinestools.utils.ProcessQueryComposite;
import com.calvetro.utils.Constants;
import com.calvetro.utils.FilenameUtils;
import com.calvetro.utils.StringUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.nebula.widgets.pgroup.PGroup;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class PipelineHmm2 extends Composite {
	private Button buttonRun;
	/**
	 * Added to the layout for display only; no other method here reads it.
	 */
	private ProcessQueryComposite queryProcessComposite;
	/**
	 * Source of the run settings: configuration model, FASTA file list, database path, scan
	 * e-value and output folder.
	 */
	private PipelineHmmBoxInput inputComposite;
	/**
	 * Supplies the join-reports flag and, for createCommandReport, the report e-value and hit
	 * count.
	 */
	private PipelineHmmBoxProcessOutput processComposite;

	/**
	 * Create the composite.
	 * 
	 * @param parent
	 * @param style
	 * @param preferredWidth
	 */
	public PipelineHmm2(Composite parent, int style, int preferredWidth) {
		super(parent, style);

		// One column, so the groups, button, query panel and label stack top to bottom in creation
		// order.
		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 20;
		layout.marginWidth = 20;
		layout.verticalSpacing = 20;
		setLayout(layout);

		PGroup groupBlastRun = new PGroup(this, SWT.SMOOTH);
		groupBlastRun.setLayout(new GridLayout(1, false));
		groupBlastRun.setText("Input configuration");

		inputComposite = new PipelineHmmBoxInput(groupBlastRun, 0);
		inputComposite.setLayoutData(
				new GridData(SWT.FILL, SWT.CENTER, true, false));
		// BEGINNING alignment with no grab, plus a widthHint, keeps each group at preferredWidth
		// instead of stretching to the parent.
		groupBlastRun
				.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		((GridData) groupBlastRun.getLayoutData()).widthHint = preferredWidth;

		PGroup groupBlastProcess = new PGroup(this,
				SWT.SMOOTH);
		groupBlastProcess.setLayout(new GridLayout(1, false));
		groupBlastProcess.setText("Process output");

		processComposite = new PipelineHmmBoxProcessOutput(groupBlastProcess,
				0);
		processComposite.setLayoutData(
				new GridData(SWT.FILL, SWT.CENTER, true, false));
		groupBlastProcess.setLayoutData(
				new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		((GridData) groupBlastProcess.getLayoutData()).widthHint = preferredWidth;

		buttonRun = new Button(this, SWT.PUSH);
		buttonRun.setText("Run HMM analysis");
		buttonRun.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false,
				false));
		buttonRun.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Only a passing validation reaches run, and run repeats the check itself before
				// opening the dialog.
				if (validation())
					run();
			}
		});
		queryProcessComposite = new ProcessQueryComposite(this, 0);
		queryProcessComposite.setLayoutData(
				new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		((GridData) queryProcessComposite.getLayoutData()).widthHint = preferredWidth;
		
		Label label = new Label(this, SWT.WRAP);
		label.setText(
				"Cite HMMer:\nProfile Hidden Markov Models. S. R. Eddy. Bioinformatics, 14:755-763, 1998.");
		label.setLayoutData(
				new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		((GridData) label.getLayoutData()).widthHint = preferredWidth;
	}

	/**
	 * Shows one error dialog per failing check, so both messages can appear. Input counts as
	 * missing only when there is neither a configuration model nor an input file list, which is
	 * what lets runBlastCommandParallel use the model when the list is empty.
	 */
	private boolean validation() {
		boolean valid = true;
		String t = "Invalid options";
		if (inputComposite.getConfigModel() == null && inputComposite.getInputFiles().isEmpty()) {
			MessageDialog.openError(getShell(), t,
					"Invalid library configuration file");
			valid = false;
		}
		if (inputComposite.getOutputFolderPath().isEmpty()) {
			MessageDialog.openError(getShell(), t, "Invalid output");
			valid = false;
		}
		return valid;
	}

	private void run() {
		if (!validation()) {
			return;
		}
		try {
			// fork false runs the runnable on the calling UI thread, and cancelable true offers a
			// cancel button. A cancel surfaces as InterruptedException, which is ignored below,
			// while an InvocationTargetException is shown with its message.
			new ProgressMonitorDialog(getShell()).run(false, true,
					new IRunnableWithProgress() {
						@Override
						public void run(IProgressMonitor monitor)
								throws InvocationTargetException,
								InterruptedException {
							runBlastCommandParallel(monitor);
						}
					});
		} catch (InvocationTargetException e) {
			MessageDialog.openError(getShell(), "BLAST",
					"Error found: " + e.getMessage());
		} catch (InterruptedException e1) {
		}
	}

	/**
	 * Builds the whole bash script in memory, prints it to stdout, hands it to PipelineExecutor in
	 * one call and then waits five seconds; the monitor is given its total but no per-file
	 * progress.
	 */
	private void runBlastCommandParallel(IProgressMonitor monitor)
			throws InterruptedException {
		ConfigModel configModel = inputComposite.getConfigModel();
		ArrayList<String> listInputFiles = new ArrayList<String>();
		for (String inputFile : inputComposite.getInputFiles())
			listInputFiles.add(PipelineUtils.sanitizeFilePath(inputFile));
		// The total work is the FASTA list's count, else the library file count, although only
		// FASTA files are scripted below.
		monitor.beginTask("Run HMMer", listInputFiles.isEmpty() ? configModel.getFileCount() : listInputFiles.size());
		StringBuilder command = new StringBuilder();
		// The database file name becomes a suffix on every output folder and report, so scans of
		// one FASTA against differently named databases do not share paths.
		String databaseBasename = PipelineUtils
				.sanitizeString(FilenameUtils.getName(inputComposite.getDatabase()));
		String xmlOutput = PipelineUtils
				.sanitizeFilePath(inputComposite.getOutputFolderPath())
				+ "/${filenoext}_"+databaseBasename+"_xml";
		String oPath = PipelineUtils
				.sanitizeFilePath(inputComposite.getOutputFolderPath());
		// The FASTA list is used when it has files, else the FASTA libraries of the configuration;
		// with none, the loop has nothing to run and the merge gets only the output file.
		if (listInputFiles.isEmpty())
		for (ConfigLibrary configLibrary : configModel.getLibraries()) {
			if (configLibrary.getLibraryInputFormat()
					.equals(ConfigUtils.LibraryInputFormat.FASTA))
				for (String inputFile : configLibrary.getFiles()) {
					listInputFiles
							.add(PipelineUtils.sanitizeFilePath(inputFile));
				}
		}
		// Each sanitized path goes into a bash array; for /d/A.fasta and /d/B.fasta the script
		// gets files[0]=/d/A.fasta and files[1]=/d/B.fasta.
		command.append("#!/bin/bash");
		command.append("\n");
		for (int i = 0; i < listInputFiles.size(); i++) {
			command.append("files[" + i + "]=" + listInputFiles.get(i));
			command.append("\n");
		}
		command.append("for file in ${files[@]}");
		command.append("\n");
		command.append("do");
		command.append("\n");
		// The parenthesised body ends with ") &", so each file's scan and parse run in their own
		// background subshell and all files proceed concurrently.
		command.append("(");
		command.append("\n");
		command.append("\tfilebase=$(basename $file)");// A.fasta
		command.append("\n");
		// ${filebase%.*} strips only the last extension: A.fasta gives A and A.tar.fasta gives
		// A.tar.
		command.append("\tfilenoext=${filebase%.*}");// A filename without extension
		command.append("\n");
		// The trailing && continues onto the next line. If mkdir fails, for example because
		// oPath/A_D already exists from an earlier run (D being databaseBasename), that file's
		// scan and parse are skipped.
		command.append("\tmkdir "+oPath+"/${filenoext}_"+databaseBasename+" && ");
		command.append("\n");
		command.append("\tjava -jar " + Constants.PIPELINE_HMMSCAN_BATCH_SCRIPT);
		command.append(" -x " + Constants.PIPELINE_HMMSCAN_EXE);
		command.append(" -i ${file} ");
		command.append(" -d " + PipelineUtils.sanitizeFilePath(inputComposite.getDatabase()));
		command.append(" -o " + oPath + "/" + "${filenoext}" + "_"+ databaseBasename + " ");
		// A null e-value string from the input panel falls back to 0.0001.
		String stringEvalue = PipelineUtils.getEvalueString(inputComposite.getEvalue());
		if(stringEvalue != null)
			command.append(" -e "+stringEvalue);
		else
			command.append(" -e 0.0001");
		// Chains the parse to the scan, so a failing scan leaves no CSV for that file.
		command.append(" &&");
		command.append("\n");
		//Parse xml output to csv
		command.append("\tjava -jar " + Constants.PIPELINE_HMMPARSE_SCRIPT);
		command.append(" -i " + oPath + "/${filenoext}" + "_" + databaseBasename + " ");
		command.append(" -c " + PipelineUtils.sanitizeFilePath(oPath + "/" + "report_${filenoext}_" + databaseBasename + ".csv "));
		command.append(")" +" &");
		command.append("\n");
		command.append("done");
		command.append("\n");
		// wait blocks until every background subshell has exited, so the merge below starts only
		// after all reports are written or have failed.
		command.append("wait");
		command.append("\n");
		//Concat csv output to a merged file
		if (processComposite.getJoinReports()) {
		command.append(Constants.PIPELINE_MERGE_CSV_EXE+" ");
		// Report names are rebuilt in Java with FilenameUtils.getBasename, so the merge finds the
		// loop's files only when that name equals the shell's filenoext. A report whose scan was
		// skipped is still listed.
		for(String s:listInputFiles) {
			command.append(oPath + "/" + "report_" + FilenameUtils.getBasename(s)+"_"+databaseBasename+".csv "); 
		}
		command.append(oPath+ "/" + "report_merged.csv");
		command.append("\n");
		}
		System.out.println(command.toString());
		PipelineExecutor.runCommandWithHTTP(command.toString(), "", "", "");
		// Pauses five seconds after submission; an interrupt during the pause restores the
		// thread's interrupt flag instead of being rethrown.
		try {
			Thread.sleep(5000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}

	}

	/**
	 * Submits one script per FASTA library file rather than one combined script. Each script holds
	 * runHmmPfam's scan followed by createCommandReport's parse, and the last one can also carry
	 * the merge.
	 */
	private void runBlastCommandNewCommand(IProgressMonitor monitor)
			throws InterruptedException {

		ConfigModel configModel = inputComposite.getConfigModel();
		monitor.beginTask("Run HMMer", configModel.getFileCount());
		ArrayList<String> listOutputReports = new ArrayList<String>();
		int numberOfFiles = configModel.getFileCount();
		int counterFiles = 1;
		for (ConfigLibrary configLibrary : configModel.getLibraries()) {
			if (configLibrary.isFasta()) {
				for (String inputFile : configLibrary.getFiles()) {

					monitor.subTask(
							"Submitting file: " + FilenameUtils.getName(inputFile));
					StringBuilder command = new StringBuilder();
					// The scan folder is the output folder plus the input's basename plus _xml.
					// The report is report_ plus the sanitized basename, e.g. report_A.csv when
					// FilenameUtils.getBasename gives A.
					String oFile = PipelineUtils.sanitizeFilePath(
							inputComposite.getOutputFolderPath()) + "/"
							+ FilenameUtils.getBasename(inputFile)+"_xml";
					String reportName = "report_"
							+ PipelineUtils.sanitizeString(
									FilenameUtils.getBasename(inputFile));

					command.append(runHmmPfam(inputFile, oFile));
					command.append(";\n");
					command.append(createCommandReport(oFile,
							PipelineUtils.sanitizeFilePath(
									inputComposite.getOutputFolderPath()),
							reportName));
					listOutputReports.add(
							PipelineUtils
									.sanitizeFilePath(
											inputComposite.getOutputFolderPath())
									+ "/" + reportName + ".csv");
					command.append(";\n");

					// counterFiles equals numberOfFiles only when the loop reaches the
					// getFileCount()-th file. With three FASTA files, the merge is appended to the
					// third submission and lists all three reports gathered in listOutputReports.
					if ((counterFiles == numberOfFiles) && processComposite.getJoinReports() && (listOutputReports.size() > 0)) {
						StringBuilder commandJoin = new StringBuilder();
						commandJoin.append(Constants.PIPELINE_MERGE_CSV_EXE + " ");

						commandJoin.append(StringUtils.join(listOutputReports, " ") + " ");
						commandJoin.append(PipelineUtils.sanitizeFilePath(inputComposite.getOutputFolderPath() + "/report_merged.csv"));
						command.append(commandJoin + ";\n");
					}
					PipelineExecutor.runCommandWithHTTP(command.toString(),"", "", "");
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
					// Cancellation is checked only after a file has been submitted and the pause
					// has passed; throwing InterruptedException leaves the loop without reaching
					// monitor.done.
					monitor.worked(1);
					if (monitor.isCanceled())
						throw new InterruptedException();
					counterFiles++;
				}
			}
		}
		monitor.done();
	}

	/**
	 * Returns a mkdir line and a hmmscan batch line. The scan writes into outputFolder plus the
	 * query's basename, a subfolder created first, and a null scan e-value falls back to 0.0001 as
	 * in the parallel script.
	 */
	private String runHmmPfam(String queryFile, String outputFolder) {
		StringBuilder command = new StringBuilder();
		String outputFolderSub = PipelineUtils
				.sanitizeFilePath(outputFolder+"/"+FilenameUtils.getBasename(queryFile));
		command.append("mkdir " + outputFolderSub + "\n");
		command.append("java -jar " + Constants.PIPELINE_HMMSCAN_BATCH_SCRIPT);
		command.append(" -x " + Constants.PIPELINE_HMMSCAN_EXE);
		command.append(" -i " + PipelineUtils.sanitizeFilePath(queryFile));
		command.append(" -d " + PipelineUtils
				.sanitizeFilePath(inputComposite.getDatabase()));
		command.append(" -o " + outputFolderSub );
		String stringEvalue = PipelineUtils.getEvalueString(inputComposite.getEvalue());
		if(stringEvalue != null)
			command.append(" -e "+stringEvalue);
		else
			command.append(" -e 0.0001");
		command.append(";\n");
		return command.toString();
	}

	/**
	 * Builds the parse line that reads scan output under xmlFolderPath and writes
	 * outputPath/reportName.csv. It passes the process panel's e-value, or 10 when that is null,
	 * and its hit count with -b.
	 */
	private String createCommandReport(String xmlFolderPath, String outputPath,
			String reportName) {
		StringBuilder command = new StringBuilder();
		command.append(
				"java -jar " + Constants.PIPELINE_HMMPARSE_SCRIPT);
		command.append(" -i "
				+ PipelineUtils.sanitizeFilePath(xmlFolderPath));
		command.append(" -c " + outputPath + "/"
				+ reportName + ".csv");
		if(PipelineUtils.getEvalueString(processComposite.getEvalue()) != null)
		command.append(" -e "+PipelineUtils.getEvalueString(processComposite.getEvalue()));
		else 
			command.append(" -e 10");	
		command.append(" -b "+processComposite.getNumHits());
		command.append(";\n");
		return command.toString();
	}
}
