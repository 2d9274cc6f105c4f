/*
 * Holds one library entry: its input format, read type, library format, optional orientation,
 * numeric and text parameters, and a list of data file paths. It renders these as tagged text
 * lines using the tag constants imported from ConfigUtils. The constructor fixes the three format
 * values and the first files, addFiles and deleteFiles then edit the list, and setters fill the
 * optional parameters. toString gives a full block between start and end tags with the files last,
 * while getLibraryParamsAsString gives only the parameter lines. The is* predicates classify the
 * entry from its enum values.
 */
package com.calvetro.config.views;

import static com.calvetro.config.views.ConfigUtils.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ConfigLibrary {

	private LibraryInputFormat libraryInputFormat;
	private LibraryReadType libraryReadType;
	private LibraryLibraryFormat libraryFormat;	
	/**
	 * Stays null until setLibraryOrientation is called; while null, no orientation line is
	 * written, and getOrientationShortCode cannot be used.
	 */
	private LibraryOrientation libraryOrientation = null;
	private List<String> libraryFiles;
	/**
	 * The value -1 marks insertSize, insertSizeStdDev and maxReadLen as unset, and both renderers
	 * skip a field holding it, so a real value of -1 can never be written out.
	 */
	private int insertSize = -1;
	private float insertSizeStdDev = -1;
	private int maxReadLen = -1;
	/**
	 * Like the String fields below, null means unset and the field is left out of the rendered
	 * text.
	 */
	private String averageInsertSize;
	/**
	 * Written only when true, as the value "1"; false produces no line at all.
	 */
	private boolean reverseSequence = false;
	private String asmFlags = null;
	private String rdLenCutoff = null;
	private String rank = null;
	private String pairNumCutoff = null;
	private String mapLen = null; 	
	
	public ConfigLibrary(String[] arrayFiles, LibraryInputFormat libraryInputFormat, LibraryReadType libraryReadType,
			LibraryLibraryFormat libraryFormat) {
		// The field has no initializer, so the list is created here. Files are copied in the given
		// order with duplicates kept and no sorting, unlike addFiles; arrayFiles must be non-null
		// because it is iterated directly.
		if(libraryFiles == null){
			libraryFiles = new ArrayList<String>();
		}
		for (String lib: arrayFiles) {
			libraryFiles.add(lib);
		}
		this.libraryInputFormat = libraryInputFormat;
		this.libraryReadType = libraryReadType;
		this.libraryFormat = libraryFormat;
	}
	
	/**
	 * Adds only names not already present, so repeated adds never create duplicates.
	 */
	public void addFiles(String[] arrayNewFiles){
		if(libraryFiles == null){
			libraryFiles = new ArrayList<String>();
		}
		if(arrayNewFiles != null && arrayNewFiles.length > 0){
			for(String nf: arrayNewFiles){
				if (!libraryFiles.contains(nf)){
					libraryFiles.add(nf);
				}
			}
			// Sorting the whole list drops the constructor's order as soon as anything is added:
			// ["b","a"] plus ["c","a"] becomes ["a","b","c"].
			Collections.sort(libraryFiles);
		} else {
			// A null or empty array leaves the list, including its order, untouched.
			return;
		}
	}
	
	/**
	 * If the list was never created, an empty one is made and nothing is removed.
	 */
	public void deleteFiles(String[] arrayDeleteFiles){
		if(libraryFiles == null){
			libraryFiles = new ArrayList<String>();
			return;
		}
		if(arrayDeleteFiles != null && arrayDeleteFiles.length > 0){
			for(String df: arrayDeleteFiles){
				if (libraryFiles.contains(df)){
					// remove(Object) drops only the first equal entry, so a duplicate kept by the
					// constructor survives one delete: ["a","a"] minus ["a"] leaves ["a"]. Names
					// that are not in the list are ignored.
					libraryFiles.remove(df);
				}
			}
		} else {
			return;
		}
	}
	
	public int getFileCount(){
		if(libraryFiles == null){
			return 0;
		} 
		return libraryFiles.size();
	}

	/**
	 * Returns the live list, not a copy, so a caller's edits change this library and its rendered
	 * text.
	 */
	public List<String> getFiles() {
		return libraryFiles;
	}

	public LibraryInputFormat getLibraryInputFormat() {
		return libraryInputFormat;
	}

	public LibraryReadType getLibraryReadType() {
		return libraryReadType;
	}

	public LibraryLibraryFormat getLibraryLibraryFormat() {
		return libraryFormat;
	}

	public LibraryOrientation getLibraryOrientation() {
		return libraryOrientation;
	}

	public void setLibraryOrientation(LibraryOrientation libraryOrientation) {
		this.libraryOrientation = libraryOrientation;
	}

	@Override
	public String toString() {
		// Output order is fixed: start tag, each set parameter as tag plus value on its own line,
		// every file path, then the end tag. Each of the three format fields is checked for null
		// before it is used.
		StringBuilder builder = new StringBuilder();
		builder.append(TAG_LIBRARY_START);			
		builder.append("\n");
		if (libraryInputFormat != null){
			builder.append(TAG_LIBRARY_INPUT_FORMAT + libraryInputFormat.getFileFormat());
			builder.append("\n");
		}
		if (libraryReadType != null){
			builder.append(TAG_LIBRARY_READ_TYPE + libraryReadType.getReadType());  
			builder.append("\n");
		}
		if (libraryFormat != null){			
			builder.append(TAG_LIBRARY_FORMAT + libraryFormat.getLibraryFormat());
			builder.append("\n");
		}
		if (libraryOrientation != null){			
			builder.append(TAG_LIBRARY_ORIENTATION + libraryOrientation.getOrientation());
			builder.append("\n");
		}
		if (insertSize != -1){			
			builder.append(TAG_LIBRARY_INSERT_SIZE + String.valueOf(insertSize));
			builder.append("\n");
		}
		if (insertSizeStdDev != -1){			
			builder.append(TAG_LIBRARY_INSERT_SIZE_STD_DEV + String.valueOf(insertSizeStdDev));
			builder.append("\n");
		}
		if (maxReadLen != -1){			
			builder.append(TAG_LIBRARY_MAX_READ_LEN + String.valueOf(maxReadLen));
			builder.append("\n");
		}
		if (averageInsertSize != null){			
			builder.append(TAG_LIBRARY_AVG_INS + String.valueOf(averageInsertSize));
			builder.append("\n");
		}
		if (reverseSequence){			
			builder.append(TAG_LIBRARY_REVERSE_SEQ + String.valueOf("1"));
			builder.append("\n");
		}
		if (asmFlags != null){			
			builder.append(TAG_LIBRARY_ASM_FLAGS + String.valueOf(asmFlags));
			builder.append("\n");
		}
		if (rdLenCutoff != null){			
			builder.append(TAG_LIBRARY_RD_LEN_CUTOFF + String.valueOf(rdLenCutoff));
			builder.append("\n");
		}
		if (rank != null){			
			builder.append(TAG_LIBRARY_RANK + String.valueOf(rank));
			builder.append("\n");
		}
		if (pairNumCutoff != null){			
			builder.append(TAG_LIBRARY_PAIR_NUM_CUTOFF + String.valueOf(pairNumCutoff));
			builder.append("\n");
		}
		if (mapLen != null){			
			builder.append(TAG_LIBRARY_MAP_LEN + String.valueOf(mapLen));
			builder.append("\n");
		}
		// File lines follow all parameter lines, one per path, in the list's current order.
		for (String lf: libraryFiles) {
			builder.append(lf);
			builder.append("\n");
		}
		builder.append(TAG_LIBRARY_END);
		builder.append("\n");
		return builder.toString();
	}

	/**
	 * Emits the same parameter lines in the same order as toString, without the start and end tags
	 * or the file paths. Unlike toString, it writes the input format unconditionally, so
	 * libraryInputFormat must be non-null.
	 */
	public String getLibraryParamsAsString() {
		StringBuilder builder = new StringBuilder();
		builder.append(TAG_LIBRARY_INPUT_FORMAT + libraryInputFormat.getFileFormat());
		builder.append("\n");
		if (libraryReadType != null){
			builder.append(TAG_LIBRARY_READ_TYPE + libraryReadType.getReadType());  
			builder.append("\n");
		}
		if (libraryFormat != null){			
			builder.append(TAG_LIBRARY_FORMAT + libraryFormat.getLibraryFormat());
			builder.append("\n");
		}
		if (libraryOrientation != null){			
			builder.append(TAG_LIBRARY_ORIENTATION + libraryOrientation.getOrientation());
			builder.append("\n");
		}
		if (insertSize != -1){			
			builder.append(TAG_LIBRARY_INSERT_SIZE + String.valueOf(insertSize));
			builder.append("\n");
		}
		if (insertSizeStdDev != -1){			
			builder.append(TAG_LIBRARY_INSERT_SIZE_STD_DEV + String.valueOf(insertSizeStdDev));
			builder.append("\n");
		}
		if (maxReadLen != -1){			
			builder.append(TAG_LIBRARY_MAX_READ_LEN + String.valueOf(maxReadLen));
			builder.append("\n");
		}
		if (averageInsertSize != null){			
			builder.append(TAG_LIBRARY_AVG_INS + String.valueOf(averageInsertSize));
			builder.append("\n");
		}
		if (reverseSequence){			
			builder.append(TAG_LIBRARY_REVERSE_SEQ + String.valueOf("1"));
			builder.append("\n");
		}
		if (asmFlags != null){			
			builder.append(TAG_LIBRARY_ASM_FLAGS + String.valueOf(asmFlags));
			builder.append("\n");
		}
		if (rdLenCutoff != null){			
			builder.append(TAG_LIBRARY_RD_LEN_CUTOFF + String.valueOf(rdLenCutoff));
			builder.append("\n");
		}
		if (rank != null){			
			builder.append(TAG_LIBRARY_RANK + String.valueOf(rank));
			builder.append("\n");
		}
		if (pairNumCutoff != null){			
			builder.append(TAG_LIBRARY_PAIR_NUM_CUTOFF + String.valueOf(pairNumCutoff));
			builder.append("\n");
		}
		if (mapLen != null){			
			builder.append(TAG_LIBRARY_MAP_LEN + String.valueOf(mapLen));
			builder.append("\n");
		}		
		return builder.toString();
	}

		
	public int getInsertSize() {
		return insertSize;
	}

	public void setInsertSize(int insertSize) {
		this.insertSize = insertSize;
	}

	public float getInsertSizeStdDev() {
		return insertSizeStdDev;
	}

	public void setInsertSizeStdDev(float insertSizeStdDev) {
		this.insertSizeStdDev = insertSizeStdDev;
	}

	public int getMaxReadLen() {
		return maxReadLen;
	}

	public void setMaxReadLen(int maxReadLen) {
		this.maxReadLen = maxReadLen;
	}

	public String getAverageInsertSize() {
		return averageInsertSize;
	}

	public void setAverageInsertSize(String averageInsertSize) {
		this.averageInsertSize = averageInsertSize;
	}

	public boolean isReverseSequence() {
		return reverseSequence;
	}

	public void setReverseSequence(boolean reverseSequence) {
		this.reverseSequence = reverseSequence;
	}

	public String getAsmFlags() {
		return asmFlags;
	}

	public void setAsmFlags(String asmFlags) {
		this.asmFlags = asmFlags;
	}

	public String getRdLenCutoff() {
		return rdLenCutoff;
	}

	public void setRdLenCutoff(String rdLenCutoff) {
		this.rdLenCutoff = rdLenCutoff;
	}

	public String getRank() {
		return rank;
	}

	public void setRank(String rank) {
		this.rank = rank;
	}

	public String getPairNumCutoff() {
		return pairNumCutoff;
	}

	public void setPairNumCutoff(String pairNumCutoff) {
		this.pairNumCutoff = pairNumCutoff;
	}

	public String getMapLen() {
		return mapLen;
	}

	public void setMapLen(String mapLen) {
		this.mapLen = mapLen;
	}
		
	/**
	 * Each predicate calls equals on its field, so it throws NullPointerException when that format
	 * or type is null.
	 */
	public boolean isFasta(){
		return libraryInputFormat.equals(LibraryInputFormat.FASTA);
	}
	
	public boolean isFastq(){
		return libraryInputFormat.equals(LibraryInputFormat.FASTQ);
	}
	
	public boolean isBam(){
		return libraryInputFormat.equals(LibraryInputFormat.BAM);
	}
	
	public boolean isSingleEnd(){
		return libraryFormat.equals(LibraryLibraryFormat.SINGLE_END);
	}

	public boolean isPairedEnd(){
		// Counts both interleaved and separate layouts. isInterleaved and isSeparated cut across
		// pair-end and mate-pair, so MATE_PAIR_SEPARATE makes both isMatePair and isSeparated
		// true.
		return libraryFormat.equals(LibraryLibraryFormat.PAIR_END_INTERLEAVED) || libraryFormat.equals(LibraryLibraryFormat.PAIR_END_SEPARATE);
	}

	public boolean isMatePair(){
		return libraryFormat.equals(LibraryLibraryFormat.MATE_PAIR_INTERLEAVED) || libraryFormat.equals(LibraryLibraryFormat.MATE_PAIR_SEPARATE);
	}

	public boolean isShort(){
		return libraryReadType.equals(LibraryReadType.SHORT);
	}

	public boolean isLong(){
		return libraryReadType.equals(LibraryReadType.LONG);
	}

	public boolean isReference(){
		return libraryReadType.equals(LibraryReadType.REFERENCE);
	}

	public boolean isInterleaved(){
		return libraryFormat.equals(LibraryLibraryFormat.PAIR_END_INTERLEAVED) || libraryFormat.equals(LibraryLibraryFormat.MATE_PAIR_INTERLEAVED);
	}

	public boolean isSeparated(){
		return libraryFormat.equals(LibraryLibraryFormat.PAIR_END_SEPARATE) || libraryFormat.equals(LibraryLibraryFormat.MATE_PAIR_SEPARATE);
	}
	
	/**
	 * FR maps to "fr" and RF to "rf", and any other orientation falls back to "fr". A null
	 * orientation throws, since equals is called on it.
	 */
	public String getOrientationShortCode() {
		if(libraryOrientation.equals(LibraryOrientation.FR)){
			return "fr";
		} else if(libraryOrientation.equals(LibraryOrientation.RF)){
			return "rf";
		}
		return "fr";
	}
	
	/**
	 * Calls every predicate, so all three format fields must be set; the results go to standard
	 * output.
	 */
	public void printInfo(){
		System.out.println("Is fasta: " + String.valueOf(isFasta()));
		System.out.println("Is fastq: " + String.valueOf(isFastq()));
		System.out.println("Is bam: " + String.valueOf(isBam()));
		System.out.println("Is single-end: " + String.valueOf(isSingleEnd()));
		System.out.println("Is paired-end: " + String.valueOf(isPairedEnd()));
		System.out.println("Is mate-pair: " + String.valueOf(isMatePair()));
		System.out.println("Is short: " + String.valueOf(isShort()));
		System.out.println("Is long: " + String.valueOf(isLong()));
		System.out.println("Is reference: " + String.valueOf(isReference()));
		System.out.println("Is interleaved: " + String.valueOf(isInterleaved()));
		System.out.println("Is separated: " + String.valueOf(isSeparated()));
	}
}
