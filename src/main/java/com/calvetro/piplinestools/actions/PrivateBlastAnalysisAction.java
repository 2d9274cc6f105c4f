package com.calvetro.piplinestools.actions;

import com.calvetro.piplinestools.views.PiplineGuiView;
import com.calvetro.utils.WorkspaceUtils;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.actions.ActionFactory;

/**
 * The action for showing pipeline tools window.
 */
public class PrivateBlastAnalysisAction extends Action implements ActionFactory.IWorkbenchAction
{
	/** The title of the action. */
	public final static String TITLE = "Private Blast Analysis";
	
	/** The constructor. */
	public PrivateBlastAnalysisAction() 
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
	 * shows the private blast analysis panel on it.
	 */
	public void run() 
	{
		// The view is looked up by this literal ID; if that ID does not match the registered view,
		// every run becomes a silent no-op.
		IViewPart view = WorkspaceUtils.findView("com.calvetro.piplinestools.views.PiplineGuiView");
		if (view != null) 
		{
			// Assumes whatever is registered under this ID is a PiplineGuiView; any other type
			// would throw ClassCastException here.
			PiplineGuiView fexp = (PiplineGuiView)view;
			fexp.ShowPrivateBlastAnalysis();
		}
	}
}
