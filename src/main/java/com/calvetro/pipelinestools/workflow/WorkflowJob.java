package com.calvetro.pipelinestools.workflow;

import com.calvetro.pipelinestools.utils.PipelineExecutor;
import com.calvetro.pipelinestools.utils.PipelineUtils;
import com.calvetro.pipelinestools.workflow.variables.JobVariable;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Base of every workflow job. Values are stored as strings by key (flags as "true"/"false"), keys
 * that were never declared included. A subclass sets jobName and jobDesc, declares its variables
 * and calls initJobFromDesc, and builds its shell fragment in getJobCommand.
 */
public abstract class WorkflowJob {

	/**
	 * Key of the workflow result folder input. Each getJobCommand appends "/"+jobName to it.
	 */
	public static final String INPUT_OUTPUT_FOLDER = "INPUT_OUTPUT_FOLDER";

	protected String jobName;

	protected WorkflowJobDesc jobDesc;

	private final Map<String, JobVariable> variables = new LinkedHashMap<String, JobVariable>();

	/**
	 * The workflow this job was last added to; it gives the mappings that autoConnentData follows.
	 */
	Workflow workflow;

	/**
	 * Creates one unset variable per declared VariableDesc, in declaration order.
	 */
	protected void initJobFromDesc(WorkflowJobDesc desc) {
		this.jobDesc = desc;
		for (VariableDesc variableDesc : desc.getVariables()) {
			variables.put(variableDesc.getKey(), new JobVariable(variableDesc.getKey(), variableDesc));
		}
	}

	/**
	 * Stores the value, null included. An undeclared key gets a variable without descriptor.
	 */
	public void setValue(String key, String value) {
		JobVariable variable = variables.get(key);
		if (variable == null) {
			variable = new JobVariable(key, null);
			variables.put(key, variable);
		}
		variable.setValue(value);
	}

	/**
	 * Stored as "true" or "false" through setValue(String, String), so overrides of that method run.
	 */
	public void setValue(String key, boolean value) {
		setValue(key, String.valueOf(value));
	}

	/**
	 * Returns null when the key is unset or unknown.
	 */
	public String getValue(String key) {
		JobVariable variable = variables.get(key);
		return variable == null ? null : variable.getValue();
	}

	/**
	 * Runs this job on its own: its command is sent to the server and saved in the result folder
	 * as .&lt;jobName&gt;_command. Returns false when the job is not valid or the server refused it.
	 */
	public boolean runJob() {
		String resultFolder = getValue(INPUT_OUTPUT_FOLDER);
		String command = getJobCommand();
		if (command == null) {
			return false;
		}
		return PipelineExecutor.runCommandWithHTTP("#!/bin/bash\n" + command, "", "",
				PipelineUtils.sanitizeFilePath(resultFolder) + "/." + jobName + "_command");
	}

	/**
	 * Returns the shell fragment of this job, or null when the job is not valid.
	 */
	public abstract String getJobCommand();

	/**
	 * Copies into this job every mapped input from the current value of the upstream output.
	 * Mappings whose source job is not in the workflow, and null source values, are skipped.
	 */
	protected void autoConnentData() {
		if (workflow == null) {
			return;
		}
		for (Map.Entry<String, String> mapping : workflow.getMappings().entrySet()) {
			String[] to = Workflow.splitVariableRef(mapping.getKey());
			if (!to[0].equals(getJobDescID())) {
				continue;
			}
			String[] from = Workflow.splitVariableRef(mapping.getValue());
			WorkflowJob source = workflow.getJob(from[0]);
			if (source == null) {
				continue;
			}
			String value = source.getValue(from[1]);
			if (value != null) {
				setValue(to[1], value);
			}
		}
	}

	/**
	 * True when every required variable has a non-empty value.
	 */
	public boolean isValid() {
		return getFirstMissingRequired(Collections.<String>emptySet()) == null;
	}

	/**
	 * Returns the first required variable without a value, or null when there is none. Inputs
	 * whose keys are in connectedInputs count as set, because a mapping fills them at run time.
	 */
	VariableDesc getFirstMissingRequired(Set<String> connectedInputs) {
		for (JobVariable variable : variables.values()) {
			VariableDesc desc = variable.getDesc();
			if (desc == null || !desc.isRequired) {
				continue;
			}
			if (desc.getVarRole() == VariableDesc.VariableRole.Input && connectedInputs.contains(desc.getKey())) {
				continue;
			}
			if (variable.getValue() == null || variable.getValue().isEmpty()) {
				return desc;
			}
		}
		return null;
	}

	public String getJobDescID() {
		return jobDesc.getJobDescID();
	}

	/**
	 * All variables in insertion order, declared ones first.
	 */
	public Collection<JobVariable> getAllVariables() {
		return variables.values();
	}
}
