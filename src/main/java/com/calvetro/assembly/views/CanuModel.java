/*
 * Holds one set of assembler options as strings. Its static constants are also the exact labels
 * shown in CanuComposite's combos and compared there with equals. The constructor checks file type
 * and operation against those constants, but the setters and the directory, prefix and error-rate
 * fields accept any value, including null.
 */
package com.calvetro.assembly.views;

public class CanuModel {
	
	private String filePath;
	private String genomeSize;
	public static final String TYPE_PACBIO_RAW = "Pacbio raw";
	public static String TYPE_PACBIO_CORRECTED = "Pacbio corrected";
	public static String TYPE_NANOPORE_RAW = "Nanopore raw";
	public static String TYPE_NANOPORE_CORRECTED = "Nanopore corrected";
	
	public static String OPERATION_ALL = "All (Correct + trimming + assemble)";
	public static String OPERATION_CORRECT = "Correct";
	public static String OPERATION_TRIM = "Trimming";
	public static String OPERATION_ASSEMBLE = "Assemble";
	
	private String fileType;
	private String operation;
	
	private String directory = null;
	private String prefix = null;
	private String errorRate = null;
	
	/**
	 * Non-static inner exceptions, so each instance needs an enclosing CanuModel, which the
	 * constructor supplies implicitly.
	 */
	public class CanuFileTypeException extends Exception {
		public CanuFileTypeException(String msg) {
			super(msg);
		}
	}
	
	public class CanuOperationException extends Exception {
		public CanuOperationException(String msg) {
			super(msg);
		}
	}
	
	/**
	 * Fields are assigned before the checks, but a rejected object never reaches the caller
	 * because the constructor throws. A null fileType or operation throws NullPointerException
	 * from equals, and the file type is checked before the operation.
	 */
	public CanuModel(String filePath, String genomeSize, String fileType, String operation) throws CanuFileTypeException, CanuOperationException {
		this.filePath = filePath;
		this.genomeSize = genomeSize;
		this.fileType = fileType;
		this.operation = operation;
		
		if (!fileType.equals(TYPE_NANOPORE_CORRECTED) && !fileType.equals(TYPE_NANOPORE_RAW) &&
				!fileType.equals(TYPE_PACBIO_CORRECTED) && !fileType.equals(TYPE_PACBIO_RAW))
			throw new CanuFileTypeException("Invalid file type: " + fileType);
		if (!operation.equals(OPERATION_ALL) && !operation.equals(OPERATION_ASSEMBLE) &&
				!operation.equals(OPERATION_CORRECT) && !operation.equals(OPERATION_TRIM))
			throw new CanuOperationException("Invalid operation: " + operation);
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getGenomeSize() {
		return genomeSize;
	}

	public void setGenomeSize(String genomeSize) {
		this.genomeSize = genomeSize;
	}

	public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public String getDirectory() {
		return directory;
	}

	public void setDirectory(String directory) {
		this.directory = directory;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getErrorRate() {
		return errorRate;
	}

	public void setErrorRate(String errorRate) {
		this.errorRate = errorRate;
	}

}
