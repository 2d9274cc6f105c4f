package com.calvetro.piplinestools.actions;

import com.calvetro.piplinestools.views.PiplineGuiView;
import com.calvetro.utils.WorkspaceUtils;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.actions.ActionFactory;

/**
 * The action for showing pipeline tools window.
 */
public class ScaffoldingOperaLongReadsAction extends Action implements ActionFactory.IWorkbenchAction
{
	/** The title of the action. */
	public final static String TITLE = "OPERA-LG long reads";
	
	/** The constructor. */
	public ScaffoldingOperaLongReadsAction() 
	{
		// The menu label and tooltip are the same, so the tooltip adds no detail beyond the title.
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
	 * shows the OPERA-LG long reads scaffolding panel on it.
	 */
	public void run() 
	{
		// A null result, meaning the pipeline view is not open, makes the run end quietly without
		// opening the view.
		IViewPart view = WorkspaceUtils.findView("com.calvetro.piplinestools.views.PiplineGuiView");
		if (view != null) 
		{
			PiplineGuiView fexp = (PiplineGuiView)view;
			// Only the view's public method is called; which panel appears depends on
			// ShowScaffoldingOperaLongReads.
			fexp.ShowScaffoldingOperaLongReads();
		}
	}
}
