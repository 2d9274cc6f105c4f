/*
 * Builds an SWT form that collects assembler options and starts two command lines, one beginning
 * with Constants.PIPELINE_VELVETH_PATH and one with Constants.PIPELINE_VELVETG_PATH. The
 * constructor stacks an intro label, a library-configuration loader, an output-folder chooser, the
 * option panels, a RUN button, a process query panel and a citation label top to bottom with a
 * FormLayout. On RUN, validate checks the output folder, updatePreview copies the loaded config
 * model into the configModel field and joins both command lines with a newline, and
 * PipelineExecutor receives that text. When a config model is loaded, a generated library
 * configuration is then uploaded to the output folder. All widget fields are created by the group
 * builders the constructor calls, so the command builders only work after construction has
 * finished.
 */
package com.calvetro.assembly.views;

import com.calvetro.config.views.ConfigInputLoaderComposite;
import com.calvetro.config.views.ConfigLibrary;
import com.calvetro.config.views.ConfigModel;
import com.calvetro.config.views.ConfigUtils;
import com.calvetro.pipelinestools.utils.PipelineExecutor;
import com.calvetro.pipelinestools.utils.PipelineUtils;
import com.calvetro.pipelinestools.utils.ProcessQueryComposite;
import com.calvetro.preprocessing.views.PreprocessingOutputComposite;
import com.calvetro.utils.Constants;
import com.calvetro.utils.StringUtils;

import java.io.IOException;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Keeps a reference to every option widget so the command builders can read the current values
 * when RUN is pressed. Each field stays null until the constructor has run its group builders.
 */
public class VelvetComposite extends Composite {
	
	/**
	 * Title for the error, warning and information dialogs opened by the RUN handler.
	 */
	private final String TITLE = "Velvet";
	
	/**
	 * Not created here but taken from the PreprocessingOutputComposite in createOutputGroup. Its
	 * text is the output folder for both command lines, the run folder handed to PipelineExecutor
	 * and the base of the config upload destination.
	 */
	private Text textOutput;
	/**
	 * Pre-filled with "21" and emitted with no flag, right after the output folder on the first
	 * command line.
	 */
	private Text textHashLength;
	/**
	 * Text fields in the standard group are emitted as "-flag value" only when non-empty. Combos
	 * are emitted only when their text is neither empty nor "no".
	 */
	private Text textOptionCutoff;
	private Combo comboOptionReadTrkg;
	private Text textOptionMinContigLgth;
	private Combo comboOptionAmosFile;
	private Text textOptionExpCov;
	private Text textOptionLongCovCutoff;
	
	/**
	 * Advanced-group widgets follow the same rule: texts when non-empty, combos only when not
	 * "no". They all go on the second command line.
	 */
	private Combo comboOptionScaffolding;
	private Text textOptionMaxBrachLength;
	private Text textOptionMaxDivergence;
	private Text textOptionMaxGapCount;
	private Text textOptionMinPairCount;
	private Text textOptionMaxCoverage;
	private Text textOptionCoverageMask;
	private Text textOptionLongMultCutoff;
	private Combo comboOptionUnunsedReads;
	private Combo comboOptionsAlignments;
	private Combo comboOptionsExportFiltered;
	private Combo comboOptionsClean;
	private Combo comboOptionsVeryClean;
	private Text textOptionsPairedExpFraction;
	private Combo comboOptionsShortMatePaired;
	private Combo comboOptionsShortMatePaired2;
	private Combo comboOptionsConserveLong;
	
	/**
	 * Cleared and possibly set by each validate call, then shown by the RUN handler when validate
	 * returns false.
	 */
	private String errorMessage = null;
	
	/**
	 * Overwritten by updatePreview on every call, and read by both command builders. Those
	 * builders are only called from updatePreview, after it has refreshed the field, so a config
	 * model can be null here when nothing is loaded.
	 */
	private ConfigModel configModel;
	/**
	 * Created in createConfigGroup. getConfigModel returns null until a configuration has been
	 * loaded, and the RUN handler checks for that before uploading.
	 */
	private ConfigInputLoaderComposite configLoaderComposite;

	/**
	 * preferredWidth fixes the width of the intro label, the three stacked sections, the process
	 * panel and the citation. Each FormData attaches a widget's top to the control created just
	 * before it, so the creation order here is also the visual order. Moving a block means
	 * updating the attachment of the block below it.
	 */
	public VelvetComposite(Composite parent, int style, int preferredWidth) {
		super(parent, style);
		FormLayout gl_composite_inner = new FormLayout();
		gl_composite_inner.marginHeight = 20;
		gl_composite_inner.marginWidth = 20;
		setLayout(gl_composite_inner);
		
		// SWT.WRAP together with the fixed width in its FormData lets the long intro text wrap
		// inside preferredWidth.
		Label labelIntro = new Label(this, SWT.WRAP);
		String projectIntro = "Velvet is a de novo genomic assembler specially designed for short read sequencing technologies, such as Solexa or 454. "
				+ "Velvet currently takes in short read sequences, removes errors then produces high quality unique contigs."
				+ " It then uses paired-end read and long read information, when available, to retrieve the repeated areas between contigs."; 
						
		labelIntro.setText(projectIntro);
		FormData fd_label = new FormData();
		fd_label.top = new FormAttachment(0, 00);
		fd_label.left = new FormAttachment(0, 0);
		fd_label.width = preferredWidth;
		labelIntro.setLayoutData(fd_label);
		
		// Must run before any RUN click, because it assigns configLoaderComposite, which the
		// handler and updatePreview read.
		Group groupConfig = createConfigGroup(this, 0);
		fd_label = new FormData();
		fd_label.top = new FormAttachment(labelIntro, 20);
		fd_label.left = new FormAttachment(labelIntro, 0, SWT.LEFT);
		fd_label.width = preferredWidth;
		groupConfig.setLayoutData(fd_label);
		
		// Assigns textOutput as a side effect. validate and both command builders dereference it.
		Group groupOutput = createOutputGroup(this,0);
		fd_label = new FormData();
		fd_label.top = new FormAttachment(groupConfig, 20);
		fd_label.left = new FormAttachment(groupConfig, 0, SWT.LEFT);
		fd_label.width = preferredWidth;
		groupOutput.setLayoutData(fd_label);
		
		// Creates every option text and combo field. The change listeners and the command builders
		// all assume these fields exist.
		Composite velvetComposite = createVelvetComposite(this, 0);
		fd_label = new FormData();
		fd_label.top = new FormAttachment(groupOutput, 20);
		fd_label.left = new FormAttachment(groupOutput, 0, SWT.LEFT);
		fd_label.width = preferredWidth;
		velvetComposite.setLayoutData(fd_label);
		
		final Button buttonRun = new Button(this, SWT.PUSH);
		buttonRun.setText("RUN");
		fd_label = new FormData();
		fd_label.top = new FormAttachment(velvetComposite, 30);
		fd_label.left = new FormAttachment(velvetComposite, 0, SWT.LEFT);
		buttonRun.setLayoutData(fd_label);
		buttonRun.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// A failed validation shows errorMessage and returns before any command is run or
				// any config is uploaded.
				if (!validate()) {
					MessageDialog.openError(getShell(), TITLE, errorMessage);
					return;
				}
				// The command text holds two lines, the first-stage command then the second. The
				// last argument is the sanitized output folder plus "/velvet_run"; for example, a
				// sanitized path "/data/out" gives "/data/out/velvet_run".
				PipelineExecutor.runCommandWithHTTP(updatePreview(), "", "", PipelineUtils.sanitizeFilePath(textOutput.getText()) + "/velvet_run");
				
				// generate a config file
				if (configLoaderComposite.getConfigModel() != null) {
					// Runs only after the command has been handed off, so a config that fails to
					// generate or upload does not stop the run.
					String generatedConfig = generateOutputConfig();
					try {
						// The destination is the output text joined with the loaded project name.
						// For example, "/data/out" and project "p1" give "/data/out/p1".
						String destinationUrl = textOutput.getText() + "/" + configLoaderComposite.getConfigModel().getProjectName();
						ConfigUtils.uploadConfig(destinationUrl, generatedConfig);
					} catch (IOException ex) {
						// An upload failure is reported as a warning only. The run was already
						// submitted above, so the flow continues to the information dialog.
						MessageDialog.openWarning(getShell(), TITLE, "Cannot upload config file to output folder: " + ex.getMessage());
						ex.printStackTrace();
					}
				}
				
				// Shown whenever validation passed, whether or not the config upload succeeded.
				MessageDialog.openInformation(getShell(), TITLE, "Operation started");
			}
		});	
		
		// Placed 40 px below the RUN button and attached to the form's left edge rather than to
		// the widget above it.
		ProcessQueryComposite processComposite = new ProcessQueryComposite(this,0);
		fd_label = new FormData();
		fd_label.top = new FormAttachment(buttonRun, 40);
		fd_label.left = new FormAttachment(0,0);
		fd_label.width = preferredWidth;
		processComposite.setLayoutData(fd_label);
		
		// Last widget in the vertical chain, attached 20 px below the process query panel.
		Label labelCitationBowtie = new Label(this, SWT.WRAP);
		labelCitationBowtie.setText("Citing Velvet:\n" +
		"Velvet: algorithms for de novo short read assembly using de Bruijn graphs. D.R. Zerbino and E. Birney. Genome Research 18:821-829. ");
		fd_label = new FormData();
		fd_label.top = new FormAttachment(processComposite, 20);
		fd_label.left = new FormAttachment(0,0);
		fd_label.width = preferredWidth;
		labelCitationBowtie.setLayoutData(fd_label);
		
	}
	
	/**
	 * Builds a library configuration that points at the run's output, not at the original inputs:
	 * the project-name tag, then one library block with FASTA input whose single file line is the
	 * output folder plus "/Sequences". For example, project "p1" and output "/out" give the
	 * project tag line, the start tag, the FASTA format tag, "/out/Sequences" and the end tag. The
	 * RUN handler calls it only when getConfigModel is non-null, which the first append depends
	 * on.
	 */
	private String generateOutputConfig() {
		// This local variable shadows the configModel field and reads the loader directly, so it
		// does not depend on updatePreview having run.
		ConfigModel configModel = configLoaderComposite.getConfigModel();
		StringBuilder builderConfig = new StringBuilder();
		builderConfig.append(ConfigUtils.TAG_PROJECT_NAME + configModel.getProjectName() + "\n");
		String outputDestination = textOutput.getText();
		builderConfig.append(ConfigUtils.TAG_LIBRARY_START + "\n");
		builderConfig.append(ConfigUtils.TAG_LIBRARY_INPUT_FORMAT + ConfigUtils.LibraryInputFormat.FASTA + "\n");
		builderConfig.append(outputDestination + "/Sequences" + "\n");
		builderConfig.append(ConfigUtils.TAG_LIBRARY_END + "\n");
		return builderConfig.toString();
	}

	/**
	 * Wraps the config loader in a titled group with a three-column grid. The loader fills the
	 * first cell horizontally, and the method assigns the configLoaderComposite field as a side
	 * effect.
	 */
	private Group createConfigGroup(Composite parent, int style) {
		Group group = new Group(parent, style);
		group.setText("Load library configuration");
		GridLayout layout = new GridLayout(3,false);
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		group.setLayout(layout);

		configLoaderComposite = new ConfigInputLoaderComposite(group, 0);
		configLoaderComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		return group;
	}
		
	/**
	 * Wraps the output-folder chooser in a one-column group and keeps its text control in
	 * textOutput. The group and chooser are created with SWT.NONE whatever style is passed in.
	 */
	private Group createOutputGroup(Composite parent, int style) {
		Group group = new Group(parent, SWT.NONE);
		group.setText("Output");
		GridLayout layout = new GridLayout(1,false);
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		group.setLayout(layout);
		PreprocessingOutputComposite poc = new PreprocessingOutputComposite(group, SWT.NONE, "Output folder: ");
		poc.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		textOutput = poc.getTextControl();
		return group;
	}

	
	/**
	 * Only the output folder is checked, and only for an empty string, so a value made only of
	 * spaces passes. Returns true with errorMessage left null when the check passes.
	 */
	private boolean validate() {
		errorMessage = null;
		
		if (textOutput.getText().isEmpty()) {
			errorMessage = "Output folder cannot be empty";
			return false;
		}
		return true;
	}
	
	/**
	 * Refreshes configModel before calling the two builders, since both read the field for library
	 * data. The first-stage part comes first and the second follows after a newline, and the RUN
	 * handler passes them to PipelineExecutor in that order.
	 */
	private String updatePreview() {
		StringBuilder builder = new StringBuilder();
		configModel = configLoaderComposite.getConfigModel();
		builder.append(updatePreviewVelvetH());
		builder.append("\n" + updatePreviewVelvetG());
		return builder.toString();
	}
	
	/**
	 * Produces the second command line: the executable path, the output folder, then each set
	 * option in a fixed order, with every token followed by a space. Text values go through
	 * PipelineUtils.sanitizeFilePath. Combo values do not, because read-only combos can only hold
	 * "yes" or "no", and "no" is skipped.
	 */
	private String updatePreviewVelvetG() {
		StringBuilder builder = new StringBuilder();
		builder.append(Constants.PIPELINE_VELVETG_PATH + " ");
		
		// output folder
		if (!textOutput.getText().isEmpty()) {
			builder.append(PipelineUtils.sanitizeFilePath(textOutput.getText()) + " ");
		}
		
		// Values are emitted as typed, after sanitizing, with no numeric check, so any non-empty
		// text becomes the argument.
		if (!textOptionCutoff.getText().isEmpty()) {
			builder.append("-cov_cutoff " + PipelineUtils.sanitizeFilePath(textOptionCutoff.getText()) + " ");
		}
		// The combos start on "no", so this option appears only after the user picks "yes".
		if (!comboOptionReadTrkg.getText().isEmpty() && !comboOptionReadTrkg.getText().equals("no")) {
			builder.append("-read_trkg " + comboOptionReadTrkg.getText() + " ");
		}
		if (!textOptionMinContigLgth.getText().isEmpty()) {
			builder.append("-min_contig_lgth " + PipelineUtils.sanitizeFilePath(textOptionMinContigLgth.getText()) + " ");
		}
		if (!comboOptionAmosFile.getText().isEmpty() && !comboOptionAmosFile.getText().equals("no")) {
			builder.append("-amos_file " + comboOptionAmosFile.getText() + " ");
		}
		if (!textOptionExpCov.getText().isEmpty()) {
			builder.append("-exp_cov " + PipelineUtils.sanitizeFilePath(textOptionExpCov.getText()) + " ");
		}
		if (!textOptionLongCovCutoff.getText().isEmpty()) {
			builder.append("-long_cov_cutoff " + PipelineUtils.sanitizeFilePath(textOptionLongCovCutoff.getText()) + " ");
		}
		// Emits one insert-length flag per library, numbered by list position, with no number on
		// the first and "_long" added for LONG read types. For example, libraries [SHORT, LONG,
		// SHORT] with sizes 200, 3000 and 500 give "-ins_length 200 -ins_length2_long 3000
		// -ins_length3 500". The counter advances for every library, whatever its read type.
		if (configModel != null && configModel.getLibraries().size() > 0) {
			int counter = 1;
			for (ConfigLibrary configLibrary : configModel.getLibraries()) {
				builder.append("-ins_length");
				if (counter > 1)
					builder.append(String.valueOf(counter));
				if (configLibrary.getLibraryReadType().equals(ConfigUtils.LibraryReadType.LONG)) {
					builder.append("_long");
				}
				// The insert size is converted to text first so it can pass through the same
				// sanitizer as the other values.
				builder.append(" " + PipelineUtils.sanitizeFilePath(String.valueOf(configLibrary.getInsertSize())) + " ");
				++counter;
			}
			// A second pass uses the same numbering and adds "_sd", so all lengths come before all
			// standard deviations. In the example above, the second library gives
			// "-ins_length2_long_sd" followed by its deviation.
			counter = 1;
			for (ConfigLibrary configLibrary : configModel.getLibraries()) {
				builder.append("-ins_length");
				if (counter > 1)
					builder.append(String.valueOf(counter));
				if (configLibrary.getLibraryReadType().equals(ConfigUtils.LibraryReadType.LONG)) {
					builder.append("_long");
				}
				builder.append("_sd");
				builder.append(" " + PipelineUtils.sanitizeFilePath(String.valueOf(configLibrary.getInsertSizeStdDev())) + " ");
				++counter;
			}
		}
		// From here the advanced options are appended in the order of their fields. The same rules
		// hold: texts when non-empty, combos only when not "no".
		if (!comboOptionScaffolding.getText().isEmpty() && !comboOptionScaffolding.getText().equals("no")) {
			builder.append("-scaffolding " + comboOptionScaffolding.getText() + " ");
		}
		if (!textOptionMaxBrachLength.getText().isEmpty()) {
			builder.append("-max_branch_length " + PipelineUtils.sanitizeFilePath(textOptionMaxBrachLength.getText()) + " ");
		}
		if (!textOptionMaxDivergence.getText().isEmpty()) {
			builder.append("-max_divergence " + PipelineUtils.sanitizeFilePath(textOptionMaxDivergence.getText()) + " ");
		}
		if (!textOptionMaxGapCount.getText().isEmpty()) {
			builder.append("-max_gap_count " + PipelineUtils.sanitizeFilePath(textOptionMaxGapCount.getText()) + " ");
		}
		if (!textOptionMinPairCount.getText().isEmpty()) {
			builder.append("-min_pair_count " + PipelineUtils.sanitizeFilePath(textOptionMinPairCount.getText()) + " ");
		}
		if (!textOptionMaxCoverage.getText().isEmpty()) {
			builder.append("-max_coverage " + PipelineUtils.sanitizeFilePath(textOptionMaxCoverage.getText()) + " ");
		}
		if (!textOptionCoverageMask.getText().isEmpty()) {
			builder.append("-coverage_mask " + PipelineUtils.sanitizeFilePath(textOptionCoverageMask.getText()) + " ");
		}
		if (!textOptionLongMultCutoff.getText().isEmpty()) {
			builder.append("-long_mult_cutoff " + PipelineUtils.sanitizeFilePath(textOptionLongMultCutoff.getText()) + " ");
		}
		if (!comboOptionUnunsedReads.getText().isEmpty() && !comboOptionUnunsedReads.getText().equals("no")) {
			builder.append("-unused_reads "+comboOptionUnunsedReads.getText() + " ");
		}	
		if (!comboOptionsAlignments.getText().isEmpty() && !comboOptionsAlignments.getText().equals("no")) {
			builder.append("-alignments " + comboOptionsAlignments.getText() + " ");
		}
		if (!comboOptionsExportFiltered.getText().isEmpty() && !comboOptionsExportFiltered.getText().equals("no")) {
			builder.append("-exportFiltered " + comboOptionsExportFiltered.getText() + " ");
		}
		if (!comboOptionsClean.getText().isEmpty() && !comboOptionsClean.getText().equals("no")) {
			builder.append("-clean " + comboOptionsClean.getText() + " ");
		}
		if (!comboOptionsVeryClean.getText().isEmpty() && !comboOptionsVeryClean.getText().equals("no")) {
			builder.append("-very_clean " + comboOptionsVeryClean.getText() + " ");
		}
		if (!textOptionsPairedExpFraction.getText().isEmpty()) {
			builder.append("-paired_exp_fraction " + PipelineUtils.sanitizeFilePath(textOptionsPairedExpFraction.getText()) + " ");
		}
		if (!comboOptionsShortMatePaired.getText().isEmpty() && !comboOptionsShortMatePaired.getText().equals("no")) {
			builder.append("-shortMatePaired " + comboOptionsShortMatePaired.getText() + " ");
		}
		if (!comboOptionsShortMatePaired2.getText().isEmpty() && !comboOptionsShortMatePaired2.getText().equals("no")) {
			builder.append("-shortMatePaired2 " + comboOptionsShortMatePaired2.getText() + " ");
		}
		if (!comboOptionsConserveLong.getText().isEmpty() && !comboOptionsConserveLong.getText().equals("no")) {
			builder.append("-conserveLong " + comboOptionsConserveLong.getText() + " ");
		}
		return builder.toString();
	}
	
	/**
	 * Produces the first command line: the executable path, the output folder, the hash length,
	 * then one block per library with a category flag, a format flag, an optional layout flag and
	 * its files. For example, a second library of type SHORT in PAIR_END_SEPARATE layout and FASTQ
	 * format, with files a.fq and b.fq, adds " -shortPaired2  -fastq  -separate a.fq b.fq" after
	 * sanitizing. Each block starts with a space, so blocks stay separated even though the last
	 * file has no trailing space.
	 */
	private String updatePreviewVelvetH() {
		StringBuilder builder = new StringBuilder();
		builder.append(Constants.PIPELINE_VELVETH_PATH + " ");
		
		// output folder
		if (!textOutput.getText().isEmpty()) {
			builder.append(PipelineUtils.sanitizeFilePath(textOutput.getText()) + " ");
		}
		
		// hash length
		if (!textHashLength.getText().isEmpty()) {
			builder.append(PipelineUtils.sanitizeFilePath(textHashLength.getText()) + " ");
		}
		
		// counter is the library's 1-based position in the list and sets the number added to the
		// category flag.
		if (configModel != null && configModel.getLibraries().size() > 0) {
			int counter = 1;
			for (ConfigLibrary library : configModel.getLibraries()) {				
				System.out.println("Entra aqui");
				
				// A read type other than SHORT, LONG or REFERENCE adds no category flag, so the
				// block starts directly with "Paired", a number or the format flag.
				if (library.getLibraryReadType().equals(ConfigUtils.LibraryReadType.SHORT)) {
					builder.append(" -short");
				} else if (library.getLibraryReadType().equals(ConfigUtils.LibraryReadType.LONG)) {
					builder.append(" -long");
				} else if (library.getLibraryReadType().equals(ConfigUtils.LibraryReadType.REFERENCE)) {
					builder.append(" -reference");
				} 
				
				// Only the two PAIR_END layouts add "Paired". The MATE_PAIR layouts add nothing
				// here but still get a layout flag below.
				if (library.getLibraryLibraryFormat().equals(ConfigUtils.LibraryLibraryFormat.PAIR_END_INTERLEAVED)) {
					builder.append("Paired");
				} else if (library.getLibraryLibraryFormat().equals(ConfigUtils.LibraryLibraryFormat.PAIR_END_SEPARATE)) {
					builder.append("Paired");
				} 
				
				// velveth has a single -reference category, so it gets no index.
				if (counter > 1 && !library.getLibraryReadType().equals(ConfigUtils.LibraryReadType.REFERENCE)) {
					builder.append(String.valueOf(counter));
				}
				builder.append(" ");
								
				// Any input format other than FASTQ, including an unrecognized one, produces
				// "-fasta".
				if (library.getLibraryInputFormat().equals(ConfigUtils.LibraryInputFormat.FASTQ)) {
					builder.append(" -fastq ");
				} else {
					builder.append(" -fasta ");
				}
								
				// SEPARATE layouts of both pair types map to "-separate" and INTERLEAVED ones to
				// "-interleaved". Any other layout adds no layout flag.
				if (library.getLibraryLibraryFormat().equals(ConfigUtils.LibraryLibraryFormat.PAIR_END_SEPARATE) ||
						library.getLibraryLibraryFormat().equals(ConfigUtils.LibraryLibraryFormat.MATE_PAIR_SEPARATE)) {
					builder.append(" -separate ");
				} else if (library.getLibraryLibraryFormat().equals(ConfigUtils.LibraryLibraryFormat.PAIR_END_INTERLEAVED) ||
						library.getLibraryLibraryFormat().equals(ConfigUtils.LibraryLibraryFormat.MATE_PAIR_INTERLEAVED)){
					builder.append(" -interleaved ");
				}
				
				// The separator starts empty, so files are joined by single spaces with none
				// before the first and none after the last.
				String separator = "";
				for (String file : library.getFiles()) {
					builder.append(separator).append(PipelineUtils.sanitizeFilePath(file));
					separator = " ";
				}
				++counter;
			}
		}
				
		return builder.toString();
	}

	
	/**
	 * Lays out the standard and advanced option groups side by side in a two-column grid, both
	 * aligned to the top so groups of different heights start on the same line.
	 */
	private Composite createVelvetComposite(Composite parent, int style) {
		Composite velvetComposite = new Composite(parent, style);
		GridLayout gl = new GridLayout(2, false);
		velvetComposite.setLayout(gl);
		GridData gd_label = new GridData();
		
		Group groupVelvetStandardOptions = createVelvetgStandardOptionsGroup(velvetComposite, 0);
		gd_label = new GridData();
		gd_label.verticalAlignment =SWT.TOP;
		groupVelvetStandardOptions.setLayoutData(gd_label);

		Group groupVelvetAdvancedOptions = createVelvetgAdvancedOptionsGroup(velvetComposite, 0);
		gd_label = new GridData();
		gd_label.verticalAlignment =SWT.TOP;
		groupVelvetAdvancedOptions.setLayoutData(gd_label);
		
		return velvetComposite;
	}
	
	/**
	 * Builds a two-column grid of label and control pairs. Each text field gets a modify listener
	 * and each combo a selection listener, and every listener calls updatePreview, which also
	 * refreshes configModel.
	 */
	private Group createVelvetgStandardOptionsGroup(final Composite parent, int style) {
		Group group = new Group(parent, SWT.SHADOW_ETCHED_IN);
		group.setText("Velvetg standard options");
		final GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		group.setLayout(layout);		

		GridData gd_label = new GridData();
		Label label = new Label(group, SWT.NONE);
		label.setText("Hash length:");
		gd_label = new GridData();
		label.setLayoutData(gd_label);
		textHashLength = new Text(group, SWT.SINGLE | SWT.BORDER);
		// Because of this default, the first command line includes "21" as the hash length unless
		// the user clears the field.
		textHashLength.setText("21");
		gd_label = new GridData(SWT.FILL, SWT.CENTER, false, false);
		textHashLength.setLayoutData(gd_label);
		textHashLength.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				updatePreview();

			}
		});
		
		
		label = new Label(group, SWT.NONE);
		label.setText("cov_cutoff:");
		gd_label = new GridData();
		label.setLayoutData(gd_label);
		textOptionCutoff = new Text(group, SWT.SINGLE | SWT.BORDER);
		gd_label = new GridData();
		textOptionCutoff.setLayoutData(gd_label);
		textOptionCutoff.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				updatePreview();
			}
		});

		label = new Label(group, SWT.NONE);
		label.setText("read_trkg:");
		gd_label = new GridData();
		label.setLayoutData(gd_label);
		// SWT.READ_ONLY limits the combo's text to its items, so getText returns "yes", "no" or an
		// empty string if nothing is selected.
		comboOptionReadTrkg = new Combo(group, SWT.READ_ONLY | SWT.DROP_DOWN | SWT.BORDER);
		comboOptionReadTrkg.setItems(new String[] {"yes", "no"});
		// Index 1 is "no", so read tracking is left off the command line until the user selects
		// "yes".
		comboOptionReadTrkg.select(1);
		gd_label = new GridData();
		comboOptionReadTrkg.setLayoutData(gd_label);
		comboOptionReadTrkg.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				updatePreview();
			}
		});

		label = new Label(group, SWT.NONE);
		label.setText("min_contig_lgth:");
		gd_label = new GridData();
		label.setLayoutData(gd_label);
		textOptionMinContigLgth = new Text(group, SWT.SINGLE | SWT.BORDER);
		gd_label = new GridData();
		textOptionMinContigLgth.setLayoutData(gd_label);
		textOptionMinContigLgth.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				updatePreview();

			}
		});
		

		label = new Label(group, SWT.NONE);
		label.setText("amos_file:");
		gd_label = new GridData();
		label.setLayoutData(gd_label);
		comboOptionAmosFile = new Combo(group, SWT.READ_ONLY | SWT.DROP_DOWN | SWT.BORDER);
		comboOptionAmosFile.setItems(new String[] {"yes", "no"});
		comboOptionAmosFile.select(1);
		gd_label = new GridData();
		comboOptionAmosFile.setLayoutData(gd_label);
		comboOptionAmosFile.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				updatePreview();
			}
		});

		label = new Label(group, SWT.NONE);
		label.setText("exp_cov:");
		gd_label = new GridData();
		label.setLayoutData(gd_label);
		textOptionExpCov = new Text(group, SWT.SINGLE | SWT.BORDER);
		gd_label = new GridData();
		textOptionExpCov.setLayoutData(gd_label);
		textOptionExpCov.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				updatePreview();

			}
		});

		
		label = new Label(group, SWT.NONE);
		label.setText("long_cov_cutoff:");
		gd_label = new GridData();
		label.setLayoutData(gd_label);
		textOptionLongCovCutoff = new Text(group, SWT.SINGLE | SWT.BORDER);
		gd_label = new GridData();
		textOptionLongCovCutoff.setLayoutData(gd_label);
		textOptionLongCovCutoff.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				updatePreview();

			}
		});
		
		return group;
	}
	
	/**
	 * Uses six grid columns, which puts three label and control pairs on each row. Every control
	 * again calls updatePreview when it changes.
	 */
	private Group createVelvetgAdvancedOptionsGroup(final Composite parent, int style) {
		Group group = new Group(parent, SWT.SHADOW_ETCHED_IN);
		group.setText("Velvetg advanced options");
		final GridLayout layout = new GridLayout(6,false);
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		group.setLayout(layout);

		GridData gd_label = new GridData();
		Label label = new Label(group, SWT.NONE);
		label.setText("scaffolding");
		gd_label = new GridData();
		label.setLayoutData(gd_label);
		comboOptionScaffolding = new Combo(group, SWT.READ_ONLY | SWT.DROP_DOWN | SWT.BORDER);
		comboOptionScaffolding.setItems(new String[] {"yes", "no"});
		// Starts on "no", like every combo here, so the matching flag is left out by default.
		comboOptionScaffolding.select(1);
		gd_label = new GridData();
		label.setLayoutData(gd_label);
		comboOptionScaffolding.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				updatePreview();
			}
		});

		label = new Label(group, SWT.NONE);
		label.setText("max_branch_length:");
		gd_label = new GridData();
		label.setLayoutData(gd_label);
		textOptionMaxBrachLength = new Text(group, SWT.SINGLE | SWT.BORDER);
		gd_label = new GridData();
		textOptionMaxBrachLength.setLayoutData(gd_label);
		textOptionMaxBrachLength.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				updatePreview();
			}
		});

		
		label = new Label(group, SWT.NONE);
		label.setText("max_divergence:");
		gd_label = new GridData();
		label.setLayoutData(gd_label);
		textOptionMaxDivergence = new Text(group, SWT.SINGLE | SWT.BORDER);
		gd_label = new GridData();
		textOptionMaxDivergence.setLayoutData(gd_label);
		textOptionMaxDivergence.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				updatePreview();

			}
		});

		
		label = new Label(group, SWT.NONE);
		label.setText("max_gap_count:");
		gd_label = new GridData();
		label.setLayoutData(gd_label);
		textOptionMaxGapCount = new Text(group, SWT.SINGLE | SWT.BORDER);
		gd_label = new GridData();
		textOptionMaxGapCount.setLayoutData(gd_label);
		textOptionMaxGapCount.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				updatePreview();
			}
		});

		label = new Label(group, SWT.NONE);
		label.setText("min_pair_count:");
		gd_label = new GridData();
		label.setLayoutData(gd_label);
		textOptionMinPairCount = new Text(group, SWT.SINGLE | SWT.BORDER);
		gd_label = new GridData();
		textOptionMinPairCount.setLayoutData(gd_label);
		textOptionMinPairCount.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				updatePreview();

			}
		});

		
		label = new Label(group, SWT.NONE);
		label.setText("max_coverage:");
		gd_label = new GridData();
		label.setLayoutData(gd_label);
		textOptionMaxCoverage = new Text(group, SWT.SINGLE | SWT.BORDER);
		gd_label = new GridData();
		textOptionMaxCoverage.setLayoutData(gd_label);
		textOptionMaxCoverage.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				updatePreview();

			}
		});

		label = new Label(group, SWT.NONE);
		label.setText("coverage_mask:");
		gd_label = new GridData();
		label.setLayoutData(gd_label);
		textOptionCoverageMask = new Text(group, SWT.SINGLE | SWT.BORDER);
		gd_label = new GridData();
		textOptionCoverageMask.setLayoutData(gd_label);
		textOptionCoverageMask.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				updatePreview();
			}
		});

		label = new Label(group, SWT.NONE);
		label.setText("long_mult_cutoff:");
		gd_label = new GridData();
		label.setLayoutData(gd_label);
		textOptionLongMultCutoff = new Text(group, SWT.SINGLE | SWT.BORDER);
		gd_label = new GridData();
		textOptionLongMultCutoff.setLayoutData(gd_label);
		textOptionLongMultCutoff.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				updatePreview();

			}
		});
		
		label = new Label(group, SWT.NONE);
		label.setText("unused_reads:");
		gd_label = new GridData();
		label.setLayoutData(gd_label);
		comboOptionUnunsedReads = new Combo(group, SWT.READ_ONLY | SWT.DROP_DOWN | SWT.BORDER);
		comboOptionUnunsedReads.setItems(new String[] {"yes", "no"});
		comboOptionUnunsedReads.select(1);
		gd_label = new GridData();
		label.setLayoutData(gd_label);
		comboOptionUnunsedReads.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				updatePreview();
			}
		});
		
		label = new Label(group, SWT.NONE);
		label.setText("alignments:");
		gd_label = new GridData();
		label.setLayoutData(gd_label);
		comboOptionsAlignments = new Combo(group, SWT.READ_ONLY | SWT.DROP_DOWN | SWT.BORDER);
		comboOptionsAlignments.setItems(new String[] {"yes", "no"});
		comboOptionsAlignments.select(1);
		gd_label = new GridData();
		label.setLayoutData(gd_label);
		comboOptionsAlignments.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				updatePreview();
			}
		});
		
		label = new Label(group, SWT.NONE);
		label.setText("exportFiltered:");
		gd_label = new GridData();
		label.setLayoutData(gd_label);
		comboOptionsExportFiltered = new Combo(group, SWT.READ_ONLY | SWT.DROP_DOWN | SWT.BORDER);
		comboOptionsExportFiltered.setItems(new String[] {"yes", "no"});
		comboOptionsExportFiltered.select(1);
		gd_label = new GridData();
		label.setLayoutData(gd_label);
		comboOptionsExportFiltered.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				updatePreview();
			}
		});
		
		label = new Label(group, SWT.NONE);
		label.setText("clean:");
		gd_label = new GridData();
		label.setLayoutData(gd_label);
		comboOptionsClean = new Combo(group, SWT.READ_ONLY | SWT.DROP_DOWN | SWT.BORDER);
		comboOptionsClean.setItems(new String[] {"yes", "no"});
		comboOptionsClean.select(1);
		gd_label = new GridData();
		label.setLayoutData(gd_label);
		comboOptionsClean.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				updatePreview();
			}
		});
		
		label = new Label(group, SWT.NONE);
		label.setText("very_clean:");
		gd_label = new GridData();
		label.setLayoutData(gd_label);
		comboOptionsVeryClean = new Combo(group, SWT.READ_ONLY | SWT.DROP_DOWN | SWT.BORDER);
		comboOptionsVeryClean.setItems(new String[] {"yes", "no"});
		comboOptionsVeryClean.select(1);
		gd_label = new GridData();
		label.setLayoutData(gd_label);
		comboOptionsVeryClean.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				updatePreview();
			}
		});
		
		// A text field among the combos; its value goes through sanitizeFilePath when the second
		// command line is built, like the other text options.
		label = new Label(group, SWT.NONE);
		label.setText("paired_exp_fraction:");
		gd_label = new GridData();
		label.setLayoutData(gd_label);
		textOptionsPairedExpFraction = new Text(group, SWT.SINGLE | SWT.BORDER);
		gd_label = new GridData();
		textOptionsPairedExpFraction.setLayoutData(gd_label);
		textOptionsPairedExpFraction.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				updatePreview();

			}
		});
		
		label = new Label(group, SWT.NONE);
		label.setText("shortMatePaired:");
		gd_label = new GridData();
		label.setLayoutData(gd_label);
		comboOptionsShortMatePaired = new Combo(group, SWT.READ_ONLY | SWT.DROP_DOWN | SWT.BORDER);
		comboOptionsShortMatePaired.setItems(new String[] {"yes", "no"});
		comboOptionsShortMatePaired.select(1);
		gd_label = new GridData();
		label.setLayoutData(gd_label);
		comboOptionsShortMatePaired.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				updatePreview();
			}
		});
		
		label = new Label(group, SWT.NONE);
		label.setText("shortMatePaired2:");
		gd_label = new GridData();
		label.setLayoutData(gd_label);
		comboOptionsShortMatePaired2 = new Combo(group, SWT.READ_ONLY | SWT.DROP_DOWN | SWT.BORDER);
		comboOptionsShortMatePaired2.setItems(new String[] {"yes", "no"});
		comboOptionsShortMatePaired2.select(1);
		gd_label = new GridData();
		label.setLayoutData(gd_label);
		comboOptionsShortMatePaired2.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				updatePreview();
			}
		});
		
		label = new Label(group, SWT.NONE);
		label.setText("conserveLong:");
		gd_label = new GridData();
		label.setLayoutData(gd_label);
		comboOptionsConserveLong = new Combo(group, SWT.READ_ONLY | SWT.DROP_DOWN | SWT.BORDER);
		comboOptionsConserveLong.setItems(new String[] {"yes", "no"});
		comboOptionsConserveLong.select(1);
		gd_label = new GridData();
		label.setLayoutData(gd_label);
		comboOptionsConserveLong.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				updatePreview();
			}
		});
		
		return group;
	}



	/**
	 * An inner, non-static holder for four strings describing one input file: name, format, read
	 * type and layout. The constructor sets all four, and the setters can replace any of them
	 * without checks, so null values are kept as given.
	 */
	class VelvethFile {
		private String fileName;
		private String fileFormat;
		private String fileReadType;
		private String fileLayout;

		public VelvethFile(String fileName, String fileFormat, String fileReadType, String fileLayout) {
			this.fileName = fileName;
			this.fileFormat = fileFormat;
			this.fileReadType = fileReadType;
			this.fileLayout = fileLayout;
		}

		public String getFileName() {
			return fileName;
		}

		public void setFileName(String fileName) {
			this.fileName = fileName;
		}

		public String getFileFormat() {
			return fileFormat;
		}

		public void setFileFormat(String fileFormat) {
			this.fileFormat = fileFormat;
		}

		public String getFileReadType() {
			return fileReadType;
		}

		public void setFileReadType(String fileReadType) {
			this.fileReadType = fileReadType;
		}

		public String getFileLayout() {
			return fileLayout;
		}

		public void setFileLayout(String fileLayout) {
			this.fileLayout = fileLayout;
		}
	}
}
