/*
 * Builds the shell command that turns a folder of BLAST XML results into a CSV report and can then
 * filter redundant rows out of that CSV. The constructor registers the input folder, output
 * folder, output file and email variables in a job description. getJobCommand reads those values
 * and several option values, then moves the stored output folder into a subfolder named after the
 * job. It records the CSV path as the output file and appends the parse step and the optional
 * filter step as separate shell lines.
 */
package com.calvetro.pipelines.blastworkflow.workflowjobs;

import com.calvetro.pipelinestools.utils.PipelineUtils;
import com.calvetro.pipelinestools.workflow.VariableDesc;
import com.calvetro.pipelinestools.workflow.WorkflowJob;
import com.calvetro.pipelinestools.workflow.WorkflowJobDesc;
import com.calvetro.utils.Constants;
import com.calvetro.utils.PreferenceManager;

import java.io.File;

public class PipelineBlastXMLJob extends WorkflowJob {

	public final static String BLASTXML_JOB_ID = "PipelineBlastXML";
	public final static String BLASTXML_JOB_NAME ="Process_Blast";

	public final static String  INPUT_INPUT_Folder = "inputFolder";
	
	public final static String  OUTPUT_OUTPUT_FILE = "outputFile";
	
	public final static String  OPTION_EVALUE = "evalue";
	
	public final static String  OPTION_NUMHITS = "numHits";
	
	public final static String  OPTION_JOINREPORTS = "joinReports";
	
	public final static String OPTION_INCLUDEGO = "includeGo";
	
	public final static String OPTION_REMOVE_REDUNDANT = "removeReduntant";
	
	public final static String OPTION_REDUNDANT_QUERY = "reduntantQuery";
	
	
	public PipelineBlastXMLJob() {
		
		
		super();
		
		this.jobName = BLASTXML_JOB_NAME;
		
		this.jobDesc = new WorkflowJobDesc(BLASTXML_JOB_ID);
		
		// Only the input folder is marked required; the output folder, output file and email
		// entries are registered without that flag.
		VariableDesc var = new VariableDesc(INPUT_INPUT_Folder, VariableDesc.VariableType.Folder, VariableDesc.VariableRole.Input);
		var.isRequired = true;
		var.setVarName("input folder");
		jobDesc.addVariable(var);
		
		// output folder 
		var = new VariableDesc("INPUT_OUTPUT_FOLDER", VariableDesc.VariableType.Folder, VariableDesc.VariableRole.Input);
		jobDesc.addVariable(var);
		
		// output file 
		var = new VariableDesc(OUTPUT_OUTPUT_FILE, VariableDesc.VariableType.File, VariableDesc.VariableRole.Output);
		jobDesc.addVariable(var);
		
		
		// enable email option 
		var = new VariableDesc("EMAIL_VAR", VariableDesc.VariableType.NONE, VariableDesc.VariableRole.Option);
		jobDesc.addVariable(var);

		// Runs after every addVariable call, so the job is set up from the complete description.
		initJobFromDesc(jobDesc);
	
	}
	

	/**
	 * Returns null when the job is not valid after data is connected; otherwise the command text,
	 * with setValue side effects on INPUT_OUTPUT_FOLDER and OUTPUT_OUTPUT_FILE.
	 */
	public String getJobCommand() {
		autoConnentData();
		if(!isValid()) {
			return null;
		}
		String workflowResultFolder = this.getValue("INPUT_OUTPUT_FOLDER");
		// Rewrites the stored folder before it is read back below, so /res becomes
		// /res/Process_Blast, and that folder is what outputFile holds.
		this.setValue("INPUT_OUTPUT_FOLDER", workflowResultFolder +"/" +this.jobName);
		
		String user = PreferenceManager.getInstance().get("ssh_user", "");
		String inputFolder = this.getValue(PipelineBlastXMLJob.INPUT_INPUT_Folder);
		String outputFile = this.getValue("INPUT_OUTPUT_FOLDER");
		
		String numHits =this.getValue(PipelineBlastXMLJob.OPTION_NUMHITS);
		String evalue= this.getValue(PipelineBlastXMLJob.OPTION_EVALUE);
		boolean joinReports = Boolean.parseBoolean(this.getValue(PipelineBlastXMLJob.OPTION_JOINREPORTS));
		String email = this.getValue("EMAIL_VAR");
		boolean includeGo = Boolean.parseBoolean(this.getValue(PipelineBlastXMLJob.OPTION_INCLUDEGO));
		
		File inputDir = new File(inputFolder);

		// The default report name comes from the last segment of the input path, so /data/run1
		// gives run1_report.
		String reportName =inputDir.getName()  +"_report";

		// Joining reports fixes the name to report, giving /res/Process_Blast/report.csv;
		// otherwise it is /res/Process_Blast/run1_report.csv, and the filter step below reads this
		// path.
		if(joinReports) {
			reportName ="report";
			this.setValue(OUTPUT_OUTPUT_FILE, PipelineUtils.sanitizeFilePath(outputFile) +"/" + reportName + ".csv");
		}else {
			this.setValue(OUTPUT_OUTPUT_FILE, PipelineUtils.sanitizeFilePath(outputFile)+"/" + reportName + ".csv");
		}

		StringBuilder command = new StringBuilder();
		
		// mkdir ends with its own newline, so the parser starts as a separate command after the
		// folder exists.
		command.append("mkdir " + PipelineUtils.sanitizeFilePath(outputFile)+"\n");
		
		command.append(Constants.PIPELINE_PARSE_BLAST_XML_EXE + " ");
		command.append(" -i " + PipelineUtils.sanitizeFilePath(inputFolder));
		command.append(" -o " + PipelineUtils.sanitizeFilePath(outputFile));
		command.append(" -n " + quoteArg(reportName));
		command.append(" -h " + quoteArg(numHits));
		// An empty e-value leaves out -e entirely, while -g is always passed as T or F.
		if(!evalue.isEmpty()) {
			command.append(" -e " + PipelineUtils.getEvalueString(evalue));
		}
		if(joinReports) {
			command.append(" -j " + "T");
		}
		command.append(" -u " + quoteArg(user));
		command.append(" -a " + quoteArg(email));
		if(includeGo) {
			command.append(" -g " + "T");
		}else {
			command.append(" -g " + "F");
		}
			
		
		command.append("; \n");
		
		boolean removeReduntant = Boolean.parseBoolean(this.getValue(PipelineBlastXMLJob.OPTION_REMOVE_REDUNDANT));
		if(removeReduntant) {
			String inputPath = this.getValue(PipelineBlastXMLJob.OUTPUT_OUTPUT_FILE);
			boolean redundantQuery = Boolean.parseBoolean(this.getValue(PipelineBlastXMLJob.OPTION_REDUNDANT_QUERY));
			// redundantSubject is always the negation of redundantQuery, so exactly one filter
			// branch runs; the two differ only in their first two numeric arguments.
			boolean redundantSubject = !redundantQuery;
			
			if(redundantQuery) {
				command.append(Constants.PIPELINE_FILTER_REDUNDANT_CSV_EXE );
				command.append(" " + PipelineUtils.sanitizeFilePath(inputPath));
				command.append( " 7");
				command.append( " 8"); 
				command.append( " 5");
			}else{
				if(redundantSubject) {
					command.append(Constants.PIPELINE_FILTER_REDUNDANT_CSV_EXE );
					command.append(" " + PipelineUtils.sanitizeFilePath(inputPath));
					command.append( " 9");
					command.append( " 10"); 
					command.append( " 5");
				}
			}
			
			command.append(";\n");
		}
		
		return command.toString();
	}

	/**
	 * Wraps the value in single quotes and turns each embedded quote into '\'' so the shell sees
	 * one word: it's becomes 'it'\''s'. Null comes back as the text null and empty as an empty
	 * string, both unquoted.
	 */
	private static String quoteArg(String value) {
		if (value == null || value.isEmpty()) {
			return String.valueOf(value);
		}
		return "'" + value.replace("'", "'\\''") + "'";
	}



}
