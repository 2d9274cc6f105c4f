/*
 * Builds an SWT form that collects SPAdes assembler settings, turns them into one command line,
 * runs it and then writes a small library config that points at the assembly output. The
 * constructor stacks each section below the one before it. The create*Group helpers assign the
 * widget fields that validate, buildOptions and buildCommand read later, so those methods depend
 * on construction having finished. Pressing RUN passes through validate into run. run joins the
 * executable, buildOptions, buildCommand and an -o output folder, sends the string to
 * PreprocessingUtils.runCommandHTTP inside a progress dialog, then uploads the text from
 * createOutputConfig into the folder output/projectName.
 */
package com.calvetro.assembly.views;

import com.calvetro.config.views.ConfigInputLoaderComposite;
import com.calvetro.config.views.ConfigLibrary;
import com.calvetro.config.views.ConfigModel;
import com.calvetro.config.views.ConfigUtils;
import com.calvetro.pipelinestools.utils.PipelineUtils;
import com.calvetro.pipelinestools.utils.ProcessQueryComposite;
import com.calvetro.preprocessing.PreprocessingUtils;
import com.calvetro.preprocessing.views.PreprocessingOutputComposite;
import com.calvetro.utils.Constants;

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
 * Form panel for one SPAdes run; every input is read from its widgets at the moment RUN is
 * pressed, and no other state is kept between runs.
 */
public class SpadesComposite extends Composite {
	/**
	 * Used as the title of every message dialog and as the progress task name.
	 */
	public static final String TITLE = "SPAdes";

	/*
	 * SPAdes pipeline options
	 */	
	// Global options group
	private Text textOutput;
	/**
	 * Blank text in any of these option fields passes validate and leaves its flag out of the
	 * command; non-blank text must match the pattern checked in validate.
	 */
	private Text textOptionGlobalThreads;
	private Text textOptionGlobalMemory;
	private Text textOptionGlobalKmers;
	private Text textOptionGlobalCovCutoff;
	/**
	 * Read-only choice of "", "33" or "64"; an empty selection means no --phred_offset flag.
	 */
	private Combo comboOptionGlobalPhredOffset;
	private Button buttonOptionPipelineOnlyErrorCorrection;
	private Button buttonOptionPipelineOnlyAssembler;
	private Button buttonOptionPipelineCareful;
	
	/**
	 * Holds the loaded ConfigModel; a null model blocks validate, and buildCommand then yields no
	 * input files.
	 */
	private ConfigInputLoaderComposite configLoaderComposite;
	
	
	/**
	 * defaultWidth fixes the width of every full-width section. Each section's top is attached 20
	 * pixels below the previous widget and its left edge is aligned with it, so the creation order
	 * below is also the vertical order on screen.
	 */
	public SpadesComposite(Composite parent, int style, int defaultWidth) {
		super(parent, style);
		FormData fd;
		FormLayout formLayout = new FormLayout();
		formLayout.marginHeight = 20;
		formLayout.marginWidth = 20;
		setLayout(formLayout);
		
		// Add introduction text box
		final Label labelIntro = new Label(this, SWT.WRAP);
		labelIntro.setText(
		"SPAdes \u2013 St. Petersburg genome assembler."+"\n\n"+
		"SPAdes supports paired-end reads, mate-pairs and unpaired reads. "+
		"SPAdes can take as input several paired-end and mate-pair libraries simultaneously. "+
		"Note, that SPAdes was initially designed for small genomes. It was tested on bacterial (both single-cell MDA and standard isolates), "+
		"fungal and other small genomes. SPAdes is not intended for larger genomes (e.g. mammalian size genomes).");
		fd = new FormData();
		fd.top = new FormAttachment(0, 0);
		fd.left = new FormAttachment(0, 0);
		fd.width=defaultWidth;
		labelIntro.setLayoutData(fd);
		
		// Config object creation
		Group groupConfig = createConfigGroup(this, SWT.NONE);
		fd = new FormData();
		// Attaching to labelIntro rather than to the form edge keeps the chain relative, so a
		// taller intro text pushes every later section down.
		fd.top = new FormAttachment(labelIntro, 20);
		fd.left = new FormAttachment(labelIntro, 0, SWT.LEFT);
		fd.width=defaultWidth;
		groupConfig.setLayoutData(fd);
		
		// Output
		Group groupOutput = createOutputGroup(this, SWT.NONE);
		fd = new FormData();
		fd.top = new FormAttachment(groupConfig, 20);
		fd.left = new FormAttachment(groupConfig, 0, SWT.LEFT);
		fd.width=defaultWidth;
		groupOutput.setLayoutData(fd);
		
		// Global options
		Composite compositeGlobalOptions = createSpadesGlobalOptionsGroup(this, SWT.NONE);
		fd = new FormData();
		fd.top = new FormAttachment(groupOutput, 20);
		fd.left = new FormAttachment(groupOutput, 0, SWT.LEFT);
		fd.width=defaultWidth;
		compositeGlobalOptions.setLayoutData(fd);
		
		// Pipeline options
		Composite compositePipelineOptions = createSpadesPipelineOptionsGroup(this, SWT.NONE);
		fd = new FormData();
		fd.top = new FormAttachment(compositeGlobalOptions, 20);
		fd.left = new FormAttachment(compositeGlobalOptions, 0, SWT.LEFT);
		fd.width=defaultWidth;
		compositePipelineOptions.setLayoutData(fd);
		
		
		// Run button
		Button buttonRun = new Button(this, SWT.PUSH);
		buttonRun.setText("RUN");
		fd = new FormData();
		fd.top = new FormAttachment(compositePipelineOptions, 30);
		fd.left = new FormAttachment(compositePipelineOptions, 0, SWT.LEFT);
		buttonRun.setLayoutData(fd);
		// The validate gate means run is never entered with a missing config, an empty output
		// folder or a malformed option.
		buttonRun.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if(!validate())
					return;
				run();
			}
		});
			
		// Left-attached to the form edge (offset 0) rather than to the button, so it spans
		// defaultWidth from the margin.
		ProcessQueryComposite processComposite = new ProcessQueryComposite(this, SWT.NONE);
		fd = new FormData();
		fd.top = new FormAttachment(buttonRun, 40);
		fd.left = new FormAttachment(0, 0);
		fd.width=defaultWidth;
		processComposite.setLayoutData(fd);
		
		// Add lable to display reference
		final Label labelCiting = new Label(this, SWT.WRAP);
		labelCiting.setText("Citing SPAdes:"+"\nNurk S. et al. (2013) Assembling Genomes and Mini-metagenomes from Highly Chimeric Reads. "+
				"In: Deng M., Jiang R., Sun F., Zhang X. (eds) Research in Computational Molecular Biology. RECOMB 2013. "+
				"Lecture Notes in Computer Science, vol 7821. Springer, Berlin, Heidelberg ");
		fd = new FormData();
		fd.top = new FormAttachment(processComposite, 20);
		fd.left = new FormAttachment(0, 0);
		fd.width=defaultWidth;
		labelCiting.setLayoutData(fd);

	}

	/**
	 * Builds the full command string first and then executes it. A failed command only shows a
	 * warning and does not stop the config upload that follows.
	 */
	private void run() {
		// Build command
		StringBuilder builder = new StringBuilder();
		// Command
		builder.append(Constants.PIPELINE_SPADES_EXE + " ");
		// Options
		builder.append(buildOptions() + " ");
		// Input files
		builder.append(buildCommand());
		// Output folder
		// Get working folder
		builder.append(" -o "+PipelineUtils.sanitizeFilePath(textOutput.getText()));
						
		// validate runs again after the string is built; a failure shows its dialog and skips both
		// the command and the config upload.
		if(!validate())
			return;

		// Run command
		try {
			// With fork false, the runnable runs on the UI thread while the dialog is open; true
			// allows the cancel button.
			new ProgressMonitorDialog(getShell()).run(false, true, new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					monitor.beginTask(TITLE, IProgressMonitor.UNKNOWN);
					// runCommandHTTP reports success as a boolean; on false a warning is shown but
					// the dialog still waits and closes normally.
					boolean result = PreprocessingUtils.runCommandHTTP(builder.toString());
					if (!result){
						// Display dialog box and return
						MessageDialog.openWarning(getShell(), TITLE, "Error running command.");
					}
					// Wait five seconds before closing the progress dialog
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
					monitor.worked(1);
				}
			});
		} catch (InvocationTargetException e) {
            // Any exception thrown inside the runnable arrives here wrapped as
            // InvocationTargetException, and its message is shown to the user.
            MessageDialog.openError(getShell(), TITLE, "Error: " + e.getMessage());
            e.printStackTrace();
		} catch (InterruptedException e1) {
		}
		
		// Upload basic config
		String outputConfig = createOutputConfig();
		try {
			// Example: output "/data/run1" and project "ecoli" give the destination
			// "/data/run1/ecoli".
			String destinationPath = textOutput.getText()+"/"+configLoaderComposite.getConfigModel().getProjectName();
			ConfigUtils.uploadConfig(destinationPath, outputConfig);
		} catch (IOException e1) {
            MessageDialog.openWarning(getShell(), TITLE, "Cannot upload config file to output folder: " + e1.getMessage());
            e1.printStackTrace();
		};
	};
	
	/**
	 * Produces a one-library config in FASTA format whose single file is the scaffolds file in the
	 * output folder. Example: output "/data/run1" yields the lines project-name tag plus name,
	 * library start tag, input-format tag plus FASTA, "/data/run1/scaffolds.fasta" and library end
	 * tag. Each line ends with "\n".
	 */
	private String createOutputConfig(){
		StringBuilder builderConfig = new StringBuilder();
		builderConfig.append(ConfigUtils.TAG_PROJECT_NAME+configLoaderComposite.getConfigModel().getProjectName()+"\n");

		String outputDestination = textOutput.getText();
		// Add line
		builderConfig.append(ConfigUtils.TAG_LIBRARY_START+"\n");
		builderConfig.append(ConfigUtils.TAG_LIBRARY_INPUT_FORMAT+ConfigUtils.LibraryInputFormat.FASTA+"\n");
		builderConfig.append(outputDestination+"/scaffolds.fasta"+"\n");
		builderConfig.append(ConfigUtils.TAG_LIBRARY_END+"\n");

		return builderConfig.toString();
	}
	
	/**
	 * Checks run in a fixed order, and only the first failure is reported before false is
	 * returned. Examples: threads "4" passes but "4G" fails; k-mers "21,33,55" passes; an empty
	 * memory field passes.
	 */
	private boolean validate(){
		if(configLoaderComposite.getConfigModel()==null){
			MessageDialog.openError(getShell(), TITLE, "Invalid library configuration file");
			return false;
		}
		
		if(textOutput.getText().isEmpty()){
			MessageDialog.openError(getShell(), TITLE, "Invalid output folder");
			return false;
		}
		
		if(!isOptionValueValid(textOptionGlobalThreads, "\\d+")){
			MessageDialog.openError(getShell(), TITLE, "Invalid number of threads");
			return false;
		}
		
		if(!isOptionValueValid(textOptionGlobalMemory, "\\d+")){
			MessageDialog.openError(getShell(), TITLE, "Invalid memory limit");
			return false;
		}
		
		if(!isOptionValueValid(textOptionGlobalKmers, "[0-9,]+")){
			MessageDialog.openError(getShell(), TITLE, "Invalid k-mer sizes");
			return false;
		}
		
		// Letters and dots are allowed, so values such as "auto" or "2.5" pass, while "2 5" fails
		// on the space.
		if(!isOptionValueValid(textOptionGlobalCovCutoff, "[A-Za-z0-9.]+")){
			MessageDialog.openError(getShell(), TITLE, "Invalid coverage cutoff");
			return false;
		}
		
		return true;
	}
	
	/**
	 * Trims before testing, and String.matches requires the whole value to match. So " 8 " passes
	 * as "8", while blank input always counts as valid.
	 */
	private boolean isOptionValueValid(Text text, String pattern){
		String value = text.getText().trim();
		return value.isEmpty() || value.matches(pattern);
	}
	
	/**
	 * Sets configLoaderComposite as a side effect; validate and buildCommand rely on it existing
	 * after construction.
	 */
	private Group createConfigGroup(Composite parent, int style){
		Group group = new Group(parent, style);
		group.setText("Load library configuration");
		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight=10;
		layout.marginWidth=10;
		group.setLayout(layout);
		
		configLoaderComposite = new ConfigInputLoaderComposite(group, SWT.NONE);
		configLoaderComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		return group;
	}

	/**
	 * Sets textOutput to the text control owned by PreprocessingOutputComposite; textOutput is
	 * assigned only here.
	 */
	private Group createOutputGroup(Composite parent, int style){
		Group group = new Group(parent, SWT.NONE);
		group.setText("Output");
		GridLayout layout = new GridLayout(1, false);
		
		layout.marginHeight=10;
		layout.marginWidth=10;
		group.setLayout(layout);
		
		// Required output field
		PreprocessingOutputComposite poc = new PreprocessingOutputComposite(group, SWT.NONE, "Output folder: ");
		poc.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		textOutput = poc.getTextControl();
		return group;
	}
	
	/**
	 * Two equal-width columns give one label and one input per row. Each input has a 200-pixel
	 * width hint so the columns line up.
	 */
	private Group createSpadesGlobalOptionsGroup(Composite parent, int style){
		Group groupOptions = new Group(parent, SWT.SHADOW_ETCHED_IN);
		groupOptions.setText("Global options");
		final GridLayout layoutOptions = new GridLayout(2, true);
		layoutOptions.marginHeight=10;
		layoutOptions.marginWidth=10;
		groupOptions.setLayout(layoutOptions);
		// Threads
		Label labelOption1 = new Label(groupOptions, SWT.NONE);
		labelOption1.setText("Number of threads:");
		labelOption1.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		textOptionGlobalThreads = new Text(groupOptions, SWT.BORDER|SWT.SINGLE);
		// The default of "1" means "-t 1" is sent unless the user clears the field.
		textOptionGlobalThreads.setText("1");
		textOptionGlobalThreads.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		((GridData)textOptionGlobalThreads.getLayoutData()).widthHint=200;
		// Memory
		Label labelOption2 = new Label(groupOptions, SWT.NONE);
		labelOption2.setText("Memory limit in GB:");
		labelOption2.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		textOptionGlobalMemory = new Text(groupOptions, SWT.BORDER|SWT.SINGLE);
		textOptionGlobalMemory.setText("");
		textOptionGlobalMemory.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		((GridData)textOptionGlobalMemory.getLayoutData()).widthHint=200;
		// Kmer
		Label labelOption3 = new Label(groupOptions, SWT.NONE);
		labelOption3.setText("K-mer sizes (comma-separated):");
		labelOption3.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		textOptionGlobalKmers = new Text(groupOptions, SWT.BORDER|SWT.SINGLE);
		textOptionGlobalKmers.setText("");
		textOptionGlobalKmers.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		((GridData)textOptionGlobalKmers.getLayoutData()).widthHint=200;
		// Coverage cutoff
		Label labelOption4 = new Label(groupOptions, SWT.NONE);
		labelOption4.setText("Coverage cutoff:");
		labelOption4.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		textOptionGlobalCovCutoff = new Text(groupOptions, SWT.BORDER|SWT.SINGLE);
		textOptionGlobalCovCutoff.setText("");
		textOptionGlobalCovCutoff.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		((GridData)textOptionGlobalCovCutoff.getLayoutData()).widthHint=200;
		// Phred offset
		Label labelOption5 = new Label(groupOptions, SWT.NONE);
		labelOption5.setText("Phred offset:");
		labelOption5.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		comboOptionGlobalPhredOffset = new Combo(groupOptions, SWT.BORDER|SWT.DROP_DOWN|SWT.READ_ONLY);
		// The leading empty item lets the user go back to no offset after picking one.
		comboOptionGlobalPhredOffset.setItems(new String[]{"","33","64"});
		comboOptionGlobalPhredOffset.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		((GridData)comboOptionGlobalPhredOffset.getLayoutData()).widthHint=200;
		return groupOptions;
	}
	
	/**
	 * Single-column group of three independent check boxes. Their states are read only by
	 * buildOptions.
	 */
	private Group createSpadesPipelineOptionsGroup(Composite parent, int style){
		Group groupOptions = new Group(parent, SWT.SHADOW_ETCHED_IN);
		groupOptions.setText("Pipeline options");
		final GridLayout layoutOptions = new GridLayout(1, true);
		layoutOptions.marginHeight=10;
		layoutOptions.marginWidth=10;
		groupOptions.setLayout(layoutOptions);
		// Only error correction
		buttonOptionPipelineOnlyErrorCorrection = new Button(groupOptions, SWT.CHECK);
		buttonOptionPipelineOnlyErrorCorrection.setText("(--only_correction) Performs read error correction only.");
		buttonOptionPipelineOnlyErrorCorrection.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		// Only assembler
		buttonOptionPipelineOnlyAssembler = new Button(groupOptions, SWT.CHECK);
		buttonOptionPipelineOnlyAssembler.setText("(--only_assembler) Runs assembly module only.");
		buttonOptionPipelineOnlyAssembler.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		// Careful
		buttonOptionPipelineCareful = new Button(groupOptions, SWT.CHECK);
		buttonOptionPipelineCareful.setText("(--careful) Tries to reduce the number of mismatches and short indels only for assembly of small genomes");
		buttonOptionPipelineCareful.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		return groupOptions;
	}

	/**
	 * Emits one option group per input file, numbered by library position starting at 1. The
	 * prefix is "s", "pe" or "mp". Example: library 1 is paired-end and separated with a_1.fq and
	 * a_2.fq, and getMatePairFile pairs them, giving "--pe1-1 a_1.fq --pe1-2 a_2.fq ". A
	 * single-end reads.fq in library 2 gives "--s2 reads.fq ". listDoneFiles is shared across
	 * libraries, so a file already emitted, even under an earlier library, is skipped.
	 */
	private String buildCommand(){
		StringBuilder builder = new StringBuilder();
		ConfigModel configModel = configLoaderComposite.getConfigModel();
		ArrayList<String> listDoneFiles = new ArrayList<String>();
		if(configModel!=null){
			int counterLibrary=1;
			for(ConfigLibrary configLibrary : configModel.getLibraries()){
				// Print info
				configLibrary.printInfo();
				
				// Get type of command option, single-end by default
				String type = "s";
				if(configLibrary.isSingleEnd())
					type = "s";
				else if(configLibrary.isPairedEnd())
					type = "pe";
				else if(configLibrary.isMatePair())
					type = "mp";	
				
				for(String inputFile : configLibrary.getFiles()){
					if(listDoneFiles.contains(inputFile)){
						// Ignore this file
					}else{
						// Append line
						builder.append("--");
						builder.append(type);
						builder.append(String.valueOf(counterLibrary));
						// Neither paired-end nor mate-pair means a single file per option with no
						// "-1", "-2" or "-12" suffix.
						if(!configLibrary.isPairedEnd() && !configLibrary.isMatePair()){
							builder.append(" ");
							builder.append(PipelineUtils.sanitizeFilePath(inputFile));
							builder.append(" ");									
						}else{
							// An interleaved file holds both mates, so it gets "-12" and no
							// partner lookup.
							if(configLibrary.isInterleaved()){
								builder.append("-");
								builder.append("12");
								builder.append(" ");
								builder.append(PipelineUtils.sanitizeFilePath(inputFile));
								builder.append(" ");
							}else if(configLibrary.isSeparated()){
								builder.append("-");
								builder.append("1");
								builder.append(" ");
								builder.append(PipelineUtils.sanitizeFilePath(inputFile));	
								builder.append(" ");

								// Find other matching file
								String pairFile = ConfigUtils.getMatePairFile(configLibrary, inputFile);
								// With no partner found, only the "-1" file is emitted for this
								// entry.
								if(pairFile!=null){
									builder.append("--");
									builder.append(type);
									builder.append(String.valueOf(counterLibrary));
									builder.append("-");
									builder.append("2");
									builder.append(" ");
									builder.append(PipelineUtils.sanitizeFilePath(pairFile));	
									builder.append(" ");
									// Recording the partner here makes the loop skip it when it
									// later reaches that file in the library's list.
									listDoneFiles.add(pairFile);
								}
							}
						}
					}
					// Added even when the file was skipped; the list only answers whether a path
					// was seen, so duplicates in it have no effect.
					listDoneFiles.add(inputFile);
				}
				// Advances once per library even if all its files were skipped, so numbering
				// always follows library position.
				counterLibrary++;
			}
		}
		return builder.toString();
	}
	
	/**
	 * Each flag is added only when its field is non-blank. Emptiness is judged on trimmed text,
	 * but the raw text is appended. Example: threads "8", k-mers "21,33" and careful checked give
	 * " -t 8  -k 21,33  --careful ". The padding spaces keep adjacent flags apart.
	 */
	private String buildOptions(){
		StringBuilder builder = new StringBuilder();
		// Threads
		if(!textOptionGlobalThreads.getText().trim().isEmpty()){
			builder.append(" -t "+textOptionGlobalThreads.getText()+" ");
		}
		// Memory
		if(!textOptionGlobalMemory.getText().trim().isEmpty()){
			builder.append(" -m "+textOptionGlobalMemory.getText()+" ");
		}
		// Kmer
		if(!textOptionGlobalKmers.getText().trim().isEmpty()){
			builder.append(" -k "+textOptionGlobalKmers.getText()+" ");
		}
		// Cov cutoff
		if(!textOptionGlobalCovCutoff.getText().trim().isEmpty()){
			builder.append(" --cov_cutoff "+textOptionGlobalCovCutoff.getText()+" ");
		}
		// Phred offset
		if(!comboOptionGlobalPhredOffset.getText().isEmpty()){
			builder.append(" --phred_offset "+comboOptionGlobalPhredOffset.getText()+" ");
		}
		// Only error correction
		if(buttonOptionPipelineOnlyErrorCorrection.getSelection()){
			builder.append(" --only-error-correction ");
		}
		// Only assembler
		if(buttonOptionPipelineOnlyAssembler.getSelection()){
			builder.append(" --only-assembler ");
		}
		// Careful
		if(buttonOptionPipelineCareful.getSelection()){
			builder.append(" --careful ");
		}
		return builder.toString();
	}
}
