/*
 * Compiles one remote BLAST database per input FASTA file, working through the list in order, as
 * an Eclipse background job. run() sets one progress unit per file, checks for cancellation before
 * each file and calls runCompileBlastHTTP(). That method builds a formatdb command line from the
 * input path, a database name inside the output folder and a protein flag. It then sends the
 * command through a PipelineCommander configured from PreferenceManager and prints the reply to
 * standard output. The first failing file ends the loop with an error status, and the listener
 * shows its count dialog only for results other than errors.
 */
package com.calvetro.piplinestools.jobs.pipeline;

import com.calvetro.pipelineCommander.PipelineCommander;
import com.calvetro.pipelinestools.utils.PipelineUtils;
import com.calvetro.utils.Constants;
import com.calvetro.utils.PreferenceManager;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URISyntaxException;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.PlatformUI;

public class CompileBlastJob extends Job {
	private String[] inputList;
	private String outputFolder;
	private boolean protein;
	
	
	
	public CompileBlastJob(String name, String[] inputList, String outputFolder, boolean protein) {
		super(name);
		this.inputList = inputList;
		this.outputFolder = outputFolder;
		this.protein = protein;
		// The anonymous listener needs a final reference; it points to the same array as the
		// field.
		final String[] finalInputList = inputList;
		
		this.addJobChangeListener(new JobChangeAdapter() {
			
			@Override
			public void done(IJobChangeEvent event) {
				// An error status is shown by the workbench itself, so the count is left out.
				if (event.getResult() != null && event.getResult().getSeverity() == IStatus.ERROR) {
					return;
				}
				PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
					public void run() {
						MessageDialog.openInformation(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "Pipeline - compile BLAST databases", "Compiled " + finalInputList.length + " FASTA files.");
					}
				});
			}
		});
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		
		try {
			// Total work equals the number of files, so each worked(1) marks one file. An empty
			// list skips the loop and returns OK, and the dialog then reports "Compiled 0 FASTA
			// files."
			monitor.beginTask(super.getName(), inputList.length);
			for (int i = 0; i < inputList.length; i++) {
				monitor.subTask("Compiling: " + inputList[i]);
				
				// Cancellation is checked only before a file starts, so a request already posted
				// runs to the end; the files after it are skipped.
				if(monitor.isCanceled()) {
					return Status.CANCEL_STATUS;
				}
				
				runCompileBlastHTTP(inputList[i], outputFolder, protein);
				
				if(monitor.isCanceled()) {
					monitor.done();
				}
				monitor.worked(1);
			}
		} catch (IOException e) {
			// Each of the three failures ends the loop, so the files after the failing one are
			// never sent.
			return new Status(IStatus.ERROR, CompileBlastJob.class.getName(), "Compile database failed", e);
		} catch (NoSuchAlgorithmException e) {
			return new Status(IStatus.ERROR, CompileBlastJob.class.getName(), "Compile database failed", e);
		} catch (URISyntaxException e) {
			return new Status(IStatus.ERROR, CompileBlastJob.class.getName(), "Compile database failed", e);
		} finally {
			// finally calls done() on every exit path, including the cancel return and the error
			// returns.
			monitor.done();
		}
		return Status.OK_STATUS;
	}
	
	private void runCompileBlastHTTP(String inputFile, String outputFolder, boolean protein) throws IOException, URISyntaxException, NoSuchAlgorithmException {
		char proteinOption = 'T';
		// The -p flag gets 'T' when protein is true and 'F' otherwise.
		if(protein == false) {
			proteinOption = 'F';
		}
		// getBaseName removes the folder and only the last extension, so the name can still
		// contain dots.
		String inputName = FilenameUtils.getBaseName(inputFile);
		
		StringBuilder command = new StringBuilder();
		command.append(Constants.PIPELINE_FORMATDB_EXE); 
		command.append(" -i " + PipelineUtils.sanitizeFilePath(inputFile));
		// Dots in the database name become underscores; the folder keeps its own. For example,
		// "/data/out.1" and "reads.v2.fa" give "/data/out.1/reads_v2" if sanitizing leaves them
		// unchanged.
		command.append(" -n " + PipelineUtils.sanitizeFilePath(outputFolder+"/"+inputName.replaceAll("\\.", "_")));
		command.append(" -p " + proteinOption);
		
		String username = PreferenceManager.getInstance().get("ssh_user", ""); //$NON-NLS-1$
		String password = PreferenceManager.getInstance().get("ssh_password", ""); //$NON-NLS-1$
		String emailAddress = PreferenceManager.getInstance().get("email", ""); //$NON-NLS-1$
		
		// A new PipelineCommander is built for each file, so every file is sent as its own
		// request. Checked exceptions here reach run() unwrapped.
		PipelineCommander pipelineCommander = new PipelineCommander(PreferenceManager.getInstance().get("ssh_host", "")); //$NON-NLS-1$
		
		pipelineCommander.prepareCommandRequest(username, password, command.toString(),true, emailAddress, true); 

		// Print the result to the console
		Writer output = new OutputStreamWriter(System.out);

		pipelineCommander.postPipelineRequest(output);
		System.out.println("=============\n");
	}

}
