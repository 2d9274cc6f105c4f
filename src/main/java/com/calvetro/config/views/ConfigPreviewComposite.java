/*
 * An SWT panel for viewing and editing a library configuration. It holds a read-only path field, a
 * project name, a library-count spinner and a scrolled container of LibraryComposite2 panels.
 * Loading (from a local file, or from a file fetched over FTP into the JVM temp directory) resets
 * the form, parses the file through ConfigUtils into configModel and builds one panel per parsed
 * library. Uploading validates the form, writes it to configurationFilePath, sends that file
 * through the FTP client of the FTPExplorer2 view and refreshes that view. configurationFilePath
 * and listLibraryComposite are the state shared by load, save and upload, and updateScrollBars
 * must follow any change to the container's children.
 */
package com.calvetro.config.views;

import com.calvetro.commons.model.FTPManager;
import com.calvetro.servercommons.views.FTPExplorer2;
import com.calvetro.utils.FilenameUtils;
import com.calvetro.utils.WorkspaceUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.ftp.FTPFile;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IViewPart;

public class ConfigPreviewComposite extends Composite {
	private Text textProjectName;
	private Spinner spinnerNumLibraries;
	private ScrolledComposite sc;
	private Composite compositeContainer;
	private ConfigModel configModel;
	/**
	 * Panels in the order they were added; validateConfig and saveConfiguration walk this list,
	 * not the container, so only listed panels are checked and written.
	 */
	private List<LibraryComposite2> listLibraryComposite = new ArrayList<>();
	/**
	 * Local file that saving writes and uploading sends; null until a load succeeds or do_upload
	 * picks a temp path, and resetProject sets it back to null.
	 */
	private String configurationFilePath = null;
	private Text textConfigurationFile;

	/**
	 * Standalone launcher: shows a ConfigComposite in an 800 by 800 shell and runs the SWT event
	 * loop until the shell is closed, then disposes the display.
	 */
	public static void main(String[] args) {
		Display display = new Display();
		Shell shell = new Shell(display);
		shell.setText("Library configuration");
		shell.setLayout(new GridLayout(1, false));
		ConfigComposite composite = new ConfigComposite(shell, SWT.NONE, 800);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		shell.setSize(800, 800);
		shell.open();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		display.dispose();
	}

	public ConfigPreviewComposite(Composite parent, int style, int preferredWidth) {
		super(parent, style);

		// Three columns: the load row, the separator and the scroll area span all three, while
		// each label takes the first column and its field the other two.
		GridLayout layout  = new GridLayout(3, false);
		layout.marginHeight = 10;
		layout.marginWidth = 20;
		setLayout(layout);
		
		Composite compositeLoad  = new Composite(this, SWT.NONE);
		GridLayout layoutLoad = new GridLayout(2, false);
		compositeLoad.setLayout(layoutLoad);
		
		Label pathLabel = new Label(compositeLoad, SWT.NONE);
		pathLabel.setText("Library configuration file path: ");
		pathLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		
		textConfigurationFile = new Text(compositeLoad, SWT.SINGLE | SWT.BORDER | SWT.READ_ONLY);
		textConfigurationFile.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
	
		compositeLoad.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		
		Label separator = new Label(this, SWT.HORIZONTAL | SWT.SEPARATOR);
		separator.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		((GridData)separator.getLayoutData()).verticalIndent = 10;


		Label projectLabel = new Label(this, SWT.NONE);
		projectLabel.setText("Project name:");
		projectLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		textProjectName = new Text(this, SWT.SINGLE | SWT.BORDER);
		textProjectName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		// Empty label that fills the first column so the hint text below lines up under the
		// project name field.
		projectLabel = new Label(this, SWT.NONE);
		projectLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		projectLabel = new Label(this, SWT.WRAP);
		projectLabel.setText("This text will be used as the output configuration file name");
		projectLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1));

		Label libraryCountLabel = new Label(this, SWT.NONE);
		libraryCountLabel.setText("Number of libraries: ");
		libraryCountLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		Composite composite = new Composite(this, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));

		spinnerNumLibraries = new Spinner(composite, SWT.READ_ONLY | SWT.BORDER);
		// Selection 1, minimum 1, maximum 10, no decimal digits, step 1, so the spinner text
		// always parses as a whole number in the button handler.
		spinnerNumLibraries.setValues(1, 1, 10, 0, 1, 1);
		spinnerNumLibraries.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		((GridData) spinnerNumLibraries.getLayoutData()).widthHint = 100;

		Button button = new Button(composite, SWT.PUSH);
		button.setText("Add libraries");
		button.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		button.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (textProjectName.getText().isEmpty()) {
					MessageDialog.openInformation(getShell(), "Add Samples", "Project name is required.");
					return;
				}
				addLibraryComposites(Integer.parseInt(spinnerNumLibraries.getText()));
			}
		});

		composite.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1));

		sc = new ScrolledComposite(this, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		sc.setLayout(new GridLayout(1, false));
		sc.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));

		compositeContainer = new Composite(sc, SWT.NONE);
		compositeContainer.setLayout(new GridLayout(1, false));
		compositeContainer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		sc.setContent(compositeContainer);
		// Sized while the container is still empty; updateScrollBars recomputes this once panels
		// are added.
		sc.setMinSize(sc.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		sc.setExpandHorizontal(true);
		sc.setExpandVertical(true);
		textProjectName.setFocus();
	}

	/**
	 * Returns the form to its start state: no path, empty name, spinner at 1 and no library
	 * panels; configModel is left for the caller to replace.
	 */
	private void resetProject() {
		configurationFilePath = null;
		textProjectName.setText("");
		spinnerNumLibraries.setSelection(1);
		deleteLibraryComposites();
		updateScrollBars();
		textProjectName.setFocus();
	}
	
	public void do_upload() {
		do_upload(false);
	}

	/**
	 * Runs validate, save, upload and view refresh in that order, stopping at the first failure
	 * with a dialog, so nothing is uploaded unless the local file was written. With java.io.tmpdir
	 * set to /tmp and no loaded file, the path becomes /tmp/ plus the sanitized project name plus
	 * .gprolib.
	 */
	public void do_upload(boolean saveAs) {
		if (!validateConfig()) {
			return;
		}
		if(configurationFilePath == null) {
			// create a temporary file
				String property = "java.io.tmpdir";
				String tempDir = System.getProperty(property);
				String downloadedFile = tempDir + "/"+ConfigUtils.sanitizeProjectName(textProjectName.getText ())+".gprolib";
				configurationFilePath = downloadedFile;
		}
		if (configurationFilePath != null) {	
			// A loaded path such as conf.txt becomes conf.txt.gprolib here, so the file written
			// and sent can differ from the one that was loaded.
			if (!configurationFilePath.endsWith(".gprolib")) {
				configurationFilePath += ".gprolib";
			}
			try {
				saveConfiguration(new File(configurationFilePath));
			} catch (IOException e) {
				MessageDialog.openError(getShell(), "Save configuration",
						"Failed saving configuration to file: " + e.getMessage());
				return;
			}
		}
		try {
			// The read-only field's text is passed as the remote path; only
			// downloadConfigurationFile(String) fills it with a full remote path.
			uploadConfigurationFile(textConfigurationFile.getText ());
		} catch (IOException e) {
			MessageDialog.openError(getShell(), "Upload config file",
					"Cannot upload configuration file: " + e.getMessage());
			e.printStackTrace();
			return;
		}
		
		IViewPart viewPart = WorkspaceUtils.findView("com.calvetro.servercommons.views.FTPExplorer2");
		// A failed list refresh is only printed, and the success dialog still shows because the
		// upload itself has already succeeded.
		if (viewPart != null) {
			FTPExplorer2 ftpExplorer = (FTPExplorer2) viewPart;
				try {
					ftpExplorer.updateFTPList();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		MessageDialog.openInformation(getShell(), "Upload configuration file", "File successfully uploaded to server");		
	}
	
	/**
	 * Disposes each child of the container and removes that same object from the list, so panels
	 * built by initInterface leave both places together.
	 */
	private void deleteLibraryComposites() {
		if (compositeContainer == null || compositeContainer.getChildren() == null) {
			return;
		}
		for (Control child : compositeContainer.getChildren()) {
			child.dispose();
			listLibraryComposite.remove(child);
		}
	}

	/**
	 * Lets the user pick a local file. The path is recorded first, but the reset inside
	 * loadConfiguration clears it and sets it again only if parsing returns a model.
	 */
	private void selectConfigurationFile() {
		FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
		String res = dialog.open();
		if (res != null) {
			try {
				configurationFilePath = res;
				loadConfiguration(new File(res));
			} catch (IOException e) {
				MessageDialog.openError(getShell(), "Open configuration file",
						"Error reading configuration file: " + e.getMessage());
				e.printStackTrace();
			}
		}
	}

	/**
	 * Removes one panel from the list, disposes the matching container child and then resizes the
	 * scroll area.
	 */
	public void deleteLibraryComposite(LibraryComposite2 libraryComposite) {
		if (listLibraryComposite.contains(libraryComposite)) {
			listLibraryComposite.remove(libraryComposite);
		}
		for (Control child : compositeContainer.getChildren()) {
			if (child instanceof LibraryComposite && ((LibraryComposite) child).equals(libraryComposite)) {
				child.dispose();
			}
		}
		updateScrollBars();
	}

	private void addLibraryComposites(int numberSamples) {
		updateScrollBars();
	}

	/**
	 * Checks the project name, then each panel in list order, and reports the first failure with a
	 * one-based number: with three panels of which the second fails, the dialog names library #2.
	 */
	private boolean validateConfig() {
		if (textProjectName.getText().isEmpty()) {
			MessageDialog.openError(getShell(), "Validation", "Invalid project name");
			return false;
		}
		int counter=1;
		for (LibraryComposite2 comp : listLibraryComposite) {
			if (!comp.validate()) {
				MessageDialog.openError(getShell(), "Validation", "Invalid configuration in library #" + counter);
				return false;
			}
			counter++;
		}
		return true;
	}

	/**
	 * Overwrites the file with the project name tag line, a blank line, and then each panel's
	 * library text in list order; closing in finally releases the file even when an append throws.
	 */
	public void saveConfiguration(File fileOutput) throws IOException {
		BufferedWriter writer = new BufferedWriter(new FileWriter(fileOutput));
		try {
			// The project name written is the text field's, also when it was edited after a load.
			if (configModel == null) {
				configModel = new ConfigModel(textProjectName.getText());
			}
			writer.append(ConfigUtils.TAG_PROJECT_NAME + textProjectName.getText());
			writer.append("\n\n");
			for (LibraryComposite2 comp : listLibraryComposite) {
				writer.append(comp.getConfigLibrary().toString());
			}
		} finally {
			writer.close();
		}
	}

	 /**
	  * Clears the form first, so a file that parses to null leaves an empty form with no path;
	  * otherwise it keeps the absolute path and rebuilds the panels from the model.
	  */
	 public void loadConfiguration(File configurationFile) throws IOException {
	  resetProject();
	  configModel = ConfigUtils.parseConfigModelFile(configurationFile.getAbsolutePath());
	  System.out.println(configModel);
	  if (configModel != null) {
	  configurationFilePath = configurationFile.getAbsolutePath();
	  initInterface();
	  }
	 }

	/**
	 * Sets the name from configModel and adds one LibraryComposite2 per ConfigLibrary in file
	 * order, each initialised from its library and appended to the list. The SWT spinner clamps to
	 * its maximum of 10, but a panel is still built for every library.
	 */
	private void initInterface(){
		textProjectName.setText(configModel.getProjectName());
		if(configModel.getLibraries()!=null && configModel.getLibraries().size()>0){
			spinnerNumLibraries.setSelection(configModel.getLibraries().size());
			List<ConfigLibrary> listConfigLibraries = configModel.getLibraries();
			for(ConfigLibrary cl:listConfigLibraries){
				LibraryComposite2 composite = new LibraryComposite2(compositeContainer, SWT.NONE, this);
				composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
				composite.initInterface(cl);
				if(listLibraryComposite==null){
					listLibraryComposite = new ArrayList<>();
				}
				listLibraryComposite.add(composite);
			}
		}
		updateScrollBars();
	}

	/**
	 * Shows the remote path, then downloads that file into java.io.tmpdir under its base name and
	 * loads it. For example, /configs/a.gprolib becomes tmpdir/a.gprolib. A reported failure or a
	 * missing local file stops it with a warning, and with the FTP explorer closed only the path
	 * is shown.
	 */
	public void downloadConfigurationFile(String remoteFilePath) throws FileNotFoundException, IOException {
		textConfigurationFile.setText(remoteFilePath);
		IViewPart viewPart = WorkspaceUtils.findView("com.calvetro.servercommons.views.FTPExplorer2");
		if (viewPart != null) {
			FTPExplorer2 ftpExplorer = (FTPExplorer2) viewPart;
			String property = "java.io.tmpdir";
			String tempDir = System.getProperty(property);
			String downloadedFile = tempDir + "/"+FilenameUtils.getName(remoteFilePath);
			if (! FTPManager.downloadFile(ftpExplorer.getFtpClient(),remoteFilePath, downloadedFile, new NullProgressMonitor())){
				MessageDialog.openWarning(getShell(), "Configuration", "Cannot download configuration file.");
				return;
			}
			if (!new File(downloadedFile).exists()) {
				MessageDialog.openWarning(getShell(), "Configuration", "Cannot download configuration file. Cannot open downloaded file.");
				return;
			}
			loadConfiguration(new File(downloadedFile));
		}	
	}

	/**
	 * Same download and load, but the remote file is the explorer's current selection, which must
	 * be exactly one plain file; the field then shows the file's name.
	 */
	private void downloadConfigurationFile() throws FileNotFoundException, IOException {
		IViewPart viewPart = WorkspaceUtils.findView("com.calvetro.servercommons.views.FTPExplorer2");
		if (viewPart != null) {
			FTPExplorer2 ftpExplorer = (FTPExplorer2) viewPart;
			IStructuredSelection selection = ftpExplorer.getSelectedFiles();
			if(selection == null || selection.size()==0){
				MessageDialog.openWarning(getShell(), "Configuration", "A remote configuration file must be selected at FTP viewer");
				return;
			}
			if (selection.size()>1){
				MessageDialog.openWarning(getShell(), "Configuration", "Only one file at a time.");
				return;
			}
			FTPFile ftpFile = (FTPFile) selection.getFirstElement();
			if(! ftpFile.isFile()){
				MessageDialog.openWarning(getShell(), "Configuration", "A file must be selected.");
				return;
			}
			String property = "java.io.tmpdir";
			String tempDir = System.getProperty(property);
			if (! FTPManager.downloadFile(ftpExplorer.getFtpClient(), tempDir, ftpFile)){
				MessageDialog.openWarning(getShell(), "Configuration", "Cannot download configuration file.");
				return;
			}
			String downloadedFile = tempDir + "/"+FilenameUtils.getName(ftpFile.getName());
			if (!new File(downloadedFile).exists()) {
				MessageDialog.openWarning(getShell(), "Configuration", "Cannot download configuration file. Cannot open downloaded file.");
				return;
			}
			// loadConfiguration's reset clears this, then sets it again from the absolute path if
			// parsing returns a model.
			configurationFilePath = downloadedFile;
			loadConfiguration(new File(configurationFilePath));
			textConfigurationFile.setText(ftpFile.getName());
		}		
	}
	
	/**
	 * Needs a saved local file, warning and returning when there is none. Throws IOException when
	 * the FTP explorer view is closed or the upload reports failure.
	 */
	public void uploadConfigurationFile(String remoteFilePath) throws IOException {
		if(configurationFilePath == null){
			MessageDialog.openWarning(getShell(), "Invalid configuration file", "Configutation file not defined or saved");
			return;
		}
		IViewPart viewPart = WorkspaceUtils.findView("com.calvetro.servercommons.views.FTPExplorer2");	
			if (viewPart == null) {
				throw new IOException("FTP explorer view is not open");
			}
			FTPExplorer2 ftpExplorer = (FTPExplorer2) viewPart;
			if (remoteFilePath == null || remoteFilePath.isEmpty()) {
				remoteFilePath = ConfigUtils.sanitizeProjectName(textProjectName.getText()+".gprolib");
			}
			// the file is uploaded into the FTP client's current working directory
			if (! FTPManager.uploadFile2(ftpExplorer.getFtpClient(),new File(configurationFilePath), new NullProgressMonitor(),ftpExplorer.getFtpClient().printWorkingDirectory())){
				throw new IOException("Cannot upload file");
			}
			
	}

	/**
	 * Recomputes the scroll area's minimum size from the container's current children, so scroll
	 * bars appear once the panels outgrow the visible area.
	 */
	private void updateScrollBars() {
		sc.setContent(compositeContainer);
		sc.setMinSize(sc.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		sc.setExpandHorizontal(true);
		sc.setExpandVertical(true);
	}
}
