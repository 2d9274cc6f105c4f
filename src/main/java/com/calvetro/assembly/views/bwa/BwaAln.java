/*
 * Builds an SWT form that assembles a "bwa aln" command line from user input and shows it live in
 * a preview label. The constructor lays out the database and query fields, an editable output
 * name, the options grid from createOptionsGroup, the preview group from createPreviewCommand and
 * a RUN button. Each input is wired to updatePreview, which rebuilds the whole command from the
 * current widget state on every change. updatePreview reads labelPreview and username, which are
 * assigned only during construction, so it must not run before the constructor has finished. A
 * modify event fired earlier would hit a null label.
 */
package com.calvetro.assembly.views.bwa;

import com.calvetro.commons.model.DropManager;
import com.calvetro.utils.PreferenceManager;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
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
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Panel for building a "bwa aln" command.
 */
public class BwaAln extends Composite {
	/**
	 * Read-only field. updatePreview prefixes its text with "/home/" and the user name, so the
	 * text must begin with a slash to form a valid path.
	 */
	private Text textDatabase;
	private Text textQuery;
	private Text textOutput;
	/**
	 * Each option text field feeds the bwa flag of the same letter. An empty field leaves that
	 * flag out, and any other content is appended verbatim with no validation.
	 */
	private Text textOption_n;
	private Text textOption_o;
	private Text textOption_e;
	private Text textOption_d;
	private Text textOption_i;
	private Text textOption_l;
	private Text textOption_k;
	private Text textOption_t;
	private Text textOption_M;
	private Text textOption_O;
	private Text textOption_E;
	private Text textOption_R;
	private Text textOption_q;
	private Text textOption_B;
	/**
	 * Each checkbox adds its bare flag to the command when checked and nothing when unchecked.
	 */
	private Button checkOption_c;
	private Button checkOption_N;
	private Button checkOption_I;
	private Button checkOption_b;
	private Button checkOption_0;
	private Button checkOption_1;
	private Button checkOption_2;
	/**
	 * Assigned in createPreviewCommand. updatePreview replaces its whole text on every change.
	 */
	private Label labelPreview;

	/**
	 * Read once at the end of the constructor, so later changes to the ssh_user preference are not
	 * reflected in this panel.
	 */
	private String username;

	/**
	 * Width hint for the third grid column, which holds the option text fields and checkboxes.
	 */
	private final int INPUT_WIDTH = 200;
	/**
	 * Width hint for the wrapped description column of the options grid.
	 */
	private final int DESC_WIDTH = 600;

	/**
	 * Create the widget.
	 */
	public BwaAln(Composite parent, int style) {
		// Each row uses FormData attachments to controls created earlier, so the creation order
		// below sets the vertical order. Moving a block would leave an attachment pointing at a
		// control that has not been laid out yet.
		super(parent, style);
		FormLayout layout = new FormLayout();
		layout.marginHeight = 20;
		layout.marginWidth = 20;
		setLayout(layout);

		FormData layoutData = new FormData();
		// The fixed width of 800 gives SWT.WRAP a bound, so a long intro text breaks into lines
		// instead of widening the form.
		Label labelIntro = new Label(this, SWT.WRAP);
		labelIntro.setText("ALN: Find the SA coordinates of the input reads.");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(0, 0);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.width = 800;
		labelIntro.setLayoutData(layoutData);

		Label labelDatabase = new Label(this, SWT.NONE);
		labelDatabase.setText("Drop here database.fasta file:");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(labelIntro, 20);
		layoutData.left = new FormAttachment(0, 0);
		labelDatabase.setLayoutData(layoutData);

		textDatabase = new Text(this, SWT.BORDER | SWT.READ_ONLY | SWT.SINGLE);
		layoutData = new FormData();
		// Attaching the top with SWT.CENTER centres the field vertically on its label, so label
		// and field share one row.
		layoutData.top = new FormAttachment(labelDatabase, 0, SWT.CENTER);
		layoutData.left = new FormAttachment(labelDatabase, 10);
		layoutData.width = 400;
		textDatabase.setLayoutData(layoutData);
		// Fires for any text change, including text set programmatically on this read-only field,
		// so the preview follows each dropped file.
		textDatabase.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				updatePreview();
			}
		});
		// Registers a DropManager on the field with copy and move operations. It passes the host,
		// user and password from PreferenceManager, each defaulting to an empty string when unset.
		// The returned instance is not stored.
		new DropManager(textDatabase, DND.DROP_COPY | DND.DROP_MOVE, PreferenceManager.getInstance().get("ssh_host", ""),
				"21", PreferenceManager.getInstance().get("ssh_user", ""), PreferenceManager.getInstance().get("ssh_password", ""));

		Label labelInput = new Label(this, SWT.NONE);
		labelInput.setText("Drop here query.fq file:");
		layoutData = new FormData();
		// Rows chain from label to label rather than from the text fields, keeping a fixed
		// 20-pixel step between rows.
		layoutData.top = new FormAttachment(labelDatabase, 20);
		layoutData.left = new FormAttachment(0, 0);
		labelInput.setLayoutData(layoutData);

		textQuery = new Text(this, SWT.BORDER | SWT.READ_ONLY | SWT.SINGLE);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(labelInput, 0, SWT.CENTER);
		layoutData.left = new FormAttachment(labelInput, 10);
		layoutData.width = 400;
		textQuery.setLayoutData(layoutData);
		textQuery.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				updatePreview();
			}
		});
		// Same drop setup as the database field. The preferences are read again here, not shared
		// with the earlier call.
		new DropManager(textQuery, DND.DROP_COPY | DND.DROP_MOVE, PreferenceManager.getInstance().get("ssh_host", ""),
				"21", PreferenceManager.getInstance().get("ssh_user", ""), PreferenceManager.getInstance().get("ssh_password", ""));

		Label labelOutput = new Label(this, SWT.NONE);
		labelOutput.setText("Type output filename:");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(labelInput, 20);
		layoutData.left = new FormAttachment(0, 0);
		labelOutput.setLayoutData(layoutData);

		// Unlike the two fields above, this one is editable, because the output name is typed
		// rather than dropped.
		textOutput = new Text(this, SWT.BORDER | SWT.SINGLE);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(labelOutput, 0, SWT.CENTER);
		layoutData.left = new FormAttachment(labelOutput, 10);
		layoutData.width = 400;
		textOutput.setLayoutData(layoutData);
		// Each keystroke regenerates the preview, including the output redirection built from this
		// name.
		textOutput.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				updatePreview();
			}
		});

		// Add the options group
		Group groupOptions = createOptionsGroup(this, SWT.NONE);
		layoutData = new FormData();
		// The options grid sits below the output row, with its left edge aligned to the output
		// label.
		layoutData.top = new FormAttachment(labelOutput, 20);
		layoutData.left = new FormAttachment(labelOutput, 0, SWT.LEFT);
		groupOptions.setLayoutData(layoutData);

		// Add the preview group
		Group groupPreview = createPreviewCommand(this, SWT.NONE);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(groupOptions, 10);
		layoutData.left = new FormAttachment(0, 0);
		// Attaching left at 0% and right at 100% stretches the preview across the full form width,
		// giving the wrapping label room to fill.
		layoutData.right = new FormAttachment(100, 0);
		groupPreview.setLayoutData(layoutData);

		Button buttonRun = new Button(this, SWT.PUSH);
		buttonRun.setText("RUN");
		layoutData = new FormData();
		// The RUN button is placed under the preview, aligned with its left edge.
		layoutData.top = new FormAttachment(groupPreview, 20);
		layoutData.left = new FormAttachment(groupPreview, 0, SWT.LEFT);
		buttonRun.setLayoutData(layoutData);

		// Cached only after all widgets exist. Any preview built before this point would insert
		// "null" into the paths.
		username = PreferenceManager.getInstance().get("ssh_user", "");
	}

	/**
	 * Create the group of options.
	 */
	private Group createOptionsGroup(Composite parent, int style) {
		// The grid has three columns, and each option adds exactly three children in order: flag
		// label, description, input. Adding or removing a single widget would shift every later
		// row out of its columns.
		Group groupOptions = new Group(parent, SWT.SHADOW_ETCHED_IN);
		GridLayout layout = new GridLayout(3, false);
		groupOptions.setLayout(layout);

		GridData layoutData = new GridData();
		Label label = new Label(groupOptions, SWT.NONE);
		label.setText("-n");
		layoutData = new GridData();
		// Only the first flag label sets a width hint. The grid column takes the widest cell, so
		// this 100-pixel hint sizes the flag column for all rows.
		layoutData.widthHint = 100;
		// TOP alignment keeps the short flag label level with the first line of a multi-line
		// description beside it.
		layoutData.verticalAlignment = SWT.TOP;
		label.setLayoutData(layoutData);

		// SWT.WRAP together with the DESC_WIDTH hint makes long descriptions break within 600
		// pixels instead of widening the group.
		label = new Label(groupOptions, SWT.WRAP);
		label.setText("Maximum edit distance if the value is INT, or the fraction of missing alignments given 2% uniform base error rate if FLOAT. In the latter case, the maximum edit distance is automatically chosen for different read lengths. [0.04]");
		layoutData = new GridData();
		layoutData.widthHint = DESC_WIDTH;
		label.setLayoutData(layoutData);

		// Text is passed through unchanged. For example, typing 0.04 yields "-n 0.04 " in the
		// preview.
		textOption_n = new Text(groupOptions, SWT.BORDER | SWT.SINGLE);
		layoutData = new GridData();
		layoutData.widthHint = INPUT_WIDTH;
		layoutData.verticalAlignment = SWT.TOP;
		textOption_n.setLayoutData(layoutData);

		label = new Label(groupOptions, SWT.NONE);
		label.setText("-o");
		layoutData = new GridData();
		layoutData.verticalAlignment = SWT.TOP;
		label.setLayoutData(layoutData);

		label = new Label(groupOptions, SWT.WRAP);
		label.setText("Maximum number of gap opens [1]");
		layoutData = new GridData();
		layoutData.widthHint = DESC_WIDTH;
		label.setLayoutData(layoutData);

		textOption_o = new Text(groupOptions, SWT.BORDER | SWT.SINGLE);
		layoutData = new GridData();
		layoutData.widthHint = INPUT_WIDTH;
		layoutData.verticalAlignment = SWT.TOP;
		textOption_o.setLayoutData(layoutData);

		label = new Label(groupOptions, SWT.NONE);
		label.setText("-e");
		layoutData = new GridData();
		layoutData.verticalAlignment = SWT.TOP;
		label.setLayoutData(layoutData);

		label = new Label(groupOptions, SWT.WRAP);
		label.setText("Maximum number of gap extensions, -1 for k-difference mode (disallowing long gaps) [-1]");
		layoutData = new GridData();
		layoutData.widthHint = DESC_WIDTH;
		label.setLayoutData(layoutData);

		textOption_e = new Text(groupOptions, SWT.BORDER | SWT.SINGLE);
		layoutData = new GridData();
		layoutData.widthHint = INPUT_WIDTH;
		layoutData.verticalAlignment = SWT.TOP;
		textOption_e.setLayoutData(layoutData);

		label = new Label(groupOptions, SWT.NONE);
		label.setText("-d");
		layoutData = new GridData();
		layoutData.verticalAlignment = SWT.TOP;
		label.setLayoutData(layoutData);

		label = new Label(groupOptions, SWT.WRAP);
		label.setText("Disallow a long deletion within INT bp towards the 3’-end [16]");
		layoutData = new GridData();
		layoutData.widthHint = DESC_WIDTH;
		label.setLayoutData(layoutData);

		textOption_d = new Text(groupOptions, SWT.BORDER | SWT.SINGLE);
		layoutData = new GridData();
		layoutData.widthHint = INPUT_WIDTH;
		layoutData.verticalAlignment = SWT.TOP;
		textOption_d.setLayoutData(layoutData);

		label = new Label(groupOptions, SWT.NONE);
		label.setText("-i");
		layoutData = new GridData();
		layoutData.verticalAlignment = SWT.TOP;
		label.setLayoutData(layoutData);

		label = new Label(groupOptions, SWT.WRAP);
		label.setText("Disallow an indel within INT bp towards the ends [5]");
		layoutData = new GridData();
		layoutData.widthHint = DESC_WIDTH;
		label.setLayoutData(layoutData);

		textOption_i = new Text(groupOptions, SWT.BORDER | SWT.SINGLE);
		layoutData = new GridData();
		layoutData.widthHint = INPUT_WIDTH;
		layoutData.verticalAlignment = SWT.TOP;
		textOption_i.setLayoutData(layoutData);

		label = new Label(groupOptions, SWT.NONE);
		label.setText("-l");
		layoutData = new GridData();
		layoutData.verticalAlignment = SWT.TOP;
		label.setLayoutData(layoutData);

		label = new Label(groupOptions, SWT.WRAP);
		label.setText("Take the first INT subsequence as seed. If INT is larger than the query sequence, seeding will be disabled. For long reads, this option is typically ranged from 25 to 35 for ‘-k 2’. [inf]");
		layoutData = new GridData();
		layoutData.widthHint = DESC_WIDTH;
		label.setLayoutData(layoutData);

		textOption_l = new Text(groupOptions, SWT.BORDER | SWT.SINGLE);
		layoutData = new GridData();
		layoutData.widthHint = INPUT_WIDTH;
		layoutData.verticalAlignment = SWT.TOP;
		textOption_l.setLayoutData(layoutData);

		label = new Label(groupOptions, SWT.NONE);
		label.setText("-k");
		layoutData = new GridData();
		layoutData.verticalAlignment = SWT.TOP;
		label.setLayoutData(layoutData);

		label = new Label(groupOptions, SWT.WRAP);
		label.setText("Maximum edit distance in the seed [2]");
		layoutData = new GridData();
		layoutData.widthHint = DESC_WIDTH;
		label.setLayoutData(layoutData);

		textOption_k = new Text(groupOptions, SWT.BORDER | SWT.SINGLE);
		layoutData = new GridData();
		layoutData.widthHint = INPUT_WIDTH;
		layoutData.verticalAlignment = SWT.TOP;
		textOption_k.setLayoutData(layoutData);

		label = new Label(groupOptions, SWT.NONE);
		label.setText("-t");
		layoutData = new GridData();
		layoutData.verticalAlignment = SWT.TOP;
		label.setLayoutData(layoutData);

		label = new Label(groupOptions, SWT.WRAP);
		label.setText("Number of threads (multi-threading mode) [1]");
		layoutData = new GridData();
		layoutData.widthHint = DESC_WIDTH;
		label.setLayoutData(layoutData);

		textOption_t = new Text(groupOptions, SWT.BORDER | SWT.SINGLE);
		layoutData = new GridData();
		layoutData.widthHint = INPUT_WIDTH;
		layoutData.verticalAlignment = SWT.TOP;
		textOption_t.setLayoutData(layoutData);

		label = new Label(groupOptions, SWT.NONE);
		label.setText("-M");
		layoutData = new GridData();
		layoutData.verticalAlignment = SWT.TOP;
		label.setLayoutData(layoutData);

		label = new Label(groupOptions, SWT.WRAP);
		label.setText("Mismatch penalty. BWA will not search for suboptimal hits with a score lower than (bestScore-misMsc). [3]");
		layoutData = new GridData();
		layoutData.widthHint = DESC_WIDTH;
		label.setLayoutData(layoutData);

		textOption_M = new Text(groupOptions, SWT.BORDER | SWT.SINGLE);
		layoutData = new GridData();
		layoutData.widthHint = INPUT_WIDTH;
		layoutData.verticalAlignment = SWT.TOP;
		textOption_M.setLayoutData(layoutData);

		label = new Label(groupOptions, SWT.NONE);
		label.setText("-O");
		layoutData = new GridData();
		layoutData.verticalAlignment = SWT.TOP;
		label.setLayoutData(layoutData);

		label = new Label(groupOptions, SWT.WRAP);
		label.setText("Gap open penalty. [6]");
		layoutData = new GridData();
		layoutData.widthHint = DESC_WIDTH;
		label.setLayoutData(layoutData);

		textOption_O = new Text(groupOptions, SWT.BORDER | SWT.SINGLE);
		layoutData = new GridData();
		layoutData.widthHint = INPUT_WIDTH;
		layoutData.verticalAlignment = SWT.TOP;
		textOption_O.setLayoutData(layoutData);

		label = new Label(groupOptions, SWT.NONE);
		label.setText("-E");
		layoutData = new GridData();
		layoutData.verticalAlignment = SWT.TOP;
		label.setLayoutData(layoutData);

		label = new Label(groupOptions, SWT.WRAP);
		label.setText("Gap extension penalty [4]");
		layoutData = new GridData();
		layoutData.widthHint = DESC_WIDTH;
		label.setLayoutData(layoutData);

		textOption_E = new Text(groupOptions, SWT.BORDER | SWT.SINGLE);
		layoutData = new GridData();
		layoutData.widthHint = INPUT_WIDTH;
		layoutData.verticalAlignment = SWT.TOP;
		textOption_E.setLayoutData(layoutData);

		label = new Label(groupOptions, SWT.NONE);
		label.setText("-R");
		layoutData = new GridData();
		layoutData.verticalAlignment = SWT.TOP;
		label.setLayoutData(layoutData);

		label = new Label(groupOptions, SWT.WRAP);
		label.setText("Proceed with suboptimal alignments if there are no more than INT equally best hits. This option only affects paired-end mapping. Increasing this threshold helps to improve the pairing accuracy at the cost of speed, especially for short reads (~32bp).");
		layoutData = new GridData();
		layoutData.widthHint = DESC_WIDTH;
		label.setLayoutData(layoutData);

		textOption_R = new Text(groupOptions, SWT.BORDER | SWT.SINGLE);
		layoutData = new GridData();
		layoutData.widthHint = INPUT_WIDTH;
		layoutData.verticalAlignment = SWT.TOP;
		textOption_R.setLayoutData(layoutData);

		label = new Label(groupOptions, SWT.NONE);
		label.setText("-c");
		layoutData = new GridData();
		layoutData.verticalAlignment = SWT.TOP;
		label.setLayoutData(layoutData);

		label = new Label(groupOptions, SWT.WRAP);
		label.setText("Reverse query but not complement it, which is required for alignment in the color space. (Disabled since 0.6.x) ");
		layoutData = new GridData();
		layoutData.widthHint = DESC_WIDTH;
		label.setLayoutData(layoutData);

		// Checkbox rows put an SWT.CHECK button in the input column. It starts unchecked, so the
		// flag is absent until the user ticks it.
		checkOption_c = new Button(groupOptions, SWT.CHECK);
		checkOption_c.setSelection(false);
		layoutData = new GridData();
		layoutData.widthHint = INPUT_WIDTH;
		layoutData.verticalAlignment = SWT.TOP;
		checkOption_c.setLayoutData(layoutData);		

		label = new Label(groupOptions, SWT.NONE);
		label.setText("-N");
		layoutData = new GridData();
		layoutData.verticalAlignment = SWT.TOP;
		label.setLayoutData(layoutData);

		label = new Label(groupOptions, SWT.WRAP);
		label.setText("Disable iterative search. All hits with no more than maxDiff differences will be found. This mode is much slower than the default.");
		layoutData = new GridData();
		layoutData.widthHint = DESC_WIDTH;
		label.setLayoutData(layoutData);

		checkOption_N = new Button(groupOptions, SWT.CHECK);
		checkOption_N.setSelection(false);
		layoutData = new GridData();
		layoutData.widthHint = INPUT_WIDTH;
		layoutData.verticalAlignment = SWT.TOP;
		checkOption_N.setLayoutData(layoutData);	

		label = new Label(groupOptions, SWT.NONE);
		label.setText("-q");
		layoutData = new GridData();
		layoutData.verticalAlignment = SWT.TOP;
		label.setLayoutData(layoutData);

		label = new Label(groupOptions, SWT.WRAP);
		// The doubled backslash in the Java literal shows as a single backslash in the label text.
		label.setText("Parameter for read trimming. BWA trims a read down to argmax_x{\\sum_{i=x+1}^l(INT-q_i)} if q_l<INT where l is the original read length. [0]");
		layoutData = new GridData();
		layoutData.widthHint = DESC_WIDTH;
		label.setLayoutData(layoutData);

		textOption_q = new Text(groupOptions, SWT.BORDER | SWT.SINGLE);
		layoutData = new GridData();
		layoutData.widthHint = INPUT_WIDTH;
		layoutData.verticalAlignment = SWT.TOP;
		textOption_q.setLayoutData(layoutData);

		label = new Label(groupOptions, SWT.NONE);
		label.setText("-I");
		layoutData = new GridData();
		layoutData.verticalAlignment = SWT.TOP;
		label.setLayoutData(layoutData);

		label = new Label(groupOptions, SWT.WRAP);
		label.setText("The input is in the Illumina 1.3+ read format (quality equals ASCII-64).");
		layoutData = new GridData();
		layoutData.widthHint = DESC_WIDTH;
		label.setLayoutData(layoutData);

		checkOption_I = new Button(groupOptions, SWT.CHECK);
		checkOption_I.setSelection(false);
		layoutData = new GridData();
		layoutData.widthHint = INPUT_WIDTH;
		layoutData.verticalAlignment = SWT.TOP;
		checkOption_I.setLayoutData(layoutData);	

		label = new Label(groupOptions, SWT.NONE);
		label.setText("-B");
		layoutData = new GridData();
		layoutData.verticalAlignment = SWT.TOP;
		label.setLayoutData(layoutData);

		label = new Label(groupOptions, SWT.WRAP);
		label.setText("Length of barcode starting from the 5’-end. When INT is positive, the barcode of each read will be trimmed before mapping and will be written at the BC SAM tag. For paired-end reads, the barcode from both ends are concatenated. [0]");
		layoutData = new GridData();
		layoutData.widthHint = DESC_WIDTH;
		label.setLayoutData(layoutData);

		// Although -B appears after -q on screen, updatePreview emits it right after -k.
		textOption_B = new Text(groupOptions, SWT.BORDER | SWT.SINGLE);
		layoutData = new GridData();
		layoutData.widthHint = INPUT_WIDTH;
		layoutData.verticalAlignment = SWT.TOP;
		textOption_B.setLayoutData(layoutData);

		label = new Label(groupOptions, SWT.NONE);
		label.setText("-b");
		layoutData = new GridData();
		layoutData.verticalAlignment = SWT.TOP;
		label.setLayoutData(layoutData);

		label = new Label(groupOptions, SWT.WRAP);
		label.setText("Specify the input read sequence file is the BAM format. For paired-end data, two ends in a pair must be grouped together and options -1 or -2 are usually applied to specify which end should be mapped.");
		layoutData = new GridData();
		layoutData.widthHint = DESC_WIDTH;
		label.setLayoutData(layoutData);

		checkOption_b = new Button(groupOptions, SWT.CHECK);
		checkOption_b.setSelection(false);
		layoutData = new GridData();
		layoutData.widthHint = INPUT_WIDTH;
		layoutData.verticalAlignment = SWT.TOP;
		checkOption_b.setLayoutData(layoutData);	

		label = new Label(groupOptions, SWT.NONE);
		label.setText("-0");
		layoutData = new GridData();
		layoutData.verticalAlignment = SWT.TOP;
		label.setLayoutData(layoutData);

		label = new Label(groupOptions, SWT.WRAP);
		label.setText("When -b is specified, only use single-end reads in mapping.");
		layoutData = new GridData();
		layoutData.widthHint = DESC_WIDTH;
		label.setLayoutData(layoutData);

		checkOption_0 = new Button(groupOptions, SWT.CHECK);
		checkOption_0.setSelection(false);
		layoutData = new GridData();
		layoutData.widthHint = INPUT_WIDTH;
		layoutData.verticalAlignment = SWT.TOP;
		checkOption_0.setLayoutData(layoutData);	

		label = new Label(groupOptions, SWT.NONE);
		label.setText("-1");
		layoutData = new GridData();
		layoutData.verticalAlignment = SWT.TOP;
		label.setLayoutData(layoutData);

		label = new Label(groupOptions, SWT.WRAP);
		label.setText("When -b is specified, only use the first read in a read pair in mapping (skip single-end reads and the second reads).");
		layoutData = new GridData();
		layoutData.widthHint = DESC_WIDTH;
		label.setLayoutData(layoutData);

		checkOption_1 = new Button(groupOptions, SWT.CHECK);
		checkOption_1.setSelection(false);
		layoutData = new GridData();
		layoutData.widthHint = INPUT_WIDTH;
		layoutData.verticalAlignment = SWT.TOP;
		checkOption_1.setLayoutData(layoutData);	

		label = new Label(groupOptions, SWT.NONE);
		label.setText("-2");
		layoutData = new GridData();
		layoutData.verticalAlignment = SWT.TOP;
		label.setLayoutData(layoutData);

		label = new Label(groupOptions, SWT.WRAP);
		label.setText("When -b is specified, only use the second read in a read pair in mapping.");
		layoutData = new GridData();
		layoutData.widthHint = DESC_WIDTH;
		label.setLayoutData(layoutData);

		checkOption_2 = new Button(groupOptions, SWT.CHECK);
		checkOption_2.setSelection(false);
		layoutData = new GridData();
		layoutData.widthHint = INPUT_WIDTH;
		layoutData.verticalAlignment = SWT.TOP;
		checkOption_2.setLayoutData(layoutData);	

		// Add the general listeners: add listeners to all elements of the options
		// group
		for (Control child : groupOptions.getChildren()) {
			if (child instanceof Text) {
				((Text) child).addModifyListener(new ModifyListener() {
					@Override
					public void modifyText(ModifyEvent e) {
						updatePreview();
					}
				});
			} else if (child instanceof Combo) {
				((Combo) child).addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						updatePreview();
					}
				});
			} else if (child instanceof Button) {
				((Button) child).addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						updatePreview();
					}
				});
			}
		}

		// The caller assigns the FormData that places this group.
		return groupOptions;
	}

	/**
	 * Create the command preview group.
	 */
	private Group createPreviewCommand(Composite parent, int style) {
		// The style argument is not applied here. The group always uses SWT.SHADOW_ETCHED_IN.
		Group group = new Group(parent, SWT.SHADOW_ETCHED_IN);
		group.setText("Command preview");
		FormLayout layout = new FormLayout();
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		group.setLayout(layout);

		FormData layoutData = new FormData();
		// This is the only assignment of labelPreview. Until this method runs, updatePreview has
		// no label to write to.
		labelPreview = new Label(group, SWT.WRAP);
		labelPreview
				.setText("bwa aln ");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(0, 0);
		layoutData.left = new FormAttachment(0, 0);
		// With both left and right attached, the label width follows the group, so SWT.WRAP breaks
		// the command at the group edge.
		layoutData.right = new FormAttachment(100, 0);
		// The height is fixed at 60 pixels whatever the length of the command.
		layoutData.height = 60;
		labelPreview.setLayoutData(layoutData);

		return group;
	}

	/**
	 * Update the preview with the current command.
	 */
	private void updatePreview() {
		// Builds the string from scratch on each call, so nothing from earlier calls carries over.
		// The token order is fixed: checked flags in the order c, N, I, b, 0, 1, 2; then valued
		// flags n, o, e, d, i, l, k, B, O, E, t, M, R, q; then database, query and the output
		// redirection.
		StringBuilder builder = new StringBuilder();
		builder.append("bwa aln ");
		// Each token ends with a space, so the finished string always ends with a trailing space.
		if (checkOption_c.getSelection()) {
			builder.append("-c ");
		}
		if (checkOption_N.getSelection()) {
			builder.append("-N ");
		}
		if (checkOption_I.getSelection()) {
			builder.append("-I ");
		}
		if (checkOption_b.getSelection()) {
			builder.append("-b ");
		}
		if (checkOption_0.getSelection()) {
			builder.append("-0 ");
		}
		if (checkOption_1.getSelection()) {
			builder.append("-1 ");
		}
		if (checkOption_2.getSelection()) {
			builder.append("-2 ");
		}
		// Only an empty string skips the flag. A field holding just a space still emits "-n"
		// followed by that space.
		if (!textOption_n.getText().isEmpty()) {
			builder.append("-n " + textOption_n.getText() + " ");
		}
		if (!textOption_o.getText().isEmpty()) {
			builder.append("-o " + textOption_o.getText() + " ");
		}
		if (!textOption_e.getText().isEmpty()) {
			builder.append("-e " + textOption_e.getText() + " ");
		}
		if (!textOption_d.getText().isEmpty()) {
			builder.append("-d " + textOption_d.getText() + " ");
		}
		if (!textOption_i.getText().isEmpty()) {
			builder.append("-i " + textOption_i.getText() + " ");
		}
		if (!textOption_l.getText().isEmpty()) {
			builder.append("-l " + textOption_l.getText() + " ");
		}
		if (!textOption_k.getText().isEmpty()) {
			builder.append("-k " + textOption_k.getText() + " ");
		}
		if (!textOption_B.getText().isEmpty()) {
			builder.append("-B " + textOption_B.getText() + " ");
		}
		if (!textOption_O.getText().isEmpty()) {
			builder.append("-O " + textOption_O.getText() + " ");
		}
		if (!textOption_E.getText().isEmpty()) {
			builder.append("-E " + textOption_E.getText() + " ");
		}
		if (!textOption_t.getText().isEmpty()) {
			builder.append("-t " + textOption_t.getText() + " ");
		}
		if (!textOption_M.getText().isEmpty()) {
			builder.append("-M " + textOption_M.getText() + " ");
		}
		if (!textOption_R.getText().isEmpty()) {
			builder.append("-R " + textOption_R.getText() + " ");
		}
		if (!textOption_q.getText().isEmpty()) {
			builder.append("-q " + textOption_q.getText() + " ");
		}
		if (!textDatabase.getText().isEmpty()) {
			// The path is made by plain concatenation. With user "user1" and text "/ref/db.fasta"
			// this gives "/home/user1/ref/db.fasta". Text without a leading slash would run into
			// the user name.
			builder.append("/home/" + username + textDatabase.getText() + " ");
		}
		if (!textQuery.getText().isEmpty()) {
			// The query path is built the same way, so it is resolved under the same home
			// directory as the database.
			builder.append("/home/" + username + textQuery.getText() + " ");
		}
		// The output is written as a shell redirection placed after both input paths.
		if (!textOutput.getText().isEmpty()) {

			// Stays empty when no database has been dropped. Output "out.sai" then becomes ">
			// /out.sai", at the filesystem root.
			String parentFolder = "";
			if (!textDatabase.getText().isEmpty()) {
				File parent = new File("/home/" + username + textDatabase.getText());
				// getParent drops the last path element: "/home/user1/ref/db.fasta" gives
				// "/home/user1/ref", so the output lands beside the database as
				// "/home/user1/ref/out.sai". The path always contains "/home/", so a parent
				// exists.
				parentFolder = parent.getParent();
			}
			builder.append("> " + parentFolder + "/" + textOutput.getText() + " ");
		}

		// The label shows the command only. Nothing here runs it or stores it elsewhere.
		labelPreview.setText(builder.toString());
	}

}
