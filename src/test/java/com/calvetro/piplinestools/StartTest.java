/*
 * Checks the program's start-up settings in three ways. Values written through PreferenceManager
 * are read back from a new PreferenceStore on the same file, which confirms they reach the disk.
 * The connection preference page's four text fields are filled and saved, then checked both in
 * memory and on disk, and the test's own settings are restored afterwards. The update check is run
 * for a module with a newer version file and for one with none, and only the first must raise a
 * dialog.
 */
package com.calvetro.piplinestools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

import com.calvetro.piplinestools.actions.HMMCompileDatabaseAction;
import com.calvetro.servercommons.UpdateChecker;
import com.calvetro.servercommons.preferences.PipelineConnectionPreferencePage;
import com.calvetro.testsupport.PanelTestSupport;
import com.calvetro.utils.PreferenceManager;

/**
 * What the start rests on: the connection settings kept across restarts and edited on their
 * preference page, and the update check.
 */
public class StartTest extends PanelTestSupport {

	/**
	 * The order must match the order in which the preference page's text fields are found. Entry i
	 * is filled into field i and then read back under KEYS[i].
	 */
	private static final String[] KEYS = { "ssh_host", "ssh_user", "ssh_password", "email" };

	@Test
	public void settingsSurviveARestart() throws Exception {
		// A value based on nanoTime cannot be left over from an earlier run, so only a fresh save
		// can pass.
		String value = "kept-" + System.nanoTime();
		PreferenceManager.getInstance().put("restart_check", value);
		assertEquals(value, restartedStore().getString("restart_check"));
	}

	@Test
	public void thePreferencePageStoresTheFourSettings() throws Exception {
		String[] values = { "pipeline.example.org", "alice", "s3cret", "alice@example.org" };
		try {
			PipelineConnectionPreferencePage page = new PipelineConnectionPreferencePage();
			page.createControl(shell);
			List<Text> fields = texts(page.getControl(), new ArrayList<>());
			// The depth-first walk must find exactly four Text fields on the page, which the loops
			// below depend on.
			assertEquals(4, fields.size());
			for (int i = 0; i < 4; i++)
				fields.get(i).setText(values[i]);
			// performOk must return true, meaning the page accepted the values and stored them.
			assertTrue(page.performOk());

			PreferenceStore restarted = restartedStore();
			for (int i = 0; i < 4; i++) {
				assertEquals(values[i], PreferenceManager.getInstance().get(KEYS[i], ""));
				assertEquals(values[i], restarted.getString(KEYS[i]));
			}
		} finally {
			// The test's own connection settings are put back even if an assertion failed, since
			// the other tests connect to the server with them.
			String[] own = { "127.0.0.1", USER, PASSWORD, "user@example.org" };
			for (int i = 0; i < 4; i++)
				PreferenceManager.getInstance().put(KEYS[i], own[i]);
		}
	}

	@Test
	public void theUpdateCheckTellsOfANewerVersionOnly() throws Exception {
		// The test writes a version file named after a test module holding 9.9.9, a version above
		// the 1.0.0 passed to the check. It deletes any file for the absent module, so that module
		// has no version file at all.
		File versions = new File("/home/gpro/versions");
		versions.mkdirs();
		File newer = new File(versions, "gpro-test-module");
		Files.writeString(newer.toPath(), "9.9.9\n");
		new File(versions, "gpro-absent-module").delete();
		try {
			UpdateChecker.do_ckeck("gpro-absent-module", "1.0.0");
			waitForUpdateChecks();
			// The check for the module without a version file must leave no dialog. Since an
			// absence cannot be waited for, the test first waits for the check's thread to end.
			assertEquals(List.of(), dialogs);

			UpdateChecker.do_ckeck("gpro-test-module", "1.0.0");
			waitFor("the update dialog", () -> !dialogs.isEmpty());
			assertDialog("9.9.9");
		} finally {
			newer.delete();
		}
	}

	@Test
	public void theHmmCompileMenuHasTheHmmTitle() {
		assertTrue(new HMMCompileDatabaseAction().getText().contains("HMM"));
	}

	/** The store as the program reads it after a restart: a new store on the same file. */
	private static PreferenceStore restartedStore() throws Exception {
		// The preference file's path comes from the gpro.preferences system property, so a new
		// store loaded from it sees only what was written to disk.
		PreferenceStore store = new PreferenceStore(System.getProperty("gpro.preferences"));
		store.load();
		return store;
	}

	/**
	 * Walks the control tree depth-first in child order and adds each Text to the given list,
	 * which is also returned.
	 */
	private static List<Text> texts(Control control, List<Text> found) {
		if (control instanceof Text)
			found.add((Text) control);
		else if (control instanceof Composite)
			for (Control child : ((Composite) control).getChildren())
				texts(child, found);
		return found;
	}

	/** Waits until the update checks' threads have ended, then runs what they left for the UI thread. */
	private void waitForUpdateChecks() {
		// The wait ends once no live thread is named "Update check".
		waitFor("the update check", () -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getName().equals("Update check") && t.isAlive()));
		flush();
	}
}
