package com.calvetro.utils;

import java.io.File;
import java.io.IOException;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;

/**
 * The one persistent store of the pipeline connection settings (ssh_host, ssh_user, ssh_password,
 * email...). The "Pipeline connection settings" preference page edits the same store, so every get
 * sees the values saved there. The store is a properties file, ~/.gpro/pipeline.properties unless
 * the system property gpro.preferences names another one.
 */
public class PreferenceManager {

	private static PreferenceManager instance;

	private PreferenceStore store;

	private PreferenceManager() {
		File file = new File(System.getProperty("gpro.preferences",
				System.getProperty("user.home") + "/.gpro/pipeline.properties"));
		file.getParentFile().mkdirs();
		store = new PreferenceStore(file.getAbsolutePath());
		try {
			if (file.exists())
				store.load();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static synchronized PreferenceManager getInstance() {
		if (instance == null)
			instance = new PreferenceManager();
		return instance;
	}

	/**
	 * Returns the stored value, or the default when the key was never stored.
	 */
	public String get(String key, String defaultValue) {
		return store.contains(key) ? store.getString(key) : defaultValue;
	}

	/**
	 * Stores the value and saves the store at once.
	 */
	public void put(String key, String value) {
		store.setValue(key, value);
		try {
			store.save();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The store behind this manager, for the preference page.
	 */
	public IPreferenceStore getStore() {
		return store;
	}
}
