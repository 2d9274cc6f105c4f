/*
 * Tests the Augustus Hints, Training and Prediction panels by filling their SWT widgets through
 * reflection, pressing RUN, and checking the script the server saved to .pipeline_command. The log
 * is then checked to confirm the script was actually run. For the Hints panel, one of four method
 * radios picks which command chain is built. Every hints script must also be ASCII, must pass a
 * bash syntax check and must have no path joined onto the word before it. Refused submissions are
 * checked through the error dialog's text and through the absence of a saved script.
 */
package com.calvetro.piplinestools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.junit.jupiter.api.Test;

import com.calvetro.piplinestools.views.pipeline.PipelineAugustusCompositeHints;
import com.calvetro.piplinestools.views.pipeline.PipelineAugustusCompositePrediction;
import com.calvetro.piplinestools.views.pipeline.PipelineAugustusCompositeTraining;
import com.calvetro.testsupport.PanelTestSupport;
import com.calvetro.utils.PreferenceManager;

/** Gene prediction > Augustus: the Hints, Training and Prediction tabs. */
public class GenePredictionTest extends PanelTestSupport {

	/** Sets the text of a PreprocessingInputSingleComposite / OutputComposite field of the panel. */
	private void path(Object panel, String field, String value) {
		// The field holds a composite, not a Text, so the text is written into that composite's
		// own input or output field.
		Object composite = readField(panel, field);
		// The field name is chosen from the composite's class name. For example, a composite whose
		// simple class name contains "Output" gets textOutput, and any other gets textInput.
		fill(composite, composite.getClass().getSimpleName().contains("Output") ? "textOutput" : "textInput", value);
	}

	/** Selects one of the hints method radios and clears the others. */
	private void method(PipelineAugustusCompositeHints panel, String radio) {
		// Each radio is set to whether its name equals the one asked for, so one radio ends up
		// selected. A name outside these four clears them all.
		for (String r : new String[] { "buttonMethodProtein", "buttonMethodRepeats", "buttonMethodRnaseq", "buttonMethodEsts" })
			((Button) readField(panel, r)).setSelection(r.equals(radio));
	}

	/** Presses RUN with no earlier script or log, and returns the script the server saved. */
	private String submit(org.eclipse.swt.widgets.Composite panel) throws Exception {
		// Both files are removed first, so the script read back and the log checked afterwards can
		// only come from this run.
		clean(".pipeline_command");
		clean(".pipeline.log");
		run(panel);
		return serverFile(".pipeline_command");
	}

	/**
	 * The script is plain ASCII, bash reads it without a syntax error (bash -n), and no path is
	 * glued to the word before it, as in "genoma.fa/home/...".
	 */
	private void assertShellScript(String script) throws Exception {
		assertTrue(script.chars().allMatch(c -> c < 128), script);
		// With -n, bash only parses what it reads on standard input and runs none of it. Standard
		// error is merged into the output so that syntax messages reach the assertion text.
		Process bash = new ProcessBuilder("bash", "-n").redirectErrorStream(true).start();
		bash.getOutputStream().write(script.getBytes(StandardCharsets.UTF_8));
		// Closing standard input ends the script for bash; without it bash would keep waiting for
		// input and waitFor would never return.
		bash.getOutputStream().close();
		// The output is drained before waitFor, so a long error report cannot block bash on a full
		// pipe.
		String errors = new String(bash.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, bash.waitFor(), errors + "\n" + script);
		// The pattern matches a character other than a blank or '=' placed right before /home/ or
		// /usr/. "--genome=/home/x" passes, while "x.fa/home/y" fails.
		assertFalse(Pattern.compile("[^\\s=]/(home|usr)/").matcher(script).find(), script);
	}

	private PipelineAugustusCompositeHints hintsPanel() throws Exception {
		PipelineAugustusCompositeHints panel = panel(PipelineAugustusCompositeHints.class);
		// The blank and the dot in the species name reach the script as underscores: the RNA-seq
		// assertion below expects "--species=my_new_sp".
		fill(panel, "textNewSpeciesName", "my new.sp");
		path(panel, "outputComposite", "/aug_hints");
		return panel;
	}

	@Test
	public void hintsProteinsRepeatsAndBlatModesAreSubmitted() throws Exception {
		PipelineAugustusCompositeHints panel = hintsPanel();
		path(panel, "inputProteinGenome", "/aug/genome.fa");
		path(panel, "inputProteinReads", "/aug/proteins.fa");
		String script = submit(panel);
		// No method radio is set before this run, so this check holds only while the new panel
		// starts with the protein method selected.
		assertTrue(script.contains("protein_hints/startAlign.pl --genome=" + HOME + "/aug/genome.fa --prot=" + HOME
				+ "/aug/proteins.fa --prg=exonerate --dir=" + HOME + "/aug_hints"), script);
		assertTrue(script.contains("align2hints.pl --in=" + HOME + "/aug_hints/archivo.aln --out=" + HOME
				+ "/aug_hints/output_hints.gff"), script);
		assertRan("startAlign.pl");
		assertShellScript(script);

		// The same panel is reused for all three modes, so each mode's fields are filled on top of
		// what the earlier modes left.
		method(panel, "buttonMethodRepeats");
		// This file does not exist on the server, so bash's "No such file or directory" in the log
		// shows that the script really ran.
		path(panel, "inputRepeatsReads", "/aug/rm_missing.out");
		script = submit(panel);
		// tail -n +3 starts output at the third line, skipping the first two lines of the repeat
		// file.
		assertTrue(script.startsWith("cat " + HOME + "/aug/rm_missing.out | tail -n +3"), script);
		assertTrue(script.contains("> " + HOME + "/aug_hints/repeats.gff"), script);
		assertRan("rm_missing.out: No such file or directory");
		assertShellScript(script);

		method(panel, "buttonMethodRnaseq");
		path(panel, "inputRnaseqGenome", "/aug/genome.fa");
		path(panel, "inputRnaseqReads1", "/aug/rnaseq.fa");
		// No mapper is selected here, so BLAT must be the combo's initial text.
		assertTrue(((Combo) readField(panel, "comboModeRnaseqMapper")).getText().equals("BLAT"));
		script = submit(panel);
		// The assertion pins the exact joining, including the double slash after the binary folder
		// and the two blanks before the genome path. Any change in how the parts are joined breaks
		// it.
		assertTrue(script.startsWith("/usr/local/bin//blat -noHead -stepSize=5 -minIdentity=92  " + HOME
				+ "/aug/genome.fa " + HOME + "/aug/rnaseq.fa " + HOME + "/aug_hints/output.psl"), script);
		assertTrue(script.contains("--species=my_new_sp --introns=on"), script);
		assertTrue(script.contains("-minScore=60 " + HOME + "/aug_hints/exex.fa " + HOME + "/aug/rnaseq.fa "), script);
		assertTrue(script.contains("> " + HOME + "/aug_hints/output.hints.exons.gff"), script);
		assertRan("/usr/local/bin//blat");
		assertShellScript(script);
		// No dialog was raised across all three submissions, so none of them hit a validation
		// error.
		assertTrue(dialogs.isEmpty(), dialogs.toString());
	}

	@Test
	public void hintsRnaseqMappersSaveScriptsBashCanRun() throws Exception {
		PipelineAugustusCompositeHints panel = hintsPanel();
		method(panel, "buttonMethodRnaseq");
		path(panel, "inputRnaseqGenome", "/aug/genome.fa");
		path(panel, "inputRnaseqReads1", "/aug/rnaseq_1.fa");
		path(panel, "inputRnaseqReads2", "/aug/rnaseq_2.fa");
		Combo mapper = (Combo) readField(panel, "comboModeRnaseqMapper");
		// Each mapper is submitted first as single-end and then as paired-end. The two radios are
		// always set opposite to each other.
		for (boolean paired : new boolean[] { false, true }) {
			((Button) readField(panel, "buttonRnaseqSinleEnd")).setSelection(!paired);
			((Button) readField(panel, "buttonRnaseqPairedEnd")).setSelection(paired);
			// Every entry in the combo is tried, so a mapper added to the panel is syntax-checked
			// here with no change to the test.
			for (String item : mapper.getItems()) {
				mapper.select(mapper.indexOf(item));
				String script = submit(panel);
				assertShellScript(script);
				// Only the paired BLAT case and the GSNAP cases get content checks; every other
				// combination is held only to assertShellScript.
				if (item.equals("BLAT") && paired)
					assertTrue(script.contains("filterPSL.pl --uniq --paired >  " + HOME + "/aug_hints/output.f.psl;"), script);
				if (item.equals("GSNAP"))
					assertTrue(script.contains("gsnap --format=sam --nofails -d ") && script.contains(HOME + "/aug_hints/join_bams.s;\n")
							&& script.contains("bam2hints --intronsonly --in=" + HOME + "/aug_hints/join_bams.ssf.bam"), script);
			}
		}
		assertTrue(dialogs.isEmpty(), dialogs.toString());
	}

	@Test
	public void hintsRepeatsModeReportsARefusedSubmission() throws Exception {
		PipelineAugustusCompositeHints panel = hintsPanel();
		method(panel, "buttonMethodRepeats");
		path(panel, "inputRepeatsReads", "/aug/rm.out");
		PreferenceManager preferences = PreferenceManager.getInstance();
		// A wrong SSH password makes the server refuse the connection. The finally block puts the
		// right one back so that later tests can connect.
		preferences.put("ssh_password", "wrong");
		try {
			clean(".pipeline_command");
			run(panel);
			// The refusal is reported asynchronously, so the test waits for a dialog before
			// checking its text.
			waitFor("the error dialog", () -> !dialogs.isEmpty());
		} finally {
			preferences.put("ssh_password", PASSWORD);
		}
		// the RUN handler shows the message of the InvocationTargetException's cause
		assertDialog("Augustus: Error found: Failed creating hints");
		// The command file was removed before the run, so its absence shows that the refused
		// submission saved nothing.
		assertFalse(new File(HOME, ".pipeline_command").exists());
	}

	@Test
	public void hintsEstsModeSubmitsBlatToHints() throws Exception {
		PipelineAugustusCompositeHints panel = hintsPanel();
		method(panel, "buttonMethodEsts");
		path(panel, "inputEstGenome", "/aug/genome.fa");
		path(panel, "inputEstReads", "/aug/ests.fa");
		String script = submit(panel);
		assertTrue(script.contains("pslCDnaFilter -minId=0.9 -localNearBest=0.005 -ignoreNs -bestOverlap " + HOME
				+ "/aug_hints/output.psl " + HOME + "/aug_hints/output.f.psl"), script);
		assertTrue(script.contains("blat2hints.pl --in=" + HOME + "/aug_hints/output.fs.psl --out=" + HOME
				+ "/aug_hints/ests.hints.gff --minintronlen=35"), script);
		assertRan("/usr/local/bin//pslCDnaFilter");
		assertShellScript(script);
	}

	@Test
	public void hintsPairedEndRnaseqNeedsTheSecondReadsFile() throws Exception {
		PipelineAugustusCompositeHints panel = hintsPanel();
		method(panel, "buttonMethodRnaseq");
		path(panel, "inputRnaseqGenome", "/aug/genome.fa");
		path(panel, "inputRnaseqReads1", "/aug/rnaseq_1.fa");
		((Button) readField(panel, "buttonRnaseqSinleEnd")).setSelection(false);
		((Button) readField(panel, "buttonRnaseqPairedEnd")).setSelection(true);
		clean(".pipeline_command");
		run(panel);
		assertDialog("Augustus: Invalid reads 2 file");
		assertFalse(new File(HOME, ".pipeline_command").exists());
	}

	@Test
	public void trainingSubmitsAutoAugTrain() throws Exception {
		PipelineAugustusCompositeTraining panel = panel(PipelineAugustusCompositeTraining.class);
		path(panel, "inputGenome", "/aug/genome.fa");
		path(panel, "inputTrainingSet", "/aug/train.gb");
		fill(panel, "textSpecies", "my species");
		path(panel, "outputComposite", "/aug_train");
		// Ticking the UTR box adds --utr to the command. The flanking value 4000 and one
		// optimisation round appear even though neither is filled, so they are the panel's initial
		// values.
		click((Button) readField(panel, "buttonUtr"));
		String script = submit(panel);
		// The species "my species" is submitted as my_species, with its blank turned into an
		// underscore.
		assertTrue(script.startsWith("perl /usr/local/augustus/scripts//autoAugTrain.pl --genome=" + HOME
				+ "/aug/genome.fa --trainingseq=" + HOME + "/aug/train.gb --workingdir=" + HOME
				+ "/aug_train --species=my_species --utr --flanking_DNA=4000 --optrounds=1;"), script);
		assertRan("autoAugTrain.pl");
	}

	@Test
	public void trainingRejectsAFlankingValueOver10000() throws Exception {
		PipelineAugustusCompositeTraining panel = panel(PipelineAugustusCompositeTraining.class);
		path(panel, "inputGenome", "/aug/genome.fa");
		path(panel, "inputTrainingSet", "/aug/train.gb");
		fill(panel, "textSpecies", "sp");
		path(panel, "outputComposite", "/aug_train");
		// 12000 is above the 10000 limit the dialog checks for, so validation stops the run before
		// any script is written.
		fill(panel, "textFlankingDna", "12000");
		clean(".pipeline_command");
		run(panel);
		assertDialog("Augustus: Invalid flanking value");
		assertFalse(new File(HOME, ".pipeline_command").exists());
	}

	@Test
	public void predictionSubmitsAutoAugPredWithHints() throws Exception {
		PipelineAugustusCompositePrediction panel = panel(PipelineAugustusCompositePrediction.class);
		path(panel, "inputGenome", "/aug/genome.fa");
		fill(panel, "textSpecies", "sp1");
		path(panel, "inputHints", "/aug_hints/output_hints.gff");
		path(panel, "outputComposite", "/aug_pred");
		String script = submit(panel);
		// Unlike the training script, this one has a single slash before the script name; each
		// assertion pins its own panel's exact path.
		assertTrue(script.startsWith("perl /usr/local/augustus/scripts/autoAugPred.pl --genome=" + HOME
				+ "/aug/genome.fa --workingdir=" + HOME + "/aug_pred --species=sp1 --hints=" + HOME
				+ "/aug_hints/output_hints.gff;"), script);
		assertRan("autoAugPred.pl");
	}
}
