/*
 * Builds an SWT form that collects FASTQ input files, an output folder, a required MID file and an
 * optional adapter, then runs a MID-cleaning pipeline tool over every input. The create*Group
 * methods, called from the constructor, store the list and text widgets in fields that run,
 * validate and buildCommand later read, so the groups must exist before RUN can fire. Pressing RUN
 * validates the form, then, inside a progress dialog, turns the inputs into a bash script that
 * handles each file in a background subshell and sends it to PipelineExecutor.
 */
package com.calvetro.preprocessing.views.demultiplex;

import com.calvetro.commons.model.DropManager;
import com.calvetro.config.views.ConfigInputLoaderComposite;
import com.calvetro.pipelinestools.utils.PipelineExecutor;
import com.calvetro.pipelinestools.utils.PipelineUtils;
import com.calvetro.pipelinestools.utils.ProcessQueryComposite;
import com.calvetro.preprocessing.PreprocessingUtils;
import com.calvetro.preprocessing.views.PreprocessingInputComposite;
import com.calvetro.preprocessing.views.PreprocessingOutputComposite;
import com.calvetro.utils.Constants;
import com.calvetro.utils.PreferenceManager;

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
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class FastqMidCleanerComposite extends Composite {
	private Text textInputMid;
	private Text textInputAdapter;
	private Text textOutput;
	private final String TITLE = "FastqMidCleaner";
	private final String HELP = "FastqMidClener:  Classifies sequences in a FASTQ depending on the presence of MID sequences in its sequences.\n\n"
			+ "It generates 3 output files:\n" + "\t - One output for sequences than have one MID sequence in forward or reverse mode but not both.\n"
			+ "\t - One output for sequences that contains any MID sequence in both forward and reverse mode.\n"
			+ "\t - One output for sequences that not contains any MID sequences.";
	private ConfigInputLoaderComposite configLoaderComposite;
	private List listInputComposite;

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// Standalone launcher at a fixed width of 600, using the usual SWT loop that dispatches
		// events until the shell is closed.
		Display display = new Display();
		Shell shell = new Shell(display);
		FastqMidCleanerComposite composite = new FastqMidCleanerComposite(shell, SWT.NONE, 600);
		composite.pack();
		shell.pack();
		shell.open();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		display.dispose();
	}

	/**
	 * Create the composite.
	 */
	public FastqMidCleanerComposite(Composite parent, int style, int preferredWidth) {
		super(parent, style);
		FormLayout layout = new FormLayout();
		layout.marginHeight = 10;
		layout.marginWidth = 20;
		setLayout(layout);

		// Each section is attached 20 pixels below the one before it and shares preferredWidth, so
		// the panels form a single vertical stack under the help text.
		Composite helpGroup = PreprocessingUtils.createHelpGroup(this, HELP, null);
		FormData layoutData = new FormData();
		layoutData.top = new FormAttachment(0, 0);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.width = preferredWidth;
		helpGroup.setLayoutData(layoutData);

		Group groupConfig = createInputGroup(this);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(helpGroup, 20);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.width = preferredWidth;
		groupConfig.setLayoutData(layoutData);

		Group outputGroup = createOutputGroup(this);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(groupConfig, 20);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.width = preferredWidth;
		outputGroup.setLayoutData(layoutData);

		Group optionsGroup = createOptionsGroup(this);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(outputGroup, 20);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.width = preferredWidth;
		optionsGroup.setLayoutData(layoutData);

		Button buttonRun = new Button(this, SWT.PUSH);
		buttonRun.setText("RUN");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(optionsGroup, 20);
		// The button's left edge sits at the horizontal midpoint of the form, not centred on it.
		layoutData.left = new FormAttachment(50, 0);
		buttonRun.setLayoutData(layoutData);
		buttonRun.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				run();
			}
		});

		ProcessQueryComposite processComposite = new ProcessQueryComposite(this, SWT.NONE);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(buttonRun, 40);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.width = preferredWidth;
		processComposite.setLayoutData(layoutData);
	}

	// Composite para cargar los ficheros FASTQ de entrada
	private Group createInputGroup(Composite parent) {
		Group group = new Group(parent, SWT.NONE);
		group.setText("Input");
		group.setLayout(new GridLayout(1, false));
		Label label = new Label(group, SWT.WRAP);
		label.setText("Drag and drop here input FASTQ files.");
		label.setLayoutData(new GridData(SWT.WRAP, SWT.CENTER, false, false));
		// This empty label with a vertical indent only adds 10 pixels of space between the drop
		// hint and the file list.
		label = new Label(group, SWT.NONE);
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		((GridData) label.getLayoutData()).verticalIndent = 10;
		PreprocessingInputComposite inputFastaComposite = new PreprocessingInputComposite(group, SWT.NONE, "FASTQ:", 5, 160);
		inputFastaComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// The list control is kept so buildCommand can read the dropped file paths straight from
		// it at run time.
		listInputComposite = inputFastaComposite.getListControl();
		return group;
	}

	// Composite para las opciones: fichero MID y adaptador
	private Group createOptionsGroup(Composite parent) {
		Group group = new Group(parent, SWT.NONE);
		group.setText("Options");
		// Two columns: a caption on the left and its field on the right, with hint labels below
		// each field.
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 10;
		layout.marginWidth = 20;
		group.setLayout(layout);

		Label label = new Label(group, SWT.NONE);
		label.setText("MID file (Required): ");
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		((GridData) label.getLayoutData()).widthHint = 160;

		// The field is read-only, so it cannot be typed into; the hint below asks for a MID file
		// dropped from the FTP viewer.
		textInputMid = new Text(group, SWT.SINGLE | SWT.READ_ONLY | SWT.BORDER);
		textInputMid.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// The stored SSH host, user and password preferences, empty when unset, are passed with
		// the fixed string "21".
		new DropManager(textInputMid, DND.DROP_COPY | DND.DROP_MOVE, PreferenceManager.getInstance().get("ssh_host", ""), "21", PreferenceManager.getInstance().get("ssh_user", ""),
				PreferenceManager.getInstance().get("ssh_password", ""));

		// This blank cell fills the left column so that the hint label falls in the right column,
		// under the text field.
		label = new Label(group, SWT.NONE);
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		label = new Label(group, SWT.NONE);
		label.setText("Drop here a MID file from FTP viewer");
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		label = new Label(group, SWT.NONE);
		label.setText("Adapter (Optional): ");
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		((GridData) label.getLayoutData()).widthHint = 160;

		textInputAdapter = new Text(group, SWT.SINGLE | SWT.BORDER);
		textInputAdapter.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// Same spacer as above, keeping the adapter hint under its field.
		label = new Label(group, SWT.NONE);
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		label = new Label(group, SWT.NONE);
		label.setText("Optionally enter an adapter sequence text.");
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		return group;
	}

	// Composite para la carpeta de salida
	private Group createOutputGroup(Composite parent) {
		Group group = new Group(parent, SWT.NONE);
		group.setText("Output");
		FormLayout layout = new FormLayout();
		layout.marginHeight = 10;
		layout.marginWidth = 20;
		group.setLayout(layout);

		PreprocessingOutputComposite outputComposite = new PreprocessingOutputComposite(group, SWT.NONE, "Output folder: ");
		FormData layoutData = new FormData();
		layoutData.top = new FormAttachment(0, 0);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.right = new FormAttachment(100, 0);
		outputComposite.setLayoutData(layoutData);
		// The text control is kept so validateOutput and buildCommand can read the chosen folder.
		textOutput = outputComposite.getTextControl();

		return group;
	}

	// Ejecución del comando FastqMidCleaner con un diálogo de progreso
	private void run() {
		// Nothing starts unless every check in validate passes.
		if (!validate())
			return;
		try {
			ProgressMonitorDialog dialog = new ProgressMonitorDialog(getShell());

			// fork=false runs buildCommand on the UI thread, which lets it read the SWT widgets
			// directly; SWT rejects widget access from other threads. cancelable=true lets the
			// user abort, which ends up in the InterruptedException branch.
			dialog.run(false, true, new IRunnableWithProgress() {
				public void run(final IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					buildCommand(monitor);
				}
			});
		} catch (InvocationTargetException e) {
			MessageDialog.openError(getShell(), TITLE, "Error found: " + e.getMessage());
			e.printStackTrace();
		} catch (InterruptedException ex) {
			// Cancelado por el usuario
		}

	}

	// Comprobación de que se ha realizado una correcta selección de opciones
	private boolean validate() {
		// Checks run in order (library config, MID file, output folder), and the first failure
		// shows its own error and stops. The config check applies only when a config loader has
		// been set.
		if (configLoaderComposite != null && configLoaderComposite.getConfigModel() == null) {
			MessageDialog.openError(getShell(), TITLE, "No library config file was loaded");
			return false;
		}
		if (textInputMid.getText().isEmpty()) {
			MessageDialog.openError(getShell(), TITLE, "MID file is required");
			return false;
		}
		if (!validateOutput())
			return false;

		return true;
	}

	private boolean validateOutput() {
		// Delegates both the check and any error dialog to PreprocessingUtils, using this tool's
		// title.
		return PreprocessingUtils.validateOutputFolder(textOutput.getText(), getShell(), TITLE);
	}

	// Ejecución del comando en una shell
	private void buildCommand(IProgressMonitor monitor) throws InterruptedException {
		String oPath = PipelineUtils.sanitizeFilePath(textOutput.getText());
		String[] selectedFiles = listInputComposite.getItems();

		// The task total equals the number of selected files, and an empty list yields a script
		// with an empty array whose loop does nothing.
		monitor.beginTask("FASTQC", selectedFiles.length);
		StringBuilder command = new StringBuilder();
		command.append("#!/bin/bash");
		command.append("\n");
		for (int i = 0; i < selectedFiles.length; i++) {
			// Each path becomes one bash array element, for example files[0]="/data/s1.fastq", so
			// the loop below can iterate over it.
			command.append("files[" + i + "]=\"" + PipelineUtils.sanitizeFilePath(selectedFiles[i]) + "\"");
			command.append("\n");
		}
		command.append("for file in \"${files[@]}\"");
		command.append("\n");
		command.append("do");
		command.append("\n");
		// The parentheses and the trailing & run each file's work in its own background subshell,
		// so all files are processed in parallel.
		command.append("(");
		command.append("\n");
		command.append("\tfilebase=$(basename \"$file\")");
		command.append("\n");
		// ${filebase%.*} removes only the last extension: s1.fastq gives s1 and a.b.fastq gives
		// a.b, so each input gets its own folder, for example oPath/s1.
		command.append("\tfilenoext=${filebase%.*}");
		command.append("\n");
		// The folder is created only if it does not already exist, so a second run reuses the same
		// output directory.
		command.append("\tif [ ! -d " + oPath + "/\"${filenoext}\" ]; then");
		command.append("\n");
		command.append("\t\tmkdir " + oPath + "/\"${filenoext}\"");
		command.append("\n");
		command.append("\tfi");
		command.append("\n");
		command.append("\t");
		command.append(Constants.PIPELINE_FASTQ_MID_CLEANER);
		// The tool receives the current file (-i), the MID file (-m), the optional adapter (-a)
		// and the per-file folder (-o).
		command.append(" -i  \"${file}\" ");
		command.append(" -m " + PipelineUtils.sanitizeFilePath(textInputMid.getText()));
		// El adaptador va entre comillas simples para que la shell no lo interprete
		if (!textInputAdapter.getText().isEmpty())
			command.append(" -a '" + textInputAdapter.getText().replace("'", "'\\''") + "'");
		command.append(" -o " + oPath + "/\"${filenoext}\" ");
		command.append(";\n");
		command.append(") &");
		command.append("\n");
		command.append("done");
		command.append("\n");
		// wait blocks until every background subshell has finished, so the script ends only after
		// all files are done.
		command.append("wait");
		command.append("\n");

		// The script text is passed along with the path oPath/.fastqc_command, and a false result
		// only triggers a warning dialog. The progress monitor is closed either way.
		if(!PipelineExecutor.runCommandWithHTTP(command.toString(), "", "", oPath + "/.fastqc_command")) {
			MessageDialog.openWarning(getShell(), TITLE, "Error running command.");
		}

		monitor.done();
	}
}
