/*
 * Builds a form that collects a contig file, a long-read file, an output directory and a k-mer
 * value, and on Run submits one OPERA-LG scaffolding command per paired-end FASTQ pair found in
 * the loaded library configuration. The constructor lays out the groups from top to bottom, and
 * the create methods store the input widgets in fields that validate, buildCommand and
 * createOutputConfig read later. A click first checks the inputs and then calls buildCommand
 * inside a cancelable progress dialog on the UI thread. It then writes a small config naming the
 * expected scaffold FASTA into the output directory, whether the run finished, failed or was
 * cancelled.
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

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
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
 * The OPERALongReadsComposite for input scaffolding
 *
 */

public class OPERALongReadsComposite extends Composite{

	//field of composite
	private Text textFileContig;
	/**
	 * Path of the long-read file, passed as --long-read-file to every submitted command.
	 */
	private Text textFileLongRead;
	/**
	 * Output directory, used as --output-directory, as the folder the config file is uploaded to,
	 * and as the prefix of the scaffold FASTA path inside that config.
	 */
	private Text textFileOutput;
	/**
	 * Raw k-mer text; validate checks that it parses as an integer before buildCommand calls
	 * parseInt on it again.
	 */
	private Text textOptionKmer;
	
	/**
	 * Caption of the warning dialogs; the error dialog for a failed run uses its own caption.
	 */
	private final String TITLE = "OPERA-LG long reads";
	/**
	 * Width hint in pixels, applied only to the k-mer field.
	 */
	private final int CONTROL_WIDTH = 20;
	/**
	 * Source of the ConfigModel: its project name names the uploaded config and its libraries
	 * drive buildCommand. It is set by createConfigGroup during construction, so it is non-null
	 * once the constructor returns.
	 */
	private ConfigInputLoaderComposite configComposite;
	/**
	 * Constructor of OPERA long reads composite
	 * 
	 * @param parent the Parent composite
	 * @param style style of composite
	 * @param contentWidth width of content
	 */
	public OPERALongReadsComposite(Composite parent, int style, final int contentWidth) {
		super(parent, style);
		GridLayout gridLayoutContainer = new GridLayout(1, false);
		gridLayoutContainer.marginHeight = 20;
		gridLayoutContainer.marginWidth = 20;
		gridLayoutContainer.verticalSpacing = 20;
		this.setLayout(gridLayoutContainer);
		
		Label intro = new Label(this, SWT.WRAP);
		intro.setText("Optimal Paired-End Read Assembler for Large Genomes to scaffold contigs using short paired-end reads and long-reads from third-generation sequencing technologies");
		intro.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		((GridData) intro.getLayoutData()).widthHint = contentWidth;
		
		// Groups are created in display order, and each create method also assigns the widget
		// fields the Run listener reads, so all of them must run before any click.
		Group groupLoadConfig = createConfigGroup(this, SWT.NONE);
		groupLoadConfig.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		((GridData) groupLoadConfig.getLayoutData()).widthHint = contentWidth;
		
		Group groupInputConfig = createGroupOutput(this, SWT.NONE);
		groupInputConfig.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		((GridData) groupInputConfig.getLayoutData()).widthHint = contentWidth;
		
		Group groupInput = createGroupInput(this, SWT.NONE);
		groupInput.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		((GridData) groupInput.getLayoutData()).widthHint = contentWidth;
		
		Group groupOption = createGroupOptions(this, SWT.NONE);
		groupOption.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		((GridData) groupOption.getLayoutData()).widthHint = contentWidth;
		
		Button runButton = new Button(this, SWT.PUSH);
		runButton.setText("Run");
		runButton.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
		((GridData) runButton.getLayoutData()).verticalIndent = 20;
		
		runButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// validate shows its own warning, so a failed check ends the click with nothing
				// submitted and no config written.
				if(!validate()) return;
				
				try {
					// fork is false, so buildCommand runs on the UI thread and can read the Text
					// widgets directly; cancelable is true, which lets the monitor's cancel flag
					// end the loop between pairs.
					new ProgressMonitorDialog(getShell()).run(false, true, new IRunnableWithProgress() {
						
						@Override
						public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
							buildCommand(monitor);
							
						}
					});
				}catch(InvocationTargetException e1) {
					// Failures wrapped from buildCommand arrive here, and execution still falls
					// through to the config upload below.
					MessageDialog.openError(getShell(), "OPERA-LG", "Error found: " + e1.getMessage());
				}
				catch(InterruptedException e1) {
					// cancelled by the user; the config file is still written
				}
				
				// Runs after the dialog whatever its outcome, so a config is written even when no
				// command was submitted, for example when no library is paired-end FASTQ.
				String outputConfig = createOutputConfig();
				try {
					// The config is stored under the project name inside the output directory;
					// output /data/run1 with project proj gives /data/run1/proj.
					String configDestination = textFileOutput.getText() + "/" + configComposite.getConfigModel().getProjectName();
					ConfigUtils.uploadConfig(configDestination, outputConfig);
				}catch(IOException e1) {
					MessageDialog.openWarning(getShell(), TITLE, "Cannot upload config file to output folder: " + e1.getMessage());
					e1.printStackTrace();
				}				
			}
		});
		
		final ProcessQueryComposite queryComposite = new ProcessQueryComposite(this, SWT.NONE);
		queryComposite.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		((GridData) queryComposite.getLayoutData()).verticalIndent = 10;
		((GridData) queryComposite.getLayoutData()).widthHint = contentWidth;
		
		Label citeLabel = new Label(this, SWT.WRAP);
		citeLabel.setText("Citing OPERA-LG:\n" + 
				"OPERA-LG: efficient and exact scaffolding of large, repeat-rich eukaryotic genomes with performance guarantees. Song Gao, Denis Bertrand†, Burton K. H. Chia and Niranjan Nagarajan. Genome Biology 2016 17:102");
		citeLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		((GridData) citeLabel.getLayoutData()).verticalIndent = 20;
		((GridData) citeLabel.getLayoutData()).widthHint = contentWidth;
		
	}
	
	/**
	 * Produces a project-name line and one library block whose input format is FASTA and whose
	 * single file is the scaffold output path; tags come from ConfigUtils and each entry ends with
	 * a newline.
	 */
	private String createOutputConfig() {
		//init builder
		StringBuilder builderConfig = new StringBuilder();
		//get project name
		builderConfig.append(ConfigUtils.TAG_PROJECT_NAME + configComposite.getConfigModel().getProjectName() + "\n");
		//add output source
		String strOutput = this.textFileOutput.getText();
		//start of group
		builderConfig.append(ConfigUtils.TAG_LIBRARY_START + "\n");
		//insert data
		builderConfig.append(ConfigUtils.TAG_LIBRARY_INPUT_FORMAT + ConfigUtils.LibraryInputFormat.FASTA +"\n");
		// The path is built by plain concatenation, so output /data/run1 gives
		// /data/run1/scaffoldSeq.fasta, and a trailing slash in the field gives a double slash.
		builderConfig.append(strOutput + "/scaffoldSeq.fasta" + "\n");
		//end of group
		builderConfig.append(ConfigUtils.TAG_LIBRARY_END + '\n');
		//finish
		return builderConfig.toString();
	}
	
	/**
	 * Group for output directory
	 * @param parent the parent composite
	 * @param style style of group
	 * @return the created group
	 */
	private Group createGroupOutput(Composite parent, int style) {
		//create group
		final Group inputGroup = new Group(parent, style);
		// A two-column grid keeps the label and the stretching text field on one row.
		inputGroup.setText("Output");
		final GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.marginHeight = 20;
		gridLayout.marginWidth = 20;
		inputGroup.setLayout(gridLayout);
		//output directory
		final Label objectLabel = new Label(inputGroup, SWT.NONE);
		objectLabel.setText("Output directory:");
		objectLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		// This field is editable, and its drop handler accepts links only, while the input fields
		// accept moves or copies.
		this.textFileOutput = new Text(inputGroup, SWT.SINGLE | SWT.BORDER | SWT.FILL);
		this.textFileOutput.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// The drop handler receives host, user and password from stored preferences, with empty
		// strings when they are unset, and a fixed port of 21.
		new DropManager(this.textFileOutput, DND.DROP_LINK, PreferenceManager.getInstance().get("ssh_host", ""), "21",
				PreferenceManager.getInstance().get("ssh_user", ""), PreferenceManager.getInstance().get("ssh_password", ""));
		
		return inputGroup;
	}
	
	
	/**
	 * Group create config file
	 * @param parent the parent composite
	 * @param style style of group
	 * @return the created group
	 */
	private Group createConfigGroup(Composite parent, int style) {
		//add group
		Group groupConfig = new Group(parent, style);
		groupConfig.setText("Load library configuration");
		final GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginHeight = 10;
		gridLayout.marginWidth = 10;
		groupConfig.setLayout(gridLayout);
		
		// Kept in a field so the Run listener and createOutputConfig can fetch the current
		// ConfigModel at click time.
		configComposite = new ConfigInputLoaderComposite(groupConfig, SWT.NONE);
		configComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		return groupConfig;
	}
	
	/**
	 * Group options
	 * 
	 * @param parent the parent composite
	 * @param style style of group
	 * @return the created group
	 */
	private Group createGroupOptions(Composite parent, int style) {
		//create group
		final Group optionGroup = new Group(parent, style);
		optionGroup.setText("Options");
		final GridLayout gridLayout = new GridLayout(2,false);
		gridLayout.marginHeight = 20;
		gridLayout.marginWidth = 20;
		optionGroup.setLayout(gridLayout);
		//create fields
		//group for kmer
		final Label labelKmer = new Label(optionGroup, SWT.NONE);
		labelKmer.setText("Kmer:");
		labelKmer.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		this.textOptionKmer = new Text(optionGroup, SWT.SINGLE | SWT.BORDER | SWT.FILL);
		this.textOptionKmer.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		((GridData) this.textOptionKmer.getLayoutData()).widthHint = CONTROL_WIDTH;
		return optionGroup;
	}
	
	/**
	 * Group input for long reads
	 * @param parent the parent composite
	 * @param style style of group
	 * @return the created group
	 */
	private Group createGroupInput(Composite parent, int style) {
		//create group
		final Group inputGroup = new Group(parent, style);
		inputGroup.setText("Scaffolding input files");
		final GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.marginHeight = 20;
		gridLayout.marginWidth = 20;
		inputGroup.setLayout(gridLayout);
		//contig file
		final Label objectLabel = new Label(inputGroup, SWT.NONE);
		objectLabel.setText("Contig file:");
		objectLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		// Read-only, so the path can only arrive through the drop handler attached below.
		this.textFileContig = new Text(inputGroup, SWT.SINGLE | SWT.BORDER | SWT.FILL | SWT.READ_ONLY);
		this.textFileContig.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		new DropManager(this.textFileContig, (DND.DROP_MOVE | DND.DROP_COPY), PreferenceManager.getInstance().get("ssh_host", ""), "21",
				PreferenceManager.getInstance().get("ssh_user", ""), PreferenceManager.getInstance().get("ssh_password", ""));
		//long read file
		final Label infoModelFile = new Label(inputGroup, SWT.NONE);
		infoModelFile.setText("Long read file:");
		infoModelFile.setLayoutData(new GridData(SWT.BEGINNING, SWT.TOP, false, false));
		this.textFileLongRead = new Text(inputGroup, SWT.SINGLE | SWT.BORDER | SWT.FILL | SWT.READ_ONLY);
		this.textFileLongRead.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		new DropManager(this.textFileLongRead, (DND.DROP_MOVE | DND.DROP_COPY), PreferenceManager.getInstance().get("ssh_host", ""), "21",
				PreferenceManager.getInstance().get("ssh_user", ""), PreferenceManager.getInstance().get("ssh_password", ""));
		//return group
		return inputGroup;
	}
	
	/**
	 * Start build command
	 * 
	 * @param progressMonitor the IProgressMonitor object
	 * @throws InterruptedException throws exception when cancelled
	 */
	private void buildCommand(IProgressMonitor progressMonitor) throws InterruptedException {
		// The model is read once per run; libraries that are not both FASTQ and paired-end are
		// skipped without any message.
		ConfigModel configModel = configComposite.getConfigModel();
		List<ConfigLibrary> libraries = configModel.getLibraries();
		for(ConfigLibrary lib : libraries) {
			// The done list is reset for each library, so mate skipping works only within one
			// library's file list.
			List<String> listDoneFiles = new ArrayList<>();
			if(!lib.isFastq()) continue;
			if(!lib.isPairedEnd()) continue;
			for(String file : lib.getFiles()) {
				// Mates are marked done when their partner is handled; with files [s_1, s_2],
				// where s_2 is the mate of s_1, one command is built for s_1 and none for s_2.
				if(listDoneFiles.contains(file)) continue;
				listDoneFiles.add(file);
				String forwardFile = file;
				String revertFile = ConfigUtils.getMatePairFile(lib, file);
				// A file without a mate is skipped but remains in the done list.
				if(revertFile == null || revertFile.isEmpty())
					continue;
				listDoneFiles.add(revertFile);
				// The output prefix is the base name of the forward file.
				String outPrefix = FilenameUtils.getBasename(file);
				// Each pair gets a builder of its own, so every submission holds one command.
				StringBuilder commandBuilder = new StringBuilder();
				commandBuilder.append(Constants.PIPELINE_OPERALG_EXE + " ");
				//add opera binary folder
				commandBuilder.append(" --opera " + Constants.PIPELINE_OPERALG_BIN_FOLDER + " ");
				//add blasr
				commandBuilder.append(" --blasr "+ Constants.PIPELINE_BLASR_EXE + " ");
				//add contig file
				commandBuilder.append(" --contig-file " + PipelineUtils.sanitizeFilePath(this.textFileContig.getText()));
				//illumina reads
				commandBuilder.append(" --illumina-read1 "+ PipelineUtils.sanitizeFilePath(forwardFile));
				commandBuilder.append(" --illumina-read2 "+ PipelineUtils.sanitizeFilePath(revertFile));
				//long read file
				commandBuilder.append(" --long-read-file " + PipelineUtils.sanitizeFilePath(this.textFileLongRead.getText()));
				//output config
				commandBuilder.append(" --output-directory " + PipelineUtils.sanitizeFilePath(this.textFileOutput.getText()));
				commandBuilder.append(" --output-prefix " + PipelineUtils.sanitizeFilePath(outPrefix));
				//kmer options
				commandBuilder.append(" --kmer " + Integer.parseInt(this.textOptionKmer.getText().trim()));
				//run executor
				PipelineExecutor.runCommandWithHTTP(commandBuilder.toString(), "", "", "");
				try {
					// A fixed five-second pause follows each submission; an interrupt during the
					// pause sets the thread's interrupt flag again instead of ending the loop.
					Thread.sleep(5000);
				}catch(InterruptedException ex) {
					Thread.currentThread().interrupt();
				}
				// Cancellation is checked only after a pair's submission and pause, so the pair in
				// flight is still sent; the thrown InterruptedException returns to the listener,
				// which then writes the config.
				progressMonitor.worked(1);
				
				if(progressMonitor.isCanceled()) throw new InterruptedException();
			}
		}
	}

	/**
	 * Validate user input
	 * 
	 * @return {@code boolean} value
	 */
	private boolean validate() {
		// Checks run in order and stop at the first failure, so only one warning appears per
		// click; emptiness is tested without trimming.
		if(this.textFileContig.getText().isEmpty()) {
			MessageDialog.openWarning(getShell(), TITLE, "Contig file is required");
			return false;
		}
		
		if(this.textFileLongRead.getText().isEmpty()) {
			MessageDialog.openWarning(getShell(), TITLE, "Long read file is required");
			return false;
		}
		
		if(this.textFileOutput.getText().isEmpty()) {
			MessageDialog.openWarning(getShell(), TITLE, "Output directory is required");
			return false;
		}
		
		if(this.textOptionKmer.getText().isEmpty()) {
			MessageDialog.openWarning(getShell(), TITLE, "Kmer value required");
			return false;
		}
		
		// A k-mer of only spaces passes the emptiness check but trims to an empty string, which
		// parseInt rejects here; text such as 12a, or a number outside the int range, is rejected
		// too.
		try {
			Integer.parseInt(this.textOptionKmer.getText().trim());
		} catch(NumberFormatException e) {
			MessageDialog.openWarning(getShell(), TITLE, "Kmer value must be an integer");
			return false;
		}
		return true;
	}

	
}
