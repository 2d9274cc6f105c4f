/*
 * Eclipse editor that lays out five tabs, each holding a pipeline panel inside a scrolling
 * container, and connects itself to the workbench's part events. createPartControl builds the tabs
 * and then calls addPartListener. That method keeps the part service and the listener in fields so
 * dispose can unregister the same listener later. When a part with this editor's ID is activated
 * and WorkspaceUtils reports an active editor reference for that ID, WorkspaceUtils.updateViews is
 * called for the file explorer and FTP explorer views. Closing or hiding such a part calls
 * hideEditor, whose body is empty.
 */
package com.calvetro.piplinestools.editors;

import com.calvetro.fileExplorerBasic.FileExplorerBasic;
import com.calvetro.piplinestools.views.pipeline.PipelineBlastContainer;
import com.calvetro.piplinestools.views.pipeline.PipelineBlastProcess;
import com.calvetro.piplinestools.views.pipeline.PipelineDatabase;
import com.calvetro.piplinestools.views.pipeline.PipelineHmm2;
import com.calvetro.piplinestools.views.pipeline.PipelineHmmProcess;
import com.calvetro.utils.WorkspaceUtils;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IPartService;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.EditorPart;

/**
 * Editor to show pipeline tools analyses.
 */
public class PipelineGuiEditor extends EditorPart 
{
	/** The ID of this editor. */
	public static final String ID = "com.calvetro.piplinestools.editors.PipelineGuiEditor";
	
	/** Help text for 'expect' parameter */
	public static final String EXPECT_HELP =  
			"Examples of valid expect cutoff values are:<ul>" +
			"<li>10</li>" +
			"<li>1.5</li>" +
			"<li>0.0001</li>"+
			"<li>1e-20</li><ul>";
	
	/** Part service the part listener is registered with. */
	private IPartService partService;
	
	/** Part listener registered by this editor. */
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
		// The workbench calls init before createPartControl. The name shown on the editor tab
		// comes from the input's getName, which is "Pipeline" for a PipelineGuiEditorInput.
		setSite(site);
		setInput(input);
		setPartName(input.getName());
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.part.EditorPart#isDirty()
	 */
	public boolean isDirty() 
	{
		// Never dirty, so the workbench never prompts to save; doSave and doSaveAs are empty to
		// match.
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
		// FillLayout makes the single tab folder fill the whole editor area.
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new FillLayout());
		
		TabFolder tabFolder = new TabFolder(composite, SWT.NONE);
		
		// databases
		TabItem tabDatabases = new TabItem(tabFolder, SWT.NONE);
		// Every tab follows the same steps: a scrolled container becomes the tab's control, the
		// panel is built inside it with 500 passed to its constructor, and the panel is sized once
		// to its preferred size.
		ScrolledComposite sc1 = new ScrolledComposite(tabFolder, SWT.V_SCROLL | SWT.H_SCROLL);
		tabDatabases.setText("Format databases");
		PipelineDatabase compositePipelineDatabase = new PipelineDatabase(sc1, SWT.NONE, 500);
		// Expand mode is not turned on for the scrolled container, so its content keeps the size
		// set here. Without this call the panel would stay at zero size and show nothing. When the
		// editor is smaller than this size, scroll bars appear.
		compositePipelineDatabase.setSize(compositePipelineDatabase.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		sc1.setContent(compositePipelineDatabase);
		tabDatabases.setControl(sc1);
		
		// blast analyses
		TabItem tabBlast = new TabItem(tabFolder, SWT.NONE);
		ScrolledComposite sc2 = new ScrolledComposite(tabFolder, SWT.V_SCROLL | SWT.H_SCROLL);
		tabBlast.setText("BLAST analyses");
		PipelineBlastContainer pipelineBlastComposite = new PipelineBlastContainer(sc2, SWT.NONE, 500);
		pipelineBlastComposite.setSize(pipelineBlastComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		sc2.setContent(pipelineBlastComposite);
		tabBlast.setControl(sc2);
		
		// HMM analyses
		TabItem tabHmm = new TabItem(tabFolder, SWT.NONE);
		ScrolledComposite sc3 = new ScrolledComposite(tabFolder, SWT.V_SCROLL | SWT.H_SCROLL);
		tabHmm.setText("HMM analyses");
		PipelineHmm2 pipelineHmmComposite = new PipelineHmm2(sc3, SWT.NONE, 500);
		pipelineHmmComposite.setSize(pipelineHmmComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		sc3.setContent(pipelineHmmComposite);
		tabHmm.setControl(sc3);
		
		// blast process
		TabItem tabBlastAnalyses = new TabItem(tabFolder, SWT.NONE);
		ScrolledComposite sc4 = new ScrolledComposite(tabFolder, SWT.V_SCROLL | SWT.H_SCROLL);
		tabBlastAnalyses.setText("Process BLAST outputs");
		PipelineBlastProcess pipelineAnalysisComposite = new PipelineBlastProcess(sc4, SWT.NONE, 500);
		pipelineAnalysisComposite.setSize(pipelineAnalysisComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		sc4.setContent(pipelineAnalysisComposite);
		tabBlastAnalyses.setControl(sc4);
		
		// hmm process
		TabItem tabHmmAnalyses = new TabItem(tabFolder, SWT.NONE);
		ScrolledComposite sc5 = new ScrolledComposite(tabFolder, SWT.V_SCROLL | SWT.H_SCROLL);
		tabHmmAnalyses.setText("Process HMM outputs");
		PipelineHmmProcess pipelineHmmAnalysis = new PipelineHmmProcess(sc5, SWT.NONE, 500);
		pipelineHmmAnalysis.setSize(pipelineHmmAnalysis.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		sc5.setContent(pipelineHmmAnalysis);
		tabHmmAnalyses.setControl(sc5);
		
		// Registered only after all tabs exist. The fields this call sets are what dispose uses to
		// remove the listener.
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
		// Both fields stay null if createPartControl never ran, and in that case there is nothing
		// to remove.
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
		// The service is taken from the window that is active when the editor is created, and that
		// same object is kept for removal in dispose.
		IPartService ip = (IPartService)PlatformUI.getWorkbench().getActiveWorkbenchWindow().getService(IPartService.class);
		partService = ip;
		// Assigning inside the call keeps a reference to the anonymous listener, so dispose
		// removes exactly the instance that was added.
		ip.addPartListener(partListener = new IPartListener2()
		{
			public void partActivated(IWorkbenchPartReference partRef)
			{
				// The listener receives events for every part in the window, so each handler
				// filters by this editor's ID. Any editor with this ID matches, not only this
				// instance.
				if ( partRef != null && partRef.getId().equals(PipelineGuiEditor.ID) )
				{
					// The views are refreshed only when WorkspaceUtils also finds an active editor
					// reference for this ID.
					if ( WorkspaceUtils.getActiveEditorReference(PipelineGuiEditor.ID) != null )
					{
						activateEditor();
					}
				}
			}
			
			public void partBroughtToTop(IWorkbenchPartReference partRef) {}

			public void partClosed(IWorkbenchPartReference partRef)
			{
				// Closing and hiding both go to hideEditor, which has an empty body, so neither
				// event changes anything.
				if ( partRef != null && partRef.getId().equals(PipelineGuiEditor.ID) )
				{
					hideEditor();
				}
			}
			
			public void partDeactivated(IWorkbenchPartReference partRef) {}

			public void partHidden(IWorkbenchPartReference partRef)
			{
				if ( partRef != null && partRef.getId().equals(PipelineGuiEditor.ID) )
				{
					hideEditor();
				}
			}
			
			public void partInputChanged(IWorkbenchPartReference partRef) {}

			public void partOpened(IWorkbenchPartReference partRef) {}

			public void partVisible(IWorkbenchPartReference partRef) {}
		});
	}
	
	/**
	 * Activates this editor.
	 */
	private void activateEditor()
	{
		// The same two view IDs are passed each time a part with this editor's ID becomes active.
		WorkspaceUtils.updateViews(new String[] {FileExplorerBasic.ID, "com.calvetro.servercommons.views.FTPExplorer2"});
	}
	
	/**
	 * Hides this editor.
	 */
	private void hideEditor()
	{
	}
}
