package com.calvetro.piplinestools.actions;

import com.calvetro.piplinestools.views.PiplineGuiView;
import com.calvetro.utils.WorkspaceUtils;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.actions.ActionFactory;

/**
 * Menu action that shows the HMMer panel, whose third tab processes the results; its menu text and tooltip are both TITLE.
 */
public class ProcessHmmOutputAction extends Action implements ActionFactory.IWorkbenchAction
{
	/** The title of the action. */
	public final static String TITLE = "Process HMMer Output";
	
	/** The constructor. */
	public ProcessHmmOutputAction() 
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
	 * Runs the action. Looks for the pipeline view and when it is found 
	 * shows the HMMer panel on it; its third tab processes the results.
	 */
	public void run() 
	{
		IViewPart view = WorkspaceUtils.findView("com.calvetro.piplinestools.views.PiplineGuiView");
		// If the pipeline view is not open, the lookup gives null and the action does nothing,
		// with no message.
		if (view != null) 
		{
			PiplineGuiView fexp = (PiplineGuiView)view;
			fexp.ShowFormatDatabaseHMM();
		}
	}
}
