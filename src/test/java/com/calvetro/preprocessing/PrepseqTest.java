/*
 * Tests the paired-input and CSV-driven preprocessing panels and the Platanus trimming panel. Each
 * fills the panel's lists, output folder and options, presses RUN, and compares the saved script
 * text with the expected command lines. The missing tool's "command not found" in the log, or a
 * folder the script creates, shows that the script ran. Mismatched paired inputs must be refused
 * with a dialog and must save no script.
 */
package com.calvetro.preprocessing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.calvetro.preprocessing.views.processing.FastqCollapserComposite;
import com.calvetro.preprocessing.views.processing.FastqCsvTrimmerComposite;
import com.calvetro.preprocessing.views.processing.FastqIntersectComposite;
import com.calvetro.preprocessing.views.processing.PlatanusComposite;
import com.calvetro.testsupport.PanelTestSupport;

public class PrepseqTest extends PanelTestSupport {

	@Test
	public void fastqCollapserSubmitsAPairedRun() throws Exception {
		clean("collapser");
		FastqCollapserComposite panel = panel(FastqCollapserComposite.class);
		fill(panel, "listInputComposite", "/data/a_1.fq");
		fill(panel, "listInputComposite2", "/data/a_2.fq");
		fill(panel, "textOutput", "/collapser");
		run(panel);
		String script = serverFile("collapser/.fastqcollapser_command");
		// files and files2 are index-aligned arrays, so entry 0 of each forms one pair: a_1 with
		// a_2.
		assertTrue(script.contains("files[0]=\"" + HOME + "/data/a_1.fq\"\nfiles2[0]=\"" + HOME + "/data/a_2.fq\""), script);
		assertTrue(script.contains("fastq-collapser -i1 \"${file}\"  -i2 \"${file2}\"  -o " + HOME + "/collapser/\"${filenoext}\""), script);
		assertRan("fastq-collapser: command not found");
		// a_1 is the input's name without its .fq extension, the same ${filenoext} folder the tool
		// line writes into.
		assertTrue(new File(HOME + "/collapser/a_1").isDirectory());
	}

	@Test
	public void fastqCollapserRefusesUnmatchedInputCounts() throws Exception {
		clean("collapser");
		FastqCollapserComposite panel = panel(FastqCollapserComposite.class);
		// Two files in the first list against one in the second cannot be paired, so the counts do
		// not match.
		fill(panel, "listInputComposite", "/data/a_1.fq", "/data/b_1.fq");
		fill(panel, "listInputComposite2", "/data/a_2.fq");
		fill(panel, "textOutput", "/collapser");
		run(panel);
		assertDialog("Input validation: Input file counts not matching");
		assertFalse(new File(HOME, "collapser/.fastqcollapser_command").exists());
	}

	@Test
	public void fastqIntersectPassesItsOptions() throws Exception {
		clean("intersect");
		FastqIntersectComposite panel = panel(FastqIntersectComposite.class);
		fill(panel, "listInputComposite", "/data/a_1.fq");
		fill(panel, "listInputComposite2", "/data/a_2.fq");
		fill(panel, "textOutput", "/intersect");
		// Null values tick the -m and -nosort boxes. They appear in the script in the order they
		// were set, followed by a -v that the test did not set.
		option(panel, "compositeOptions", "-m", null);
		option(panel, "compositeOptions", "-nosort", null);
		run(panel);
		String script = serverFile("intersect/.fastqintersect_command");
		assertTrue(script.contains("files2[0]=\"" + HOME + "/data/a_2.fq\""), script);
		assertTrue(script.contains("fastq-intersect -i1 \"${file}\"  -i2 \"${file2}\"  -m -nosort -o " + HOME + "/intersect/\"${filenoext}\" -v"), script);
		assertRan("fastq-intersect: command not found");
	}

	@Test
	public void fastqCsvTrimmerSharesOneCsvAmongTheFastqFiles() throws Exception {
		clean("csvtrim");
		FastqCsvTrimmerComposite panel = panel(FastqCsvTrimmerComposite.class);
		fill(panel, "listInputFastq", "/data/a.fq", "/data/b.fq");
		fill(panel, "listInputCsv", "/data/hits.psl");
		fill(panel, "textOutput", "/csvtrim");
		option(panel, "compositeOptions", "-min_match", "30");
		option(panel, "compositeOptions", "-end", "13");
		option(panel, "compositeOptions", "-separator", "SEMICOLON");
		option(panel, "compositeOptions", "-notrim", null);
		run(panel);
		String script = serverFile("csvtrim/.fastqcsvtrimmer_command");
		String rest = " -csv " + HOME + "/data/hits.psl -min_match 30 -end 13 -separator SEMICOLON -notrim -output " + HOME + "/csvtrim;\n";
		// The whole script must be exactly one line per FASTQ file. Both lines share the single
		// CSV and the same options, so two FASTQ inputs give two identical tails.
		assertTrue(script.equals("fastq-csv-trimmer -fastq " + HOME + "/data/a.fq" + rest + "fastq-csv-trimmer -fastq " + HOME + "/data/b.fq" + rest), script);
		assertDialog("Command launched successfully.");
		assertRan("fastq-csv-trimmer: command not found");
	}

	@Test
	public void platanusTrimsAMatePairLibraryFromItsConfiguration() throws Exception {
		clean("platanus");
		clean(".pipeline_command");
		new File(HOME, "platanus").mkdirs();
		// The configuration describes one mate-pair library with two pairs, mp_1/mp_2 and
		// mq_1/mq_2, four files in all.
		Files.writeString(Path.of(HOME, "platanus/mp.gprolib"), "#project_name=mp\n#LIBRARY_START\n#input_format=FASTQ\n#read_type=SHORT\n"
				+ "#library_format=MATE PAIR SEPARATE\n/data/mp_1.fq\n/data/mp_2.fq\n/data/mq_1.fq\n/data/mq_2.fq\n#LIBRARY_END\n");
		PlatanusComposite panel = panel(PlatanusComposite.class);
		// Loading must report one library and four files before the options are set.
		loadConfiguration(panel, "configInputLoaderComposite", "/platanus/mp.gprolib", "1 libraries and 4 files found.");
		option(panel, "compositeOptions", "-q", "20");
		option(panel, "compositeOptions", "-f", null);
		run(panel);
		assertRan("platanus_internal_trim: command not found");
		// each file goes with its own mate, and no mate is submitted on its own: the last built command is the last one saved
		assertEquals("platanus_internal_trim -i " + HOME + "/data/mq_1.fq " + HOME + "/data/mq_2.fq -q 20 -f", serverFile(".pipeline_command"));
	}
}
