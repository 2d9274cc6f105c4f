/*
 * Builds the SWT form for a pipeline's input step. It collects FASTA input files or a loaded
 * configuration, an output folder, a database folder list filled by drag-and-drop, an optional
 * import of a server-side precompiled database, and an e-value cutoff. The constructor stacks four
 * groups in a single-column grid, and each group builder stores its widgets in fields that the
 * getters read later. While the database group is built, retrieveDBNames sends an HTTP GET to the
 * host in the ssh_host preference and fills the precompiled combo. The import button posts the
 * chosen name and the dropped folder to that same host and shows the reply. Callers are expected
 * to run validate before reading getDatabase or getEvalue.
 */
package com.calvetro.piplinestools.views.pipeline;

import com.calvetro.commons.model.DropManager;
import com.calvetro.config.views.ConfigInputLoaderComposite;
import com.calvetro.config.views.ConfigModel;
import com.calvetro.pipelinestools.utils.PipelineUtils;
import com.calvetro.preprocessing.views.PreprocessingInputComposite;
import com.calvetro.preprocessing.views.PreprocessingOutputComposite;
import com.calvetro.utils.PreferenceManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Text;

public class PipelineHmmBoxInput extends Composite {

	/**
	 * Holds the database entries dropped in through its DropManager; SWT.SINGLE allows at most one
	 * selected entry, and getDatabase returns that entry.
	 */
	private List listBlastDatabase;
	private Text textBlastExpect;
	/**
	 * Read-only, so its text can only come from a drop through its DropManager; importDatabase
	 * refuses to run while it is empty.
	 */
	private Text textPrecompiledOutput;
	/**
	 * Filled with one entry per line of the server's list reply; its selected text is sent as
	 * dbname on import.
	 */
	private Combo comboPrecompiled;
	private ConfigInputLoaderComposite configLoaderComposite;
	/**
	 * Refers to the text control owned by the PreprocessingOutputComposite, so getOutputFolderPath
	 * reads whatever that composite shows.
	 */
	private Text textOutput;

	/**
	 * Checks the e-value first and then the database selection, showing an error dialog and
	 * returning false at the first failure. A true result guarantees that getDatabase has a
	 * selected index to read. Input files and the output folder are not checked here.
	 */
	public boolean validate() {
		final String validation = "Validation";

		if(PipelineUtils.getEvalueString(textBlastExpect.getText()) == null) {
			MessageDialog.openError(getShell(), validation, "Invalid e-value");
			return false;
		}

		if(listBlastDatabase.getItemCount() == 0 || listBlastDatabase.getSelectionIndex() == -1) {
			MessageDialog.openError(getShell(), validation, "Invalid input database selection");
			return false;
		}

		return true;
	}

	/**
	 * Precondition: a list entry is selected, as validate ensures; with no selection the index is
	 * -1, and SWT's getItem rejects that index with an exception.
	 */
	public String getDatabase() {
		return listBlastDatabase.getItem(listBlastDatabase.getSelectionIndex());
	}

	/**
	 * Returns the text exactly as typed; validate only tests it through
	 * PipelineUtils.getEvalueString and does not replace it.
	 */
	public String getEvalue() {
		return textBlastExpect.getText();
	}

	/**
	 * Groups are created in display order: input, output, database, options. Each one fills the
	 * row width but keeps its natural height. Building the database group performs the network
	 * request for precompiled names, so construction waits for that reply.
	 */
	public PipelineHmmBoxInput(Composite parent, int style) {
		super(parent, style);
		setLayout(new GridLayout(1, false));

		// Query group
		final Composite groupQuery = createCompositeQuery(this, SWT.NONE);
		groupQuery.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// Output group
		final Group groupOutput = createOutputGroup(this, SWT.NONE);
		groupOutput.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// Database composite
		final Composite groupDatabase = createGroupDatabase(this, SWT.NONE);
		groupDatabase.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// Options composite
		final Composite compositeOptions = createOptionsComposite(this, SWT.NONE);
		compositeOptions.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
	}

	/**
	 * Ignores its style argument and uses SWT.NONE for the group. Sets textInputFasta and
	 * configLoaderComposite, which getInputFiles and getConfigModel depend on.
	 */
	private Group createCompositeQuery(Composite parent, int style) {
		final Group group = new Group(parent, SWT.NONE);
		group.setText("Input");
		group.setLayout(new GridLayout(1, false));

		Label label = new Label(group, SWT.WRAP);
		label.setText("Input files can be provided directly by adding FASTA files or, alternatively, using an previously existing configuration file.");
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// An empty label whose 10-pixel vertical indent spaces the explanation text from the FASTA
		// input below it.
		label = new Label(group, SWT.NONE);
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		((GridData)label.getLayoutData()).verticalIndent = 10;

		textInputFasta = new PreprocessingInputComposite(group, SWT.NONE, "FASTA:", 5, 160);
		textInputFasta.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		configLoaderComposite = new ConfigInputLoaderComposite(group, SWT.NONE);
		configLoaderComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		return group;
	}

	/**
	 * Uses a two-column grid: labels or blank spacer labels go in the left column and content goes
	 * in the right, so each blank Label pushes the next widget into the right column.
	 */
	private Composite createGroupDatabase(Composite parent, int style) {
		final Group group = new Group(parent, style);
		group.setText("Database");
		final GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 10;
		layout.marginHeight = 10;
		group.setLayout(layout);

		Label labelPrivateDatabase = new Label(group, SWT.SHADOW_ETCHED_IN);
		labelPrivateDatabase.setText("Database folder:");
		labelPrivateDatabase.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		((GridData)labelPrivateDatabase.getLayoutData()).widthHint = 160;

		// List containing blast databases
		this.listBlastDatabase = new List(group, SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		this.listBlastDatabase.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		((GridData)this.listBlastDatabase.getLayoutData()).heightHint = 80;
		// The FTP connection settings come from stored preferences, with empty strings when a key
		// is absent.
		new DropManager(this.listBlastDatabase, DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_LINK, PreferenceManager.getInstance().get("ssh_host", ""), "21",
				PreferenceManager.getInstance().get("ssh_user", ""), PreferenceManager.getInstance().get("ssh_password", ""));

		// Blank labels fill the left column so the hint text and the separator line up under the
		// database list.
		Label label = new Label(group, SWT.NONE);
		label.setText("");
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		label = new Label(group, SWT.WRAP);
		label.setText("Drop here from FTP viewer a folder containing precompiled BLAST databases.\nThen, click over a database name for selecting which one will be used.");
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		label = new Label(group, SWT.NONE);
		label.setText("");
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		label = new Label(group, SWT.SEPARATOR | SWT.HORIZONTAL);
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		label = new Label(group, SWT.NONE);
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		// Composite for pre-compiled databases
		final Composite composite = new Composite(group, SWT.NONE);
		composite.setLayout(new GridLayout(3, false));

		label = new Label(composite, SWT.NONE);
		label.setText("Import a pre-compiled database (Optional):");
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 3, 1));

		label = new Label(composite, SWT.WRAP);
		label.setText("We provide commonly used pre-compiled databases to avoid formatting databases as it may take very long time.\nSelect a destination folder at the FTP viewer where database files will be copied.\nFinally, drop again database folder for updating your database list.");
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));

		label = new Label(composite, SWT.NONE);
		label.setText("Select database");
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		comboPrecompiled = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER);
		comboPrecompiled.setLayoutData(new GridData(GridData.BEGINNING, SWT.CENTER, false, false));
		((GridData)comboPrecompiled.getLayoutData()).widthHint = 200;

		// If the request fails, the combo stays empty and the form still opens, with no message
		// shown.
		try {
			this.retrieveDBNames();

		} catch (ClientProtocolException e1) {

		} catch (IOException e1) {

		}

		final Button buttonPrecompiledImport = new Button(composite, SWT.PUSH);
		buttonPrecompiledImport.setText("Import database");
		// Import failures are printed and shown in a dialog, so the form stays usable after a
		// failed request.
		buttonPrecompiledImport.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					importDatabase();
				} catch (ClientProtocolException e1) {
					e1.printStackTrace();
					MessageDialog.openError(getShell(), "Import database", "Database import failed: " + e1.getMessage());
				} catch (IOException e1) {
					e1.printStackTrace();
					MessageDialog.openError(getShell(), "Import database", "Database import failed: " + e1.getMessage());
				}
			}
		});
		buttonPrecompiledImport.setLayoutData(new GridData(GridData.BEGINNING, SWT.CENTER, false, false));

		label = new Label(composite, SWT.NONE);
		label.setText("Output folder: ");
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		this.textPrecompiledOutput = new Text(composite, SWT.READ_ONLY | SWT.BORDER | SWT.SINGLE);
		this.textPrecompiledOutput.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		new DropManager(textPrecompiledOutput, DND.DROP_LINK, PreferenceManager.getInstance().get("ssh_host", ""), "21",
				PreferenceManager.getInstance().get("ssh_user", ""), PreferenceManager.getInstance().get("ssh_password", ""));

		label = new Label(composite, SWT.NONE);
		label.setLayoutData(new GridData(GridData.BEGINNING, SWT.CENTER, false, false));

		label = new Label(composite, SWT.NONE);
		label.setText("Drop here destination folder from FTP viewer");
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));

		composite.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));

		return group;
	}

	/**
	 * Requires a destination folder and then a chosen precompiled name, checked in that order;
	 * each missing value produces its own error dialog and no request is sent. Posts dbname and
	 * the output path, passed through PipelineUtils.sanitizeFilePath, as a UTF-8 form to
	 * precompiled_dbs.php on the preference host. The whole reply body is then shown in an
	 * information dialog.
	 */
	private void importDatabase() throws ClientProtocolException, IOException {
		if(this.textPrecompiledOutput != null && !this.textPrecompiledOutput.getText().isEmpty()) {
			if(this.comboPrecompiled != null && this.comboPrecompiled.getSelectionIndex() != -1) {
				// Creates a new client on each call; the outer finally closes it even if execute
				// or reading throws.
				CloseableHttpClient httpclient = HttpClients.createDefault();
				final HttpPost httppost = new HttpPost("http://" + PreferenceManager.getInstance().get("ssh_host", "dbserver.example")
						+ "/" +  "/gpro/gpro/precompiled_dbs.php");

				// Request parameters and other properties.
				final java.util.List<NameValuePair> params = new ArrayList<NameValuePair>(2);
				params.add(new BasicNameValuePair("dbname", this.comboPrecompiled.getText()));
				params.add(new BasicNameValuePair("output_path", PipelineUtils.sanitizeFilePath(this.textPrecompiledOutput.getText())));
				httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

				//Execute and get the response.
				try {
					final HttpResponse response = httpclient.execute(httppost);
					final HttpEntity entity = response.getEntity();

					// When the response has no body, no dialog is shown.
					if (entity != null) {
						final InputStream instream = entity.getContent();
						final StringBuilder builder = new StringBuilder();
						try {
							final BufferedReader reader = new BufferedReader(new InputStreamReader(instream));
							// Lines are joined without separators, so a two-line reply "ok" and
							// "done" is shown as "okdone".
							for (String line; (line = reader.readLine()) != null;) {
								builder.append(line);
							}
						} finally {
							instream.close();
						}

						MessageDialog.openInformation(getShell(), "Import database", builder.toString());
					}
				} finally {
					httpclient.close();
				}
			} else {
				MessageDialog.openError(getShell(), "Precompiled database", "Database is required");
			}
		} else {
			MessageDialog.openError(getShell(), "Precompiled database", "Output folder is required");
		}
	}

	/**
	 * Fetches blastdblist.php from the same host and replaces the combo items with one trimmed
	 * entry per reply line. For example, the body "nr \nswissprot" yields the items "nr" and
	 * "swissprot". Exceptions propagate to the caller, here createGroupDatabase.
	 */
	private void retrieveDBNames() throws ClientProtocolException, IOException {
		final CloseableHttpClient httpclient = HttpClients.createDefault();
		final HttpGet httpget = new HttpGet("http://" + PreferenceManager.getInstance().get("ssh_host", "dbserver.example")
				+ "/" +  "/gpro/gpro/blastdblist.php");

		try {
			//Execute and get the response.
			final HttpResponse response = httpclient.execute(httpget);
			final HttpEntity entity = response.getEntity();

			// Runs after comboPrecompiled is created; if the combo were null, only the request
			// would be made.
			if(this.comboPrecompiled != null) {
				// Clearing first keeps repeated calls from duplicating entries.
				this.comboPrecompiled.removeAll();

				if (entity != null) {
					final InputStream instream = entity.getContent();
					try {
						final BufferedReader reader = new BufferedReader(new InputStreamReader(instream));
						for (String line; (line = reader.readLine()) != null;) {
							this.comboPrecompiled.add(line.trim());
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

	/**
	 * The default 0.0001 is what getEvalue returns until the user edits it.
	 */
	private Composite createOptionsComposite(Composite parent, int style) {
		final Group composite = new Group(parent, style);
		composite.setText("Options");
		final GridLayout layout = new GridLayout(2, false);
		layout.verticalSpacing = 10;
		composite.setLayout(layout);

		Label labelExpect = new Label(composite, SWT.NONE);
		labelExpect.setText("E-value cutoff: ");
		labelExpect.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		((GridData)labelExpect.getLayoutData()).widthHint = 160;
		this.textBlastExpect = new Text(composite, SWT.BORDER | SWT.SINGLE);
		this.textBlastExpect.setText("0.0001");
		this.textBlastExpect.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		((GridData)this.textBlastExpect.getLayoutData()).widthHint = 200;

		return composite;
	}

	/**
	 * Delegates to the loader composite, so the model reflects whatever configuration that
	 * composite has loaded.
	 */
	public ConfigModel getConfigModel() {
		return this.configLoaderComposite.getConfigModel();
	}

	/**
	 * Keeps only the composite's text control in textOutput, which is the sole link
	 * getOutputFolderPath uses.
	 */
	private Group createOutputGroup(Composite parent, int style) {
		final Group group = new Group(parent, style);
		group.setText("Output");
		group.setLayout(new GridLayout(1, false));

		final PreprocessingOutputComposite outputComposite = new PreprocessingOutputComposite(group, SWT.NONE, "Output folder");
		outputComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		this.textOutput = outputComposite.getTextControl();

		return group;
	}

	public String getOutputFolderPath() {
		return this.textOutput.getText();
	}

	/**
	 * Copies the entries shown by the FASTA input composite into a new list, in display order.
	 * With no entries the list is empty but never null.
	 */
	public ArrayList<String> getInputFiles() {
		final ArrayList<String> listInputFiles = new ArrayList<String>();

		if(this.textInputFasta.getListItems().length > 0) {
			for(String line : this.textInputFasta.getListItems()) {
				listInputFiles.add(line);
			}

			return listInputFiles;
		}

		return listInputFiles;
	}

	/**
	 * Set in createCompositeQuery; being a field, it is visible to methods declared above it.
	 */
	private PreprocessingInputComposite textInputFasta;
}
