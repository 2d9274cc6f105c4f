package com.calvetro.piplinestools.actions;

import com.calvetro.piplinestools.views.PiplineGuiView;
import com.calvetro.utils.WorkspaceUtils;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.actions.ActionFactory;

/**
 * Menu action that shows the FASTQ CSV trimmer panel; its menu text and tooltip are both TITLE.
 */
public class FastqCsvTrimmerAction extends Action implements ActionFactory.IWorkbenchAction
{
	/** The title of the action. */
	public final static String TITLE = "FastqCSVTrimmer";
	
	/** The constructor. */
	public FastqCsvTrimmerAction() 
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
	 * shows the FASTQ CSV trimmer panel on it.
	 */
	public void run() 
	{
		IViewPart view = WorkspaceUtils.findView("com.calvetro.piplinestools.views.PiplineGuiView");
		// If the pipeline view is not open, the lookup gives null and the action does nothing,
		// with no message.
		if (view != null) 
		{
			PiplineGuiView fexp = (PiplineGuiView)view;
			fexp.ShowFastqCsvTrimmer();
		}
	}
}
