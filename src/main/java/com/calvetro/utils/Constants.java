/*
 * Holds the fixed strings shared across the pipeline client: the module name and version, the two
 * text forms of the demo-mode flag, and the server-side commands, scripts and folders that tool
 * panels write into the shell scripts they upload. Bare names such as "bowtie2" rely on the
 * server's PATH to be found. Values starting with "/" are absolute server paths. Values built from
 * SCRIPTS point into the pipeline's own script folder. None of these is read from settings, so
 * moving a tool on the server means editing its value here.
 */
package com.calvetro.utils;

/**
 * Names of the application and of the programs that the pipeline server runs. Every PIPELINE_*
 * value is a server-side command name, script or folder that the panels paste into their scripts.
 */
public class Constants {

	public static final String MODULE_NAME = "Pipelines";
	public static final String APP_VERSION = "1.0.0";
	/**
	 * The demo-mode flag is held as the strings "true" and "false", not as booleans.
	 */
	public static final String DEMO_MODE_TRUE = "true";
	public static final String DEMO_MODE_FALSE = "false";

	/** Folder of the pipeline's own scripts on the server. */
	private static final String SCRIPTS = "/home/gpro/scripts/";

	// Preprocessing
	public static final String PIPELINE_FASTQC_PATH = "fastqc";
	/**
	 * Every preprocessing value in this group is a bare command or script name with no folder, so
	 * the server's PATH must contain it.
	 */
	public static final String PIPELINE_CUTADAPT_PATH = "cutadapt";
	public static final String PIPELINE_PRINSEQ_PATH = "prinseq-lite.pl";
	public static final String PIPELINE_TRIMMOMATIC = "trimmomatic";
	public static final String PIPELINE_FASTQ_COLLAPSER = "fastq-collapser";
	public static final String PIPELINE_FASTQ_CSV_TRIMMER = "fastq-csv-trimmer";
	public static final String PIPELINE_FASTQ_INTERSECT = "fastq-intersect";
	public static final String PIPELINE_FASTQ_MID_CLEANER = "fastq-mid-cleaner";
	public static final String PIPELINE_PLATANUS_INTERNAL_TRIM = "platanus_internal_trim";
	public static final String PIPELINE_PREPROCESSING_CSFASTA_TO_FASTQ_EXE = "csfasta_to_fastq";
	public static final String PIPELINE_PREPROCESSING_FASTAQUAL_TO_FASTQ_EXE = "fastaqual_to_fastq";
	/**
	 * The .pl and .sh entries keep their extension, and the extension is part of the command name
	 * the server looks up.
	 */
	public static final String PIPELINE_FASXTOOLKIT_FASTA_CLIPPING_HISTOGRAM_EXE = "fasta_clipping_histogram.pl";
	public static final String PIPELINE_FASXTOOLKIT_FASTA_FORMATTER_EXE = "fasta_formatter";
	public static final String PIPELINE_FASXTOOLKIT_FASTA_NUCLEOTIDES_CHANGER_EXE = "fasta_nucleotide_changer";
	public static final String PIPELINE_FASXTOOLKIT_FASTQ_QUALITY_CHART_EXE = "fastq_quality_boxplot_graph.sh";
	public static final String PIPELINE_FASXTOOLKIT_FASTQ_QUALITY_FILTER_EXE = "fastq_quality_filter";
	public static final String PIPELINE_FASXTOOLKIT_FASTQ_TO_FASTA_EXE = "fastq_to_fasta";
	public static final String PIPELINE_FASXTOOLKIT_FASTX_ARTIFACTS_FILTER_EXE = "fastx_artifacts_filter";
	public static final String PIPELINE_FASXTOOLKIT_FASTX_BARCODE_SPLITTER_EXE = "fastx_barcode_splitter.pl";
	public static final String PIPELINE_FASXTOOLKIT_FASTX_CLIPPER_EXE = "fastx_clipper";
	public static final String PIPELINE_FASXTOOLKIT_FASTX_COLLAPSER_EXE = "fastx_collapser";
	public static final String PIPELINE_FASXTOOLKIT_FASTX_NUCLEOTIDE_DISTRIBUTION_EXE = "fastx_nucleotide_distribution_graph.sh";
	public static final String PIPELINE_FASXTOOLKIT_FASTX_RENAMER_EXE = "fastx_renamer";
	public static final String PIPELINE_FASXTOOLKIT_FASTX_REVERSE_COMPLEMENT_EXE = "fastx_reverse_complement";
	public static final String PIPELINE_FASXTOOLKIT_FASTX_STATISTICS_EXE = "fastx_quality_stats";
	public static final String PIPELINE_FASXTOOLKIT_FASTX_TRIMMER_EXE = "fastx_trimmer";

	// Assembly, gap filling and scaffolding
	public static final String PIPELINE_BOWTIE2_EXE = "bowtie2";
	public static final String PIPELINE_BWA_EXE = "bwa";
	public static final String PIPELINE_CANU_EXE = "canu";
	public static final String PIPELINE_SPADES_EXE = "spades.py";
	/**
	 * The SOAPdenovo builds differ by their largest k-mer: the assembly tests expect a K of 31 to
	 * run SOAPdenovo-63mer and a K of 25 to run SOAPdenovo-Trans-31kmer.
	 */
	public static final String PIPELINE_SOAP_63_EXE = "SOAPdenovo-63mer";
	public static final String PIPELINE_SOAP_127_EXE = "SOAPdenovo-127mer";
	public static final String PIPELINE_SOAP_TRANS_31_EXE = "SOAPdenovo-Trans-31kmer";
	public static final String PIPELINE_SOAP_TRANS_127_EXE = "SOAPdenovo-Trans-127mer";
	public static final String PIPELINE_VELVETH_PATH = "velveth";
	public static final String PIPELINE_VELVETG_PATH = "velvetg";
	/**
	 * Unlike the other assembly entries this is an absolute script path. The assembly test expects
	 * the Oases panel to run it as "python /usr/local/oases/scripts/oases_pipeline.py".
	 */
	public static final String PIPELINE_OASES_PIPELINE_PATH = "/usr/local/oases/scripts/oases_pipeline.py";
	public static final String PIPELINE_GAPCLOSER_EXE = "GapCloser";
	public static final String PIPELINE_BESST_EXE = "runBESST";
	public static final String PIPELINE_PICARD_EXE = "picard";
	public static final String PIPELINE_OPERALG_EXE = "OPERA-LG";
	/**
	 * Names a folder rather than a command.
	 */
	public static final String PIPELINE_OPERALG_BIN_FOLDER = "/usr/local/opera-lg/bin";
	public static final String PIPELINE_BLASR_EXE = "blasr";

	// Gene prediction
	public static final String PIPELINE_AUGUSTUS_EXE = "/usr/local/augustus";
	/**
	 * This value and the other Augustus values name places under /usr/local/augustus. Only
	 * SCRIPT_PATH ends with "/", so a script name can be appended to it directly.
	 */
	public static final String PIPELINE_AUGUSTUS_CONFIG = "/usr/local/augustus/config";
	public static final String PIPELINE_AUGUSTUS_SCRIPT_PATH = "/usr/local/augustus/scripts/";
	/**
	 * SCRIPTS ends with "/", so this concatenation gives
	 * "/home/gpro/scripts/augustus_pipeline.jar" with no extra separator.
	 */
	public static final String PIPELINE_AUGUSTUS_SCRIPT = SCRIPTS + "augustus_pipeline.jar";
	public static final String PIPELINE_GMAP = "/usr/local/gmap";

	// Annotation
	public static final String PIPELINE_BLAST_DB_PATH = "/home/gpro/db";
	/**
	 * The BLAST and HMM databases share one folder, so both constants hold the same value.
	 */
	public static final String PIPELINE_HMM_DB_PATH = "/home/gpro/db";
	public static final String PIPELINE_FORMATDB_EXE = "formatdb";
	/**
	 * The BLAST workflow test expects this script to run as "php
	 * /home/gpro/scripts/blast_xml.php". The parse_blast_xml script below appears in the script
	 * with no interpreter in front of it.
	 */
	public static final String PIPELINE_BLASTXML_EXE = SCRIPTS + "blast_xml.php";
	public static final String PIPELINE_PARSE_BLAST_XML_EXE = SCRIPTS + "parse_blast_xml";
	public static final String PIPELINE_MERGE_CSV_EXE = SCRIPTS + "merge_csv";
	public static final String PIPELINE_FORMAT_CSV_EXE = SCRIPTS + "format_csv";
	public static final String PIPELINE_FILTER_REDUNDANT_CSV_EXE = SCRIPTS + "filter_redundant_csv";
	public static final String PIPELINE_EXTRACT_SEQUENCES_FASTA_DATABASE_EXE = SCRIPTS + "extract_sequences_fasta";
	public static final String PIPELINE_EXTRACT_FASTACMD_EXE = SCRIPTS + "extract_sequences_fastacmd";
	public static final String PIPELINE_REVERSE_FRAME_EXE = SCRIPTS + "reverse_frame";
	public static final String PIPELINE_HMMSCAN_EXE = "hmmscan";
	public static final String PIPELINE_HMMSEARCH_EXE = "hmmsearch";
	/**
	 * The batch and parsing helpers are .jar and .php files in the same folder, and the suffix
	 * stays part of each stored path.
	 */
	public static final String PIPELINE_HMMSCAN_BATCH_SCRIPT = SCRIPTS + "hmmscan_batch.jar";
	public static final String PIPELINE_HMMSEARCH_BATCH_SCRIPT = SCRIPTS + "hmmsearch_batch.jar";
	public static final String PIPELINE_HMMPFAM_BATCH_SCRIPT = SCRIPTS + "hmmpfam_batch.php";
	public static final String PIPELINE_HMMPARSE_SCRIPT = SCRIPTS + "hmm_parse.jar";
	public static final String PIPELINE_REMOVE_REDUNDANT_SCRIPT = SCRIPTS + "remove_redundant.jar";
	public static final String PIPELINE_HMM_CREATE_PROFILE_SCRIPT = SCRIPTS + "hmm_create_profile.php";
	public static final String PIPELINE_INTERPRO_PARSE_EXE = SCRIPTS + "interpro_parse.jar";
}
