/*
 * Builds an SWT form that assembles BWA command lines from an index choice (reuse an existing
 * index or create one), a mapping mode (short single-end, short paired-end or long reads) and an
 * output folder. The input widgets' modify and selection listeners call updatePreview, which
 * rebuilds the read-only preview text from the current widget state through getPreviewIndex and
 * getPreviewMapping. Those two use getIndexFile, getOutputFile and inputFileNameSwitchExtension to
 * form paths. The widget fields are the shared state: the create methods assign them during
 * construction, and the preview methods read them afterwards. The RUN button passes the preview
 * text unchanged to a scheduled BwaJob.
 */
package com.calvetro.assembly.views;

import com.calvetro.commons.model.DropManager;
import com.calvetro.pipelinestools.utils.PipelineUtils;
import com.calvetro.piplinestools.jobs.pipeline.BwaJob;
import com.calvetro.utils.Constants;
import com.calvetro.utils.PreferenceManager;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.swt.SWT;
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

public class BwaComposite2 extends Composite {
	/**
	 * Radio pair in the Index group, so only one is selected at a time; getPreviewIndex and
	 * getIndexFile branch on which one it is. Use is selected when the form opens.
	 */
	private Button buttonIndexUse;
	private Text textIndexUse;
	private Button buttonIndexCreate;
	private Text textIndexCreateInput;
	private Text textIndexCreatePrefix;
	private Combo comboIndexCreateAlgorithm;
	/**
	 * Short and long reads form one radio pair in the Mapping group, and single-end and paired-end
	 * form a second pair inside the short-reads block. Short and single-end are selected when the
	 * form opens.
	 */
	private Button buttonMappingShort;
	private Button buttonMappingShortReadSingle;
	private Text textMappingShortReadSingle;
	private Button buttonMappingShortReadPaired;
	private Text textMappingShortReadPaired1;
	private Text textMappingShortReadPaired2;
	private Button buttonMappingShortReadSam;
	private Button buttonMappingLong;
	private Text textMappingLongRead;
	/**
	 * Read-only, and written only by updatePreview. Its text is exactly what RUN hands to BwaJob.
	 */
	private Text textCommandPreview;
	private Text textOutput;
	private String username;

	/**
	 * Lays out the sections top to bottom with FormLayout, each attached below the previous one.
	 * The index and mapping groups fill the left half, their help panels sit to the right, and the
	 * preview spans the full width. updatePreview is not called here, so the preview stays empty
	 * until the first widget event.
	 */
	public BwaComposite2(Composite parent, int style) {
		super(parent, style);
		FormLayout layout = new FormLayout();
		layout.marginHeight = 20;
		layout.marginWidth = 20;
		setLayout(layout);

		Label labelIntro = new Label(this, SWT.WRAP);
		labelIntro.setText("BWA is a software package for mapping low-divergent sequences against a large reference genome, such as the human genome.");
		FormData layoutData = new FormData();
		layoutData.top = new FormAttachment(0, 0);
		layoutData.left = new FormAttachment(0, 0);
		// A fixed width gives the wrapping label a line length; without it the label would be laid
		// out on a single line.
		layoutData.width = 800;
		labelIntro.setLayoutData(layoutData);

		Group groupIndex = createGroupIndex(this, SWT.NONE);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(labelIntro, 10);
		layoutData.left = new FormAttachment(0, 0);
		// Right edge at 50 percent of the composite's width, which leaves the right half for the
		// help panel attached beside the group.
		layoutData.right = new FormAttachment(50, 0);
		groupIndex.setLayoutData(layoutData);

		Composite compositeIndexHelp = createIndexHelp(this, SWT.NONE);
		layoutData = new FormData();
		// Aligns the help panel's top with the group's top edge, moved down 10 pixels, instead of
		// placing it below the group.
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

		Composite groupOutput = createGroupOutput(this, SWT.NONE);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(groupMapping, 10);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.right = new FormAttachment(50, 0);
		groupOutput.setLayoutData(layoutData);

		Group groupPreview = createGroupPreview(this, SWT.NONE);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(groupOutput, 20);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.right = new FormAttachment(100, 0);
		// Fixed height for the multi-line preview; the scroll bars set in createGroupPreview
		// handle longer command lists.
		layoutData.height = 120;
		groupPreview.setLayoutData(layoutData);

		Button buttonRun = new Button(this, SWT.PUSH);
		buttonRun.setText("RUN");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(groupPreview, 20);
		layoutData.left = new FormAttachment(0, 0);
		buttonRun.setLayoutData(layoutData);
		buttonRun.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Whatever the preview currently shows is passed as the command text, including a
				// WARNING line when getPreviewMapping produced one.
				BwaJob job = new BwaJob(textCommandPreview.getText());
				// Under the Eclipse Jobs API, setUser(true) marks the job as user-initiated so its
				// progress is shown to the user, and schedule queues it to run in the background.
				job.setUser(true);
				job.schedule();
			}
		});
		username = PreferenceManager.getInstance().get("ssh_user", "");
	}

	/**
	 * FillLayout makes the label fill the composite, so the text wraps at the 400-pixel width the
	 * constructor gives this panel.
	 */
	private Composite createIndexHelp(Composite parent, int style) {
		Composite composite = new Composite(parent, style);
		composite.setLayout(new FillLayout());
		Label labelHelp = new Label(composite, SWT.WRAP);
		labelHelp.setText("* Use an exisiting index: drag here any existing index .amb, .ann, .bwt, .pac, or .sa extension file which allows system to guess index name.\n\n* Create an index: drag here a FASTA file and type a prefix name for the output index file. ");
		return composite;
	}

	private Composite createMappingHelp(Composite parent, int style) {
		Composite composite = new Composite(parent, style);
		composite.setLayout(new FillLayout());
		Label labelHelp = new Label(composite, SWT.WRAP);
		labelHelp.setText("* Choose here the type of job that will be performed.\n* Input files can be directly used in .gz compressed format.\n* Optionally, output files can be converted to SAM format by checking the \"Convert output file to SAM\".\n* Mapping 454 long reads uses the bwasw command.");
		return composite;
	}

	/**
	 * Output-folder row. The folder path ends up in every mapping command, and getOutputFile is
	 * empty until this field has text.
	 */
	private Composite createGroupOutput(Composite parent, int style) {
		Composite composite = new Composite(parent, style);
		FormLayout layout = new FormLayout();
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		composite.setLayout(layout);
		Label labelOutput = new Label(composite, SWT.NONE);
		labelOutput.setText("Output folder: ");
		FormData layoutData = new FormData();
		layoutData.top = new FormAttachment(0, 0);
		layoutData.left = new FormAttachment(0, 0);
		labelOutput.setLayoutData(layoutData);
		// Read-only, so its text changes only through code, such as the DropManager below; every
		// change then fires the modify listener and refreshes the preview.
		textOutput = new Text(composite, SWT.BORDER | SWT.READ_ONLY | SWT.SINGLE);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(labelOutput, 0, SWT.CENTER);
		layoutData.left = new FormAttachment(labelOutput, 10);
		layoutData.right = new FormAttachment(100, 0);
		textOutput.setLayoutData(layoutData);
		textOutput.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				updatePreview();
			}
		});

		// Attaches a DropManager to the field, built with host, user and password values read from
		// the preferences; these values are read once, when the form is built.
		new DropManager(textOutput, 4, PreferenceManager.getInstance().get("ssh_host", ""), "21", PreferenceManager.getInstance().get("ssh_user", ""), PreferenceManager.getInstance().get("ssh_password", ""));
		return composite;

	}

	/**
	 * Joins the index command and the mapping commands into one preview. The index line comes
	 * first, so it precedes the mapping lines that refer to the index it creates. Either part may
	 * be empty.
	 */
	private void updatePreview() {
		StringBuilder builder = new StringBuilder();

		String previewIndex = getPreviewIndex();
		// getPreviewIndex returns a line without a newline, so one is added here;
		// getPreviewMapping already ends its lines with newlines.
		if (!previewIndex.isEmpty()) {
			builder.append(previewIndex + "\n");
		}

		String previewMapping = getPreviewMapping();
		if (!previewMapping.isEmpty()) {
			builder.append(previewMapping);
		}

		textCommandPreview.setText(builder.toString());
	}

	/**
	 * Returns an empty string unless Create index is selected. Example: input /ref/genome.fa,
	 * prefix hg and algorithm is give the executable followed by index, then -p with the sanitized
	 * form of /ref/ + / + hg, then -a is, then the sanitized input path.
	 */
	private String getPreviewIndex() {
		StringBuilder builder = new StringBuilder();
		if (buttonIndexCreate.getSelection()) {
			builder.append(Constants.PIPELINE_BWA_EXE + " index " );
			// -p is emitted only when a prefix has been typed, and its directory is always taken
			// from the input file's folder.
			if (!textIndexCreatePrefix.getText().isEmpty()) {
				builder.append("-p " + PipelineUtils.sanitizeFilePath(FilenameUtils.getFullPath(textIndexCreateInput.getText()) + "/"
						+ textIndexCreatePrefix.getText()) + " ");
			}
			// The combo is read-only and item 0 is selected at creation, so this is always is or
			// bwtsw.
			builder.append("-a " + comboIndexCreateAlgorithm.getText() + " ");
			if (!textIndexCreateInput.getText().isEmpty()) {
				builder.append(PipelineUtils.sanitizeFilePath(textIndexCreateInput.getText()));
			}
		}
		return builder.toString();
	}

	/**
	 * Index path shared by every mapping command. It comes from the existing-index file when Use
	 * is selected, and otherwise from the create-index input folder plus the prefix.
	 */
	private String getIndexFile() {
		String index = "";
		if (buttonIndexUse.getSelection()) {
			// Strips the last extension, so dropping /idx/hg19.fa.bwt gives /idx/ + hg19.fa =
			// /idx/hg19.fa before sanitizing; any of the .amb, .ann, .bwt, .pac or .sa files
			// yields the same base.
			index = PipelineUtils.sanitizeFilePath(FilenameUtils.getFullPath(textIndexUse.getText()) + FilenameUtils.getBaseName(textIndexUse.getText()));
		} else {
			// Built from the same parts as the -p argument in getPreviewIndex, so the mapping
			// commands point at the index that the index command creates: input /ref/genome.fa
			// with prefix hg gives /ref/ + / + hg.
			index = PipelineUtils.sanitizeFilePath(FilenameUtils.getFullPath(textIndexCreateInput.getText()) + "/" + textIndexCreatePrefix.getText());
		}
		return index;
	}

	/**
	 * Empty when no folder has been set. Callers test for that and leave out any command that
	 * would write into the folder.
	 */
	private String getOutputFile() {
		String output = "";
		if (!textOutput.getText().isEmpty()) {
			output = PipelineUtils.sanitizeFilePath(textOutput.getText());
		}
		return output;
	}

	/**
	 * Keeps only the base name, dropping both the directory and the last extension: /data/reads.fq
	 * with .bwa gives reads.bwa, and reads.fq.gz gives reads.fq.bwa. Callers put the output folder
	 * in front of the result.
	 */
	private String inputFileNameSwitchExtension(String inputFileName, String extension) {
		String output = "";
		output = FilenameUtils.getBaseName(inputFileName) + extension;
		return output;
	}

	/**
	 * Builds the mapping commands for the selected mode, one per line. A command is added only
	 * when every path it needs is present, so a half-filled form gives an empty or partial preview
	 * rather than a broken command.
	 */
	private String getPreviewMapping() {
		StringBuilder builder = new StringBuilder();
		if (buttonMappingShort.getSelection()) {
			// short read
			if (buttonMappingShortReadSingle.getSelection()) {
				// single end
				if (!textMappingShortReadSingle.getText().isEmpty()) {
					// Returning here discards everything else, including the samse line. The SAM
					// step below is therefore reached with a non-empty input only when the index
					// is set.
					if (getIndexFile().isEmpty()) {
						return "WARNING: index not specified\n";
					} else if (!getOutputFile().isEmpty()) {
						// The extension passed in is .bwa plus a newline, so the newline ending
						// this command comes from that argument. Input /data/r.fq with output /out
						// writes the alignment to /out/r.bwa.
						builder.append(Constants.PIPELINE_BWA_EXE + " aln "
										+ getIndexFile()
										+ " "
										+ PipelineUtils.sanitizeFilePath(textMappingShortReadSingle.getText())
										+ " > "
										+ getOutputFile()
										+ "/"
										+ inputFileNameSwitchExtension(textMappingShortReadSingle.getText(), ".bwa\n"));
					}
				}
				// This depends on the checkbox and on the same input file and output folder that
				// the aln line above needs.
				if (buttonMappingShortReadSam.getSelection() && !textMappingShortReadSingle.getText().isEmpty() && !getOutputFile().isEmpty()) {
					// The .bwa name is derived here from the same input file as in the aln line,
					// so samse reads the file that aln writes. The SAM output gets the same base
					// name with .sam.
					builder.append(Constants.PIPELINE_BWA_EXE + " samse "
							// index and alignment file
							+ getIndexFile() + " " + getOutputFile() + "/"
							+ inputFileNameSwitchExtension(textMappingShortReadSingle.getText(), ".bwa") + " "
							// input file
							+ PipelineUtils.sanitizeFilePath(textMappingShortReadSingle.getText()) 
							+ " > " + getOutputFile() + "/" + inputFileNameSwitchExtension(textMappingShortReadSingle.getText(), ".sam") + "\n");
				}
			} else {
				// paired end
				if (!textMappingShortReadPaired1.getText().isEmpty() && !textMappingShortReadPaired2.getText().isEmpty() && !getIndexFile().isEmpty()
						&& !getOutputFile().isEmpty()) {
					// Two separate aln runs, one per mate file, each writing its own .bwa file
					// into the output folder; both need all four values checked above.
					builder.append(Constants.PIPELINE_BWA_EXE + " aln " + getIndexFile() + " " + PipelineUtils.sanitizeFilePath(textMappingShortReadPaired1.getText()) + " > " + getOutputFile() + "/"
							+ inputFileNameSwitchExtension(textMappingShortReadPaired1.getText(), ".bwa") + "\n");
					builder.append(Constants.PIPELINE_BWA_EXE + " aln " + getIndexFile() + " " + PipelineUtils.sanitizeFilePath(textMappingShortReadPaired2.getText()) + " > " + getOutputFile() + "/"
							+ inputFileNameSwitchExtension(textMappingShortReadPaired2.getText(), ".bwa") + "\n");
				}
				// convert paired alignments to SAM, given the same inputs, index and output folder
				// as the aln lines above
				if (buttonMappingShortReadSam.getSelection() && !textMappingShortReadPaired1.getText().isEmpty() && !textMappingShortReadPaired2.getText().isEmpty()
						&& !getIndexFile().isEmpty() && !getOutputFile().isEmpty()) {
					// The paired SAM file is named after the first input file and written to the
					// output folder.
					builder.append(Constants.PIPELINE_BWA_EXE + " sampe " + getIndexFile() + " "
							+ getOutputFile() + "/" + inputFileNameSwitchExtension(textMappingShortReadPaired1.getText(), ".bwa") + " "
							+ getOutputFile() + "/" + inputFileNameSwitchExtension(textMappingShortReadPaired2.getText(), ".bwa") + " "
							+ PipelineUtils.sanitizeFilePath(textMappingShortReadPaired1.getText()) + " "
							+ PipelineUtils.sanitizeFilePath(textMappingShortReadPaired2.getText()) + " > "
							+ getOutputFile() + "/" + inputFileNameSwitchExtension(textMappingShortReadPaired1.getText(), ".sam") +  "\n");
				}
			}
		} else {
			// long read
			if (!textMappingLongRead.getText().isEmpty() && !getIndexFile().isEmpty() && !getOutputFile().isEmpty()) {
				// Long reads are written straight to a .sam file in one command; there is no
				// separate conversion step and the SAM checkbox is not consulted.
				builder.append(Constants.PIPELINE_BWA_EXE + " bwasw " + getIndexFile()
						+ " " + PipelineUtils.sanitizeFilePath(textMappingLongRead.getText()) + " > " + getOutputFile() + "/"
						+ inputFileNameSwitchExtension(textMappingLongRead.getText(), ".sam") + "\n");
			}
		}
		return builder.toString();
	}

	/**
	 * The group's FillLayout margins inset the preview text, and the text fills the rest of the
	 * group.
	 */
	private Group createGroupPreview(Composite parent, int style) {
		Group group = new Group(parent, style);
		group.setText("Command preview");
		FillLayout layout = new FillLayout();
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		group.setLayout(layout);
		// WRAP together with both scroll bars lets long command lines wrap while the vertical bar
		// handles many lines.
		textCommandPreview = new Text(group, SWT.BORDER | SWT.V_SCROLL | SWT.READ_ONLY | SWT.MULTI | SWT.H_SCROLL | SWT.WRAP);
		return group;
	}

	/**
	 * Each mode's input block sits under its radio button, indented by 40 pixels, and the
	 * long-reads radio is attached below the short-reads block.
	 */
	private Group createGroupMapping(Composite parent, int style) {
		Group group = new Group(parent, style);
		group.setText("Mapping");
		FormLayout layout = new FormLayout();
		layout.marginWidth = 10;
		layout.marginHeight = 10;
		group.setLayout(layout);

		FormData layoutData = new FormData();
		buttonMappingShort = new Button(group, SWT.RADIO);
		buttonMappingShort.setText("Short reads");
		buttonMappingShort.setSelection(true);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(0, 0);
		layoutData.left = new FormAttachment(0, 0);
		buttonMappingShort.setLayoutData(layoutData);
		buttonMappingShort.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				updatePreview();
			}
		});
		Composite groupMappingShort = createGroupShortReads(group, SWT.NONE);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(buttonMappingShort, 10);
		layoutData.left = new FormAttachment(0, 40);
		layoutData.right = new FormAttachment(100, 0);
		groupMappingShort.setLayoutData(layoutData);

		buttonMappingLong = new Button(group, SWT.RADIO);
		buttonMappingLong.setText("Long reads");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(groupMappingShort, 10);
		layoutData.left = new FormAttachment(0, 0);
		buttonMappingLong.setLayoutData(layoutData);
		buttonMappingLong.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				updatePreview();
			}
		});
		Composite groupMappingLong = createGroupLongReads(group, SWT.NONE);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(buttonMappingLong, 10);
		layoutData.left = new FormAttachment(0, 40);
		layoutData.right = new FormAttachment(100, 0);
		groupMappingLong.setLayoutData(layoutData);
		return group;

	}

	/**
	 * Single input field for the long-reads file; the 30-pixel label offset adds to the 40-pixel
	 * indent set by createGroupMapping.
	 */
	private Composite createGroupLongReads(Composite parent, int style) {
		Composite group = new Composite(parent, style);
		FormLayout layout = new FormLayout();
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		group.setLayout(layout);

		FormData layoutData = new FormData();
		Label labelMappingLongRead = new Label(group, SWT.NONE);
		labelMappingLongRead.setText("Input file: ");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(0, 0);
		layoutData.left = new FormAttachment(0, 30);
		labelMappingLongRead.setLayoutData(layoutData);

		textMappingLongRead = new Text(group, SWT.BORDER | SWT.READ_ONLY | SWT.SINGLE);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(labelMappingLongRead, 0, SWT.CENTER);
		layoutData.left = new FormAttachment(labelMappingLongRead, 10);
		layoutData.right = new FormAttachment(100, 0);
		textMappingLongRead.setLayoutData(layoutData);
		textMappingLongRead.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				updatePreview();
			}
		});

		new DropManager(textMappingLongRead, 3, PreferenceManager.getInstance().get("ssh_host", ""), "21", PreferenceManager.getInstance().get("ssh_user", ""), PreferenceManager.getInstance().get("ssh_password", ""));
		return group;
	}

	/**
	 * Holds both short-read modes and the SAM checkbox. The checkbox sits outside either mode, so
	 * getPreviewMapping applies it to whichever of the two is selected.
	 */
	private Composite createGroupShortReads(Composite parent, int style) {
		Composite group = new Composite(parent, style);
		FormLayout layout = new FormLayout();
		group.setLayout(layout);

		FormData layoutData = new FormData();
		buttonMappingShortReadSingle = new Button(group, SWT.RADIO);
		buttonMappingShortReadSingle.setText("Single-end");
		buttonMappingShortReadSingle.setSelection(true);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(0, 0);
		layoutData.left = new FormAttachment(0, 0);
		buttonMappingShortReadSingle.setLayoutData(layoutData);
		buttonMappingShortReadSingle.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				updatePreview();
			}
		});

		Label labelMappingShortReadSingle = new Label(group, SWT.NONE);
		labelMappingShortReadSingle.setText("Input file: ");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(buttonMappingShortReadSingle, 10);
		layoutData.left = new FormAttachment(0, 40);
		labelMappingShortReadSingle.setLayoutData(layoutData);

		textMappingShortReadSingle = new Text(group, SWT.BORDER | SWT.READ_ONLY | SWT.SINGLE);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(labelMappingShortReadSingle, 0, SWT.CENTER);
		layoutData.left = new FormAttachment(labelMappingShortReadSingle, 10);
		layoutData.right = new FormAttachment(100, 0);
		textMappingShortReadSingle.setLayoutData(layoutData);
		textMappingShortReadSingle.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				updatePreview();
			}
		});

		new DropManager(textMappingShortReadSingle, 3, PreferenceManager.getInstance().get("ssh_host", ""), "21", PreferenceManager.getInstance().get("ssh_user", ""), PreferenceManager.getInstance().get("ssh_password", ""));

		// Attached below the single-end label row, so the paired-end radio and its two inputs
		// stack under the single-end input.
		buttonMappingShortReadPaired = new Button(group, SWT.RADIO);
		buttonMappingShortReadPaired.setText("Paired-end");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(labelMappingShortReadSingle, 10);
		layoutData.left = new FormAttachment(0, 0);
		buttonMappingShortReadPaired.setLayoutData(layoutData);
		buttonMappingShortReadPaired.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				updatePreview();
			}
		});

		Label labelMappingShortReadPaired1 = new Label(group, SWT.NONE);
		labelMappingShortReadPaired1.setText("Input file 1: ");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(buttonMappingShortReadPaired, 10);
		layoutData.left = new FormAttachment(0, 40);
		labelMappingShortReadPaired1.setLayoutData(layoutData);
		textMappingShortReadPaired1 = new Text(group, SWT.BORDER | SWT.READ_ONLY | SWT.SINGLE);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(labelMappingShortReadPaired1, 0, SWT.CENTER);
		layoutData.left = new FormAttachment(labelMappingShortReadPaired1, 10);
		layoutData.right = new FormAttachment(100, 0);
		textMappingShortReadPaired1.setLayoutData(layoutData);
		textMappingShortReadPaired1.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				updatePreview();
			}
		});
		new DropManager(textMappingShortReadPaired1, 3, PreferenceManager.getInstance().get("ssh_host", ""), "21", PreferenceManager.getInstance().get("ssh_user", ""), PreferenceManager.getInstance().get("ssh_password", ""));

		Label labelMappingShortReadPaired2 = new Label(group, SWT.NONE);
		labelMappingShortReadPaired2.setText("Input file 2: ");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(labelMappingShortReadPaired1, 10);
		layoutData.left = new FormAttachment(0, 40);
		labelMappingShortReadPaired2.setLayoutData(layoutData);
		textMappingShortReadPaired2 = new Text(group, SWT.BORDER | SWT.READ_ONLY | SWT.SINGLE);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(labelMappingShortReadPaired2, 0, SWT.CENTER);
		layoutData.left = new FormAttachment(labelMappingShortReadPaired2, 10);
		layoutData.right = new FormAttachment(100, 0);
		textMappingShortReadPaired2.setLayoutData(layoutData);
		textMappingShortReadPaired2.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				updatePreview();
			}
		});
		new DropManager(textMappingShortReadPaired2, 3, PreferenceManager.getInstance().get("ssh_host", ""), "21", PreferenceManager.getInstance().get("ssh_user", ""), PreferenceManager.getInstance().get("ssh_password", ""));

		buttonMappingShortReadSam = new Button(group, SWT.CHECK);
		buttonMappingShortReadSam.setText("Convert output file to SAM");
		// Unchecked at start, so by default only aln lines are produced and no samse or sampe
		// line.
		buttonMappingShortReadSam.setSelection(false);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(labelMappingShortReadPaired2, 20);
		layoutData.left = new FormAttachment(0, 0);
		buttonMappingShortReadSam.setLayoutData(layoutData);
		buttonMappingShortReadSam.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				updatePreview();
			}
		});
		return group;
	}

	/**
	 * Two-column grid: the Use radio and its field share one row, and the Create radio and its
	 * sub-form each span both columns.
	 */
	private Group createGroupIndex(Composite parent, int style) {
		Group group = new Group(parent, style);
		group.setText("Index");
		GridLayout layout = new GridLayout(2, false);
		group.setLayout(layout);

		buttonIndexUse = new Button(group, SWT.RADIO);
		buttonIndexUse.setText("Use existing index: ");
		buttonIndexUse.setSelection(true);
		// SWT sends selection events to a radio button when it is deselected as well as when it is
		// selected, so this listener also runs when Create index is picked, which has no listener
		// of its own.
		buttonIndexUse.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				updatePreview();
			}
		});

		textIndexUse = new Text(group, SWT.BORDER | SWT.READ_ONLY | SWT.SINGLE);
		textIndexUse.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		new DropManager(textIndexUse, 3, PreferenceManager.getInstance().get("ssh_host", ""), "21", PreferenceManager.getInstance().get("ssh_user", ""), PreferenceManager.getInstance().get("ssh_password", ""));
		textIndexUse.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				updatePreview();
			}
		});

		buttonIndexCreate = new Button(group, SWT.RADIO);
		buttonIndexCreate.setText("Create index");
		buttonIndexCreate.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1));

		Composite compositeIndexCreate = new Composite(group, SWT.NONE);
		compositeIndexCreate.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
		layout = new GridLayout(2, false);
		// Indents the create-index fields under their radio button.
		layout.marginLeft = 40;
		compositeIndexCreate.setLayout(layout);

		Label labelIndexCreateInput = new Label(compositeIndexCreate, SWT.NONE);
		labelIndexCreateInput.setText("Input file:");
		textIndexCreateInput = new Text(compositeIndexCreate, SWT.BORDER | SWT.READ_ONLY | SWT.SINGLE);
		textIndexCreateInput.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		new DropManager(textIndexCreateInput, 3, PreferenceManager.getInstance().get("ssh_host", ""), "21", PreferenceManager.getInstance().get("ssh_user", ""), PreferenceManager.getInstance().get("ssh_password", ""));
		textIndexCreateInput.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				updatePreview();
			}
		});
		Label labelIndexCreatePrefix = new Label(compositeIndexCreate, SWT.NONE);
		labelIndexCreatePrefix.setText("Prefix:");
		// The only free-typing field in the form: it is not read-only and has no DropManager.
		textIndexCreatePrefix = new Text(compositeIndexCreate, SWT.SINGLE | SWT.BORDER);
		textIndexCreatePrefix.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		textIndexCreatePrefix.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				updatePreview();
			}
		});

		Label labelIndexCreateAlgorithm = new Label(compositeIndexCreate, SWT.NONE);
		labelIndexCreateAlgorithm.setText("Algorigthm:");
		comboIndexCreateAlgorithm = new Combo(compositeIndexCreate, SWT.DROP_DOWN | SWT.READ_ONLY);
		comboIndexCreateAlgorithm.setItems(new String[] { "is", "bwtsw" });
		comboIndexCreateAlgorithm.select(0);
		comboIndexCreateAlgorithm.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				updatePreview();
			}
		});
		return group;
	}

}
