/*
 * Builds an SWT form for defining a project's libraries. The user can start from a project name
 * and a number of library panels, or drop a remote configuration path. A dropped path is
 * downloaded to the temp directory, parsed, and the panels are rebuilt from it. Saving validates
 * every panel and writes a local .gprolib file. That file is then uploaded through the FTP
 * explorer view, whose listing is refreshed afterwards. Two fields are shared by the load, save
 * and upload paths: configurationFilePath, the local file in use, and listLibraryComposite, the
 * panels in display order.
 */
package com.calvetro.config.views;

import com.calvetro.commons.model.DropManager;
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
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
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
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IViewPart;

public class ConfigComposite extends Composite {
	
	/**
	 * Holds the project name; validation rejects it when empty, and the save writes it after the
	 * project-name tag.
	 */
	private Text textProjectName;
	private Spinner spinnerNumLibraries;
	private ScrolledComposite sc;
	private Composite compositeContainer;
	private ConfigModel configModel;
	/**
	 * Kept in the same order as the panels in compositeContainer; validation numbering and the
	 * save output both follow this order.
	 */
	private List<LibraryComposite> listLibraryComposite;
	/**
	 * Local path of the file that will be written and uploaded; null means no file is chosen yet,
	 * so the next save falls back to the temp directory.
	 */
	private String configurationFilePath = null;
	/**
	 * Read-only, so its text changes only through code or a drop; every change runs the modify
	 * listener below.
	 */
	private Text textConfigurationFile;

	/**
	 * Launch the application.
	 * @param args
	 */
	public static void main(String[] args) {
		
		// Standalone launcher that hosts the form in an 800x800 shell and runs the event loop
		// until the shell is closed.
		Display display = new Display();
		Shell shell = new Shell(display);
		shell.setText("Library configuration");
		shell.setLayout(new GridLayout(1, false));
		ConfigComposite composite = new ConfigComposite(shell, SWT.NONE, 800);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		shell.setSize(800, 800);
		shell.open();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		display.dispose();
	}

	/**
	 * Create the composite.
	 * @param parent
	 * @param style
	 * @param preferredWidth
	 */
	public ConfigComposite(Composite parent, int style, int preferredWidth) {
		super(parent, style);
		// Three columns: controls marked with a span of 3 take a full row, while label and field
		// pairs share a row.
		GridLayout layout = new GridLayout(3, false);
		layout.marginHeight = 10;
		layout.marginWidth = 20;
		setLayout(layout);
		
		ToolBar toolbar = new ToolBar(this, SWT.FLAT | SWT.HORIZONTAL);
		toolbar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		ToolItem menuProjectNew = new ToolItem(toolbar, SWT.PUSH);
		menuProjectNew.setText("New project");
		menuProjectNew.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				//clean textfield associated with project file
				textConfigurationFile.setText("");
				resetProject();
			}
		});
		ToolItem menuProjectSave = new ToolItem(toolbar, SWT.PUSH);
		menuProjectSave.setText("Save project and upload");
		menuProjectSave.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				do_upload();		
			}
		});
		
		// Label without text, used only as vertical spacing through its verticalIndent.
		Label label = new Label(this, SWT.NONE);
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 3, 1));
		((GridData)label.getLayoutData()).verticalIndent = 10;
		
		Label label1 = new Label(this, SWT.NONE);
		label1.setText("Library definition assistant tool:\n"
				+ "This tool assists on defining libraries of input sequence files in a single configuration file which will be used as input configuration template in further annotation steps.\n"
				+ "\t* First, define project name and, then, select the number of libraries it will contain.\n"
				+ "\t* Assing input sequence files and define the settings for each library.\n" 
				+ "\t* Once finished, click on save, and a filed with .gprolib extension will be saved into your current opened folder on remote FTP viewer.\n"
				+ "When running any tool, a new configuration file will be created at selected output folder with resulting files for being used as input configuration in next steps.");
		label1.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER, SWT.CENTER, false, false, 3, 1));
		
		Label label2 = new Label(this, SWT.NONE);
		label2.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 3, 1));
		((GridData)label2.getLayoutData()).verticalIndent = 20;
		
		Composite compositeLoad = new Composite(this, SWT.NONE);
		compositeLoad.setLayout(new GridLayout(2, false));
		
		Label label3 = new Label(compositeLoad, SWT.NONE);
		label3.setText("Load existing configuration: ");
		label3.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		
		textConfigurationFile = new Text(compositeLoad, SWT.SINGLE | SWT.READ_ONLY | SWT.BORDER);
		textConfigurationFile.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// accepts configuration files dropped from the FTP viewer
		new DropManager(textConfigurationFile, 2, 10);
		textConfigurationFile.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				// Runs only when the text differs from the stored path. Setting the text to the
				// value already stored does not download the same file again.
				if(configurationFilePath == null || !configurationFilePath.equals(textConfigurationFile.getText())){
					configurationFilePath = textConfigurationFile.getText();
					if(!textConfigurationFile.getText().isEmpty()){
						try {
							downloadConfigurationFile(configurationFilePath);
						} catch (FileNotFoundException e1) {
							MessageDialog.openError(getShell(), "Configuration file", "Configuration file not found: "+e1.getMessage());
							e1.printStackTrace();
						} catch (IOException e1) {
							MessageDialog.openError(getShell(), "Configuration file", "Cannot open configuration file: "+e1.getMessage());
							e1.printStackTrace();
						}	
						// A successful load replaces the path with the local temp-file path, so it
						// no longer matches the text. If the path still equals the text, nothing
						// was loaded (no view, failed download or unparsable file), and the path
						// is cleared so a save does not treat the remote name as a local file.
						if(configurationFilePath != null && configurationFilePath.equals(textConfigurationFile.getText())){
							configurationFilePath = null;
						}
					}
				}
			}
		});
		
		Label label4 = new Label(compositeLoad, SWT.NONE);
		label4.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		label4 = new Label(compositeLoad, SWT.WRAP);
		label4.setText("Drop here a configuration file or folder from FTP viewer");
		label4.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		
		compositeLoad.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		
		Label label5 = new Label(this, SWT.SEPARATOR | SWT.HORIZONTAL);
		label5.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		((GridData)label5.getLayoutData()).verticalIndent = 10;
		
		Label label6 = new Label(this, SWT.NONE);
		label6.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 3, 1));
		((GridData)label6.getLayoutData()).verticalIndent = 10;
		
		Label label7 = new Label(this, SWT.NONE);
		label7.setText("Create a new project configuration");
		label7.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, true, false, 3, 1));
		
		Label label8 = new Label(this, SWT.NONE);
		label8.setText("");
		label8.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, true, false, 3, 1));
		((GridData)label8.getLayoutData()).verticalIndent = 4;
		
		Label label9 = new Label(this, SWT.NONE);
		label9.setText("Project name:");
		label9.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		
		textProjectName = new Text(this, SWT.SINGLE | SWT.BORDER);
		textProjectName.setText("new_project");
		textProjectName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		
		Label label10 = new Label(this, SWT.NONE);
		label10.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		label10 = new Label(this, SWT.WRAP);
		label10.setText("This text will be used as the output configuration file name");
		label10.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1));
		
		Label label11 = new Label(this, SWT.NONE);
		label11.setText("Number of libraries: ");
		label11.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		
		Composite composite = new Composite(this, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		
		spinnerNumLibraries = new Spinner(composite, SWT.BORDER | SWT.READ_ONLY);
		// Arguments are selection 1, minimum 1, maximum 10, no decimal digits, increment 1 and
		// page step 1. Because the spinner is read-only, its text always parses as an integer from
		// 1 to 10.
		spinnerNumLibraries.setValues(1, 1, 10, 0, 1, 1);
		spinnerNumLibraries.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		((GridData)spinnerNumLibraries.getLayoutData()).widthHint = 100;

		Button button = new Button(composite, SWT.PUSH);
		button.setText("Add libraries");
		button.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if(textProjectName.getText().isEmpty()){
					MessageDialog.openInformation(getShell(), "Add Samples", "Project name is required.");
					return;
				}
				// Appends the chosen number of panels to any that already exist. For example, two
				// existing panels and a spinner value of 3 give five panels.
				addLibraryComposites(Integer.parseInt(spinnerNumLibraries.getText()));
			}
		});
		
		composite.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1));

		// Panels are placed in compositeContainer, which scrolls inside this composite. Each
		// change to its children must be followed by updateScrollBars so the scrolled area
		// resizes.
		sc = new ScrolledComposite(this, SWT.BORDER|SWT.H_SCROLL|SWT.V_SCROLL);
		sc.setLayout(new GridLayout(1, false));
		sc.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
		
		compositeContainer = new Composite(sc, SWT.NONE);
		compositeContainer.setLayout(new GridLayout(1, false));
		compositeContainer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		sc.setContent(compositeContainer);
		sc.setMinSize(sc.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		sc.setExpandHorizontal(true);
		sc.setExpandVertical(true);
		
		// Starts the form with one empty library panel, matching the spinner's initial value of 1.
		addLibraryComposites(Integer.parseInt(spinnerNumLibraries.getText()));
		
		textProjectName.setFocus();
	}
	
	/**
	 * Returns the form to an empty state: no file path, a blank name, spinner at 1 and no panels.
	 * Unlike the constructor, it adds no empty panel.
	 */
	private void resetProject(){
		configurationFilePath = null;
		textProjectName.setText("");
		spinnerNumLibraries.setSelection(1);
		deleteLibraryComposites();
		updateScrollBars();
		textProjectName.setFocus();
	}
	
	private void do_upload(){
		do_upload(false);
	}
	
	/**
	 * Steps run in order: validate, pick or fix the local path, write the file, upload it, refresh
	 * the FTP view, confirm. A failed save or upload shows an error and stops before the later
	 * steps.
	 */
	private void do_upload(boolean saveAs){
		// An invalid configuration has shown its error and is neither saved nor uploaded.
		if(!validateConfig())
			return;
		if(configurationFilePath == null){
			//get tmp dir
			String property = "java.io.tmpdir";
			String tempDir = System.getProperty(property);
			// With no loaded file, the configuration is written to the temp directory under the
			// sanitized project name. For example, a project named new_project with tmpdir /tmp
			// gives /tmp/<sanitized name>.gprolib.
			String downloadedFile = tempDir + "/" + ConfigUtils.sanitizeProjectName(textProjectName.getText()) + ".gprolib";
			//save actual configuration into this file
			configurationFilePath = downloadedFile;
		}
		if(configurationFilePath != null){
			// A suffix is appended, never swapped in. For example, conf.txt becomes
			// conf.txt.gprolib, and later saves write to that new path.
			if(!configurationFilePath.endsWith(".gprolib")){
				//force gprolib
				configurationFilePath += ".gprolib";
			}
			//then files must be saved
			try {
				saveConfiguration(new File(configurationFilePath));
			} catch (IOException e1) {
				MessageDialog.openError(getShell(), "Save configuration", "Failed saving configuration to file: "+e1.getMessage());
				return;
			}
		}
		//upload configuration
		try {
			uploadConfigurationFile(textConfigurationFile.getText());
		} catch (IOException e1) {
			MessageDialog.openError(getShell(), "Upload config file", "Cannot upload configuration file: "+e1.getMessage());
			e1.printStackTrace();
			return;
		}
		
		// The view is looked up by id; if it is not open, the refresh is skipped and the success
		// message still shows.
		IViewPart viewPart = WorkspaceUtils.findView("com.calvetro.servercommons.views.FTPExplorer2");
		if(viewPart != null){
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
	 * Disposes every child of the container and drops each one from the panel list, leaving both
	 * empty. Callers recompute the scroll size afterwards.
	 */
	private void deleteLibraryComposites(){
		if(compositeContainer != null && compositeContainer.getChildren() != null){
			for(Control children : compositeContainer.getChildren()){
				children.dispose();
				listLibraryComposite.remove(children);
			}
		}
	}

	/**
	 * Loads from the local file system instead of FTP. A cancelled dialog returns null and changes
	 * nothing. On success, loadConfiguration replaces the path with the file's absolute path.
	 */
	private void selectConfigurationFile(){
		FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
		String res = dialog.open();
		if(res != null){
			try {
				configurationFilePath = res;
				loadConfiguration(new File(res));
			} catch (IOException e) {
				MessageDialog.openError(getShell(), "Open configuration file", "Error reading configuration file: "+e.getMessage());
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Removes one panel from the list and disposes the matching child of the container. The
	 * spinner value is not changed.
	 */
	public void deleteLibraryComposite(LibraryComposite libraryComposite){
		if(listLibraryComposite.contains(libraryComposite)){
			listLibraryComposite.remove(libraryComposite);
		}
		for(Control children : compositeContainer.getChildren()){
			if(children instanceof LibraryComposite && ((LibraryComposite)children).equals(libraryComposite)){
				children.dispose();
			}
		}
		updateScrollBars();
	}
	
	/**
	 * The panel list is created lazily on first use. New panels are added after the existing ones
	 * and fill the width at their preferred height.
	 */
	private void addLibraryComposites(int numberSamples){
		if(listLibraryComposite == null){
			listLibraryComposite = new ArrayList<LibraryComposite>();
		}
		for(int i = 0; i < numberSamples; i++){
			LibraryComposite libraryComposite = new LibraryComposite(compositeContainer, SWT.NONE, this);
			libraryComposite.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
			listLibraryComposite.add(libraryComposite);
		}
		updateScrollBars();
	}
	
	/**
	 * Stops at the first problem and shows a single message. Library numbers start at 1, so a
	 * failure in the second panel reports library #2.
	 */
	private boolean validateConfig(){
		if(textProjectName.getText().isEmpty()){
			MessageDialog.openError(getShell(), "Validation", "Invalid project name");
			return false;
		}
		int counter = 1;
		for(LibraryComposite comp : listLibraryComposite){
			if(!comp.validate()){
				MessageDialog.openError(getShell(), "Validation", "Invalid configuration in library #"+counter);
				return false;
			}
			counter++;
		}
		return true;
	}
	
	/**
	 * FileWriter replaces any existing content. The output is the project-name tag followed by the
	 * name, a blank line, and then each panel's library text in list order. The finally block
	 * closes the writer even if a write throws.
	 */
	private void saveConfiguration(File fileOutput) throws IOException{
		BufferedWriter writer = new BufferedWriter(new FileWriter(fileOutput));
		try {
			//project name
			if(configModel == null){
				configModel = new ConfigModel(textProjectName.getText());
			}
			writer.append(ConfigUtils.TAG_PROJECT_NAME+textProjectName.getText());
			writer.append("\n\n");
			for(LibraryComposite comp : listLibraryComposite){
				writer.append(comp.getConfigLibrary().toString());
			}
		} finally {
			writer.close();
		}
	}

	/**
	 * The form is reset before parsing, so loaded libraries replace the current panels instead of
	 * adding to them. If the parser returns null, the form stays empty and the path stays null.
	 */
	public void loadConfiguration(File configurationFile) throws IOException {
		resetProject();
		System.out.println("Antes de leer");
		configModel = ConfigUtils.parseConfigModelFile(configurationFile.getAbsolutePath());
		System.out.println(configModel);
		if(configModel != null){
			configurationFilePath = configurationFile.getAbsolutePath();
			initInterface();
		}
	}
	
	/**
	 * Requires configModel to be non-null. It creates one panel per stored library, in stored
	 * order, and sets the spinner to the library count. With no libraries, no panels are created
	 * and the spinner stays at 1 after the reset.
	 */
	private void initInterface() {
		textProjectName.setText(configModel.getProjectName());
		if(configModel.getLibraries() != null && configModel.getLibraries().size() > 0){
			spinnerNumLibraries.setSelection(configModel.getLibraries().size());
			List<ConfigLibrary> listConfigLibraries = configModel.getLibraries();
			for(ConfigLibrary cl : listConfigLibraries){
				LibraryComposite composite = new LibraryComposite(compositeContainer, SWT.NONE, this);
				composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
				composite.initInterface(cl);
				if(listLibraryComposite == null){
					listLibraryComposite = new ArrayList<LibraryComposite>();
				}
				listLibraryComposite.add(composite);
			}
		}
		updateScrollBars();
	}
	
	/**
	 * Does nothing when the FTP explorer view is not open. Otherwise it saves the remote file into
	 * the temp directory under the name FilenameUtils.getName gives for the remote path, and then
	 * loads it.
	 */
	private void downloadConfigurationFile(String remoteFilePath) throws FileNotFoundException, IOException{
		IViewPart viewPart = WorkspaceUtils.findView("com.calvetro.servercommons.views.FTPExplorer2");
		if(viewPart != null){
			FTPExplorer2 ftpExplorer = (FTPExplorer2) viewPart;
			//get tmp dir
			String property = "java.io.tmpdir";
			String tempDir = System.getProperty(property);
			String downloadedFile = tempDir + "/" + FilenameUtils.getName(remoteFilePath);
			boolean download2 = FTPManager.downloadFile(ftpExplorer.getFtpClient(), remoteFilePath, downloadedFile, new NullProgressMonitor());
			// Both the reported result and the file's existence are checked; either failure shows
			// a warning and returns without loading or throwing.
			if(!download2){
				MessageDialog.openWarning(getShell(), "Configuration", "Cannot download configuration file.");
				return;
			}
			if(!new File(downloadedFile).exists()){
				MessageDialog.openWarning(getShell(), "Configuration", "Cannot download configuration file. Cannot open downloaded file.");
				return;
			}
			loadConfiguration(new File(downloadedFile));
		}
	}
	
	/**
	 * Uses the current selection in the FTP explorer instead of a path. It accepts exactly one
	 * selected entry, and that entry must be a regular file.
	 */
	private void downloadConfigurationFile() throws FileNotFoundException, IOException{
		IViewPart viewPart = WorkspaceUtils.findView("com.calvetro.servercommons.views.FTPExplorer2");
		if(viewPart != null){
			FTPExplorer2 ftpExplorer = (FTPExplorer2) viewPart;
			IStructuredSelection selection = ftpExplorer.getSelectedFiles();
			if(selection == null || selection.size() == 0){
				MessageDialog.openWarning(getShell(), "Configuration", "A remote configuration file must be selected at FTP viewer");
				return;
			}
			if(selection.size() > 1){
				MessageDialog.openWarning(getShell(), "Configuration", "Only one file at a time.");
				return;
			}
			FTPFile ftpFile = (FTPFile) selection.getFirstElement();
			if(!ftpFile.isFile()){
				MessageDialog.openWarning(getShell(), "Configuration", "A file must be selected.");
				return;
			}
			//get tmp dir
			String property = "java.io.tmpdir";
			String tempDir = System.getProperty(property);
			// This download variant takes a target directory and the FTPFile itself. The local
			// name is then rebuilt from the file's name to check that the file exists.
			boolean download = FTPManager.downloadFile(ftpExplorer.getFtpClient(), tempDir, ftpFile);
			if(!download){
				MessageDialog.openWarning(getShell(), "Configuration", "Cannot download configuration file.");
				return;
			}
			String downloadedFile = tempDir + "/" + FilenameUtils.getName(ftpFile.getName());
			if(!new File(downloadedFile).exists()){
				MessageDialog.openWarning(getShell(), "Configuration", "Cannot download configuration file. Cannot open downloaded file.");
				return;
			}
			configurationFilePath = downloadedFile;
			loadConfiguration(new File(configurationFilePath));
			// Shows the remote name in the field once loading has finished.
			textConfigurationFile.setText(ftpFile.getName());
		}
	}
	
	/**
	 * Requires a local file from a previous save or load; with none, it warns and returns without
	 * throwing. A missing FTP explorer view or a failed transfer both throw IOException, which
	 * do_upload reports.
	 */
	private void uploadConfigurationFile(String remoteFilePath) throws IOException{
		if(configurationFilePath == null){
			MessageDialog.openWarning(getShell(), "Invalid configuration file", "Configutation file not defined or saved");
			return;
		}
		System.out.println("Remote before: "+remoteFilePath);
		IViewPart viewPart = WorkspaceUtils.findView("com.calvetro.servercommons.views.FTPExplorer2");
		if(viewPart == null){
			throw new IOException("FTP explorer view is not open");
		}
		FTPExplorer2 ftpExplorer = (FTPExplorer2) viewPart;
		if(remoteFilePath == null || remoteFilePath.isEmpty()){
			// An empty remote path is replaced by a name built from the sanitized project name
			// plus the .gprolib suffix.
			remoteFilePath = ConfigUtils.sanitizeProjectName(textProjectName.getText()+".gprolib");
		}
		System.out.println("Remote after: "+remoteFilePath);
		// Sends the local file to the FTP client's current working directory, as reported by
		// printWorkingDirectory at the time of the call.
		boolean download2 = FTPManager.uploadFile2(ftpExplorer.getFtpClient(), new File(configurationFilePath), new NullProgressMonitor(), ftpExplorer.getFtpClient().printWorkingDirectory());
		if(!download2){
			throw new IOException("Cannot upload file");
		}
	}
    
    /**
     * Recomputes the content's preferred size after panels are added or removed, so the scrollbars
     * match the new content height.
     */
    private void updateScrollBars(){
    	sc.setContent(compositeContainer);
		sc.setMinSize(sc.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		sc.setExpandHorizontal(true);
		sc.setExpandVertical(true);
    }
}
