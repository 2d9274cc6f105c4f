/*
 * Runs each assembly panel end to end against a server home folder. A test writes a two-library
 * project with twoLibraries, loads it into the panel's loader and fills the panel's fields. It
 * then presses run and reads back both the uploaded command script and the .gprolib configuration
 * the panel writes for its assembly output. A run is confirmed by the shell's "command not found"
 * line for the tool, which appears only once the uploaded script has started. Validation tests
 * skip the setup and check the first error dialog instead. The expected commands keep each panel's
 * exact spacing, so any change to how a panel joins options must be mirrored here.
 */
package com.calvetro.assembly;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

import com.calvetro.assembly.views.CanuComposite;
import com.calvetro.assembly.views.CanuModel;
import com.calvetro.assembly.views.OasesComposite2;
import com.calvetro.assembly.views.SoapDeNovoComposite;
import com.calvetro.assembly.views.SoapDeNovoTransComposite;
import com.calvetro.assembly.views.SpadesComposite;
import com.calvetro.assembly.views.VelvetComposite;
import com.calvetro.testsupport.PanelTestSupport;

public class AssemblyTest extends PanelTestSupport {

	@Test
	public void velvetRunsBothLibrariesAndUploadsTheOutputConfiguration() throws Exception {
		String config = twoLibraries("asmvelvet");
		openFtpExplorer();
		VelvetComposite panel = panel(VelvetComposite.class);
		// The loader's status must read 2 libraries and 3 files: the paired-end library
		// contributes pe_1.fq and pe_2.fq, and the single-end one contributes long.fq.
		loadConfiguration(panel, "configLoaderComposite", config, "2 libraries and 3 files found.");
		fill(panel, "textOutput", "/asmvelvet/out");
		run(panel);
		String script = serverFile("asmvelvet/out/velvet_run");
		String in = HOME + "/asmvelvet/in/";
		// Hash length 21 is what the panel writes when no k-mer is typed, and the output folder
		// follows velveth directly.
		assertTrue(script.startsWith("velveth " + HOME + "/asmvelvet/out 21 "), script);
		// The SHORT paired library becomes -shortPaired -separate with both files, and the LONG
		// one becomes -long2, a category number that a reference library does not get. The doubled
		// spaces are how the panel joins options.
		assertTrue(script.contains(" -shortPaired  -fastq  -separate " + in + "pe_1.fq " + in + "pe_2.fq"), script);
		assertTrue(script.contains(" -long2  -fastq " + in + "long.fq"), script);
		// velvetg must start a new line after velveth and works on the same output folder.
		assertTrue(script.contains("\nvelvetg " + HOME + "/asmvelvet/out"), script);
		assertRan("velveth: command not found");
		String output = serverFile("asmvelvet/out/asm.gprolib");
		// The output configuration takes the project name asm and describes the assembly as a
		// FASTA library.
		assertTrue(output.startsWith("#project_name=asm\n#LIBRARY_START\n#input_format=FASTA\n"), output);
		assertDialog("Operation started");
	}

	@Test
	public void velvetGivesTheReferenceLibraryNoCategoryNumber() throws Exception {
		String config = twoLibraries("asmvelref");
		java.nio.file.Path file = new File(HOME, config).toPath();
		// Rewrites read_type in the stored configuration before loading, so the second library
		// reaches the panel as a REFERENCE library.
		Files.write(file, new String(Files.readAllBytes(file)).replace("read_type=LONG", "read_type=REFERENCE").getBytes());
		openFtpExplorer();
		VelvetComposite panel = panel(VelvetComposite.class);
		loadConfiguration(panel, "configLoaderComposite", config, "2 libraries and 3 files found.");
		fill(panel, "textOutput", "/asmvelref/out");
		run(panel);
		String script = serverFile("asmvelref/out/velvet_run");
		// A reference library is written as -reference with no number.
		assertTrue(script.contains(" -reference  -fastq " + HOME + "/asmvelref/in/long.fq"), script);
	}

	@Test
	public void velvetNeedsAnOutputFolder() throws Exception {
		VelvetComposite panel = panel(VelvetComposite.class);
		// With no output folder, the run must stop at validation with this dialog.
		run(panel);
		assertDialog("Output folder cannot be empty");
	}

	@Test
	public void oasesPassesTheLibrariesToItsPipeline() throws Exception {
		String config = twoLibraries("asmoases");
		openFtpExplorer();
		OasesComposite2 panel = panel(OasesComposite2.class);
		loadConfiguration(panel, "configLoaderComposite", config, "2 libraries and 3 files found.");
		fill(panel, "textOutput", "/asmoases/out");
		fill(panel, "textOption_edge_fraction_cutoff", "0.1");
		// Found through its label text, the way the option shows in the panel.
		textAfterLabel(panel, "-min_trans_lgth:").setText("200");
		run(panel);
		// Oases writes its command to .oases_command in the output folder, not to
		// .pipeline_command in the home folder.
		String script = serverFile("asmoases/out/.oases_command");
		String in = HOME + "/asmoases/in/";
		assertTrue(script.startsWith("python /usr/local/oases/scripts/oases_pipeline.py "), script);
		// All library options travel to the Oases pipeline script as one quoted -d argument.
		assertTrue(script.contains(" -d \" -shortPaired  -fastq " + in + "pe_1.fq " + in + "pe_2.fq -long2  -fastq " + in + "long.fq\""), script);
		assertTrue(script.contains(" -o " + HOME + "/asmoases/out/output"), script);
		assertTrue(script.contains(" -edgeFractionCutoff 0.1 "), script);
		assertTrue(script.contains(" -min_trans_lgth 200 "), script);
		assertRan("oases_pipeline.py");
		// The reported transcripts come from outputMerged, next to the output folder passed with
		// -o.
		assertTrue(serverFile("asmoases/out/asm.gprolib").contains("/asmoases/out/outputMerged/transcripts.fa\n"));
		assertDialog("Process started");
	}

	@Test
	public void soapDeNovoUploadsItsLibraryFileBeforeTheCommandNamingIt() throws Exception {
		String config = twoLibraries("asmsoap");
		openFtpExplorer();
		SoapDeNovoComposite panel = panel(SoapDeNovoComposite.class);
		loadConfiguration(panel, "configComposite", config, "2 libraries and 3 files found.");
		fill(panel, "textOutput", "/asmsoap/out");
		fill(panel, "textKmerSize", "31");
		// Deleting any .pipeline_command left by an earlier test ensures that the file read after
		// run is the one this run wrote.
		new File(HOME, ".pipeline_command").delete();
		run(panel);
		String script = serverFile(".pipeline_command");
		// K 31 selects the SOAPdenovo-63mer build, and -s names the generated soap*.config in the
		// output folder.
		assertTrue(script.startsWith("SOAPdenovo-63mer all -s " + HOME + "/asmsoap/out/soap"), script);
		// The -K value and the -o prefix come before the redirect of standard output to ass.log.
		assertTrue(script.contains(" -K 31 -o " + HOME + "/asmsoap/out/graph_prefix 1>" + HOME + "/asmsoap/out/ass.log"), script);
		assertSoapConfig("asmsoap", script);
		// the command sends its output and errors to ass.log and ass.err
		assertLogged("asmsoap/out/ass.err", "SOAPdenovo-63mer: command not found");
		assertTrue(serverFile("asmsoap/out/asm.gprolib").contains("/asmsoap/out/graph_prefix.scafSeq\n"));
		// the global options go on the "all" command
		fill(readField(panel, "compositeAllOptions"), "textOption_m", "63");
		new File(HOME, ".pipeline_command").delete();
		run(panel);
		script = serverFile(".pipeline_command");
		// A global option set in compositeAllOptions lands after the -o prefix and before the log
		// redirect.
		assertTrue(script.contains("/asmsoap/out/graph_prefix -m 63 1>"), script);
	}

	@Test
	public void soapDeNovoNeedsANumericKmer() throws Exception {
		SoapDeNovoComposite panel = panel(SoapDeNovoComposite.class);
		// A k-mer containing a letter must be rejected with a dialog.
		fill(panel, "textKmerSize", "k31");
		run(panel);
		assertDialog("K-mer size must be a number.");
	}

	@Test
	public void soapDeNovoTransUploadsItsLibraryFileBeforeTheCommandNamingIt() throws Exception {
		String config = twoLibraries("asmsoaptrans");
		openFtpExplorer();
		SoapDeNovoTransComposite panel = panel(SoapDeNovoTransComposite.class);
		loadConfiguration(panel, "configComposite", config, "2 libraries and 3 files found.");
		fill(panel, "textOutput", "/asmsoaptrans/out");
		fill(panel, "textKmerSize", "25");
		new File(HOME, ".pipeline_command").delete();
		run(panel);
		String script = serverFile(".pipeline_command");
		// With K 25 the Trans panel picks SOAPdenovo-Trans-31kmer.
		assertTrue(script.startsWith("SOAPdenovo-Trans-31kmer all -s " + HOME + "/asmsoaptrans/out/soap"), script);
		assertTrue(script.contains(" -K 25 -o " + HOME + "/asmsoaptrans/out/graph_prefix"), script);
		assertSoapConfig("asmsoaptrans", script);
		assertLogged("asmsoaptrans/out/ass.err", "SOAPdenovo-Trans-31kmer: command not found");
		assertTrue(serverFile("asmsoaptrans/out/asm.gprolib").contains("/asmsoaptrans/out/graph_prefix.scafSeq\n"));
	}

	@Test
	public void soapDeNovoTransNeedsALibraryConfiguration() throws Exception {
		SoapDeNovoTransComposite panel = panel(SoapDeNovoTransComposite.class);
		fill(panel, "textOutput", "/asmsoaptrans/out");
		fill(panel, "textKmerSize", "25");
		// No configuration was loaded, so the run fails on the library configuration even though
		// output and k-mer are filled.
		run(panel);
		assertDialog("Invalid library configuration file");
	}

	@Test
	public void canuStartsEveryLineWithTheExecutable() throws Exception {
		String config = twoLibraries("asmcanu");
		openFtpExplorer();
		CanuComposite panel = panel(CanuComposite.class);
		loadConfiguration(panel, "configComposite", config, "2 libraries and 3 files found.");
		fill(panel, "textOption_directory", "/asmcanu/out");
		fill(panel, "textOption_prefix", "ecoli");
		fill(panel, "textOption_genomeSize", "4.8m");
		fill(panel, "textOption_spec_max_memory", "8");
		fill(panel, "textOption_max_threads", "4");
		select(panel, "comboOption_fileType", CanuModel.TYPE_PACBIO_RAW);
		select(panel, "comboOption_operation", CanuModel.OPERATION_CORRECT);
		new File(HOME, ".pipeline_command").delete();
		run(panel);
		String script = serverFile(".pipeline_command");
		// Every line repeats the executable and all options, with values in single quotes. Only
		// the quoted input file changes from line to line.
		String line = "canu -correct -d " + HOME + "/asmcanu/out -p 'ecoli' genomeSize='4.8m' maxMemory='8' maxThreads='4' -pacbio-raw '" + HOME + "/asmcanu/in/";
		// The check uses equals, not contains: there must be one canu line per file, three in all,
		// even for the two halves of the paired library, and each line ends in ';' and a newline.
		assertTrue(script.equals(line + "pe_1.fq';\n" + line + "pe_2.fq';\n" + line + "long.fq';\n"), script);
		assertRan("canu: command not found");
		// The contigs file name comes from the -p prefix ecoli.
		assertTrue(serverFile("asmcanu/out/asm.gprolib").contains("/asmcanu/out/ecoli.contigs.fasta\n"));
	}

	@Test
	public void canuNeedsAPrefix() throws Exception {
		CanuComposite panel = panel(CanuComposite.class);
		fill(panel, "textOption_directory", "/asmcanu/out");
		run(panel);
		assertDialog("Prefix cannot be empty");
	}

	@Test
	public void spadesPassesPairedAndSingleLibraries() throws Exception {
		String config = twoLibraries("asmspades");
		openFtpExplorer();
		SpadesComposite panel = panel(SpadesComposite.class);
		loadConfiguration(panel, "configLoaderComposite", config, "2 libraries and 3 files found.");
		fill(panel, "textOutput", "/asmspades/out");
		new File(HOME, ".pipeline_command").delete();
		run(panel);
		String script = serverFile(".pipeline_command");
		String in = HOME + "/asmspades/in/";
		// With the thread field left untouched, the command carries -t 1 after a double space.
		assertTrue(script.startsWith("spades.py  -t 1 "), script);
		// The paired library becomes --pe1-1 and --pe1-2 and the single-end one becomes --s2, so
		// the numbers follow library order.
		assertTrue(script.contains("--pe1-1 " + in + "pe_1.fq --pe1-2 " + in + "pe_2.fq --s2 " + in + "long.fq"), script);
		assertTrue(script.endsWith(" -o " + HOME + "/asmspades/out"), script);
		assertRan("spades.py: command not found");
		assertTrue(serverFile("asmspades/out/asm.gprolib").contains("/asmspades/out/scaffolds.fasta\n"));
	}

	@Test
	public void spadesRejectsAnInvalidThreadCount() throws Exception {
		String config = twoLibraries("asmspades");
		openFtpExplorer();
		SpadesComposite panel = panel(SpadesComposite.class);
		loadConfiguration(panel, "configLoaderComposite", config, "2 libraries and 3 files found.");
		fill(panel, "textOutput", "/asmspades/out");
		fill(panel, "textOptionGlobalThreads", "two");
		new File(HOME, ".pipeline_command").delete();
		run(panel);
		assertDialog("Invalid number of threads");
		// A thread count that is not a number must stop the run before any command file is
		// uploaded.
		assertFalse(new File(HOME, ".pipeline_command").exists());
	}

	/**
	 * Writes a project "asm" with a paired-end FASTQ library and a long single-end one into
	 * <folder>/in, makes <folder>/out, and returns the configuration's FTP path.
	 */
	static String twoLibraries(String folder) throws IOException {
		// Clears the folder first so the panel sees only the files written here.
		clean(folder);
		File in = new File(HOME, folder + "/in");
		in.mkdirs();
		new File(HOME, folder + "/out").mkdirs();
		String path = HOME + "/" + folder + "/in/";
		// max_read_len 100 reappears as max_rd_len=100 in the SOAP config. The three file paths
		// are absolute server paths under HOME.
		String config = "#project_name=asm\n\n"
				+ "#LIBRARY_START\n#input_format=FASTQ\n#read_type=SHORT\n#library_format=PAIR END SEPARATE\n"
				+ "#library_orientation=Forward/Reverse\n#insert_size=300\n#insert_size_std_dev=30.0\n#max_read_len=100\n"
				+ path + "pe_1.fq\n" + path + "pe_2.fq\n#LIBRARY_END\n"
				+ "#LIBRARY_START\n#input_format=FASTQ\n#read_type=LONG\n#library_format=SINGLE END\n"
				+ path + "long.fq\n#LIBRARY_END\n";
		Files.write(new File(in, "asm.gprolib").toPath(), config.getBytes());
		// The returned path is relative to the FTP root, for example "/asmvelvet/in/asm.gprolib"
		// for the folder asmvelvet.
		return "/" + folder + "/in/asm.gprolib";
	}

	/** The text box that follows the first label with the given text, as a user finds it. */
	private Text textAfterLabel(Composite root, String label) {
		// Searches depth first through nested composites and returns the first match in child
		// order. The label's next sibling must be a Text, or the cast fails.
		Control[] children = root.getChildren();
		for (int i = 0; i < children.length; i++) {
			if (children[i] instanceof Label && label.equals(((Label) children[i]).getText()))
				return (Text) children[i + 1];
			if (children[i] instanceof Composite) {
				Text found = textAfterLabel((Composite) children[i], label);
				if (found != null)
					return found;
			}
		}
		// Returning null lets the caller's loop move on to the next sibling.
		return null;
	}

	private void select(Object panel, String field, String item) {
		Combo combo = (Combo) readField(panel, field);
		// An item missing from the combo gives indexOf -1, which select ignores, so the old choice
		// stays.
		combo.select(combo.indexOf(item));
	}

	/** The soap*.config named by the command is in the output folder and lists the libraries. */
	private void assertSoapConfig(String folder, String script) throws IOException {
		// The config name carries digits between "soap" and ".config", so it is taken from the
		// script rather than built.
		Matcher matcher = Pattern.compile("/" + folder + "/out/(soap\\d+\\.config)").matcher(script);
		assertTrue(matcher.find(), script);
		String soap = serverFile(folder + "/out/" + matcher.group(1));
		String in = HOME + "/" + folder + "/in/";
		// The file opens with max_rd_len, before the first [LIB] section.
		assertTrue(soap.startsWith("max_rd_len=100\n[LIB]\n"), soap);
		// Paired files are written as q1 and q2, in that order.
		assertTrue(soap.contains("q1=" + in + "pe_1.fq\nq2=" + in + "pe_2.fq\n"), soap);
		// Each library has its own [LIB] section.
		assertTrue(soap.substring(soap.indexOf("pe_2.fq")).contains("[LIB]\n"), soap);
		// The single-end file is written with a plain q=.
		assertTrue(soap.contains("q=" + in + "long.fq\n"), soap);
	}
}
