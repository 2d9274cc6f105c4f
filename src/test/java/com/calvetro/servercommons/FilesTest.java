/*
 * Exercises file handling against the server's home through the FTP explorer and the panels' drop
 * targets. A test cannot perform SWT drag-and-drop, so the helpers build the drag and drop events
 * by reflection, call the listeners directly, then run pending UI events. Drag data is 'ftp:'
 * paths joined by '|', the same text the drop tests feed to the panels' fields. The last test puts
 * a wrong password in the shared preferences and restores it afterwards.
 */
package com.calvetro.servercommons;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

import com.calvetro.piplinestools.views.pipeline.PipelineBlast;
import com.calvetro.preprocessing.views.quality.FastqcComposite;
import com.calvetro.servercommons.jobs.ftp.FTPUploadRunnable;
import com.calvetro.servercommons.views.FTPExplorer2;
import com.calvetro.testsupport.PanelTestSupport;
import com.calvetro.utils.PreferenceManager;

/**
 * The file jobs: browsing the home and uploading in the FTP explorer, dragging its entries, and
 * dropping remote paths into the panels' fields.
 */
public class FilesTest extends PanelTestSupport {

	@Test
	public void theExplorerBrowsesTheHomeAndDragsTheSelectedEntries() throws Exception {
		clean("browse");
		new File(HOME, "browse/sub").mkdirs();
		Files.writeString(new File(HOME, "browse/f.txt").toPath(), "x");
		FTPExplorer2 explorer = openFtpExplorer();
		assertTrue(names(explorer).contains("browse"), names(explorer).toString());

		enter(explorer, "browse");
		// The FTP view is rooted at the home, so HOME/browse is /browse.
		assertEquals("/browse", explorer.getFtpClient().printWorkingDirectory());
		assertEquals(Arrays.asList("sub", "f.txt"), names(explorer));

		Table table = table(explorer);
		table.selectAll();
		// SWT stores a control's DragSource under DRAG_SOURCE_KEY; its first listener is called
		// directly to get the data a real drag would carry.
		DragSourceEvent event = dndEvent(DragSourceEvent.class, (DragSource) table.getData(DND.DRAG_SOURCE_KEY));
		((DragSource) table.getData(DND.DRAG_SOURCE_KEY)).getDragListeners()[0].dragSetData(event);
		// Each selected entry becomes 'ftp:' plus its path, joined by '|'.
		assertEquals("ftp:/browse/sub|ftp:/browse/f.txt", event.data);
	}

	@Test
	public void localFilesDroppedOnTheExplorerReachTheFolderShown() throws Exception {
		clean("upload");
		new File(HOME, "upload").mkdirs();
		File local = File.createTempFile("reads", ".fq");
		Files.writeString(local.toPath(), "@r1\nACGT\n+\nIIII\n");
		FTPExplorer2 explorer = openFtpExplorer();
		enter(explorer, "upload");

		// What the explorer's drop handler does with the dropped files.
		new ProgressMonitorDialog(shell).run(false, true,
				new FTPUploadRunnable(explorer, new File[] { local }, (String) readField(explorer, "currentFolder")));
		assertEquals("@r1\nACGT\n+\nIIII\n", serverFile("upload/" + local.getName()));
		// The listing is refreshed after the upload, so the test polls instead of checking once.
		waitFor("the explorer to list the upload", () -> names(explorer).contains(local.getName()));
		local.delete();
	}

	@Test
	public void droppedFilesAndFolderReachTheScript() throws Exception {
		clean("dropped");
		FastqcComposite panel = panel(FastqcComposite.class);
		org.eclipse.swt.widgets.List inputs = (org.eclipse.swt.widgets.List) readField(panel, "listInputComposite");
		Text output = (Text) readField(panel, "textOutput");
		drop(inputs, "ftp:/data/r1.fq|ftp:/data/r2.fq");
		drop(output, "ftp:/dropped");
		// The 'ftp:' prefixes are stripped and each path becomes a list item; the text field takes
		// the single folder path.
		assertArrayEquals(new String[] { "/data/r1.fq", "/data/r2.fq" }, inputs.getItems());
		assertEquals("/dropped", output.getText());

		run(panel);
		String script = serverFile("dropped/.fastqc_command");
		// Each input becomes an entry of the script's files array, with the home prepended.
		assertTrue(script.contains("files[0]=\"" + HOME + "/data/r1.fq\"\nfiles[1]=\"" + HOME + "/data/r2.fq\"\n"), script);
		assertTrue(script.contains("--outdir " + HOME + "/dropped/"), script);
	}

	@Test
	public void aDroppedBlastDatabaseFolderGivesItsDatabase() throws Exception {
		writeBlastDatabase();
		clean("blastout");
		PipelineBlast panel = panel(PipelineBlast.class);
		Object input = readField(panel, "inputComposite");
		org.eclipse.swt.widgets.List databases = (org.eclipse.swt.widgets.List) readField(input, "listBlastDatabase");
		drop(databases, "ftp:/blastdb");
		// The entry is added after the folder is listed over FTP, so the test waits for it.
		waitFor("the database entry", () -> databases.getItemCount() > 0);
		// The three nr.* files give a single entry, the folder path plus their shared base name.
		assertArrayEquals(new String[] { "/blastdb/nr" }, databases.getItems());

		databases.select(0);
		fill(input, "listBlastQuery", "/data/query.fa");
		fill(input, "textOutput", "/blastout");
		run(panel);
		String script = serverFile("blastout/.blast_command");
		assertTrue(script.contains(" -d " + HOME + "/blastdb/nr "), script);
	}

	@Test
	public void aWrongFtpPasswordGivesAnErrorInsteadOfAHang() throws Exception {
		writeBlastDatabase();
		// The preferences are shared by every test, so the finally block restores the password.
		PreferenceManager.getInstance().put("ssh_password", "wrong");
		try {
			FTPExplorer2 explorer = openFtpExplorer();
			// The explorer shows the failure in its path label instead of a listing.
			assertTrue(((Label) readField(explorer, "labelPath")).getText().startsWith("FTP connection failed"));

			PipelineBlast panel = panel(PipelineBlast.class);
			org.eclipse.swt.widgets.List databases = (org.eclipse.swt.widgets.List) readField(
					readField(panel, "inputComposite"), "listBlastDatabase");
			drop(databases, "ftp:/blastdb");
			// The error dialog comes from a later UI event, so the test waits for it before
			// checking.
			waitFor("the error dialog", () -> !dialogs.isEmpty());
			assertDialog("Cannot list the database folder");
			assertEquals(0, databases.getItemCount());
		} finally {
			PreferenceManager.getInstance().put("ssh_password", PASSWORD);
		}
	}

	private static void writeBlastDatabase() throws Exception {
		clean("blastdb");
		new File(HOME, "blastdb").mkdirs();
		for (String name : new String[] { "nr.phr", "nr.pin", "nr.psq" })
			Files.writeString(new File(HOME, "blastdb/" + name).toPath(), "db");
	}

	private static Table table(FTPExplorer2 explorer) {
		return ((TableViewer) readField(explorer, "viewer")).getTable();
	}

	private static List<String> names(FTPExplorer2 explorer) {
		return Arrays.stream(table(explorer).getItems()).map(item -> item.getText(0)).toList();
	}

	/** Double-clicks the explorer's entry with this name. */
	private void enter(FTPExplorer2 explorer, String name) {
		Table table = table(explorer);
		// indexOf gives -1 for an unknown name, and getItem then throws.
		TableItem item = table.getItem(names(explorer).indexOf(name));
		table.setSelection(item);
		Event event = new Event();
		event.item = item;
		// DefaultSelection is the event SWT sends for a double-click on a table item; flush then
		// runs what it triggers.
		table.notifyListeners(SWT.DefaultSelection, event);
		flush();
	}

	/** Drops the FTP explorer's drag text on the control, as SWT does for a drop of text. */
	private void drop(Control control, String data) throws Exception {
		DropTarget target = (DropTarget) control.getData(DND.DROP_TARGET_KEY);
		DropTargetEvent event = dndEvent(DropTargetEvent.class, target);
		// The first TextTransfer type marks the data as text for the drop listeners.
		event.currentDataType = TextTransfer.getInstance().getSupportedTypes()[0];
		event.operations = DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_LINK;
		event.detail = DND.DROP_COPY;
		event.data = data;
		for (var listener : target.getDropListeners())
			listener.drop(event);
		flush();
	}

	/** A DND event, built from SWT's package-private DNDEvent as SWT builds it. */
	private static <T> T dndEvent(Class<T> type, org.eclipse.swt.widgets.Widget widget) throws Exception {
		// DNDEvent is package-private, so its constructor is made accessible by reflection.
		Class<?> dndEvent = Class.forName("org.eclipse.swt.dnd.DNDEvent");
		Constructor<?> constructor = dndEvent.getDeclaredConstructor();
		constructor.setAccessible(true);
		Event event = (Event) constructor.newInstance();
		// Widget and display are set here because the public event constructors copy them from the
		// DNDEvent.
		event.widget = widget;
		event.display = widget.getDisplay();
		// Both DragSourceEvent and DropTargetEvent have a public constructor taking a DNDEvent.
		return type.getConstructor(dndEvent).newInstance(event);
	}
}
