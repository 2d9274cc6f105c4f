package com.calvetro.pipelinestools.workflow;

import java.util.ArrayList;
import java.util.List;

/**
 * Describes a job type: its ID, used as the prefix of mappings ("ID:key"), and its declared
 * variables in declaration order.
 */
public class WorkflowJobDesc {

	private final String jobDescId;
	private final List<VariableDesc> variables = new ArrayList<VariableDesc>();

	public WorkflowJobDesc(String jobDescId) {
		this.jobDescId = jobDescId;
	}

	public void addVariable(VariableDesc variable) {
		variables.add(variable);
	}

	public String getJobDescID() {
		return jobDescId;
	}

	public List<VariableDesc> getVariables() {
		return variables;
	}
}
