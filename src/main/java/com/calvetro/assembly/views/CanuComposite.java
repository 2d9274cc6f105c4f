/*
 * Builds an SWT form that collects options for the executable named by
 * Constants.PIPELINE_CANU_EXE, turns them into shell commands and submits them. The constructor
 * stacks the option groups vertically, and the RUN button validates the fields before run() drives
 * buildCommand inside a progress dialog. buildCommand takes the library configuration from the
 * ConfigInputLoaderComposite and writes one command line per input file. It submits the whole
 * script through PreprocessingUtils.runCommandHTTP, then uploads a new configuration that points
 * at the produced contigs file. validate, buildCommand and createOutputConfig all read widget
 * fields that the group builders create, so the constructor must have finished first.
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
import com.calvetro.utils.Constants;
import com.calvetro.utils.PreferenceManager;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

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

public class CanuComposite extends Composite {
	
	/**
	 * Used as the title of every dialog this form opens and as the progress task name.
	 */
	private final String TITLE = "Canu";
	
	private Text textOption_spec_max_memory;
	private Text textOption_max_threads;
	private Text textOption_prefix;
	private Text textOption_directory;
	private Combo comboOption_fileType;
	private Combo comboOption_operation;
	private Text textOption_genomeSize;
	private Text textOption_errorRate;
	
	/**
	 * Width hint in pixels given to most controls in the output and configuration groups so their
	 * second column lines up.
	 */
	private final int FILE_CONTROL_WIDTH = 400;
	
	/**
	 * Set by validate() to the message of the first failed check and shown by the RUN handler;
	 * reset to null at the start of each validation.
	 */
	private String errorMessage = null;
	/**
	 * Created in createConfigGroup; buildCommand asks it for the loaded ConfigModel on every run.
	 */
	private ConfigInputLoaderComposite configComposite;
	/**
	 * Snapshot taken at the start of buildCommand and read by createOutputConfig, so
	 * createOutputConfig needs buildCommand to have set it first.
	 */
	private ConfigModel configModel;

	/**
	 * width is applied to every stacked block except the RUN button, which keeps its natural size.
	 */
	public CanuComposite(Composite parent, int style, int width) {
		super(parent, style);
		
		FormLayout layout = new FormLayout();
		layout.marginHeight = 20;
		layout.marginWidth = 20;
		setLayout(layout);
		
		Label labelIntro = new Label(this, SWT.WRAP);
		String intro = "Canu specializes in assembling PacBio or Oxford Nanopre sequences. Canu will correct the reads, "
				+ "then trim suspicious regions (such as remaining SMRTbell adapter), "
				+ "then assemble the corrected and cleaned reads into unitigs.\n\n";
		labelIntro.setText(intro);
		FormData formData;
		formData = new FormData();
		formData.top = new FormAttachment(0,0);
		formData.left = new FormAttachment(0,0);
		formData.width = width;
		labelIntro.setLayoutData(formData);
		
		// Each block is attached 20 pixels below the previous one and to the left edge, so
		// inserting or reordering a block means rewiring the top attachment of the block that
		// follows.
		Group groupConfig = createConfigGroup(this, SWT.NONE);
		formData = new FormData();
		formData.top = new FormAttachment(labelIntro, 20);
		formData.left = new FormAttachment(labelIntro, 0, SWT.LEFT);
		formData.width = width;
		groupConfig.setLayoutData(formData);
		
		Group groupOutput = createGroupOutput(this, SWT.NONE);
		formData = new FormData();
		formData.top = new FormAttachment(groupConfig, 20);
		formData.left = new FormAttachment(0,0);
		formData.width = width;
		groupOutput.setLayoutData(formData);
		
		Group groupGlobalSpecs = createGroupGlobalSpecs(this, SWT.NONE);
		formData = new FormData();
		formData.top = new FormAttachment(groupOutput, 20);
		formData.left = new FormAttachment(0,0);
		formData.width = width;
		groupGlobalSpecs.setLayoutData(formData);
		
		Group groupGlobalOptions = createGroupInput(this, SWT.NONE);
		formData = new FormData();
		formData.top = new FormAttachment(groupGlobalSpecs, 20);
		formData.left = new FormAttachment(0,0);
		formData.width = width;
		groupGlobalOptions.setLayoutData(formData);
		
		Button buttonRun = new Button(this, SWT.PUSH);
		buttonRun.setText("RUN");
		formData = new FormData();
		formData.top = new FormAttachment(groupGlobalOptions, 20);
		formData.left = new FormAttachment(0,0);
		buttonRun.setLayoutData(formData);
		// The handler shows the validation message itself; run() repeats validate() but returns
		// silently on failure.
		buttonRun.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {				
				if (!validate()) {
					MessageDialog.openError(getShell(), TITLE, errorMessage);
					return;
				}
				
				run();
			}
		});
		
		// Placed under the RUN button; nothing in this class reads from it.
		ProcessQueryComposite pqComposite = new ProcessQueryComposite(this, SWT.NONE);
		formData = new FormData();
		formData.top = new FormAttachment(buttonRun, 20);
		formData.left = new FormAttachment(0,0);
		formData.width = width;
		pqComposite.setLayoutData(formData);
		
		Label labelCiting = new Label(this, SWT.WRAP);
		String citing = "Citing Canu:\n"
				+ "Koren S, Walenz BP, Berlin K, Miller JR, Phillippy AM. Canu: scalable and accurate long-read assembly via adaptive k-mer weighting and repeat separation. bioRxiv. (2016).";
		labelCiting.setText(citing);
		formData = new FormData();
		formData.top = new FormAttachment(pqComposite, 20);
		formData.left = new FormAttachment(0,0);
		formData.width = width;
		labelCiting.setLayoutData(formData);
	}
	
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
	 * Two-column grid in which each option takes a label and a text field, then a blank cell and a
	 * hint label fill the next row. Both fields are optional: an empty one leaves its key out of
	 * the command.
	 */
	private Group createGroupGlobalSpecs(Composite parent, int style) {
		Group groupGlobalSpecs = new Group(parent, style);
		groupGlobalSpecs.setText("Global specifications (Optional)");
		GridLayout layout = new GridLayout(2,false);
		groupGlobalSpecs.setLayout(layout);
		
		Label label = new Label(groupGlobalSpecs, SWT.NONE);
		label.setText("Max memory:");
		label.setLayoutData(new GridData(SWT.BEGINNING,SWT.CENTER,false,false));
		textOption_spec_max_memory = new Text(groupGlobalSpecs, SWT.BORDER|SWT.SINGLE);
		textOption_spec_max_memory.setLayoutData(new GridData(SWT.FILL,SWT.CENTER,true,false));
		
		label = new Label(groupGlobalSpecs, SWT.NONE);
		label.setText("");
		label.setLayoutData(new GridData(SWT.BEGINNING,SWT.CENTER,false,false));
		label = new Label(groupGlobalSpecs, SWT.NONE);
		label.setText("Restrict memory usage to this limit specified in GB");
		label.setLayoutData(new GridData(SWT.FILL,SWT.CENTER,false,false));
		
		Label label1 = new Label(groupGlobalSpecs, SWT.NONE);
		label1.setText("Max threads:");
		label1.setLayoutData(new GridData(SWT.BEGINNING,SWT.CENTER,false,false));
		textOption_max_threads = new Text(groupGlobalSpecs, SWT.BORDER|SWT.SINGLE);
		textOption_max_threads.setLayoutData(new GridData(SWT.FILL,SWT.CENTER,true,false));
		
		label1 = new Label(groupGlobalSpecs, SWT.NONE);
		label1.setText("");
		label1.setLayoutData(new GridData(SWT.BEGINNING,SWT.CENTER,false,false));
		label1 = new Label(groupGlobalSpecs, SWT.NONE);
		label1.setText("Restrict CPU usage to this limit");
		label1.setLayoutData(new GridData(SWT.FILL,SWT.CENTER,false,false));
		
		return groupGlobalSpecs;
	}
	
	private Group createGroupOutput(Composite parent, int style) {
		Group group = new Group(parent, style);
		group.setText("Output");
		
		GridLayout layout = new GridLayout(2, false);
		group.setLayout(layout);
		
		// Row1
		Label labelDirectory = new Label(group, SWT.NONE);
		labelDirectory.setText("Output directory:");
		labelDirectory.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		
		// Read-only, so the user cannot type a path here; validate rejects the form while it is
		// empty.
		textOption_directory = new Text(group, SWT.READ_ONLY | SWT.SINGLE | SWT.BORDER);
		textOption_directory.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		((GridData)textOption_directory.getLayoutData()).widthHint = FILE_CONTROL_WIDTH;
		// The connection values are read from PreferenceManager once, when the group is built, so
		// later preference changes do not reach this drop target.
		new DropManager(textOption_directory, 9,
				PreferenceManager.getInstance().get("ssh_host", ""),
				"21",
				PreferenceManager.getInstance().get("ssh_user", ""),
				PreferenceManager.getInstance().get("ssh_password", ""));
		
		// Row2
		Label label = new Label(group, SWT.NONE);
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		label = new Label(group, SWT.WRAP);
		label.setText("Drop here an output directory from FTP viewer");
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		((GridData)label.getLayoutData()).widthHint = FILE_CONTROL_WIDTH;
		
		// Row3
		Label labelPrefix = new Label(group, SWT.NONE);
		labelPrefix.setText("Prefix:");
		labelPrefix.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		
		// Passed as -p and also used by createOutputConfig to name
		// <directory>/<prefix>.contigs.fasta.
		textOption_prefix = new Text(group, SWT.SINGLE | SWT.BORDER);
		textOption_prefix.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		((GridData)textOption_prefix.getLayoutData()).widthHint = FILE_CONTROL_WIDTH;
		
		// Row4
		Label label1 = new Label(group, SWT.NONE);
		label1.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		label1 = new Label(group, SWT.WRAP);
		label1.setText("Prefix is used for naming output files");
		label1.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		
		return group;
	}
	
	/**
	 * Builds the group titled "Configuration" with genome size, read type, operation and error
	 * rate. The combos are read-only and start with no selection, so their text stays empty until
	 * an item is picked, which validate checks.
	 */
	private Group createGroupInput(Composite parent, int style) {
		Group groupGlobalOptions = new Group(parent, style);
		groupGlobalOptions.setText("Configuration");
		GridLayout layout = new GridLayout(2,false);
		groupGlobalOptions.setLayout(layout);
		
		// Row1
		Label labelGenomeSize = new Label(groupGlobalOptions, SWT.NONE);
		labelGenomeSize.setText("Genome size:");
		labelGenomeSize.setLayoutData(new GridData(SWT.BEGINNING,SWT.CENTER,false,false));
		
		textOption_genomeSize = new Text(groupGlobalOptions, SWT.BORDER|SWT.SINGLE);
		textOption_genomeSize.setLayoutData(new GridData(SWT.FILL,SWT.CENTER,true,false));
		((GridData)textOption_genomeSize.getLayoutData()).widthHint = FILE_CONTROL_WIDTH;
		
		// Row2
		Label label = new Label(groupGlobalOptions, SWT.NONE);
		label.setLayoutData(new GridData(SWT.BEGINNING,SWT.CENTER,false,false));
		label = new Label(groupGlobalOptions, SWT.WRAP);
		label.setText("Genome sizes can be expressed as fractional values like: '4.7m' which is the same as '4700k' and '4700000'");
		label.setLayoutData(new GridData(SWT.FILL,SWT.CENTER,false,false));
		((GridData)label.getLayoutData()).widthHint = FILE_CONTROL_WIDTH;
		
		// Row3
		Label labelFileType = new Label(groupGlobalOptions, SWT.NONE);
		labelFileType.setText("File type:");
		labelFileType.setLayoutData(new GridData(SWT.BEGINNING,SWT.CENTER,false,false));
		comboOption_fileType = new Combo(groupGlobalOptions, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER);
		// buildCommand maps the selected text back to flags with equals against these same
		// CanuModel constants, so the items and the comparisons must share them.
		comboOption_fileType.setItems(new String[] {
				CanuModel.TYPE_PACBIO_RAW, CanuModel.TYPE_PACBIO_CORRECTED, CanuModel.TYPE_NANOPORE_RAW, CanuModel.TYPE_NANOPORE_CORRECTED
		});
		comboOption_fileType.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		((GridData)comboOption_fileType.getLayoutData()).widthHint = FILE_CONTROL_WIDTH;
		
		// Row4
		Label labelOperation = new Label(groupGlobalOptions, SWT.NONE);
		labelOperation.setText("Operation:");
		labelOperation.setLayoutData(new GridData(SWT.BEGINNING,SWT.CENTER,false,false));
		comboOption_operation = new Combo(groupGlobalOptions, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER);
		comboOption_operation.setItems(new String[] {
				CanuModel.OPERATION_ALL, CanuModel.OPERATION_CORRECT, CanuModel.OPERATION_TRIM, CanuModel.OPERATION_ASSEMBLE
		});
		comboOption_operation.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		((GridData)comboOption_operation.getLayoutData()).widthHint = FILE_CONTROL_WIDTH;
		// Enables the error-rate field for every operation except OPERATION_ASSEMBLE. buildCommand
		// emits errorRate only while the field is enabled, so a value typed earlier is ignored
		// once it is disabled.
		comboOption_operation.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				textOption_errorRate.setEnabled(!comboOption_operation.getText().equals(CanuModel.OPERATION_ASSEMBLE));
			}
		});
		
		// Row5
		Label labelError = new Label(groupGlobalOptions, SWT.NONE);
		labelError.setText("Error rate (assemble):");
		labelError.setLayoutData(new GridData(SWT.BEGINNING,SWT.CENTER,false,false));
		textOption_errorRate = new Text(groupGlobalOptions, SWT.BORDER|SWT.SINGLE);
		// Stays disabled until an operation is chosen, because no selection event has fired yet.
		textOption_errorRate.setEnabled(false);
		textOption_errorRate.setLayoutData(new GridData(SWT.FILL,SWT.CENTER,false,false));
		((GridData)textOption_errorRate.getLayoutData()).widthHint = FILE_CONTROL_WIDTH;
		
		return groupGlobalOptions;
	}
	
	/**
	 * Checks the four required fields in order and stops at the first empty one; with both
	 * directory and prefix empty, only the directory message is reported. Genome size, memory,
	 * threads and error rate are not checked.
	 */
	private boolean validate() {
		errorMessage = null;
		
		if (textOption_directory.getText().isEmpty()) {
			errorMessage = "Directory cannot be empty";
			return false;
		}
		if (textOption_prefix.getText().isEmpty()) {
			errorMessage = "Prefix cannot be empty";
			return false;
		}
		if (comboOption_fileType.getText().isEmpty()) {
			errorMessage = "File type cannot be empty";
			return false;
		}
		if (comboOption_operation.getText().isEmpty()) {
			errorMessage = "Operation cannot be empty";
			return false;
		}
		
		return true;
	}
	
	/**
	 * Does nothing at all, not even beginTask, when no configuration is loaded. Otherwise its
	 * single work unit is reported only after submission and the pause. A cancel request is
	 * noticed at that point and throws InterruptedException before the output config is uploaded,
	 * which run() treats as a cancel.
	 */
	public void buildCommand(IProgressMonitor monitor) throws InterruptedException {
		StringBuilder builder = new StringBuilder();
		configModel = configComposite.getConfigModel();
		
		if (configModel != null) {
			monitor.beginTask(TITLE, 1);
			
			// Every input file of every library appends its own line to the one builder: the
			// executable, its flags, its quoted path and a ";\n" separator.
			for (ConfigLibrary configLibrary : configModel.getLibraries()) {
				for (String inputFile : configLibrary.getFiles()) {
					{
						// Example: operation Trimming, prefix asm, genome size 4.7m, file type
						// TYPE_PACBIO_RAW and file /d/r.fq give "<exe> -trim -d <sanitized dir> -p
						// 'asm' genomeSize='4.7m' -pacbio-raw '/d/r.fq'" followed by the
						// separator.
						builder.append(Constants.PIPELINE_CANU_EXE + " ");
						// OPERATION_ALL adds no stage flag; each other operation adds exactly one.
						if (!comboOption_operation.getText().equals(CanuModel.OPERATION_ALL)) {
							if (comboOption_operation.getText().equals(CanuModel.OPERATION_CORRECT))
								builder.append("-correct ");
							else if (comboOption_operation.getText().equals(CanuModel.OPERATION_TRIM))
								builder.append("-trim ");
							else if (comboOption_operation.getText().equals(CanuModel.OPERATION_ASSEMBLE))
								builder.append("-assemble ");
						}
						
						// The directory goes through PipelineUtils.sanitizeFilePath, while the
						// other user values below go through shellQuote.
						builder.append("-d " + PipelineUtils.sanitizeFilePath(textOption_directory.getText()) + " ");
						builder.append("-p " + shellQuote(textOption_prefix.getText()) + " ");
						// Optional key=value settings are appended only when their field is
						// non-empty, each value single-quoted.
						if (!textOption_genomeSize.getText().isEmpty())
							builder.append("genomeSize=" + shellQuote(textOption_genomeSize.getText()) + " ");
						if (!textOption_spec_max_memory.getText().isEmpty())
							builder.append("maxMemory=" + shellQuote(textOption_spec_max_memory.getText()) + " ");
						if (!textOption_max_threads.getText().isEmpty())
							builder.append("maxThreads=" + shellQuote(textOption_max_threads.getText()) + " ");
						if (textOption_errorRate.isEnabled() && !textOption_errorRate.getText().isEmpty())
							builder.append("errorRate=" + shellQuote(textOption_errorRate.getText()) + " ");
						
						// The read-type flag comes just before the input path; validate ensures a
						// type is selected, and each combo item matches one branch.
						if (comboOption_fileType.getText().equals(CanuModel.TYPE_PACBIO_RAW))
							builder.append("-pacbio-raw ");
						else if (comboOption_fileType.getText().equals(CanuModel.TYPE_PACBIO_CORRECTED))
							builder.append("-pacbio-corrected ");
						else if (comboOption_fileType.getText().equals(CanuModel.TYPE_NANOPORE_RAW))
							builder.append("-nanopore-raw ");
						else if (comboOption_fileType.getText().equals(CanuModel.TYPE_NANOPORE_CORRECTED))
							builder.append("-nanopore-corrected ");
						
						builder.append(shellQuote(inputFile));
					}
					// Every command ends with this separator, so the script runs one independent
					// command per file; if no library lists any file, the submitted script is
					// empty.
					builder.append(";\n");
				}
			}
			
			// A failed submission only warns; the pause, the progress step and the config upload
			// still go ahead.
			if (!PreprocessingUtils.runCommandHTTP(builder.toString()))
				MessageDialog.openWarning(getShell(), TITLE, "Error running command.");
			
			try {
				// Because run() does not fork, this five-second pause blocks the UI thread; an
				// interruption ends it early and sets the thread's interrupt flag again.
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			
			monitor.worked(1);
			if (monitor.isCanceled()) {
				throw new InterruptedException();
			}
			
			String outputConfig = createOutputConfig();
			try {
				// The target is <directory>/<projectName>. An IOException only produces a warning,
				// and the method still returns normally.
				String destinationPath = textOption_directory.getText() + "/" + configComposite.getConfigModel().getProjectName();
				ConfigUtils.uploadConfig(destinationPath, outputConfig);
			} catch (IOException e) {
				MessageDialog.openWarning(getShell(), TITLE, "Cannot upload config file to output folder: " + e.getMessage());
				e.printStackTrace();
			}
		}
	}

	
	/**
	 * Wraps the value in single quotes and rewrites each embedded quote as close, escaped quote,
	 * reopen, so a shell reads it as one literal word. For example, it's becomes 'it'\''s' and an
	 * empty value becomes ''. A null value throws NullPointerException.
	 */
	private static String shellQuote(String value) {
		return "'" + value.replace("'", "'\\''") + "'";
	}
	
	/**
	 * Describes one library whose only input, in FASTA format, is
	 * <directory>/<prefix>.contigs.fasta; directory /out and prefix asm give
	 * /out/asm.contigs.fasta. It depends on configModel having been set by buildCommand.
	 */
	private String createOutputConfig() {
		StringBuilder builderConfig = new StringBuilder();
		builderConfig.append(ConfigUtils.TAG_PROJECT_NAME + configModel.getProjectName() + "\n");
		
		String outputDestination = textOption_directory.getText();
		builderConfig.append(ConfigUtils.TAG_LIBRARY_START + "\n");
		builderConfig.append(ConfigUtils.TAG_LIBRARY_INPUT_FORMAT + ConfigUtils.LibraryInputFormat.FASTA + "\n");
		builderConfig.append(outputDestination + "/" + textOption_prefix.getText() + ".contigs.fasta" + "\n");
		builderConfig.append(ConfigUtils.TAG_LIBRARY_END + "\n");
		
		return builderConfig.toString();
	}
	
	/**
	 * fork=false runs buildCommand on the UI thread, which it needs because it reads widget text.
	 * cancelable=true lets the dialog's cancel button reach monitor.isCanceled(). Failures wrapped
	 * in InvocationTargetException are shown in an error dialog, while InterruptedException means
	 * a cancel and is ignored.
	 */
	private void run() {
		if (!validate())
			return;
		
		try {
			new ProgressMonitorDialog(getShell()).run(false, true, new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					buildCommand(monitor);
				}
			});
		} catch (InvocationTargetException e) {
			MessageDialog.openError(getShell(), TITLE, "Error: " + e.getMessage());
			e.printStackTrace();
		} catch (InterruptedException e) {
			// Canceled
		}
	}
}
