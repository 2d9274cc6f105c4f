/*
 * Names the InterProScan applications, each with a numeric code, a display label and a lower-case
 * name. The codes follow declaration order from 0 to 14, and the first fourteen names match
 * InterproRestLauncher.PROGRAMS in the same order.
 */
package com.calvetro.piplinestools.model.pipeline;

public enum InterproPrograms {
	BLASTPRODOM		( 0, "BlastProDom", "blastprodom"),
	FPRINTSCAN		( 1, "FPrintScan", "fprintscan"),
	HMMPIR			( 2, "HMMPIR", "hmmpir"),
	HMMPFAM			( 3, "HMMPfam", "hmmpfam" ),
	HMMSMART		( 4, "HMMSmart", "hmmsmart" ),
	HMMTIGR			( 5, "HMMTigr", "hmmtigr" ),
	PROFILESCAN		( 6, "ProfileScan", "profilescan" ),
	HAMAP			( 7, "HAMAP", "hamap" ),
	PATTERNSCAN		( 8, "PatternScan", "patternscan" ),
	SUPERFAMILY		( 9, "SuperFamily", "superfamily" ),
	SIGNALPHMM		( 10, "SignalPHMM", "signalp" ),
	TMHMM			( 11, "TMHMM", "tmhmm" ),
	HMMPANTHER		( 12, "HMMPanther", "hmmpanther" ),
	GENE3D			( 13, "Gene3D", "gene3d" ),
	/**
	 * ALL carries the name "all", which has no entry in PROGRAMS.
	 */
	ALL				( 14, "All", "all" );
	
	private int code;
	private String label;
	private String realName;
	
	InterproPrograms( int code, String label, String realName) {
		this.code = code;
		this.label = label;
		this.realName = realName;
	}

	public int getCode() {
		return code;
	}

	public String getLabel() {
		return label;
	}

	public String getRealName() {
		return realName;
	}	
	
	
}
