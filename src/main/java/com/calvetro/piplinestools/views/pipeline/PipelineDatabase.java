/*
 * Builds an SWT panel that provides BLAST databases on a remote server in one of two ways. The
 * first imports a pre-compiled database by symlinking its files into a chosen folder. The second
 * compiles each selected FASTA file with one remote command per file. The constructor fills the
 * database combo over HTTP, and both output folders are drop targets configured from
 * PreferenceManager SSH settings. Each button validates its inputs and then runs remote commands
 * through PipelineExecutor inside a ProgressMonitorDialog: import runs on the UI thread, and
 * compilation runs in a forked, cancelable job that gets its widget values copied beforehand.
 */
package com.calvetro.piplinestools.views.pipeline;

import com.calvetro.commons.model.DropManager;
import com.calvetro.pipelinestools.utils.PipelineExecutor;
import com.calvetro.pipelinestools.utils.PipelineProcessQuery;
import com.calvetro.pipelinestools.utils.PipelineUtils;
import com.calvetro.pipelinestools.utils.ProcessQueryComposite;
import com.calvetro.piplinestools.views.PiplineGuiView;
import com.calvetro.preprocessing.views.PreprocessingInputComposite;
import com.calvetro.utils.Constants;
import com.calvetro.utils.PreferenceManager;
import com.calvetro.utils.WorkspaceUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import org.apache.commons.io.FilenameUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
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
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IViewPart;

public class PipelineDatabase extends Composite {

	/**
	 * input file
	 */
	private List listInput;

	/**
	 * Compile output folder, read-only so it is filled only through its DropManager;
	 * validateOutput requires it to be non-empty, and run passes it to the job as the prefix for
	 * every -n argument.
	 */
	private Text textOutput;
	/**
	 * Nucleotide radio, selected by default; only buttonBlastTypeP is read later, so this being
	 * selected yields "-p F".
	 */
	private Button buttonBlastTypeN;
	/**
	 * Protein radio; its selection state is captured in run and turned into "-p T" by
	 * compileBlastDatabase.
	 */
	private Button buttonBlastTypeP;
	private Button buttonRunBlast;

	/**
	 * Radio heading the import section, selected initially; it shares its parent with
	 * buttonDbCompile, so SWT keeps the two mutually exclusive.
	 */
	private Button buttonDbImport;
	private Button buttonDbCompile;
	
	/**
	 * Destination folder for the pre-compiled import, read-only and filled by drop; importDatabase
	 * turns it into the target of the link command.
	 */
	private Text textPrecompiledOutput;
	/**
	 * Read-only list of database names returned by retrieveDBNames; its text is appended to the
	 * server database path in importDatabase.
	 */
	private Combo comboPrecompiled;

	/**
	 * Create the composite
	 * 
	 * @param parent
	 * @param style
	 * @param preferredWidth
	 */
	public PipelineDatabase(Composite parent, int style, int preferredWidth) {
		super(parent, style);
		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 20;
		layout.marginWidth = 20;
		this.setLayout(layout);
		
		buttonDbImport = new Button(this, SWT.RADIO);
		buttonDbImport.setSelection(true);
		buttonDbImport.setText("Import pre-compiled database");
		buttonDbImport.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));

		Composite compositeDbImport = new Composite(this, SWT.NONE);
		compositeDbImport.setLayout(new GridLayout(1, false));
		compositeDbImport.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		((GridData) compositeDbImport.getLayoutData()).horizontalIndent = 40;
		Composite composite = new Composite(compositeDbImport, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		
		Label label = new Label(composite, SWT.WRAP);
		label.setText("We provide commonly used pre-compiled databases to avoid formatting databases as it may take very long time.\n" +
			"Select a destination folder at the FTP viewer where database files will be copied.\n");
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		
		label = new Label(composite, SWT.NONE);
		label.setText("Select database");
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		// The combo must exist before retrieveDBNames runs, because that method fills it only when
		// it is non-null.
		comboPrecompiled = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER);
		comboPrecompiled.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		((GridData)comboPrecompiled.getLayoutData()).widthHint = 200;
		// A failed HTTP request shows an error dialog and leaves the combo empty, but construction
		// of the panel continues.
		try {
			retrieveDBNames();
		} catch (ClientProtocolException e1) {
			MessageDialog.openError(getShell(), "Import databases", "Error retrieving database list: " + e1.getMessage());
		} catch (IOException e1) {
			MessageDialog.openError(getShell(), "Import databases", "Error retrieving database list: " + e1.getMessage());
		}
		
		label = new Label(composite, SWT.NONE);
		label.setText("Output folder: ");
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		
		textPrecompiledOutput = new Text(composite, SWT.SINGLE | SWT.READ_ONLY | SWT.BORDER);
		textPrecompiledOutput.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// The drop target gets the host, user and password from preferences (each defaulting to an
		// empty string) plus port "21".
		new DropManager(textPrecompiledOutput, DND.DROP_LINK, PreferenceManager.getInstance().get("ssh_host", ""), "21",
				PreferenceManager.getInstance().get("ssh_user", ""),
				PreferenceManager.getInstance().get("ssh_password", ""));
		
		label = new Label(composite,SWT.NONE);
		label.setText("Drop here destination folder from FTP viewer");
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));

		Button buttonPrecompiledImport = new Button(composite, SWT.PUSH);
		buttonPrecompiledImport.setText("Import database");
		buttonPrecompiledImport.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The combo and the output folder are both required; after a warning the handler
				// returns without opening a progress dialog.
				if (comboPrecompiled.getText().isEmpty() || textPrecompiledOutput.getText().isEmpty()) {
					MessageDialog.openWarning(getShell(), "Import databases", "Database and output folder are required");
					return;
				}
				try {
					// fork is false, so importDatabase runs on the UI thread and may read the
					// combo and text field directly; the cancel flag is true, but the runnable
					// never polls the monitor.
					new ProgressMonitorDialog(getShell()).run(false, true, new IRunnableWithProgress() {
						public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
							// A false result becomes an InvocationTargetException carrying the
							// message "Link command failed", so the dialog reads "Error importing
							// database: Link command failed".
							if (!importDatabase())
								throw new InvocationTargetException(null, "Link command failed");
						}
					});
				} catch (InvocationTargetException e1) {
					MessageDialog.openError(getShell(), "Import databases", "Error importing database: " + e1.getMessage());
					e1.printStackTrace();
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
		});
		buttonPrecompiledImport.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 2, 1));
		
		composite.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));

		
		buttonDbCompile = new Button(this, SWT.RADIO);
		buttonDbCompile.setText("Compile a FASTA multiple sequence file");
		buttonDbCompile.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		
		Composite compositeDbCompile = new Composite(this, SWT.NONE);
		compositeDbCompile.setLayout(new GridLayout(1, false));
		compositeDbCompile.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		((GridData) compositeDbCompile.getLayoutData()).horizontalIndent = 40;
		
		// Creation order sets the vertical order inside the indented compile block: input,
		// options, then output.
		Group groupInput = createInputGroup(compositeDbCompile, SWT.NONE);
		groupInput.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		Group groupBlast = getGroupBlast(compositeDbCompile, SWT.NONE);
		groupBlast.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
	
		Group groupOutput = createOutputGroup(compositeDbCompile, SWT.NONE);
		groupOutput.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		// The compile button is added to this panel rather than to compositeDbCompile, so it sits
		// below the indented block without the 40-pixel indent.
		buttonRunBlast = new Button(this, SWT.PUSH);
		buttonRunBlast.setText("Compile databases");
		buttonRunBlast.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
		buttonRunBlast.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// validate shows its own warning, so the handler only needs to stop.
				if (!validate())
					return;
				run();
			}
		});


		// When the PipelineProcessQuery singleton exists, a ProcessQueryComposite is inserted
		// above the help group; the help group is added in both branches.
		PipelineProcessQuery pipelineProcessQuery = PipelineProcessQuery.getInstance();
		if (pipelineProcessQuery != null) {
			ProcessQueryComposite processComposite = new ProcessQueryComposite(this, SWT.NONE);
			processComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
			
			Group groupHelp = createHelpGroup(this, SWT.NONE);
			groupHelp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		}
		else {
	
			Group groupHelp = createHelpGroup(this, SWT.NONE);
			groupHelp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		}
	}

	/**
	 * Lays out a two-column grid and assigns the output text field to textOutput. The blank
	 * first-column label pushes the drop hint into the second column, under the text field. The
	 * 120-pixel width hint fixes the label column.
	 */
	private Group createOutputGroup(Composite parent, int style) {

		Group group = new Group(parent, SWT.NONE);
		group.setText("Output");
		group.setLayout(new GridLayout(2, false));

		Label labelOutput = new Label(group, SWT.NONE);
		labelOutput.setText("Output folder:");
		labelOutput.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		((GridData) labelOutput.getLayoutData()).widthHint = 120;
		textOutput = new Text(group, SWT.SINGLE | SWT.READ_ONLY | SWT.BORDER);
		textOutput.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		new DropManager(textOutput, DND.DROP_LINK, PreferenceManager.getInstance().get("ssh_host", ""), "21",
				PreferenceManager.getInstance().get("ssh_user", ""),
				PreferenceManager.getInstance().get("ssh_password", ""));

		Label label = new Label(group, SWT.NONE);
		label.setText("");
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		label = new Label(group, SWT.WRAP);
		label.setText("Drop here a folder from FTP viewer.");
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		return group;
	}

	/**
	 * Assigns listInput from the list control of a PreprocessingInputComposite; validate and run
	 * both depend on this having happened during construction.
	 */
	private Group createInputGroup(Composite parent, int style) {
		Group group = new Group(parent, SWT.NONE);
		group.setText("Input");
		group.setLayout(new GridLayout(1, false));

		PreprocessingInputComposite inputFastaComposite = new PreprocessingInputComposite(group, SWT.NONE, "FASTA:");
		inputFastaComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		listInput = inputFastaComposite.getListControl();

		return group;
	}

	/**
	 * Chains three controls with a FormLayout: the Type label at the top-left, then each radio 10
	 * pixels to the right of the previous control and vertically centered on it. Both radios share
	 * this group, so selecting one clears the other.
	 */
	private Group getGroupBlast(Composite parent, int style) {

		// group to setup blast database type
		Group group = new Group(parent, SWT.RADIO);
		group.setText("Options");
		FormLayout layout = new FormLayout();
		layout.marginHeight = 20;
		layout.marginWidth = 20;
		group.setLayout(layout);

		Label labelBlastType = new Label(group, SWT.NONE);
		labelBlastType.setText("Type:");
		FormData data = new FormData();
		data.top = new FormAttachment(0, 0);
		data.left = new FormAttachment(0, 0);
		labelBlastType.setLayoutData(data);

		// button nucleotide
		buttonBlastTypeN = new Button(group, SWT.RADIO);
		buttonBlastTypeN.setText("Nucleotide");
		buttonBlastTypeN.setSelection(true);
		data = new FormData();
		data.top = new FormAttachment(labelBlastType, 0, SWT.CENTER);
		data.left = new FormAttachment(labelBlastType, 10);

		buttonBlastTypeN.setLayoutData(data);

		// button protein
		buttonBlastTypeP = new Button(group, SWT.RADIO);
		buttonBlastTypeP.setText("Protein");
		data = new FormData();
		data.top = new FormAttachment(buttonBlastTypeN, 0, SWT.CENTER);
		data.left = new FormAttachment(buttonBlastTypeN, 10);

		buttonBlastTypeP.setLayoutData(data);

		return group;

	}

	/**
	 * Shows the usage steps as one multi-line label, laid out with a FormLayout whose attachments
	 * refer to the group itself.
	 */
	private Group createHelpGroup(Composite parent, int style) {
		Group group = new Group(parent, SWT.RADIO);
		group.setText("Help");
		FormLayout layout = new FormLayout();
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		group.setLayout(layout);

		FormData data = new FormData();

		StringBuilder sbuilder = new StringBuilder();
		sbuilder.append("This is a tool for creating nucleotide and aminoacid databases for BLAST analyses.\r\n\r\n");
		sbuilder.append("Instructions:\r\n\r\n");
		sbuilder.append("\t 1. Select a FASTA sequence file from from FTP view and drag it to its box\r\n");
		sbuilder.append("\t 2. Select an output folder for the generated files from FTP view and drag it to its box\r\n");
		sbuilder.append("\t 3. Type a name for the new database (Optional)\r\n");
		sbuilder.append("\t 4. Select type of database: protein or nucleotide.\r\n");
		sbuilder.append("\t 5. Finally, press 'Compile database'\r\n");

		Label textHelp = new Label(group, SWT.NONE);
		textHelp.setText(sbuilder.toString());
		data = new FormData();
		data.top = new FormAttachment(group, 0, SWT.CENTER);
		data.left = new FormAttachment(group, 10);
		textHelp.setLayoutData(data);

		return group;
	}

	/**
	 * Items that are listed but not selected do not count, because run compiles only
	 * listInput.getSelection().
	 */
	private boolean validateInput() {
		// at least one selected input file is required

		if (listInput.getSelectionCount() == 0)
			return false;
		return true;
	}

	private boolean validateOutput() {
		if (textOutput.getText().isEmpty())
			return false;

		return true;
	}

	/**
	 * Checks input before output and stops at the first failure, so the user sees one warning at a
	 * time.
	 */
	private boolean validate() {

		if (!validateInput()) {
			MessageDialog.openWarning(getShell(), "Pipeline", "Input cannot be empty");
			return false;
		}

		if (!validateOutput()) {
			MessageDialog.openWarning(getShell(), "Pipeline", "Output cannot be empty");
			return false;
		}

		return true;
	}

	private void run() {

		// execute the selected tool
		try {

			// These values are read here on the UI thread because the forked runnable runs off it,
			// where SWT throws an invalid-thread-access exception on widget access.
			final String[] inputPaths = listInput.getSelection();
			final String outputPath = textOutput.getText();
			final boolean protein = buttonBlastTypeP.getSelection();
			// fork is true so the UI stays responsive during the command sleeps, and cancelable is
			// true so the monitor checks in compileBlastDatabase can take effect.
			new ProgressMonitorDialog(getShell()).run(true, true, new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					compileBlastDatabase(inputPaths, outputPath, protein, monitor);
				}
			});
		} catch (InvocationTargetException e) {
			MessageDialog.openError(getShell(), "BLAST", "Error found: " + e.getMessage());
		} catch (InterruptedException e) {

		}
	}

	/**
	 * Builds and runs one remote command per FASTA path, counting one monitor unit per file. For a
	 * path "/data/my.genes.fasta" with output "/out", getBaseName gives "my.genes" and the dots
	 * become underscores, so the command is the executable followed by "-i", the sanitized input
	 * path, "-n", the sanitized "/out/my_genes", and "-p F" (or "-p T" for protein), ending in
	 * ";\n".
	 */
	private void compileBlastDatabase(String[] fastaFilePaths, String outputPath, boolean protein, IProgressMonitor monitor)
			throws InvocationTargetException, InterruptedException {
		monitor.beginTask("Compile BLAST databases", fastaFilePaths.length);

		for (String path : fastaFilePaths) {
			monitor.subTask("Launching file: " + FilenameUtils.getName(path));

			StringBuilder command = new StringBuilder();
			String inputName = FilenameUtils.getBaseName(path);

			command.append(Constants.PIPELINE_FORMATDB_EXE);
			command.append(" -i " + PipelineUtils.sanitizeFilePath(path));
			command.append(" -n " + PipelineUtils.sanitizeFilePath(outputPath + "/" + inputName.replaceAll("\\.", "_")));
			if (protein) {
				command.append(" -p T");
			} else {
				command.append(" -p F");
			}

			command.append(";\n");

			// The first file whose command reports failure aborts the loop, and the files after it
			// are not attempted; the wrapped cause names that file's path.
			if (!PipelineExecutor.runCommandWithHTTP(command.toString(), "", "", ""))
				throw new InvocationTargetException(new Exception("Failed file: " + path));

			command = new StringBuilder();

			// pause between consecutive commands
			try {
				// The 2-second pause runs after every file, including the last one.
				Thread.sleep(2000);
			} catch (InterruptedException ex) {
				// An interrupted sleep restores the thread's interrupt flag instead of ending the
				// loop, so the remaining files still run.
				Thread.currentThread().interrupt();
			}

			monitor.worked(1);
			// Cancellation is checked only after a file's command and pause, so the file in
			// progress always completes.
			if (monitor.isCanceled())
				throw new InterruptedException();
		}

	}

	/**
	 * Looks up the pipeline view by its id and asks it to show the format-database page; nothing
	 * happens if that view is not open.
	 */
	public void ShowMe() {
		IViewPart viewPart = WorkspaceUtils.findView("com.calvetro.piplinestools.views.PiplineGuiView");
		if (viewPart != null) {
			PiplineGuiView ptoolsView = (PiplineGuiView) viewPart;
			ptoolsView.ShowFormatDatabaseBlast();
		}

	}

	/**
	 * Imports a precompiled database creating symbolic links
	 * 
	 * @return the result of running the link command
	 */
	private boolean importDatabase() {

		String dbName = comboPrecompiled.getText();
		String outputPath = PipelineUtils.sanitizeFilePath(textPrecompiledOutput.getText());
		String dbPath = "/" + PreferenceManager.getInstance().get("ssh_home_prefix", "home") + "/gpro/db/" + dbName;
		String command = "ln -s " + dbPath + "* " + PipelineUtils.sanitizeFilePath(outputPath);
		return PipelineExecutor.runCommandWithHTTP(command, "", "", ".command");
	}

	/**
	 * Asks a server-side script to perform the import instead of running a link command. It checks
	 * the output folder and the combo selection first, showing an error and returning if either is
	 * missing. It then posts "dbname" and "output_path" as a UTF-8 form to precompiled_dbs.php on
	 * the configured host and shows the response body in an information dialog.
	 */
	private void importDatabase2() throws ClientProtocolException, IOException {
		if (textPrecompiledOutput == null || textPrecompiledOutput.getText().isEmpty()) {
			MessageDialog.openError(getShell(), "Precompiled database", "Output folder is required");
			return;
		}
		if (comboPrecompiled == null || comboPrecompiled.getSelectionIndex() == -1) {
			MessageDialog.openError(getShell(), "Precompiled database", "Database is required");
			return;
		}

		HttpClient httpclient = HttpClients.createDefault();
		HttpPost httppost = new HttpPost("http://" + PreferenceManager.getInstance().get("ssh_host", "http://dbserver.example") + "/" + "/gpro/gpro/precompiled_dbs.php");

		// Request parameters and other properties.
		java.util.List<NameValuePair> params = new ArrayList<NameValuePair>(2);
		params.add(new BasicNameValuePair("dbname", comboPrecompiled.getText()));
		params.add(new BasicNameValuePair("output_path", PipelineUtils.sanitizeFilePath(textPrecompiledOutput.getText())));
		
		System.out.println("dbname: " + comboPrecompiled.getText());
		System.out.println("output_path: " + PipelineUtils.sanitizeFilePath(textPrecompiledOutput.getText()));
		
		httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

		// Execute and get the response.
		HttpResponse response = httpclient.execute(httppost);
		HttpEntity entity = response.getEntity();

		// Without a response entity, no dialog is shown.
		if (entity != null) {
			InputStream instream = entity.getContent();
			StringBuilder builder = new StringBuilder();
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(instream));
				String line;
				// readLine strips line terminators, so a multi-line response appears in the dialog
				// as one concatenated string.
				while ((line = reader.readLine()) != null) {
					builder.append(line);
				}
				System.out.println("builder: " + builder);
			} finally {
				instream.close();
			}
			MessageDialog.openInformation(getShell(), "Import database", builder.toString());
		}

	}

	/**
	 * Retrieve a list of pre-compiled blast databases
	 * 
	 * @throws IOException
	 * @throws ClientProtocolException
	 */
	private void retrieveDBNames() throws ClientProtocolException, IOException {

		// Sends a GET request to blastdblist.php on the configured host and turns each response
		// line, trimmed, into one combo item. Exceptions propagate to the caller, and the finally
		// block closes the client in every case.
		CloseableHttpClient httpclient = HttpClients.createDefault();
		try {
		HttpGet httpget = new HttpGet("http://" + PreferenceManager.getInstance().get("ssh_host", "dbserver.example") + "/" + "/gpro/gpro/blastdblist.php");

		// Execute and get the response.
		HttpResponse response = httpclient.execute(httpget);
		HttpEntity entity = response.getEntity();

		if (comboPrecompiled != null) {
			// Clearing first means a repeated call replaces the entries instead of duplicating
			// them; with no response entity, the combo ends up empty.
			comboPrecompiled.removeAll();
			if (entity != null) {
				InputStream instream = entity.getContent();
				try {
					BufferedReader reader = new BufferedReader(new InputStreamReader(instream));
					String line;
					while ((line = reader.readLine()) != null) {
						comboPrecompiled.add(line.trim());
					}
				} finally {
					instream.close();
				}
			}
		}
		} finally {
			httpclient.close();
		}

	}

}
