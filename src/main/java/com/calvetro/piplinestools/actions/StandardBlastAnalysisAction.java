package com.calvetro.piplinestools.actions;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.actions.ActionFactory;

/**
 * Selecting this action has no effect because run has an empty body, unlike the sibling actions
 * that open a panel.
 */
public class StandardBlastAnalysisAction extends Action implements ActionFactory.IWorkbenchAction
{
	/** The title of the action. */
	public final static String TITLE = "Standard Blast Analysis";
	
	/** The constructor. */
	public StandardBlastAnalysisAction() 
	{
		this.setText(TITLE);
		this.setToolTipText(TITLE);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.actions.ActionFactory.IWorkbenchAction#dispose()
	 */
	public void dispose()
	{
	   // do nothing
	}

	/**
	 * Runs the action. Does nothing.
	 */
	public void run() 
	{
	}
}
