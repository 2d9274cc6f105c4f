package com.calvetro.piplinestools.actions;

import com.calvetro.piplinestools.views.PiplineGuiView;
import com.calvetro.utils.WorkspaceUtils;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.actions.ActionFactory;

/**
 * The action for showing pipeline tools window.
 */
public class ScaffoldingBESSTAction extends Action implements ActionFactory.IWorkbenchAction
{
	/** The title of the action. */
	public final static String TITLE = "BESST";
	
	/** The constructor. */
	public ScaffoldingBESSTAction() 
	{
		// The menu shows only "BESST", so the label does not say this is the scaffolding panel.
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
	 * shows the BESST scaffolding panel on it.
	 */
	public void run() 
	{
		// When the pipeline view is closed, this returns null and the BESST panel is not opened;
		// it does not open the view.
		IViewPart view = WorkspaceUtils.findView("com.calvetro.piplinestools.views.PiplineGuiView");
		if (view != null) 
		{
			PiplineGuiView fexp = (PiplineGuiView)view;
			fexp.ShowScaffoldingBesst();
		}
	}
}
