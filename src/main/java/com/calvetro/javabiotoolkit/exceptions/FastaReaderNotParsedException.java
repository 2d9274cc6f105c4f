package com.calvetro.javabiotoolkit.exceptions;

/**
 * Thrown when the records of a FASTAReader are asked for before parse() has run. It is not an
 * IOException, so callers can catch it separately.
 */
public class FastaReaderNotParsedException extends Exception {

	private static final long serialVersionUID = 1L;

	public FastaReaderNotParsedException(String message) {
		super(message);
	}
}
