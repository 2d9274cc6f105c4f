package com.calvetro.pipelinestools.utils;

import java.util.ArrayList;
import java.util.List;

import com.calvetro.pipelineCommander.PipelineCommanderSshUtils;
import com.calvetro.utils.PreferenceManager;

/**
 * The shared process query: runs ps over SSH with the account stored in the preferences.
 */
public class PipelineProcessQuery implements ProcessQuery {

	private static final PipelineProcessQuery instance = new PipelineProcessQuery();

	private PipelineProcessQuery() {
	}

	public static PipelineProcessQuery getInstance() {
		return instance;
	}

	/**
	 * @return one line per process of the user: pid, elapsed time and command line
	 */
	@Override
	public List<String> getProcesses() throws Exception {
		PreferenceManager preferences = PreferenceManager.getInstance();
		String host = preferences.get("ssh_host", "");
		String user = preferences.get("ssh_user", "");
		PipelineCommanderSshUtils ssh = new PipelineCommanderSshUtils(host, user,
				preferences.get("ssh_password", ""), "ps x -o pid=,etime=,args=", null, false);
		ssh.executeCommand();
		if (!ssh.hasFinishedSuccessfully())
			throw new Exception("ps failed for user " + user + " on " + host);

		List<String> processes = new ArrayList<String>();
		for (String line : ssh.getReply().split("\n")) {
			if (!line.trim().isEmpty())
				processes.add(line.trim());
		}
		return processes;
	}
}
