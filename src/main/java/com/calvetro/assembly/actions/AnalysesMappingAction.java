/*
 * Workbench action that only sets its menu text to "Mapping"; its run and dispose bodies are
 * empty.
 */
package com.calvetro.assembly.actions;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.actions.ActionFactory;

public class AnalysesMappingAction extends Action implements ActionFactory.IWorkbenchAction {

	public AnalysesMappingAction() {
		setText("Mapping");
	}
	
	@Override
	public void run() {
	}
	
	@Override
	public void dispose() {
	}
}
