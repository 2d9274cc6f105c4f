/*
 * Collects the inputs for a SOAPdenovo assembly run and turns them into a remote shell command.
 * The inputs are a library configuration, a remote output folder dropped from the FTP explorer,
 * the 63 or 127 binary, a k-mer size and a pregraph mode. The constructor stacks each section
 * vertically with FormLayout, attaching every group 20 pixels below the previous one. On RUN,
 * createCommand uploads a SOAPdenovo config file, builds the command text and hands it to
 * PreprocessingUtils.runCommandHTTP. It then uploads a second config whose single FASTA library is
 * the scafSeq scaffold file. createCommand is also the only place that assigns the configModel
 * field, which createOutputConfig and buildCommand read.
 */
package com.calvetro.assembly.views;

import com.calvetro.commons.model.DropManager;
import com.calvetro.config.views.ConfigInputLoaderComposite;
import com.calvetro.config.views.ConfigLibrary;
import com.calvetro.config.views.ConfigModel;
import com.calvetro.config.views.ConfigUtils;
import com.calvetro.pipelinestools.utils.PipelineUtils;
import com.calvetro.pipelinestools.utils.ProcessQueryComposite;
import com.calvetro.preprocessing.PreprocessingUtils;
import com.calvetro.servercommons.jobs.ftp.FTPUploadRunnable;
import com.calvetro.servercommons.views.FTPExplorer2;
import com.calvetro.utils.Constants;
import com.calvetro.utils.PreferenceManager;
import com.calvetro.utils.WorkspaceUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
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
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IViewPart;

/**
 * The widgets held in fields are read later by createCommand on the UI thread, so the form must
 * still be alive when RUN is pressed.
 */
public class SoapDeNovoComposite extends Composite {
	
	private final String TITLE = "SoapDeNovo";
	
	private Text textOutput;
	private Text textKmerSize;
	private SoapDeNovoStepPreviewComposiste compositeSteps;
	private Button buttonSoap63;
	private Button buttonSoap127;
	private Combo comboSteps;
	private SoapDeNovoSparseOptionsComposite compositeSparseOptions;
	private SoapDeNovoAllOptionsComposite compositeAllOptions;
	
	/**
	 * Assigned only in createCommand, so any method reading it needs a run to have started first.
	 */
	private ConfigModel configModel;
	private ConfigInputLoaderComposite configComposite;
	private Group groupSparse;

	/**
	 * These two strings are both the combo items and the values createCommand compares against to
	 * choose the pipeline, so renaming one changes both the UI and the branch taken.
	 */
	private final String TAG_PREGRAPH = "pregraph";
	private final String TAG_SPARSE_PREGRAPH = "sparse_pregraph";
	
	/**
	 * Used as the graph name for -o and -g and as the stem of the scafSeq path in
	 * createOutputConfig, so all steps and the follow-up config share it.
	 */
	private final String graph_prefix = "graph_prefix";

	/**
	 * preferredSize is applied as the fixed width of every stacked section, so wrapped labels
	 * break at that width.
	 */
	public SoapDeNovoComposite(Composite parent, int style, int preferredSize) {
		super(parent, style);
		FormLayout formLayout = new FormLayout();
		formLayout.marginHeight = 20;
		formLayout.marginWidth = 20;
		this.setLayout(formLayout);
		
		Label labelIntro = new Label(this, SWT.WRAP);
		labelIntro.setText("SOAPdenovo is a novel short-read assembly method "
				+ "that can build a de novo draft assembly for the human-sized genomes. "
				+ "The program is specially designed to assemble Illumina GA short reads. "
				+ "It creates new opportunities for building reference sequences and carrying out accurate analyses of unexplored genomes in a cost effective way.");
		FormData layoutData = new FormData();
		layoutData.top = new FormAttachment(0, 0);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.width = preferredSize;
		labelIntro.setLayoutData(layoutData);
		

		Group groupConfig = createConfigGroup(this, 0);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(labelIntro, 20);
		layoutData.left = new FormAttachment(labelIntro, 0, SWT.LEFT);
		layoutData.width = preferredSize;
		groupConfig.setLayoutData(layoutData);
		
		Group groupOutput = new Group(this, SWT.NONE);
		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.marginWidth = 10;
		gridLayout.marginHeight = 10;
		groupOutput.setLayout(gridLayout);
		groupOutput.setText("Output");
		
		Label label = new Label(groupOutput, SWT.NONE);
		label.setText("Output folder:");
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		
		textOutput = new Text(groupOutput, SWT.BORDER | SWT.READ_ONLY | SWT.SINGLE);
		textOutput.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		PreferenceManager preferenceManager = PreferenceManager.getInstance();
		// Makes the read-only output field a drop target, using the FTP host, user and password
		// stored in preferences and port 21; dropping is the only way the field gets a value.
		new DropManager(textOutput, 
				DND.DROP_COPY | DND.DROP_TARGET_MOVE, 
				preferenceManager.get("ssh_host", ""), 
				"21",
				preferenceManager.get("ssh_user", ""), 
				preferenceManager.get("ssh_password", ""));
		
		// Empty filler cell so the drop hint lands in the second column of the two-column grid,
		// under the text field.
		label = new Label(groupOutput, SWT.NONE);
		label.setText("");
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		
		label = new Label(groupOutput, SWT.NONE);
		label.setText("Drop here a file from FTP explorer");
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		layoutData = new FormData();
		layoutData.top = new FormAttachment(groupConfig, 20);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.width = preferredSize;
		groupOutput.setLayoutData(layoutData);

		Group compositeSoapVersion = new Group(this, SWT.NONE);
		compositeSoapVersion.setText("SOAP de Novo Tool");
		GridLayout gridLayout1 = new GridLayout(2, false);
		gridLayout1.marginWidth = 10;
		gridLayout1.marginHeight = 10;
		compositeSoapVersion.setLayout(gridLayout1);
		
		buttonSoap63 = new Button(compositeSoapVersion, SWT.RADIO);
		buttonSoap63.setText("SOAP-denovo-63");
		// The 63 binary is the default; createCommand switches to the 127 binary only when its
		// radio is selected.
		buttonSoap63.setSelection(true);
		buttonSoap63.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		buttonSoap127 = new Button(compositeSoapVersion, SWT.RADIO);
		buttonSoap127.setText("SOAP-denovo-127");
		buttonSoap127.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		
		label = new Label(compositeSoapVersion, SWT.WRAP);
		label.setText("- The 63mer version support kmer only ≤63.\n"
				+ "- The 127mer version support kmer only ≤127 and double the memory consumption than 63mer version, even being used with kmer ≤63.");
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		layoutData = new FormData();
		layoutData.top = new FormAttachment(groupOutput, 20);
		layoutData.left = new FormAttachment(groupOutput, 0, SWT.LEFT);
		layoutData.width = preferredSize;
		compositeSoapVersion.setLayoutData(layoutData);
		
		Group groupGlobal = createGroupOutput(this, 0);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(compositeSoapVersion, 20);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.width = preferredSize;
		groupGlobal.setLayoutData(layoutData);		
		
		Group groupSteps = createGroupSteps(this, 0);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(groupGlobal, 20);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.width = preferredSize;
		groupSteps.setLayoutData(layoutData);

		Button buttonRun = new Button(this, SWT.PUSH);
		buttonRun.setText("RUN");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(groupSteps, 20);
		layoutData.left = new FormAttachment(0, 0);
		buttonRun.setLayoutData(layoutData);
		
		buttonRun.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Rejects a non-numeric k-mer before any dialog opens, so nothing is uploaded for
				// bad input.
				if (!validate()) {
					return;
				}
				try {
					// fork is false, so createCommand runs on the UI thread and can read widgets
					// and open message dialogs directly; cancel is allowed and reaches the nested
					// upload dialog.
					new ProgressMonitorDialog(getShell()).run(false, true, new IRunnableWithProgress() {
						
						@Override
						public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {

							createCommand(monitor);
						}
					});
				} catch (InvocationTargetException e1) {
					// Reached when writing the local temp config fails or the k-mer check inside
					// createCommand fails; an InterruptedException (cancelled or failed upload)
					// ends the run with no further message.
					MessageDialog.openError(getShell(), TITLE, "Error: " + e1.getMessage());
					e1.printStackTrace();
				} catch (InterruptedException e1) {
					// ignore
				}
			}
		});
		
		ProcessQueryComposite pqComposite = new ProcessQueryComposite(this, SWT.NONE);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(buttonRun, 20);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.width = preferredSize;
		pqComposite.setLayoutData(layoutData);
		
		Label labelCitation = new Label(this, SWT.WRAP);
		labelCitation.setText("Citing: \nLuo et al.: SOAPdenovo2: an empirically improved memory-efficient short-read de novo assembler. \nGigaScience 2012 1:18.");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(pqComposite, 20);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.width = preferredSize;
		labelCitation.setLayoutData(layoutData);
		
	}

	/**
	 * Accepts any run of digits after trimming; for example " 31 " and "000" pass, while "", "-31"
	 * and "31a" are rejected.
	 */
	private boolean validate() {
		if (!textKmerSize.getText().trim().matches("\\d+")) {
			MessageDialog.openError(getShell(), TITLE, "K-mer size must be a number.");
			return false;
		}
		return true;
	}

	/**
	 * Also assigns configComposite, which createCommand and uploadConfigFile query for the current
	 * ConfigModel.
	 */
	private Group createConfigGroup(Composite parent, int style) {
		Group group = new Group(parent, style);
		group.setText("Load library configuration");
		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		group.setLayout(layout);

		configComposite = new ConfigInputLoaderComposite(group, SWT.NONE);
		configComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		return group;
	}
	
	/**
	 * Builds the pregraph-mode combo plus the sparse and global option panels and assigns
	 * comboSteps, compositeSparseOptions and compositeAllOptions.
	 */
	private Group createGroupSteps(Composite parent, int style) {
		
		Group group = new Group(parent, style);
		group.setText("Options:");
		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.marginWidth = 10;
		gridLayout.marginHeight = 10;
		group.setLayout(gridLayout);

		Label label = new Label(group, SWT.WRAP);
		label.setText("Pregraph mode:");
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		
		comboSteps = new Combo(group, SWT.BORDER | SWT.READ_ONLY | SWT.DROP_DOWN);
		comboSteps.setItems(new String[] {TAG_PREGRAPH, TAG_SPARSE_PREGRAPH});
		comboSteps.select(0);
		comboSteps.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		
		label = new Label(group, SWT.WRAP);
		label.setText("");
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		
		label = new Label(group, SWT.WRAP);
		label.setText("Sparse pregraph is a pregraph method which can reduce considerable computational comsumption.");
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		groupSparse = new Group(group, SWT.NONE);
		groupSparse.setText("Sparse_pregraph specific options:");
		groupSparse.setLayout(new GridLayout(1, false));
		compositeSparseOptions = new SoapDeNovoSparseOptionsComposite(groupSparse, SWT.NONE);
		compositeSparseOptions.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		groupSparse.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		
		Group groupAll = new Group(group, SWT.NONE);
		groupAll.setText("Global options:");
		groupAll.setLayout(new GridLayout(1, false));
		compositeAllOptions = new SoapDeNovoAllOptionsComposite(groupAll, SWT.NONE);
		compositeAllOptions.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		groupAll.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
		

		// Enables the sparse-only options exactly when the combo shows sparse_pregraph; the global
		// options stay enabled in both modes.
		comboSteps.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				enableSparseOptions(groupSparse, comboSteps.getText().equals(TAG_SPARSE_PREGRAPH));
			}
		});
		// Fires the listener once by hand because select(0) sends no event; with "pregraph"
		// selected this starts the sparse group disabled.
		comboSteps.notifyListeners(SWT.Selection, new Event());

		return group;
	}
	
	/**
	 * Walks the tree depth-first, so every nested control is set as well as the container. Group
	 * extends Composite, so the Composite test alone covers both branches.
	 */
	private void enableSparseOptions(Control parent, boolean enable) {
		if (parent instanceof Group || parent instanceof Composite) {
			for (Control child : ((Composite) parent).getChildren()) {
				enableSparseOptions(child, enable);
			}
		}
		parent.setEnabled(enable);
	}
	
	/**
	 * Builds the group holding the k-mer size field and assigns textKmerSize, which validate and
	 * createCommand read.
	 */
	private Group createGroupOutput(Composite parent, int style) {
		Group groupOutput = new Group(parent, style);
		groupOutput.setText("Global options:");
		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.marginWidth = 10;
		gridLayout.marginHeight = 10;
		groupOutput.setLayout(gridLayout);
		
		Label label = new Label(groupOutput, SWT.NONE);
		label.setText("K-mer size:");
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		
		textKmerSize = new Text(groupOutput, SWT.BORDER | SWT.SINGLE);
		textKmerSize.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		// Blank first-column cell so the help text sits under the k-mer field.
		label = new Label(groupOutput, SWT.NONE);
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		
		label = new Label(groupOutput, SWT.WRAP);
		label.setText("The program accepts odd numbers between 13 and 127. Larger K-mers would have higher rate of uniqueness in the genome and would make the graph simpler, but it requires deep sequencing depth and longer read length to guarantee the overlap at any genomic location.");
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		

		return groupOutput;

	}
	
	/**
	 * Steps run in a fixed order. The config is uploaded first because its remote file name goes
	 * into the -s argument. The command is built next and then run. The output config is uploaded
	 * last, even when the run request fails.
	 */
	private void createCommand(final IProgressMonitor monitor) throws InterruptedException, InvocationTargetException {
		final String folderOutput = textOutput.getText();		
		configModel = configComposite.getConfigModel();  
		monitor.beginTask("SoapDeNovo", IProgressMonitor.UNKNOWN);
		
		String remoteSoapFile = null;
		try {
			// Only a failure writing the local temp file arrives here. Upload errors are shown
			// inside uploadConfigFile, and null is returned on failure or cancel.
			remoteSoapFile = uploadConfigFile();
		} catch (IOException e) {
			e.printStackTrace();
			throw new InvocationTargetException(e);
		}
		// A null name means the upload failed (error already shown) or was cancelled; throwing
		// InterruptedException makes the RUN handler stop without a second message.
		if (remoteSoapFile == null) {
			throw new InterruptedException();
		}
		
		// Repeats the digit check, so this method rejects a bad value even when called without
		// validate; the exception is shown by the RUN handler's error dialog.
		final String kmerSize = textKmerSize.getText().trim();
		if (!kmerSize.matches("\\d+")) {
			throw new InvocationTargetException(new IllegalArgumentException("K-mer size must be a number."));
		}
		
		StringBuilder command = new StringBuilder();
		String binaryVersion = Constants.PIPELINE_SOAP_63_EXE;
		if (buttonSoap127.getSelection()) {
			binaryVersion = Constants.PIPELINE_SOAP_127_EXE;
		}

		// Sparse mode emits four newline-separated commands (sparse_pregraph, contig, map, scaff)
		// that share the graph prefix. The other mode emits a single "all" command. The
		// sparse_pregraph line has no output redirection; contig, map and scaff each send stdout
		// and stderr to their own .log and .err files.
		if (comboSteps.getText().equals(TAG_SPARSE_PREGRAPH)) {
			//pregraph
			command.append(binaryVersion + " sparse_pregraph ");
			// remoteSoapFile is only a file name in the output folder; for example folder
			// "/data/run1" and name "soap123.config" give "/data/run1/soap123.config" before
			// sanitizing.
			command.append(" -s " + PipelineUtils.sanitizeFilePath(textOutput.getText() + "/" + remoteSoapFile));
			command.append(" -K " + kmerSize);
			command.append(" -o " + PipelineUtils.sanitizeFilePath(textOutput.getText() + "/" + graph_prefix));
			// The sparse-only options are added to the sparse_pregraph line alone; contig, map and
			// scaff receive the global options instead.
			command.append(compositeSparseOptions.getDefinedOptions());
			command.append("\n");
			
			//contig
			command.append(binaryVersion + " contig -g " + PipelineUtils.sanitizeFilePath(textOutput.getText()) 
					+ "/" + graph_prefix 
					+ " " + compositeAllOptions.getDefinedOptions()
					+ " 1>" + PipelineUtils.sanitizeFilePath(textOutput.getText()) + "/" + "contig.log "
					+ " 2>" + PipelineUtils.sanitizeFilePath(textOutput.getText()) + "/" + "contig.err");
			command.append("\n");
			
			//map
			command.append(binaryVersion + " map -s " + PipelineUtils.sanitizeFilePath(textOutput.getText() + "/" + remoteSoapFile) +  " -g "
					 + PipelineUtils.sanitizeFilePath(textOutput.getText()) + "/" + graph_prefix 
					+ " " + compositeAllOptions.getDefinedOptions()
					+ " 1>" + PipelineUtils.sanitizeFilePath(textOutput.getText()) + "/" + "map.log "
					+ " 2>" + PipelineUtils.sanitizeFilePath(textOutput.getText()) + "/" + "map.err");
			command.append("\n");
			
			//scaff
			command.append(binaryVersion + " scaff -g " + PipelineUtils.sanitizeFilePath(textOutput.getText()) + "/" + graph_prefix 
					+ " " + compositeAllOptions.getDefinedOptions()
					+ " 1>" + PipelineUtils.sanitizeFilePath(textOutput.getText()) + "/" + "scaff.log "
					+ " 2>" + PipelineUtils.sanitizeFilePath(textOutput.getText()) + "/" + "scaff.err");
			command.append("\n");
			
		} else {
			// In this mode the global options, not the sparse ones, follow -o, and all output goes
			// to ass.log and ass.err in the output folder.
			command.append(binaryVersion + " all -s " + PipelineUtils.sanitizeFilePath(textOutput.getText() + "/" + remoteSoapFile));
			command.append(" -K " + kmerSize);
			command.append(" -o " + PipelineUtils.sanitizeFilePath(textOutput.getText() + "/" + graph_prefix));
			command.append(compositeAllOptions.getDefinedOptions());
			command.append(" 1>" + PipelineUtils.sanitizeFilePath(textOutput.getText()) + "/" + "ass.log ");
			command.append(" 2>" + PipelineUtils.sanitizeFilePath(textOutput.getText()) + "/" + "ass.err");
		}				
		
		
		// A false result only warns; execution continues, so the follow-up config is still
		// uploaded.
		boolean running = PreprocessingUtils.runCommandHTTP(command.toString());
		if (!running) {
			MessageDialog.openWarning(getShell(), TITLE, "Error running command.");
		}
		

		String outputConfig = createOutputConfig();
		try {
			// The follow-up config goes to a path named after the project inside the output
			// folder, for example "/data/run1/P" for project "P".
			final String destinationPath = textOutput.getText() + "/" + configComposite.getConfigModel().getProjectName();
			ConfigUtils.uploadConfig(destinationPath, outputConfig);
		} catch (IOException e1) {
			MessageDialog.openWarning(getShell(), TITLE, "Cannot upload config file to output folder: " + e1.getMessage());
			e1.printStackTrace();
		}
		monitor.done();
	}
	
	/**
	 * Describes the assembly result as one FASTA library. For project "P" and folder "/data/run1"
	 * it writes the project tag with "P", the library start tag, the FASTA format tag,
	 * "/data/run1/graph_prefix.scafSeq" and the end tag, each on its own line. It reads the
	 * configModel field, so it must run after createCommand has set it.
	 */
	private String createOutputConfig() {
		StringBuilder builderConfig = new StringBuilder();
		
		builderConfig.append(ConfigUtils.TAG_PROJECT_NAME + configModel.getProjectName() + "\n");
		final String outputDestination = textOutput.getText();

		builderConfig.append(ConfigUtils.TAG_LIBRARY_START + "\n");
		builderConfig.append(ConfigUtils.TAG_LIBRARY_INPUT_FORMAT + ConfigUtils.LibraryInputFormat.FASTA + "\n");
		builderConfig.append(outputDestination + "/" + graph_prefix + ".scafSeq" + "\n");
		builderConfig.append(ConfigUtils.TAG_LIBRARY_END + "\n");

		return builderConfig.toString();
	}
	
	/**
	 * Converts the loaded model to SOAPdenovo config text, writes it to a local temp file and
	 * uploads it into the output folder through the FTP explorer view. It returns the file name on
	 * success and null after an upload error or cancel. An IOException from writing the temp file
	 * propagates to the caller.
	 */
	private String uploadConfigFile() throws IOException {
		final ConfigModel configModel = configComposite.getConfigModel();
		final String soapConfig = ConfigUtils.toSoapDeNovo(configModel);
		File configFile = File.createTempFile("soap", ".config");
		BufferedWriter writer = new BufferedWriter(new FileWriter(configFile));
		try {
			writer.write(soapConfig);
		} finally {
			// Closing in finally releases the file handle even if the write throws, before the
			// upload reads the file.
			writer.close();
		}
		
		IViewPart viewPart = WorkspaceUtils.findView("com.calvetro.servercommons.views.FTPExplorer2");
		// The target directory is the output field's text, so the uploaded file lands where
		// createCommand later builds its -s path.
		FTPUploadRunnable runnable = new FTPUploadRunnable((FTPExplorer2)viewPart, new File[] {configFile}, textOutput.getText());
		try {
			// Nested progress dialog on the UI thread with cancel enabled; a cancel surfaces as
			// InterruptedException and yields null.
			new ProgressMonitorDialog(getShell()).run(false, true, runnable);
		} catch (InvocationTargetException e1) {
			MessageDialog.openError(getShell(), "Upload configuration file", "Error: " + e1.getMessage());
			return null;
		} catch (InterruptedException e) {
			// abort
			return null;
		} finally {
			// The local temp file is removed on success, error and cancel alike, since only the
			// remote copy is needed.
			configFile.delete();
		}

		// getName still works after the delete, because a File only holds its path; the value is
		// something like "soap123.config".
		return configFile.getName();
	}
	
	/**
	 * Resizes the step preview to its computed preferred size; the null check makes this a no-op
	 * while no preview composite is assigned.
	 */
	public void refreshStepPreview() {
		if (compositeSteps != null) {
			compositeSteps.setSize(compositeSteps.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		}
	}
	
	/**
	 * Emits one block per library in the stored model, each with a [LIB] header, a comment line
	 * and avg_ins. For example, insert sizes 200 and 500 give six lines ending in avg_ins=200 and
	 * avg_ins=500. It needs configModel, which is set only once createCommand has run.
	 */
	public String buildCommand() {

		StringBuilder builder = new StringBuilder();
		for (ConfigLibrary configLibrary: configModel.getLibraries()) {
			builder.append("[LIB]\n");
			builder.append("#average insert size\n");
			builder.append("avg_ins=" + configLibrary.getInsertSize() + "\n");
		}
		
		return builder.toString();
	}
}
