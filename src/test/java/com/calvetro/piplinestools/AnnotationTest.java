/*
 * Drives the annotation panels through their widgets, then checks the script each one writes under
 * the server home: its exact text, the dialogs raised, and what running it left behind. That
 * includes "command not found" output, per-query folders and symbolic links. Files under HOME and
 * /home/gpro/db outlive each test, so tests clear their command file or output folder first with
 * freshRun, folder or clean. Without that, a script from an earlier test could satisfy the
 * assertions. Validation tests assert that the command file is absent after the dialogs.
 */
package com.calvetro.piplinestools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.List;
import org.junit.jupiter.api.Test;

import com.calvetro.piplinestools.views.pipeline.HmmEditorComposite;
import com.calvetro.piplinestools.views.pipeline.PipelineBlast;
import com.calvetro.piplinestools.views.pipeline.PipelineBlastProcess;
import com.calvetro.piplinestools.views.pipeline.PipelineDatabase;
import com.calvetro.piplinestools.views.pipeline.PipelineHmm2;
import com.calvetro.piplinestools.views.pipeline.PipelineHmmProcess;
import com.calvetro.piplinestools.views.pipeline.PipelineInterproCompositeForm2Local;
import com.calvetro.piplinestools.views.pipeline.PipelineInterproParseCompositeForm2Local;
import com.calvetro.testsupport.PanelTestSupport;

/**
 * Annotation menu: BLAST and HMM databases, BLAST step by step, HMMer, InterProScan and the two
 * "process results" panels.
 */
public class AnnotationTest extends PanelTestSupport {

	/** A system database the stand-in lists in blastdblist.php and links in precompiled_dbs.php. */
	private static void systemDatabase() throws Exception {
		// Only the file names matter, not their content; the three BLAST index extensions are also
		// what the import tests wait to see linked.
		for (String ext : new String[] { ".phr", ".pin", ".psq" })
			Files.write(new File("/home/gpro/db/testdb" + ext).toPath(), "x".getBytes());
	}

	/** A folder under the home, as the user drops it from the FTP viewer (it exists). */
	private static void folder(String pathInHome) throws Exception {
		// Cleaning first removes results from earlier runs; mkdirs also creates parents, so
		// "blast_proc/q1_nt" makes both levels.
		clean(pathInHome);
		new File(HOME, pathInHome).mkdirs();
	}

	/** Clears the command file the stand-in saves when no script path is given. */
	private static void freshRun() throws Exception {
		// The validation tests assert that this file does not exist, so it must be gone before
		// every run.
		clean(".pipeline_command");
	}

	private void waitForLink(String pathInHome) {
		Path link = new File(HOME, pathInHome).toPath();
		// The link is made by a script running on the server, so the test polls for it instead of
		// checking once.
		waitFor(link + " link", () -> Files.isSymbolicLink(link));
	}

	// ---------------------------------------------------------------- Format databases

	@Test
	public void compileDatabasesFormatsTheSelectedFastaFile() throws Exception {
		freshRun();
		PipelineDatabase panel = panel(PipelineDatabase.class);
		// Both files are listed, but only the one selected at index 1 is formatted.
		fill(panel, "listInput", "/db_in/other.fa", "/db_in/my.genome.fa");
		((List) readField(panel, "listInput")).select(1);
		fill(panel, "textOutput", "/blastdb");
		click((Button) readField(panel, "buttonBlastTypeP"));
		click(button(panel, "Compile databases"));
		String script = serverFile(".pipeline_command");
		// The output name drops the extension and replaces the remaining dots with underscores, so
		// "my.genome.fa" becomes "my_genome"; the protein button gives "-p T".
		assertEquals("formatdb -i " + HOME + "/db_in/my.genome.fa -n " + HOME + "/blastdb/my_genome -p T;\n", script);
		// formatdb is not installed, so this error is what proves the script was actually
		// executed.
		assertRan("formatdb: command not found");
	}

	@Test
	public void compileDatabasesNeedsASelectedInputAndAnOutputFolder() throws Exception {
		freshRun();
		PipelineDatabase panel = panel(PipelineDatabase.class);
		fill(panel, "listInput", "/db_in/my.genome.fa");
		fill(panel, "textOutput", "/blastdb");
		// The list holds a file but nothing is selected yet, which counts as empty input.
		click(button(panel, "Compile databases"));
		assertDialog("Pipeline: Input cannot be empty");
		// Now the input is selected and the output is cleared, so only the output error should
		// appear.
		fill(panel, "textOutput", "");
		((List) readField(panel, "listInput")).select(0);
		click(button(panel, "Compile databases"));
		assertDialog("Pipeline: Output cannot be empty");
		assertFalse(new File(HOME, ".pipeline_command").exists());
	}

	@Test
	public void importDatabaseLinksTheSystemDatabaseFiles() throws Exception {
		systemDatabase();
		folder("blastdb_import");
		clean(".command");
		PipelineDatabase panel = panel(PipelineDatabase.class);
		Combo combo = (Combo) readField(panel, "comboPrecompiled");
		// The combo is filled from the server's database list when the panel opens, so "testdb"
		// appears only because systemDatabase ran first.
		assertTrue(Arrays.asList(combo.getItems()).contains("testdb"), Arrays.toString(combo.getItems()));
		combo.select(combo.indexOf("testdb"));
		fill(panel, "textPrecompiledOutput", "/blastdb_import");
		click(button(panel, "Import database"));
		// The glob links every file whose name starts with testdb, which the loop below checks one
		// extension at a time.
		assertEquals("ln -s /home/gpro/db/testdb* " + HOME + "/blastdb_import", serverFile(".command"));
		for (String ext : new String[] { ".phr", ".pin", ".psq" })
			waitForLink("blastdb_import/testdb" + ext);
	}

	@Test
	public void hmmCompileLaunchesTheProfileScriptOverSsh() throws Exception {
		HmmEditorComposite panel = panel(HmmEditorComposite.class);
		fill(panel, "textInput", "/hmm_aln");
		fill(panel, "textOutput", "/hmm_prof");
		fill(panel, "textEmail", "user@example.org");
		click(button(panel, "Run"));
		// Only the launch dialog is checked here; this panel's script is not read back.
		assertDialog("HMMs and consensus sequences: Process launched. You will be notificated by email");
	}

	@Test
	public void hmmCompileWarnsOfEachMissingFolder() throws Exception {
		HmmEditorComposite panel = panel(HmmEditorComposite.class);
		click(button(panel, "Run"));
		assertDialog("HMM consensus: Invalid input");
		assertDialog("HMM consensus: Invalid output");
		// One click reports both missing folders and nothing else.
		assertEquals(2, dialogs.size(), dialogs.toString());
	}

	// ---------------------------------------------------------------- BLAST step by step

	private PipelineBlast blastPanel() throws Exception {
		return panel(PipelineBlast.class);
	}

	@Test
	public void blastRunsEachQueryThenParsesAndMergesTheReports() throws Exception {
		folder("blast_out");
		PipelineBlast panel = blastPanel();
		// The query, database and output widgets sit in a nested composite, so fields are read
		// from it rather than from the panel.
		Object input = readField(panel, "inputComposite");
		fill(input, "listBlastQuery", "/blast_in/q1.fa", "/blast_in/q2.fasta");
		fill(input, "listBlastDatabase", "/blastdb/nt");
		((List) readField(input, "listBlastDatabase")).select(0);
		fill(input, "textOutput", "/blast_out");
		run(panel);
		String script = serverFile("blast_out/.blast_command");
		String out = HOME + "/blast_out";
		// Each query becomes one bash array entry, in list order.
		assertTrue(script.contains("files[0]=" + HOME + "/blast_in/q1.fa\nfiles[1]=" + HOME + "/blast_in/q2.fasta\n"), script);
		// Each query gets its own folder named by the query without its extension plus the
		// database name, for example q2.fasta with nt gives q2_nt.
		assertTrue(script.contains("mkdir " + out + "/${filenoext}_nt"), script);
		// Parsing is chained with && after BLAST, so a report is only parsed if the search
		// succeeded; the double spaces must match exactly because this is a substring check.
		assertTrue(script.contains("php /home/gpro/scripts/blast_xml.php  -i ${file}  -d " + HOME + "/blastdb/nt  -p 'blastp'  -e '0.0001'  -o "
				+ out + "/${filenoext}_nt  -u 'gprotest'  -F T && /home/gpro/scripts/parse_blast_xml  -i " + out
				+ "/${filenoext}_nt  -o " + out + "/report_${filenoext}_nt.csv  -n '1'"), script);
		// The merge follows a bash wait and names each per-query report explicitly; it then
		// formats report_merged_raw.csv into report_merged.csv.
		assertTrue(script.contains("wait\n/home/gpro/scripts/merge_csv " + out + "/report_q1_nt.csv " + out + "/report_q2_nt.csv " + out
				+ "/report_merged_raw.csv && /home/gpro/scripts/format_csv -i " + out + "/report_merged_raw.csv -o " + out + "/report_merged.csv"),
				script);
		// php is missing, but the mkdir before it already ran, which is why the folders below
		// appear.
		assertRan("php: command not found");
		waitFor("the per-query folders", () -> new File(out, "q1_nt").isDirectory() && new File(out, "q2_nt").isDirectory());
	}

	@Test
	public void blastProcessOnlyParsesEverySubfolderOfTheResults() throws Exception {
		folder("blast_proc/q1_nt");
		new File(HOME, "blast_proc/q2_nt").mkdirs();
		PipelineBlast panel = blastPanel();
		click((Button) readField(panel, "buttonActivateBlast"));
		fill(readField(panel, "processComposite"), "textInputFolder", "/blast_proc/q1_nt");
		run(panel);
		String script = serverFile("blast_proc/.blast_command");
		// The output is written as "q1_nt/.." rather than a normalised parent path.
		String out = HOME + "/blast_proc/q1_nt/..";
		assertTrue(script.contains("files=($(ls -d " + out + "/*/))"), script);
		assertTrue(script.contains("/home/gpro/scripts/parse_blast_xml  -i ${file}  -o " + out + "/report_${filebase}.csv  -n '1'"), script);
		// Here merge_csv receives the folder itself, not a list of report files.
		assertTrue(script.contains("/home/gpro/scripts/merge_csv " + out + " " + out + "/report_merged_raw.csv && "), script);
		assertFalse(script.contains("blast_xml.php"), script);
		assertRan("parse_blast_xml: No such file or directory");
	}

	@Test
	public void blastRetrievalOnlyExtractsFromTheMergedReport() throws Exception {
		folder("blast_ret");
		PipelineBlast panel = blastPanel();
		click((Button) readField(panel, "buttonActivateBlast"));
		click((Button) readField(panel, "buttonActivateProcess"));
		click((Button) readField(panel, "buttonActivateRetrieval"));
		Object retrieval = readField(panel, "retrievalComposite");
		fill(retrieval, "textCsvInputFile", "/blast_ret");
		click((Button) readField(retrieval, "buttonExtractQuery"));
		fill(retrieval, "textDatabaseText", "/blastdb/nt.fa");
		run(panel);
		String script = serverFile("blast_ret/.blast_command");
		// The whole script is one extraction from report_merged.csv in the given folder; the query
		// button gives "-t q", and full sequences give "-l 0 -p 0".
		assertEquals("#!/bin/bash\n/home/gpro/scripts/extract_sequences_fasta -c " + HOME + "/blast_ret/report_merged.csv -f " + HOME
				+ "/blastdb/nt.fa -o " + HOME + "/blast_ret/matching_sequences.fa -l 0 -p 0 -t q;\n\n", script);
		assertRan("extract_sequences_fasta: No such file or directory");
	}

	@Test
	public void blastProcessAndRetrievalWithoutBlastExtractAfterTheMerge() throws Exception {
		folder("blast_pr");
		new File(HOME, "blast_pr/q1_nt").mkdirs();
		PipelineBlast panel = blastPanel();
		click((Button) readField(panel, "buttonActivateBlast"));
		click((Button) readField(panel, "buttonActivateRetrieval"));
		fill(readField(panel, "processComposite"), "textInputFolder", "/blast_pr/q1_nt");
		Object retrieval = readField(panel, "retrievalComposite");
		fill(retrieval, "textCsvInputFile", "/blast_pr");
		click((Button) readField(retrieval, "buttonExtractQuery"));
		fill(retrieval, "textDatabaseText", "/blastdb/nt.fa");
		run(panel);
		String script = serverFile("blast_pr/.blast_command");
		// Extraction is chained with && after the merged report, so it only runs once the merge
		// has succeeded.
		assertTrue(script.contains("/report_merged.csv && /home/gpro/scripts/extract_sequences_fasta -c " + HOME + "/blast_pr/report_merged.csv -f "), script);
	}

	@Test
	public void blastWithRetrievalNeedsTheProcessStep() throws Exception {
		folder("blast_bad");
		PipelineBlast panel = blastPanel();
		Object input = readField(panel, "inputComposite");
		fill(input, "listBlastQuery", "/blast_in/q1.fa");
		fill(input, "textOutput", "/blast_bad");
		click((Button) readField(panel, "buttonActivateProcess"));
		click((Button) readField(panel, "buttonActivateRetrieval"));
		run(panel);
		// Both dialogs come from a single run, and no script is written.
		assertDialog("BLAST: Cannot run retrieval without process step if running BLAST");
		assertDialog("Validation: Invalid output folder");
		assertFalse(new File(HOME, "blast_bad/.blast_command").exists());
		// with the retrieval off, a BLAST run without a selected database is refused
		click((Button) readField(panel, "buttonActivateRetrieval"));
		run(panel);
		assertDialog("Validation: One database must be selected.");
		assertFalse(new File(HOME, "blast_bad/.blast_command").exists());
	}

	// ---------------------------------------------------------------- HMMer

	@Test
	public void hmmerScansEachFastaOfTheConfigurationAndMergesTheReports() throws Exception {
		// The first half scans FASTA files without a configuration; the second half loads them
		// from a library configuration file.
		folder("hmm_in");
		folder("hmm_out");
		// FASTA files dropped on the panel's list are scanned without a configuration
		freshRun();
		PipelineHmm2 fastaPanel = panel(PipelineHmm2.class);
		Object fastaInput = readField(fastaPanel, "inputComposite");
		fill(readField(fastaInput, "textInputFasta"), "listInput", "/hmm_in/c.fasta", "/hmm_in/d.fa");
		fill(fastaInput, "listBlastDatabase", "/hmmdb/Pfam-A.hmm");
		((List) readField(fastaInput, "listBlastDatabase")).select(0);
		fill(fastaInput, "textOutput", "/hmm_out");
		((Button) readField(readField(fastaPanel, "processComposite"), "buttonJoinReports")).setSelection(false);
		click(button(fastaPanel, "Run HMM analysis"));
		assertTrue(dialogs.isEmpty(), dialogs.toString());
		String fastaScript = serverFile(".pipeline_command");
		assertTrue(fastaScript.contains("files[0]=" + HOME + "/hmm_in/c.fasta\nfiles[1]=" + HOME + "/hmm_in/d.fa\n"), fastaScript);
		assertFalse(fastaScript.contains("merge_csv"), fastaScript);

		freshRun();
		// The library block lists two FASTA paths, which the loader reports below as 1 library and
		// 2 files.
		Files.write(new File(HOME, "hmm_in/proj.gprolib").toPath(), ("#project_name=hmmproj\n#LIBRARY_START\n#input_format=FASTA\n"
				+ "#read_type=SHORT\n#library_format=SINGLE END\n" + HOME + "/hmm_in/a.fasta\n" + HOME + "/hmm_in/b.fa\n#LIBRARY_END\n").getBytes());
		PipelineHmm2 panel = panel(PipelineHmm2.class);
		Object input = readField(panel, "inputComposite");
		fill(readField(input, "configLoaderComposite"), "textConfigPath", "/hmm_in/proj.gprolib");
		// Processes pending UI events, so the loader can read the configuration and raise its
		// dialog before it is checked.
		flush();
		assertDialog("1 libraries and 2 files found.");
		fill(input, "listBlastDatabase", "/hmmdb/Pfam-A.hmm");
		((List) readField(input, "listBlastDatabase")).select(0);
		fill(input, "textOutput", "/hmm_out");
		click(button(panel, "Run HMM analysis"));
		String script = serverFile(".pipeline_command");
		String out = HOME + "/hmm_out";
		assertTrue(script.contains("files[0]=" + HOME + "/hmm_in/a.fasta\nfiles[1]=" + HOME + "/hmm_in/b.fa\n"), script);
		// The folder name keeps the database's extension, so a.fasta with Pfam-A.hmm gives
		// a_Pfam-A.hmm; scanning and parsing are chained with &&.
		assertTrue(script.contains("\tmkdir " + out + "/${filenoext}_Pfam-A.hmm && \n\tjava -jar /home/gpro/scripts/hmmscan_batch.jar -x hmmscan -i ${file}  -d "
				+ HOME + "/hmmdb/Pfam-A.hmm -o " + out + "/${filenoext}_Pfam-A.hmm  -e 0.0001 &&\n\tjava -jar /home/gpro/scripts/hmm_parse.jar -i "
				+ out + "/${filenoext}_Pfam-A.hmm  -c " + out + "/report_${filenoext}_Pfam-A.hmm.csv"), script);
		// This is a fresh panel where joining was not turned off, and the reports go straight into
		// report_merged.csv with no format step.
		assertTrue(script.contains("/home/gpro/scripts/merge_csv " + out + "/report_a_Pfam-A.hmm.csv " + out + "/report_b_Pfam-A.hmm.csv " + out
				+ "/report_merged.csv\n"), script);
		// The jar is missing, but each mkdir ran before it, so the per-file folders still appear.
		assertRan("Unable to access jarfile /home/gpro/scripts/hmmscan_batch.jar");
		waitFor("the per-file folders", () -> new File(out, "a_Pfam-A.hmm").isDirectory() && new File(out, "b_Pfam-A.hmm").isDirectory());
	}

	@Test
	public void hmmerNeedsALibraryConfigurationAndAnOutput() throws Exception {
		freshRun();
		PipelineHmm2 panel = panel(PipelineHmm2.class);
		click(button(panel, "Run HMM analysis"));
		// One click reports both the missing configuration and the missing output.
		assertDialog("Invalid options: Invalid library configuration file");
		assertDialog("Invalid options: Invalid output");
		assertFalse(new File(HOME, ".pipeline_command").exists());
	}

	@Test
	public void hmmerImportDatabaseLinksTheSystemDatabaseIntoTheFolder() throws Exception {
		systemDatabase();
		folder("hmm_db_import");
		PipelineHmm2 panel = panel(PipelineHmm2.class);
		Object input = readField(panel, "inputComposite");
		Combo combo = (Combo) readField(input, "comboPrecompiled");
		assertTrue(Arrays.asList(combo.getItems()).contains("testdb"), Arrays.toString(combo.getItems()));
		combo.select(combo.indexOf("testdb"));
		fill(input, "textPrecompiledOutput", "/hmm_db_import");
		click(button((Composite) input, "Import database"));
		// The dialog counts the files the glob linked: three, one per extension written by
		// systemDatabase.
		assertDialog("Import database: Database testdb imported into " + HOME + "/hmm_db_import (3 files)");
		for (String ext : new String[] { ".phr", ".pin", ".psq" })
			waitForLink("hmm_db_import/testdb" + ext);
	}

	// ---------------------------------------------------------------- InterProScan

	@Test
	public void interproParseStartsTheParserOverSsh() throws Exception {
		clean(".command");
		PipelineInterproParseCompositeForm2Local panel = panel(PipelineInterproParseCompositeForm2Local.class);
		fill(panel, "textInputFile", "/ipr_xml");
		fill(panel, "textOutputFolder", "/ipr_out");
		click(button(panel, "Run"));
		assertDialog("InterProScan parser: Parsing started");
		// Each given path is appended to HOME after a slash, which gives the double slash, and is
		// single-quoted; "screen -wipe" runs first.
		assertEquals("screen -wipe;java -jar /home/gpro/scripts/interpro_parse.jar -i '" + HOME + "//ipr_xml' -o '" + HOME
				+ "//ipr_out/report_interpro.csv'\n", serverFile(".command"));
	}

	@Test
	public void interproRunWritesOneXmlResultPerSequence() throws Exception {
		// Points the panel's job service at a local URL; this must be set before the panel is
		// built.
		System.setProperty("gpro.interpro.url", "http://127.0.0.1/iprscan/");
		Path dir = Files.createTempDirectory("ipr");
		Path fasta = dir.resolve("proteins.fa");
		// seqB's sequence is split over two lines, and the results are expected to join it into
		// "MSTNPKPQRKTK"; the text after the space in seqA's header is not part of its id.
		Files.write(fasta, ">seqA first\nMKVLAAGIV\n>seqB\nMSTNPKPQR\nKTK\n".getBytes());
		Path out = Files.createDirectory(dir.resolve("out"));
		PipelineInterproCompositeForm2Local panel = panel(PipelineInterproCompositeForm2Local.class);
		fill(panel, "textInputFile", fasta.toString());
		fill(panel, "textOutputFolder", out.toString());
		click(button(panel, "Select none"));
		// After "Select none", only these two programs are selected, so hmmsmart must be absent
		// from the result.
		click((Button) readField(panel, "buttonHmmPfam"));
		click((Button) readField(panel, "buttonGene3d"));
		click(button(panel, "Run"));
		// the launcher waits 30 s before it polls each job
		File first = out.resolve("iprscan_00000000.xml").toFile();
		File second = out.resolve("iprscan_00000001.xml").toFile();
		// The two-minute deadline leaves room for the 30-second delay before polling begins.
		long end = System.currentTimeMillis() + 120000;
		// The second file is only trusted once it holds the closing tag, so a partly written
		// result is not read.
		while (!(first.length() > 0 && second.length() > 0 && new String(Files.readAllBytes(second.toPath())).contains("</protein-matches>"))) {
			if (System.currentTimeMillis() > end)
				fail("no InterProScan results in " + out + "; dialogs: " + dialogs);
			// Keeps dispatching UI events while waiting, so the launcher's updates and dialogs are
			// processed; the loop sleeps only when there is nothing to dispatch.
			if (!display.readAndDispatch())
				Thread.sleep(100);
		}
		String a = new String(Files.readAllBytes(first.toPath()));
		String b = new String(Files.readAllBytes(second.toPath()));
		assertTrue(a.contains("<xref id=\"seqA\"/>") && a.contains("MKVLAAGIV"), a);
		assertTrue(b.contains("<xref id=\"seqB\"/>") && b.contains("MSTNPKPQRKTK"), b);
		assertTrue(a.contains("<analysis name=\"hmmpfam\"/>") && a.contains("<analysis name=\"gene3d\"/>"), a);
		assertFalse(a.contains("hmmsmart"), a);
		// Exactly two entries, so nothing but the two results is written to the output folder.
		assertEquals(2, out.toFile().list().length);
	}

	@Test
	public void interproRunNeedsASelectedProgram() throws Exception {
		PipelineInterproCompositeForm2Local panel = panel(PipelineInterproCompositeForm2Local.class);
		fill(panel, "textInputFile", "/tmp/none.fa");
		fill(panel, "textOutputFolder", "/tmp");
		click(button(panel, "Select none"));
		click(button(panel, "Run"));
		// The check on the program selection fires even though the input file does not exist.
		assertDialog("InterPro: Select a program");
	}

	// ---------------------------------------------------------------- Process results

	@Test
	public void processBlastResultsParsesFiltersAndExtracts() throws Exception {
		freshRun();
		PipelineBlastProcess panel = panel(PipelineBlastProcess.class);
		fill(panel, "listInput", "/blast_out/q1_nt");
		fill(panel, "textOutput", "/blast_proc_out");
		// Each radio is clicked on, and its default partner is cleared with setSelection, which
		// fires no event, so only the chosen option stays set.
		click((Button) readField(panel, "buttonRedundantQuery"));
		((Button) readField(panel, "buttonRedundantNone")).setSelection(false);
		click((Button) readField(panel, "buttonExportQuery"));
		((Button) readField(panel, "buttonExportOnlyCsv")).setSelection(false);
		fill(panel, "textDatabaseFasta", "/blastdb/nt.fa");
		click(button(panel, "Run"));
		assertDialog("Process BLAST result job: Process BLAST result job launched.");
		String script = serverFile(".pipeline_command");
		String out = HOME + "/blast_proc_out";
		// The report name carries a stamp generated on each run, so it is read back from the "-n"
		// argument rather than predicted.
		String report = script.replaceAll("(?s).*-n (report_\\d{8}_\\d{6}).*", "$1");
		// The steps run in order: parse, filter redundant hits, extract the query sequences ("-t
		// q") and apply reverse_frame to the same CSV and FASTA.
		assertTrue(script.startsWith("/home/gpro/scripts/parse_blast_xml  -i " + HOME + "/blast_out/q1_nt -o " + out + " -n " + report
				+ " -h 1 -e 0.0001 -u 'gprotest' -a 'user@example.org' -g T;\n"
				+ "/home/gpro/scripts/filter_redundant_csv " + out + "/" + report + ".csv 7 8 5;\n"
				+ "/home/gpro/scripts/extract_sequences_fasta -c " + out + "/" + report + ".csv -f " + HOME + "/blastdb/nt.fa -o " + out + "/"
				+ report + ".fa -l 0 -p 0 -t q;\n"
				+ "/home/gpro/scripts/reverse_frame --csv " + out + "/" + report + ".csv --fasta " + out + "/" + report + ".fa;\n"), script);
		// The parser's output.csv is renamed to the stamped report name.
		assertTrue(script.contains("mv " + out + "/output.csv " + out + "/" + report + ".csv;\n"), script);
		assertRan("parse_blast_xml: No such file or directory");

		// subject export from a compiled database, core sequence with a padding of 25
		freshRun();
		// The same panel is reused, and each radio pair is switched the same way as above.
		click((Button) readField(panel, "buttonExportSubject"));
		((Button) readField(panel, "buttonExportQuery")).setSelection(false);
		click((Button) readField(panel, "buttonDatabaseCompiled"));
		((Button) readField(panel, "buttonDatabaseFasta")).setSelection(false);
		click((Button) readField(panel, "buttonRetrieveCore"));
		((Button) readField(panel, "buttonRetrieveFull")).setSelection(false);
		click((Button) readField(panel, "buttonRetrieval1a"));
		fill(panel, "textRetrieval1", "25");
		fill(panel, "listDatabase", "/blastdb/nt");
		select((List) readField(panel, "listDatabase"), 0);
		click(button(panel, "Run"));
		script = serverFile(".pipeline_command");
		report = script.replaceAll("(?s).*-n (report_\\d{8}_\\d{6}).*", "$1");
		// A compiled database switches to extract_sequences_fastacmd; the core option with 25
		// gives "-l 1 -p 25" instead of "-l 0 -p 0".
		assertTrue(script.contains("/home/gpro/scripts/extract_sequences_fastacmd -c " + out + "/" + report + ".csv -d " + HOME + "/blastdb/nt -o " + out
				+ "/" + report + ".fa -l 1 -p 25;\n"), script);

		// mapping data only: the retrieval options are greyed again
		((Button) readField(panel, "buttonExportSubject")).setSelection(false);
		click((Button) readField(panel, "buttonExportOnlyCsv"));
		// With only CSV export selected, the database list is disabled.
		assertFalse(((List) readField(panel, "listDatabase")).isEnabled());
	}

	@Test
	public void processBlastResultsExportsSubjectsFromTheFastaDatabase() throws Exception {
		freshRun();
		PipelineBlastProcess panel = panel(PipelineBlastProcess.class);
		fill(panel, "listInput", "/blast_out/q1_nt");
		fill(panel, "textOutput", "/blast_proc_out");
		click((Button) readField(panel, "buttonExportSubject"));
		((Button) readField(panel, "buttonExportOnlyCsv")).setSelection(false);
		fill(panel, "textDatabaseFasta", "/blastdb/nt.fa");
		click(button(panel, "Run"));
		String script = serverFile(".pipeline_command");
		// Exporting subjects from the FASTA database ends the extraction with "-t s".
		assertTrue(script.contains(".csv -f " + HOME + "/blastdb/nt.fa -o ") && script.contains(" -l 0 -p 0 -t s;\n"), script);
	}

	@Test
	public void processBlastResultsNeedsTheFastaDatabaseForQueryExport() throws Exception {
		freshRun();
		PipelineBlastProcess panel = panel(PipelineBlastProcess.class);
		fill(panel, "listInput", "/blast_out/q1_nt");
		fill(panel, "textOutput", "/blast_proc_out");
		click((Button) readField(panel, "buttonExportQuery"));
		((Button) readField(panel, "buttonExportOnlyCsv")).setSelection(false);
		click(button(panel, "Run"));
		// Query export without a FASTA database is refused before any script is written.
		assertDialog("Process BLAST output: Please, select a FASTA database file for sequence retrieval");
		assertFalse(new File(HOME, ".pipeline_command").exists());
	}

	@Test
	public void processHmmerResultsParsesAndRemovesRedundantMatches() throws Exception {
		freshRun();
		PipelineHmmProcess panel = panel(PipelineHmmProcess.class);
		fill(panel, "listInput", "/hmm_out/a_Pfam-A.hmm");
		fill(panel, "textOutput", "/hmm_proc");
		click((Button) readField(panel, "buttonRedundant"));
		click(button(panel, "Run"));
		assertDialog("Process HMM result job: Process HMM result job launched.");
		// The parse uses the default E value; the redundancy button adds a second command that
		// runs on the same report.csv.
		assertEquals("java -jar /home/gpro/scripts/hmm_parse.jar -i " + HOME + "/hmm_out/a_Pfam-A.hmm -c " + HOME
				+ "/hmm_proc/report.csv -e 0.0001 -b 1 -n user@example.org\njava -jar /home/gpro/scripts/remove_redundant.jar  " + HOME
				+ "/hmm_proc/report.csv\n", serverFile(".pipeline_command"));
		assertRan("Unable to access jarfile /home/gpro/scripts/hmm_parse.jar");

		// the cleared form gets the default E value back for the next job
		freshRun();
		fill(panel, "listInput", "/hmm_out/a_Pfam-A.hmm");
		fill(panel, "textOutput", "/hmm_proc");
		click(button(panel, "Run"));
		// The second run on the same panel must again carry the default E value, " -e 0.0001 ".
		assertTrue(serverFile(".pipeline_command").contains(" -e 0.0001 "));
	}

	@Test
	public void processHmmerResultsRejectsABadEvalue() throws Exception {
		freshRun();
		PipelineHmmProcess panel = panel(PipelineHmmProcess.class);
		fill(panel, "listInput", "/hmm_out/a_Pfam-A.hmm");
		fill(panel, "textOutput", "/hmm_proc");
		// "1e-x" is not a valid number, so the run stops at validation and no script is written.
		fill(panel, "textEvalue", "1e-x");
		click(button(panel, "Run"));
		assertDialog("HMM process: Invalid evalue");
		assertFalse(new File(HOME, ".pipeline_command").exists());
	}
}
