package com.calvetro.commons.model;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Helpers for the FTP connection to the pipeline server (the FTP root is the user's home):
 * connecting, listing, downloading and uploading. Transfers are binary and passive.
 */
public class FTPManager {

	/** Milliseconds allowed for connecting and for each reply, so a dead server gives an error. */
	private static final int TIMEOUT = 10000;

	/**
	 * Returns a connected and logged-in client. A leading "http://" of the host is ignored.
	 * 
	 * @throws IOException when the server cannot be reached or refuses the login (the message
	 *             holds the server's reply)
	 */
	public static FTPClient getClient(String host, int port, String user, String password) throws IOException {
		if (host.startsWith("http://"))
			host = host.substring("http://".length());
		FTPClient client = new FTPClient();
		client.setConnectTimeout(TIMEOUT);
		client.setDefaultTimeout(TIMEOUT);
		client.connect(host, port);
		if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
			String reply = client.getReplyString();
			client.disconnect();
			throw new IOException("FTP server refused the connection: " + reply.trim());
		}
		if (!client.login(user, password)) {
			String reply = client.getReplyString();
			client.disconnect();
			throw new IOException("FTP login failed: " + reply.trim());
		}
		client.enterLocalPassiveMode();
		client.setFileType(FTP.BINARY_FILE_TYPE);
		return client;
	}

	/**
	 * Lists the entries of a remote folder ("." and ".." left out). The monitor may be null.
	 */
	public static List<FTPModel> getList(FTPClient client, String folder, IProgressMonitor monitor) throws IOException {
		if (monitor != null)
			monitor.subTask("Listing " + folder);
		List<FTPModel> list = new ArrayList<FTPModel>();
		for (FTPFile file : client.listFiles(folder)) {
			if (file == null || file.getName().equals(".") || file.getName().equals(".."))
				continue;
			list.add(new FTPModel(folder, file.getName()));
		}
		return list;
	}

	/**
	 * Downloads a remote file (an absolute FTP path or a name in the working directory) to the
	 * local file path, overwriting it. Returns false when the server refuses the transfer.
	 */
	public static boolean downloadFile(FTPClient client, String remotePath, String localPath, IProgressMonitor monitor) throws IOException {
		if (monitor != null)
			monitor.subTask("Downloading " + remotePath);
		boolean done;
		OutputStream out = new BufferedOutputStream(new FileOutputStream(localPath));
		try {
			done = client.retrieveFile(remotePath, out);
		} finally {
			out.close();
		}
		if (!done)
			new File(localPath).delete();
		return done;
	}

	/**
	 * Downloads a file of the working directory into the local folder, under the same name.
	 */
	public static boolean downloadFile(FTPClient client, String localDir, FTPFile file) throws IOException {
		return downloadFile(client, file.getName(), localDir + "/" + file.getName(), null);
	}

	/**
	 * Uploads the local file into the remote folder (with or without a trailing "/") under its own
	 * name. Returns false when the server refuses the transfer.
	 */
	public static boolean uploadFile2(FTPClient client, File localFile, IProgressMonitor monitor, String remoteDir) throws IOException {
		String remotePath = localFile.getName();
		if (remoteDir != null && !remoteDir.isEmpty())
			remotePath = (remoteDir + "/" + localFile.getName()).replaceAll("/{2,}", "/");
		if (monitor != null)
			monitor.subTask("Uploading " + remotePath);
		InputStream in = new BufferedInputStream(new FileInputStream(localFile));
		try {
			return client.storeFile(remotePath, in);
		} finally {
			in.close();
		}
	}
}
