/*
 * Static checks that a path names an existing file or directory that can be read or written, and
 * that a string has the shape of an email address. Each String overload wraps its argument in a
 * File and turns any exception, including the one for a null path, into false. Every File check
 * also returns false for null.
 */
package com.calvetro.piplinestools.model;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GproInputValidator {

	private static Pattern patternEmail = Pattern.compile(
			"^[\\w\\-+]([\\.\\w\\-+]*[\\w\\-+])?@([\\w\\-]+\\.)+[A-Z]{2,}$",
			Pattern.CASE_INSENSITIVE);

	public static boolean fileIsReadable(File file) {
		if (file == null) {
			return false;
		}

		if (!file.isFile() || !file.canRead()) {
			return false;
		}

		return true;
	}

	public static boolean fileIsReadable(String file) {
		try {
			return fileIsReadable(new File(file));
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean fileIsWritable(File file) {
		if (file == null) {
			return false;
		}

		if (!file.isFile() || !file.canWrite()) {
			return false;
		}

		return true;
	}

	public static boolean fileIsWritable(String file) {
		try {
			return fileIsWritable(new File(file));
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean directoryIsReadable(File directory) {
		if (directory == null) {
			return false;
		}

		if (!directory.isDirectory() || !directory.canRead()) {
			return false;
		}

		return true;
	}

	public static boolean directoryIsReadable(String directory) {
		try {
			return directoryIsReadable(new File(directory));
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * A missing, non-directory or non-writable path, or any failure of the check, is reported as false.
	 */
	public static boolean directoryIsWritable(File directory) {
		
		
		if (directory == null) {
			return false;
		}
		
		try
		{
		    return directory.isDirectory() && directory.canWrite();
		}
		catch ( Exception ex )
		{
			ex.printStackTrace();
		    return false;
		}

	}

	public static boolean directoryIsWritable(String directory) {
		try {
			return directoryIsWritable(new File(directory));
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean emailIsValid(String email) {
		try {
			// Surrounding whitespace is trimmed first, and a null address throws inside the try,
			// so it is reported as false.
			Matcher matcher = patternEmail.matcher(email.trim());
			if (!matcher.matches()) {
				return false;
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

}
