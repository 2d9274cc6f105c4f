/*
 * Builds an SWT form for configuring a Bowtie 2 run: an index section, an alignment section with
 * single-end and paired-end inputs, option combos, an output folder, a read-only command preview
 * and a RUN button. Every editable widget has a listener that calls updatePreview, which rebuilds
 * the whole preview from the current widget state. It does this through getPreviewIndex and
 * getPreviewMapping, which use getIndexFile and getOutputFile for paths. The preview text is the
 * single shared result: RUN hands exactly that text to a Bowtie2Job, so what the user sees is what
 * gets scheduled.
 */
package com.calvetro.assembly.views;

import com.calvetro.commons.model.DropManager;
import com.calvetro.pipelinestools.utils.PipelineUtils;
import com.calvetro.piplinestools.jobs.pipeline.Bowtie2Job;
import com.calvetro.utils.Constants;
import com.calvetro.utils.PreferenceManager;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class BowtieComposite2 extends Composite {

	/**
	 * Radio that picks the index source; when it is selected getIndexFile derives the -x value
	 * from textIndexUse, otherwise from the create-index fields.
	 */
	private Button buttonIndexUse;

	/**
	 * Read-only, so the user cannot type here; a DropManager is attached to it and the help text
	 * asks for an existing index file to be dragged in.
	 */
	private Text textIndexUse;

	/**
	 * Only when this radio is selected does getPreviewIndex emit a bowtie2-build line.
	 */
	private Button buttonIndexCreate;

	private Text textIndexCreateInput;

	private Text textIndexCreatePrefix;

	/**
	 * Its selection state is not read when the command is built; getPreviewMapping picks
	 * single-end or paired-end from which file fields are non-empty, and this button's listener
	 * only refreshes the preview.
	 */
	private Button buttonMappingSingle;

	private Text textMappingSingleFile;

	private Button buttonMappingPaired;

	private Text textMappingPairedFile_1;

	private Text textMappingPairedFile_2;

	private Combo comboMappingFormat;

	/**
	 * Free text; its value reaches the command only when isInsertSize accepts it after trimming,
	 * so non-numeric input is left out without any message.
	 */
	private Text textMappingPairedOptionMinIns;

	private Text textMappingPairedOptionMaxIns;

	/**
	 * Its text is inserted after "--", so each item must be a flag suffix, e.g. "fr" becomes
	 * "--fr".
	 */
	private Combo comboMappingPairedOptionOrientation;

	/**
	 * Only the exact text "local" switches getPreviewMapping to the local flags; any other value
	 * takes the end-to-end branch.
	 */
	private Combo comboMappingOptionMode;

	/**
	 * Its text is inserted into the preset flag, with "-local" appended in local mode.
	 */
	private Combo comboMappingOptionPreset;

	/**
	 * Holds a folder, not a file; getOutputFile appends the fixed name bowtie_output.sam to it.
	 */
	private Text textOutput;

	/**
	 * Besides showing the command, this is the sole input of the RUN button, so whatever
	 * updatePreview writes here is exactly what runs.
	 */
	private Text textCommandPreview;
	private String username;

	/**
	 * Sections are stacked with FormLayout: each one's top is attached 10 pixels below the
	 * previous one, so reordering the blocks means re-pointing those attachments too. Every widget
	 * field is assigned by the create* helpers called here, which updatePreview needs before it
	 * can run.
	 */
	public BowtieComposite2(Composite parent, int style) {
		super(parent, style);

		FormLayout layout = new FormLayout();
		layout.marginHeight = 20;
		layout.marginWidth = 20;
		setLayout(layout);

		Label labelIntro = new Label(this, SWT.WRAP);
		labelIntro.setText(
				"Bowtie 2 is an ultrafast and memory-efficient tool for aligning sequencing reads to long reference "
						+ "sequences particularly good at aligning reads of about 50 up to 100s or 1,000s of characters to "
						+ "relatively long (e.g. mammalian) genomes");
		FormData layoutData = new FormData();
		layoutData.top = new FormAttachment(0, 0);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.width = 800;
		labelIntro.setLayoutData(layoutData);

		// The right edge at 50 percent keeps the input sections in the left half, leaving room for
		// the help panel attached to their right.
		Group groupIndex = createGroupIndex(this, SWT.NONE);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(labelIntro, 10);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.right = new FormAttachment(50, 0);
		groupIndex.setLayoutData(layoutData);
		
		Composite compositeIndexHelp = createIndexHelp(this, SWT.NONE);
		layoutData = new FormData();
		// The SWT.TOP alignment lines the help panel's top edge up with the group's top edge
		// rather than placing it below the group.
		layoutData.top = new FormAttachment(groupIndex, 10, SWT.TOP);
		layoutData.left = new FormAttachment(groupIndex, 10);
		layoutData.width = 400;
		compositeIndexHelp.setLayoutData(layoutData);
		
		Group groupMapping = createGroupMapping(this, SWT.NONE);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(groupIndex, 10);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.right = new FormAttachment(50, 0);
		groupMapping.setLayoutData(layoutData);
		
		Composite compositeMappingHelp = createMappingHelp(this, SWT.NONE);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(groupMapping, 10, SWT.TOP);
		layoutData.left = new FormAttachment(groupMapping, 10);
		layoutData.width = 400;
		compositeMappingHelp.setLayoutData(layoutData);

		Group groupOptions = createGroupInputOptions(this, SWT.NONE);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(groupMapping, 10);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.right = new FormAttachment(50, 0);
		groupOptions.setLayoutData(layoutData);
		
		Composite compositeOptionsHelp = createOptionsHelp(this, SWT.NONE);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(groupOptions, 10, SWT.TOP);
		layoutData.left = new FormAttachment(groupOptions, 10);
		layoutData.width = 400;
		compositeOptionsHelp.setLayoutData(layoutData);
		
		Composite groupOutput = createGroupOutput(this, SWT.NONE);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(groupOptions, 10);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.right = new FormAttachment(50, 0);
		groupOutput.setLayoutData(layoutData);
		
		// The preview is attached to the output section and stretched to 100 percent, so it spans
		// both columns with a fixed 120 pixel height.
		Group groupPreview = createGroupPreview(this, SWT.NONE);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(groupOutput, 20);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.right = new FormAttachment(100, 0);
		layoutData.height = 120;
		groupPreview.setLayoutData(layoutData);

		Button buttonRun = new Button(this, SWT.PUSH);
		buttonRun.setText("RUN");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(groupPreview, 20);
		layoutData.left = new FormAttachment(0, 0);
		buttonRun.setLayoutData(layoutData);

		// The job gets the preview text verbatim, which may hold two lines: the bowtie2-build line
		// and then the alignment line. setUser(true) marks it as user-initiated in the Eclipse
		// jobs API before it is scheduled.
		buttonRun.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Bowtie2Job job = new Bowtie2Job(textCommandPreview.getText());
				job.setUser(true);
				job.schedule();
			}
		});
		
		username = PreferenceManager.getInstance().get("ssh_user", "");
	}

	private Composite createIndexHelp(Composite parent, int style) {
		Composite composite = new Composite(parent, style);
		composite.setLayout(new FillLayout());
		
		Label labelHelp = new Label(composite, SWT.WRAP);
		labelHelp.setText("* Use an exisiting index: drag here any existing index .bt2 extension file.\n\n"
				+ "* Create an index: drag here a FASTA file and type a prefix name for the output index file. ");
		return composite;
	}

	private Composite createMappingHelp(Composite parent, int style) {
		Composite composite = new Composite(parent, style);
		composite.setLayout(new FillLayout());
		
		Label labelHelp = new Label(composite, SWT.WRAP);
		labelHelp.setText("* Choose between single-end or paired-end reads alignment mode.\n"
				+ "* In paired-end mode:\n"
				+ "\t- Min insert: The minimum fragment length for valid paired-end alignments.\n"
				+ "\t- Max insert: The maximum fragment length for valid paired-end alignments.\n"
				+ "\t- Orientation: The upstream/downstream mate orientations for a valid paired-end alignment against the forward reference strand.");
		return composite;
	}
	
	private Composite createOptionsHelp(Composite parent, int style) {
		Composite composite = new Composite(parent, style);
		composite.setLayout(new FillLayout());
		
		Label labelHelp = new Label(composite, SWT.WRAP);
		labelHelp.setText("* Local mode: does not require that the entire read align from one end to the other. "
				+ "Rather, some characters may be omitted (\"soft clipped\") from the ends in order to achieve the greatest possible alignment score.");
		return composite;
	}

	/**
	 * A plain composite with no group frame, holding a label and a read-only path field side by
	 * side.
	 */
	private Composite createGroupOutput(Composite parent, int style) {
		Composite composite = new Composite(parent, style);
		FormLayout layout = new FormLayout();
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		composite.setLayout(layout);
		
		//label output
		Label labelOutput = new Label(composite, SWT.NONE);
		labelOutput.setText("Output folder: ");
		FormData layoutData = new FormData();
		layoutData.top = new FormAttachment(0, 0);
		layoutData.left = new FormAttachment(0, 0);
		labelOutput.setLayoutData(layoutData);
		
		textOutput = new Text(composite, SWT.BORDER | SWT.SINGLE | SWT.READ_ONLY);
		layoutData = new FormData();
		// Attaching top to the label with SWT.CENTER vertically centres the text field on the
		// label rather than aligning their tops.
		layoutData.top = new FormAttachment(labelOutput, 0, SWT.CENTER);
		layoutData.left = new FormAttachment(labelOutput, 10);
		layoutData.right = new FormAttachment(100, 0);
		textOutput.setLayoutData(layoutData);
		
		// The field is read-only, so this listener fires when its text is set programmatically,
		// such as by the attached DropManager, and keeps the -S part of the preview current.
		textOutput.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				updatePreview();
			}
		});
		
		// Unlike the input fields, which accept DROP_COPY | DROP_MOVE, the output field is
		// registered for DROP_LINK.
		new DropManager(textOutput, DND.DROP_LINK, 
				PreferenceManager.getInstance().get("ssh_host", ""), "21",
				PreferenceManager.getInstance().get("ssh_user", ""),
				PreferenceManager.getInstance().get("ssh_password", ""));
		
		return composite;
	}

	/**
	 * Concatenates the index command and the mapping command. For example, with create index on
	 * and a single-end file set, the result is the bowtie2-build line, a newline, then the bowtie2
	 * line. The previous preview is overwritten completely.
	 */
	private void updatePreview() {
		StringBuilder builder = new StringBuilder();
		
		String previewIndex = getPreviewIndex();
		// The newline is added only when an index command exists, so an alignment-only preview has
		// no leading blank line.
		if(!previewIndex.isEmpty()) {
			builder.append(previewIndex + "\n");
		}
		
		String previewMapping = getPreviewMapping();
		if(!previewMapping.isEmpty()) {
			builder.append(previewMapping);
		}
		
		textCommandPreview.setText(builder.toString());
		
	}

	/**
	 * Returns "" when the existing-index radio is selected. With create selected but both fields
	 * empty it still returns "bowtie2-build ", and updatePreview shows that as its own line. Each
	 * present argument is followed by a space, so the string ends with a trailing space.
	 */
	private String getPreviewIndex() {
		StringBuilder builder = new StringBuilder();
		if(buttonIndexCreate.getSelection()) {
			builder.append("bowtie2-build ");
			if(!textIndexCreateInput.getText().isEmpty()) {
				builder.append(PipelineUtils.sanitizeFilePath(textIndexCreateInput.getText()) + " ");
			}
			
			if(!textIndexCreatePrefix.getText().isEmpty()) {
				// The index prefix is placed in the directory part of the input FASTA path, as
				// reported by FilenameUtils.getFullPath.
				String path = FilenameUtils.getFullPath(textIndexCreateInput.getText());
				// The same path-plus-prefix expression is used in getIndexFile's create branch, so
				// the -x argument names what this command builds; change both together.
				builder.append(PipelineUtils.sanitizeFilePath(path + "/" + textIndexCreatePrefix.getText()) + " ");
			}
		}
		return builder.toString();
	}

	/**
	 * Works out the -x argument for the alignment command. For an existing index dropped as
	 * /ref/genome.rev.1.bt2: getFullPath gives "/ref/", getBaseName drops only the last extension
	 * to give "genome.rev.1", and the first-dot cut leaves "genome", so the result is the
	 * sanitized "/ref/genome".
	 */
	private String getIndexFile() {
		String index = "";
		if(buttonIndexUse.getSelection()) {
			String path = FilenameUtils.getFullPath(textIndexUse.getText());
			String basename = FilenameUtils.getBaseName(textIndexUse.getText());
			// strip the numbered part of the index file name (e.g. "genome.1" -> "genome")
			int dot = basename.indexOf(".");
			if(dot >= 0) {
				basename = basename.substring(0, dot);
			}
			index = PipelineUtils.sanitizeFilePath(path + basename);
		} else {
			index = PipelineUtils.sanitizeFilePath(FilenameUtils.getFullPath(textIndexCreateInput.getText())+ "/" + textIndexCreatePrefix.getText());
		}
		return index;
	}
	
	/**
	 * Returns "" for an empty folder. Otherwise it returns the sanitized fixed file path, e.g.
	 * "/runs/a" becomes the sanitized "/runs/a/bowtie_output.sam".
	 */
	private String getOutputFile() {
		String output = "";
		if(!textOutput.getText().isEmpty()) {
			output = PipelineUtils.sanitizeFilePath(textOutput.getText() + "/bowtie_output.sam");
		}
		return output;
	}

	/**
	 * Produces "" until at least one read file is set. After that the flags come in a fixed order:
	 * executable, -x index, mode and preset, optional -f, then the read inputs, then -S output
	 * last.
	 */
	private String getPreviewMapping() {
		StringBuilder builder = new StringBuilder();
		if(!textMappingSingleFile.getText().isEmpty() || 
				!textMappingPairedFile_1.getText().isEmpty() || !textMappingPairedFile_2.getText().isEmpty()) {
			builder.append(Constants.PIPELINE_BOWTIE2_EXE + " ");
			builder.append("-x " + getIndexFile() + " ");
			
			
			// For example, local with preset "sensitive" gives "--local --sensitive-local ", while
			// end-to-end gives just "--sensitive ".
			if(comboMappingOptionMode.getText().equals("local")) {
				builder.append("--local ");
				builder.append("--" + comboMappingOptionPreset.getText() + "-local ");
			} else {
				builder.append("--" + comboMappingOptionPreset.getText() + " ");
			}
			
			// FASTQ, the default item, adds no flag; only FASTA adds -f.
			if(comboMappingFormat.getText().equals("FASTA")) {
				builder.append("-f ");
			}
			
			// The single-end file takes precedence: if it and either paired file are set, only -U
			// is emitted and all paired options and files are left out.
			if(!textMappingSingleFile.getText().isEmpty()) {
				builder.append("-U ");
				builder.append(PipelineUtils.sanitizeFilePath(textMappingSingleFile.getText()) + " ");
			} else if(!textMappingPairedFile_1.getText().isEmpty() || !textMappingPairedFile_2.getText().isEmpty()){
				// The value is trimmed before validation, so " 200 " is emitted as "--minins 200".
				String minIns = textMappingPairedOptionMinIns.getText().trim();
				if(isInsertSize(minIns)) {
					builder.append("--minins " + minIns + " ");
				}
				
				String maxIns = textMappingPairedOptionMaxIns.getText().trim();
				if(isInsertSize(maxIns)) {
					builder.append("--maxins " + maxIns + " ");
				}
				
				if(!comboMappingPairedOptionOrientation.getText().isEmpty()) {
					builder.append("--" + comboMappingPairedOptionOrientation.getText() + " ");
				}
				// Each mate is emitted independently, so a preview with only one of -1 or -2 is
				// possible when just one paired field is filled.
				if(!textMappingPairedFile_1.getText().isEmpty()) {
					builder.append("-1 ");
					builder.append(PipelineUtils.sanitizeFilePath(textMappingPairedFile_1.getText()) + " ");
				}
				
				if(!textMappingPairedFile_2.getText().isEmpty()) {
					builder.append("-2 ");
					builder.append(PipelineUtils.sanitizeFilePath(textMappingPairedFile_2.getText()) + " ");
				}
			}
			
			// This is the last element and gets no trailing space, so anything appended after it
			// would need its own separator.
			if(!textOutput.getText().isEmpty()) {
				builder.append("-S " + getOutputFile());
			}
		}
		return builder.toString();
	}

	/**
	 * String.matches anchors to the whole string, so "250" passes while "", "-5", "2.5" and "25a"
	 * fail. Values with leading zeros such as "007" also pass unchanged.
	 */
	private static boolean isInsertSize(String value) {
		return value.matches("[0-9]+");
	}

	/**
	 * FillLayout makes the preview text fill the group inside its 10 pixel margins. The text is
	 * multi-line with wrapping and scroll bars, so two-line previews and long paths stay readable.
	 */
	private Group createGroupPreview(Composite parent, int style) {
		Group group = new Group(parent, style);
		group.setText("Command preview");
		FillLayout layout = new FillLayout();
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		group.setLayout(layout);
		textCommandPreview = new Text(group, SWT.BORDER | SWT.READ_ONLY | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL | SWT.WRAP);
		return group;
	}

	/**
	 * Both radios share this group as parent, so SWT makes them mutually exclusive. The
	 * sub-composites hold the single and paired inputs, indented 40 pixels and each placed below
	 * its radio.
	 */
	private Group createGroupMapping(Composite parent, int style) {
		Group group = new Group(parent, style);
		group.setText("Alignment");
		//	layout
		FormLayout layout = new FormLayout();
		layout.marginWidth = 10;
		layout.marginHeight = 10;
		group.setLayout(layout);
		
		//button single-end reads
		FormData layoutData = new FormData();
		
		buttonMappingSingle = new Button(group, SWT.RADIO);
		buttonMappingSingle.setText("Single-end");
		// Single-end is selected by default and paired-end is deselected explicitly, so exactly
		// one radio starts selected.
		buttonMappingSingle.setSelection(true);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(0, 0);
		layoutData.left = new FormAttachment(0, 0);
		buttonMappingSingle.setLayoutData(layoutData);
		buttonMappingSingle.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				updatePreview();
			}
		});

		Composite groupSingle = createGroupAlignmentSingle(group, SWT.NONE);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(buttonMappingSingle, 10);
		layoutData.left = new FormAttachment(0, 40);
		layoutData.right = new FormAttachment(100, 0);
		groupSingle.setLayoutData(layoutData);
		
		buttonMappingPaired = new Button(group, SWT.RADIO);
		buttonMappingPaired.setText("Paired-end");
		buttonMappingPaired.setSelection(false);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(groupSingle, 10);
		layoutData.left = new FormAttachment(0, 0);
		buttonMappingPaired.setLayoutData(layoutData);
		buttonMappingPaired.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				updatePreview();
			}
		});
		
		Composite groupPaired = createGroupAlignmentsPaired(group, SWT.NONE);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(buttonMappingPaired, 10);
		layoutData.left = new FormAttachment(0, 40);
		layoutData.right = new FormAttachment(100, 0);
		groupPaired.setLayoutData(layoutData);
		
		return group;
	}

	/**
	 * A two-column grid in which each label is followed by its combo, so widgets must be created
	 * in label, combo order to keep rows paired.
	 */
	private Group createGroupInputOptions(Composite parent, int style) {
		Group group = new Group(parent, style);
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 10;
		layout.marginHeight = 10;
		group.setLayout(layout);
		
		group.setText("Options");
		
		//input format
		Label labelFormat = new Label(group, SWT.NONE);
		labelFormat.setText("Input format:");
		
		// READ_ONLY limits the combo text to one of its items, so the equality tests in
		// getPreviewMapping only see these exact strings.
		comboMappingFormat = new Combo(group, SWT.DROP_DOWN | SWT.READ_ONLY);
		comboMappingFormat.setItems(new String[] {"FASTQ", "FASTA"});
		// A programmatic select does not send a selection event in SWT, so these defaults take
		// effect in the preview only at the next updatePreview call.
		comboMappingFormat.select(0);
		comboMappingFormat.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				updatePreview();
			}
		});
		
		//mode
		Label labelMode = new Label(group, SWT.NONE);
		labelMode.setText("Mode:");
		//comboMode
		comboMappingOptionMode = new Combo(group, SWT.DROP_DOWN | SWT.READ_ONLY);
		comboMappingOptionMode.setItems(new String[] {"end-to-end", "local"});
		comboMappingOptionMode.select(0);
		comboMappingOptionMode.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				updatePreview();
			}
		});
		
		//preset
		Label labelPreset = new Label(group, SWT.NONE);
		labelPreset.setText("Preset:");
		//comboPreset
		comboMappingOptionPreset = new Combo(group, SWT.DROP_DOWN | SWT.READ_ONLY);
		comboMappingOptionPreset.setItems(new String[] {"very-fast", "fast", "sensitive", "very-sensitive"});
		// Index 2 makes "sensitive" the default preset.
		comboMappingOptionPreset.select(2);
		comboMappingOptionPreset.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				updatePreview();
			}
		});
		
		return group;
	}

	/**
	 * The file field is read-only and gets its path through the attached DropManager; its modify
	 * listener keeps the -U part of the preview in sync.
	 */
	private Composite createGroupAlignmentSingle(Group parent, int style) {
		Composite group = new Composite(parent, style);
		
		FormLayout layout = new FormLayout();
		layout.marginHeight = 10;
		group.setLayout(layout);
		
		FormData layoutData = new FormData();
		//labelMappingLongRead
		Label labelMappingLongRead = new Label(group, SWT.NONE);
		labelMappingLongRead.setText("Input file: ");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(0, 0);
		layoutData.left = new FormAttachment(0, 0);
		labelMappingLongRead.setLayoutData(layoutData);
		
		textMappingSingleFile = new Text(group, SWT.BORDER | SWT.SINGLE | SWT.READ_ONLY);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(labelMappingLongRead, 0, SWT.CENTER);
		layoutData.left = new FormAttachment(labelMappingLongRead, 10);
		layoutData.right = new FormAttachment(100, 0);
		textMappingSingleFile.setLayoutData(layoutData);
		
		textMappingSingleFile.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				updatePreview();
			}
		});
		
		new DropManager(textMappingSingleFile, DND.DROP_COPY | DND.DROP_MOVE, 
				PreferenceManager.getInstance().get("ssh_host", ""), "21",
				PreferenceManager.getInstance().get("ssh_user", ""),
				PreferenceManager.getInstance().get("ssh_password", ""));
		
		return group;
	}

	/**
	 * Two-column grid with one row per input: label on the left, field on the right, in the order
	 * mate 1, mate 2, min insert, max insert, orientation.
	 */
	private Composite createGroupAlignmentsPaired(Group parent, int style) {
		Composite group = new Composite(parent, style);
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 10;
		group.setLayout(layout);
		
		//labelMappingShortReadPaired1
		Label labelMappingShortReadPaired1 = new Label(group, SWT.NONE);
		labelMappingShortReadPaired1.setText("Input file 1: ");
		labelMappingShortReadPaired1.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 1, 1));
		// Read-only like the single-end field, so the path arrives through the DropManager
		// registered just below.
		textMappingPairedFile_1 = new Text(group, SWT.BORDER | SWT.SINGLE | SWT.READ_ONLY);
		textMappingPairedFile_1.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 1, 1));
		textMappingPairedFile_1.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				updatePreview();
			}
		});
		new DropManager(textMappingPairedFile_1, DND.DROP_COPY | DND.DROP_MOVE, 
				PreferenceManager.getInstance().get("ssh_host", ""), "21",
				PreferenceManager.getInstance().get("ssh_user", ""),
				PreferenceManager.getInstance().get("ssh_password", ""));
		
		//labelMappingShortReadPaired2
		Label labelMappingShortReadPaired2 = new Label(group, SWT.NONE);
		labelMappingShortReadPaired2.setText("Input file 2: ");
		labelMappingShortReadPaired2.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 1, 1));
		textMappingPairedFile_2 = new Text(group, SWT.BORDER | SWT.SINGLE | SWT.READ_ONLY);
		textMappingPairedFile_2.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 1, 1));
		textMappingPairedFile_2.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				updatePreview();
			}
		});
		new DropManager(textMappingPairedFile_2, DND.DROP_COPY | DND.DROP_MOVE, 
				PreferenceManager.getInstance().get("ssh_host", ""), "21",
				PreferenceManager.getInstance().get("ssh_user", ""),
				PreferenceManager.getInstance().get("ssh_password", ""));
		
		//labelMappingPairedOptionMinIns
		Label labelMappingPairedOptionMinIns = new Label(group, SWT.NONE);
		labelMappingPairedOptionMinIns.setText("Min insert:");
		labelMappingPairedOptionMinIns.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 1, 1));
		// Unlike the file fields this one is editable, and any text is accepted here; filtering to
		// digits happens only in getPreviewMapping.
		textMappingPairedOptionMinIns = new Text(group, SWT.BORDER | SWT.SINGLE);
		textMappingPairedOptionMinIns.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false, 1, 1));
		textMappingPairedOptionMinIns.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				updatePreview();
			}
		});
		
		//labelMappingPairedOptionMaxIns
		Label labelMappingPairedOptionMaxIns = new Label(group, SWT.NONE);
		labelMappingPairedOptionMaxIns.setText("Max insert:");
		labelMappingPairedOptionMaxIns.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 1, 1));
		textMappingPairedOptionMaxIns = new Text(group, SWT.BORDER | SWT.SINGLE);
		textMappingPairedOptionMaxIns.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false, 1, 1));
		textMappingPairedOptionMaxIns.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				updatePreview();
			}
		});
		
		//labelMappingPairedOptionOrientation
		Label labelMappingPairedOptionOrientation = new Label(group, SWT.NONE);
		labelMappingPairedOptionOrientation.setText("Orientation");
		labelMappingPairedOptionOrientation.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 1, 1));
		comboMappingPairedOptionOrientation = new Combo(group, SWT.DROP_DOWN | SWT.READ_ONLY);
		comboMappingPairedOptionOrientation.setItems(new String[] {"fr", "rf", "ff"});
		comboMappingPairedOptionOrientation.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 1, 1));
		// With a read-only combo and an initial selection, the orientation is always one of fr,
		// rf, ff, so "--fr" and the like are always emitted in paired mode.
		comboMappingPairedOptionOrientation.select(0);
		comboMappingPairedOptionOrientation.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				updatePreview();
			}
		});
		
		return group;
	}

	/**
	 * A two-column grid: the existing-index radio and its field share the first row, then the
	 * create radio and a nested, 40-pixel-indented composite each span both columns.
	 */
	private Group createGroupIndex(Composite parent, int style) {
		Group group = new Group(parent, style);
		group.setText("Index");
		GridLayout layout = new GridLayout(2, false);
		group.setLayout(layout);

		// The two radios share this group and are mutually exclusive. Only this one has a
		// listener, but SWT also sends a selection event to a radio that loses its selection, so
		// choosing Create still refreshes the preview through it.
		buttonIndexUse = new Button(group, SWT.RADIO);
		buttonIndexUse.setText("Use existing index: ");
		buttonIndexUse.setSelection(true);
		buttonIndexUse.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				updatePreview();
			}
		});
		
		textIndexUse = new Text(group, SWT.BORDER | SWT.SINGLE | SWT.READ_ONLY);
		textIndexUse.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		new DropManager(textIndexUse, DND.DROP_COPY | DND.DROP_MOVE, 
				PreferenceManager.getInstance().get("ssh_host", ""), "21",
				PreferenceManager.getInstance().get("ssh_user", ""),
				PreferenceManager.getInstance().get("ssh_password", ""));
		textIndexUse.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				updatePreview();
			}
		});

		buttonIndexCreate = new Button(group, SWT.RADIO);
		buttonIndexCreate.setText("Create index");
		// Spanning both columns keeps the create radio on a row of its own, because its grid cell
		// has no companion field.
		buttonIndexCreate.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1));
		
		Composite compositeIndexCreate = new Composite(group, SWT.NONE);
		compositeIndexCreate.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
		layout = new GridLayout(2, false);
		layout.marginLeft = 40;
		compositeIndexCreate.setLayout(layout);
		
		Label labelIndexCreateInput = new Label(compositeIndexCreate, SWT.NONE);
		labelIndexCreateInput.setText("Input file:");
		// Read-only; the FASTA path arrives through the attached DropManager, and its folder is
		// reused as the location of the built index.
		textIndexCreateInput = new Text(compositeIndexCreate, SWT.BORDER | SWT.SINGLE | SWT.READ_ONLY);
		textIndexCreateInput.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		new DropManager(textIndexCreateInput, DND.DROP_COPY | DND.DROP_MOVE, 
				PreferenceManager.getInstance().get("ssh_host", ""), "21",
				PreferenceManager.getInstance().get("ssh_user", ""),
				PreferenceManager.getInstance().get("ssh_password", ""));
		textIndexCreateInput.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				updatePreview();
			}
		});
		
		Label labelIndexCreatePrefix = new Label(compositeIndexCreate, SWT.NONE);
		labelIndexCreatePrefix.setText("Prefix:");
		// Editable and not validated; whatever is typed is joined to the input's folder in both
		// getPreviewIndex and getIndexFile.
		textIndexCreatePrefix = new Text(compositeIndexCreate, SWT.BORDER | SWT.SINGLE);
		textIndexCreatePrefix.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		textIndexCreatePrefix.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				updatePreview();
			}
		});
		
		return group;
	}

}
