/*
 * Fills the workbench menu bar with the pipeline tool menus, then passes the same menu bar to the
 * parent advisor. insertMenus builds a tree of JFace MenuManager nodes: four top-level menus
 * (Preprocessing, DeNovo assembly, Gene prediction, Annotation) each hold submenus whose leaves
 * are newly created action objects. On-screen order follows the order of the add calls, so moving
 * a line reorders the UI. No state is kept between calls: each call builds new managers and new
 * action instances.
 */
package com.calvetro.piplinestools;

import com.calvetro.piplinestools.actions.AssemblyCanuAction;
import com.calvetro.piplinestools.actions.AssemblyOasesAction;
import com.calvetro.piplinestools.actions.AssemblySoapDeNovoAction;
import com.calvetro.piplinestools.actions.AssemblySoapDeNovoTransAction;
import com.calvetro.piplinestools.actions.AssemblySpadesAction;
import com.calvetro.piplinestools.actions.AssemblyVelvetAction;
import com.calvetro.piplinestools.actions.AugustusPipelineRunStepsAction;
import com.calvetro.piplinestools.actions.BlastCompileDatabaseAction;
import com.calvetro.piplinestools.actions.BlastPipelineRunStepsAction;
import com.calvetro.piplinestools.actions.BlastWorkflowAction;
import com.calvetro.piplinestools.actions.CorrectAndTrimPacBioAction;
import com.calvetro.piplinestools.actions.FastqCollapserAction;
import com.calvetro.piplinestools.actions.FastqCsvTrimmerAction;
import com.calvetro.piplinestools.actions.FastqIntersectAction;
import com.calvetro.piplinestools.actions.FastqMidCleanerAction;
import com.calvetro.piplinestools.actions.FastqcAction;
import com.calvetro.piplinestools.actions.GapCloserAction;
import com.calvetro.piplinestools.actions.HMMCompileDatabaseAction;
import com.calvetro.piplinestools.actions.HMMPipelineRunStepsAction;
import com.calvetro.piplinestools.actions.InputConfigurationAction;
import com.calvetro.piplinestools.actions.InterProScanPipelineRunAction;
import com.calvetro.piplinestools.actions.PlatanusAction;
import com.calvetro.piplinestools.actions.PreprocessingCutadaptPipelineRunStepsAction;
import com.calvetro.piplinestools.actions.PreprocessingFTKFastaClippingHistogramAction;
import com.calvetro.piplinestools.actions.PreprocessingFTKFastaFormatterAction;
import com.calvetro.piplinestools.actions.PreprocessingFTKFastaNucleotidesChangerAction;
import com.calvetro.piplinestools.actions.PreprocessingFTKFastqQualityChart;
import com.calvetro.piplinestools.actions.PreprocessingFTKFastqQualityFilter;
import com.calvetro.piplinestools.actions.PreprocessingFTKFastqToFasta;
import com.calvetro.piplinestools.actions.PreprocessingFTKFastxArtifactsFilter;
import com.calvetro.piplinestools.actions.PreprocessingFTKFastxBarcodeSplitter;
import com.calvetro.piplinestools.actions.PreprocessingFTKFastxClipper;
import com.calvetro.piplinestools.actions.PreprocessingFTKFastxCollapser;
import com.calvetro.piplinestools.actions.PreprocessingFTKFastxNucleotideDistribution;
import com.calvetro.piplinestools.actions.PreprocessingFTKFastxRenamer;
import com.calvetro.piplinestools.actions.PreprocessingFTKFastxReverseComplement;
import com.calvetro.piplinestools.actions.PreprocessingFTKFastxStatistics;
import com.calvetro.piplinestools.actions.PreprocessingFTKFastxTrimmer;
import com.calvetro.piplinestools.actions.PrinseqAction;
import com.calvetro.piplinestools.actions.PrivateBlastAnalysisAction;
import com.calvetro.piplinestools.actions.ProcessBlastOutputAction;
import com.calvetro.piplinestools.actions.ProcessHmmOutputAction;
import com.calvetro.piplinestools.actions.ScaffoldingBESSTAction;
import com.calvetro.piplinestools.actions.ScaffoldingOperaLongReadsAction;
import com.calvetro.piplinestools.actions.TrimmomaticAction;
import com.calvetro.servercommons.ServerCommonsApplicationActionBarAdvisor;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.ui.application.IActionBarConfigurer;

/**
 * Builds the pipeline menus of the workbench window and then adds the
 * common server-side menus.
 */
public class ApplicationActionBarAdvisor extends ServerCommonsApplicationActionBarAdvisor {

	/**
	 * Passes the configurer straight to the parent advisor; nothing else is set up here.
	 */
	public ApplicationActionBarAdvisor(IActionBarConfigurer configurer) {
		super(configurer);
	}

	/**
	 * Receives the window's menu bar and builds the pipeline menus in display order. It calls the
	 * parent's insertMenus last, so anything the parent adds comes after these menus.
	 */
	protected void insertMenus(IMenuManager menuBar){
		//Preprocessing
		MenuManager menuPreprocessing = new MenuManager("Preprocessing");
		// Top-level menus go into menuBar in the order Preprocessing, DeNovo assembly, Gene
		// prediction, Annotation, which is their left-to-right order in the bar.
		menuBar.add(menuPreprocessing);

		MenuManager menu = new MenuManager("Quality analyses");
		menu.add(new FastqcAction());
		menuPreprocessing.add(menu);
		
		MenuManager menu1 = new MenuManager("Demultiplex");
		menu1.add(new FastqMidCleanerAction());
		menuPreprocessing.add(menu1);
		
		MenuManager menu2 = new MenuManager("Trimming and cleaning");
		// menu2 is attached to its parent before it is filled, unlike menu and menu1. A JFace
		// MenuManager keeps its child list and builds widgets when shown, so either order gives
		// the same menu.
		menuPreprocessing.add(menu2);
		menu2.add(new PreprocessingCutadaptPipelineRunStepsAction());
		menu2.add(new PrinseqAction());

		MenuManager menuFTK = new MenuManager("FASTXToolkit");	
		// The FASTXToolkit submenu sits inside Trimming and cleaning between Prinseq and
		// Trimmomatic, because it is added to menu2 after PrinseqAction and before
		// TrimmomaticAction.
		menu2.add(menuFTK);
		// Fifteen FASTX Toolkit actions, one menu item each, listed in the order of these calls.
		menuFTK.add(new PreprocessingFTKFastaClippingHistogramAction());
		menuFTK.add(new PreprocessingFTKFastaFormatterAction());
		menuFTK.add(new PreprocessingFTKFastaNucleotidesChangerAction());
		menuFTK.add(new PreprocessingFTKFastqQualityChart());
		menuFTK.add(new PreprocessingFTKFastqQualityFilter());
		menuFTK.add(new PreprocessingFTKFastqToFasta());
		menuFTK.add(new PreprocessingFTKFastxArtifactsFilter());
		menuFTK.add(new PreprocessingFTKFastxBarcodeSplitter());
		menuFTK.add(new PreprocessingFTKFastxClipper());
		menuFTK.add(new PreprocessingFTKFastxCollapser());
		menuFTK.add(new PreprocessingFTKFastxNucleotideDistribution());
		menuFTK.add(new PreprocessingFTKFastxRenamer());
		menuFTK.add(new PreprocessingFTKFastxReverseComplement());
		menuFTK.add(new PreprocessingFTKFastxStatistics());
		menuFTK.add(new PreprocessingFTKFastxTrimmer());

		// These four items follow the FASTXToolkit submenu in Trimming and cleaning, so PacBio
		// correction and Platanus are listed under Preprocessing rather than under DeNovo
		// assembly.
		menu2.add(new TrimmomaticAction());
		menu2.add(new CorrectAndTrimPacBioAction());
		menu2.add(new PlatanusAction());
		menu2.add(new FastqCsvTrimmerAction());

		MenuManager menu3 = new MenuManager("Prepseq");
		menuPreprocessing.add(menu3);
		menu3.add(new FastqCollapserAction());
		menu3.add(new FastqIntersectAction());

		MenuManager menuDenovo = new MenuManager("DeNovo assembly");
		menuBar.add(menuDenovo);
		// InputConfigurationAction is the first entry of DeNovo assembly, above the Assembly, Gap
		// filling and Scaffolding submenus that are added after it.
		menuDenovo.add( new InputConfigurationAction());
		
		MenuManager menuAssembly = new MenuManager("Assembly");
		menuDenovo.add(menuAssembly);
		
		// menu4 is filled before it is added to menuAssembly. Transcriptomes appears above Genomes
		// because it is added first.
		MenuManager menu4 = new MenuManager("Transcriptomes");
		
		menu4.add(new AssemblyOasesAction());
		menu4.add(new AssemblySoapDeNovoTransAction());
		
		menuAssembly.add(menu4);

		MenuManager menu5 = new MenuManager("Genomes");
		menu5.add(new AssemblyVelvetAction());
		menu5.add(new AssemblySoapDeNovoAction());
		menu5.add(new AssemblyCanuAction());
		menu5.add(new AssemblySpadesAction());
		menuAssembly.add(menu5);


		MenuManager menuGapFilling = new MenuManager("Gap filling");
		menuDenovo.add(menuGapFilling);

		// Gap filling and Scaffolding each wrap single-action tool submenus (GapCloser, BESST,
		// Opera), so each of these actions sits two submenus below DeNovo assembly.
		MenuManager menu6 = new MenuManager("GapCloser");
		menu6.add(new GapCloserAction());
		menuGapFilling.add(menu6);

		MenuManager menuScaffolding = new MenuManager("Scaffolding");
		menuDenovo.add(menuScaffolding);

		MenuManager menu7 = new MenuManager("BESST");
		menu7.add(new ScaffoldingBESSTAction());
		menuScaffolding.add(menu7);

		MenuManager menu8 = new MenuManager("Opera");
		menu8.add(new ScaffoldingOperaLongReadsAction());
		menuScaffolding.add(menu8);

		MenuManager menuGenePrediction = new MenuManager("Gene prediction");
		menuBar.add(menuGenePrediction);
		
		// Gene prediction holds only the Augustus submenu, which has one action.
		MenuManager menu9 = new MenuManager("Augustus");
		menu9.add(new AugustusPipelineRunStepsAction());
		menuGenePrediction.add(menu9);

		MenuManager menuAnnotation = new MenuManager("Annotation");
		menuBar.add(menuAnnotation);
		
		// Annotation lists Format databases first, then BLAST, HMM and InterProScan, following the
		// order of the menuAnnotation.add calls.
		MenuManager menu10 = new MenuManager("Format databases");
		menu10.add(new BlastCompileDatabaseAction());
		menu10.add(new HMMCompileDatabaseAction());
		menuAnnotation.add(menu10);
		
		MenuManager menu11 = new MenuManager("BLAST");
		// The BLAST submenu shows these four actions in this order; reordering these lines
		// reorders the menu.
		menu11.add(new BlastPipelineRunStepsAction());
		menu11.add(new PrivateBlastAnalysisAction());
		menu11.add(new ProcessBlastOutputAction());
		menu11.add(new BlastWorkflowAction());
		menuAnnotation.add(menu11);

		MenuManager menu12 = new MenuManager("HMM");
		menu12.add(new HMMPipelineRunStepsAction());
		menu12.add(new ProcessHmmOutputAction());
		menuAnnotation.add(menu12);

		MenuManager menu13 = new MenuManager("InterProScan");
		menu13.add(new InterProScanPipelineRunAction());
		// InterProScan is the last pipeline entry. Right after this, the parent advisor's
		// insertMenus receives the same menuBar, so whatever it contributes follows Annotation.
		menuAnnotation.add(menu13);


		//Preparing common Serverside Actions
		super.insertMenus(menuBar);
	}
	
}
