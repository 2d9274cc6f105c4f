package com.calvetro.commons.model;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Text;

import com.calvetro.utils.PreferenceManager;

/**
 * Makes a Text or a List a drop target for paths. A Text gets the first dropped path (through
 * setText, so its modify listeners run); a List gets every dropped path. Paths come from the FTP
 * explorer (text "ftp:/abs/path|ftp:/abs/path", FTP-root-absolute paths) or, for source
 * 1 (3-argument constructor), from the local file explorer (local absolute paths).
 * <p>
 * Drop type 6 (a folder of compiled BLAST databases) and 7 (a folder of HMM databases) on a List
 * list the dropped folder over FTP and add one entry per database instead of the folder.
 */
public class DropManager {

	private static final int SOURCE_LOCAL = 1;
	private static final int SOURCE_FTP = 2;

	private static final int BLAST_DATABASE_FOLDER = 6;
	private static final int HMM_DATABASE_FOLDER = 7;

	private Control control;
	private int source;
	private int dropType;
	private String host;
	private String port;
	private String user;
	private String password;

	/**
	 * Accepts paths dropped from the FTP explorer.
	 * 
	 * @param control - a Text or a List
	 * @param dropType - the kind of entry (6 and 7 are database folders, see the class comment)
	 * @param host, port, user, password - the FTP account used to list database folders
	 */
	public DropManager(Control control, int dropType, String host, String port, String user, String password) {
		this(control, SOURCE_FTP, dropType, host, port, user, password);
	}

	/**
	 * @param control - a Text or a List
	 * @param source - 1 for local files (file explorer), 2 for the FTP explorer
	 * @param dropType - the kind of entry (6 and 7 are database folders, see the class comment);
	 *            the FTP account comes from the preferences
	 */
	public DropManager(Control control, int source, int dropType) {
		this(control, source, dropType, PreferenceManager.getInstance().get("ssh_host", ""), "21",
				PreferenceManager.getInstance().get("ssh_user", ""),
				PreferenceManager.getInstance().get("ssh_password", ""));
	}

	private DropManager(Control control, int source, int dropType, String host, String port, String user, String password) {
		this.control = control;
		this.source = source;
		this.dropType = dropType;
		this.host = host;
		this.port = port;
		this.user = user;
		this.password = password;
		createDropTarget();
	}

	private Transfer transfer() {
		return source == SOURCE_LOCAL ? FileTransfer.getInstance() : TextTransfer.getInstance();
	}

	private void createDropTarget() {
		// Every operation is accepted, whatever the source offers; DROP_DEFAULT becomes a copy.
		DropTarget target = new DropTarget(control, DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_LINK | DND.DROP_DEFAULT);
		target.setTransfer(new Transfer[] { transfer() });
		target.addDropListener(new DropTargetAdapter() {
			public void dragEnter(DropTargetEvent event) {
				if (event.detail == DND.DROP_DEFAULT || event.detail == DND.DROP_NONE) {
					if ((event.operations & DND.DROP_COPY) != 0)
						event.detail = DND.DROP_COPY;
					else if ((event.operations & DND.DROP_MOVE) != 0)
						event.detail = DND.DROP_MOVE;
					else if ((event.operations & DND.DROP_LINK) != 0)
						event.detail = DND.DROP_LINK;
				}
			}

			public void dragOperationChanged(DropTargetEvent event) {
				dragEnter(event);
			}

			public void drop(DropTargetEvent event) {
				if (event.data != null)
					addPaths(toPaths(event.data));
			}
		});
	}

	/**
	 * The dropped paths: the local paths as given, or the FTP explorer's entries without "ftp:".
	 */
	private java.util.List<String> toPaths(Object data) {
		java.util.List<String> paths = new ArrayList<String>();
		if (data instanceof String[]) {
			for (String path : (String[]) data)
				paths.add(path);
		} else {
			for (String entry : data.toString().split("\\|")) {
				entry = entry.trim();
				if (entry.startsWith("ftp:"))
					entry = entry.substring("ftp:".length());
				if (!entry.isEmpty())
					paths.add(entry);
			}
		}
		return paths;
	}

	private void addPaths(final java.util.List<String> paths) {
		if (paths.isEmpty() || control.isDisposed())
			return;
		if (control instanceof Text) {
			((Text) control).setText(paths.get(0));
		} else if (control instanceof List) {
			if (source == SOURCE_FTP && (dropType == BLAST_DATABASE_FOLDER || dropType == HMM_DATABASE_FOLDER)) {
				// Listed after the drop has finished, so that a slow server or an error dialog
				// does not hold the drag and drop.
				control.getDisplay().asyncExec(new Runnable() {
					public void run() {
						addDatabases(paths);
					}
				});
			} else {
				for (String path : paths)
					((List) control).add(path);
			}
		}
	}

	private void addDatabases(final java.util.List<String> folders) {
		if (control.isDisposed())
			return;
		final java.util.List<String> databases = new ArrayList<String>();
		final IOException[] error = new IOException[1];
		BusyIndicator.showWhile(control.getDisplay(), new Runnable() {
			public void run() {
				try {
					FTPClient client = FTPManager.getClient(host, Integer.parseInt(port.trim()), user, password);
					try {
						for (String folder : folders)
							databases.addAll(listDatabases(client, folder));
					} finally {
						client.disconnect();
					}
				} catch (IOException e) {
					error[0] = e;
				} catch (NumberFormatException e) {
					error[0] = new IOException("Invalid FTP port: " + port);
				}
			}
		});
		if (error[0] != null) {
			MessageDialog.openError(control.getShell(), "FTP connection",
					"Cannot list the database folder on " + host + ":\n" + error[0].getMessage());
			return;
		}
		if (databases.isEmpty()) {
			MessageDialog.openWarning(control.getShell(), "Database folder",
					"No " + (dropType == BLAST_DATABASE_FOLDER ? "BLAST" : "HMM") + " database found in " + folders);
			return;
		}
		for (String database : databases)
			((List) control).add(database);
	}

	/**
	 * The database entries of a dropped folder, as "<folder>/<database>" FTP paths, sorted.
	 * <ul>
	 * <li>BLAST (6): a compiled database is the prefix of its files (nr.phr, nr.pin, nr.psq or
	 * nr.00.pin..., nr.pal), which is what "blastall -d" takes and what the panels use as the
	 * database name (FilenameUtils.getName(item)). So each name with an index or alias extension
	 * (.pin, .nin, .pal, .nal; volume number ".NN" dropped) gives the entry "<folder>/nr".</li>
	 * <li>HMM (7): hmmscan/hmmsearch/hmmpfam take the HMM file itself ("-d .../pfam.hmm"; hmmscan
	 * finds the pressed pfam.hmm.h3f/.h3i/.h3m/.h3p next to it). So each file named *.hmm, and each
	 * file X that has a pressed X.h3m beside it, gives the entry "<folder>/X".</li>
	 * </ul>
	 * A dropped file instead of a folder is treated as the only file of its folder.
	 */
	private java.util.List<String> listDatabases(FTPClient client, String path) throws IOException {
		String folder = path;
		Set<String> names = new TreeSet<String>();
		if (client.changeWorkingDirectory(path)) {
			for (FTPFile file : client.listFiles()) {
				if (file != null && !file.isDirectory())
					names.add(file.getName());
			}
		} else {
			int slash = path.lastIndexOf('/');
			folder = slash < 0 ? "" : path.substring(0, slash);
			names.add(path.substring(slash + 1));
		}
		Set<String> databases = new TreeSet<String>();
		for (String name : names) {
			if (dropType == BLAST_DATABASE_FOLDER) {
				String lower = name.toLowerCase();
				if (lower.endsWith(".pin") || lower.endsWith(".nin") || lower.endsWith(".pal") || lower.endsWith(".nal"))
					databases.add(name.substring(0, name.length() - 4).replaceAll("\\.\\d+$", ""));
			} else if (name.toLowerCase().endsWith(".hmm") || names.contains(name + ".h3m")) {
				databases.add(name);
			}
		}
		java.util.List<String> entries = new ArrayList<String>();
		for (String database : databases)
			entries.add((folder + "/" + database).replaceAll("/{2,}", "/"));
		return entries;
	}
}
