/*
 * Browses the remote home through one FTP connection that the view owns and shares with
 * FTPUploadRunnable through getFtpClient. Each change of folder changes the client's working
 * directory and then calls updateFTPList, which reads that directory back into currentFolder. This
 * keeps the label, the table and the dragged paths in line with the server. getFtpClient tests the
 * link with a NOOP and reconnects from the preferences when needed, going back to currentFolder
 * once a listing has happened. Local files dropped on the table are uploaded into currentFolder
 * under a progress dialog.
 */
package com.calvetro.servercommons.views;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

import com.calvetro.commons.model.FTPManager;
import com.calvetro.servercommons.jobs.ftp.FTPUploadRunnable;
import com.calvetro.utils.PreferenceManager;

/**
 * The FTP viewer: browses the user's remote home on the pipeline server (ssh_host, port 21, with
 * ssh_user and ssh_password). The working directory of its FTP client is always the folder shown.
 * Selected entries are dragged as text "ftp:/abs/path|ftp:/abs/path" (FTP-root-absolute paths);
 * local files dropped on it are uploaded into the folder shown.
 */
public class FTPExplorer2 extends ViewPart {

	/**
	 * The window advisor opens this view by this ID.
	 */
	public static final String ID = "com.calvetro.servercommons.views.FTPExplorer2";

	/**
	 * connect replaces this on each reconnect, so callers take it from getFtpClient each time
	 * instead of keeping a reference.
	 */
	private FTPClient ftpClient;
	/** The folder shown, also the client's working directory once listed; "/" before the first listing. */
	private String currentFolder = "/";
	/** Whether currentFolder has been set by a listing. */
	private boolean folderListed;

	/**
	 * Shows the folder or the last error; updateFTPList uses its text as the exception message
	 * when there is no connection.
	 */
	private Label labelPath;
	private TableViewer viewer;

	@Override
	public void createPartControl(Composite parent) {
		// Three columns: the path label fills the first, Up and Refresh follow, and the table
		// spans all three below them.
		parent.setLayout(new GridLayout(3, false));

		labelPath = new Label(parent, SWT.NONE);
		labelPath.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		Button buttonUp = new Button(parent, SWT.PUSH);
		buttonUp.setText("Up");
		buttonUp.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// changeFolder maps ".." to changeToParentDirectory instead of sending it as a
				// folder name.
				changeFolder("..");
			}
		});

		Button buttonRefresh = new Button(parent, SWT.PUSH);
		buttonRefresh.setText("Refresh");
		buttonRefresh.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				try {
					updateFTPList();
				} catch (IOException ex) {
					// the error is already shown in the path label
				}
			}
		});

		// SWT.MULTI allows several entries to be dragged at once.
		viewer = new TableViewer(parent, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		Table table = viewer.getTable();
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
		table.setHeaderVisible(true);
		TableColumn column = new TableColumn(table, SWT.LEFT);
		column.setText("Name");
		column.setWidth(220);
		column = new TableColumn(table, SWT.RIGHT);
		column.setText("Size");
		column.setWidth(90);
		// The input is a List of FTPFile, which ArrayContentProvider accepts as well as arrays.
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		viewer.setLabelProvider(new FTPFileLabelProvider());
		// Folders first, then by name.
		viewer.setComparator(new ViewerComparator() {
			public int category(Object element) {
				return ((FTPFile) element).isDirectory() ? 0 : 1;
			}

			public int compare(Viewer v, Object e1, Object e2) {
				// Example: folder "zeta" against file "Alpha" gives 0 - 1 = -1, so zeta comes
				// first; files "b" and "A" fall back to names ignoring case, so A comes first.
				int c = category(e1) - category(e2);
				return c != 0 ? c : ((FTPFile) e1).getName().compareToIgnoreCase(((FTPFile) e2).getName());
			}
		});
		viewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				FTPFile file = (FTPFile) ((IStructuredSelection) event.getSelection()).getFirstElement();
				// Files are ignored; a folder is entered by its name relative to the folder shown.
				if (file != null && file.isDirectory())
					changeFolder(file.getName());
			}
		});

		DragSource dragSource = new DragSource(table, DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_LINK);
		dragSource.setTransfer(new Transfer[] { TextTransfer.getInstance() });
		dragSource.addDragListener(new DragSourceAdapter() {
			public void dragStart(DragSourceEvent event) {
				// An empty selection cancels the drag.
				event.doit = !viewer.getSelection().isEmpty();
			}

			public void dragSetData(DragSourceEvent event) {
				StringBuilder data = new StringBuilder();
				for (Iterator<?> it = getSelectedFiles().iterator(); it.hasNext();) {
					FTPFile file = (FTPFile) it.next();
					if (data.length() > 0)
						data.append("|");
					// Paths start from currentFolder, and runs of slashes are collapsed. In the
					// root, "/" + "/" + "x" gives "ftp:/x"; two entries in /data give
					// "ftp:/data/a|ftp:/data/b".
					data.append("ftp:" + (currentFolder + "/" + file.getName()).replaceAll("/{2,}", "/"));
				}
				event.data = data.toString();
			}
		});

		// DROP_DEFAULT is accepted so that a plain drag with no modifier key can be turned into a
		// copy in dragEnter.
		DropTarget dropTarget = new DropTarget(table, DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_LINK | DND.DROP_DEFAULT);
		dropTarget.setTransfer(new Transfer[] { FileTransfer.getInstance() });
		dropTarget.addDropListener(new DropTargetAdapter() {
			public void dragEnter(DropTargetEvent event) {
				// A default drop becomes a copy when the source allows one, else no drop; an
				// operation the user picked is kept.
				if (event.detail == DND.DROP_DEFAULT)
					event.detail = (event.operations & DND.DROP_COPY) != 0 ? DND.DROP_COPY : DND.DROP_NONE;
			}

			public void dragOperationChanged(DropTargetEvent event) {
				// Pressing or releasing a modifier key during the drag resets the operation, so
				// the same rule runs again.
				dragEnter(event);
			}

			public void drop(DropTargetEvent event) {
				// FileTransfer delivers the local paths as a String[]; any other data is ignored.
				if (event.data instanceof String[])
					upload((String[]) event.data);
			}
		});

		try {
			updateFTPList();
		} catch (IOException e) {
			// the error is already shown in the path label
		}
	}

	/**
	 * Uploads local files into the folder shown; the upload refreshes the list when done.
	 */
	private void upload(String[] paths) {
		File[] files = new File[paths.length];
		for (int i = 0; i < paths.length; i++)
			files[i] = new File(paths[i]);
		try {
			// With fork false the upload runs in the UI thread, and it can be cancelled. The
			// target is currentFolder at drop time, and the runnable refreshes the list itself
			// when it ends.
			new ProgressMonitorDialog(getSite().getShell()).run(false, true, new FTPUploadRunnable(this, files, currentFolder));
		} catch (InvocationTargetException e) {
			// The message is the text FTPUploadRunnable gave when it wrapped its IOException.
			MessageDialog.openError(getSite().getShell(), "Upload", "Error: " + e.getMessage());
		} catch (InterruptedException e) {
			// Upload cancelled by the user
		}
	}

	private void changeFolder(String folder) {
		try {
			FTPClient client = getFtpClient();
			// With no client there is nothing to change; a failed connect has already written its
			// reason to the label.
			if (client == null)
				return;
			boolean changed = folder.equals("..") ? client.changeToParentDirectory() : client.changeWorkingDirectory(folder);
			// On failure the table and currentFolder keep the old folder, because only a listing
			// updates them.
			if (!changed)
				labelPath.setText("Cannot open " + folder + ": " + client.getReplyString().trim());
			else
				updateFTPList();
		} catch (IOException e) {
			labelPath.setText("FTP error: " + e.getMessage());
		}
	}

	/**
	 * Returns the view's FTP client, reconnecting it (back into the folder shown) when the
	 * connection was dropped. Null when the view could never connect.
	 */
	public FTPClient getFtpClient() {
		// sendNoOp checks that the server still answers, not only that the socket is open; a false
		// reply or an IOException leads to a reconnect.
		if (ftpClient != null && ftpClient.isConnected()) {
			try {
				if (ftpClient.sendNoOp())
					return ftpClient;
			} catch (IOException e) {
				// the connection is gone: reconnect below
			}
		}
		try {
			connect();
		} catch (IOException e) {
			// The label is null before createPartControl and disposed after the view closes; both
			// cases are skipped.
			if (labelPath != null && !labelPath.isDisposed())
				labelPath.setText("FTP connection failed: " + e.getMessage());
		}
		// After a failed connect this can be the old, disconnected client, or null if none was
		// ever made, so callers check isConnected.
		return ftpClient;
	}

	private void connect() throws IOException {
		// An old session that is still open is closed first, so a reconnect does not leave two
		// sessions.
		if (ftpClient != null && ftpClient.isConnected()) {
			try {
				ftpClient.disconnect();
			} catch (IOException e) {
				// already closed
			}
		}
		PreferenceManager preferences = PreferenceManager.getInstance();
		String host = preferences.get("ssh_host", "");
		// This is checked before any network call, so a missing server gives a readable message.
		if (host.isEmpty())
			throw new IOException("no server set (Preferences -> Pipeline connection settings)");
		// The port is fixed at 21; the account comes from the same keys as the Pipeline connection
		// settings page.
		ftpClient = FTPManager.getClient(host, 21, preferences.get("ssh_user", ""), preferences.get("ssh_password", ""));
		// Before the first listing currentFolder is only "/" and is not sent, so a first
		// connection stays in the folder the login lands in.
		if (folderListed)
			ftpClient.changeWorkingDirectory(currentFolder);
	}

	/**
	 * @return the selected entries (FTPFile elements, names relative to the folder shown)
	 */
	public IStructuredSelection getSelectedFiles() {
		// The entries are FTPFile objects from the last listing, and their names carry no folder
		// part.
		return (IStructuredSelection) viewer.getSelection();
	}

	/**
	 * Lists the client's working directory again and shows it, reconnecting first if the
	 * connection was dropped.
	 */
	public void updateFTPList() throws IOException {
		// This may reconnect, which puts the client back into currentFolder before listing.
		FTPClient client = getFtpClient();
		if (client == null || !client.isConnected())
			throw new IOException(labelPath.getText());
		try {
			String folder = client.printWorkingDirectory();
			// A null working directory means the server refused PWD; its reply becomes the error
			// text.
			if (folder == null)
				throw new IOException(client.getReplyString().trim());
			FTPFile[] files = client.listFiles();
			List<FTPFile> entries = new ArrayList<FTPFile>();
			for (FTPFile file : files) {
				if (file != null && !file.getName().equals(".") && !file.getName().equals(".."))
					entries.add(file);
			}
			// Set only after both PWD and LIST succeed, so a failed listing leaves currentFolder
			// and the table unchanged.
			currentFolder = folder;
			folderListed = true;
			labelPath.setText(folder);
			viewer.setInput(entries);
		} catch (IOException e) {
			labelPath.setText("FTP error: " + e.getMessage());
			// Rethrown after the label is set, so callers can stop; the Refresh button only
			// swallows it.
			throw e;
		}
	}

	@Override
	public void setFocus() {
		viewer.getControl().setFocus();
	}

	@Override
	public void dispose() {
		// The view's connection is closed when the view closes; an error while closing is ignored.
		if (ftpClient != null && ftpClient.isConnected()) {
			try {
				ftpClient.disconnect();
			} catch (IOException e) {
				// closing anyway
			}
		}
		super.dispose();
	}

	private static class FTPFileLabelProvider extends LabelProvider implements ITableLabelProvider {

		public Image getColumnImage(Object element, int columnIndex) {
			if (columnIndex != 0 || !PlatformUI.isWorkbenchRunning())
				return null;
			return PlatformUI.getWorkbench().getSharedImages().getImage(
					((FTPFile) element).isDirectory() ? ISharedImages.IMG_OBJ_FOLDER : ISharedImages.IMG_OBJ_FILE);
		}

		public String getColumnText(Object element, int columnIndex) {
			FTPFile file = (FTPFile) element;
			if (columnIndex == 0)
				return file.getName();
			// Folders show an empty size, and files show the raw byte count from the listing, e.g.
			// "2048".
			return file.isDirectory() ? "" : Long.toString(file.getSize());
		}
	}
}
