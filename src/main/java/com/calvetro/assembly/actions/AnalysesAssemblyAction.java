/*
 * Workbench action that only sets its menu text to "Assembly"; its run and dispose bodies are
 * empty.
 */
package com.calvetro.assembly.actions;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.actions.ActionFactory;

public class AnalysesAssemblyAction extends Action implements ActionFactory.IWorkbenchAction {

	public AnalysesAssemblyAction() {
		setText("Assembly");
	}
	
	@Override
	public void run() {
	}
	
	@Override
	public void dispose() {
	}
}
