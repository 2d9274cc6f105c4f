/*
 * Reads a tagged project file into a ConfigModel of libraries, turns that model into assembler
 * config text, and uploads text over FTP. parseConfigModelFile scans the file line by line and
 * dispatches on tag prefixes, collecting per-library values until #LIBRARY_END turns them into a
 * ConfigLibrary. The getX lookup methods map tag values to enum constants. toSoapDeNovo writes one
 * global line and then one [LIB] block per library, pairing mate files through getMatePairFile.
 * uploadConfig writes the text to a temporary file and sends it with the FTP client held by an
 * open explorer view.
 */
package com.calvetro.config.views;

import com.calvetro.commons.model.FTPManager;
import com.calvetro.servercommons.views.FTPExplorer2;
import com.calvetro.utils.WorkspaceUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.ui.IViewPart;

public class ConfigUtils {

	/**
	 * The string labels are the exact values expected after the tags in the file; the lookup
	 * methods compare case-sensitively against them.
	 */
	public enum LibraryInputFormat {
		FASTA("FASTA"), FASTQ("FASTQ"), BAM("BAM");
		
		String fileFormat;
		private LibraryInputFormat(String fileFormat){
			this.fileFormat = fileFormat;
		}
		public String getFileFormat() {
			return fileFormat;
		}
	}
	public enum LibraryReadType {
		SHORT("SHORT"), LONG("LONG"), REFERENCE("REFERENCE");

		String readType;
		private LibraryReadType(String readType) {
			this.readType = readType;
		}
		public String getReadType() {
			return readType;
		}
	}
	/**
	 * The labels contain spaces, so a value such as "PAIR END SEPARATE" must match with spaces,
	 * not underscores.
	 */
	public enum LibraryLibraryFormat {
		SINGLE_END("SINGLE END"), PAIR_END_SEPARATE("PAIR END SEPARATE"), PAIR_END_INTERLEAVED(
				"PAIR END INTERLEAVED"), MATE_PAIR_SEPARATE("MATE PAIR SEPARATE"), MATE_PAIR_INTERLEAVED(
				"MATE PAIR INTERLEAVED");
		String libraryFormat;

		private LibraryLibraryFormat(String libraryFormat) {
			this.libraryFormat = libraryFormat;
		}
		public String getLibraryFormat() {
			return libraryFormat;
		}
	}
	public enum LibraryOrientation {
		FR("Forward/Reverse"), RF("Reverse/Forward");
		
		String orientation;
		private LibraryOrientation(String orientation){
			this.orientation = orientation;
		}
		public String getOrientation() {
			return orientation;
		}
	}
	
	// Config format
	public static String TAG_PROJECT_NAME = "#project_name=";
	// libs
	public static String TAG_LIBRARY_START = "#LIBRARY_START";
	public static String TAG_LIBRARY_END = "#LIBRARY_END";
	public static String TAG_LIBRARY_INPUT_FORMAT = "#input_format=";
	public static String TAG_LIBRARY_READ_TYPE = "#read_type=";
	public static String TAG_LIBRARY_FORMAT = "#library_format=";
	public static String TAG_LIBRARY_ORIENTATION = "#library_orientation=";
	public static String TAG_LIBRARY_INSERT_SIZE = "#insert_size=";
	public static String TAG_LIBRARY_INSERT_SIZE_STD_DEV = "#insert_size_std_dev=";
	public static String TAG_LIBRARY_MAX_READ_LEN = "#max_read_len=";
	public static String TAG_LIBRARY_AVG_INS = "#avg_ins=";
	public static String TAG_LIBRARY_REVERSE_SEQ = "#reverse_seq=";
	public static String TAG_LIBRARY_ASM_FLAGS = "#asm_flags=";
	public static String TAG_LIBRARY_RD_LEN_CUTOFF = "#rd_len_cutoff=";
	public static String TAG_LIBRARY_RANK = "#rank=";
	public static String TAG_LIBRARY_PAIR_NUM_CUTOFF = "#pair_num_cutoff=";
	public static String TAG_LIBRARY_MAP_LEN = "#map_len=";

	// Other
	public static String FILE_INACTIVE_PREFIX = "!";

	/**
	 * Parses a local file and prints the converted text; an IOException is only printed, not
	 * rethrown.
	 */
	public static void main(String[] args) {
		try {
			ConfigModel model = ConfigUtils.parseConfigModelFile("/home/exampleuser/Escritorio/soap.gprolib");
			System.out.println(ConfigUtils.toSoapDeNovo(model));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Calls equals on the constant's label, so a null key is accepted; any key other than "FASTA"
	 * or "BAM", null included, yields FASTQ.
	 */
	public static LibraryInputFormat getFileFormat(String key) {
		if (LibraryInputFormat.FASTA.getFileFormat().equals(key))
			return LibraryInputFormat.FASTA;
		else if (LibraryInputFormat.BAM.getFileFormat().equals(key))
			return LibraryInputFormat.BAM;
		else
			return LibraryInputFormat.FASTQ;
	}

	/**
	 * Calls equals on the key, so a null key, which getProjectConfigValue returns for malformed
	 * lines, throws NullPointerException. Any unmatched key falls back to REFERENCE, e.g. "short"
	 * gives REFERENCE.
	 */
	public static LibraryReadType getReadType(String key) {
		if (key.equals(LibraryReadType.SHORT.getReadType()))
			return LibraryReadType.SHORT;
		else if (key.equals(LibraryReadType.LONG.getReadType()))
			return LibraryReadType.LONG;
		else
			return LibraryReadType.REFERENCE;
	}

	/**
	 * Unmatched keys fall back to MATE_PAIR_INTERLEAVED; a null key throws NullPointerException.
	 */
	public static LibraryLibraryFormat getLibraryFormat(String key) {
		if (key.equals(LibraryLibraryFormat.SINGLE_END.getLibraryFormat()))
			return LibraryLibraryFormat.SINGLE_END;
		else if (key.equals(LibraryLibraryFormat.PAIR_END_SEPARATE.getLibraryFormat()))
			return LibraryLibraryFormat.PAIR_END_SEPARATE;
		else if (key.equals(LibraryLibraryFormat.PAIR_END_INTERLEAVED.getLibraryFormat()))
			return LibraryLibraryFormat.PAIR_END_INTERLEAVED;
		else if (key.equals(LibraryLibraryFormat.MATE_PAIR_SEPARATE.getLibraryFormat()))
			return LibraryLibraryFormat.MATE_PAIR_SEPARATE;
		else
			return LibraryLibraryFormat.MATE_PAIR_INTERLEAVED;
	}

	/**
	 * Only the exact label "Forward/Reverse" gives FR; every other non-null key gives RF.
	 */
	public static LibraryOrientation getOrientation(String key) {
		if (key.equals(LibraryOrientation.FR.getOrientation()))
			return LibraryOrientation.FR;
		else
			return LibraryOrientation.RF;
	}

	/**
	 * The #project_name= line must come before the first #LIBRARY_END, because configModel stays
	 * null until then and addLibrary would throw. Returns null when the file has no project name
	 * line.
	 */
	public static ConfigModel parseConfigModelFile(String fileConfigPath) throws IOException {
		ConfigModel configModel = null;
		BufferedReader reader = new BufferedReader(new FileReader(new File(fileConfigPath)));
		try {
			String line;
			LibraryInputFormat libraryInputFormat = null;
			LibraryReadType libraryReadType = null;
			LibraryLibraryFormat libraryFormat = null;
			LibraryOrientation libraryOrientation = null;
			List<String> libraryFiles = new ArrayList<String>();
			// -1 marks these numeric settings as unset, so they are only passed to the library
			// when a tag supplied them.
			int insertSize = -1;
			float insertSizeStdDev = -1;
			int maxReadLen = -1;
			String avgIns = null;
			// Defaults to "0"; only the exact value "1" turns reverse sequencing on.
			String reverseSequences = "0";
			String asmFlags = null;
			String rdLenCutoff = null;
			String rank = null;
			String pairNumCutoff = null;
			String mapLen = null;
			// Tags are tested as prefixes in this order. "#insert_size=" does not catch
			// "#insert_size_std_dev=" because the '=' position differs. Any line matching no tag,
			// blank lines included, is added as a library file path.
			while ((line = reader.readLine()) != null) {
				// Project name value
				if (line.startsWith(TAG_PROJECT_NAME)) {
					configModel = new ConfigModel(getProjectConfigValue(line));
				} else if (line.startsWith(TAG_LIBRARY_END)) {
					// Input format, read type and library format are not reset below, so a library
					// that omits those tags inherits the previous library's values.
					ConfigLibrary configLibrary = new ConfigLibrary(libraryFiles.toArray(new String[libraryFiles.size()]),
							libraryInputFormat, libraryReadType, libraryFormat);
					if(libraryOrientation != null)
						configLibrary.setLibraryOrientation(libraryOrientation);
					if(insertSize != -1)
						configLibrary.setInsertSize(insertSize);
					if(insertSizeStdDev != -1)
						configLibrary.setInsertSizeStdDev(insertSizeStdDev);
					if(maxReadLen != -1)
						configLibrary.setMaxReadLen(maxReadLen);
					if(avgIns != null)
						configLibrary.setAverageInsertSize(avgIns);
					if(reverseSequences.equals("1"))
						configLibrary.setReverseSequence(true);
					if(asmFlags != null)
						configLibrary.setAsmFlags(asmFlags);
					if(rdLenCutoff != null)
						configLibrary.setRdLenCutoff(rdLenCutoff);
					if(rank != null)
						configLibrary.setRank(rank);
					if(pairNumCutoff != null)
						configLibrary.setPairNumCutoff(pairNumCutoff);
					if(mapLen != null)
						configLibrary.setMapLen(mapLen);
					
					// Fails with NullPointerException if no project name line preceded this point.
					configModel.addLibrary(configLibrary);
					// Reset values
					libraryOrientation = null;
					insertSize = -1;
					insertSizeStdDev = -1;
					maxReadLen = -1;
					avgIns = null;
					reverseSequences = "0";
					asmFlags = null;
					rdLenCutoff = null;
					rank = null;
					pairNumCutoff = null;
					mapLen = null;
					
				} else if (line.startsWith(TAG_LIBRARY_START)) {
					// Only #LIBRARY_START clears the file list; without it, files from the
					// previous library would carry into the next one.
					libraryFiles = new ArrayList<String>();
				} else if (line.startsWith(TAG_LIBRARY_INPUT_FORMAT)) {
					libraryInputFormat = getFileFormat(getProjectConfigValue(line));
				} else if (line.startsWith(TAG_LIBRARY_READ_TYPE)) {
					libraryReadType = getReadType(getProjectConfigValue(line));
				} else if (line.startsWith(TAG_LIBRARY_FORMAT)) {
					libraryFormat = getLibraryFormat(getProjectConfigValue(line));
				} else if (line.startsWith(TAG_LIBRARY_ORIENTATION)) {
					libraryOrientation = getOrientation(getProjectConfigValue(line));
				} else if (line.startsWith(TAG_LIBRARY_INSERT_SIZE)) {
					// A missing or non-numeric value throws a runtime exception here, which stops
					// parsing after the finally block closes the reader.
					insertSize = Integer.parseInt(getProjectConfigValue(line));
				} else if (line.startsWith(TAG_LIBRARY_INSERT_SIZE_STD_DEV)) {
					insertSizeStdDev = Float.parseFloat(getProjectConfigValue(line));
				} else if (line.startsWith(TAG_LIBRARY_MAX_READ_LEN)) {
					maxReadLen = Integer.parseInt(getProjectConfigValue(line));
				} else if (line.startsWith(TAG_LIBRARY_AVG_INS)) {
					avgIns = getProjectConfigValue(line);
				} else if (line.startsWith(TAG_LIBRARY_REVERSE_SEQ)) {
					reverseSequences = getProjectConfigValue(line);
				} else if (line.startsWith(TAG_LIBRARY_ASM_FLAGS)) {
					asmFlags = getProjectConfigValue(line);
				} else if (line.startsWith(TAG_LIBRARY_RD_LEN_CUTOFF)) {
					rdLenCutoff = getProjectConfigValue(line);
				} else if (line.startsWith(TAG_LIBRARY_RANK)) {
					rank = getProjectConfigValue(line);
				} else if (line.startsWith(TAG_LIBRARY_PAIR_NUM_CUTOFF)) {
					pairNumCutoff = getProjectConfigValue(line);
				} else if (line.startsWith(TAG_LIBRARY_MAP_LEN)) {
					mapLen = getProjectConfigValue(line);
				} else
					libraryFiles.add(line);

			}
		} finally {
			reader.close();
		}
		return configModel;
	}

	/**
	 * Splits on '=' and returns the second part only when there are exactly two parts. "#rank=2"
	 * gives "2". "#asm_flags=" gives null, because split drops the trailing empty string. "#x=a=b"
	 * also gives null.
	 */
	public static String getProjectConfigValue(String configLine) {
		String value = null;
		if (configLine != null && configLine.contains("=")) {
			String[] parts = configLine.split("=");
			if (parts.length == 2)
				value = parts[1];
		}
		return value;
	}

	/**
	 * Returns the first other file of the same length that has exactly one position where '1' and
	 * '2' are swapped and no other differing character, so "a_1.fq" pairs with "a_2.fq" but not
	 * with "b_2.fq". Returns null if none match.
	 */
	public static String getMatePairFile(ConfigLibrary configLibrary, String fileMate1) {
		// Files are checked in library order and the first match wins. For "r1_1.fq", "r1_2.fq"
		// differs only at index 3, so the count is 1 and it is returned. "r2_2.fq" gives a count
		// of 2 and is skipped.
		for (String filename : configLibrary.getFiles()) {
			if(fileMate1.equals(filename)) continue;
			if(fileMate1.length() != filename.length()) continue;
			
			// The mate file differs from fileMate1 by exactly one swapped '1'/'2'
			int countNumberShifts = 0;
			for(int i = 0; i < fileMate1.length(); i++){
				if(fileMate1.charAt(i) == '1' && filename.charAt(i) == '2'){
					countNumberShifts++;
				}else if(fileMate1.charAt(i) == '2' && filename.charAt(i) == '1'){
					countNumberShifts++;
				}else if(fileMate1.charAt(i) != filename.charAt(i)){
					// Any other differing character means another pair, not the mate
					countNumberShifts = 0;
					break;
				}
			}
			if(countNumberShifts == 1)
				return filename;
		}
		return null;
	}

	/**
	 * Writes one global max_rd_len line, then a [LIB] header before each library's
	 * settings and file lines.
	 */
	public static String toSoapDeNovo(ConfigModel configModel) {
		StringBuilder builder = new StringBuilder();
		// Read max_rd_len value for all libraries
		String maxReadLen = getMaxReadLenthInAllLibraries(configModel);
		if (maxReadLen != null)
			builder.append("max_rd_len="+maxReadLen);
		builder.append("\n");

		for (ConfigLibrary configLibrary : configModel.getLibraries()) {
			builder.append("[LIB]");
			builder.append("\n");
			// Holds files already written as a second mate, so they are not emitted again when the
			// loop reaches them.
			ArrayList<String> listDonePairs = new ArrayList<String>();
			// Avg_ins
			if(configLibrary.getAverageInsertSize() != null) {
				builder.append("avg_ins="+configLibrary.getAverageInsertSize());
				builder.append("\n");
			}
			
			// Reverse_seq
			if(configLibrary.isReverseSequence()) {
				builder.append("reverse_seq="+1);
				builder.append("\n");
			} else {
				builder.append("reverse_seq="+0);
				builder.append("\n");
			}
			// asm_flags
			if(configLibrary.getAsmFlags() != null) {
				builder.append("asm_flags="+configLibrary.getAsmFlags());
				builder.append("\n");
			}
			// rd_len_cutoff
			if(configLibrary.getRdLenCutoff() != null) {
				builder.append("rd_len_cutoff="+configLibrary.getRdLenCutoff());
				builder.append("\n");
			}
			// rank
			if(configLibrary.getRank() != null) {
				builder.append("rank="+configLibrary.getRank());
				builder.append("\n");
			}
			// pair_num_cutoff
			if(configLibrary.getPairNumCutoff() != null) {
				builder.append("pair_num_cutoff="+configLibrary.getPairNumCutoff());
				builder.append("\n");
			}
			// map_len
			if(configLibrary.getMapLen() != null) {
				builder.append("map_len="+configLibrary.getMapLen());
				builder.append("\n");
			}
			
			// Get format (fasta, fastq, bam)
			String prefix = "q";
			if(configLibrary.getLibraryInputFormat().equals(LibraryInputFormat.FASTQ)) prefix = "q";
			else if(configLibrary.getLibraryInputFormat().equals(LibraryInputFormat.FASTA)) prefix = "f";
			else if(configLibrary.getLibraryInputFormat().equals(LibraryInputFormat.BAM)) prefix = "b";
			// Check if is pair
			boolean libraryIsPaired = false;
			// Every format other than SINGLE_END, interleaved formats included, goes through mate
			// pairing.
			if(!configLibrary.getLibraryLibraryFormat().equals(LibraryLibraryFormat.SINGLE_END))
				libraryIsPaired = true;
			
			// With files a_1.fq and a_2.fq, a_1.fq writes q1=a_1.fq and q2=a_2.fq, and a_2.fq is
			// then skipped as done. If a_2.fq is listed first, it becomes the q1 entry instead. A
			// paired-mode file with no mate writes nothing.
			for(String inputFile: configLibrary.getFiles()) {
				if(listDonePairs.contains(inputFile)) continue;
				if(libraryIsPaired) { // PAIR
					String inputFileMate2 = getMatePairFile(configLibrary, inputFile);
					if(inputFileMate2 != null) {
						listDonePairs.add(inputFileMate2);
						builder.append(prefix+"1="+inputFile);
						builder.append("\n");
						builder.append(prefix+"2="+inputFileMate2);
						builder.append("\n");
					}
				} else {
					builder.append(prefix+"="+inputFile);
					builder.append("\n");
				}
			}
		}

		return builder.toString();
	}

	/**
	 * Starts from 0, so an empty library list or only non-positive lengths give "0". Lengths of
	 * 100 and 150 give "150".
	 */
	public static String getMaxReadLenthInAllLibraries(ConfigModel configModel) {
		int maxValue = 0;
		for(ConfigLibrary configLibrary: configModel.getLibraries()) {
			int value = configLibrary.getMaxReadLen();
			if(value > maxValue)
				maxValue = value;
		}
		return String.valueOf(maxValue);
	}

	/**
	 * Inside the character class '|' is literal, so whitespace, '|', '(' and ')' each become '_'.
	 * "My (test)" becomes "My__test_".
	 */
	public static String sanitizeProjectName(String projectName) {
		return projectName.replaceAll("[\\s|\\(|\\)]", "_");
	}

	/**
	 * Writes contents to the JVM temp directory as the base name of outputPath plus ".gprolib",
	 * then uploads that file into outputPath's directory. "/data/proj/soap.cfg" is written as
	 * "<tmp>/soap.gprolib" and uploaded into "/data/proj/" under the name soap.gprolib. The
	 * temporary file is not deleted afterwards.
	 */
	public static void uploadConfig(String outputPath, String contents) throws IOException {
		String property = "java.io.tmpdir";
		String tempDir = System.getProperty(property);
		
		String downloadedFile = tempDir+"/"+FilenameUtils.getBaseName(outputPath)+".gprolib";
		System.out.println("temparary: "+downloadedFile);
		BufferedWriter writer = new BufferedWriter(new FileWriter(new File(downloadedFile)));
		try {
			writer.append(contents);
		} finally {
			writer.close();
		}
		
		System.out.println("upload path: "+FilenameUtils.getFullPath(outputPath));
		// The view is looked up by this id string, so the id must match the registered view; any
		// other type fails the cast below.
		IViewPart viewPart = WorkspaceUtils.findView("com.calvetro.servercommons.views.FTPExplorer2");
		// Uses the FTP client of the open FTPExplorer2 view. An upload failure throws an
		// IOException.
		FTPExplorer2 ftpExplorer = (FTPExplorer2) viewPart;
		
		// uploadFile2 reports failure as false, which becomes an IOException here;
		// NullProgressMonitor means no progress is shown.
		if(! FTPManager.uploadFile2(ftpExplorer.getFtpClient(), new File(downloadedFile), new NullProgressMonitor(), FilenameUtils.getFullPath(outputPath)))
			throw new IOException("Cannot upload file");
	}
}
