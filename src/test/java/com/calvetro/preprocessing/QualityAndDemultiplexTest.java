package com.calvetro.preprocessing;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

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
		assertTrue(script.contains("fastqc --outdir " + HOME + "/fastqc/"), script);
		assertTrue(script.contains(HOME + "/data/reads_2.fq"), script);
		waitFor("the script's folders", () -> new java.io.File(HOME + "/fastqc/reads_1").isDirectory());
	}
}
