package com.calvetro.utils;

import java.io.IOException;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

import com.calvetro.servercommons.fileexplorer.FileExplorer;
import com.calvetro.servercommons.views.FTPExplorer2;

/**
 * Helpers for the workbench: finding, showing and refreshing views.
 */
public class WorkspaceUtils {

	private static IWorkbenchPage getActivePage() {
		if (!PlatformUI.isWorkbenchRunning())
			return null;
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if (window == null && PlatformUI.getWorkbench().getWorkbenchWindowCount() > 0)
			window = PlatformUI.getWorkbench().getWorkbenchWindows()[0];
		return window == null ? null : window.getActivePage();
	}

	/**
	 * Returns the open view with this id, or null when it is not open.
	 */
	public static IViewPart findView(String viewId) {
		IWorkbenchPage page = getActivePage();
		return page == null ? null : page.findView(viewId);
	}

	/**
	 * Opens (or brings to the front) the view with this id.
	 */
	public static void showView(String viewId) throws PartInitException {
		getActivePage().showView(viewId);
	}

	/**
	 * Returns the active part's reference when that part has this id, else null.
	 */
	public static IWorkbenchPartReference getActiveEditorReference(String id) {
		IWorkbenchPage page = getActivePage();
		IWorkbenchPartReference reference = page == null ? null : page.getActivePartReference();
		return reference != null && id.equals(reference.getId()) ? reference : null;
	}

	/**
	 * Refreshes the open explorer views among these ids: the FTP explorer lists its folder again and
	 * the file explorers re-read their workspace.
	 */
	public static void updateViews(String[] viewIds) {
		for (String viewId : viewIds) {
			IViewPart view = findView(viewId);
			try {
				if (view instanceof FTPExplorer2)
					((FTPExplorer2) view).updateFTPList();
				else if (view instanceof FileExplorer)
					((FileExplorer) view).refresh();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The shell of the workbench window, or the active shell outside the workbench.
	 */
	public static Shell getShell() {
		if (PlatformUI.isWorkbenchRunning() && PlatformUI.getWorkbench().getActiveWorkbenchWindow() != null)
			return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		return Display.getDefault().getActiveShell();
	}
}
