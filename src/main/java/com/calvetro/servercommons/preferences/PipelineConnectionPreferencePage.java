/*
 * Edits four string keys (ssh_host, ssh_user, ssh_password, email) in the PreferenceManager store,
 * which the FTP view and the update check read. The field editors load the values when the page
 * opens and write them into the store on OK. performOk then saves the store, so the values are
 * kept for the next start.
 */
package com.calvetro.servercommons.preferences;

import java.io.IOException;

import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPersistentPreferenceStore;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

import com.calvetro.utils.PreferenceManager;

/**
 * The "Pipeline connection settings" page: the server host, the account and the notification
 * email, kept in the store that PreferenceManager reads.
 */
public class PipelineConnectionPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	public PipelineConnectionPreferencePage() {
		super(GRID);
		// The store is set in the constructor so that it is in place before the field editors are
		// created and loaded from it.
		setPreferenceStore(PreferenceManager.getInstance().getStore());
		setDescription("Connection to the pipeline server");
	}

	public void init(IWorkbench workbench) {
	}

	protected void createFieldEditors() {
		addField(new StringFieldEditor("ssh_host", "Server host:", getFieldEditorParent()));
		addField(new StringFieldEditor("ssh_user", "User:", getFieldEditorParent()));
		StringFieldEditor password = new StringFieldEditor("ssh_password", "Password:", getFieldEditorParent());
		// Only the text shown on screen is masked.
		password.getTextControl(getFieldEditorParent()).setEchoChar('*');
		addField(password);
		addField(new StringFieldEditor("email", "Email:", getFieldEditorParent()));
	}

	public boolean performOk() {
		boolean ok = super.performOk();
		// super.performOk only writes the field values into the store; save writes the store out.
		// A failed save is only printed, and the page still returns the editors' result.
		try {
			((IPersistentPreferenceStore) getPreferenceStore()).save();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ok;
	}
}
