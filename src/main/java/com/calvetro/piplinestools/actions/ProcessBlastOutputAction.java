package com.calvetro.piplinestools.actions;

import com.calvetro.piplinestools.views.PiplineGuiView;
import com.calvetro.utils.WorkspaceUtils;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.actions.ActionFactory;

/**
 * The action for showing pipeline tools window.
 */
public class ProcessBlastOutputAction extends Action implements ActionFactory.IWorkbenchAction
{
	/** The title of the action. */
	public final static String TITLE = "Process Blast Output";
	
	/** The constructor. */
	public ProcessBlastOutputAction() 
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
	 * shows the process blast output panel on it.
	 */
	public void run() 
	{
		// Same lookup as the other panel actions; a null result means the view is closed, and
		// nothing is shown.
		IViewPart view = WorkspaceUtils.findView("com.calvetro.piplinestools.views.PiplineGuiView");
		if (view != null) 
		{
			// The cast relies on the ID above belonging to PiplineGuiView; a different view class
			// would throw ClassCastException.
			PiplineGuiView fexp = (PiplineGuiView)view;
			fexp.ShowProcessBlastOutput();
		}
	}
}
