/*
 * Starts remote HMM profile creation. createProfile assembles a command line for the profile PHP
 * script, runs it detached in a screen session, and sends it over SSH with the host, user and
 * password stored in the preferences. Success comes back as a boolean, and any exception becomes
 * false.
 */
package com.calvetro.piplinestools.model;

import com.calvetro.pipelineCommander.PipelineCommanderSshUtils;
import com.calvetro.pipelinestools.utils.PipelineUtils;
import com.calvetro.utils.Constants;
import com.calvetro.utils.PreferenceManager;

import org.eclipse.core.runtime.IProgressMonitor;

public class HMMEditorUtils {


	public void generateConsensus(String profileFile, IProgressMonitor monitor){
		
	}
	
	/**
	 * Executes the script to create the HMM profile
	 * @param fastaFile
	 * @param outputDirectory
	 * @param consensus
	 * @param email
	 * @return true if the remote command finished successfully
	 */
	public boolean createProfile(String fastaFile, String outputDirectory,
			boolean consensus, String email) {
		StringBuilder command = new StringBuilder();

		PreferenceManager.getInstance().get("ssh_user", "");
		
		// screen -d -m returns once the detached session has started, so the SSH result reflects
		// the launch, not how the script ends.
		command.append("screen -d -m php " + Constants.PIPELINE_HMM_CREATE_PROFILE_SCRIPT);
		command.append(" -i \"" + PipelineUtils.sanitizeFilePath(fastaFile) + "\"");
		command.append(" -o \"" + PipelineUtils.sanitizeFilePath(outputDirectory) + "\"");
		if (consensus) {
			command.append(" -g 1");
		} else {
			command.append(" -g 0");
		}
		// The address is single-quoted, and an embedded quote in o'b becomes 'o'\''b', so the
		// shell rebuilds o'b.
		command.append(" -e " + quoteArgument(email));

		System.out.println(command.toString());

		try {
			PipelineCommanderSshUtils pc = new PipelineCommanderSshUtils(PreferenceManager.getInstance().get("ssh_host", ""),
					PreferenceManager.getInstance().get("ssh_user", ""),
					PreferenceManager.getInstance().get("ssh_password", ""),
					command.toString(), null, false);
			
			pc.executeCommand();
			boolean finishedOk = pc.hasFinishedSuccessfully();
			
			if (!finishedOk) {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
		
		return true;
	}

	private static String quoteArgument(String value) {
		return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
	}
	
	
	
}
