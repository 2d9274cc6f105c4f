package com.calvetro.piplinestools.dialogs;

import com.calvetro.pipelinestools.utils.PipelineUtils;
import com.calvetro.servercommons.views.FTPComposite;
import com.calvetro.utils.Constants;

import java.io.IOException;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog for selecting a precompiled database to load into the user database.
 */
public class PipelineImportDatabaseDialog extends TitleAreaDialog
{
	public static int MODE_FILE = 0;
	public static int MODE_DIRECTORY = 1;
	private FTPClient ftpClient;
	private FTPComposite ftpComposite;
	private Combo comboDatabases;
	private FTPFile selectedFTPFile;
	private String selectedDatabase;
	
	// constants
	public static int PROGRAM_BLAST = 0;
	/**
	 * program must be PROGRAM_BLAST or PROGRAM_HMM; any other value leaves the combo empty and
	 * makes okPressed import nothing.
	 */
	public static int PROGRAM_HMM = 1;
	private int program;
	
	/**
	 * Creates the dialog with the given shell as parent.
	 * 
	 * @param parentShell - the parent shell
	 * @param ftpClient - the client used to browse the destination folder
	 * @param program - the program whose system databases are listed (PROGRAM_BLAST or PROGRAM_HMM)
	 */
	public PipelineImportDatabaseDialog(Shell parentShell, FTPClient ftpClient, int program)
	{
		super(parentShell);
		this.ftpClient = ftpClient;
		this.program = program;
	}

	@Override
	protected Control createDialogArea(Composite parent)
	{
		Composite compositeParent = (Composite) super.createDialogArea(parent);
		compositeParent.setLayoutData(new GridData(GridData.FILL_BOTH));

		Composite composite = new Composite(compositeParent, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 20;
		layout.marginWidth = 20;
		composite.setLayout(layout);
		
		Label label = new Label(composite, SWT.NONE);
		label.setText("Select database to import: ");
		
		comboDatabases = new Combo(composite, SWT.READ_ONLY | SWT.DROP_DOWN | SWT.BORDER);
		
		// The listed system databases depend on program and are fixed for the dialog's lifetime.
		if ( program == PROGRAM_BLAST )
			comboDatabases.setItems(PipelineUtils.getBlastSystemDatabases());
		else
		if ( program == PROGRAM_HMM )
			comboDatabases.setItems(PipelineUtils.getHmmSystemDatabases());
		
		Label labelDestination = new Label(composite, SWT.NONE);
		labelDestination.setText("Select output folder:");

		ftpComposite = new FTPComposite(composite, SWT.NONE, ftpClient);
		GridData layoutData = new GridData(GridData.FILL_BOTH);
		layoutData.widthHint = 400;
		layoutData.heightHint = 300;
		ftpComposite.setLayoutData(layoutData);
		
		comboDatabases.addSelectionListener(new SelectionAdapter() 
		{ 
			public void widgetSelected(SelectionEvent e) 
			{ 
				// A selection index of -1 means nothing is chosen; selectedDatabase then stays
				// null, so okPressed shows a warning.
				if ( comboDatabases.getSelectionIndex() >= 0 )
					selectedDatabase = comboDatabases.getItem(comboDatabases.getSelectionIndex());
				else
					selectedDatabase = null;
			} 
		});
		return compositeParent;
	}

	/**
	 * Creates the title area dialog contents.
	 */
	public void create()
	{
		super.create();
		this.setTitle("Import system database");
		this.setMessage("Import a pipeline precompiled database to a personal database folder.");
	}

	/**
	 * When OK button is pressed, checks the selected database and folder and
	 * imports the system database into that folder.
	 */
	protected void okPressed()
	{
		// Warnings return without calling super.okPressed, so the dialog stays open and the user
		// can correct the choice.
		if ( selectedDatabase == null )
		{
			MessageDialog.openWarning(getShell(), "Import system database", "Database is required");
			return;
		}
		
		// gets the selected values
		selectedFTPFile = ftpComposite.getSelectedFile();
		// Only a directory entry is accepted as the destination; selecting a plain file is
		// rejected like an empty selection.
		if ( selectedFTPFile == null || selectedFTPFile.getType() != FTPFile.DIRECTORY_TYPE )
		{
			MessageDialog.openWarning(getShell(), "Import system database", "Database folder is required");
			return;
		}
		
		try
		{
			// Example: the working directory "/home/u/" plus "/" plus "db" gives "/home/u//db",
			// which the regex collapses to "/home/u/db".
			String destinationFolder = (ftpClient.printWorkingDirectory() + "/" + selectedFTPFile.getName()).replaceAll("/{2,}", "/");
			
			// The leading slash is dropped, so "/home/u/db" becomes "home/u/db". The string always
			// contains a "/", so charAt(0) is safe on length.
			if (destinationFolder.charAt(0) == '/')
				destinationFolder = destinationFolder.substring(1);
			
			// Each space becomes a backslash-space, e.g. "my dbs" is passed on as "my\ dbs".
			destinationFolder = destinationFolder.replace(" ", "\\ ");
			
			// The source path ends with the database name followed by "*", a wildcard for every
			// file that shares that name prefix.
			if ( program == PROGRAM_BLAST )
				PipelineUtils.importSystemDatabase(Constants.PIPELINE_BLAST_DB_PATH + "/" + selectedDatabase + "*", destinationFolder);
			else
			if ( program == PROGRAM_HMM )
				PipelineUtils.importSystemDatabase(Constants.PIPELINE_HMM_DB_PATH + "/" + selectedDatabase + "*", destinationFolder);
		} 
		catch (IOException e) 
		{
			// An IOException is reported to the user and the dialog stays open.
			e.printStackTrace();
			MessageDialog.openError(getShell(), "Import system database", "Import failed: " + e.getMessage());
			return;
		}
		
		super.okPressed();
	}

	/**
	 * @return - the selected value
	 */
	public FTPFile getSelectedFile()
	{
		return selectedFTPFile;
	}
	
	/**
	 * @return - the selected value
	 */
	public String getSelectedDatabase()
	{
		return selectedDatabase;
	}
}
