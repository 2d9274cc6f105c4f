/*
 * Tests that the FastQC and MID cleaner panels save their scripts into the output folder with the
 * expected command lines. Each also checks that the server ran the script, through a created
 * folder or a "command not found" log entry.
 */
package com.calvetro.preprocessing;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.calvetro.preprocessing.views.demultiplex.FastqMidCleanerComposite;
import com.calvetro.preprocessing.views.quality.FastqcComposite;
import com.calvetro.testsupport.PanelTestSupport;

public class QualityAndDemultiplexTest extends PanelTestSupport {

	@Test
	public void fastqcSubmitsItsScriptToTheOutputFolder() throws Exception {
		clean("fastqc");
		FastqcComposite panel = panel(FastqcComposite.class);
		fill(panel, "listInputComposite", "/data/reads_1.fq", "/data/reads_2.fq");
		fill(panel, "textOutput", "/fastqc");
		run(panel);
		String script = serverFile("fastqc/.fastqc_command");
		assertTrue(script.contains("fastqc --outdir " + HOME + "/fastqc/\"${filenoext}\"  \"${file}\""), script);
		assertTrue(script.contains(HOME + "/data/reads_2.fq"), script);
		// The server creates the reads_1 folder after submission, so the test polls for it instead
		// of checking once.
		waitFor("the script's folders", () -> new java.io.File(HOME + "/fastqc/reads_1").isDirectory());
	}

	@Test
	public void fastqMidCleanerSubmitsItsScriptToTheOutputFolder() throws Exception {
		clean("midcleaner");
		FastqMidCleanerComposite panel = panel(FastqMidCleanerComposite.class);
		fill(panel, "listInputComposite", "/data/s1.fq");
		fill(panel, "textInputMid", "/data/mids.txt");
		// The adapter contains a single quote, which the script must escape for the shell.
		fill(panel, "textInputAdapter", "AC'GT");
		fill(panel, "textOutput", "/midcleaner");
		run(panel);
		String script = serverFile("midcleaner/.fastqc_command");
		assertTrue(script.contains("files[0]=\"" + HOME + "/data/s1.fq\""), script);
		// 'AC'\''GT' closes the quoted text, adds an escaped quote and reopens the quoting, so the
		// tool receives AC'GT.
		assertTrue(script.contains("fastq-mid-cleaner -i  \"${file}\"  -m " + HOME + "/data/mids.txt -a 'AC'\\''GT' -o " + HOME + "/midcleaner/\"${filenoext}\" "), script);
		assertRan("fastq-mid-cleaner: command not found");
		assertTrue(new java.io.File(HOME + "/midcleaner/s1").isDirectory());
	}
}
