package com.calvetro.pipelinestools.utils;

import java.io.OutputStreamWriter;
import java.io.Writer;

import com.calvetro.pipelineCommander.PipelineCommander;
import com.calvetro.utils.PreferenceManager;

/**
 * Submits scripts to the pipeline server with the account stored in the preferences.
 */
public class PipelineExecutor {

	/**
	 * Sends the script to the server's command page. The server saves it at scriptPath when one
	 * is given (an absolute path is first turned into the server path, a relative one such as
	 * ".command" is taken under the home) and starts it detached with bash in the user's home.
	 * The server's reply is printed to the console.
	 *
	 * @param command the whole script or command line
	 * @param scriptPath where the server saves the script, or "" to save nothing
	 * @return true when the server accepted the script, false on refusal or any error
	 */
	public static boolean runCommandWithHTTP(String command, String a2, String a3, String scriptPath) {
		// a2 and a3 are "" at every call site and carry nothing, so they are ignored.
		try {
			PreferenceManager preferences = PreferenceManager.getInstance();
			String path = scriptPath == null ? "" : scriptPath;
			if (path.startsWith("/"))
				path = PipelineUtils.sanitizeFilePath(path);

			PipelineCommander pipelineCommander = new PipelineCommander(preferences.get("ssh_host", ""));
			pipelineCommander.prepareCommandRequest(preferences.get("ssh_user", ""),
					preferences.get("ssh_password", ""), command, true, preferences.get("email", ""), true, path);

			// Not closed: closing it would close System.out.
			Writer output = new OutputStreamWriter(System.out);
			boolean accepted = pipelineCommander.postPipelineRequest(output);
			System.out.println();
			return accepted;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
