/*
 * Builds an SWT form that collects assembler options, turns them into one shell command for a
 * Python pipeline script, and submits that command when RUN is pressed. The constructor stacks the
 * groups vertically with a FormLayout, and the create helpers build each group and store its input
 * widgets in fields. Each option widget's listener calls updatePreview, which concatenates
 * updatePreviewOases, updatePreviewFiles and the two -p option builders, reading the loaded
 * ConfigModel and the widget fields at call time. The RUN handler validates the output folder,
 * rebuilds the command and hands it to PipelineExecutor. When a library configuration is loaded,
 * it also uploads a one-library FASTA configuration that names a transcripts.fa path under the
 * output folder.
 */
package com.calvetro.assembly.views;

import com.calvetro.config.views.ConfigInputLoaderComposite;
import com.calvetro.config.views.ConfigLibrary;
import com.calvetro.config.views.ConfigModel;
import com.calvetro.config.views.ConfigUtils;
import com.calvetro.pipelinestools.utils.PipelineExecutor;
import com.calvetro.pipelinestools.utils.PipelineUtils;
import com.calvetro.pipelinestools.utils.ProcessQueryComposite;
import com.calvetro.preprocessing.views.PreprocessingOutputComposite;
import com.calvetro.utils.Constants;
import com.calvetro.utils.StringUtils;

import java.io.IOException;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class OasesComposite2 extends Composite {

	/**
	 * Used as the title of every dialog this composite opens.
	 */
	public static final String TITLE = "Oases";

	
	/**
	 * Points at the text control owned by the PreprocessingOutputComposite built in
	 * createOutputGroup, so reading it always gives the folder the user typed there.
	 */
	private Text textOutput;
	
	/**
	 * Option fields named after the single-letter flags in their labels. The texts are copied
	 * verbatim into --kmin, --kmax, --kstep and --merge, and the two checkboxes add --mergeOnly
	 * and --clean.
	 */
	private Text textOptionOases_m;
	private Text textOptionOases_M;
	private Text textOptionOases_s;
	private Text textOptionOases_g;	
	private Button buttonOptionOases_r;
	private Button buttonOptionOases_c;	
	
	// Velvet standard options
	private Button buttonOption_unused_reads;
	private Button buttonOption_amos_file;
	private Button buttonOption_alignments;
	
	// Velvet advanced options		
	private Text textOption_cov_cutoff;
	private Text textOption_min_pair_count;
	private Text textOption_min_trans_lgth;
	private Text textOption_paired_cutoff;	
	
	private Button buttonOption_merge;
	
	private Text textOption_edge_fraction_cutoff;	
	
	private Button buttonOption_scaffolding;
	private Text textOption_degree_cutoff;
	
	/**
	 * Set only by validate and read by the RUN handler right after validate returns false; null
	 * means the last validation passed.
	 */
	private String errorMessage = null;
	
	/**
	 * Created in createConfigGroup. Its getConfigModel result may be null, and every reader of the
	 * model checks for that before use.
	 */
	private ConfigInputLoaderComposite configLoaderComposite;
	
	
	
	/**
	 * preferredWidth is applied as the fixed width of every stacked section except the RUN button,
	 * so all sections line up in one column.
	 */
	public OasesComposite2(Composite parent, int style, int preferredWidth) {
		super(parent, style);
		
		// Each child below attaches its top to the previous child with a pixel gap and its left to
		// that child's left edge. Inserting a section therefore means re-pointing the next
		// section's attachments at it.
		FormLayout fl = new FormLayout();
		fl.marginHeight = 20;
    	fl.marginWidth = 20;
    	this.setLayout(fl);
    	
    	Label labelIntro = new Label(this, SWT.WRAP);
    	labelIntro.setText("Oases is a de novo transcriptome assembler designed to " +
    			"produce transcripts from short read sequencing technologies, " +
    			"such as Illumina, SOLiD, or 454 in the absence of any genomic assembly.");    	
    	FormData layoutData = new FormData();
    	layoutData.top = new FormAttachment(0,0);
    	layoutData.left = new FormAttachment(0,0);
    	layoutData.width = preferredWidth;
    	labelIntro.setLayoutData(layoutData);
    	
    	// These create helpers also assign the fields that updatePreview and the RUN handler read.
    	// They must run in the constructor before any listener can fire, or those methods would
    	// dereference null fields.
    	Group groupConfig = createConfigGroup(this, SWT.NONE);
    	layoutData = new FormData();
    	layoutData.top = new FormAttachment(labelIntro, 20);
		layoutData.left = new FormAttachment(labelIntro, 0, SWT.LEFT);
		layoutData.width = preferredWidth;
    	groupConfig.setLayoutData(layoutData);
    	
    	Group groupOutput = createOutputGroup(this, SWT.NONE);
    	layoutData = new FormData();
    	layoutData.top = new FormAttachment(groupConfig, 20);
		layoutData.left = new FormAttachment(groupConfig, 0, SWT.LEFT);
		layoutData.width = preferredWidth;
    	groupOutput.setLayoutData(layoutData);    		

    	Composite compositeOasesOptions = createOasesPipelineOptionsGroup(this, SWT.NONE);
    	layoutData = new FormData();
    	layoutData.top = new FormAttachment(groupOutput, 20);
		layoutData.left = new FormAttachment(groupOutput, 0, SWT.LEFT);    	
		layoutData.width = preferredWidth;
		compositeOasesOptions.setLayoutData(layoutData);		

		Composite compositeVelvetOptions = createVelvetComposite(this, SWT.NONE);
		layoutData = new FormData();
    	layoutData.top = new FormAttachment(compositeOasesOptions, 10);
		layoutData.left = new FormAttachment(compositeOasesOptions, 0, SWT.LEFT);    	
		layoutData.width = preferredWidth;
		compositeVelvetOptions.setLayoutData(layoutData);		
    	
    	
    	Button buttonRun = new Button(this, SWT.PUSH);
    	buttonRun.setText("RUN");
    	layoutData = new FormData();
    	layoutData.top = new FormAttachment(compositeVelvetOptions, 30);
    	layoutData.left = new FormAttachment(compositeVelvetOptions, 0, SWT.LEFT);
    	buttonRun.setLayoutData(layoutData);
    	
    	// The RUN handler runs its steps in order: validate, build the command, submit it, upload
    	// the config, then confirm. An invalid form stops at the error dialog before anything is
    	// submitted.
    	buttonRun.addSelectionListener(new SelectionAdapter() {
    		@Override
    		public void widgetSelected(SelectionEvent e) {
    			if(!validate()) {
    				MessageDialog.openError(getShell(), TITLE, errorMessage);
    				return;
    			}
    			
    			// Rebuilds the command from the current widget state instead of reusing an earlier
    			// preview, so edits made just before pressing RUN are included.
    			String oasesCommand = updatePreview();
    			
    			// The last argument is the sanitized output folder plus "/.oases_command". For an
    			// output of /data/run, that is /data/run/.oases_command after sanitizing.
    			PipelineExecutor.runCommandWithHTTP(
    					oasesCommand, "", "", 
    					PipelineUtils.sanitizeFilePath(textOutput.getText()) + "/.oases_command");
    			
    			// Generate output config and upload it to the output folder
				if(configLoaderComposite.getConfigModel() != null) {
					// Only reached when a ConfigModel is loaded, which generateOutputConfig
					// requires because it dereferences the model directly.
					String outputConfig = generateOutputConfig();
					try {
						// Joins the output text exactly as typed, not the sanitized form, with the
						// project name. For /data/run and project P, the target is /data/run/P.
						String destinationPath = textOutput.getText() 
								+ "/" 
								+ configLoaderComposite.getConfigModel().getProjectName();
						
						ConfigUtils.uploadConfig(destinationPath, outputConfig);
					} catch (IOException exception) {
						// An upload failure only produces a warning and a printed stack trace. The
						// command has already been submitted, and the "Process started" message
						// still follows.
						MessageDialog.openWarning(getShell(), TITLE, "Cannot upload config file to output folder: " 
								+ exception.getMessage());
						exception.printStackTrace();
					}
				}
    			
				MessageDialog.openInformation(getShell(), TITLE, "Process started");
			}
		});
    	
    	
    	// Placed below the RUN button but attached at the form's left edge rather than to the
    	// button.
    	ProcessQueryComposite processComposite = new ProcessQueryComposite(this, SWT.NONE);
    	layoutData = new FormData();
    	layoutData.top = new FormAttachment(buttonRun, 40);
    	layoutData.left = new FormAttachment(0, 0);
    	layoutData.width = preferredWidth;
    	processComposite.setLayoutData(layoutData);
    	
    	Label labelCiting = new Label(this, SWT.WRAP);
    	labelCiting.setText("Citing Oases:" + "\n"
    			+ "M.H. Schulz, D.R. Zerbino, M. Vingron and Ewan Birney. Oases: Robust de novo RNA-seq assembly across the dynamic range of expression levels. Bioinformatics, 2012. DOI: 10.1093/bioinformatics/bts094. ");    	   
    	
    	layoutData = new FormData();
    	layoutData.top = new FormAttachment(processComposite, 20);
    	layoutData.left = new FormAttachment(0, 0);
    	layoutData.width = preferredWidth;
    	labelCiting.setLayoutData(layoutData);
	}
	
	
	/**
	 * Builds a configuration text with the project name line and exactly one library block. The
	 * block declares FASTA input and lists <sanitized output>/outputMerged/transcripts.fa, a
	 * different subfolder from the "/output" passed as -o. Precondition: a ConfigModel must be
	 * loaded.
	 */
	private String generateOutputConfig() {

		ConfigModel configModel = configLoaderComposite.getConfigModel();
		
		StringBuilder builderConfig = new StringBuilder();
		builderConfig.append(ConfigUtils.TAG_PROJECT_NAME + configModel.getProjectName() + "\n");
		
		// For output "/data/run", the library file line becomes
		// /data/run/outputMerged/transcripts.fa, assuming sanitizing leaves that path unchanged.
		String outputDestination = PipelineUtils.sanitizeFilePath(textOutput.getText()) + "/outputMerged";
		
		
		// Fasta input format
		builderConfig.append(ConfigUtils.TAG_LIBRARY_START + "\n");
		builderConfig.append(ConfigUtils.TAG_LIBRARY_INPUT_FORMAT + ConfigUtils.LibraryInputFormat.FASTA + "\n");
		builderConfig.append(outputDestination + "/transcripts.fa" + "\n");
		builderConfig.append(ConfigUtils.TAG_LIBRARY_END + "\n");
		
		return builderConfig.toString();
	}
	
	
	/**
	 * Checks only that the output folder text is non-empty. A value of spaces passes, because
	 * isEmpty does not trim.
	 */
	private boolean validate() {
		// Cleared first so a message left from an earlier failed run cannot be shown after a
		// passing check.
		errorMessage = null;
        		
		if(textOutput.getText().isEmpty()) {
			errorMessage = "Output folder cannot be empty";
			return false;
		}
		
		return true;
	}

	
	
	/**
	 * The wrapping group exists only to title and pad the loader. The loader itself is kept in
	 * configLoaderComposite so the preview and RUN code can query its model.
	 */
	private Group createConfigGroup(Composite parent, int style) {
		Group group = new Group(parent, style);
		group.setText("Load library configuration");
		
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginHeight = 10;
		gridLayout.marginWidth = 10;
		
		group.setLayout(gridLayout);		
		
		configLoaderComposite = new ConfigInputLoaderComposite(group, SWT.NONE);
		configLoaderComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		return group;
	}
	
	
	/**
	 * The style argument is not passed on; the group is always created with SWT.NONE.
	 */
	private Group createOutputGroup(Composite parent, int style) {
		Group group = new Group(parent, SWT.NONE);
		group.setText("Output");
		
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginHeight = 10;
		gridLayout.marginWidth = 10;
		
		group.setLayout(gridLayout);		
		
		PreprocessingOutputComposite poc = new PreprocessingOutputComposite(group, SWT.NONE, "Output folder: ");
		poc.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		// Keeps a reference to the inner text control so validate, updatePreview and the RUN
		// handler read the folder directly.
		textOutput = poc.getTextControl();
		
		return group;
	}

	
	/**
	 * Oases pipeline options
	 */
	private Group createOasesPipelineOptionsGroup(Composite parent, int style) {
		// The style argument is ignored in favor of SWT.SHADOW_ETCHED_OUT.
		Group group = new Group(parent, SWT.SHADOW_ETCHED_OUT);
		group.setText("Oases options");	
		
		// Five equal-width columns take the widgets in creation order. Row one holds the -m label
		// and text, the -s label and text, and the -r checkbox. Row two holds the -M label and
		// text, the -g label and text, and the -c checkbox.
		GridLayout gridLayout = new GridLayout(5, true);
		gridLayout.marginHeight = 10;
		gridLayout.marginWidth = 10;
		
		group.setLayout(gridLayout);       		
		
		GridData gd = new GridData();
		
		Label label = new Label(group, SWT.NONE);
		label.setText("Minimum k (-m):");
		
		gd = new GridData();
		label.setLayoutData(gd);
		
		// The default "21" is set before the modify listener is attached, so it does not trigger
		// updatePreview during construction. The same holds for -M and "31".
		textOptionOases_m = new Text(group, SWT.SINGLE | SWT.BORDER);
		textOptionOases_m.setText("21");
		
		gd = new GridData();
		gd.widthHint = 100;
		textOptionOases_m.setLayoutData(gd);
		
		textOptionOases_m.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				updatePreview();
			}
		});
		
		
		label = new Label(group, SWT.NONE);
		label.setText("Steps in k (-s):");
		
		gd = new GridData();
		label.setLayoutData(gd);
		
		// Left empty by default, so updatePreviewOases omits --kstep until the user types a value.
		// The -g text behaves the same way for --merge.
		textOptionOases_s = new Text(group, SWT.SINGLE | SWT.BORDER);
		
		gd = new GridData();
		gd.widthHint = 100;
		textOptionOases_s.setLayoutData(gd);
		
		textOptionOases_s.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				updatePreview();
			}
		});
		
				
		buttonOptionOases_r = new Button(group, SWT.CHECK);
		buttonOptionOases_r.setText("Only do the merge (-r)");
		buttonOptionOases_r.setSelection(false);
		buttonOptionOases_r.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				updatePreview();
			}
		});
				
		
		label = new Label(group, SWT.NONE);
		label.setText("Maximum k (-M):");
		
		gd = new GridData();
		label.setLayoutData(gd);
		
		textOptionOases_M = new Text(group, SWT.SINGLE | SWT.BORDER);
		textOptionOases_M.setText("31");
		
		gd = new GridData();
		gd.widthHint = 100;
		textOptionOases_M.setLayoutData(gd);
		
		textOptionOases_M.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				updatePreview();
			}
		});
		
		
		label = new Label(group, SWT.NONE);
		label.setText("Merge k (-g):");
		
		gd = new GridData();
		label.setLayoutData(gd);
		
		textOptionOases_g = new Text(group, SWT.SINGLE | SWT.BORDER);
				
		gd = new GridData();
		gd.widthHint = 100;
		textOptionOases_g.setLayoutData(gd);
		
		textOptionOases_g.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				updatePreview();
			}
		});
		
		
		buttonOptionOases_c = new Button(group, SWT.CHECK);
		buttonOptionOases_c.setText("Clean (-c)");
		buttonOptionOases_c.setSelection(false);
		buttonOptionOases_c.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				updatePreview();
			}
		});
				
		return group;
	}
	
	
	/**
	 * Builds the full command line. The Oases flags come first, then the -d file block and a
	 * space. Next comes a -p argument holding the standard and advanced option strings, joined by
	 * a space inside double quotes, and last the -o folder. Example with defaults, no config, no
	 * extra options and output /data/run: "python <path> --kmin=21 --kmax=31  -o
	 * /data/run/output".
	 */
	private String updatePreview() {

		StringBuilder builder = new StringBuilder();
		
		// Oases-specific options
		builder.append(updatePreviewOases());
		
		// Files
		builder.append(updatePreviewFiles() + " ");
		
		// Set the velvet options
		if(!updatePreviewOasesStandard().isEmpty() 
				|| !updatePreviewOasesAdvanced().isEmpty()) {
			// The -p argument is added only when at least one of the two builders returns text.
			// Each builder re-reads the widgets, so calling it twice here gives the same string
			// both times.
			builder.append(" -p \"" + updatePreviewOasesStandard() + " " 
					+ updatePreviewOasesAdvanced() + "\"");			
		}

		// Set the output folder
		if(!textOutput.getText().isEmpty()) {
			// With an empty output folder, -o is left out entirely, so the preview then has no
			// output location. RUN never reaches this state because validate rejects it.
			String fileName = PipelineUtils.sanitizeFilePath(textOutput.getText());
			builder.append(" -o " + fileName + "/output");
		}
		
		return builder.toString();
	}


	/**
	 * Update preview of input files
	 */
	private String updatePreviewFiles() {
		// Returns an empty string when no model is loaded or it has no libraries. Otherwise it
		// returns a quoted -d block with a read-type and format clause per FASTA or FASTQ library.
		StringBuilder builder = new StringBuilder();
		
		ConfigModel configModel = configLoaderComposite.getConfigModel();
		if(configModel != null && configModel.getLibraries().size() > 0) {
			builder.append(" -d \"");
			
			// Numbering counts only libraries that pass the FASTA/FASTQ check, because the
			// continue below skips the increment. The first kept library gets no number, and the
			// second gets "2".
			int counter = 1;
			for(ConfigLibrary library :  configModel.getLibraries()) {
				// Libraries that are neither FASTQ nor FASTA add nothing to the block and do not
				// advance the counter.
				if(!library.isFastq() && !library.isFasta()) {
					continue;
				}
				// A library that is neither short nor long gets no type flag, so any "Paired"
				// suffix or number is appended directly after the preceding text.
				if (library.isShort()) {
					builder.append(" -short");
				} else if (library.isLong()){
					builder.append(" -long");
				}
				
				// Both paired layouts, interleaved and separated, produce the same "Paired"
				// suffix, so the command does not distinguish them. A paired library with neither
				// layout gets no suffix.
				if (library.isPairedEnd() && library.isInterleaved()) {
					builder.append("Paired");
				} else if (library.isPairedEnd() && library.isSeparated()) {
					builder.append("Paired");
				} 
				
				if (counter > 1) {
					builder.append(String.valueOf(counter));
				}
				
				builder.append(" ");
				
				// Anything not FASTQ reaches this point only as FASTA, because of the earlier
				// filter.
				if (library.isFastq()){
					builder.append(" -fastq ");
				} else {
					builder.append(" -fasta ");
				}
				
				
				// Example with a short paired FASTQ library (a.fq, b.fq) then a long FASTA library
				// (c.fa): the block reads  -d " -shortPaired  -fastq a.fq b.fq -long2  -fasta
				// c.fa" .
				builder.append(StringUtils.join(library.getFiles(), " "));
				
				counter ++;
			}
			
			builder.append("\" ");
		}
		
		return builder.toString();
	}

	
	/**
	 * Update preview of pipeline options for Oases
	 */
	private String updatePreviewOases() {
		// Value flags are appended only when their text is non-empty and are copied verbatim
		// without numeric checks. Each piece ends with a space so the next flag stays separated.
		StringBuilder builder = new StringBuilder();
		
		// Set the python path for the pipeline
		builder.append("python " + Constants.PIPELINE_OASES_PIPELINE_PATH + " ");

		// Set the minimum k value
		if(!textOptionOases_m.getText().isEmpty()){			
			builder.append("--kmin=" + textOptionOases_m.getText() + " ");
		}
		
		// Set the maximum k value
		if(!textOptionOases_M.getText().isEmpty()){			
			builder.append("--kmax=" + textOptionOases_M.getText() + " ");
		}

		
		if(!textOptionOases_s.getText().isEmpty()){			
			builder.append("--kstep=" + textOptionOases_s.getText() + " ");
		}
		
		
		if(!textOptionOases_g.getText().isEmpty()){			
			builder.append("--merge=" + textOptionOases_g.getText() + " ");
		}
		
		
		// Checkbox options carry no value; a selected box adds just the flag.
		if(buttonOptionOases_r.getSelection()){
			builder.append("--mergeOnly ");
		}
		
		if(buttonOptionOases_c.getSelection()){
			builder.append("--clean ");			
		}
		
		return builder.toString();
	}
	
	
	/**
	 * Builds the standard part of the -p string. It first emits one insert-length pair per
	 * library, then one standard-deviation pair per library, then the three yes/no switches.
	 */
	private String updatePreviewOasesStandard() {
		StringBuilder builder = new StringBuilder();		
		
		ConfigModel configModel = configLoaderComposite.getConfigModel();
		if(configModel != null && configModel.getLibraries().size() > 0) {
			
			// This loop numbers every library in list order, without the FASTA/FASTQ filter used
			// by updatePreviewFiles. Example with a short library (200) then a long one (300):
			// "-ins_length 200 -ins_length2_long 300 ".
			int counter = 1;
			for(ConfigLibrary configLibrary:  configModel.getLibraries()) {				
				builder.append("-ins_length");
				if (counter > 1) {
					builder.append(String.valueOf(counter));
				}
				
				if (configLibrary.isLong()) {
					builder.append("_long");
				}
				
				builder.append(" " + configLibrary.getInsertSize() + " ");
				
				counter ++;
			}
			
			// Resets the counter so the standard-deviation names repeat the same numbering. For
			// the example above with deviations 20 and 30, this adds "-ins_length_sd 20
			// -ins_length2_long_sd 30 ".
			counter = 1;
			for(ConfigLibrary configLibrary:  configModel.getLibraries()) {
				builder.append("-ins_length");
				if (counter > 1) {
					builder.append(String.valueOf(counter));
				}
				
				if (configLibrary.isLong()) {
					builder.append("_long");
				}
				
				builder.append("_sd");
				builder.append(" " + configLibrary.getInsertSizeStdDev() + " ");
				counter ++;
			}
		}
		
		// These three switches are appended even when no config is loaded, so the -p argument can
		// hold only them.
		if(buttonOption_unused_reads.getSelection()) {
			builder.append("-unused_reads yes ");
		}
		
		if(buttonOption_amos_file.getSelection()) {
			builder.append("-amos_file yes ");
		}
		
		if(buttonOption_alignments.getSelection()) {
			builder.append("-alignments yes ");			
		}
		
		return builder.toString();
	}
	
	
	/**
	 * Builds the advanced part of the -p string. Empty texts and cleared checkboxes are omitted,
	 * text values are copied verbatim, and selected checkboxes become "<flag> yes". Note the edge
	 * fraction value is emitted as -edgeFractionCutoff.
	 */
	private String updatePreviewOasesAdvanced() {
		StringBuilder builder = new StringBuilder();
		
		// Set the cov_cutoff value
		if(!textOption_cov_cutoff.getText().isEmpty()){			
			builder.append("-cov_cutoff " + textOption_cov_cutoff.getText() + " ");
		}
		
		// Set the min_pair_count value
		if(!textOption_min_pair_count.getText().isEmpty()){			
			builder.append("-min_pair_count " + textOption_min_pair_count.getText() + " ");
		}
		
		// Set the min_trans_lgth value
		if(!textOption_min_trans_lgth.getText().isEmpty()){			
			builder.append("-min_trans_lgth " + textOption_min_trans_lgth.getText() + " ");
		}
		
		// Set the paired_cutoff value
		if(!textOption_paired_cutoff.getText().isEmpty()){			
			builder.append("-paired_cutoff " + textOption_paired_cutoff.getText() + " ");
		}
		
		// Set the merge
		if(buttonOption_merge.getSelection()){
			builder.append("-merge yes ");
		}
		
		// Set the edge_fraction_cutoff value
		if(!textOption_edge_fraction_cutoff.getText().isEmpty()){			
			builder.append("-edgeFractionCutoff " + textOption_edge_fraction_cutoff.getText() + " ");
		}
		
		// Set the scaffolding
		if(buttonOption_scaffolding.getSelection()){
			builder.append("-scaffolding yes ");
		}
		
		// Set the degree_cutoff
		if(!textOption_degree_cutoff.getText().isEmpty()){			
			builder.append("-degree_cutoff " + textOption_degree_cutoff.getText() + " ");
		}
		
		return builder.toString();		
	}
	
	
	// ----------------------------------------------------------------------------------------
	// VELVET COMPOSITE
	// ----------------------------------------------------------------------------------------	
	/**
	 * Velvetg options
	 */
	private Composite createVelvetComposite(Composite parent, int style) {		
		// Places the standard and advanced groups side by side in two columns, top-aligned, so the
		// shorter group does not center against the taller one.
		Composite composite = new Composite(parent, style);
		
		GridLayout gridLayout = new GridLayout(2, false);		
		composite.setLayout(gridLayout);		
		GridData layoutData = new GridData();
		
		Group groupVelvetStandardOptions = createVelvetgStandardOptionsGroup(composite, SWT.NONE);
		layoutData = new GridData();
		layoutData.verticalAlignment = SWT.TOP;
		groupVelvetStandardOptions.setLayoutData(layoutData);
		
		Group groupVelvetAdvancedOptions = createVelvetgAdvancedOptionsGroup(composite, SWT.NONE);
		layoutData = new GridData();
		layoutData.verticalAlignment = SWT.TOP;
		groupVelvetAdvancedOptions.setLayoutData(layoutData);

		return composite;
	}
	
	
	/**
	 * Velvet standard options group
	 */
	private Group createVelvetgStandardOptionsGroup(Composite parent, int style) {
		// Two columns pair each flag label with a checkbox. The checkbox has no text of its own,
		// so the label carries the flag name.
		Group group = new Group(parent, SWT.SHADOW_ETCHED_OUT);
		group.setText("Velvet standard options");	
		
		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.marginHeight = 10;
		gridLayout.marginWidth = 10;
		
		group.setLayout(gridLayout);       		
		
		Label label = new Label(group, SWT.NONE);
		label.setText("-unused_reads:");		
		
		buttonOption_unused_reads = new Button(group, SWT.CHECK);
		buttonOption_unused_reads.setText("");
		buttonOption_unused_reads.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				updatePreview();
			}
		});
		
		
		label = new Label(group, SWT.NONE);
		label.setText("-amos_file:");

		buttonOption_amos_file = new Button(group, SWT.CHECK);
		buttonOption_amos_file.setText("");
		buttonOption_amos_file.addSelectionListener(new SelectionAdapter() {			
			@Override
			public void widgetSelected(SelectionEvent e) {
				updatePreview();
			}
		});

		
		label = new Label(group, SWT.NONE);
		label.setText("-alignments:");
		
		buttonOption_alignments = new Button(group, SWT.CHECK);
		buttonOption_alignments.setText("");
		buttonOption_alignments.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				updatePreview();
			}
		});
		

		return group;
	}
	
	
	/**
	 * Six columns fit three label and field pairs per row. Row one holds cov_cutoff,
	 * min_trans_lgth and min_pair_count. Row two holds paired_cutoff, merge and edge fraction. Row
	 * three holds scaffolding and degree_cutoff.
	 */
	private Group createVelvetgAdvancedOptionsGroup(Composite parent, int style) {
		Group group = new Group(parent, SWT.SHADOW_ETCHED_OUT);
		group.setText("Velvet advanced options");	
			
		GridLayout gridLayout = new GridLayout(6, false);
		gridLayout.marginHeight = 10;
		gridLayout.marginWidth = 10;
		group.setLayout(gridLayout);       		
		
		Label label = new Label(group, SWT.NONE);
		label.setText("-cov_cutoff:");
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		
		textOption_cov_cutoff = new Text(group, SWT.SINGLE | SWT.BORDER);
		textOption_cov_cutoff.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		
		((GridData)textOption_cov_cutoff.getLayoutData()).widthHint = 100;
		
		textOption_cov_cutoff.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				updatePreview();
			}
		});

		
		label = new Label(group, SWT.NONE);
		label.setText("-min_trans_lgth:");
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		
		textOption_min_trans_lgth = new Text(group, SWT.SINGLE | SWT.BORDER);
		textOption_min_trans_lgth.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		
		((GridData)textOption_min_trans_lgth.getLayoutData()).widthHint = 100;
		
		textOption_min_trans_lgth.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				updatePreview();
			}
		});
		
		
		label = new Label(group, SWT.NONE);
		label.setText("-min_pair_count:");
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		
		textOption_min_pair_count = new Text(group, SWT.SINGLE | SWT.BORDER);
		textOption_min_pair_count.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		
		((GridData)textOption_min_pair_count.getLayoutData()).widthHint = 100;
		
		textOption_min_pair_count.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				updatePreview();
			}
		});
		
		
		label = new Label(group, SWT.NONE);
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		label.setText("-paired_cutoff:");
				
		textOption_paired_cutoff = new Text(group, SWT.SINGLE | SWT.BORDER);
		textOption_paired_cutoff.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		
		((GridData)textOption_paired_cutoff.getLayoutData()).widthHint = 100;
		
		textOption_paired_cutoff.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				updatePreview();
			}
		});


		label = new Label(group, SWT.NONE);
		label.setText("-merge:");
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		
		buttonOption_merge = new Button(group, SWT.CHECK);
		buttonOption_merge.setText("");
		buttonOption_merge.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		
		buttonOption_merge.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				updatePreview();
			}
		});


		label = new Label(group, SWT.NONE);
		label.setText("-edge_fraction_cutofff:");
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		
		textOption_edge_fraction_cutoff = new Text(group, SWT.SINGLE | SWT.BORDER);
		textOption_edge_fraction_cutoff.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		
		((GridData)textOption_edge_fraction_cutoff.getLayoutData()).widthHint = 100;
		
		textOption_edge_fraction_cutoff.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				updatePreview();
			}
		});

		
		label = new Label(group, SWT.NONE);
		label.setText("-scaffolding:");
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		
		
		buttonOption_scaffolding = new Button(group, SWT.CHECK);
		buttonOption_scaffolding.setText("");
		buttonOption_scaffolding.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		
		buttonOption_scaffolding.addSelectionListener(new SelectionAdapter() {			
			@Override
			public void widgetSelected(SelectionEvent e) {
				updatePreview();
			}
		});
		

		
		label = new Label(group, SWT.NONE);
		label.setText("-degree_cutofff:");
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		
		textOption_degree_cutoff = new Text(group, SWT.SINGLE | SWT.BORDER);
		textOption_degree_cutoff.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		
		((GridData)textOption_degree_cutoff.getLayoutData()).widthHint = 100;
		
		textOption_degree_cutoff.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				updatePreview();
			}
		});
		
		return group;
	}
	
	
	/**
	 * Velveth file class
	 */
	class VelvethFile {
		
		private String fileName;
		private String fileFormat;
		private String fileReadType;
		private String fileLayout;
		
		/**
		 * Mutable holder for four strings describing one input file: name, format, read type and
		 * layout. As an inner class, each instance is tied to an enclosing composite instance.
		 */
		public VelvethFile(String fileName, String fileFormat, String fileReadType, String fileLayout) {
			this.fileName = fileName;
			this.fileFormat = fileFormat;
			this.fileReadType = fileReadType;
			this.fileLayout = fileLayout;
		}
		
		public String getFileName() {
			return fileName;
		}

		public void setFileName(String fileName) {
			this.fileName = fileName;
		}

		public String getFileFormat() {
			return fileFormat;
		}

		public void setFileFormat(String fileFormat) {
			this.fileFormat = fileFormat;
		}

		public String getFileReadType() {
			return fileReadType;
		}

		public void setFileReadType(String fileReadType) {
			this.fileReadType = fileReadType;
		}

		public String getFileLayout() {
			return fileLayout;
		}

		public void setFileLayout(String fileLayout) {
			this.fileLayout = fileLayout;
		}
	}
}
