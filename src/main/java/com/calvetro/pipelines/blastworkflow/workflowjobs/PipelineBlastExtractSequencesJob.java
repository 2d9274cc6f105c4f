/*
 * Builds a shell command string that extracts the sequences listed in a CSV file from a sequence
 * database into a FASTA file, optionally followed by a reverse-frame step. The constructor
 * registers the input and output variables on the job description and then builds the job from it.
 * getJobCommand reads the option flags, derives the FASTA path next to the CSV and joins the text
 * returned by the private builders. Each builder ends its command with ";\n", so the pieces run
 * one after another in the shell.
 */
package com.calvetro.pipelines.blastworkflow.workflowjobs;

import com.calvetro.pipelinestools.utils.PipelineUtils;
import com.calvetro.pipelinestools.workflow.VariableDesc;
import com.calvetro.pipelinestools.workflow.VariableDesc.VariableRole;
import com.calvetro.pipelinestools.workflow.VariableDesc.VariableType;
import com.calvetro.pipelinestools.workflow.WorkflowJob;
import com.calvetro.pipelinestools.workflow.WorkflowJobDesc;
import com.calvetro.utils.Constants;
import com.calvetro.utils.PreferenceManager;

import org.apache.commons.io.FilenameUtils;

public class PipelineBlastExtractSequencesJob extends WorkflowJob{

	public final static String BLAST_EXTRACT_JOB_NAME="ExtractSequences";
	public final static String BLAST_EXTRACT_JOB_ID="BlastExtractSequences";
	//Input Variables
	public final static String INPUT_CSV_FILE="INPUT_CSV_FILE";
	public final static String INPUT_DATABASE="INPUT_DATABASE";
	public final static String OUTPUT_OUTPUT_FASTA="OUTPUT_OUTPUT_FASTA";

	//Options
	public final static String OPTION_LIMIT_String="OPTION_LIMIT_String";
	public final static String OPTION_USE_FASTA_DB="OPTION_USE_FASTA_DB";
	public final static String OPTION_USE_COMPILED_DB="OPTION__USE_COMPILED_DB";
	public final static String OPTION_REVERSE_FRAMES="OPTION_REVERSE_FRAMES";

	public final static String OPTION_RETRIEVE_FULL="OPTION_RETRIEVE_FULL";
	public final static String OPTION_EXPORT_QUERY="OPTION_EXPORT_QUERY";
	public final static String OPTION_NO_EXPORT="OPTION_NO_EXPORT";

	/**
	 * Every variable is added to jobDesc before initJobFromDesc is called with the finished
	 * description at the end.
	 */
	public PipelineBlastExtractSequencesJob() {
		this.jobName=BLAST_EXTRACT_JOB_NAME;
		this.jobDesc=new WorkflowJobDesc(BLAST_EXTRACT_JOB_ID);

		// ## Inputs
		//CSV File
		VariableDesc ivap=new VariableDesc(INPUT_CSV_FILE, VariableType.File, VariableRole.Input);
		ivap.isRequired=true;
		ivap.setVarName("input csv file");
		jobDesc.addVariable(ivap);		

		VariableDesc iv=new VariableDesc(INPUT_DATABASE, VariableType.File, VariableRole.Input);
		iv.isRequired=true;
		iv.setVarName("Database");
		jobDesc.addVariable(iv);

		//Output Folder
		iv=new VariableDesc(INPUT_OUTPUT_FOLDER, VariableType.Folder, VariableRole.Input);
		jobDesc.addVariable(iv);

		iv=new VariableDesc(OUTPUT_OUTPUT_FASTA, VariableType.File, VariableRole.Output);
		jobDesc.addVariable(iv);

		this.initJobFromDesc(jobDesc);
	}

	private void run()
	{

		String user=PreferenceManager.getInstance().get("ssh_user", "");
		
	
		
		String outputFolder = ";";
		
		
		StringBuilder commandReport=new StringBuilder();
		
		//Options
		
		boolean noExport=Boolean.parseBoolean(this.getValue(OPTION_NO_EXPORT));
		boolean useDatabaseFasta=Boolean.parseBoolean(this.getValue(OPTION_USE_FASTA_DB));
		boolean useCompiledDatabase=Boolean.parseBoolean(this.getValue(OPTION_USE_COMPILED_DB));
		boolean reverseFrames=Boolean.parseBoolean(this.getValue(OPTION_REVERSE_FRAMES));
		
		boolean buttonRetrieveFull=Boolean.parseBoolean(this.getValue(OPTION_RETRIEVE_FULL));
		boolean exportQuery=Boolean.parseBoolean(this.getValue(OPTION_EXPORT_QUERY));
		
		
		String textDatabaseFasta=this.getValue(INPUT_DATABASE);
		
		

		//Commands

		if(!noExport)
		{
			String inputCsvName=this.getValue(INPUT_CSV_FILE);
			String outputFastaName=outputFolder+"/"+FilenameUtils.getBaseName(inputCsvName)+".fa";

			if(useDatabaseFasta)
			{
				commandReport.append(extractFromFastaDatabaseCommand(user, inputCsvName, outputFastaName, textDatabaseFasta, buttonRetrieveFull, exportQuery));				
			}else if(useCompiledDatabase)
			{
				commandReport.append(extractFromCompiledDatabaseCommand(user, inputCsvName, outputFastaName, textDatabaseFasta, buttonRetrieveFull));
			}
			if(reverseFrames)
			{
				commandReport.append(generateReverseFramesCommand(inputCsvName, outputFastaName));
			}
		}
		
		System.out.println(commandReport.toString());
	}
	/**
	 * Emits one call of the FASTA-database extractor with the CSV after -c, the database file
	 * after -f and the output path after -o, each passed through sanitizeFilePath.
	 */
	private String extractFromFastaDatabaseCommand(String user,String outputCsvName,String outputFastaName,String database,boolean retrieveFull,boolean exportSelection)
	{
		String limitString=this.getValue(OPTION_LIMIT_String);

		StringBuilder command=new StringBuilder();

		command.append(Constants.PIPELINE_EXTRACT_SEQUENCES_FASTA_DATABASE_EXE);

		command.append(" "+"-c "+PipelineUtils.sanitizeFilePath(outputCsvName));
		command.append(" "+"-f "+PipelineUtils.sanitizeFilePath(database));
		command.append(" "+"-o "+PipelineUtils.sanitizeFilePath(outputFastaName));

		// Full retrieval always writes "-l 0 -p 0" and ignores the limit option. Otherwise "-l 1"
		// is written, and -p takes the quoted limit, or 0 when the option is null or empty; a
		// limit of 50 gives " -l 1 -p '50'".
		if(retrieveFull)
		{
			command.append(" -l 0");
			command.append(" -p 0");
		}else
		{
			command.append(" -l 1");
			if(limitString!=null && !limitString.isEmpty())
			{
				command.append(" -p "+shellQuote(limitString));
			}else
			{
				command.append(" -p 0");
			}
		}

		// The -t flag is always written: "q" when the query part is exported, "s" otherwise.
		if(exportSelection)
		{
			command.append(" -t q");
		}else
		{
			command.append(" -t s");
		}
		command.append(";\n");

		return command.toString();
	}

	/**
	 * Same layout and limit handling as the FASTA variant, but it runs the compiled-database tool,
	 * passes the database with -d and writes no -t flag.
	 */
	private String extractFromCompiledDatabaseCommand(String user,String outputCsvName,String outputFastaName,String database,boolean retrieveFull)
	{
		String limitString=this.getValue(OPTION_LIMIT_String);

		StringBuilder command=new StringBuilder();

		command.append(Constants.PIPELINE_EXTRACT_FASTACMD_EXE);

		command.append(" "+"-c "+PipelineUtils.sanitizeFilePath(outputCsvName));
		command.append(" "+"-d "+PipelineUtils.sanitizeFilePath(database));
		command.append(" "+"-o "+PipelineUtils.sanitizeFilePath(outputFastaName));

		if(retrieveFull)
		{
			command.append(" -l 0");
			command.append(" -p 0");
		}else
		{
			command.append(" -l 1");
			if(limitString!=null && !limitString.isEmpty())
			{
				command.append(" -p "+shellQuote(limitString));
			}else
			{
				command.append(" -p 0");
			}
		}
		command.append(";\n");

		return command.toString();
	}


	/**
	 * Runs the reverse-frame tool on the CSV and FASTA pair. It then deletes both inputs and
	 * renames output.csv and output.fa, taken from each input's own directory, to the original
	 * names. Later steps therefore see the same paths.
	 */
	private String generateReverseFramesCommand(String outputCsvName,String outputFastaName)
	{
		StringBuilder command=new StringBuilder();
		command.append(Constants.PIPELINE_REVERSE_FRAME_EXE);
		command.append(" --csv "+PipelineUtils.sanitizeFilePath(outputCsvName));
		command.append(" --fasta "+PipelineUtils.sanitizeFilePath(outputFastaName));
		command.append(";\n");
		//cleanup 
		command.append("rm "+PipelineUtils.sanitizeFilePath(outputCsvName)+";\n");
		command.append("rm "+PipelineUtils.sanitizeFilePath(outputFastaName)+";\n");
		// The path is the CSV's directory from FilenameUtils.getFullPath, so "/data/run/hits.csv"
		// gives "/data/run/output.csv".
		command.append("mv "+PipelineUtils.sanitizeFilePath(FilenameUtils.getFullPath(outputCsvName)+"output.csv "+outputCsvName)+";\n");
		command.append("mv "+PipelineUtils.sanitizeFilePath(FilenameUtils.getFullPath(outputFastaName)+"output.fa "+outputFastaName)+";\n");
		return command.toString();
	}

	/**
	 * Wraps the value in single quotes and turns each embedded quote into '\'' so the shell reads
	 * it literally. For example, it's becomes 'it'\''s', and null becomes 'null' through
	 * String.valueOf.
	 */
	private static String shellQuote(String value)
	{
		return "'"+String.valueOf(value).replace("'", "'\\''")+"'";
	}

	/**
	 * autoConnentData runs before any value is read. The FASTA database wins when both database
	 * flags are true. With neither flag set, only the reverse-frame text is returned if that step
	 * is enabled, and with nothing enabled the result is an empty string.
	 */
	@Override
	public String getJobCommand() {

		this.autoConnentData();
		//Setup  Report Return
		StringBuilder commandReport=new StringBuilder();
		String outputFolder = ";";

		String user=PreferenceManager.getInstance().get("ssh_user", "");
		boolean useDatabaseFasta=Boolean.parseBoolean(this.getValue(OPTION_USE_FASTA_DB));
		boolean useCompiledDatabase=Boolean.parseBoolean(this.getValue(OPTION_USE_COMPILED_DB));
		boolean reverseFrames=Boolean.parseBoolean(this.getValue(OPTION_REVERSE_FRAMES));
		
		boolean buttonRetrieveFull=Boolean.parseBoolean(this.getValue(OPTION_RETRIEVE_FULL));
		boolean exportQuery=Boolean.parseBoolean(this.getValue(OPTION_EXPORT_QUERY));
		
		
		String textDatabaseFasta=this.getValue(INPUT_DATABASE);
		
		String inputCsvName=this.getValue(INPUT_CSV_FILE);
		// getFullPath keeps the leading and trailing separators, so "/data/run/hits.csv" gives
		// "/data/run/" and the FASTA path becomes "/data/run//hits.fa".
		outputFolder = FilenameUtils.getFullPath(inputCsvName);
		String outputFastaName=outputFolder+"/"+FilenameUtils.getBaseName(inputCsvName)+".fa";
		

		if(useDatabaseFasta)
		{
			commandReport.append(extractFromFastaDatabaseCommand(user, inputCsvName, outputFastaName, textDatabaseFasta, buttonRetrieveFull, exportQuery));				
		}else if(useCompiledDatabase)
		{
			commandReport.append(extractFromCompiledDatabaseCommand(user, inputCsvName, outputFastaName, textDatabaseFasta, buttonRetrieveFull));
		}
		// The reverse-frame step uses the same CSV and FASTA paths, so its text must come after
		// the extraction command that writes that FASTA.
		if(reverseFrames)
		{
			commandReport.append(generateReverseFramesCommand(inputCsvName, outputFastaName));
		}
		
		return commandReport.toString();
	}

}
