package com.calvetro.config.views;

import java.util.ArrayList;
import java.util.List;

/**
 * One input configuration: the project name and its libraries, in the order they were added (file
 * order when parsed). A new model has an empty library list, never null.
 */
public class ConfigModel {

	private String projectName;
	private List<ConfigLibrary> libraries;

	/**
	 * The name may be null, for example when the "#project_name=" line has no readable value.
	 */
	public ConfigModel(String projectName) {
		this.projectName = projectName;
		this.libraries = new ArrayList<ConfigLibrary>();
	}

	public String getProjectName() {
		return projectName;
	}

	/**
	 * Returns the live list, so changes made through it show in the model.
	 */
	public List<ConfigLibrary> getLibraries() {
		return libraries;
	}

	public void addLibrary(ConfigLibrary library) {
		libraries.add(library);
	}

	/**
	 * Total number of files over all libraries.
	 */
	public int getFileCount() {
		int count = 0;
		for (ConfigLibrary library : libraries) {
			count += library.getFileCount();
		}
		return count;
	}
}
