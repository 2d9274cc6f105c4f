/*
 * Builds an SWT form that runs the SOAPdenovo-Trans assembler on a remote server. The user loads a
 * library configuration, drops an FTP output folder, picks the 31 or 127 binary and a K-mer size,
 * and can set further options. The Run button calls validate and then createCommand, which uploads
 * a generated SOAP config into the output folder and sends the assembler command through
 * PreprocessingUtils.runCommandHTTP. It then uploads a second config that lists the assembled
 * scaffolds as a FASTA library. The constructor stores the widgets in fields, and the run path
 * reads them back later.
 */
package com.calvetro.assembly.views;

import com.calvetro.commons.model.DropManager;
import com.calvetro.config.views.ConfigInputLoaderComposite;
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
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IViewPart;

public class SoapDeNovoTransComposite extends Composite {
	/**
	 * Serves as the title of every dialog here and as the task name of the progress monitor.
	 */
	private final String TITLE = "SoapDeNovo-Trans";
	private Text textOutput;
	private Text textKmerSize;
	private SoapDeNovoStepPreviewComposiste compositeSteps;
	private Button buttonSoap31;
	private Button buttonSoap127;
	private SoapDeNovoTransAllOptionsComposite compositeAllOptions;
	private ConfigModel configModel;
	private ConfigInputLoaderComposite configComposite;

	/**
	 * Literal output prefix for the assembler. createCommand passes it to -o, and
	 * createOutputConfig builds the scafSeq path from it, so both must use the same value.
	 */
	private final String	graph_prefix	= "graph_prefix";

	/**
	 * Every section gets the fixed width passed in. Each one is attached 20 pixels below the
	 * section before it, so the sections stack top to bottom in the order they are created.
	 */
	public SoapDeNovoTransComposite(Composite parent, int style, int width) {
		super(parent, style);

		FormLayout layout = new FormLayout();
		layout.marginHeight=20;
		layout.marginWidth=20;
		setLayout(layout);

		Label labelIntro = new Label(this, SWT.WRAP);
		labelIntro.setText("SOAPdenovo-Trans is a de novo transcriptome assembler basing on the SOAPdenovo framework, adapt to alternative splicing and different expression level among transcripts.The assembler provides a more accurate, complete and faster way to construct the full-length transcript sets.");
		FormData layoutData = new FormData();
		layoutData.top = new FormAttachment(0,0);
		layoutData.left = new FormAttachment(0,0);
		layoutData.width = width;
		labelIntro.setLayoutData(layoutData);
		
		Group groupConfig = createConfigGroup(this, SWT.NONE);		
		layoutData = new FormData();
		layoutData.top = new FormAttachment(labelIntro,20);
		layoutData.left = new FormAttachment(labelIntro,0,SWT.LEFT);
		layoutData.width = width;
		groupConfig.setLayoutData(layoutData);


		// /////////////////////
		// Output file
		// ////////////////////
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
		// The field is read-only, so dropping from the FTP explorer is the only way to fill it.
		// The drop target takes host, user and password from preferences, with an empty-string
		// default for each, and port 21.
		new DropManager(textOutput, DND.DROP_COPY | DND.DROP_TARGET_MOVE, PreferenceManager.getInstance().get("ssh_host", ""), "21", PreferenceManager.getInstance().get("ssh_user", ""), PreferenceManager.getInstance().get("ssh_password", ""));

		// Empty spacer in the first grid column, so the hint text lines up under the text field.
		Label label1 = new Label(groupOutput, SWT.NONE);
		label1.setText("");
		label1.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		label1 = new Label(groupOutput, SWT.NONE);
		label1.setText("Drop here a file from FTP explorer");
		label1.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		
		layoutData = new FormData();
		layoutData.top = new FormAttachment(groupConfig,20);
		layoutData.left = new FormAttachment(0,0);
		layoutData.width = width;
		groupOutput.setLayoutData(layoutData);

		Group compositeSoapVersion = new Group(this, SWT.NONE);
		compositeSoapVersion.setText("SOAP de Novo Tool");
		GridLayout gridLayout1 = new GridLayout(2, false);
		gridLayout1.marginWidth=10;
		gridLayout1.marginHeight=10;
		compositeSoapVersion.setLayout(gridLayout1);		
		buttonSoap31 = new Button(compositeSoapVersion, SWT.RADIO);
		buttonSoap31.setText("SOAP-denovo-trans-31");
		// The 31 binary is the default. Radio buttons in the same parent exclude each other, and
		// createCommand switches to the 127 binary only when buttonSoap127 is selected.
		buttonSoap31.setSelection(true);
		buttonSoap31.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));		
		buttonSoap127 = new Button(compositeSoapVersion, SWT.RADIO);
		buttonSoap127.setText("SOAP-denovo-trans-127");
		buttonSoap127.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));		
		Label labelSoapVersions = new Label(compositeSoapVersion, SWT.WRAP);
		labelSoapVersions.setText("- The 31mer version supports kmer value from 13 to 31.\n- The 127mer version  accepts odd Kmer value from 13 to 127 but larger ammount of memory is used");
		labelSoapVersions.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2,1));	
		layoutData = new FormData();
		layoutData.top = new FormAttachment(groupOutput,20);
		layoutData.left = new FormAttachment(groupOutput,0,SWT.LEFT);
		layoutData.width = width;
		compositeSoapVersion.setLayoutData(layoutData);
		
		// /////////////////////
		// Global group
		// ////////////////////
		Group groupGlobal = createGroupOutput(this, SWT.NONE);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(compositeSoapVersion,20);
		layoutData.left = new FormAttachment(0,0);
		layoutData.width = width;
		groupGlobal.setLayoutData(layoutData);

		// /////////////////////
		// ASSEMBLY STEP
		// ////////////////////
		Group groupSteps = createGroupSteps(this, SWT.NONE);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(groupGlobal,20);
		layoutData.left = new FormAttachment(0,0);
		layoutData.width = width;
		groupSteps.setLayoutData(layoutData);

		// /////////////////////
		// Run button
		// ////////////////////
		Button buttonRun = new Button(this, SWT.PUSH);
		buttonRun.setText("RUN");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(groupSteps,20);
		layoutData.left = new FormAttachment(0,0);
		buttonRun.setLayoutData(layoutData);
		buttonRun.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// createCommand reads the config model and the K-mer text without further checks,
				// so it runs only after validate passes.
				if (!validate())
					return;
				
				try {
					// fork=false runs the runnable on the UI thread, so createCommand can read
					// widgets and open dialogs directly; cancelable=true allows cancelling.
					new ProgressMonitorDialog(getShell()).run(false, true,
							new IRunnableWithProgress() {
								@Override
								public void run(IProgressMonitor monitor)
										throws InvocationTargetException,
										InterruptedException {
									createCommand(monitor);
								}
							});

				} catch (InvocationTargetException e1) {
					MessageDialog.openError(getShell(), TITLE,
							"Error: " + e1.getMessage());
					e1.printStackTrace();
				} catch (InterruptedException e1) {
				}
			}
		});

		// /////////////////////
		// Process Query
		// ////////////////////
		ProcessQueryComposite pqComposite = new ProcessQueryComposite(this,SWT.NONE);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(buttonRun,20);
		layoutData.left = new FormAttachment(0,0);
		layoutData.width = width;
		pqComposite.setLayoutData(layoutData);

		// /////////////////////
		// Citation
		// ////////////////////
		Label labelCitation = new Label(this, SWT.WRAP);
		labelCitation.setText("Citing: \nLuo et al.: SOAPdenovo2: an empirically improved memory-efficient short-read de novo assembler. \nGigaScience 2012 1:18.");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(pqComposite,20);
		layoutData.left = new FormAttachment(0,0);
		layoutData.width = width;
		labelCitation.setLayoutData(layoutData);
	}

	/**
	 * Checks run in this order: config model, output folder, K-mer. The first failure shows one
	 * error dialog and returns false. For example, a K-mer of "31a" fails the digit check, while
	 * "32" passes.
	 */
	private boolean validate() {
		
		if (configComposite.getConfigModel() == null) {
			MessageDialog.openError(getShell(), TITLE,
					"Invalid library configuration file");
			return false;
		}
		if (textOutput.getText().isEmpty()) {
			MessageDialog.openError(getShell(), TITLE,
					"Invalid output folder");
			return false;
		}
		// the kmer value goes straight into the shell command, so only digits are accepted
		if (textKmerSize.getText().isEmpty() || !textKmerSize.getText().matches("\\d+")) {
			MessageDialog.openError(getShell(), TITLE,
					"Invalid kmer value");
			return false;
		}

		return true;
	}

	/**
	 * Assigns configComposite. validate, createCommand, createOutputConfig and uploadConfigFile
	 * all read it, so the constructor must call this first.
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
	 * Assigns compositeAllOptions. createCommand splices its defined options straight into the
	 * command after the -s argument.
	 */
	private Group createGroupSteps(Composite parent, int style) {
		Group group = new Group(parent, style);
		group.setText("Options:");
		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.marginWidth=10;
		gridLayout.marginHeight=10;
		group.setLayout(gridLayout);

		Group groupAll = new Group(group, SWT.NONE);
		groupAll.setText("Global options:");
		groupAll.setLayout(new GridLayout(1,false));		
		compositeAllOptions = new SoapDeNovoTransAllOptionsComposite(groupAll,SWT.NONE);
		compositeAllOptions.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false,1,1));
		groupAll.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false,2,1));

		return group;
	}
	
	/**
	 * Builds the K-mer input and assigns textKmerSize, which validate and createCommand read.
	 */
	private Group createGroupOutput(Composite parent, int style) {
		Group groupOutput = new Group(parent, style);
		groupOutput.setText("Global options:");
		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.marginWidth=10;
		gridLayout.marginHeight=10;
		groupOutput.setLayout(gridLayout);

		Label label = new Label(groupOutput, SWT.NONE);
		label.setText("K-mer size:");
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		textKmerSize = new Text(groupOutput, SWT.BORDER | SWT.SINGLE);
		textKmerSize.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		// Spacer that keeps the wrapped help text in the second column, under the K-mer field.
		Label label1 = new Label(groupOutput, SWT.NONE);
		label1.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		label1 = new Label(groupOutput, SWT.WRAP);
		label1.setText("The program accepts odd numbers between " +
						"13 and 127. Larger K-mers would have higher " +
						"rate of uniqueness in the genome and would make the " +
						"graph simpler, but it requires deep sequencing depth " +
						"and longer read length to guarantee the overlap at any " +
						"genomic location.");
		label1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		return groupOutput;
	}

	/**
	 * Steps run in order: upload the SOAP config, build and run the command, then upload the
	 * output config. A failed command only shows a warning, and the output config is still
	 * uploaded.
	 */
	private void createCommand(IProgressMonitor monitor) throws InterruptedException, InvocationTargetException {
		monitor.beginTask(TITLE, IProgressMonitor.UNKNOWN);

		// Upload config file
		String remoteSoapFile = null;
		try {
			remoteSoapFile = uploadConfigFile();
		} catch (IOException e) {
			e.printStackTrace();
			throw new InvocationTargetException(e);
		}
		// A null name means the upload failed or was cancelled. It becomes an
		// InterruptedException, which the Run handler ignores.
		if (remoteSoapFile == null)
			throw new InterruptedException();

		StringBuilder command = new StringBuilder();
		String binaryVersion = Constants.PIPELINE_SOAP_TRANS_31_EXE;
		if (buttonSoap127.getSelection())
			binaryVersion = Constants.PIPELINE_SOAP_TRANS_127_EXE;
		// Example with the 31 binary, output folder /data/out and uploaded file soap123.config:
		// "<31 exe> all -s" plus the sanitized "/data/out/soap123.config", then the options, " -K
		// 31", and " -o" plus the sanitized "/data/out/graph_prefix".
		command.append(binaryVersion + " all -s ").append(PipelineUtils.sanitizeFilePath(textOutput.getText()+"/"+ remoteSoapFile));

		command.append(compositeAllOptions.getDefinedOptions());
		command.append(" -K ").append(textKmerSize.getText());
		command.append(" -o ").append(PipelineUtils.sanitizeFilePath(textOutput.getText()+"/"+graph_prefix));
		
		// redirect stdout and stderr
		command.append(" 1>").append(PipelineUtils.sanitizeFilePath(textOutput.getText())).append("/ass.log ");
		command.append(" 2>").append(PipelineUtils.sanitizeFilePath(textOutput.getText())).append("/ass.err");

		// runCommandHTTP signals failure by returning false.
		boolean errorRunning = !PreprocessingUtils.runCommandHTTP(command.toString());

		if (errorRunning)
			MessageDialog.openWarning(getShell(), TITLE, "Error running command.");
		
		
		//Creo config file
		String outputConfig = createOutputConfig();
		try {
			// The file is named after the project, for example /data/out/p1 for project p1.
			String destinationPath = textOutput.getText() + "/"
					+ configComposite.getConfigModel().getProjectName();
			ConfigUtils.uploadConfig(destinationPath, outputConfig);
		} catch (IOException e1) {
			MessageDialog.openWarning(getShell(), TITLE,
					"Cannot upload config file to output folder: "
							+ e1.getMessage());
			e1.printStackTrace();
		}

		monitor.done();
	}
	
	/**
	 * Example for project p1 and output /data/out: the project-name tag with p1, then the library
	 * start tag, the input-format tag with FASTA, the line /data/out/graph_prefix.scafSeq, and the
	 * library end tag, each on its own line.
	 */
	private String createOutputConfig(){
		StringBuilder builderConfig = new StringBuilder();
		builderConfig.append(ConfigUtils.TAG_PROJECT_NAME+configComposite.getConfigModel().getProjectName()+"\n");
		
		String outputDestination = textOutput.getText();
		builderConfig.append(ConfigUtils.TAG_LIBRARY_START+"\n");
		// We use the scaffolds file as output
		builderConfig.append(ConfigUtils.TAG_LIBRARY_INPUT_FORMAT+ConfigUtils.LibraryInputFormat.FASTA+"\n");
		// Points at the scaffold file the assembler writes under the -o prefix used in
		// createCommand.
		builderConfig.append(outputDestination+ "/"+graph_prefix+".scafSeq"+"\n");	
		builderConfig.append(ConfigUtils.TAG_LIBRARY_END+"\n");

		return builderConfig.toString();
	}

	/**
	 * Writes the SOAP config for the loaded library to a local temp file, uploads it into the
	 * output folder and returns only the file name. Upload errors are shown in a dialog, and null
	 * is returned when the upload fails or is cancelled.
	 */
	private String uploadConfigFile() throws IOException {
		ConfigModel configModel = configComposite.getConfigModel();
		String soapConfig = ConfigUtils.toSoapDeNovo(configModel);

		// Get a file in a temporary directory:
		File configFile = File.createTempFile("soap", ".config");
		// Write into it the contents:
		BufferedWriter writer = new BufferedWriter(new FileWriter(configFile));
		try {
			writer.write(soapConfig);
		} finally {
			// Closing in finally releases the writer even if the write throws; the IOException
			// still reaches createCommand.
			writer.close();
		}

		// Upload file
		IViewPart viewPart = WorkspaceUtils.findView("com.calvetro.servercommons.views.FTPExplorer2");
		FTPUploadRunnable runnable = new FTPUploadRunnable(
				((FTPExplorer2) viewPart),
				new File[] { configFile }, textOutput.getText());
		try {
			// Not forked, so this call returns only after the upload has finished or been
			// cancelled.
			new ProgressMonitorDialog(getShell()).run(false, true, runnable);
		} catch (InvocationTargetException e1) {
			MessageDialog.openError(getShell(), "Upload configuration file",
					"Error: " + e1.getMessage());
			return null;
		} catch (InterruptedException e) {
			return null;
		} finally {
			// The local temp file is deleted on success, error and cancel alike. Only its name is
			// still needed.
			configFile.delete();
		}

		// Return generated temp file name
		return configFile.getName();
	}

	public void refreshStepPreview() {
		if (compositeSteps != null) {
			compositeSteps.setSize(compositeSteps.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		}
	}


}
