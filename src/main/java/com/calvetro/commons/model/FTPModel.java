package com.calvetro.commons.model;

/**
 * One entry of a remote folder listed by {@link FTPManager#getList}: its name and its absolute
 * FTP path.
 */
public class FTPModel {

	private String name;
	private String fullPath;

	public FTPModel(String folder, String name) {
		this.name = name;
		this.fullPath = (folder + "/" + name).replaceAll("/{2,}", "/");
	}

	public String getName() {
		return name;
	}

	/**
	 * The listed folder plus "/" plus the name, e.g. "/data/run1/p.gprolib".
	 */
	public String getFullPath() {
		return fullPath;
	}
}
