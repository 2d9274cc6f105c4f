/*
 * Builds an SWT form for running GapCloser on a remote server and starts it from the RUN button.
 * The constructor creates every widget whose text run() later reads: a library configuration
 * loader, prefix and output-folder fields, the scaffold file and two integer options. run()
 * validates the fields. It then calls createCommand(), which uploads a SOAPdenovo config file by
 * FTP before building the command line that names it, and the command is started over HTTP.
 * Afterwards a second config, describing the filled output as a FASTA library, is uploaded under
 * the project name in the output folder.
 */
package com.calvetro.gapFilling.views;

import com.calvetro.commons.model.DropManager;
import com.calvetro.config.views.ConfigInputLoaderComposite;
import com.calvetro.config.views.ConfigModel;
import com.calvetro.config.views.ConfigUtils;
import com.calvetro.pipelinestools.utils.PipelineExecutor;
import com.calvetro.pipelinestools.utils.PipelineUtils;
import com.calvetro.pipelinestools.utils.ProcessQueryComposite;
import com.calvetro.preprocessing.views.PreprocessingOutputComposite;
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

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IViewPart;

public class GapCloserComposite extends Composite {

	// Required information
	private Text textOutput;
	// Options
	private Text textPrefix, text_max_rd_len, text_scaffoldFile, text_overlap;
	// Title
	private final String TITLE = "GapCloser"; //$NON-NLS-1$
	/**
	 * Set by validate() to the message of the first failed check and shown by run(); it is null
	 * after a validation that passes.
	 */
	private String errorMessage = null;

	// Config widget to load library parameters
	private ConfigInputLoaderComposite configLoaderComposite;

	/**
	 * Widgets are created top to bottom in a one-column grid. width becomes the widthHint of the
	 * intro, the groups, the process panel and the citation, so wrapping labels break at that
	 * width. All text fields read by validate() and createCommand() are created here, so RUN
	 * depends on the constructor having finished.
	 */
	public GapCloserComposite(Composite parent, int style, final int width) {
		super(parent, style);

		GridLayout layout = new GridLayout(1,false);
		layout.marginHeight = 20;
		layout.marginWidth = 20;
		setLayout(layout);

		Label labelIntro = new Label(this, SWT.WRAP);
		labelIntro.setText("GapCloser is designed to close the gaps emerging during the scaffolding process by SOAPdenovo or other assembler, using the abundant pair relationships of short reads. GapCloser aims for large plant and animal genomes, although it also works well on bacteria and fungi genomes.");
		labelIntro.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		((GridData) labelIntro.getLayoutData()).widthHint = width;
		
		// createConfigGroup assigns configLoaderComposite, which run(), createOutputConfig() and
		// uploadConfigFile() all read.
		Group groupConfig = createConfigGroup(this, SWT.NONE);
		groupConfig.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		((GridData) groupConfig.getLayoutData()).widthHint = width;
		((GridData)groupConfig.getLayoutData()).verticalIndent = 20;

		// createGroupOutput assigns textPrefix and textOutput as a side effect.
		Group groupOutput = createGroupOutput(this, SWT.NONE);
		groupOutput.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		((GridData) groupOutput.getLayoutData()).verticalIndent = 20;
		((GridData) groupOutput.getLayoutData()).widthHint = width;

		Group groupGlobalLen = new Group(this, SWT.NONE);
		groupGlobalLen.setText("Global options:"); //$NON-NLS-1$
		groupGlobalLen.setLayout(new GridLayout(2, false));
		
		Label label = new Label(groupGlobalLen, SWT.NONE);
		label.setText("Input scaffold file:"); //$NON-NLS-1$
		this.text_scaffoldFile = new Text(groupGlobalLen, SWT.BORDER | SWT.SINGLE | SWT.READ_ONLY);
		this.text_scaffoldFile.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// The scaffold field is read-only, so its text arrives only through this DropManager. It
		// is given port 21 and the host, user and password from preferences, each an empty string
		// when unset.
		new DropManager(this.text_scaffoldFile, 3, 
				PreferenceManager.getInstance().get("ssh_host", ""), 
				"21", 
				PreferenceManager.getInstance().get("ssh_user", ""), 
				PreferenceManager.getInstance().get("ssh_password", "")); //$NON-NLS-1$ //$NON-NLS-2$
		// Hint
		{
			// This text-less label fills the first grid column, so the hint lands in the second
			// column beneath the scaffold field.
			Label labelHint = new Label(groupGlobalLen, SWT.NONE);
			labelHint.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
			labelHint = new Label(groupGlobalLen, SWT.NONE);
			labelHint.setText("Drop here a scaffold file from the FTP viewer"); //$NON-NLS-1$
			labelHint.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		}

		Label label2 = new Label(groupGlobalLen, SWT.NONE);
		label2.setText("Max rd length (-l <=155):"); //$NON-NLS-1$
		this.text_max_rd_len = new Text(groupGlobalLen, SWT.BORDER | SWT.SINGLE);

		Label label3 = new Label(groupGlobalLen, SWT.NONE);
		label3.setText("Overlap param (-p <=31):"); //$NON-NLS-1$
		this.text_overlap = new Text(groupGlobalLen, SWT.BORDER | SWT.SINGLE);
		
		groupGlobalLen.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		((GridData) groupGlobalLen.getLayoutData()).verticalIndent = 20;
		((GridData) groupGlobalLen.getLayoutData()).widthHint = width;
		
		Button buttonRun = new Button(this, SWT.PUSH);
		buttonRun.setText("RUN"); //$NON-NLS-1$
		buttonRun.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		buttonRun.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				run();
			}
		});
		((GridData) buttonRun.getLayoutData()).verticalIndent = 20;
		
		ProcessQueryComposite pqComposite = new ProcessQueryComposite(this, SWT.NONE);
		pqComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		((GridData) pqComposite.getLayoutData()).verticalIndent = 20;
		((GridData) pqComposite.getLayoutData()).widthHint = width;
		
		Label labelCiteGapCloser = new Label(this, SWT.WRAP);
		labelCiteGapCloser.setText("Cite GapCloser: \n"
				+ "SOAPdenovo2: an empirically improved memory-efficient short-read de novo assembler "
				+ "GigaScience, Vol. 1, No. 1. (2012), 18, doi:10.1186/2047-217x-1-18"); //$NON-NLS-1$
		labelCiteGapCloser.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		((GridData) labelCiteGapCloser.getLayoutData()).verticalIndent = 20;
		((GridData) labelCiteGapCloser.getLayoutData()).widthHint = width;
	}
	
	/**
	 * Stops at the first failure. A validation error shows errorMessage. A null command means
	 * createCommand() or the upload has already reported the problem, or the user cancelled the
	 * upload.
	 */
	private void run() {
		if( ! validate() ) {
			MessageDialog.openError(getShell(), "GapCloser", errorMessage); //$NON-NLS-1$
			return;
		}
		
		String command = createCommand();
		if (command == null) {
			return;
		}
		PipelineExecutor.runCommandWithHTTP(command, "", "", 
				PipelineUtils.sanitizeFilePath( this.textOutput.getText() ) + "/" + "run_gapcloser"); //$NON-NLS-1$ //$NON-NLS-2$
		// This message appears once the command has been handed to PipelineExecutor. The output
		// config upload still follows, and if it fails the user gets only a warning.
		MessageDialog.openInformation(getShell(), "GapCloser", "Oparation started"); //$NON-NLS-1$ //$NON-NLS-2$
		
		// Create output config
		String outputConfig = createOutputConfig();
		try {
			// Form remote path
			String destinationPath = textOutput.getText() + "/" + this.configLoaderComposite.getConfigModel().getProjectName(); //$NON-NLS-1$
			 ConfigUtils.uploadConfig(destinationPath, outputConfig);
		} catch (IOException e) {
			MessageDialog.openWarning(getShell(), TITLE, "Cannot upload config file to output folder: " + e.getMessage()); //$NON-NLS-1$
			e.printStackTrace();
		}
	}

	/**
	 * Returns the content of the output config file 
	 */
	private String createOutputConfig() {
		// Produces a single-library config: a project name line, then a library block that
		// declares FASTA input with the single file <output folder>/<prefix>.fill. With output
		// /data/run and prefix asm, the file line is /data/run/asm.fill, which is the -o path plus
		// .fill.
		StringBuilder builderConfig = new StringBuilder();
		
		// Project name
		builderConfig.append(ConfigUtils.TAG_PROJECT_NAME + this.configLoaderComposite.getConfigModel().getProjectName() + "\n"); //$NON-NLS-1$
		
		final String outputDestination = this.textOutput.getText();
		final String outputPrefix = this.textPrefix.getText();
		
		// Library configuration 
		// Start
		builderConfig.append(ConfigUtils.TAG_LIBRARY_START + "\n"); //$NON-NLS-1$
		// Append input format
		builderConfig.append(ConfigUtils.TAG_LIBRARY_INPUT_FORMAT + ConfigUtils.LibraryInputFormat.FASTA + "\n"); //$NON-NLS-1$
		// Append input file
		builderConfig.append(outputDestination + "/" + outputPrefix + ".fill" + "\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// End
		builderConfig.append(ConfigUtils.TAG_LIBRARY_END + "\n"); //$NON-NLS-1$
		
		return builderConfig.toString();
	}
	
	/**
	 * Checks run in a fixed order and the first failure wins, so an empty output folder is
	 * reported even when every other field is also wrong. The prefix check comes after the integer
	 * checks.
	 */
	private boolean validate() {
		// Reset here so that a message from an earlier click never survives a passing validation.
		this.errorMessage = null;
		
		if( this.textOutput.getText().isEmpty() ) {
			this.errorMessage = "Output folder cannot be empty"; //$NON-NLS-1$
			return false;
		}

		if( this.text_scaffoldFile.getText().isEmpty() ) {
			this.errorMessage = "Scaffold file cannot be empty"; //$NON-NLS-1$
			return false;
		}
		
		if( this.text_max_rd_len.getText().isEmpty() ) {
			this.errorMessage = "Max rd length cannot be empty"; //$NON-NLS-1$
			return false;
		}
		
		if( this.text_overlap.getText().isEmpty() ) {
			this.errorMessage = "Overlap param cannot be empty"; //$NON-NLS-1$
			return false;
		}
		
		if( ! isInteger(this.text_max_rd_len.getText()) ) {
			this.errorMessage = "Max rd length must be an integer number"; //$NON-NLS-1$
			return false;
		}
		
		if( ! isInteger(this.text_overlap.getText()) ) {
			this.errorMessage = "Overlap param must be an integer number"; //$NON-NLS-1$
			return false;
		}
		
		if (this.textPrefix.getText().isEmpty()) {
			this.errorMessage = "Prefix name for output file cannot be empty";  //$NON-NLS-1$
			return false;
		}

		return true;
	}

	/**
	 * Trims before parsing, as createCommand() does: ' 100 ' passes, while '100.5' and 'abc' fail.
	 * '3000000000' also fails, because it overflows int and parseInt throws NumberFormatException.
	 */
	private static boolean isInteger(String value) {
		try {
			Integer.parseInt(value.trim());
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	private Group createConfigGroup(Composite parent, int style) {
		Group group = new Group(parent, style);
		group.setText("Load library configuration"); //$NON-NLS-1$
		// The three-column layout belongs to the group; the loader is its only child and grabs the
		// horizontal space.
		GridLayout layout = new GridLayout(3, false);
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		group.setLayout(layout);

		this.configLoaderComposite = new ConfigInputLoaderComposite(group, SWT.NONE);
		this.configLoaderComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		return group;
	}

	private Group createOutputGroup(Composite parent) {
		Group composite = new Group(parent, SWT.NONE);
	    composite.setText("Output"); //$NON-NLS-1$
	    FormLayout layout = new FormLayout();
	    layout.marginHeight = 10;
	    layout.marginWidth = 20;
	    composite.setLayout(layout);

	    PreprocessingOutputComposite poc = new PreprocessingOutputComposite(composite, SWT.NONE, "Output folder: ");
	    FormData layoutData = new FormData();
	    layoutData.top = new FormAttachment(0, 0);
	    layoutData.left = new FormAttachment(0, 0);
	    layoutData.right = new FormAttachment(100, 0);
	    poc.setLayoutData(layoutData);
	    
	    this.textOutput = poc.getTextControl();
		
		return composite;
	}
	
	/**
	 * A two-column grid of label and field rows. Both fields use a fixed 400-pixel widthHint
	 * rather than the constructor's width.
	 */
	private Group createGroupOutput(Composite parent, int style) {
		Group groupOutput = new Group(parent, style);
		groupOutput.setText("Output"); //$NON-NLS-1$
		groupOutput.setLayout(new GridLayout(2, false));

		GridData layoutData = new GridData();
		
		// Prefix
		{
			Label label = new Label(groupOutput, SWT.NONE);
			label.setText("Prefix: "); //$NON-NLS-1$
			this.textPrefix = new Text(groupOutput, SWT.BORDER | SWT.SINGLE);
			layoutData = new GridData();
			layoutData.widthHint = 400;
			textPrefix.setLayoutData(layoutData);
		}
		
		// Output folder
		{
			Label label = new Label(groupOutput, SWT.NONE);
			label.setText("Output folder:"); //$NON-NLS-1$
			// Read-only, so the remote folder arrives only through the DropManager below. The
			// config upload, the -b and -o arguments, the run_gapcloser path and the output config
			// all build on this text.
			this.textOutput = new Text(groupOutput, SWT.BORDER | SWT.SINGLE | SWT.READ_ONLY);
			layoutData = new GridData();
			layoutData.widthHint = 400;
			this.textOutput.setLayoutData(layoutData);
			new DropManager(this.textOutput, 9, 
					PreferenceManager.getInstance().get("ssh_host", ""), 
					"21", 
					PreferenceManager.getInstance().get("ssh_user", ""), 
					PreferenceManager.getInstance().get("ssh_password", "")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// Hint
		{
			// The empty first-column label pushes the hint into the second column under the folder
			// field.
			Label labelHint = new Label(groupOutput, SWT.NONE);
			labelHint.setText(""); //$NON-NLS-1$
			labelHint.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
			labelHint = new Label(groupOutput, SWT.NONE);
			labelHint.setText("Drop here a folder from FTP viewer"); //$NON-NLS-1$
			labelHint.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		}
		
		return groupOutput;
	}

	/**
	 * Creates a process command
	 */
	private String createCommand() {
		// The config upload happens first because the -b argument must name the uploaded file; a
		// null name stops the command. The result has the shape '<exe>  -a <scaffold>  -b
		// <out>/<config>  -l <n>  -p <n>  -o <out>/<prefix> '.
		StringBuilder builder = new StringBuilder();

		try {
			// First upload configuration file
			String remoteConfigFileName = uploadConfigFile();
			if (remoteConfigFileName == null) {
				return null;
			}

			
			// The -l and -p values are parsed again from trimmed text that validate() has already
			// proven parses, so ' 0100 ' becomes 100 on the command line.
			builder.append(Constants.PIPELINE_GAPCLOSER_EXE + " "); //$NON-NLS-1$

			// Scaffold file
			builder.append( " -a " + PipelineUtils.sanitizeFilePath(this.text_scaffoldFile.getText()) + " "); //$NON-NLS-1$ //$NON-NLS-2$
			
			// Config file location
			builder.append( " -b " + PipelineUtils.sanitizeFilePath( this.textOutput.getText() ) + "/" + remoteConfigFileName.toString() + " "); //$NON-NLS-1$  //$NON-NLS-2$
			
			// Max read len
			builder.append(" -l " + Integer.parseInt(this.text_max_rd_len.getText().trim()) + " ");  //$NON-NLS-1$//$NON-NLS-2$
			
			// Overlap param
			builder.append(" -p " + Integer.parseInt(this.text_overlap.getText().trim()) + " ");  //$NON-NLS-1$//$NON-NLS-2$
			
			// Output 
			builder.append(" -o " + PipelineUtils.sanitizeFilePath( this.textOutput.getText() ) +  //$NON-NLS-1$
					"/" + PipelineUtils.sanitizeFilePath( this.textPrefix.getText() ) + " ");  //$NON-NLS-1$ //$NON-NLS-2$
		} catch (IOException e) {
			// An IOException here comes from writing the temporary config file in
			// uploadConfigFile(). FTP failures are reported there and surface here only as a null
			// name.
			e.printStackTrace();
			MessageDialog.openError(getShell(), TITLE, "Error launching process: " + e.getMessage()); //$NON-NLS-1$
			return null;
		}

		return builder.toString();
	}

	/**
	 * Uploads the SOAPdenovo configuration file to the output folder and returns its name
	 */
	private String uploadConfigFile() throws IOException {
		// Converts the loaded config model to SOAPdenovo text and writes it to a local temp file
		// named soap<random>.config. That file is then uploaded by FTP into the output folder.
		ConfigModel configModel = this.configLoaderComposite.getConfigModel();
		// Create a SOAPdenovo config
		String soapConfig = ConfigUtils.toSoapDeNovo(configModel);
		
		// Create temp file
		File configFile = File.createTempFile("soap", ".config"); //$NON-NLS-1$ //$NON-NLS-2$
		
		BufferedWriter writer = new BufferedWriter(new FileWriter(configFile));
		try {
			writer.write(soapConfig);
		}
	    finally {
	    	// Closing in finally releases the writer even when write throws; the IOException then
	    	// propagates to createCommand().
	    	writer.close();
	    }
	    
	    // The upload runnable is built around the FTPExplorer2 view found by this id.
	    IViewPart viewPart = WorkspaceUtils.findView("com.calvetro.servercommons.views.FTPExplorer2"); //$NON-NLS-1$
	    FTPExplorer2 explorer = (FTPExplorer2) viewPart;
	    FTPUploadRunnable runnable = new FTPUploadRunnable((FTPExplorer2)viewPart, new File[] {configFile}, this.textOutput.getText());
	    try {
			// With fork=false the runnable executes in the calling UI thread while the dialog
			// shows progress. cancelable=true lets the user stop it, and a detected cancellation
			// arrives as InterruptedException.
			new ProgressMonitorDialog(getShell()).run(false, true, runnable);
		} catch (InvocationTargetException e1) {
			MessageDialog.openError(getShell(), "Upload configuration file", //$NON-NLS-1$
					 "Error: " + e1.getMessage()); //$NON-NLS-1$
			return null;
		} catch (InterruptedException e) {
			// Upload cancelled by the user
			return null;
		} finally {
			// The local temp copy is deleted on every outcome, whether the upload succeeded,
			// failed or was cancelled.
			configFile.delete();
		}
	   
		// getName() only reads the File's path, so the name is still available after deletion.
		// createCommand() joins this name to the output folder for -b.
		return configFile.getName();
	}

}
