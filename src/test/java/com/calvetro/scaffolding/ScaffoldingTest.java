/*
 * Checks three scaffolding and gap-filling panels that read paired-end libraries from a project
 * configuration. pairedLibrary writes that configuration under the home, the FTP explorer is
 * opened, and loadConfiguration sets the loader's path and checks its report before the other
 * fields are filled and the run button is pressed. Each success test then reads the command sent
 * and the result path added to the project file in the output folder; each failure test checks the
 * message dialog for a bad or missing value.
 */
package com.calvetro.scaffolding;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.times;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.mockito.Mockito;

import com.calvetro.gapFilling.views.GapCloserComposite;
import com.calvetro.pipelinestools.utils.PipelineExecutor;
import com.calvetro.scaffolding.views.BESSTComposite;
import com.calvetro.scaffolding.views.OPERALongReadsComposite;
import com.calvetro.testsupport.PanelTestSupport;

public class ScaffoldingTest extends PanelTestSupport {

	@Test
	public void gapCloserUploadsItsLibraryFileAndNamesItInTheCommand() throws Exception {
		String config = pairedLibrary("asmgap", "pe");
		// Opened before the configuration is loaded so that a lookup of the explorer view through
		// WorkspaceUtils.findView returns it.
		openFtpExplorer();
		GapCloserComposite panel = panel(GapCloserComposite.class);
		// One pair gives one library of two files.
		loadConfiguration(panel, "configLoaderComposite", config, "1 libraries and 2 files found.");
		fill(panel, "text_scaffoldFile", "/asmgap/in/scaffolds.fa");
		fill(panel, "text_max_rd_len", "100");
		fill(panel, "text_overlap", "25");
		fill(panel, "textPrefix", "filled");
		fill(panel, "textOutput", "/asmgap/out");
		run(panel);
		String script = serverFile("asmgap/out/run_gapcloser");
		String out = HOME + "/asmgap/out";
		assertTrue(script.startsWith("GapCloser  -a " + HOME + "/asmgap/in/scaffolds.fa  -b " + out + "/soap"), script);
		assertTrue(script.contains(".config  -l 100  -p 25  -o " + out + "/filled "), script);
		// The uploaded library file gets a generated numeric name, so it is found in the script
		// rather than predicted; group one is its file name.
		Matcher matcher = Pattern.compile(out + "/(soap\\d+\\.config)").matcher(script);
		assertTrue(matcher.find(), script);
		String soap = serverFile("asmgap/out/" + matcher.group(1));
		assertTrue(soap.contains("q1=" + HOME + "/asmgap/in/pe_1.fq\nq2=" + HOME + "/asmgap/in/pe_2.fq\n"), soap);
		assertRan("GapCloser: command not found");
		// The project file in the output folder gains the result, the prefix plus .fill.
		assertTrue(serverFile("asmgap/out/asm.gprolib").contains("/asmgap/out/filled.fill\n"));
		// a library file that cannot be uploaded (no such folder) stops the run: no command names it
		fill(panel, "textOutput", "/asmgap/missing");
		run(panel);
		assertDialog("Upload configuration file: Error");
		assertFalse(new File(HOME, "asmgap/missing/run_gapcloser").exists());
	}

	@Test
	public void gapCloserNeedsAnIntegerReadLength() throws Exception {
		GapCloserComposite panel = panel(GapCloserComposite.class);
		fill(panel, "text_scaffoldFile", "/asmgap/in/scaffolds.fa");
		fill(panel, "text_max_rd_len", "long");
		fill(panel, "text_overlap", "25");
		fill(panel, "textOutput", "/asmgap/out");
		run(panel);
		assertDialog("Max rd length must be an integer number");
	}

	@Test
	public void besstMapsTheLibraryReadsAndScaffolds() throws Exception {
		// Two pairs, pe and mp, in one library make four files.
		String config = pairedLibrary("asmbesst", "pe", "mp");
		openFtpExplorer();
		BESSTComposite panel = panel(BESSTComposite.class);
		loadConfiguration(panel, "configComposite", config, "1 libraries and 4 files found.");
		fill(panel, "textFileContig", "/asmbesst/in/contigs.fa");
		fill(panel, "textFileOutput", "/asmbesst/out");
		// This panel writes the shared .pipeline_command in the home, which another test may have
		// left, so it is removed for serverFile to wait for the new one.
		new File(HOME, ".pipeline_command").delete();
		// This panel's button reads Run, not RUN, so the run helper cannot be used.
		click(button(panel, "Run"));
		String script = serverFile(".pipeline_command");
		String in = HOME + "/asmbesst/in/";
		String out = HOME + "/asmbesst/out";
		assertTrue(script.startsWith("bwa index  -p "), script);
		// SAM names number the library then the pair: library_1_pair_1 is the first pair of the
		// first library.
		assertTrue(script.contains("bwa mem -t 10 contigs " + in + "pe_1.fq " + in + "pe_2.fq  > " + out + "/library_1_pair_1.sam"), script);
		assertTrue(script.contains("picard SortSam SO=coordinate INPUT=" + out + "/library_1_pair_1.sam"), script);
		// one mean, deviation and orientation for each BAM
		assertTrue(script.contains("runBESST  -c " + in + "contigs.fa -f " + out + "/library_1_pair_1.bam " + out + "/library_1_pair_2.bam "), script);
		// The configuration's insert size 300 and deviation 30.0 appear once per BAM, so two pairs
		// give 300 300 and 30.0 30.0, and Forward/Reverse gives fr for each.
		assertTrue(script.endsWith(" -m 300 300 -s 30.0 30.0 --orientation fr fr -y  --no_score  --score_cutoff '1.5' -o " + out + ";\n"), script);
		assertRan("runBESST: command not found");
		assertTrue(serverFile("asmbesst/out/asm.gprolib").contains("/asmbesst/out/scaffoldSeq.fasta\n"));
	}

	@Test
	public void besstNeedsALibraryConfiguration() throws Exception {
		BESSTComposite panel = panel(BESSTComposite.class);
		fill(panel, "textFileContig", "/asmbesst/in/contigs.fa");
		fill(panel, "textFileOutput", "/asmbesst/out");
		new File(HOME, ".pipeline_command").delete();
		click(button(panel, "Run"));
		assertDialog("Invalid library configuration file");
		assertFalse(new File(HOME, ".pipeline_command").exists());
	}

	@Test
	public void operaSubmitsOneCommandPerReadPair() throws Exception {
		String config = pairedLibrary("asmopera", "short", "longer");
		openFtpExplorer();
		OPERALongReadsComposite panel = panel(OPERALongReadsComposite.class);
		loadConfiguration(panel, "configComposite", config, "1 libraries and 4 files found.");
		fill(panel, "textFileContig", "/asmopera/in/contigs.fa");
		fill(panel, "textFileLongRead", "/asmopera/in/pacbio.fa");
		fill(panel, "textFileOutput", "/asmopera/out");
		fill(panel, "textOptionKmer", "31");
		ArgumentCaptor<String> commands = ArgumentCaptor.forClass(String.class);
		// CALLS_REAL_METHODS keeps the real submission running while the mock records each call;
		// verify stays inside the block because closing the mock ends the recording.
		try (MockedStatic<PipelineExecutor> executor = Mockito.mockStatic(PipelineExecutor.class, Mockito.CALLS_REAL_METHODS)) {
			click(button(panel, "Run"));
			// One submission per read pair, two here; the captor keeps them in call order.
			executor.verify(() -> PipelineExecutor.runCommandWithHTTP(commands.capture(), anyString(), anyString(), anyString()), times(2));
		}
		List<String> submitted = commands.getAllValues();
		String in = HOME + "/asmopera/in/";
		String common = "OPERA-LG  --opera /usr/local/opera-lg/bin  --blasr blasr  --contig-file " + in + "contigs.fa";
		String tail = " --long-read-file " + in + "pacbio.fa --output-directory " + HOME + "/asmopera/out --output-prefix ";
		// Commands follow the order of the pairs in the library file, and the output prefix is the
		// first read's name without its extension, short_1.
		assertEquals(common + " --illumina-read1 " + in + "short_1.fq --illumina-read2 " + in + "short_2.fq" + tail + "short_1 --kmer 31", submitted.get(0));
		assertEquals(common + " --illumina-read1 " + in + "longer_1.fq --illumina-read2 " + in + "longer_2.fq" + tail + "longer_1 --kmer 31", submitted.get(1));
		assertRan("OPERA-LG: command not found");
		assertTrue(serverFile("asmopera/out/asm.gprolib").contains("/asmopera/out/scaffoldSeq.fasta\n"));
	}

	@Test
	public void operaNeedsAnIntegerKmer() throws Exception {
		OPERALongReadsComposite panel = panel(OPERALongReadsComposite.class);
		fill(panel, "textFileContig", "/asmopera/in/contigs.fa");
		fill(panel, "textFileLongRead", "/asmopera/in/pacbio.fa");
		fill(panel, "textFileOutput", "/asmopera/out");
		// The value ends in the letter l, so it is not an integer.
		fill(panel, "textOptionKmer", "3l");
		click(button(panel, "Run"));
		assertDialog("Kmer value must be an integer");
	}

	/**
	 * Writes a project "asm" with one paired-end FASTQ library (a pair <name>_1.fq, <name>_2.fq per
	 * name) into <folder>/in, makes <folder>/out, and returns the configuration's FTP path.
	 */
	private static String pairedLibrary(String folder, String... names) throws IOException {
		clean(folder);
		File in = new File(HOME, folder + "/in");
		in.mkdirs();
		new File(HOME, folder + "/out").mkdirs();
		// Insert size 300, deviation 30.0 and orientation Forward/Reverse are the values the BESST
		// test expects once per BAM.
		StringBuilder config = new StringBuilder("#project_name=asm\n\n#LIBRARY_START\n#input_format=FASTQ\n#read_type=SHORT\n"
				+ "#library_format=PAIR END SEPARATE\n#library_orientation=Forward/Reverse\n#insert_size=300\n"
				+ "#insert_size_std_dev=30.0\n#max_read_len=100\n");
		for (String name : names)
			config.append(in + "/" + name + "_1.fq\n" + in + "/" + name + "_2.fq\n");
		config.append("#LIBRARY_END\n");
		Files.write(new File(in, "asm.gprolib").toPath(), config.toString().getBytes());
		// FTP paths are rooted at the home, so this is the loader's path for the file just
		// written.
		return "/" + folder + "/in/asm.gprolib";
	}
}
