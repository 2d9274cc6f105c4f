/*
 * Drives four trimming panels through the shared panel helpers: each test fills inputs, output
 * folder and option rows, presses RUN, then waits for the script the panel saved under the home
 * and checks its command line. The run log holding the shell's 'command not found' shows the
 * script was executed on the server, where these tools are absent. The last test checks that a
 * Trimmomatic panel with no output folder is refused before any script is written.
 */
package com.calvetro.preprocessing;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

import com.calvetro.preprocessing.views.processing.CutadaptComposite;
import com.calvetro.preprocessing.views.processing.PrinseqLiteComposite;
import com.calvetro.preprocessing.views.processing.TrimPacBioComposite;
import com.calvetro.preprocessing.views.processing.TrimmomaticComposite;
import com.calvetro.testsupport.PanelTestSupport;

public class TrimmingTest extends PanelTestSupport {

	@Test
	public void cutadaptSubmitsAdaptersAndOptions() throws Exception {
		// Deleting the earlier output matters because serverFile returns as soon as the file
		// exists, so a script left by a previous run would be read instead of the new one.
		clean("cutadapt");
		CutadaptComposite panel = panel(CutadaptComposite.class);
		fill(panel, "listInputComposite", "/data/s1.fastq");
		fill(panel, "mTextOutput", "/cutadapt");
		fill(panel, "textAdaptersA", "AGATCGG\nTTT");
		fill(panel, "textAdaptersG", "CCC");
		option(panel, "compositeOptions", "-O", "5");
		// A null value checks a YES/NO option row, so the flag appears alone in the command.
		option(panel, "compositeOptions", "--discard", null);
		option(panel, "compositeOptions", "-q", "20");
		run(panel);
		String script = serverFile("cutadapt/.cutadapt_command");
		assertTrue(script.contains("files[0]='" + HOME + "/data/s1.fastq'"), script);
		// Each adapter line becomes its own quoted flag, and output goes to a folder named after
		// the input without its extension, inside the chosen output folder.
		assertTrue(script.contains("cutadapt -g 'AGATCGG' -g 'TTT' -a 'CCC' -O 5 --discard -q 20 -o " + HOME
				+ "/cutadapt/\"${filenoext}/${filebase}\" \"${file}\""), script);
		assertRan("cutadapt: command not found");
		assertTrue(new File(HOME + "/cutadapt/s1").isDirectory());
	}

	@Test
	public void prinseqSubmitsOneScriptPerFile() throws Exception {
		clean("prinseq");
		PrinseqLiteComposite panel = panel(PrinseqLiteComposite.class);
		fill(panel, "listInputComposite", "/data/s1.fastq");
		fill(panel, "textOutput", "/prinseq");
		option(panel, "compositeOptionsTrim", "-trim_left", "5");
		option(panel, "compositeOptionsFilter", "-noniupac", null);
		run(panel);
		// Prinseq gets a numbered script per input file, the first ending in _1.
		String script = serverFile("prinseq/.prinseq_command_1");
		assertTrue(script.contains("prinseq-lite.pl -trim_left 5 -noniupac"), script);
		assertTrue(script.contains(" -fastq " + HOME + "/data/s1.fastq -out_format 3 -out_good " + HOME + "/prinseq/s1/s1_good -out_bad "
				+ HOME + "/prinseq/s1/s1_bad"), script);
		assertRan("prinseq-lite.pl: command not found");
		assertTrue(new File(HOME + "/prinseq/s1").isDirectory());
	}

	@Test
	public void trimmomaticSubmitsAPairedEndRun() throws Exception {
		clean(".pipeline_command");
		TrimmomaticComposite panel = panel(TrimmomaticComposite.class);
		fill(panel, "listInputComposite", "/data/r_1.fq");
		fill(panel, "listInputComposite2", "/data/r_2.fq");
		// Phred64 is a radio button, so click selects it rather than toggling it.
		click(button(panel, "Phred64"));
		fill(panel, "textOutput", "/trimmomatic");
		option(panel, "compositeOptions", "LEADING", "3");
		option(panel, "compositeOptions", "MINLEN", "36");
		run(panel);
		String script = serverFile(".pipeline_command");
		// Output names are built from the first input's name without its extension, r_1 here.
		String out = HOME + "/trimmomatic/r_1";
		// The four outputs come in the order forward paired, forward unpaired, reverse paired,
		// reverse unpaired, and each option row becomes KEY:VALUE.
		assertTrue(script.startsWith("trimmomatic PE  -phred64  " + HOME + "/data/r_1.fq " + HOME + "/data/r_2.fq " + out + "_forward_paired.fq "
				+ out + "_forward_unpaired.fq " + out + "_reverse_paired.fq " + out + "_reverse_unpaired.fq LEADING:3 MINLEN:36;"), script);
		assertRan("trimmomatic: command not found");
	}

	@Test
	public void trimPacBioCorrectsThenTrimsEachFile() throws Exception {
		clean("canu");
		TrimPacBioComposite panel = panel(TrimPacBioComposite.class);
		fill(panel, "listInputComposite", "/data/pb.fastq");
		fill(panel, "textOutput", "/canu");
		option(panel, "compositeOptions", "genomeSize", "4.7m");
		run(panel);
		String script = serverFile("canu/.canu_command");
		String dir = HOME + "/canu/\"${filenoext}\"";
		assertTrue(script.contains("files[0]='" + HOME + "/data/pb.fastq'"), script);
		assertTrue(script.contains("canu -correct -p \"${filenoext}\" -d " + dir + " genomeSize='4.7m' -pacbio-raw \"${file}\""), script);
		// The trim step reads the corrected reads that the correct step leaves in the same
		// per-file folder, so it depends on the correct step having run first.
		assertTrue(script.contains("canu -trim -p \"${filenoext}\" -d " + dir + " genomeSize='4.7m' -pacbio-corrected " + dir + "/\"${filenoext}\".correctedReads.fasta.gz"), script);
		assertRan("canu: command not found");
		assertTrue(new File(HOME + "/canu/pb").isDirectory());
	}

	@Test
	public void anEmptyOutputFolderIsRefusedAndNothingIsSubmitted() throws Exception {
		clean(".pipeline_command");
		TrimmomaticComposite panel = panel(TrimmomaticComposite.class);
		fill(panel, "listInputComposite", "/data/r_1.fq");
		run(panel);
		assertDialog("Trimmomatic: Invalid output folder.");
		// The file was deleted before the run, so its absence shows the refusal came before
		// anything was submitted.
		assertFalse(new File(HOME, ".pipeline_command").exists());
	}
}
