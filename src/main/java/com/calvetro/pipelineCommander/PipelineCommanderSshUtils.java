package com.calvetro.pipelineCommander;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

/**
 * Runs one command line on the pipeline server over SSH (port 22, password login) and keeps its
 * output and exit status.
 */
public class PipelineCommanderSshUtils {

	private static final int SSH_PORT = 22;

	private static final int CONNECT_TIMEOUT = 30000;

	private final String host;
	private final String user;
	private final String password;
	private final String command;

	private String reply = "";

	/**
	 * Exit status of the command, or -1 while it has not run or when it could not be run.
	 */
	private int exitStatus = -1;

	/**
	 * The email and the flag are accepted for the callers; the SSH run itself does not use them.
	 */
	public PipelineCommanderSshUtils(String host, String user, String password, String command, String email,
			boolean flag) {
		this.host = host;
		this.user = user;
		this.password = password;
		this.command = command;
	}

	/**
	 * Runs the command and waits until the remote side closes the channel. A connection or
	 * execution error is printed and recorded as a failure.
	 */
	public void executeCommand() {
		reply = "";
		exitStatus = -1;
		Session session = null;
		ChannelExec channel = null;
		try {
			session = new JSch().getSession(user, host, SSH_PORT);
			session.setPassword(password);
			session.setConfig("StrictHostKeyChecking", "no");
			session.connect(CONNECT_TIMEOUT);

			channel = (ChannelExec) session.openChannel("exec");
			channel.setCommand(command);
			channel.setInputStream(null);
			channel.setErrStream(System.err, true);
			InputStream in = channel.getInputStream();
			channel.connect(CONNECT_TIMEOUT);

			// Standard output is read to its end, then the exit status arrives with the close.
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1) {
				output.write(buffer, 0, read);
			}
			while (!channel.isClosed()) {
				Thread.sleep(50);
			}
			reply = output.toString(StandardCharsets.UTF_8);
			exitStatus = channel.getExitStatus();
		} catch (Exception e) {
			e.printStackTrace();
			exitStatus = -1;
		} finally {
			if (channel != null)
				channel.disconnect();
			if (session != null)
				session.disconnect();
		}
	}

	/**
	 * @return the standard output of the last run, empty when it could not be run
	 */
	public String getReply() {
		return reply;
	}

	/**
	 * @return true if the remote command finished with exit status 0
	 */
	public boolean hasFinishedSuccessfully() {
		return exitStatus == 0;
	}
}
