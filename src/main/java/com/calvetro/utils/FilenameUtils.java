package com.calvetro.utils;

/**
 * Path helpers for the server paths that the panels put into scripts. Paths use "/" only.
 */
public class FilenameUtils {

	/**
	 * The last path component: "/data/run1/p.gprolib" gives "p.gprolib".
	 */
	public static String getName(String path) {
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/**
	 * The name without its last extension, as bash gives it with ${filebase%.*}:
	 * "/data/reads.R1.fq" gives "reads.R1", "/data/reads" gives "reads".
	 */
	public static String getBasename(String path) {
		String name = getName(path);
		int dot = name.lastIndexOf('.');
		return dot < 0 ? name : name.substring(0, dot);
	}

	/**
	 * The last extension with its dot: "/data/reads.fq" gives ".fq", a name without one gives "".
	 */
	public static String getExtension(String path) {
		String name = getName(path);
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot);
	}

	/**
	 * The folder part with its trailing "/": "/data/run/hits.csv" gives "/data/run/".
	 */
	public static String getPath(String path) {
		return path.substring(0, path.lastIndexOf('/') + 1);
	}
}
