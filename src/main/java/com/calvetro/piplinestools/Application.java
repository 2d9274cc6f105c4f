/*
 * Blocks in start until the workbench ends and turns its return code into the application exit
 * code; stop may be called separately to close a workbench that is still running.
 */
package com.calvetro.piplinestools;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

/**
 * The entry point of the program: runs the workbench with the pipeline advisors until the last
 * window is closed.
 */
public class Application implements IApplication {

	public Object start(IApplicationContext context) {
		Display display = PlatformUI.createDisplay();
		try {
			int returnCode = PlatformUI.createAndRunWorkbench(display, new ApplicationWorkbenchAdvisor());
			// Any return code other than RETURN_RESTART is reported as a normal exit.
			return returnCode == PlatformUI.RETURN_RESTART ? IApplication.EXIT_RESTART : IApplication.EXIT_OK;
		} finally {
			// Runs even when the workbench throws, so the display never outlives start.
			display.dispose();
		}
	}

	public void stop() {
		if (!PlatformUI.isWorkbenchRunning())
			return;
		final IWorkbench workbench = PlatformUI.getWorkbench();
		final Display display = workbench.getDisplay();
		// syncExec runs the close on the display's UI thread and waits for it to finish, because
		// workbench windows may only be touched from that thread.
		display.syncExec(new Runnable() {
			public void run() {
				// Once the display is disposed, the workbench is not closed.
				if (!display.isDisposed())
					workbench.close();
			}
		});
	}
}
