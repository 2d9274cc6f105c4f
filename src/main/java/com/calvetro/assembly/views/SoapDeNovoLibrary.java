/*
 * Holds the settings of one read library and renders them as a [LIB] section of a SOAPdenovo
 * config.txt. Callers fill the options and the file list through the setters. buildCommand, which
 * toString also uses, then writes each non-empty option as a commented key=value line, followed by
 * one line per input file. Consecutive file names that differ only by a 1 in the first and a 2 in
 * the second are written as a numbered pair. getFormatPrefix and filesArePaired are static so the
 * preview panel can apply the same pairing rules.
 */
package com.calvetro.assembly.views;

import com.calvetro.pipelinestools.utils.PipelineUtils;

import java.util.List;

import org.apache.commons.io.FilenameUtils;

public class SoapDeNovoLibrary {
    // [LIB] part of the SOAPDeNovo input config.txt file
    public static final int LIBRARY_TYPE_SAMPLE = 1;
    public static final int LIBRARY_TYPE_MATE = 2;
    /**
     * The constructor always overwrites this default, and any int other than LIBRARY_TYPE_SAMPLE
     * is rendered as a mate library.
     */
    private int libraryType = LIBRARY_TYPE_SAMPLE;

    /**
     * Input paths in the order they are written; this must be set before buildCommand, which
     * iterates it directly.
     */
    private List<String> listFiles;
    /**
     * Option values are kept as strings and copied verbatim; null or empty means the key is left
     * out of the output.
     */
    private String optionAverageInsertSize;
    /**
     * Unlike the string options, this is always written, as reverse_seq=1 or reverse_seq=0.
     */
    private boolean optionReverseSequence = false;
    private String optionAsmFlags;

    private String optionNumCuttoff;
    private String optionMapLen;
    private String optionRank;

    @Override
    public String toString() {
        return buildCommand();
    }

    public SoapDeNovoLibrary(int libraryType) {
        this.libraryType = libraryType;
    }



    public int getLibraryType() {
        return libraryType;
    }



    public List<String> getListFiles() {
        return listFiles;
    }


    public void setListFiles(List<String> listFiles) {
        this.listFiles = listFiles;
    }



    public String getOptionAverageInsertSize() {
        return optionAverageInsertSize;
    }



    public void setOptionAverageInsertSize(String optionAverageInsertSize) {
        this.optionAverageInsertSize = optionAverageInsertSize;
    }



    public boolean isOptionReverseSequence() {
        return optionReverseSequence;
    }



    public void setOptionReverseSequence(boolean optionReverseSequence) {
        this.optionReverseSequence = optionReverseSequence;
    }



    public String getOptionAsmFlags() {
        return optionAsmFlags;
    }



    /**
     * Keeps only the first character, so "3" and "31" both store "3"; an empty string throws
     * StringIndexOutOfBoundsException and null throws NullPointerException.
     */
    public void setOptionAsmFlags(String optionAsmFlags) {
        this.optionAsmFlags = String.valueOf(optionAsmFlags.charAt(0));
    }



    public String getOptionNumCuttoff() {
        return optionNumCuttoff;
    }



    public void setOptionNumCuttoff(String optionNumCuttoff) {
        this.optionNumCuttoff = optionNumCuttoff;
    }



    public String getOptionMapLen() {
        return optionMapLen;
    }



    public void setOptionMapLen(String optionMapLen) {
        this.optionMapLen = optionMapLen;
    }
    public static int getLibraryTypeSample() {
        return LIBRARY_TYPE_SAMPLE;
    }
    public static int getLibraryTypeMate() {
        return LIBRARY_TYPE_MATE;
    }

    /**
     * Appends the section in a fixed order: avg_ins, reverse_seq, asm_flags, the cutoff, map_len,
     * rank, then the files.
     */
    public String buildCommand() {
        StringBuilder builder = new StringBuilder();
        builder.append("[LIB]\n");

        if (optionAverageInsertSize != null && !optionAverageInsertSize.isEmpty()) {
            builder.append("#average insert size\n");
            builder.append("avg_ins=" + optionAverageInsertSize + "\n");
        }
        builder.append("#if sequence needs to be reversed\n");
        if (optionReverseSequence) {
            builder.append("reverse_seq=1\n");
        } else {
            builder.append("reverse_seq=0\n");
        }

        if (optionAsmFlags != null && !optionAsmFlags.isEmpty()) {
            builder.append("#in which part(s) the reads are used\n");
            builder.append("asm_flags=" + optionAsmFlags + "\n");
        }

        if (optionNumCuttoff != null && !optionNumCuttoff.isEmpty()) {
            // Sample libraries use the pair_num_cutoff key and every other type uses
            // Mate_num_cutoff, with the same value.
            if (libraryType == LIBRARY_TYPE_SAMPLE) {
                builder.append("# cutoff of pair number for a reliable connection (at least 3 for short insert size)\n");
                builder.append("pair_num_cutoff=" + optionNumCuttoff + "\n");
            } else {
                builder.append("# cutoff of Mate number for a reliable connection (at least 3 for short insert size)\n");
                builder.append("Mate_num_cutoff=" + optionNumCuttoff + "\n");
            }

        }
        if (optionMapLen != null && !optionMapLen.isEmpty()) {
            builder.append("#minimum aligned length to contigs for a reliable read location (at least 32 for short insert size)\n");
            builder.append("map_len=" + optionMapLen + "\n");
        }

        if (optionRank != null && !optionRank.isEmpty()) {
            builder.append("#which order the reads are used for scaffold assembly\n");
            builder.append("rank=" + optionRank + "\n");
        }

        if (libraryType == LIBRARY_TYPE_SAMPLE) {
            builder.append("#a pair of fastq file, read 1 file should always be followed by read 2 file\n");
        } else {
            builder.append("#a Mate of fastq file, read 1 file should always be followed by read 2 file\n");
        }


        // Walks the files with a look-ahead. When the current and next names pair up, both are
        // written as prefix1 and prefix2, and i advances an extra step so the second file is not
        // written again. Otherwise the file is written alone with no digit, so [a_1.fq, a_2.fq,
        // b.fa] gives q1=, q2=, then f=.
        for (int i = 0; i < listFiles.size(); i++) {
            String file1 = listFiles.get(i);
            // A pair's prefix comes from its first file only.
            String formatPrefix = getFormatPrefix(file1);
            if(i < listFiles.size() -1) {
                String file2 = listFiles.get(i+1);
                if(filesArePaired(file1, file2)) {
                    builder.append(formatPrefix + "1=" + PipelineUtils.sanitizeFilePath(file1) +"\n");
                    builder.append(formatPrefix + "2=" + PipelineUtils.sanitizeFilePath(file2) +"\n");
                    i++;
                }else {
                    builder.append(formatPrefix + "=" + PipelineUtils.sanitizeFilePath(file1) +"\n");
                }
            }else {  //last file without pair
                builder.append(formatPrefix + "=" + PipelineUtils.sanitizeFilePath(file1) +"\n");
            }
        }
        return builder.toString();
    }

    /**
     * Compares the extension case-insensitively: fastq and fq map to q, fasta, fa, fna and faa map
     * to f, and bam maps to b. Anything else falls back to q, including reads.fq.gz, whose
     * extension is gz.
     */
    public static String getFormatPrefix(String file) {
        String extension = FilenameUtils.getExtension(file);
        if(extension.equalsIgnoreCase("fastq") || extension.equalsIgnoreCase("fq")) {
            return "q";
        }else if(extension.equalsIgnoreCase("fasta") || extension.equalsIgnoreCase("fa") || extension.equalsIgnoreCase("fna") || extension.equalsIgnoreCase("faa")) {
            return "f";
        }else if(extension.equalsIgnoreCase("bam")) {
            return "b";

        }
        return "q";
    }

    /**
     * Two names pair only if they have equal length and differ in exactly one character, where the
     * first has '1' and the second '2'. Matching positions can never pass the test, so the loop in
     * effect checks only the differing one. Thus s_R1.fq, s_R2.fq is a pair, but s_R2.fq, s_R1.fq
     * and s_R1.fq, s_R3.fq are not.
     */
    public static boolean filesArePaired(String file1, String file2) {
        if(countDifferentChars(file1, file2) == 1) {   //only one char is different
            for (int i = 0; i < file1.length(); i++) {
                if(file1.charAt(i) == '1' && file2.charAt(i) == '2') {
                    return true;
                }
            }
        }
        return false;
    }
    //return -1 if length of strings are not exactly same
    public static int countDifferentChars(String file1, String file2) {
        int countDiff = 0;
        if(file1.length() == file2.length()) {
            for (int i = 0; i < file1.length(); i++) {
                if(file1.charAt(i) != file2.charAt(i)) {
                    countDiff++;
                }
            }
        }else {
            countDiff = -1;
        }
        return countDiff;
    }



    public String getOptionRank() {
        return optionRank;
    }



    public void setOptionRank(String optionRank) {
        this.optionRank = optionRank;
    }
}
