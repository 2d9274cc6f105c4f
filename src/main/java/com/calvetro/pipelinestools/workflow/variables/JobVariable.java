package com.calvetro.pipelinestools.workflow.variables;

import com.calvetro.pipelinestools.workflow.VariableDesc;

/**
 * The value of one variable of a job. Keys that the job never declared have no descriptor, so
 * their role is null.
 */
public class JobVariable {

	private final String key;
	private final VariableDesc desc;
	private String value;

	public JobVariable(String key, VariableDesc desc) {
		this.key = key;
		this.desc = desc;
	}

	public String getKey() {
		return key;
	}

	/**
	 * Null while unset.
	 */
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public VariableDesc getDesc() {
		return desc;
	}

	public VariableDesc.VariableRole getDescVarRole() {
		return desc == null ? null : desc.getVarRole();
	}
}
