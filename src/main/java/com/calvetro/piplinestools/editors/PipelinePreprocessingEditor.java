/*
 * Eclipse editor that shows one preprocessing panel stretched over its whole area and listens to
 * workbench part events. createPartControl builds the panel and then calls addPartListener. That
 * method keeps the part service and the listener in fields so dispose can remove that listener.
 * When a part with this editor's ID is activated and WorkspaceUtils reports an active editor
 * reference for it, the file explorer and FTP explorer views are passed to
 * WorkspaceUtils.updateViews, and any exception there is printed and not rethrown. Closing or
 * hiding such a part calls hideEditor, whose body is empty.
 */
package com.calvetro.piplinestools.editors;

import com.calvetro.fileExplorerBasic.FileExplorerBasic;
import com.calvetro.preprocessing.views.PreprocessingComposite;
import com.calvetro.utils.WorkspaceUtils;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IPartService;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.EditorPart;

/**
 * Editor for preprocessing tools.
 */
public class PipelinePreprocessingEditor extends EditorPart 
{
	/** The ID of this editor. */
	public static final String ID = "com.calvetro.piplinestools.editors.PipelinePreprocessingEditor";

	/** The part service the listener was added to. */
	private IPartService partService;

	/** The part listener added by this editor. */
	private IPartListener2 partListener;

	/* (non-Javadoc)
	 * @see org.eclipse.ui.part.EditorPart#doSave(org.eclipse.core.runtime.IProgressMonitor)
	 */
	public void doSave(IProgressMonitor monitor) 
	{
		
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.part.EditorPart#doSaveAs()
	 */
	public void doSaveAs() 
	{
		
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.part.EditorPart#init(org.eclipse.ui.IEditorSite, org.eclipse.ui.IEditorInput)
	 */
	public void init(IEditorSite site, IEditorInput input) throws PartInitException 
	{
		setSite(site);
		setInput(input);
		// The tab title comes from the input's getName, which is "Preprocessing tools" for a
		// PipelinePreprocessingEditorInput.
		setPartName(input.getName());
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.part.EditorPart#isDirty()
	 */
	public boolean isDirty() 
	{
		// Never dirty, so no save prompt appears; the save methods are empty to match.
		return false;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.part.EditorPart#isSaveAsAllowed()
	 */
	public boolean isSaveAsAllowed() 
	{
		return false;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.part.EditorPart#createPartControl(org.eclipse.swt.widgets.Composite)
	 */
	public void createPartControl(Composite parent)
	{
		Composite composite = new Composite(parent, SWT.NONE);
		FormLayout layout = new FormLayout();
		composite.setLayout(layout);
		
		PreprocessingComposite preComposite = new PreprocessingComposite(composite, SWT.NONE);
		FormData layoutData = new FormData();
		// Attaching all four edges to 0% and 100% of the parent with zero offset makes the panel
		// fill the composite and follow it when it is resized.
		layoutData.top = new FormAttachment(0, 0);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.right = new FormAttachment(100, 0);
		layoutData.bottom = new FormAttachment(100, 0);
		preComposite.setLayoutData(layoutData);
		
		// Added last, after the panel exists. The fields it sets are what dispose relies on.
		addPartListener();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.part.EditorPart#setFocus()
	 */
	public void setFocus() 
	{
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.part.WorkbenchPart#dispose()
	 */
	public void dispose()
	{
		// Both fields are null when createPartControl did not run, and then there is nothing to
		// remove.
		if ( partService != null && partListener != null )
		{
			partService.removePartListener(partListener);
		}
		super.dispose();
	}
	
	/**
	 * Adds part listener to Eclipse Workbench.
	 */
	private void addPartListener()
	{
		IPartService ip = (IPartService)PlatformUI.getWorkbench().getActiveWorkbenchWindow().getService(IPartService.class);
		partService = ip;
		// The listener is stored in the field first and registered afterwards, so dispose can
		// always find the instance that was added.
		partListener = new IPartListener2()
		{
			public void partActivated(IWorkbenchPartReference partRef)
			{
				// Events arrive for every part in the window, so only parts with this editor's ID
				// are handled. That includes any editor with the ID, not just this instance.
				if ( partRef != null && partRef.getId().equals(PipelinePreprocessingEditor.ID) )
				{
					if ( WorkspaceUtils.getActiveEditorReference(PipelinePreprocessingEditor.ID) != null )
					{
						try
						{
							// Exceptions from the view update are caught and only their message is
							// printed, so they do not reach the code that fired the part event.
							activateEditor();
						}
						catch(Exception ex)
						{
							System.out.println(ex.getMessage());
						}
					}
				}
			}
			
			public void partBroughtToTop(IWorkbenchPartReference partRef) {}

			public void partClosed(IWorkbenchPartReference partRef)
			{
				// Closing and hiding both call hideEditor, which does nothing.
				if ( partRef != null && partRef.getId().equals(PipelinePreprocessingEditor.ID) )
				{
					hideEditor();
				}
			}
			
			public void partDeactivated(IWorkbenchPartReference partRef) {}

			public void partHidden(IWorkbenchPartReference partRef)
			{
				if ( partRef != null && partRef.getId().equals(PipelinePreprocessingEditor.ID) )
				{
					hideEditor();
				}
			}
			
			public void partInputChanged(IWorkbenchPartReference partRef) {}

			public void partOpened(IWorkbenchPartReference partRef) {}

			public void partVisible(IWorkbenchPartReference partRef) {}
		};
		ip.addPartListener(partListener);
	}
	
	/**
	 * Activates this editor.
	 */
	private void activateEditor()
	{
		// These are the same two view IDs the pipeline editor refreshes when it becomes active.
		WorkspaceUtils.updateViews(new String[] {FileExplorerBasic.ID, "com.calvetro.servercommons.views.FTPExplorer2"});
	}
	
	/**
	 * Hides this editor.
	 */
	private void hideEditor()
	{
	}
}
