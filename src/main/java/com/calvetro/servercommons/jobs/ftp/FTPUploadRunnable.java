package com.calvetro.servercommons.jobs.ftp;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.apache.commons.net.ftp.FTPClient;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Display;

import com.calvetro.commons.model.FTPManager;
import com.calvetro.servercommons.views.FTPExplorer2;

/**
 * Uploads local files into a remote folder over the FTP explorer's connection, each under its own
 * name, then refreshes the explorer. The client's working directory is left unchanged.
 */
public class FTPUploadRunnable implements IRunnableWithProgress {

	private FTPExplorer2 explorer;
	private File[] localFiles;
	private String remoteFolder;

	/**
	 * @param explorer - the FTP explorer whose connection is used
	 * @param localFiles - the files to upload
	 * @param remoteFolder - the FTP path of the target folder, e.g. "/data/out"
	 */
	public FTPUploadRunnable(FTPExplorer2 explorer, File[] localFiles, String remoteFolder) {
		this.explorer = explorer;
		this.localFiles = localFiles;
		this.remoteFolder = remoteFolder;
	}

	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		monitor.beginTask("Uploading files to " + remoteFolder, localFiles.length);
		try {
			FTPClient client = explorer.getFtpClient();
			if (client == null || !client.isConnected())
				throw new IOException("No FTP connection");
			for (File file : localFiles) {
				if (monitor.isCanceled())
					throw new InterruptedException();
				monitor.subTask(file.getName());
				if (!FTPManager.uploadFile2(client, file, null, remoteFolder))
					throw new IOException("Cannot upload " + file.getName() + " to " + remoteFolder + ": "
							+ client.getReplyString().trim());
				monitor.worked(1);
			}
		} catch (IOException e) {
			throw new InvocationTargetException(e, e.getMessage());
		} finally {
			monitor.done();
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					try {
						explorer.updateFTPList();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			});
		}
	}
}
