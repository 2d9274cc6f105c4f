package com.calvetro.servercommons.views;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;

/**
 * An embeddable browser of a remote folder: shows the working directory of the given client, a
 * double-click on a folder enters it and on ".." goes up. Navigating changes the client's working
 * directory, so a selected entry is relative to client.printWorkingDirectory().
 */
public class FTPComposite extends Composite {

	private static final String UP = "..";

	private FTPClient client;
	private Label labelPath;
	private List listFiles;
	/** The entries shown after the ".." item, in the same order. */
	private java.util.List<FTPFile> files = new ArrayList<FTPFile>();

	public FTPComposite(Composite parent, int style, FTPClient client) {
		super(parent, style);
		this.client = client;
		setLayout(new GridLayout(1, false));

		labelPath = new Label(this, SWT.NONE);
		labelPath.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		listFiles = new List(this, SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		listFiles.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		listFiles.addSelectionListener(new SelectionAdapter() {
			public void widgetDefaultSelected(SelectionEvent e) {
				int index = listFiles.getSelectionIndex();
				if (index == 0)
					changeFolder(UP);
				else if (index > 0 && files.get(index - 1).isDirectory())
					changeFolder(files.get(index - 1).getName());
			}
		});

		showFolder(true);
	}

	private void changeFolder(String folder) {
		try {
			boolean changed = folder.equals(UP) ? client.changeToParentDirectory() : client.changeWorkingDirectory(folder);
			showFolder(changed);
		} catch (IOException e) {
			labelPath.setText("FTP error: " + e.getMessage());
		}
	}

	/**
	 * Lists the client's working directory, folders first; shows the server's reply when the
	 * last change of folder failed.
	 */
	private void showFolder(boolean changed) {
		if (client == null) {
			labelPath.setText("No FTP connection");
			return;
		}
		try {
			if (!changed) {
				labelPath.setText("Cannot open folder: " + client.getReplyString().trim());
				return;
			}
			String folder = client.printWorkingDirectory();
			files.clear();
			for (FTPFile file : client.listFiles()) {
				if (file != null && !file.getName().equals(".") && !file.getName().equals(UP))
					files.add(file);
			}
			Collections.sort(files, new Comparator<FTPFile>() {
				public int compare(FTPFile f1, FTPFile f2) {
					if (f1.isDirectory() != f2.isDirectory())
						return f1.isDirectory() ? -1 : 1;
					return f1.getName().compareToIgnoreCase(f2.getName());
				}
			});
			listFiles.removeAll();
			listFiles.add(UP);
			for (FTPFile file : files)
				listFiles.add(file.isDirectory() ? file.getName() + "/" : file.getName());
			labelPath.setText(folder == null ? "" : folder);
		} catch (IOException e) {
			labelPath.setText("FTP error: " + e.getMessage());
		}
	}

	/**
	 * @return the selected entry of the folder shown, or null when nothing (or "..") is selected
	 */
	public FTPFile getSelectedFile() {
		int index = listFiles.getSelectionIndex();
		return index > 0 ? files.get(index - 1) : null;
	}
}
