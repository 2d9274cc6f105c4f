/*
 * Checks the building blocks that submitted scripts depend on. These are home-prefixed server
 * paths, E value validation, basenames compared against a real bash process, SSH success tied to
 * exit status and password, and the process query panel. A wrong ssh_password is written into the
 * shared PreferenceManager, so the test that does this restores the correct one in a finally
 * block; without that, later tests would fail to authenticate.
 */
package com.calvetro.pipelinestools.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.calvetro.pipelineCommander.PipelineCommanderSshUtils;
import com.calvetro.preprocessing.views.quality.FastqcComposite;
import com.calvetro.testsupport.PanelTestSupport;
import com.calvetro.utils.FilenameUtils;
import com.calvetro.utils.PreferenceManager;

/**
 * The rules every submitted script rests on: server paths, values, names as bash sees them, the
 * server's refusal of a wrong account, SSH exit status and the process panel.
 */
public class SubmissionTest extends PanelTestSupport {

	@Test
	public void ftpPathsBecomeServerPathsOnce() {
		String path = PipelineUtils.sanitizeFilePath("/data/reads.fq");
		assertEquals(HOME + "/data/reads.fq", path);
		// Idempotence: a path that already starts with HOME is returned unchanged rather than
		// prefixed a second time.
		assertEquals(path, PipelineUtils.sanitizeFilePath(path));
		// A bash variable inside the path survives, so per-file output folders can still be
		// expanded by the script.
		assertEquals(HOME + "/out/${filenoext}_nr", PipelineUtils.sanitizeFilePath("/out/${filenoext}_nr"));
		// A bare array expansion has no leading slash and is left untouched.
		assertEquals("${files[@]}", PipelineUtils.sanitizeFilePath("${files[@]}"));
		// A space-separated list is prefixed item by item, so each of the two paths gains HOME.
		assertEquals(HOME + "/a/output.csv " + HOME + "/b/c.csv", PipelineUtils.sanitizeFilePath("/a/output.csv /b/c.csv"));
	}

	@Test
	public void evaluesAreKeptOnlyWhenValid() {
		for (String valid : new String[] { "10", "0.001", "1e-20" })
			assertEquals(valid, PipelineUtils.getEvalueString(valid));
		// Empty, null and malformed text all give null, and the failing input is passed as the
		// assertion message.
		for (String invalid : new String[] { "abc", "", "1e", null })
			assertNull(PipelineUtils.getEvalueString(invalid), invalid);
	}

	@Test
	public void basenameIsWhatBashGives() throws Exception {
		List<String> paths = Arrays.asList("/data/reads.fq", "/data/a.b.c", "/data/noext", "/data/run.1/reads", "/data/.hidden");
		// The extra "bash" becomes $0, so the paths start at $1; ${filebase%.*} strips the
		// shortest dot suffix, turning "a.b.c" into "a.b" and ".hidden" into an empty string.
		List<String> command = new ArrayList<>(Arrays.asList("bash", "-c",
				"for file in \"$@\"; do filebase=$(basename \"$file\"); echo \"${filebase%.*}\"; done", "bash"));
		command.addAll(paths);
		Process bash = new ProcessBuilder(command).start();
		// Output is read before waitFor so a full pipe cannot stall the process; with limit -1 the
		// trailing newline leaves an empty last element, which the loop never reaches.
		List<String> expected = Arrays.asList(new String(bash.getInputStream().readAllBytes()).split("\n", -1));
		bash.waitFor();
		for (int i = 0; i < paths.size(); i++)
			assertEquals(expected.get(i), FilenameUtils.getBasename(paths.get(i)), paths.get(i));
	}

	@Test
	public void theServerRefusesAWrongPasswordAndThePanelWarns() throws Exception {
		// A first run with the correct password shows the channel works, so the later false can
		// only come from the password.
		assertTrue(PipelineExecutor.runCommandWithHTTP("echo accepted-run", "", "", ""));
		assertRan("accepted-run");
		// Removes any leftover "refused" folder, so the absence check below proves nothing was
		// written by this run.
		clean("refused");
		PreferenceManager.getInstance().put("ssh_password", "wrong");
		try {
			assertFalse(PipelineExecutor.runCommandWithHTTP("echo refused-run", "", "", ""));
			FastqcComposite panel = panel(FastqcComposite.class);
			fill(panel, "listInputComposite", "/data/reads.fq");
			fill(panel, "textOutput", "/refused");
			run(panel);
			assertDialog("FastQC: Error running command.");
			// A refused submission must not leave the FastQC command file in the output folder.
			assertFalse(new File(HOME, "refused/.fastqc_command").exists());
		} finally {
			PreferenceManager.getInstance().put("ssh_password", PASSWORD);
		}
	}

	@Test
	public void sshSucceedsOnlyOnExitStatusZero() {
		PipelineCommanderSshUtils ok = ssh(PASSWORD, "echo hello; exit 0");
		assertTrue(ok.hasFinishedSuccessfully());
		assertEquals("hello\n", ok.getReply());
		// A command that runs but exits with 3 still counts as a failure, and a wrong password
		// fails even for "exit 0".
		assertFalse(ssh(PASSWORD, "exit 3").hasFinishedSuccessfully());
		assertFalse(ssh("wrong", "exit 0").hasFinishedSuccessfully());
	}

	@Test
	public void theProcessPanelListsTheUsersProcesses() {
		ProcessQueryComposite composite = new ProcessQueryComposite(shell, 0);
		shell.layout(true, true);
		click(button(composite, "Query processes"));
		String[] processes = ((org.eclipse.swt.widgets.List) readField(composite, "listProcesses")).getItems();
		// The list is expected to contain the "ps x" line, and the whole list is printed if it is
		// missing.
		assertTrue(Arrays.stream(processes).anyMatch(p -> p.contains("ps x")), Arrays.toString(processes));
	}

	/**
	 * Builds and runs the command synchronously against the local host, so the caller can read the
	 * result right away.
	 */
	private PipelineCommanderSshUtils ssh(String password, String command) {
		PipelineCommanderSshUtils ssh = new PipelineCommanderSshUtils("127.0.0.1", USER, password, command, null, false);
		ssh.executeCommand();
		return ssh;
	}
}
