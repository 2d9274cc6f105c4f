package com.calvetro.piplinestools.jobs.pipeline;

import com.calvetro.pipelineCommander.PipelineCommander;
import com.calvetro.utils.Constants;
import com.calvetro.utils.PreferenceManager;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.PlatformUI;

/**
 * Background job that runs a stored Velvet command line on the remote pipeline host.
 */
public class VelvetJob extends Job {

	private String command;
	
	public VelvetJob(String command) {
		super("Velvet");
		this.command = command;
		this.addJobChangeListener(new JobChangeAdapter() {
			
			@Override
			public void done(IJobChangeEvent event) {
				// An error status is shown by the workbench itself, so "Finished" is left out.
				if (event.getResult() != null && event.getResult().getSeverity() == IStatus.ERROR) {
					return;
				}
				// done() may run off the UI thread, so the dialog is posted to the display. It
				// fires on every outcome, including a cancel.
				PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
					public void run() {
						MessageDialog.openInformation(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "Pipeline - Velvet", "Finished");
					}
				});
			}
		});
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		monitor.beginTask(super.getName(), IProgressMonitor.UNKNOWN);
		monitor.subTask("Running Velvet:");
		// An IOException is printed and the job returns an error status.
		try {
			runVelvetHTTP();
		} catch (IOException e) {
			e.printStackTrace();
			return new Status(IStatus.ERROR, "com.calvetro.piplinestools", "Velvet failed", e);
		}
		monitor.worked(1);
		return Status.OK_STATUS;
	}
	private void runVelvetHTTP() throws IOException {
		StringBuilder command = new StringBuilder(this.command);
		
		String finalCommand = command.toString();
		// replace swaps every occurrence of "velveth" and "velvetg", including any inside file names
		// or paths, for the configured paths.
		finalCommand = finalCommand.replace("velveth", Constants.PIPELINE_VELVETH_PATH);
		finalCommand = finalCommand.replace("velvetg", Constants.PIPELINE_VELVETG_PATH);
		
		String username = PreferenceManager.getInstance().get("ssh_user", ""); //$NON-NLS-1$
		String password = PreferenceManager.getInstance().get("ssh_password", ""); //$NON-NLS-1$
		String emailAddress = PreferenceManager.getInstance().get("email", ""); //$NON-NLS-1$
		
		try {
			
			PipelineCommander pipelineCommander = new PipelineCommander(PreferenceManager.getInstance().get("ssh_host", "")); //$NON-NLS-1$
			
			pipelineCommander.prepareCommandRequest(username, password, finalCommand,true, emailAddress, true); 

			// Print the result to the console
			Writer output = new OutputStreamWriter(System.out);

			// The writer wraps System.out and is left open, because closing it would close
			// System.out.
			pipelineCommander.postPipelineRequest(output);
			System.out.println("=============\n");

		} catch (Exception e) {
			throw new IOException(e);
		}//end try
	}
	
}
