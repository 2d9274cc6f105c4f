/*
 * Builds the shell command that creates an output folder and formats a FASTA file into a BLAST
 * database there. The constructor registers the required input file, the output folder and the
 * required database name. The setValue override recomputes the database name whenever the input
 * file or output folder changes. getJobCommand moves the output folder into a BLAST_DB subfolder,
 * which through that override also refreshes the database name. It then joins mkdir and the format
 * call into one line, with a protein flag of T or F.
 */
package com.calvetro.pipelines.blastworkflow.workflowjobs;

import com.calvetro.pipelinestools.utils.PipelineUtils;
import com.calvetro.pipelinestools.workflow.VariableDesc;
import com.calvetro.pipelinestools.workflow.WorkflowJob;
import com.calvetro.pipelinestools.workflow.WorkflowJobDesc;
import com.calvetro.utils.Constants;
import com.calvetro.utils.PreferenceManager;

import org.apache.commons.io.FilenameUtils;

public class PipelineCompileBlastDBJob extends WorkflowJob {

	public final static String BLAST_DB_JOB_ID = "PipelineCompileBlastDBJob";
	public final static String BLAST_DB_JOB_NAME = "BLAST_DB";

	public final static String INPUT_INPUT_File = "inputFile";

	public final static String INPUT_PROTEIN = "protein";

	public final static String OUTPUT_DB_NAME = "outputDBName";

	public PipelineCompileBlastDBJob() {
		super();

		this.jobName = BLAST_DB_JOB_NAME;

		this.jobDesc = new WorkflowJobDesc(BLAST_DB_JOB_ID);

		VariableDesc var = new VariableDesc(INPUT_INPUT_File, VariableDesc.VariableType.File,
				VariableDesc.VariableRole.Input);
		var.isRequired = true;
		var.setVarName("Fasta input file");
		jobDesc.addVariable(var);

		// output folder
		var = new VariableDesc("INPUT_OUTPUT_FOLDER", VariableDesc.VariableType.Folder,
				VariableDesc.VariableRole.Input);
		jobDesc.addVariable(var);

		// output database name
		var = new VariableDesc(OUTPUT_DB_NAME, VariableDesc.VariableType.Folder, VariableDesc.VariableRole.Output);
		var.isRequired = true;
		var.setVarName("Output database name");
		jobDesc.addVariable(var);

		initJobFromDesc(jobDesc);

	}

	/**
	 * Stores the value first, so the getValue calls below see the new input file or folder.
	 */
	@Override
	public void setValue(String key, String value) {
		super.setValue(key, value);
		
		// keep the database name in sync with the input file and output folder
		if(INPUT_INPUT_File.equals(key) || "INPUT_OUTPUT_FOLDER".equals(key)) {
			String inputFile = this.getValue(PipelineCompileBlastDBJob.INPUT_INPUT_File);
			String outputFolder = this.getValue("INPUT_OUTPUT_FOLDER");
			// For example, folder /res and input /x/genome.v2.fa give /res/genome_v2. getBaseName
			// strips only the last extension, and the dots left in the name become underscores.
			String oFile = outputFolder +"/" +String.valueOf(FilenameUtils.getBaseName(inputFile)).replaceAll("\\.", "_") ;
			// Re-entering setValue with OUTPUT_DB_NAME matches neither watched key, so the
			// recursion stops after one level.
			this.setValue(OUTPUT_DB_NAME, oFile);
		}
		
	}

	public String getJobCommand() {
		autoConnentData();
		if (!isValid()) {
			return null;
		}
		String workflowResultFolder = this.getValue("INPUT_OUTPUT_FOLDER");
		// Through the setValue override this also resets the database name, so /res becomes
		// /res/BLAST_DB and the name becomes /res/BLAST_DB/genome_v2.
		this.setValue("INPUT_OUTPUT_FOLDER", workflowResultFolder + "/" + this.jobName);
		
		String inputFile = this.getValue(PipelineCompileBlastDBJob.INPUT_INPUT_File);
		String outputFolder = this.getValue("INPUT_OUTPUT_FOLDER");
		
		// Boolean.parseBoolean gives true only for the text true in any case; null or any other
		// value gives -p F.
		boolean protein = Boolean.parseBoolean(this.getValue(PipelineCompileBlastDBJob.INPUT_PROTEIN));
		char proteinOption = 'T';
		if (!protein) {
			proteinOption = 'F';
		}

		 String inputName = FilenameUtils.getBaseName(inputFile);
		
		PreferenceManager.getInstance().get("ssh_user", "");
		 
		StringBuilder command = new StringBuilder();
		// The semicolon lets the format call run even when mkdir fails, for example when the
		// folder already exists.
		command.append(" mkdir " + PipelineUtils.sanitizeFilePath(outputFolder) + " ; ");
		command.append(Constants.PIPELINE_FORMATDB_EXE);
		command.append(" -i " + PipelineUtils.sanitizeFilePath(inputFile));
		// Only the dots in the database's own name are replaced, as OUTPUT_DB_NAME has them. For
		// example, /res.v1/BLAST_DB with genome.v2.fa gives /res.v1/BLAST_DB/genome_v2.
		command.append(" -n " + PipelineUtils.sanitizeFilePath(outputFolder + "/" + inputName.replaceAll("\\.", "_")));
		command.append( " -p " +proteinOption);
		
		command.append(" \n ");
		
		return command.toString();
	}

	
}
