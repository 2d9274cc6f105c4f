package com.calvetro.servercommons;

import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

import com.calvetro.servercommons.fileexplorer.FileExplorer;
import com.calvetro.servercommons.views.FTPExplorer2;
import com.calvetro.utils.WorkspaceUtils;

/**
 * Base window advisor of the server-side applications: sets the window up and opens the FTP
 * explorer and the local file explorer, which the tool panels use without checking for them.
 */
public class ServerCommonsApplicationWorkbenchWindowAdvisor extends WorkbenchWindowAdvisor {

	public ServerCommonsApplicationWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
		super(configurer);
	}

	public void preWindowOpen() {
		getWindowConfigurer().setInitialSize(new Point(1280, 860));
	}

	public void postWindowOpen() {
		try {
			WorkspaceUtils.showView(FileExplorer.ID);
			WorkspaceUtils.showView(FTPExplorer2.ID);
		} catch (PartInitException e) {
			e.printStackTrace();
		}
	}
}
