/*
 * Builds an SWT form that gathers a contig file, an output folder, a library configuration and
 * BESST options, then turns them into one shell script and hands it to PipelineExecutor. Pressing
 * Run validates the form. Inside a progress dialog, buildCommand then joins the index, mapping,
 * sorting, stats, second mapping, .sam removal and BESST steps, separated by ";\n". Each per-pair
 * builder walks the libraries and their mate files with the same counters and skip rules, so the
 * library_N_pair_M names written by one step match those read by the next. The widget fields are
 * the shared state and are read at build time. After that, a small config naming scaffoldSeq.fasta
 * in the output folder is uploaded.
 */
package com.calvetro.scaffolding.views;

import com.calvetro.commons.model.DropManager;
import com.calvetro.config.views.ConfigInputLoaderComposite;
import com.calvetro.config.views.ConfigLibrary;
import com.calvetro.config.views.ConfigModel;
import com.calvetro.config.views.ConfigUtils;
import com.calvetro.pipelinestools.utils.PipelineExecutor;
import com.calvetro.pipelinestools.utils.PipelineUtils;
import com.calvetro.pipelinestools.utils.ProcessQueryComposite;
import com.calvetro.utils.Constants;
import com.calvetro.utils.FilenameUtils;
import com.calvetro.utils.PreferenceManager;
import com.calvetro.utils.StringUtils;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Composite for setting BESST parameters. The command built by this tool runs these steps:
 * <p/>
 * 1. create reference index: bwa index -p <index_name> contig_file 2. bwa mem: bwa mem -t 10 read_1 read_2 >
 * <output_dir>/library_N_pair_M.sam 3. sort sam: SortSam SO=coordinate INPUT=<output_dir>/library_N_pair_M.sam
 * OUTPUT=<output_dir>/library_N_pair_M.bam VALIDATION_STRINGENCY=LENIENT CREATE_INDEX=true 4. bam stats: bwa stats -in
 * <output_dir>/library_N_pair_M.sam 5. bwa mem again 6. remove the .sam files 7. BESST: BESST -c <contig_file> -f
 * <output_dir>/library_N_pair_M.bam [...] -m <mean1> <mean2> -s <stdev1> <stdev2> --orientation <FR1> <FR2> [options]
 * -o <output_dir>
 */
public class BESSTComposite extends Composite {

	/**
	 * Path of the contig assembly. Besides being BESST's -c argument, it gets "_index" appended
	 * and passes through FilenameUtils.getBasename to give the bwa index prefix used by the index
	 * and mapping steps.
	 */
	private Text textFileContig;
	/**
	 * Output folder: the directory of every library_N_pair_M .sam and .bam file, BESST's -o
	 * target, and the parent of the folder the config is uploaded to.
	 */
	private Text textFileOutput;
	/**
	 * Free-text option fields. An empty field leaves the option out of the BESST command; anything
	 * else is passed single-quoted.
	 */
	private Text textCoverage;
	private Text textOptionIter;
	private Text textOptionMaxExtensions;
	private Text textOptionE;
	/**
	 * Each Yes/No pair is a radio group in its own composite. Only the Yes button is read, so
	 * selecting No simply omits the flag.
	 */
	private Button buttonOptionY_yes;
	private Button buttonOptionY_no;
	private Button buttonOptionNoScore_yes;
	private Button buttonOptionNoScore_no;
	/**
	 * Prefilled with 1.5, so --score_cutoff is sent unless the user clears the field.
	 */
	private Text textOptionScoreCutoff;
	/**
	 * Used as the progress task name and as the title of the warning dialogs.
	 */
	private final String TITLE = "BESST";

	// Fields
	private ConfigInputLoaderComposite configComposite;

	/**
	 * Stacks the intro, config, output, input and options groups, the Run button, the process
	 * panel and the citation in one column. preferredWidth becomes the widthHint of most children,
	 * which is also what makes the SWT.WRAP labels wrap instead of growing into one long line.
	 */
	public BESSTComposite(Composite parent, int style, int preferredWidth) {
		super(parent, style);

		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 20;
		layout.marginWidth = 20;
		layout.verticalSpacing = 20;

		setLayout(layout);

		Label labelIntro = new Label(this, SWT.WRAP);
		labelIntro
				.setText("BESST is a package for scaffolding genomic assemblies. It contains several modules for e.g. building a \"contig graph\" from available information, obtaining scaffolds from this graph, and accurate gap size information");
		labelIntro.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		((GridData) labelIntro.getLayoutData()).widthHint = preferredWidth;

		// This group assigns configComposite, which validate and every command builder
		// dereference, so it is created here in the constructor, before any Run press is possible.
		Group groupConfig = createConfigGroup(this, SWT.NONE);
		groupConfig.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		((GridData) groupConfig.getLayoutData()).widthHint = preferredWidth;

		Group groupOutput = createGroupOutput(this, SWT.NONE);
		groupOutput.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		((GridData) groupOutput.getLayoutData()).widthHint = preferredWidth;

		Group groupInput = createGroupInput(this, SWT.NONE);
		groupInput.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		((GridData) groupInput.getLayoutData()).widthHint = preferredWidth;

		Group groupOptions = createGroupOptions(this, SWT.NONE);
		groupOptions.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		((GridData) groupOptions.getLayoutData()).widthHint = preferredWidth;

		Button buttonRun = new Button(this, SWT.PUSH);
		buttonRun.setText("Run");
		buttonRun.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		// The listener runs on the SWT UI thread, so run() and everything it calls may read the
		// widgets directly.
		buttonRun.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				run();
			}
		});

		ProcessQueryComposite processComposite = new ProcessQueryComposite(this, SWT.NONE);
		processComposite.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		((GridData) processComposite.getLayoutData()).widthHint = preferredWidth;

		Label labelCiting = new Label(this, SWT.WRAP);
		labelCiting
				.setText("Citing BESST:\nBESST - Efficient scaffolding of large fragmented assemblies. Kristoffer Sahlin, Francesco Vezzi, Bj\u00f6rn Nystedt, Joakim Lundeberg and Lars Arvestad. BMC Bioinformatics 2014 15:281. DOI: 10.1186/1471-2105-15-281");
		labelCiting.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		((GridData) labelCiting.getLayoutData()).widthHint = preferredWidth;
	}

	private Group createConfigGroup(Composite parent, int style) {
		Group group = new Group(parent, style);
		group.setText("Load library configuration");

		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		group.setLayout(layout);

		// The loader holds the ConfigModel; this class only reads it through getConfigModel, and
		// validate rejects a null model before any builder uses it.
		configComposite = new ConfigInputLoaderComposite(group, SWT.NONE);
		configComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		return group;
	}

	private Group createGroupOutput(Composite parent, int style) {
		Group group = new Group(parent, style);
		group.setText("Output");
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 20;
		layout.marginWidth = 20;
		group.setLayout(layout);

		Label label = null;

		label = new Label(group, SWT.NONE);
		label.setText("Output folder:");
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		((GridData) label.getLayoutData()).widthHint = 160;

		// READ_ONLY blocks typing, so this field's value is set programmatically rather than
		// entered by the user.
		textFileOutput = new Text(group, SWT.BORDER | SWT.READ_ONLY | SWT.SINGLE);
		textFileOutput.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// The DropManager gets the preferences' ssh_host, ssh_user and ssh_password, each
		// defaulting to an empty string when unset.
		new DropManager(textFileOutput, 9,
				PreferenceManager.getInstance().get("ssh_host", ""), "21",
				PreferenceManager.getInstance().get("ssh_user", ""),
				PreferenceManager.getInstance().get("ssh_password", ""));
		return group;
	}

	/**
	 * Two-column grid of label and input. Each radio pair sits in a nested two-column composite so
	 * that Yes and No share the single right-hand cell.
	 */
	private Group createGroupOptions(Composite parent, int style) {
		Group group = new Group(parent, style);
		group.setText("Options");
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 20;
		layout.marginWidth = 20;
		group.setLayout(layout);

		Label label = null;

		label = new Label(group, SWT.NONE);
		label.setText("Coverage cutoff (-z):");
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		textCoverage = new Text(group, SWT.BORDER | SWT.SINGLE);
		textCoverage.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		label = new Label(group, SWT.NONE);
		label.setText("Max. num of iterations in BFS\nsearch for paths between scaffolds (--iter):");
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		textOptionIter = new Text(group, SWT.BORDER | SWT.SINGLE);
		textOptionIter.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		label = new Label(group, SWT.NONE);
		label.setText("Max. num of extensions performed\nbetween contig/scaffold ends (--max_extensions):");
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		textOptionMaxExtensions = new Text(group, SWT.BORDER | SWT.SINGLE);
		textOptionMaxExtensions.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		label = new Label(group, SWT.NONE);
		label.setText("Least amount of witness links needed \nto create a link edge in graph (-e):");
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		textOptionE = new Text(group, SWT.BORDER | SWT.SINGLE);
		textOptionE.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		label = new Label(group, SWT.NONE);
		label.setText("Extend scaffolds with smaller contigs (-y):");
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		// SWT radio buttons are mutually exclusive only among siblings of one parent, so each pair
		// needs its own composite to keep -y and --no_score independent of each other.
		Composite compositeY = new Composite(group, SWT.NONE);
		compositeY.setLayout(new GridLayout(2, false));

		buttonOptionY_yes = new Button(compositeY, SWT.RADIO);
		buttonOptionY_yes.setText("Yes");
		// Yes is preselected, so -y is emitted by default.
		buttonOptionY_yes.setSelection(true);
		buttonOptionY_yes.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		buttonOptionY_no = new Button(compositeY, SWT.RADIO);
		buttonOptionY_no.setText("No");
		buttonOptionY_no.setSelection(false);
		buttonOptionY_no.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		compositeY.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		label = new Label(group, SWT.NONE);
		label.setText("Do not perform statistical,\nonly run path search between contigs (--no_score):");
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		Composite compositeNoScore = new Composite(group, SWT.NONE);
		compositeNoScore.setLayout(new GridLayout(2, false));

		buttonOptionNoScore_yes = new Button(compositeNoScore, SWT.RADIO);
		buttonOptionNoScore_yes.setText("Yes");
		// Yes is preselected here too, so --no_score is emitted unless No is chosen.
		buttonOptionNoScore_yes.setSelection(true);
		buttonOptionNoScore_yes.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		buttonOptionNoScore_no = new Button(compositeNoScore, SWT.RADIO);
		buttonOptionNoScore_no.setText("No");
		buttonOptionNoScore_no.setSelection(false);
		buttonOptionNoScore_no.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		compositeNoScore.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		label = new Label(group, SWT.NONE);
		label.setText("Only consider paths with score > score_cutoff (--score_cutoff):");
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		textOptionScoreCutoff = new Text(group, SWT.BORDER | SWT.SINGLE);
		textOptionScoreCutoff.setText("1.5");
		textOptionScoreCutoff.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		return group;
	}

	/**
	 * Builds BESST's trailing options, each with a leading space so the result can be appended
	 * straight after the --orientation list. Text values are tested with isEmpty and not trimmed,
	 * so a field holding only spaces still emits its flag with a quoted blank value. Example:
	 * coverage "5", iter, max_extensions and -e empty, default cutoff, both radios on Yes gives "
	 * -z '5' -y  --no_score  --score_cutoff '1.5'".
	 */
	private String createOptionsString() {
		StringBuilder builder = new StringBuilder();

		if (!textCoverage.getText().isEmpty()) {
			builder.append(" -z " + quoteArgument(textCoverage.getText()));
		}
		if (!textOptionIter.getText().isEmpty()) {
			builder.append(" --iter " + quoteArgument(textOptionIter.getText()));
		}
		if (!textOptionMaxExtensions.getText().isEmpty()) {
			builder.append(" --max_extensions " + quoteArgument(textOptionMaxExtensions.getText()));
		}
		if (!textOptionE.getText().isEmpty()) {
			builder.append(" -e " + quoteArgument(textOptionE.getText()));
		}
		if (buttonOptionY_yes.getSelection()) {
			builder.append(" -y ");
		}
		if (buttonOptionNoScore_yes.getSelection()) {
			builder.append(" --no_score ");
		}
		if (!textOptionScoreCutoff.getText().isEmpty()) {
			builder.append(" --score_cutoff " + quoteArgument(textOptionScoreCutoff.getText()));
		}

		return builder.toString();
	}

	/**
	 * Wraps the value in single quotes for a POSIX shell, where nothing inside is expanded. Each
	 * embedded quote becomes '\'' (close, escaped quote, reopen). Example: 2'5 becomes '2'\''5'.
	 */
	private static String quoteArgument(String value) {
		return "'" + value.replace("'", "'\\''") + "'";
	}

	private Group createGroupInput(Composite parent, int style) {
		Group group = new Group(parent, style);
		group.setText("Input files");
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 20;
		layout.marginWidth = 20;
		group.setLayout(layout);

		Label label = null;

		label = new Label(group, SWT.NONE);
		label.setText("Contig file:");
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		((GridData) label.getLayoutData()).widthHint = 160;

		textFileContig = new Text(group, SWT.BORDER | SWT.READ_ONLY | SWT.SINGLE);
		textFileContig.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		new DropManager(textFileContig, 3,
				PreferenceManager.getInstance().get("ssh_host", ""), "21",
				PreferenceManager.getInstance().get("ssh_user", ""),
				PreferenceManager.getInstance().get("ssh_password", ""));
		return group;
	}

	/**
	 * Validation runs first, so the dialog never opens on an incomplete form. run(false, true,
	 * ...) executes the runnable on the calling UI thread (fork false), which is what lets
	 * buildCommand read widget text, and offers a cancel button.
	 */
	private void run() {
		if (!validate())
			return;

		try {
			new ProgressMonitorDialog(getShell()).run(false, true, new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) throws java.lang.reflect.InvocationTargetException,
						java.lang.InterruptedException {
					buildCommand(monitor);

				}
			});
		} catch (InvocationTargetException e) {
			// Exceptions thrown inside the runnable arrive wrapped in InvocationTargetException;
			// only its message is shown to the user.
			MessageDialog.openError(getShell(), "OPERA-LG", "Error found: " + e.getMessage());
		} catch (InterruptedException e) {
			// nothing to do
		}

		// Reached whether the script step completed, threw or was cancelled, so the config upload
		// does not depend on that outcome.
		String outputConfig = createOutputConfig();
		try {
			// Example: output "/data/out" and project "p1" give "/data/out/p1".
			String destinationPath = textFileOutput.getText() + "/"
					+ configComposite.getConfigModel().getProjectName();
			// An IOException here only produces a warning and leaves the earlier command step as
			// it was.
			ConfigUtils.uploadConfig(destinationPath, outputConfig);
		} catch (IOException e) {
			MessageDialog.openWarning(getShell(), TITLE, "Cannot upload config file to output folder: "
					+ e.getMessage());
			// TODO: logger
			e.printStackTrace();
		}
	}

	/**
	 * Describes the run's result as a new configuration: the project-name line, then a single
	 * FASTA library block whose only file is scaffoldSeq.fasta in the output folder. With output
	 * "/data/out" the file line reads "/data/out/scaffoldSeq.fasta".
	 */
	private String createOutputConfig() {
		StringBuilder builderConfig = new StringBuilder();

		builderConfig.append(ConfigUtils.TAG_PROJECT_NAME + configComposite.getConfigModel().getProjectName() + "\n");

		String outputDestination = textFileOutput.getText();
		// TODO: add references to the SAM?

		builderConfig.append(ConfigUtils.TAG_LIBRARY_START + "\n");
		builderConfig.append(ConfigUtils.TAG_LIBRARY_INPUT_FORMAT + ConfigUtils.LibraryInputFormat.FASTA + "\n");
		builderConfig.append(outputDestination + "/scaffoldSeq.fasta" + "\n");
		builderConfig.append(ConfigUtils.TAG_LIBRARY_END + "\n");

		return builderConfig.toString();
	}

	/**
	 * Each step string is followed by ";\n", so the shell runs the steps one after another in this
	 * order. The index must exist before mapping, and each .sam must exist before sorting and
	 * stats read it. Removal comes after the last reader of the .sam files, and BESST, run last,
	 * uses the sorted .bam files.
	 */
	private void buildCommand(IProgressMonitor monitor) {
		// IProgressMonitor.UNKNOWN gives an indeterminate bar; done() at the end closes the task
		// once the script has been passed on.
		monitor.beginTask(TITLE, IProgressMonitor.UNKNOWN);

		StringBuilder builder = new StringBuilder();

		builder.append(buildCreateReferenceCommand());
		builder.append(";\n");

		builder.append(buildBwaCommand());
		builder.append(";\n");

		builder.append(buildPicardCommand());
		builder.append(";\n");

		builder.append(buildBamMetricsCommand());
		builder.append(";\n");

		// The mapping commands are emitted a second time here, after stats, writing to the same
		// library_N_pair_M.sam paths through ">", which truncates and rewrites them.
		builder.append(buildBwaCommand());
		builder.append(";\n");

		// delete mapping step .sam files
		builder.append(buildDeleteSamCommand());
		builder.append(";\n");

		builder.append(buildBesstCommand());
		builder.append(";\n");

		// The whole multi-line script is passed as a single string.
		PipelineExecutor.runCommandWithHTTP(builder.toString(), "", "", "");

		monitor.done();
	}

	/**
	 * The index prefix expression is repeated verbatim in buildBwaCommand. If the two drift apart,
	 * bwa mem would look for an index that bwa index never wrote.
	 */
	private String buildCreateReferenceCommand() {
		StringBuilder command = new StringBuilder();
		String indexFileName = FilenameUtils.getBasename(textFileContig.getText() + "_index");

		command.append(Constants.PIPELINE_BWA_EXE + " index ");
		command.append(" -p " + PipelineUtils.sanitizeFilePath(indexFileName) + " ");
		command.append(" " + PipelineUtils.sanitizeFilePath(textFileContig.getText()));
		return command.toString();
	}

	/**
	 * Emits one "bwa mem" line per mate pair. libraryCounter advances for every library, skipped
	 * or not, so N is the library's position in the configuration. With a single-end library first
	 * and a paired one second, the paired files map to library_2_pair_1.sam. pairCounter restarts
	 * at 1 for each library and advances only when a command is written.
	 */
	private String buildBwaCommand() {
		StringBuilder command = new StringBuilder();

		ConfigModel configModel = configComposite.getConfigModel();
		int libraryCounter = 1;
		int pairCounter;

		for (ConfigLibrary configLibrary : configModel.getLibraries()) {
			// The done list is per library, so the same file name appearing in two libraries is
			// mapped in both.
			ArrayList<String> listDoneFiles = new ArrayList<String>();

			// Only FASTQ libraries that are paired-end or mate-pair take part. Every other library
			// is skipped, here and in the sibling builders alike.
			if (configLibrary.isFastq() && (configLibrary.isPairedEnd() || configLibrary.isMatePair())) {
				pairCounter = 1;
				for (String inputFile : configLibrary.getFiles()) {
					// A mate already paired with an earlier file gives no second command.
					if (listDoneFiles.contains(inputFile))
						continue;
					// Example: files a_1, a_2, b_1, b_2, where getMatePairFile pairs a_1 with a_2
					// and b_1 with b_2. a_1 writes pair 1 and marks a_2 done, a_2 is skipped, b_1
					// writes pair 2, and b_2 is skipped.
					listDoneFiles.add(inputFile);

					// Search for pairs
					String matePairFile = ConfigUtils.getMatePairFile(configLibrary, inputFile);

					// A file without a mate writes nothing and uses no pair number, but it stays
					// in the done list.
					if (matePairFile == null || matePairFile == "") {
						continue;
					}
					listDoneFiles.add(matePairFile);

					// The thread count is fixed at ten, and the index prefix is the one built in
					// buildCreateReferenceCommand.
					command.append("\n" + Constants.PIPELINE_BWA_EXE + " mem -t 10 ");
					command.append(PipelineUtils.sanitizeFilePath(FilenameUtils.getBasename(textFileContig.getText() + "_index")) + " ");
					command.append(PipelineUtils.sanitizeFilePath(inputFile) + " ");
					command.append(PipelineUtils.sanitizeFilePath(matePairFile) + " ");
					// bwa mem's standard output is redirected into the per-pair .sam in the output
					// folder.
					command.append(" > " + PipelineUtils.sanitizeFilePath(textFileOutput.getText()) + "/library_"
							+ String.valueOf(libraryCounter) + "_pair_" + String.valueOf(pairCounter) + ".sam");
					pairCounter++;
				}
			}
			libraryCounter++;
		} // end for libraries

		return command.toString();
	}

	/**
	 * Uses the same loop, counters and skip rules as buildBwaCommand, so each SortSam reads
	 * exactly the .sam name the mapping step wrote and writes a .bam with the same stem. Changing
	 * the selection logic in one builder without the others breaks that pairing.
	 */
	private String buildPicardCommand() {
		StringBuilder command = new StringBuilder();

		ConfigModel configModel = configComposite.getConfigModel();
		int libraryCounter = 1;
		int pairCounter;

		/**
		 * create the the bam sorted file
		 */
		for (ConfigLibrary configLibrary : configModel.getLibraries()) {
			ArrayList<String> listDoneFiles = new ArrayList<String>();

			if (configLibrary.isFastq() && (configLibrary.isPairedEnd() || configLibrary.isMatePair())) {
				pairCounter = 1;
				for (String inputFile : configLibrary.getFiles()) {
					// A mate already paired with an earlier file gives no second command.
					if (listDoneFiles.contains(inputFile))
						continue;
					listDoneFiles.add(inputFile);

					// Search for pairs
					String matePairFile = ConfigUtils.getMatePairFile(configLibrary, inputFile);

					if (matePairFile == null || matePairFile == "") {
						continue;
					}
					listDoneFiles.add(matePairFile);

					// SO=coordinate sorts by position, and CREATE_INDEX=true also writes a BAM
					// index beside the output. LENIENT turns validation problems into warnings
					// instead of failing the sort.
					command.append("\n" + Constants.PIPELINE_PICARD_EXE + " SortSam ");
					command.append("SO=coordinate ");
					command.append("INPUT=" + PipelineUtils.sanitizeFilePath(textFileOutput.getText()) + "/library_"
							+ String.valueOf(libraryCounter) + "_pair_" + String.valueOf(pairCounter) + ".sam ");
					command.append("OUTPUT=" + PipelineUtils.sanitizeFilePath(textFileOutput.getText()) + "/library_"
							+ String.valueOf(libraryCounter) + "_pair_" + String.valueOf(pairCounter) + ".bam ");
					command.append("VALIDATION_STRINGENCY=LENIENT ");
					command.append("CREATE_INDEX=true");

					pairCounter++;
				}
			}
			libraryCounter++;
		} // end for libraries

		return command.toString();
	}

	/**
	 * Uses the same iteration as the other builders and adds one stats line per pair, reading the
	 * .sam path written by the mapping step.
	 */
	private String buildBamMetricsCommand() {
		StringBuilder command = new StringBuilder();

		ConfigModel configModel = configComposite.getConfigModel();
		int libraryCounter = 1;
		int pairCounter;

		for (ConfigLibrary configLibrary : configModel.getLibraries()) {
			ArrayList<String> listDoneFiles = new ArrayList<String>();

			if (configLibrary.isFastq() && (configLibrary.isPairedEnd() || configLibrary.isMatePair())) {
				pairCounter = 1;
				for (String inputFile : configLibrary.getFiles()) {
					// A mate already paired with an earlier file gives no second command.
					if (listDoneFiles.contains(inputFile))
						continue;
					listDoneFiles.add(inputFile);

					// Search for pairs
					String matePairFile = ConfigUtils.getMatePairFile(configLibrary, inputFile);

					if (matePairFile == null || matePairFile == "") {
						continue;
					}
					listDoneFiles.add(matePairFile);

					command.append("\n" + Constants.PIPELINE_BWA_EXE + " stats ");
					command.append(" -in "
							+ PipelineUtils.sanitizeFilePath(textFileOutput.getText()) + "/library_"
							+ String.valueOf(libraryCounter) + "_pair_" + String.valueOf(pairCounter) + ".sam");
					pairCounter++;
				}
			}
			libraryCounter++;
		} // end for libraries

		return command.toString();
	}

	/**
	 * Assembles "-c contig -f bam1 bam2 ... -m ... -s ... --orientation ... [options] -o folder".
	 * The .bam paths use the same library and pair numbering as SortSam's OUTPUT, so they name the
	 * files that step wrote.
	 */
	private String buildBesstCommand() {
		StringBuilder command = new StringBuilder();
		command.append(Constants.PIPELINE_BESST_EXE + " ");
		command.append(" -c " + PipelineUtils.sanitizeFilePath(textFileContig.getText()));

		command.append(" -f ");

		ConfigModel configModel = configComposite.getConfigModel();
		int libraryCounter = 1;
		int pairCounter;
		ArrayList<String> listMeanSizes = new ArrayList<String>();
		ArrayList<String> listStdDev = new ArrayList<String>();
		ArrayList<String> listOrientation = new ArrayList<String>();

		for (ConfigLibrary configLibrary : configModel.getLibraries()) {
			ArrayList<String> listDoneFiles = new ArrayList<String>();

			if (configLibrary.isFastq() && (configLibrary.isPairedEnd() || configLibrary.isMatePair())) {
				pairCounter = 1;
				for (String inputFile : configLibrary.getFiles()) {
					// A mate already paired with an earlier file gives no second command.
					if (listDoneFiles.contains(inputFile))
						continue;
					listDoneFiles.add(inputFile);

					// Search for pairs
					String matePairFile = ConfigUtils.getMatePairFile(configLibrary, inputFile);

					if (matePairFile == null || matePairFile == "") {
						continue;
					}
					listDoneFiles.add(matePairFile);

					// Each path ends with a space, which keeps the -f list separated and lets the
					// following " -m" start cleanly.
					command.append(PipelineUtils.sanitizeFilePath(textFileOutput.getText()) + "/library_"
							+ String.valueOf(libraryCounter) + "_pair_" + String.valueOf(pairCounter) + ".bam ");
					// Mean, deviation and orientation are collected for every BAM, so -m, -s and
					// --orientation carry one value per -f file in the same order. Two BAMs of
					// libraries with means 300 and 3000 and deviations 30 and 500 give
					// " -m 300 3000 -s 30 500".
					listMeanSizes.add(String.valueOf(configLibrary.getInsertSize()));
					listStdDev.add(String.valueOf(configLibrary.getInsertSizeStdDev()));
					listOrientation.add(configLibrary.getOrientationShortCode());
					pairCounter++;
				}
			}
			libraryCounter++;
		} // end for libraries

		// The three lists grow together, one entry per .bam, and each is joined with single
		// spaces.
		command.append(" -m " + StringUtils.join(listMeanSizes, " "));
		command.append(" -s " + StringUtils.join(listStdDev, " "));
		command.append(" --orientation " + StringUtils.join(listOrientation, " "));

		// Options go after the per-library lists and before -o, which ends the command.
		command.append(createOptionsString());
		command.append(" -o " + PipelineUtils.sanitizeFilePath(textFileOutput.getText()));

		return command.toString();
	}
	
	/**
	 * Removes each per-pair .sam after sorting, stats and the second mapping have run. -f keeps rm
	 * quiet and successful for a missing file. BESST reads only the .bam files, so it is
	 * unaffected.
	 */
	private String buildDeleteSamCommand() {
		StringBuilder command = new StringBuilder();

		ConfigModel configModel = configComposite.getConfigModel();
		int libraryCounter = 1;
		int pairCounter;

		for (ConfigLibrary configLibrary : configModel.getLibraries()) {
			ArrayList<String> listDoneFiles = new ArrayList<String>();

			if (configLibrary.isFastq() && (configLibrary.isPairedEnd() || configLibrary.isMatePair())) {
				pairCounter = 1;
				for (String inputFile : configLibrary.getFiles()) {
					// A mate already paired with an earlier file gives no second command.
					if (listDoneFiles.contains(inputFile))
						continue;
					listDoneFiles.add(inputFile);

					// Search for pairs
					String matePairFile = ConfigUtils.getMatePairFile(configLibrary, inputFile);

					if (matePairFile == null || matePairFile == "") {
						continue;
					}
					listDoneFiles.add(matePairFile);

					command.append("\nrm -f ");
					command.append(PipelineUtils.sanitizeFilePath(textFileOutput.getText()) + "/library_"
							+ String.valueOf(libraryCounter) + "_pair_" + String.valueOf(pairCounter) + ".sam");
					pairCounter++;
				}
			}
			libraryCounter++;
		} // end for libraries

		return command.toString();
	}

	/**
	 * Checks run in order and stop at the first failure with a warning: contig file, then a loaded
	 * configuration model, then output folder. Both paths are read-only fields, so isEmpty here
	 * means nothing was set into them.
	 */
	private boolean validate() {
		if (textFileContig.getText().isEmpty()) {
			MessageDialog.openWarning(getShell(), TITLE, "Contig file is required");
			return false;
		}

		// The BAM files come from the library configuration, which the form maps itself.
		if (configComposite.getConfigModel() == null) {
			MessageDialog.openWarning(getShell(), TITLE, "Invalid library configuration file");
			return false;
		}

		if (textFileOutput.getText().isEmpty()) {
			MessageDialog.openWarning(getShell(), TITLE, "Output folder is required");
			return false;
		}

		return true;
	}
}
