package com.calvetro.utils;

import java.util.Collection;

/**
 * String helpers shared by the tool panels.
 */
public class StringUtils {

	/**
	 * Joins the items with the separator between each pair, e.g. "-q 20 --trim" for the items
	 * "-q", "20", "--trim" and a single space.
	 */
	public static String join(Collection<String> items, String separator) {
		return String.join(separator, items);
	}
}
