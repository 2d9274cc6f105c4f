package com.calvetro.pipelinestools.workflow;

import com.calvetro.pipelinestools.utils.PipelineExecutor;
import com.calvetro.pipelinestools.utils.PipelineUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An ordered list of jobs (list order is run order) plus mappings that feed an upstream output into
 * a downstream input. A run joins the jobs' commands into one script and sends it once.
 */
public class Workflow {

	private final List<WorkflowJob> jobs = new ArrayList<WorkflowJob>();

	/**
	 * Keyed by the target "jobDescID:key", so adding the same mapping again replaces it.
	 */
	private final Map<String, String> mappings = new LinkedHashMap<String, String>();

	private String resultFolder;

	public Workflow() {
	}

	public void addJob(WorkflowJob job) {
		jobs.add(job);
		job.workflow = this;
	}

	public void addJob(WorkflowJob job, int index) {
		jobs.add(index, job);
		job.workflow = this;
	}

	/**
	 * A job that is not in the workflow is ignored. Mappings stay; those whose source job is absent
	 * are skipped while it is out.
	 */
	public void removeJob(WorkflowJob job) {
		jobs.remove(job);
	}

	public List<WorkflowJob> getAllJobs() {
		return jobs;
	}

	/**
	 * Both arguments are "jobDescID:key": from names an upstream output, to a downstream input.
	 */
	public void addMapping(String from, String to) {
		mappings.put(to, from);
	}

	/**
	 * Sets the notification email ("EMAIL_VAR") on every job.
	 */
	public void setEmail(String email) {
		for (WorkflowJob job : jobs) {
			job.setValue("EMAIL_VAR", email);
		}
	}

	/**
	 * Sets the result folder on every job through setValue, so the jobs recompute their outputs.
	 * It must be set again before each run, because every job command appends its job name to it.
	 */
	public void setResultFolder(String resultFolder) {
		this.resultFolder = resultFolder;
		for (WorkflowJob job : jobs) {
			job.setValue(WorkflowJob.INPUT_OUTPUT_FOLDER, resultFolder);
		}
	}

	/**
	 * True when no job misses a required value. Inputs filled by a mapping from a job in the
	 * workflow count as set. No job command is built here.
	 */
	public boolean isValid() {
		return getFirstErrorMsg() == null;
	}

	/**
	 * Names the job and the first missing required value, for example "Blast: Input query fasta
	 * file is required". Null when the workflow is valid.
	 */
	public String getFirstErrorMsg() {
		for (WorkflowJob job : jobs) {
			VariableDesc missing = job.getFirstMissingRequired(getConnectedInputs(job));
			if (missing != null) {
				return job.jobName + ": " + missing.getVarName() + " is required";
			}
		}
		return null;
	}

	/**
	 * Builds every job's command in list order, each exactly once, so each job reads the outputs the
	 * previous ones have just set, and sends the joined script once. The script is saved as
	 * .workflow_command in the result folder. Returns false when a job is not valid (nothing is
	 * sent) or when the server refused the script.
	 */
	public boolean RunWorkflow() {
		StringBuilder script = new StringBuilder();
		for (WorkflowJob job : jobs) {
			String command = job.getJobCommand();
			if (command == null) {
				return false;
			}
			script.append(command);
		}
		return PipelineExecutor.runCommandWithHTTP("#!/bin/bash\n" + script.toString(), "", "",
				PipelineUtils.sanitizeFilePath(resultFolder) + "/.workflow_command");
	}

	Map<String, String> getMappings() {
		return mappings;
	}

	/**
	 * Returns the job in the workflow with this descriptor ID, or null.
	 */
	WorkflowJob getJob(String jobDescID) {
		for (WorkflowJob job : jobs) {
			if (job.getJobDescID().equals(jobDescID)) {
				return job;
			}
		}
		return null;
	}

	/**
	 * Keys of the job's inputs that are targets of a mapping whose source job is in the workflow.
	 */
	private Set<String> getConnectedInputs(WorkflowJob job) {
		Set<String> keys = new HashSet<String>();
		for (Map.Entry<String, String> mapping : mappings.entrySet()) {
			String[] to = splitVariableRef(mapping.getKey());
			String[] from = splitVariableRef(mapping.getValue());
			if (to[0].equals(job.getJobDescID()) && getJob(from[0]) != null) {
				keys.add(to[1]);
			}
		}
		return keys;
	}

	/**
	 * Splits "jobDescID:key" at the first ':'.
	 */
	static String[] splitVariableRef(String ref) {
		int colon = ref.indexOf(':');
		return new String[] { ref.substring(0, colon), ref.substring(colon + 1) };
	}
}
