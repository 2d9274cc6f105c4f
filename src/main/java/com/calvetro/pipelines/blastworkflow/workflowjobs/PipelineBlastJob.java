/*
 * Configures a BLAST job and turns its variables into shell text that creates the output folders
 * and runs a PHP BLAST script. The script gets the query, database, program, e-value, user, an
 * optional e-mail, a complexity-filter flag and genetic-code flags. The overridden setValue keeps
 * the result-folder variable in step with the query file and output folder, and both command
 * builders read the result path from it. runJob wraps the text in an echo into a .command script
 * started by screen and only prints it, while getJobCommand returns the text. Free-text values go
 * through shellQuote and paths through sanitizeFilePath.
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

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;

public class PipelineBlastJob extends WorkflowJob{

	public final static String BLAST_JOB_NAME="Blast";
	public final static String BLAST_JOB_ID="PipelineBlastJob";
	public final static String INPUT_QUERY_FILE="queryFile";
	
	
	public final static String INPUT_DATABASE="database";
	public final static String OPTION_PROGRAM	="program";
	
	public final static String OPTION_EVALUE	="evalue";
	public final static String OUTPUT_OUTPUT_FOLDER="finalResFolder";
	public final static String OPTION_USE_COMPLEXITY_FILTER="useComplexityFilter";
	public final static String OPTION_QUERY_GENETIC_CODE="queryGeneticCode";
	public final static String OPTION_DATABASE_GENETIC_CODE="databaseGeneticCode";
	
	/**
	 * Registers the query and database as required inputs, then the folder input, the
	 * result-folder output and an EMAIL_VAR option, and finally builds the job from the
	 * description.
	 */
	public PipelineBlastJob() {
		this.jobName=BLAST_JOB_NAME;
		this.jobDesc=new WorkflowJobDesc(BLAST_JOB_ID);

		// ## Inputs
		//Query File
		
		VariableDesc iv=new VariableDesc(INPUT_QUERY_FILE, VariableType.File, VariableRole.Input);
		iv.isRequired=true;
		iv.setVarName("Input query fasta file");
		jobDesc.addVariable(iv);

		iv=new VariableDesc(INPUT_DATABASE, VariableType.File, VariableRole.Input);
		iv.isRequired=true;
		iv.setVarName("Input database");
		jobDesc.addVariable(iv);
		//Output Folder
		iv=new VariableDesc(INPUT_OUTPUT_FOLDER, VariableType.Folder, VariableRole.Input);
		jobDesc.addVariable(iv);
		
		
		iv=new VariableDesc(OUTPUT_OUTPUT_FOLDER, VariableType.Folder, VariableRole.Output);
		jobDesc.addVariable(iv);

		//Send email
		iv=new VariableDesc("EMAIL_VAR", VariableType.NONE, VariableRole.Option);
		jobDesc.addVariable(iv);
		
		
		this.initJobFromDesc(jobDesc);
	}
	/**
	 * Whenever the query file or the output folder is set, the result folder is recomputed as
	 * folder/querybase; for example, "/res" and "/in/q.fasta" give "/res/q". The nested setValue
	 * uses a key that matches neither condition, so the recursion stops after one level.
	 */
	@Override
	public void setValue(String key, String value) {
		super.setValue(key, value);
		if(INPUT_QUERY_FILE.equals(key)||INPUT_OUTPUT_FOLDER.equals(key))
		{
			String queryFile=this.getValue(INPUT_QUERY_FILE);
			String outputFolder=this.getValue(INPUT_OUTPUT_FOLDER);
			String oFile=outputFolder+"/"+FilenameUtils.getBaseName(queryFile)+"";
			this.setValue(OUTPUT_OUTPUT_FOLDER, oFile);
		}
		
	}
	
	/**
	 * Positions matter here: the code tests the program against PROGRAMS[2] for blastx and
	 * PROGRAMS[3] for tblastn.
	 */
	private final String[] PROGRAMS={"blastp","blastn","blastx","tblastn"};
	private final String[] MATRICES={"BLOSUM62","BLOSUM80","PAM70"};
	/**
	 * The genetic-code option is an index into this array, not the code number itself: index 6 is
	 * "Echinoderm Mitochondrial(9)" and sends 9. Indexes outside 0 to 12 throw
	 * ArrayIndexOutOfBoundsException.
	 */
	private final String[] GENETIC_CODES={
			"Standard(1)",
			"Vertebrate Mitochondrial(2)",
			"Yeast Mitochondrial(3)",
			"Mold Mitochondrial(4)",
			"Invertebrate Mitochondrial(5)",
			"Ciliate Nuclear(6)",
			"Echinoderm Mitochondrial(9)",
			"Euplotid Nuclear(10)",
			"Bacterial(11)",
			"Alternative Yeast Nuclear(12)",
			"Ascidian Mitochondrial(13)",
			"Flatworm Mitochondrial(14)",
			"Blepharisma Macronuclear(15)"
	};
	
	/**
	 * Builds the same command as getJobCommand but inside echo "...", redirected to .command,
	 * followed by chmod 755 and a detached screen running sh .command. It prints this text and
	 * returns false. Both genetic-code options are parsed whatever the program is, so a null or
	 * non-numeric value in either one throws NumberFormatException.
	 */
	@Override
	public boolean runJob() {

		StringBuilder command=new StringBuilder();
		String user=PreferenceManager.getInstance().get("ssh_user", "");
		command.append("echo \"");
		//pipeline screen -wipe
		command.append("screen -wipe");
		command.append(";");

		//get data
		String queryFile=this.getValue(INPUT_QUERY_FILE);
		
		
		String database=this.getValue(INPUT_DATABASE);
		
		
		String program=this.getValue(OPTION_PROGRAM);
		String evalue=this.getValue(OPTION_EVALUE);
		String outputFolder=this.getValue(INPUT_OUTPUT_FOLDER);
		boolean useComplexityFilter=Boolean.parseBoolean(this.getValue(OPTION_USE_COMPLEXITY_FILTER));
		int queryGeneticCode  =Integer.parseInt(this.getValue(OPTION_QUERY_GENETIC_CODE));
		int databaseGeneticCode  =Integer.parseInt(this.getValue(OPTION_DATABASE_GENETIC_CODE));
		String email =this.getValue("EMAIL_VAR");
		
		String oFile=outputFolder+"/"+FilenameUtils.getBaseName(queryFile)+"";
		oFile=this.getValue(OUTPUT_OUTPUT_FOLDER);
		command.append("mkdir "+PipelineUtils.sanitizeFilePath(outputFolder)+"\n");
		command.append("mkdir "+PipelineUtils.sanitizeFilePath(oFile)+"\n");
		command.append("php "+Constants.PIPELINE_BLASTXML_EXE);
		command.append(" -i "+PipelineUtils.sanitizeFilePath(queryFile));//queryFile
		command.append(" -d "+PipelineUtils.sanitizeFilePath(database));//database
		command.append(" -p "+shellQuote(program.toLowerCase()));//program
		command.append(" -e "+shellQuote(evalue));//evalue
		
		
		command.append(" -o "+PipelineUtils.sanitizeFilePath(oFile));//outputFolder
		command.append(" -u "+shellQuote(user));
		if(email!=null && !email.isEmpty())
		{
			command.append(" -n "+shellQuote(email));
		}
		
		if(useComplexityFilter)
		{
			command.append(" -F T");
		}else
		{
			command.append(" -F F");
		}
		
		if(program.equalsIgnoreCase(PROGRAMS[2]))	//blastx
		{	
			command.append(" -Q "+this.getIndexOfGeneticCode(GENETIC_CODES[queryGeneticCode]));	
		}
		if(program.equalsIgnoreCase(PROGRAMS[3])) //tblastn
		{
			command.append(" -D "+this.getIndexOfGeneticCode(GENETIC_CODES[databaseGeneticCode]));	
		}
		command.append("\n");
		
		command.append("\" > .command");
		
		command.append(" & chmod 755 .command");
				
		command.append(" & screen -d -m sh .command");
		
		System.out.println("Job Command");
		System.out.println(command.toString());
		System.out.println("--------------");

		return false;
	}
	/**
	 * Returns null when isValid fails. Otherwise it rewrites the output folder to folder/jobName,
	 * which through setValue also resets the result folder. Each call appends the job name again,
	 * so a second call gives a path ending in /Blast/Blast.
	 */
	@Override
	public String getJobCommand() {
		this.autoConnentData();
		// Check Job before Run 
		if(!this.isValid())
		{
			return null;
		}
		
		//setup
				String workflowResultFolder=this.getValue(WorkflowJob.INPUT_OUTPUT_FOLDER);
				this.setValue(WorkflowJob.INPUT_OUTPUT_FOLDER,workflowResultFolder+"/"+this.jobName);
				
		StringBuilder command=new StringBuilder();

		String user=PreferenceManager.getInstance().get("ssh_user", "");

		String queryFile=this.getValue(INPUT_QUERY_FILE);
		
		String database=this.getValue(INPUT_DATABASE);
		String program=this.getValue(OPTION_PROGRAM);
		String evalue=this.getValue(OPTION_EVALUE);
		String outputFolder=this.getValue(INPUT_OUTPUT_FOLDER);
		boolean useComplexityFilter=Boolean.parseBoolean(this.getValue(OPTION_USE_COMPLEXITY_FILTER));
		// Each genetic code is parsed only for the program that uses it; for any other program 0
		// is stored, and that value is never read.
		int queryGeneticCode  =program.equalsIgnoreCase(PROGRAMS[2]) ? Integer.parseInt(this.getValue(OPTION_QUERY_GENETIC_CODE)) : 0;
		int databaseGeneticCode  =program.equalsIgnoreCase(PROGRAMS[3]) ? Integer.parseInt(this.getValue(OPTION_DATABASE_GENETIC_CODE)) : 0;
		String email =this.getValue("EMAIL_VAR");
		
		String oFile=outputFolder+"/"+FilenameUtils.getBaseName(queryFile)+"";
				// oFile ends up as the result-folder variable, which setValue recomputed when the
				// output folder was rewritten above.
				oFile=this.getValue(OUTPUT_OUTPUT_FOLDER);
				// The parent folder is created before the result folder that sits inside it, since
				// plain mkdir needs the parent to exist.
				command.append("mkdir "+PipelineUtils.sanitizeFilePath(outputFolder)+"\n");
				command.append("mkdir "+PipelineUtils.sanitizeFilePath(oFile)+"\n");
				command.append("php "+Constants.PIPELINE_BLASTXML_EXE);
				command.append(" -i "+PipelineUtils.sanitizeFilePath(queryFile));//queryFile
				command.append(" -d "+PipelineUtils.sanitizeFilePath(database));//database
				command.append(" -p "+shellQuote(program.toLowerCase()));//program
				command.append(" -e "+shellQuote(evalue));//evalue
				
				
				command.append(" -o "+PipelineUtils.sanitizeFilePath(oFile));//outputFolder
				command.append(" -u "+shellQuote(user));
				if(email!=null && !email.isEmpty())
				{
					command.append(" -n "+shellQuote(email));
				}
				
				// The -F flag is always written, with T when the complexity-filter option parses
				// as true and F otherwise, including when the option is null.
				if(useComplexityFilter)
				{
					command.append(" -F T");
				}else
				{
					command.append(" -F F");
				}
				
				if(program.equalsIgnoreCase(PROGRAMS[2]))	//blastx
				{	
					command.append(" -Q "+this.getIndexOfGeneticCode(GENETIC_CODES[queryGeneticCode]));	
				}
				if(program.equalsIgnoreCase(PROGRAMS[3])) //tblastn
				{
					command.append(" -D "+this.getIndexOfGeneticCode(GENETIC_CODES[databaseGeneticCode]));	
				}
				command.append(";\n");
		
		
		return command.toString();
	}
	/**
	 * Takes the first run of digits that has a non-digit on each side; for example,
	 * "Bacterial(11)" matches "(11)" and yields 11. With no such number it returns 1, and a number
	 * too large for int is caught as NumberFormatException and also gives 1.
	 */
	private int getIndexOfGeneticCode(String code)
	{
		int index=1;
		Pattern p = Pattern.compile("\\D(\\d+)\\D");
		Matcher m = p.matcher(code);
		// if an occurrence of the pattern was found in the given string...
		if (m.find()) {
		    // ...then the number in round brackets is the genetic code index
			try {
				index=Integer.parseInt(m.group(1));
			} catch (NumberFormatException e) {
				return 1;
			}
			
		}
		return index;
	}
	/**
	 * Single-quotes the value and turns each embedded quote into '\''; a null value becomes 'null'
	 * through String.valueOf.
	 */
	private static String shellQuote(String value)
	{
		return "'"+String.valueOf(value).replace("'", "'\\''")+"'";
	}
	
	

}
