/*
 * An SWT panel that lets the user pick a library configuration path on an FTP server, copies the
 * matching .gprolib file into a local temp file, and parses it into a ConfigModel. Each change of
 * the path text runs downloadConfigFile inside a progress dialog and then loadConfiguration, which
 * reports how many libraries and files were found. The temp file path is shared state between
 * these steps: a new path deletes the previous temp file before fetching. The "View libraries"
 * button opens a preview dialog and, on OK, parses the same temp file again.
 */
package com.calvetro.config.views;

import com.calvetro.commons.model.DropManager;
import com.calvetro.commons.model.FTPManager;
import com.calvetro.commons.model.FTPModel;
import com.calvetro.piplinestools.actions.InputConfigurationAction;
import com.calvetro.utils.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;

public class ConfigInputLoaderComposite extends Composite {
	private Text textConfigPath;
	private final String TITLE = "Library configuration loader";
	private ConfigModel configModel;

	/**
	 * Last path text already handled, so repeated modify events with the same text do nothing; it
	 * starts null, so the first non-null text always counts as new.
	 */
	private String lastSelectedInputFolder = null;
	/**
	 * Absolute path of the current local temp copy, or null when nothing has been fetched or the
	 * last fetch failed.
	 */
	private String downloadedConfigurationFile = null;

	public ConfigInputLoaderComposite(Composite parent, int style) {
		super(parent, style);

		// Three columns: the label, the stretching path field and the button on the first row,
		// then a filler label and the two-column hint link on the second.
		GridLayout layout = new GridLayout(3, false);
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		this.setLayout(layout);

		Label label = new Label(this, SWT.WRAP);
		label.setText("Select config file: ");
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		((GridData) label.getLayoutData()).widthHint = 160;

		textConfigPath = new Text(this, SWT.BORDER | SWT.READ_ONLY | SWT.SINGLE);
		GridData gdTextPath = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		textConfigPath.setLayoutData(gdTextPath);

		textConfigPath.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				final String newText = textConfigPath.getText();
				if (!newText.equals(lastSelectedInputFolder)) {
					try {
						// With fork set to false the runnable runs on the UI thread, which lets it
						// open a MessageDialog directly; the second argument makes the dialog
						// cancelable.
						new ProgressMonitorDialog(getShell()).run(false, true, new IRunnableWithProgress() {
							@Override
							public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
								try {
									// The previous temp copy is deleted first, and the field is
									// cleared before the new fetch, so a thrown exception leaves
									// it null and the parse below is skipped.
									if (downloadedConfigurationFile != null) {
										new File(downloadedConfigurationFile).delete();
									}
									downloadedConfigurationFile = null;
									downloadedConfigurationFile = downloadConfigFile(newText, monitor);
								}
								catch (Exception e) {
									MessageDialog.openError(getShell(), TITLE, "Cannot fetch library configuration file: " + e.getMessage());
									e.printStackTrace();
								}
							}
						});
					}
					catch (InvocationTargetException e1) {
						e1.printStackTrace();
					}
					catch (InterruptedException e1) {}
					// Recorded even when the fetch failed, so the same text does not trigger
					// another fetch until it changes.
					lastSelectedInputFolder = newText;
					if (downloadedConfigurationFile != null) {
						try {
							loadConfiguration(downloadedConfigurationFile);
						}
						catch (IOException e1) {
							MessageDialog.openError(getShell(), TITLE, "Cannot read library configuration file: " + e1.getMessage());
							e1.printStackTrace();
						}
					}
				}
			}
		});

		// The drop target reads the same host, user and password preferences as the FTP methods,
		// with port 21 passed as text.
		new DropManager(textConfigPath, DND.DROP_MOVE | DND.DROP_TARGET_MOVE, PreferenceManager.getInstance().get("ssh_host", "http://server.example"), "21",
				PreferenceManager.getInstance().get("ssh_user", ""), PreferenceManager.getInstance().get("ssh_password", ""));

		Button buttonOpen = new Button(this, SWT.PUSH);
		buttonOpen.setText("View libraries");

		buttonOpen.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// An empty path means no configuration has been selected yet, so the preview
				// dialog is not opened.
				if (textConfigPath.getText().isEmpty()) {
					MessageDialog.openWarning(getShell(), "Configuration preview", "Please, load a configuration file first.");
				}
				else {
					ConfigPreviewDialog dialog = new ConfigPreviewDialog(getShell(), textConfigPath.getText());
					if (dialog.open() == org.eclipse.jface.window.Window.OK) {
						try {
							// The reload reads the local temp copy, not the path shown in the
							// field.
							loadConfiguration(downloadedConfigurationFile);
						}
						catch (IOException e1) {
							MessageDialog.openError(getShell(), TITLE, "Error: " + e1.getMessage());
							e1.printStackTrace();
						}
					}
				}
			}
		});

		buttonOpen.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		// Empty label filling the first column so the link starts below the path field
		Label label1 = new Label(this, SWT.NONE);
		label1.setText("");
		label1.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		Link hintLink = new Link(this, SWT.NONE);
		// The link has an empty href, so any click on it only runs InputConfigurationAction.
		hintLink.setText("Select a *.gprolib library configuration file or a folder containing a library configuration file for loading sequence files automatically. " + "\n" + "For creating a new configuration file, first <a href=\"\">go here</a>.");
		hintLink.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		hintLink.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				new InputConfigurationAction().run();
			}
		});

	}

	/**
	 * Lists inputFolder and keeps the last entry ending in .gprolib, because each later match
	 * overwrites the earlier one. If none matches, the path of the empty temp file is returned. It
	 * returns null only when the download reports failure. The client is disconnected and the
	 * monitor finished on every exit.
	 */
	public String searchConfigFile(String inputFolder, IProgressMonitor monitor) throws Exception {
		monitor.beginTask("Fetching library configuration file", IProgressMonitor.UNKNOWN);
		File tempFile = File.createTempFile("libraries_", ".gprolib");
		FTPClient client = FTPManager.getClient(PreferenceManager.getInstance().get("ssh_host", "http://server.example"), 21,
				PreferenceManager.getInstance().get("ssh_user", ""), PreferenceManager.getInstance().get("ssh_password", ""));
		try {
			String gprolibPath = null;
			for (FTPModel ftpModel : FTPManager.getList(client, inputFolder, null)) {
				if (ftpModel.getName().endsWith(".gprolib")) {
					gprolibPath = ftpModel.getFullPath();
				}
			}
			if (gprolibPath != null) {
				if (!FTPManager.downloadFile(client, gprolibPath, tempFile.getAbsolutePath(), new NullProgressMonitor())) {
					return null;
				}
			}
			return tempFile.getAbsolutePath();
		}
		finally {
			client.disconnect();
			monitor.done();
		}
	}

	/**
	 * Treats the remote path as a folder when changing into it succeeds, and downloads each
	 * regular .gprolib file in it to the same temp path. Otherwise it downloads the path as a
	 * single file. A null path skips the FTP transfer and returns the empty temp file.
	 */
	public String downloadConfigFile(String remoteConfigFle, IProgressMonitor monitor) throws Exception {
		monitor.beginTask("Fetching library configuration file", IProgressMonitor.UNKNOWN);
		File tempFile = File.createTempFile("libraries_", ".gprolib");
		// Stays false on an exception or a null return, so the finally block deletes the unused
		// temp file.
		boolean fetched = false;
		FTPClient client = null;
		try {
			client = FTPManager.getClient(PreferenceManager.getInstance().get("ssh_host", "http://server.example"), 21,
					PreferenceManager.getInstance().get("ssh_user", ""), PreferenceManager.getInstance().get("ssh_password", ""));
			if (remoteConfigFle != null) {
				if (client.changeWorkingDirectory(remoteConfigFle)) {
					FTPFile[] files = client.listFiles();
					for (FTPFile f : files) {
						if (f.isFile() && f.getName().endsWith(".gprolib")) {
							if (!FTPManager.downloadFile(client, f.getName(), tempFile.getAbsolutePath(), new NullProgressMonitor())) {
								return null;
							}
						}
					}
				}
				else {
					if (!FTPManager.downloadFile(client, remoteConfigFle, tempFile.getAbsolutePath(), new NullProgressMonitor())) {
						return null;
					}
				}
			}
			// Also reached when a folder holds no .gprolib file; the caller then gets a path to an
			// empty temp file.
			fetched = true;
			return tempFile.getAbsolutePath();
		}
		finally {
			if (!fetched) {
				tempFile.delete();
			}
			if (client != null) {
				client.disconnect();
			}
			monitor.done();
		}
	}

	public String getSelectedPath() {
		return textConfigPath.getText();
	}

	public ConfigModel getConfigModel() {
		return configModel;
	}

	/**
	 * A null model produces no message. A model with zero libraries is still stored in
	 * configModel, so getConfigModel returns it after the error. For 3 libraries and 12 files the
	 * message reads "3 libraries and 12 files found."
	 */
	private void loadConfiguration(String configFilePath) throws IOException {
		configModel = ConfigUtils.parseConfigModelFile(configFilePath);
		if (configModel != null) {
			if (configModel.getLibraries().size() == 0) {
				MessageDialog.openError(getShell(), TITLE, "Invalid library configuration file.");
				return;
			}
			MessageDialog.openInformation(getShell(), TITLE, configModel.getLibraries().size() + " libraries" + " and " + configModel.getFileCount() + " files found.");
		}
	}
}
