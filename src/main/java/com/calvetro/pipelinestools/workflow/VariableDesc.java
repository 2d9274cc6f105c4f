package com.calvetro.pipelinestools.workflow;

/**
 * Declares one variable of a job: its key, what kind of value it holds and whether it is an input,
 * an output or an option. Required variables carry a readable name, used in validation messages.
 */
public class VariableDesc {

	public enum VariableRole {
		Input, Output, Option
	}

	/**
	 * The constant File shadows java.io.File inside this class.
	 */
	public enum VariableType {
		File, Folder, NONE
	}

	/**
	 * Set by the job constructors after creation; a required variable must have a non-empty value
	 * for the job to be valid.
	 */
	public boolean isRequired;

	private final String key;
	private final VariableType varType;
	private final VariableRole varRole;
	private String varName;

	public VariableDesc(String key, VariableType varType, VariableRole varRole) {
		this.key = key;
		this.varType = varType;
		this.varRole = varRole;
	}

	public void setVarName(String varName) {
		this.varName = varName;
	}

	public String getKey() {
		return key;
	}

	/**
	 * Falls back to the key when no readable name was set.
	 */
	public String getVarName() {
		return varName != null ? varName : key;
	}

	public VariableRole getVarRole() {
		return varRole;
	}
}
