/*
 * Launches the Augustus runner on a remote host over SSH. runAugustus uses echo to write the
 * runner's java invocation into a .command file in the remote working directory, marks the file
 * executable and starts it in a detached screen session. It throws if the SSH command does not
 * finish successfully.
 */
package com.calvetro.piplinestools.model.pipeline;

import com.calvetro.pipelineCommander.PipelineCommanderSshUtils;
import com.calvetro.pipelinestools.utils.PipelineUtils;
import com.calvetro.utils.Constants;

public class AugustusModel {
	
	public static final String SEQ_TYPE_N = "n";
	public static final String SEQ_TYPE_P = "p";
	public static final String OUTPUT_FORMAT_RAW = "raw";
	public static final String OUTPUT_FORMAT_XML = "xml";
	public static final String OUTPUT_FORMAT_HTML ="html";
	public static final String OUTPUT_FORMAT_TXT ="txt";

	public AugustusModel() {
	}
	
	public void runAugustus(String inputFile, String outputFile, String species, String host, String user, String password, String email) throws Exception {
		// run augustus
		StringBuilder command = new StringBuilder();
		
		// Everything up to the closing quote is echoed into .command, so each value must survive
		// double-quote expansion once, and shell parsing again when the file runs.
		command.append("echo \"");	
		command.append( "screen -wipe" );
		command.append( ";" );
		command.append( " java -jar " + Constants.PIPELINE_AUGUSTUS_SCRIPT );
		command.append( " --exe " + Constants.PIPELINE_AUGUSTUS_EXE );
		command.append( " --config " + Constants.PIPELINE_AUGUSTUS_CONFIG );
		command.append( " --input " + PipelineUtils.sanitizeFilePath(inputFile) );
		command.append( " --output " + PipelineUtils.sanitizeFilePath(outputFile) );
		command.append( " --species " + quoteArgument(species) );
		command.append( " --email " + quoteArgument(email) );
		command.append( "\" > .command");
		// The && chain runs chmod and screen only if writing .command succeeded.
		command.append(" && chmod 755 .command");
		command.append(" && screen -d -m sh .command");

    		System.out.println("comando: " + command.toString());
		
		PipelineCommanderSshUtils pc =
				new PipelineCommanderSshUtils(
						host,
						user,
						password,
						command.toString(),
						email, true);
		pc.executeCommand();
		pc.getReply();
		boolean finishedOk = pc.hasFinishedSuccessfully();
		if (!finishedOk) {
			throw new Exception("Augustus process failed");
		}
	}

	/**
	 * Quotes in two layers. First it single-quotes for the shell that runs .command, so o'b
	 * becomes 'o'"'"'b'. Then it escapes \, ", $ and ` for the echo's double quotes, giving
	 * 'o'\"'\"'b'.
	 */
	private static String quoteArgument(String value) {
		String quoted = "'" + String.valueOf(value).replace("'", "'\"'\"'") + "'";
		return quoted.replace("\\", "\\\\").replace("\"", "\\\"")
				.replace("$", "\\$").replace("`", "\\`");
	}

}
