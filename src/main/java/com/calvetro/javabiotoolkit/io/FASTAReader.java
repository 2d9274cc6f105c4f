package com.calvetro.javabiotoolkit.io;

import com.calvetro.javabiotoolkit.exceptions.FastaReaderNotParsedException;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Indexes a FASTA file: for each record it keeps the header text and where the sequence data lies
 * in the file, so callers can copy the sequence bytes straight from the file. Only a '>' at the
 * start of a line opens a record; anything before the first header is ignored.
 */
public class FASTAReader {

	/**
	 * One record: the header without '>' and the byte range of its sequence, from the byte after
	 * the header line up to the next header or the end of the file (line breaks included).
	 */
	public static class FASTAFileRecord {

		private final StringBuilder descriptionSB;
		private final long sequenceOffset;
		private long sequenceBytes;

		FASTAFileRecord(String description, long sequenceOffset) {
			this.descriptionSB = new StringBuilder(description);
			this.sequenceOffset = sequenceOffset;
		}

		public StringBuilder getDescriptionSB() {
			return descriptionSB;
		}

		public long sequenceOffset() {
			return sequenceOffset;
		}

		public long sequenceBytes() {
			return sequenceBytes;
		}
	}

	private final File file;
	private List<FASTAFileRecord> fastaRecords;

	public FASTAReader(File file) {
		this.file = file;
	}

	/**
	 * Reads the whole file once and records every header and its sequence range.
	 */
	public void parse() throws IOException {
		List<FASTAFileRecord> records = new ArrayList<FASTAFileRecord>();
		InputStream in = new BufferedInputStream(new FileInputStream(file));
		try {
			ByteArrayOutputStream header = new ByteArrayOutputStream();
			FASTAFileRecord current = null;
			boolean lineStart = true;
			boolean inHeader = false;
			long position = 0;
			int b;
			while ((b = in.read()) != -1) {
				if (inHeader) {
					if (b == '\n') {
						inHeader = false;
						current = new FASTAFileRecord(headerText(header), position + 1);
						records.add(current);
					} else {
						header.write(b);
					}
				} else if (lineStart && b == '>') {
					if (current != null) {
						current.sequenceBytes = position - current.sequenceOffset;
					}
					inHeader = true;
					header.reset();
				}
				lineStart = (b == '\n');
				position++;
			}
			if (inHeader) {
				// The last header has no line break, so its sequence is empty.
				current = new FASTAFileRecord(headerText(header), position);
				records.add(current);
			}
			if (current != null) {
				current.sequenceBytes = position - current.sequenceOffset;
			}
		} finally {
			in.close();
		}
		fastaRecords = records;
	}

	/**
	 * The header line without '>' and without a trailing '\r'.
	 */
	private static String headerText(ByteArrayOutputStream header) {
		String text = new String(header.toByteArray(), StandardCharsets.UTF_8);
		if (text.endsWith("\r")) {
			text = text.substring(0, text.length() - 1);
		}
		return text;
	}

	/**
	 * The records in file order.
	 * 
	 * @throws FastaReaderNotParsedException when parse() has not run yet
	 */
	public List<FASTAFileRecord> getFastaRecords() throws FastaReaderNotParsedException {
		if (fastaRecords == null) {
			throw new FastaReaderNotParsedException("FASTA file not parsed yet: " + file);
		}
		return fastaRecords;
	}
}
