package com.calvetro.utils;

/**
 * Settings of the pipeline server that the client needs to build commands.
 */
public class ServerSettingsUtils {

	/** The server folder that holds the helper programs (samtools, blat, augustus_gpro/...). */
	private static final String BIN_PATH = "/usr/local/bin/";

	/**
	 * Returns the server bin folder. It ends with "/", so both getBinPath()+"samtools" and
	 * getBinPath()+"/samtools" name the same file.
	 */
	public static String getBinPath() {
		return BIN_PATH;
	}
}
