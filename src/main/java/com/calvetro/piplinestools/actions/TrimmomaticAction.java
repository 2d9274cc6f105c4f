package com.calvetro.piplinestools.actions;

import com.calvetro.piplinestools.views.PiplineGuiView;
import com.calvetro.utils.WorkspaceUtils;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.actions.ActionFactory;

/**
 * The action for showing pipeline tools window.
 */
public class TrimmomaticAction extends Action implements ActionFactory.IWorkbenchAction
{
	/** The title of the action. */
	public final static String TITLE = "Trim mate pair reads";
	
	/** The constructor. */
	public TrimmomaticAction() 
	{
		// The menu label is "Trim mate pair reads", not the class name, so search the UI by this
		// title.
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
	 * shows the Trimmomatic panel on it.
	 */
	public void run() 
	{
		// No view means nothing happens; the action neither opens the pipeline view nor reports
		// that it is missing.
		IViewPart view = WorkspaceUtils.findView("com.calvetro.piplinestools.views.PiplineGuiView");
		if (view != null) 
		{
			PiplineGuiView fexp = (PiplineGuiView)view;
			fexp.ShowTrimmomatic();
		}
	}
}
