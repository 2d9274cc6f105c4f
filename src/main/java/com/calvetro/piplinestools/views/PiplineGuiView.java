/*
 * Eclipse view that hosts a single TabFolderLoader and swaps its content on demand: each public
 * Show method passes fully qualified composite class names, and optionally tab titles plus a
 * hide-tab-names flag, to the loader, then retitles the view part. The loader is created in
 * createPartControl, so every Show method relies on that callback having run first. After building
 * the content, the view registers a part listener with the active window's part service; the
 * listener refreshes two explorer views when this view is activated. The view keeps the service
 * and listener so dispose can unregister that same listener instance.
 */
package com.calvetro.piplinestools.views;

import com.calvetro.pipelinestools.iworkflow.IWorkflowManagerComposite;
import com.calvetro.pipelinestools.utils.PipelineProcessQuery;
import com.calvetro.pipelinestools.utils.ProcessQuery;
import com.calvetro.preprocessing.views.TabFolderLoader;
import com.calvetro.servercommons.fileexplorer.FileExplorer;
import com.calvetro.utils.WorkspaceUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IPartService;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

public class PiplineGuiView extends ViewPart {
	/**
	 * The part listener compares every part reference against this id, so it reacts only to this
	 * view's own events, and the same id is passed to WorkspaceUtils when looking up an active
	 * editor reference.
	 */
	public static final String ID = "com.calvetro.piplinestools.views.PiplineGuiView";

	/**
	 * HTML fragment listing sample expect cutoff values in plain, decimal and exponent notation,
	 * for a help area that renders markup.
	 */
	public static final String EXPECT_HELP = "Examples of valid expect cutoff values are:"
			+ "<ul><li>10</li><li>1.5</li><li>0.0001</li><li>1e-20</li><ul>";

	/**
	 * Private and handed out only through getProcessQuery.
	 */
	private ProcessQuery processQuery;
	/**
	 * Private and handed out only through getPipelineProcessQuery.
	 */
	private PipelineProcessQuery pipelineProcessQuery;

	IWorkflowManagerComposite workflowManager;

	boolean is_Validated = false;
	/**
	 * Every tool load goes through this loader, and setSelectedTabIndex is called on it directly,
	 * so it must exist before any Show method runs.
	 */
	private TabFolderLoader tabFolderLoader;
	/**
	 * Kept together with partListener so dispose can remove the exact listener that
	 * addPartListener registered.
	 */
	private IPartService partService;
	private IPartListener2 partListener;

	/**
	 * The constructor.
	 */
	public PiplineGuiView() {
	}

	/**
	 * This is a callback that will allow us to create the viewer and initialize
	 * it.
	 */
	public void createPartControl(Composite parent) {
		// The loader fills the view's parent and uses a one-column grid, so whatever tools it
		// loads stack in a single column that grows with the view.
		tabFolderLoader = new TabFolderLoader(parent, SWT.NONE);
		tabFolderLoader.setLayout(new GridLayout(1, false));
		tabFolderLoader.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// Until a Show method is called, the view shows this placeholder page, loaded through the
		// single-argument overload with no tab titles.
		loadPipelineTool(new String[] { "com.calvetro.piplinestools.views.pipeline.PipelineEmptyPage" });

		// Registered after the content exists, so an activation event arriving right away finds
		// the loader already built.
		addPartListener();
	}

	@Override
	public void setFocus() {

	}

	@Override
	public void dispose() {
		// Both fields are set only inside addPartListener; if createPartControl never ran, they
		// stay null and removal is skipped instead of throwing.
		if (partService != null && partListener != null)
			partService.removePartListener(partListener);
		super.dispose();
	}

	public PipelineProcessQuery getPipelineProcessQuery() {
		return pipelineProcessQuery;
	}

	private void addPartListener() {
		// The service is taken from the workbench window that is active when the view is created,
		// and the result is cast from the generic getService return type.
		partService = (IPartService) PlatformUI.getWorkbench().getActiveWorkbenchWindow()
				.getService(IPartService.class);
		// The assignment inside the argument keeps the anonymous listener in a field, because
		// removePartListener needs the same instance later.
		partService.addPartListener(partListener = new IPartListener2() {

			@Override
			public void partActivated(IWorkbenchPartReference partRef) {
				// The part service reports events for every part in the window, so the null check
				// and the id comparison narrow handling to this view.
				if (partRef != null && partRef.getId().equals(ID)) {
					// The explorers are refreshed only when WorkspaceUtils finds an active editor
					// reference for this view's id; otherwise activation does nothing.
					if (WorkspaceUtils.getActiveEditorReference(ID) != null)
						activateEditor();
				}
			}

			@Override
			public void partBroughtToTop(IWorkbenchPartReference partRef) {
			}

			@Override
			public void partClosed(IWorkbenchPartReference partRef) {
				// Closing and hiding both route to hideEditor, whose body is empty, so apart from
				// the id check these events have no effect.
				if (partRef != null && partRef.getId().equals(ID))
					hideEditor();
			}

			@Override
			public void partDeactivated(IWorkbenchPartReference partRef) {

			}

			@Override
			public void partHidden(IWorkbenchPartReference partRef) {
				if (partRef != null && partRef.getId().equals(ID))
					hideEditor();
			}

			@Override
			public void partInputChanged(IWorkbenchPartReference partRef) {

			}

			@Override
			public void partOpened(IWorkbenchPartReference partRef) {

			}

			@Override
			public void partVisible(IWorkbenchPartReference partRef) {

			}

		});
	}

	private void activateEditor() {
		// Asks WorkspaceUtils to update two views named by id, the file explorer taken from
		// FileExplorer.ID and an FTP explorer given as a literal id.
		WorkspaceUtils.updateViews(new String[] { FileExplorer.ID, "com.calvetro.servercommons.views.FTPExplorer2" });
	}

	private void hideEditor() {
	}

	public ProcessQuery getProcessQuery() {
		return processQuery;
	}

	/**
	 * Loads three BLAST tools as separate tabs; toolClassNames and toolNames are paired by index,
	 * so PipelineDatabase gets the title Format database. Passing false keeps the tab titles
	 * visible.
	 */
	public void ShowPrivateBlastAnalysis() {
		loadPipelineTool(new String[] { "com.calvetro.piplinestools.views.pipeline.PipelineDatabase",
				"com.calvetro.piplinestools.views.pipeline.PipelineBlast",
				"com.calvetro.piplinestools.views.pipeline.PipelineBlastProcess" },
				new String[] { "Format database", "Run BLAST", "Process results" }, false);
		this.setPartName("BLAST");
	}

	/**
	 * Produces exactly the same three-tab BLAST layout and part name as ShowPrivateBlastAnalysis.
	 */
	public void ShowProcessBlastOutput() {
		loadPipelineTool(new String[] { "com.calvetro.piplinestools.views.pipeline.PipelineDatabase",
				"com.calvetro.piplinestools.views.pipeline.PipelineBlast",
				"com.calvetro.piplinestools.views.pipeline.PipelineBlastProcess" },
				new String[] { "Format database", "Run BLAST", "Process results" }, false);
		this.setPartName("BLAST");
	}

	/**
	 * Same three-tab BLAST layout and part name as the two methods above.
	 */
	public void ShowFormatDatabaseBlast() {
		loadPipelineTool(new String[] { "com.calvetro.piplinestools.views.pipeline.PipelineDatabase",
				"com.calvetro.piplinestools.views.pipeline.PipelineBlast",
				"com.calvetro.piplinestools.views.pipeline.PipelineBlastProcess" },
				new String[] { "Format database", "Run BLAST", "Process results" }, false);
		this.setPartName("BLAST");
	}

	/**
	 * Loads one tool with tab names hidden, then selects index 1 in the loader; how that index
	 * maps to a tab is decided inside TabFolderLoader.
	 */
	public void ShowBlastPipelineStepBStep() {
		loadPipelineTool(new String[] { "com.calvetro.piplinestools.views.pipeline.PipelineBlast" },
				new String[] { "Run BLAST" }, true);
		this.setPartName("BLAST");
		tabFolderLoader.setSelectedTabIndex(1);
	}

	/**
	 * Same pattern as ShowBlastPipelineStepBStep: one tool, hidden tab names, then index 1
	 * selected in the loader.
	 */
	public void ShowBlastCompile() {
		loadPipelineTool(new String[] { "com.calvetro.piplinestools.views.pipeline.PipelineDatabase" },
				new String[] { "Compile BLAST database" }, true);
		this.setPartName("BLAST: compile database");
		tabFolderLoader.setSelectedTabIndex(1);
	}

	/**
	 * Same pattern as ShowBlastCompile, using the HMM editor composite under the title Compile HMM
	 * database.
	 */
	public void ShowHmmCompile() {
		loadPipelineTool(new String[] { "com.calvetro.piplinestools.views.pipeline.HmmEditorComposite" },
				new String[] { "Compile HMM database" }, true);
		this.setPartName("HMM: compile database");
		tabFolderLoader.setSelectedTabIndex(1);
	}

	public void ShowBlastPipelineRunWorkflow() {
		// Uses the single-argument overload, so no tab titles are given for the workflow
		// composite.
		loadPipelineTool(new String[] { "com.calvetro.pipelines.blastworkflow.views.BlastWorkflowComposite" });
		this.setPartName("BLAST Workflow");
	}

	/**
	 * Two tabs: the run page is listed first and the build page second, so titles pair as Run
	 * HMMer and HMMer build.
	 */
	public void ShowHMMAnalysis() {
		loadPipelineTool(new String[] { "com.calvetro.piplinestools.views.pipeline.PipelineHmm2",
				"com.calvetro.piplinestools.views.pipeline.HmmEditorComposite" },
				new String[] { "Run HMMer", "HMMer build" }, false);
		this.setPartName("HMMer");
	}

	/**
	 * Same two-tab layout and part name as ShowHMMAnalysis.
	 */
	public void ShowHMMProcessOutput() {
		loadPipelineTool(new String[] { "com.calvetro.piplinestools.views.pipeline.PipelineHmm2",
				"com.calvetro.piplinestools.views.pipeline.HmmEditorComposite" },
				new String[] { "Run HMMer", "HMMer build" }, false);
		this.setPartName("HMMer");
	}

	/**
	 * Unlike ShowHMMAnalysis, the build page comes first here and a third processing tab is added,
	 * so tab order follows the order of this array.
	 */
	public void ShowFormatDatabaseHMM() {
		loadPipelineTool(new String[] { "com.calvetro.piplinestools.views.pipeline.HmmEditorComposite",
				"com.calvetro.piplinestools.views.pipeline.PipelineHmm2",
				"com.calvetro.piplinestools.views.pipeline.PipelineHmmProcess" },
				new String[] { "HMMer build", "Run HMMer", "Process HMMer results" }, false);
		this.setPartName("HMMer");
	}

	/**
	 * One tool, but hideTabNames is false, so its single tab title stays visible, unlike the
	 * compile methods.
	 */
	public void ShowHMMStepBStepPipeline() {
		loadPipelineTool(new String[] { "com.calvetro.piplinestools.views.pipeline.PipelineHmm2" },
				new String[] { "Run HMMer" }, false);
		this.setPartName("HMMer");
	}

	public void ShowHMMPipelineRunWorkflow() {
		loadPipelineTool(new String[] { "com.calvetro.pipelinetools.hmmworkflow.views.HMMWorkflowComposite" });
		this.setPartName("HMMer Workflow");
	}

	/**
	 * Empty body: calling it leaves both the loaded tools and the part name as they were.
	 */
	public void ShowInterProScan() {

	}

	public void ShowInterProParse() {
		loadPipelineTool(
				new String[] { "com.calvetro.piplinestools.views.pipeline.PipelineInterproCompositeForm2Local",
						"com.calvetro.piplinestools.views.pipeline.PipelineInterproParseCompositeForm2Local" },
				new String[] { "Run InterProScan", "Parse InterProScan results" }, false);
		this.setPartName("InterProScan");
	}

	public void ShowInterProScanPipeline() {
		loadPipelineTool(
				new String[] { "com.calvetro.piplinestools.views.pipeline.PipelineInterproCompositeForm2Local",
						"com.calvetro.piplinestools.views.pipeline.PipelineInterproParseCompositeForm2Local" },
				new String[] { "Run InterProScan", "Parse InterProScan results" }, false);
		this.setPartName("InterProScan");
	}

	public void ShowFastqMidCleaner() {
		// The trailing comma in the array initializer is legal Java and adds no element, so the
		// loader receives exactly one class name.
		loadPipelineTool(new String[] { "com.calvetro.preprocessing.views.demultiplex.FastqMidCleanerComposite", });
		this.setPartName("FastqMidCleaner");
	}

	public void ShowFastqc() {
		loadPipelineTool(new String[] { "com.calvetro.preprocessing.views.quality.FastqcComposite", });
		this.setPartName("FastQC");
	}

	public void ShowPrinseq() {
		loadPipelineTool(new String[] { "com.calvetro.preprocessing.views.processing.PrinseqLiteComposite", });
		this.setPartName("Prinseq");
	}

	/**
	 * Three Augustus tabs, titled Hints, Training and Prediction by index, with titles shown.
	 */
	public void ShowAugustusPipeline() {
		loadPipelineTool(
				new String[] { "com.calvetro.piplinestools.views.pipeline.PipelineAugustusCompositeHints",
						"com.calvetro.piplinestools.views.pipeline.PipelineAugustusCompositeTraining",
						"com.calvetro.piplinestools.views.pipeline.PipelineAugustusCompositePrediction" },
				new String[] { "Hints", "Training", "Prediction" }, false);
		this.setPartName("Augustus");
	}

	public void ShowPreprocessingCutadapt() {
		loadPipelineTool(new String[] { "com.calvetro.preprocessing.views.processing.CutadaptComposite", });
		this.setPartName("CUTADAPT");
	}

	public void ShowPreprocessingFTKFastaClippingHistogram() {
		loadPipelineTool(new String[] {
				"com.calvetro.preprocessing.views.processing.fastxtoolkit.FastxtoolkitFastaClippingHistogramComposite" });
		this.setPartName("FASTX Toolkit - FASTA clipping histogram");
	}

	public void ShowPreprocessingFTKFastaFormatter() {
		loadPipelineTool(new String[] {
				"com.calvetro.preprocessing.views.processing.fastxtoolkit.FastxtoolkitFastaFormatterComposite" });
		this.setPartName("FASTX Toolkit - FASTA formatter");
	}

	public void ShowPreprocessingFTKFastaNucleotidesChanger() {
		loadPipelineTool(new String[] {
				"com.calvetro.preprocessing.views.processing.fastxtoolkit.FastxtoolkitFastaNucleotidesChangerComposite" });
		this.setPartName("FASTX Toolkit - FASTA nucleotides changer");
	}

	public void ShowPreprocessingFTKFastqQualityChart() {
		loadPipelineTool(new String[] {
				"com.calvetro.preprocessing.views.processing.fastxtoolkit.FastxtoolkitFastqQualityChartComposite" });
		this.setPartName("FASTX Toolkit - FASTQ quality chart");
	}

	public void ShowPreprocessingFTKFastqQualityfilter() {
		loadPipelineTool(new String[] {
				"com.calvetro.preprocessing.views.processing.fastxtoolkit.FastxtoolkitFastqQualityFilterComposite" });
		this.setPartName("FASTX Toolkit - FASTQ quality filter");
	}

	public void ShowPreprocessingFTKFastqToFasta() {
		loadPipelineTool(new String[] {
				"com.calvetro.preprocessing.views.processing.fastxtoolkit.FastxtoolkitFastqToFastaComposite" });
		this.setPartName("FASTX Toolkit - FASTQ to FASTA");
	}

	public void ShowPreprocessingFTKFastxArtifactsFilter() {
		loadPipelineTool(new String[] {
				"com.calvetro.preprocessing.views.processing.fastxtoolkit.FastxtoolkitFastxArtifactsFilterComposite" });
		this.setPartName("FASTX Toolkit - FASTX artifacts filter");
	}

	public void ShowPreprocessingFTKFastxBarcodeSplitter() {
		loadPipelineTool(new String[] {
				"com.calvetro.preprocessing.views.processing.fastxtoolkit.FastxtoolkitFastxBarcodeSplitterComposite" });
		this.setPartName("FASTX Toolkit - FASTX barcode splitter");
	}

	public void ShowPreprocessingFTKFastxClipper() {
		loadPipelineTool(new String[] {
				"com.calvetro.preprocessing.views.processing.fastxtoolkit.FastxtoolkitFastxClipperComposite" });
		this.setPartName("FASTX Toolkit - FASTX clipper");
	}

	public void ShowPreprocessingFTKFastxCollapser() {
		loadPipelineTool(new String[] {
				"com.calvetro.preprocessing.views.processing.fastxtoolkit.FastxtoolkitFastxCollapserComposite" });
		this.setPartName("FASTX Toolkit - FASTX collapser");
	}

	public void ShowPreprocessingFTKFastxNucleotideDistribution() {
		loadPipelineTool(new String[] {
				"com.calvetro.preprocessing.views.processing.fastxtoolkit.FastxtoolkitFastxNucleotideDistributionComposite" });
		this.setPartName("FASTX Toolkit - FASTX nucleotide distribution");
	}

	public void ShowPreprocessingFTKFastxRenamer() {
		loadPipelineTool(new String[] {
				"com.calvetro.preprocessing.views.processing.fastxtoolkit.FastxtoolkitFastxRenamerComposite" });
		this.setPartName("FASTX Toolkit - FASTX renamer");
	}

	public void ShowPreprocessingFTKFastxReverseComplement() {
		loadPipelineTool(new String[] {
				"com.calvetro.preprocessing.views.processing.fastxtoolkit.FastxtoolkitFastxReverseComplementComposite" });
		this.setPartName("FASTX Toolkit - FASTX reverse complement");
	}

	public void ShowPreprocessingFTKFastxStatistics() {
		loadPipelineTool(new String[] {
				"com.calvetro.preprocessing.views.processing.fastxtoolkit.FastxtoolkitFastxStatisticsComposite" });
		// The part name is set from this literal exactly as written.
		this.setPartName("FASTX Toolkit - FASTX statics");
	}

	public void ShowPreprocessingFTKFastxTrimmer() {
		loadPipelineTool(new String[] {
				"com.calvetro.preprocessing.views.processing.fastxtoolkit.FastxtoolkitFastxTrimmerComposite" });
		this.setPartName("FASTX Toolkit - FASTX trimmer");
	}

	public void ShowAssemblyOases() {
		loadPipelineTool(new String[] { "com.calvetro.assembly.views.OasesComposite2", });
		this.setPartName("Oases");
	}

	public void ShowAssemblySpades() {
		loadPipelineTool(new String[] { "com.calvetro.assembly.views.SpadesComposite", });
		this.setPartName("SPAdes");
	}

	public void ShowAssemblyVelvet() {
		loadPipelineTool(new String[] { "com.calvetro.assembly.views.VelvetComposite", });
		this.setPartName("Velvet");
	}

	public void ShowAssemblySoapDeNovo() {
		loadPipelineTool(new String[] { "com.calvetro.assembly.views.SoapDeNovoComposite", });
		this.setPartName("SOAPdenovo");
	}

	public void ShowAssemblySoapDeNovoTrans() {
		loadPipelineTool(new String[] { "com.calvetro.assembly.views.SoapDeNovoTransComposite", });
		this.setPartName("SOAPdenovo-Trans");
	}

	public void ShowInputConfiguration() {
		// Loads the input configuration composite with no tab titles, like the other single-tool
		// pages.
		loadPipelineTool(new String[] { "com.calvetro.config.views.ConfigComposite" });
		this.setPartName("Input data configuration");
	}

	public void ShowAssemblyCanu() {
		loadPipelineTool(new String[] { "com.calvetro.assembly.views.CanuComposite" });
		this.setPartName("CANU");
	}

	public void ShowGapCloser() {
		loadPipelineTool(new String[] { "com.calvetro.gapFilling.views.GapCloserComposite" });
		this.setPartName("GapCloser");
	}

	public void ShowScaffoldingBesst() {
		loadPipelineTool(new String[] { "com.calvetro.scaffolding.views.BESSTComposite" });
		this.setPartName("BESST");
	}

	public void ShowScaffoldingOperaLongReads() {
		loadPipelineTool(new String[] { "com.calvetro.scaffolding.views.OPERALongReadsComposite" });
		this.setPartName("OPERA-LG long reads");
	}

	/**
	 * Any exception from loadTool is printed and swallowed, so the calling Show method still goes
	 * on to set the part name, and callers never see the failure.
	 */
	private void loadPipelineTool(String[] toolClassNames) {

		try {
			tabFolderLoader.loadTool(toolClassNames);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * toolClassNames and toolNames are passed through as parallel arrays matched by index;
	 * exceptions are printed and swallowed just as in the single-argument overload.
	 */
	private void loadPipelineTool(String[] toolClassNames, String[] toolNames, boolean hideTabNames) {
		try {
			tabFolderLoader.loadTool(toolClassNames, toolNames, hideTabNames);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void ShowFastqCsvTrimmer() {
		// As with the other single-entry arrays, the trailing comma adds no element.
		loadPipelineTool(new String[] { "com.calvetro.preprocessing.views.processing.FastqCsvTrimmerComposite", });
		this.setPartName("FastqCSVTrimmer");
	}

	public void ShowFastqCollapser() {
		loadPipelineTool(new String[] { "com.calvetro.preprocessing.views.processing.FastqCollapserComposite", });
		this.setPartName("FASTQ Collapser");
	}

	public void ShowFastqIntersect() {
		loadPipelineTool(new String[] { "com.calvetro.preprocessing.views.processing.FastqIntersectComposite", });
		this.setPartName("FASTQ Intersect");
	}

	public void ShowTrimmomatic() {
		loadPipelineTool(new String[] { "com.calvetro.preprocessing.views.processing.TrimmomaticComposite", });
		this.setPartName("Trimmomatic");
	}

	public void ShowPlatanus() {
		loadPipelineTool(new String[] { "com.calvetro.preprocessing.views.processing.PlatanusComposite", });
		this.setPartName("Platanus");
	}

	public void ShowCorrectTrimPacbio() {
		// Last of the single-tool pages, loaded through the single-argument overload and renamed
		// with the literal shown.
		loadPipelineTool(new String[] { "com.calvetro.preprocessing.views.processing.TrimPacBioComposite", });
		this.setPartName("Correct and trim PacBio reads");
	}

}
