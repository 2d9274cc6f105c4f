/*
 * Shows the user's home folder as a tree that the TreeViewer expands on demand, and lets the
 * selection be dragged out as absolute local paths. The viewer's input is a File.
 * FileContentProvider turns each folder into its visible children, with folders before files and
 * each group ordered by name ignoring case. Drag data is built when the drop target asks for it,
 * from the selection at that moment. refresh reads the folders again and does nothing once the
 * control is disposed.
 */
package com.calvetro.servercommons.fileexplorer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

/**
 * The local file explorer: a tree of the local workspace folder (the user's home). Selected files and folders can be dragged (as
 * local files) onto the FTP explorer, which uploads them, or onto fields that take local paths.
 */
public class FileExplorer extends ViewPart {

	/**
	 * The window advisor opens this view by this ID.
	 */
	public static final String ID = "com.calvetro.servercommons.fileexplorer.FileExplorer";

	private TreeViewer viewer;

	@Override
	public void createPartControl(Composite parent) {
		// SWT.MULTI lets several entries be selected, so one drag can carry several paths.
		viewer = new TreeViewer(parent, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		viewer.setContentProvider(new FileContentProvider());
		viewer.setLabelProvider(new LabelProvider() {
			public String getText(Object element) {
				return ((File) element).getName();
			}

			public Image getImage(Object element) {
				if (!PlatformUI.isWorkbenchRunning())
					return null;
				return PlatformUI.getWorkbench().getSharedImages().getImage(
						((File) element).isDirectory() ? ISharedImages.IMG_OBJ_FOLDER : ISharedImages.IMG_OBJ_FILE);
			}
		});

		// The drag offers copy, move and link, and the target picks one; nothing here deletes the
		// source after a move.
		DragSource dragSource = new DragSource(viewer.getControl(), DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_LINK);
		dragSource.setTransfer(new Transfer[] { FileTransfer.getInstance() });
		dragSource.addDragListener(new DragSourceAdapter() {
			public void dragStart(DragSourceEvent event) {
				// An empty selection cancels the drag, so no empty path list is offered.
				event.doit = !viewer.getSelection().isEmpty();
			}

			public void dragSetData(DragSourceEvent event) {
				List<String> paths = new ArrayList<String>();
				for (Object element : ((IStructuredSelection) viewer.getSelection()).toList())
					paths.add(((File) element).getAbsolutePath());
				// FileTransfer takes a String[] of absolute paths; e.g. selecting a.txt and docs
				// in /home/u gives {"/home/u/a.txt", "/home/u/docs"}.
				event.data = paths.toArray(new String[paths.size()]);
			}
		});

		setContentDescription(getWorkspace().getAbsolutePath());
		viewer.setInput(getWorkspace());
	}

	/**
	 * @return the local workspace folder shown by this view
	 */
	public File getWorkspace() {
		// A new File is built on each call, so the header and the tree input both come from the
		// user.home property.
		return new File(System.getProperty("user.home"));
	}

	/**
	 * Reads the workspace folder again.
	 */
	public void refresh() {
		// The guard lets callers refresh before the view is created or after it is closed without
		// an error.
		if (viewer != null && !viewer.getControl().isDisposed())
			viewer.refresh();
	}

	@Override
	public void setFocus() {
		viewer.getControl().setFocus();
	}

	/**
	 * Children of a folder: hidden entries left out, folders first, then by name.
	 */
	private static class FileContentProvider implements ITreeContentProvider {

		/**
		 * The input is not shown as a node of its own: the top level lists the home folder's
		 * children directly.
		 */
		public Object[] getElements(Object input) {
			return getChildren(input);
		}

		public Object[] getChildren(Object parent) {
			File[] children = ((File) parent).listFiles();
			// listFiles gives null for a folder that cannot be read; an empty array shows it as
			// empty instead of failing.
			if (children == null)
				return new Object[0];
			List<File> visible = new ArrayList<File>();
			for (File child : children) {
				if (!child.isHidden())
					visible.add(child);
			}
			File[] sorted = visible.toArray(new File[visible.size()]);
			Arrays.sort(sorted, new Comparator<File>() {
				public int compare(File f1, File f2) {
					// Example: "src", "Docs", "b.txt", "A.txt" sort to Docs, src, A.txt, b.txt.
					if (f1.isDirectory() != f2.isDirectory())
						return f1.isDirectory() ? -1 : 1;
					return f1.getName().compareToIgnoreCase(f2.getName());
				}
			});
			return sorted;
		}

		public Object getParent(Object element) {
			return ((File) element).getParentFile();
		}

		public boolean hasChildren(Object element) {
			// Each folder reports children, even an empty or unreadable one, so it gets an expand
			// arrow that may open to nothing.
			return ((File) element).isDirectory();
		}

		public void dispose() {
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}
	}
}
