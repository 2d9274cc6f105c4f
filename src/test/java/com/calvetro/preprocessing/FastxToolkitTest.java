/*
 * Tests each FASTX-Toolkit panel by filling its input list, output folder and one option, pressing
 * RUN, and reading the script saved as .fastxtoolkit_command in the output folder. The tools are
 * not installed on the server, so bash's "command not found" for the tool, reported from that very
 * script path, shows the script was run. Each test then checks the tool's command line, including
 * how the file, base-name and extension-less variables build the output names. Two further tests
 * cover refusals: an empty input list raises an error dialog, and an output that would replace its
 * own input is skipped.
 */
package com.calvetro.preprocessing;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.regex.Pattern;

import org.eclipse.swt.widgets.Composite;
import org.junit.jupiter.api.Test;

import com.calvetro.preprocessing.views.processing.fastxtoolkit.FastxtoolkitFastaClippingHistogramComposite;
import com.calvetro.preprocessing.views.processing.fastxtoolkit.FastxtoolkitFastaFormatterComposite;
import com.calvetro.preprocessing.views.processing.fastxtoolkit.FastxtoolkitFastaNucleotidesChangerComposite;
import com.calvetro.preprocessing.views.processing.fastxtoolkit.FastxtoolkitFastqQualityChartComposite;
import com.calvetro.preprocessing.views.processing.fastxtoolkit.FastxtoolkitFastqQualityFilterComposite;
import com.calvetro.preprocessing.views.processing.fastxtoolkit.FastxtoolkitFastqToFastaComposite;
import com.calvetro.preprocessing.views.processing.fastxtoolkit.FastxtoolkitFastxArtifactsFilterComposite;
import com.calvetro.preprocessing.views.processing.fastxtoolkit.FastxtoolkitFastxBarcodeSplitterComposite;
import com.calvetro.preprocessing.views.processing.fastxtoolkit.FastxtoolkitFastxClipperComposite;
import com.calvetro.preprocessing.views.processing.fastxtoolkit.FastxtoolkitFastxCollapserComposite;
import com.calvetro.preprocessing.views.processing.fastxtoolkit.FastxtoolkitFastxNucleotideDistributionComposite;
import com.calvetro.preprocessing.views.processing.fastxtoolkit.FastxtoolkitFastxRenamerComposite;
import com.calvetro.preprocessing.views.processing.fastxtoolkit.FastxtoolkitFastxReverseComplementComposite;
import com.calvetro.preprocessing.views.processing.fastxtoolkit.FastxtoolkitFastxStatisticsComposite;
import com.calvetro.preprocessing.views.processing.fastxtoolkit.FastxtoolkitFastxTrimmerComposite;
import com.calvetro.testsupport.PanelTestSupport;

/**
 * The FASTX-Toolkit panels: each one, filled as a user would, submits its tool's command line for
 * the input files to <output folder>/.fastxtoolkit_command, and the server runs it with bash.
 */
public class FastxToolkitTest extends PanelTestSupport {

	/**
	 * This is the server-side form of the /data/reads.fq path that submit fills in. The script
	 * must list it as files[0], either quoted or unquoted.
	 */
	private static final String INPUT = HOME + "/data/reads.fq";

	@Test
	public void fastaClippingHistogram() throws Exception {
		String script = submit(panel(FastxtoolkitFastaClippingHistogramComposite.class), "fx_histogram", null, null,
				"fasta_clipping_histogram.pl");
		// The histogram image is named after the input's base name with ".png" appended.
		assertTrue(script.contains("fasta_clipping_histogram.pl \"${file}\" '" + HOME + "/fx_histogram'/\"$(basename \"$file\")\".png"), script);
	}

	@Test
	public void fastaFormatter() throws Exception {
		String script = submit(panel(FastxtoolkitFastaFormatterComposite.class), "fx_formatter", "-w", "60", "fasta_formatter");
		assertTrue(script.contains("fasta_formatter -w 60 -i \"${file}\" -o '" + HOME + "/fx_formatter'/\"${filebase}\""), script);
	}

	@Test
	public void fastaNucleotidesChanger() throws Exception {
		String script = submit(panel(FastxtoolkitFastaNucleotidesChangerComposite.class), "fx_changer", "-r", null,
				"fasta_nucleotide_changer");
		assertTrue(script.contains("fasta_nucleotide_changer -r -i \"${file}\" -o '" + HOME + "/fx_changer'/\"${filebase}\""), script);
	}

	@Test
	public void fastqQualityChart() throws Exception {
		String script = submit(panel(FastxtoolkitFastqQualityChartComposite.class), "fx_chart", "-t", "run1",
				"fastq_quality_boxplot_graph.sh");
		assertTrue(script.contains("fastq_quality_boxplot_graph.sh -i \"${file}\" -o '" + HOME + "/fx_chart'/\"${filebase}\".png"), script);
		assertTrue(script.contains("-t run1"), script);
	}

	@Test
	public void fastqQualityFilter() throws Exception {
		String script = submit(panel(FastxtoolkitFastqQualityFilterComposite.class), "fx_filter", "-q", "20", "fastq_quality_filter");
		// This panel puts its option and value in single quotes, unlike most others here, and the
		// assertion pins that quoting.
		assertTrue(script.contains("fastq_quality_filter '-q' '20' -i \"${file}\" -o '" + HOME + "/fx_filter'/\"${filebase}\""), script);
	}

	@Test
	public void fastqToFasta() throws Exception {
		String script = submit(panel(FastxtoolkitFastqToFastaComposite.class), "fx_tofasta", "-n", null, "fastq_to_fasta");
		// The output takes the input's name without its extension and adds ".fasta".
		assertTrue(script.contains("fastq_to_fasta '-n' -i \"${file}\" -o '" + HOME + "/fx_tofasta'/\"${filenoext}\".fasta"), script);
	}

	@Test
	public void fastxArtifactsFilter() throws Exception {
		String script = submit(panel(FastxtoolkitFastxArtifactsFilterComposite.class), "fx_artifacts", "-Q33", null,
				"fastx_artifacts_filter");
		assertTrue(script.contains("fastx_artifacts_filter -Q33 -i \"${file}\" -o '" + HOME + "/fx_artifacts'/\"${filebase}\""), script);
	}

	@Test
	public void fastxBarcodeSplitterPassesTheBarcodeFile() throws Exception {
		FastxtoolkitFastxBarcodeSplitterComposite panel = panel(FastxtoolkitFastxBarcodeSplitterComposite.class);
		// The barcode path is filled before submit runs, and submit fills textPrefix for this
		// panel instead of textOutput.
		fill(panel, "textBarcode", "/data/barcodes.txt");
		String script = submit(panel, "fx_barcode", "--bol", null,
				"fastx_barcode_splitter.pl");
		assertTrue(script.contains("cat \"${file}\" | fastx_barcode_splitter.pl --bcfile '" + HOME + "/data/barcodes.txt' --prefix '"
				+ HOME + "/fx_barcode'/\"${filenoext}\" --bol"), script);
	}

	@Test
	public void fastxClipper() throws Exception {
		String script = submit(panel(FastxtoolkitFastxClipperComposite.class), "fx_clipper", "-a", "ACGTACGT", "fastx_clipper");
		assertTrue(script.contains("fastx_clipper -a ACGTACGT"), script);
		assertTrue(script.contains(" -i \"${file}\" -o '" + HOME + "/fx_clipper'/\"${filebase}\""), script);
	}

	@Test
	public void fastxCollapser() throws Exception {
		FastxtoolkitFastxCollapserComposite panel = panel(FastxtoolkitFastxCollapserComposite.class);
		String script = submit(panel, "fx_collapser", "-Q33", null, "fastx_collapser");
		assertTrue(script.contains("fastx_collapser -Q33 -i \"${file}\" -o '" + HOME + "/fx_collapser'/\"${filebase}\""), script);
		// unchecking the box drops the option from the next run
		script = submit(panel, "fx_collapser", "-Q33", "off", "fastx_collapser");
		assertFalse(script.contains("-Q33"), script);
	}

	@Test
	public void fastxNucleotideDistribution() throws Exception {
		String script = submit(panel(FastxtoolkitFastxNucleotideDistributionComposite.class), "fx_distribution", "-t", "run1",
				"fastx_nucleotide_distribution_graph.sh");
		// submit fills listInputFastq for this panel, since its input list has a different field
		// name from the others.
		assertTrue(script.contains("fastx_nucleotide_distribution_graph.sh -i \"${file}\" -o '" + HOME + "/fx_distribution'/\"${filenoext}\".png"), script);
		assertTrue(script.contains("-t run1"), script);
	}

	@Test
	public void fastxRenamer() throws Exception {
		String script = submit(panel(FastxtoolkitFastxRenamerComposite.class), "fx_renamer", "-n", "COUNT", "fastx_renamer");
		assertTrue(script.contains("fastx_renamer -n COUNT -i \"${file}\" -o '" + HOME + "/fx_renamer'/\"${filebase}\""), script);
	}

	@Test
	public void fastxReverseComplement() throws Exception {
		String script = submit(panel(FastxtoolkitFastxReverseComplementComposite.class), "fx_revcomp", "-Q33", null,
				"fastx_reverse_complement");
		assertTrue(script.contains("fastx_reverse_complement -Q33 -i \"${file}\" -o '" + HOME + "/fx_revcomp'/\"${filebase}\""), script);
	}

	@Test
	public void fastxStatistics() throws Exception {
		String script = submit(panel(FastxtoolkitFastxStatisticsComposite.class), "fx_stats", "-Q33", null, "fastx_quality_stats");
		// The statistics are written to the input's base name with "_stats.txt" appended.
		assertTrue(script.contains("fastx_quality_stats -Q33 -i \"${file}\" -o '" + HOME + "/fx_stats'/\"${filebase}\"_stats.txt"), script);
	}

	@Test
	public void fastxTrimmer() throws Exception {
		String script = submit(panel(FastxtoolkitFastxTrimmerComposite.class), "fx_trimmer", "-f", "5", "fastx_trimmer");
		assertTrue(script.contains("fastx_trimmer -f 5 -i \"${file}\" -o '" + HOME + "/fx_trimmer'/\"${filebase}\""), script);
	}

	@Test
	public void noInputFilesSubmitsNothing() throws Exception {
		// The folder is removed first, so the absence check below cannot be fooled by a file from
		// an earlier run.
		clean("fx_noinput");
		FastxtoolkitFastxTrimmerComposite panel = panel(FastxtoolkitFastxTrimmerComposite.class);
		fill(panel, "textOutput", "/fx_noinput");
		run(panel);
		assertDialog("Error: invalid input files provided");
		assertFalse(new File(HOME, "fx_noinput/.fastxtoolkit_command").exists());
	}

	@Test
	public void inputWithABlankInItsNameIsNotOverwrittenInItsOwnFolder() throws Exception {
		clean("fx_same");
		new File(HOME, "fx_same").mkdirs();
		// The input is one minimal four-line FASTQ record, and its name contains a blank.
		Files.writeString(new File(HOME, "fx_same/my reads.fq").toPath(), "@r\nACGT\n+\nIIII\n");
		FastxtoolkitFastxTrimmerComposite panel = panel(FastxtoolkitFastxTrimmerComposite.class);
		fill(panel, "listInputComposite", "/fx_same/my reads.fq");
		// The output folder is the input's own folder. Since the output is named after the input's
		// base name, /fx_same/my reads.fq would be written over itself, which the script must
		// report and skip.
		fill(panel, "textOutput", "/fx_same");
		run(panel);
		assertRan("Skipping " + HOME + "/fx_same/my reads.fq: output would overwrite input");
	}

	/**
	 * Fills the panel's input list with /data/reads.fq, its output folder with /out and its option
	 * key with the value (null ticks a yes/no box), presses RUN, waits until the server's bash
	 * reported the tool missing while running this very script, and returns the script.
	 */
	private String submit(Composite panel, String out, String key, String value, String tool) throws Exception {
		// Removing the output folder first ensures that the script read below was written by this
		// run.
		clean(out);
		fill(panel, panel instanceof FastxtoolkitFastxNucleotideDistributionComposite ? "listInputFastq" : "listInputComposite",
				"/data/reads.fq");
		fill(panel, panel instanceof FastxtoolkitFastxBarcodeSplitterComposite ? "textPrefix" : "textOutput", "/" + out);
		// A null key submits the panel with no option set.
		if (key != null)
			option(panel, "compositeOptions", key, value);
		run(panel);
		String script = serverFile(out + "/.fastxtoolkit_command");
		assertTrue(script.contains("files[0]=" + INPUT) || script.contains("files[0]='" + INPUT + "'"), script);
		Pattern ran = Pattern.compile(Pattern.quote(HOME + "/" + out + "/.fastxtoolkit_command") + ": line \\d+: "
				+ Pattern.quote(tool) + ": command not found");
		File log = new File(HOME, ".pipeline.log");
		// The log may not exist yet when the wait starts, so a missing file counts as not done and
		// the check is retried.
		waitFor(tool + " run from /" + out, () -> {
			try {
				return log.exists() && ran.matcher(Files.readString(log.toPath())).find();
			} catch (IOException e) {
				// A failed read, for example while the log is being written, also counts as not
				// done rather than failing the test.
				return false;
			}
		});
		return script;
	}
}
