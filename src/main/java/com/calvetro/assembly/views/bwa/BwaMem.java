/*
 * Builds an SWT panel that collects the inputs for a `bwa mem` command line and shows that command
 * as a live preview. The constructor stacks its rows top to bottom in a FormLayout: an intro, a
 * database prefix field, two read fields registered with DropManager, the option grid from
 * createOptionsGroup, the preview group from createPreviewCommand and a RUN button. Every editable
 * text field and check box sends its change events to updatePreview. updatePreview reads all of
 * those widgets plus the cached username and rewrites the preview label from scratch. Because
 * updatePreview dereferences widgets from both helper methods, it can only run correctly once the
 * whole constructor has built them.
 */
package com.calvetro.assembly.views.bwa;

import com.calvetro.commons.model.DropManager;
import com.calvetro.utils.PreferenceManager;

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
 * Widgets that updatePreview reads are kept as fields. Labels other than the preview stay local
 * variables because nothing reads them after construction.
 */
public class BwaMem extends Composite {

	/**
	 * Read-only, so the user cannot type here and the text has to be set from code. Such a change
	 * still raises a ModifyEvent, which refreshes the preview.
	 */
	private Text textInput;
	private Text textPrefix;
	private Text textMates;
	/**
	 * One Text per option that takes a value. An empty field leaves that flag out of the preview
	 * entirely.
	 */
	private Text textOption_t;
	private Text textOption_k;
	private Text textOption_w;
	private Text textOption_d;
	private Text textOption_r;
	private Text textOption_c;
	private Text textOption_A;
	private Text textOption_B;
	private Text textOption_O;
	private Text textOption_E;
	private Text textOption_L;
	private Text textOption_U;
	private Text textOption_R;
	private Text textOption_T;
	/**
	 * Check boxes for flags that take no value. A selected box adds the bare flag, and an
	 * unselected one adds nothing.
	 */
	private Button checkOption_P;
	private Button checkOption_p;
	private Button checkOption_a;
	private Button checkOption_C;
	private Button checkOption_H;
	private Button checkOption_M;
	/**
	 * Created in createPreviewCommand and rewritten in full by every updatePreview call.
	 */
	private Label labelPreview;
	/**
	 * Filled from the "ssh_user" preference as the constructor's final step, defaulting to empty.
	 * updatePreview uses it to build home-directory paths for the read files.
	 */
	private String username;

	/**
	 * widthHint for the third grid column, which holds each option's Text or check box.
	 */
	private final int INPUT_WIDTH = 200;
	/**
	 * widthHint for the description column. Together with SWT.WRAP, it makes long descriptions
	 * wrap onto several lines instead of widening the group.
	 */
	private final int DESC_WIDTH = 600;

	/**
	 * Each row is positioned by FormAttachments to the widget above it, so the creation order
	 * below is also the vertical order. Reordering or inserting a row means re-pointing the top
	 * attachment of the row that follows.
	 */
	public BwaMem(final Composite parent, final int style) {		
		super(parent, style);
		FormLayout layout = new FormLayout();
		layout.marginHeight = 20;
		layout.marginWidth = 20;
		setLayout(layout);
		FormData layoutData = new FormData();

		// Anchored at the top-left corner with a fixed 800 px width, so the wrapping intro text
		// breaks at that width.
		Label labelIntro = new Label(this, SWT.WRAP);
		labelIntro.setText("MEM: Align 70bp-1Mbp query sequences with the BWA-MEM algorithm.");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(0, 0);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.width = 800;
		labelIntro.setLayoutData(layoutData);
        
		Label labelPrefix = new Label(this, SWT.NONE);
		labelPrefix.setText("Database prefix: ");
		layoutData = new FormData();
		// Every row label sits 20 px below the previous row's label. The row's field hangs off its
		// label rather than off the previous field.
		layoutData.top = new FormAttachment(labelIntro, 20);
		layoutData.left = new FormAttachment(0, 0);
		labelPrefix.setLayoutData(layoutData);
        
		// Editable, so the user can type a prefix. Text set from code still raises a
		// ModifyEvent, which drives the preview.
		textPrefix = new Text(this, SWT.BORDER | SWT.SINGLE);
		layoutData = new FormData();
		// Centered vertically on its label and placed 10 px to its right, so the field follows the
		// label's height and position.
		layoutData.top = new FormAttachment(labelPrefix, 0, SWT.CENTER);
		layoutData.left = new FormAttachment(labelPrefix, 10);
		layoutData.width = 400;
		textPrefix.setLayoutData(layoutData);
        // This listener calls updatePreview, which dereferences option widgets and labelPreview
        // that are created later in the constructor. It only works because nothing sets this
        // field's text during construction.
        textPrefix.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                updatePreview();
            }
        });
		
		// Same layout pattern as the prefix row: a label 20 px below the previous label, with its
		// field centered beside it.
		Label labelInput = new Label(this, SWT.NONE);
		labelInput.setText("Drop here reads.fq file from FTP explorer:");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(labelPrefix, 20);
		layoutData.left = new FormAttachment(0, 0);
		labelInput.setLayoutData(layoutData);
        
		textInput = new Text(this, SWT.BORDER | SWT.READ_ONLY | SWT.SINGLE);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(labelInput, 0, SWT.CENTER);
		layoutData.left = new FormAttachment(labelInput, 10);
		layoutData.width = 400;
		textInput.setLayoutData(layoutData);
        // Any change to the dropped reads path, including one set from code, rebuilds the preview.
        textInput.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                updatePreview();
            }
        });
		// Receives the field, copy-or-move drop operations, port "21", and the host, user and
		// password preference values, each defaulting to empty. The preferences are read once
		// here, so later preference changes do not reach this panel. The returned reference is not
		// kept.
		new DropManager(textInput, DND.DROP_COPY | DND.DROP_MOVE,
				PreferenceManager.getInstance().get("ssh_host", ""), "21",
				PreferenceManager.getInstance().get("ssh_user", ""), 
				PreferenceManager.getInstance().get("ssh_password", ""));

		// Optional second reads row. It is built exactly like the first one, and its content is
		// appended to the preview only when non-empty.
		Label labelMates = new Label(this, SWT.NONE);
		labelMates.setText("Drop here mates.fq file from FTP explorer (Optional):");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(labelInput, 20);
		layoutData.left = new FormAttachment(0, 0);
		labelMates.setLayoutData(layoutData);
        
		textMates = new Text(this, SWT.BORDER | SWT.READ_ONLY | SWT.SINGLE);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(labelMates, 0, SWT.CENTER);
		layoutData.left = new FormAttachment(labelMates, 10);
		layoutData.width = 400;
		textMates.setLayoutData(layoutData);
        textMates.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                updatePreview();
            }
        });
		// Registered the same way as the first reads field, with the same preference values read
		// again at this point.
		new DropManager(textMates, DND.DROP_COPY | DND.DROP_MOVE,
				PreferenceManager.getInstance().get("ssh_host", ""), "21",
				PreferenceManager.getInstance().get("ssh_user", ""), 
				PreferenceManager.getInstance().get("ssh_password", ""));

		// Placed 20 px below the mates row, with its left edge aligned to the mates label, which
		// sits at the form's left edge.
		Group groupOptions = createOptionsGroup(this, SWT.NONE);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(labelMates, 20);
		layoutData.left = new FormAttachment(labelMates, 0, SWT.LEFT);
		groupOptions.setLayoutData(layoutData);
		
		// Attached at 0 % on the left and 100 % on the right, so the preview group stretches with
		// the panel's width. It sits 10 px under the options group.
		Group groupPreview = createPreviewCommand(this, SWT.NONE);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(groupOptions, 10);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.right = new FormAttachment(100, 0);
		groupPreview.setLayoutData(layoutData);
		
        // Sits 20 px under the preview group and is left-aligned with it.
        Button buttonRun = new Button(this, SWT.PUSH);
        buttonRun.setText("RUN");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(groupPreview, 20);
		layoutData.left = new FormAttachment(groupPreview, 0, SWT.LEFT);
        buttonRun.setLayoutData(layoutData);
        
        // Read after every widget exists. updatePreview only picks up this value when a change
        // event fires after construction.
        username = PreferenceManager.getInstance().get("ssh_user", "");
	}
	
	/**
	 * Builds a three-column grid where each option adds exactly three children in this order: flag
	 * label, wrapped description, then its input widget. GridLayout places children row by row in
	 * creation order, so an option that added two or four children would shift every later row
	 * into the wrong columns. The method finishes by wiring change listeners onto every input in
	 * the group.
	 */
	private Group createOptionsGroup(final Composite parent, final int style) {
		Group groupOptions = new Group(parent, SWT.SHADOW_ETCHED_IN);
		GridLayout layout = new GridLayout(3, false);
		groupOptions.setLayout(layout);
		GridData layoutData = new GridData();
		
		Label label = new Label(groupOptions, SWT.NONE);
		label.setText("-t");
		layoutData = new GridData();
		// Only this first flag label gets a width hint. GridLayout sizes a column to its widest
		// cell, so this 100 px sets the minimum width of the whole flag column.
		layoutData.widthHint = 100;
		layoutData.verticalAlignment = SWT.TOP;
		label.setLayoutData(layoutData);
		
        // SWT.WRAP plus the DESC_WIDTH hint is what makes this column wrap its text. Rows
        // therefore grow taller rather than wider for long descriptions.
        label = new Label(groupOptions, SWT.WRAP);
		label.setText(" Number of threads [1]");
		layoutData = new GridData();
		layoutData.widthHint = DESC_WIDTH;
        label.setLayoutData(layoutData);
		
        // Top-aligned, so the input stays level with its flag label when the description in the
        // same row spans several lines.
        textOption_t = new Text(groupOptions, SWT.BORDER | SWT.SINGLE);
        layoutData = new GridData();
		layoutData.widthHint = INPUT_WIDTH;
		layoutData.verticalAlignment = SWT.TOP;
        textOption_t.setLayoutData(layoutData);
        
        
		// Later flag labels set no width hint and inherit the column width from the first row's
		// 100 px hint.
		label = new Label(groupOptions, SWT.NONE);
		label.setText("-k");
		layoutData = new GridData();
		layoutData.verticalAlignment = SWT.TOP;
		label.setLayoutData(layoutData);
		
        label = new Label(groupOptions, SWT.WRAP);
		// The bracketed number at the end of each description is display text only. updatePreview
		// never inserts it when the field is empty.
		label.setText("Minimum seed length. Matches shorter than INT will be missed. The alignment speed is usually insensitive to this value unless it significantly deviates 20. [19]");
		layoutData = new GridData();
		layoutData.widthHint = DESC_WIDTH;
        label.setLayoutData(layoutData);
		
        textOption_k = new Text(groupOptions, SWT.BORDER | SWT.SINGLE);
        layoutData = new GridData();
		layoutData.widthHint = INPUT_WIDTH;
		layoutData.verticalAlignment = SWT.TOP;
		textOption_k.setLayoutData(layoutData);
        
        
		label = new Label(groupOptions, SWT.NONE);
		label.setText("-w");
		layoutData = new GridData();
		layoutData.verticalAlignment = SWT.TOP;
		label.setLayoutData(layoutData);
		
        label = new Label(groupOptions, SWT.WRAP);
		label.setText("Band width. Essentially, gaps longer than INT will not be found. Note that the maximum gap length is also affected by the scoring matrix and the hit length, not solely determined by this option. [100] ");
		layoutData = new GridData();
		layoutData.widthHint = DESC_WIDTH;
        label.setLayoutData(layoutData);
		
        textOption_w = new Text(groupOptions, SWT.BORDER | SWT.SINGLE);
        layoutData = new GridData();
		layoutData.widthHint = INPUT_WIDTH;
		layoutData.verticalAlignment = SWT.TOP;
		textOption_w.setLayoutData(layoutData);
        
        
		label = new Label(groupOptions, SWT.NONE);
		label.setText("-d");
		layoutData = new GridData();
		layoutData.verticalAlignment = SWT.TOP;
		label.setLayoutData(layoutData);
		
        label = new Label(groupOptions, SWT.WRAP);
		label.setText("Off-diagonal X-dropoff (Z-dropoff). Stop extension when the difference between the best and the current extension score is above |i-j|*A+INT, where i and j are the current positions of the query and reference, respectively, and A is the matching score. Z-dropoff is similar to BLAST’s X-dropoff except that it doesn’t penalize gaps in one of the sequences in the alignment. Z-dropoff not only avoids unnecessary extension, but also reduces poor alignments inside a long good alignment. [100] ");
		layoutData = new GridData();
		layoutData.widthHint = DESC_WIDTH;
        label.setLayoutData(layoutData);
		
        textOption_d = new Text(groupOptions, SWT.BORDER | SWT.SINGLE);
        layoutData = new GridData();
		layoutData.widthHint = INPUT_WIDTH;
		layoutData.verticalAlignment = SWT.TOP;
		textOption_d.setLayoutData(layoutData);
        
        
		label = new Label(groupOptions, SWT.NONE);
		label.setText("-r");
		layoutData = new GridData();
		layoutData.verticalAlignment = SWT.TOP;
		label.setLayoutData(layoutData);
		
        label = new Label(groupOptions, SWT.WRAP);
		label.setText("Trigger re-seeding for a MEM longer than minSeedLen*FLOAT. This is a key heuristic parameter for tuning the performance. Larger value yields fewer seeds, which leads to faster alignment speed but lower accuracy. [1.5]");
		layoutData = new GridData();
		layoutData.widthHint = DESC_WIDTH;
        label.setLayoutData(layoutData);
		
        textOption_r = new Text(groupOptions, SWT.BORDER | SWT.SINGLE);
        layoutData = new GridData();
		layoutData.widthHint = INPUT_WIDTH;
		layoutData.verticalAlignment = SWT.TOP;
		textOption_r.setLayoutData(layoutData);        

        
		label = new Label(groupOptions, SWT.NONE);
		label.setText("-c");
		layoutData = new GridData();
		layoutData.verticalAlignment = SWT.TOP;
		label.setLayoutData(layoutData);
		
        label = new Label(groupOptions, SWT.WRAP);
		label.setText("Discard a MEM if it has more than INT occurence in the genome. This is an insensitive parameter. [10000] ");
		layoutData = new GridData();
		layoutData.widthHint = DESC_WIDTH;
        label.setLayoutData(layoutData);
		
        textOption_c = new Text(groupOptions, SWT.BORDER | SWT.SINGLE);
        layoutData = new GridData();
		layoutData.widthHint = INPUT_WIDTH;
		layoutData.verticalAlignment = SWT.TOP;
		textOption_c.setLayoutData(layoutData);
		
        
		// Flag-only options follow the same three-cell row pattern, but the third cell is a check
		// box instead of a Text.
		label = new Label(groupOptions, SWT.NONE);
		label.setText("-P");
		layoutData = new GridData();
		layoutData.verticalAlignment = SWT.TOP;
		label.setLayoutData(layoutData);
		
        label = new Label(groupOptions, SWT.WRAP);
		label.setText("In the paired-end mode, perform SW to rescue missing hits only but do not try to find hits that fit a proper pair. ");
		layoutData = new GridData();
		layoutData.widthHint = DESC_WIDTH;
        label.setLayoutData(layoutData);
		
        // Starts unselected, so the flag is absent from the preview until the user ticks it.
        checkOption_P = new Button(groupOptions, SWT.CHECK);
        checkOption_P.setSelection(false);
        layoutData = new GridData();
		layoutData.widthHint = INPUT_WIDTH;
		layoutData.verticalAlignment = SWT.TOP;
        checkOption_P.setLayoutData(layoutData);
		
        
		label = new Label(groupOptions, SWT.NONE);
		label.setText("-A");
		layoutData = new GridData();
		layoutData.verticalAlignment = SWT.TOP;
		label.setLayoutData(layoutData);
		
        label = new Label(groupOptions, SWT.WRAP);
		label.setText("Matching score. [1]");
		layoutData = new GridData();
		layoutData.widthHint = DESC_WIDTH;
        label.setLayoutData(layoutData);
		
        textOption_A = new Text(groupOptions, SWT.BORDER | SWT.SINGLE);
        layoutData = new GridData();
		layoutData.widthHint = INPUT_WIDTH;
		layoutData.verticalAlignment = SWT.TOP;
		textOption_A.setLayoutData(layoutData);
		
        
		label = new Label(groupOptions, SWT.NONE);
		label.setText("-B");
		layoutData = new GridData();
		layoutData.verticalAlignment = SWT.TOP;
		label.setLayoutData(layoutData);
		
        label = new Label(groupOptions, SWT.WRAP);
		label.setText("Mismatch penalty. The sequence error rate is approximately: {.75 * exp[-log(4) * B/A]}. [4]");
		layoutData = new GridData();
		layoutData.widthHint = DESC_WIDTH;
        label.setLayoutData(layoutData);
		
        textOption_B = new Text(groupOptions, SWT.BORDER | SWT.SINGLE);
        layoutData = new GridData();
		layoutData.widthHint = INPUT_WIDTH;
		layoutData.verticalAlignment = SWT.TOP;
		textOption_B.setLayoutData(layoutData);
        
        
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
		label.setText("Gap extension penalty. A gap of length k costs O + k*E (i.e. -O is for opening a zero-length gap). [1]");
		layoutData = new GridData();
		layoutData.widthHint = DESC_WIDTH;
        label.setLayoutData(layoutData);
		
        textOption_E = new Text(groupOptions, SWT.BORDER | SWT.SINGLE);
        layoutData = new GridData();
		layoutData.widthHint = INPUT_WIDTH;
		layoutData.verticalAlignment = SWT.TOP;
		textOption_E.setLayoutData(layoutData);
		
        
		label = new Label(groupOptions, SWT.NONE);
		label.setText("-L");
		layoutData = new GridData();
		layoutData.verticalAlignment = SWT.TOP;
		label.setLayoutData(layoutData);
		
        label = new Label(groupOptions, SWT.WRAP);
		label.setText("Clipping penalty. When performing SW extension, BWA-MEM keeps track of the best score reaching the end of query. If this score is larger than the best SW score minus the clipping penalty, clipping will not be applied. Note that in this case, the SAM AS tag reports the best SW score; clipping penalty is not deducted. [5] ");
		layoutData = new GridData();
		layoutData.widthHint = DESC_WIDTH;
        label.setLayoutData(layoutData);
		
        textOption_L = new Text(groupOptions, SWT.BORDER | SWT.SINGLE);
        layoutData = new GridData();
		layoutData.widthHint = INPUT_WIDTH;
		layoutData.verticalAlignment = SWT.TOP;
		textOption_L.setLayoutData(layoutData);
		
        
		label = new Label(groupOptions, SWT.NONE);
		label.setText("-U");
		layoutData = new GridData();
		layoutData.verticalAlignment = SWT.TOP;
		label.setLayoutData(layoutData);
		
        label = new Label(groupOptions, SWT.WRAP);
		label.setText("Penalty for an unpaired read pair. BWA-MEM scores an unpaired read pair as scoreRead1+scoreRead2-INT and scores a paired as scoreRead1+scoreRead2-insertPenalty. It compares these two scores to determine whether we should force pairing. [9] ");
		layoutData = new GridData();
		layoutData.widthHint = DESC_WIDTH;
        label.setLayoutData(layoutData);
		
        textOption_U = new Text(groupOptions, SWT.BORDER | SWT.SINGLE);
        layoutData = new GridData();
		layoutData.widthHint = INPUT_WIDTH;
		layoutData.verticalAlignment = SWT.TOP;
		textOption_U.setLayoutData(layoutData);
		
        
		label = new Label(groupOptions, SWT.NONE);
		label.setText("-p");
		layoutData = new GridData();
		layoutData.verticalAlignment = SWT.TOP;
		label.setLayoutData(layoutData);
		
        label = new Label(groupOptions, SWT.WRAP);
		label.setText("Assume the first input query file is interleaved paired-end FASTA/Q. See the command description for details. ");
		layoutData = new GridData();
		layoutData.widthHint = DESC_WIDTH;
        label.setLayoutData(layoutData);
		
        checkOption_p = new Button(groupOptions, SWT.CHECK);
        checkOption_p.setSelection(false);
		layoutData = new GridData();
		layoutData.widthHint = INPUT_WIDTH;
		layoutData.verticalAlignment = SWT.TOP;
		checkOption_p.setLayoutData(layoutData);
		
        
		label = new Label(groupOptions, SWT.NONE);
		label.setText("-R");
		layoutData = new GridData();
		layoutData.verticalAlignment = SWT.TOP;
		label.setLayoutData(layoutData);
		
        label = new Label(groupOptions, SWT.WRAP);
		// The example in this description is plain label text. The matching field value is passed
		// to the preview exactly as typed.
		label.setText("Complete read group header line. ’\t’ can be used in STR and will be converted to a TAB in the output SAM. The read group ID will be attached to every read in the output. An example is ’@RG\tID:foo\tSM:bar’. [null] ");
		layoutData = new GridData();
		layoutData.widthHint = DESC_WIDTH;
        label.setLayoutData(layoutData);
		
        textOption_R = new Text(groupOptions, SWT.BORDER | SWT.SINGLE);
        layoutData = new GridData();
		layoutData.widthHint = INPUT_WIDTH;
		layoutData.verticalAlignment = SWT.TOP;
		textOption_R.setLayoutData(layoutData);
		
        
		label = new Label(groupOptions, SWT.NONE);
		label.setText("-T");
		layoutData = new GridData();
		layoutData.verticalAlignment = SWT.TOP;
		label.setLayoutData(layoutData);
		
        label = new Label(groupOptions, SWT.WRAP);
		label.setText("Don’t output alignment with score lower than INT. This option only affects output. [30]");
		layoutData = new GridData();
		layoutData.widthHint = DESC_WIDTH;
        label.setLayoutData(layoutData);
		
        textOption_T = new Text(groupOptions, SWT.BORDER | SWT.SINGLE);
        layoutData = new GridData();
		layoutData.widthHint = INPUT_WIDTH;
		layoutData.verticalAlignment = SWT.TOP;
		textOption_T.setLayoutData(layoutData);
		
        
		label = new Label(groupOptions, SWT.NONE);
		label.setText("-a");
		layoutData = new GridData();
		layoutData.verticalAlignment = SWT.TOP;
		label.setLayoutData(layoutData);
		
        label = new Label(groupOptions, SWT.WRAP);
		label.setText("Output all found alignments for single-end or unpaired paired-end reads. These alignments will be flagged as secondary alignments. ");
		layoutData = new GridData();
		layoutData.widthHint = DESC_WIDTH;
        label.setLayoutData(layoutData);
		
        checkOption_a = new Button(groupOptions, SWT.CHECK);
        checkOption_a.setSelection(false);
		layoutData = new GridData();
		layoutData.widthHint = INPUT_WIDTH;
		layoutData.verticalAlignment = SWT.TOP;
		checkOption_a.setLayoutData(layoutData);
		
        
		label = new Label(groupOptions, SWT.NONE);
		label.setText("-C");
		layoutData = new GridData();
		layoutData.verticalAlignment = SWT.TOP;
		label.setLayoutData(layoutData);
		
        label = new Label(groupOptions, SWT.WRAP);
		label.setText("Append append FASTA/Q comment to SAM output. This option can be used to transfer read meta information (e.g. barcode) to the SAM output. Note that the FASTA/Q comment (the string after a space in the header line) must conform the SAM spec (e.g. BC:Z:CGTAC). Malformated comments lead to incorrect SAM output. ");
		layoutData = new GridData();
		layoutData.widthHint = DESC_WIDTH;
        label.setLayoutData(layoutData);
		
        checkOption_C = new Button(groupOptions, SWT.CHECK);
        checkOption_C.setSelection(false);
		layoutData = new GridData();
		layoutData.widthHint = INPUT_WIDTH;
		layoutData.verticalAlignment = SWT.TOP;
		checkOption_C.setLayoutData(layoutData);
		
        
		label = new Label(groupOptions, SWT.NONE);
		label.setText("-H");
		layoutData = new GridData();
		layoutData.verticalAlignment = SWT.TOP;
		label.setLayoutData(layoutData);
		
        label = new Label(groupOptions, SWT.WRAP);
		label.setText("Use hard clipping ’H’ in the SAM output. This option may dramatically reduce the redundancy of output when mapping long contig or BAC sequences. ");
		layoutData = new GridData();
		layoutData.widthHint = DESC_WIDTH;
        label.setLayoutData(layoutData);
		
        checkOption_H = new Button(groupOptions, SWT.CHECK);
        checkOption_H.setSelection(false);
		layoutData = new GridData();
		layoutData.widthHint = INPUT_WIDTH;
		layoutData.verticalAlignment = SWT.TOP;
		checkOption_H.setLayoutData(layoutData);
		
        
		label = new Label(groupOptions, SWT.NONE);
		label.setText("-M");
		layoutData = new GridData();
		layoutData.verticalAlignment = SWT.TOP;
		label.setLayoutData(layoutData);
		
        label = new Label(groupOptions, SWT.WRAP);
		label.setText("Mark shorter split hits as secondary (for Picard compatibility).");
		layoutData = new GridData();
		layoutData.widthHint = DESC_WIDTH;
        label.setLayoutData(layoutData);
		
        checkOption_M = new Button(groupOptions, SWT.CHECK);
        checkOption_M.setSelection(false);
		layoutData = new GridData();
		layoutData.widthHint = INPUT_WIDTH;
		layoutData.verticalAlignment = SWT.TOP;
		checkOption_M.setLayoutData(layoutData);
		
		// Refresh the command preview whenever any option changes
		for (Control child : groupOptions.getChildren()) {
		    // Text fields use ModifyListener, which fires on every keystroke as well as on text
		    // set from code.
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
		
		// The caller attaches FormData to this group. Its internal GridLayout is independent of
		// the outer form.
		return groupOptions;	
	}
	
	/**
	 * Wraps the single preview label in a titled group with its own 10 px FormLayout margins.
	 */
	private Group createPreviewCommand(final Composite parent, final int style) {
		Group group = new Group(parent, SWT.SHADOW_ETCHED_IN);
		group.setText("Command preview");

		FormLayout layout = new FormLayout();
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		group.setLayout(layout);
		FormData layoutData = new FormData();
		// Assigned to the field here. updatePreview relies on it being non-null, so this method
		// must run before any preview update.
		labelPreview = new Label(group, SWT.WRAP);
		// Matches what updatePreview produces when no option, prefix or path is set: the bare
		// command followed by one trailing space.
		labelPreview.setText("bwa mem ");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(0, 0);
		layoutData.left = new FormAttachment(0, 0);
		// Left at 0 % and right at 100 % make the wrapping label as wide as the group. The fixed
		// 60 px height does not change with the amount of text.
		layoutData.right = new FormAttachment(100, 0);		
		layoutData.height = 60;
		labelPreview.setLayoutData(layoutData);
		
		return group;
	}
	
	/**
	 * Rebuilds the whole command from current widget state on every call, so the number and order
	 * of change events never matters. Segments come out in a fixed order: bare flags, valued
	 * options, prefix, reads path, mates path. Each segment ends in a space. Example: with -M
	 * ticked, -t "4", prefix "ref.fa", reads "/r1.fq" and username "u", the result is "bwa mem -M
	 * -t 4 ref.fa /home/u/r1.fq ".
	 */
	private void updatePreview() {
	    StringBuilder command = new StringBuilder();
	    command.append("bwa mem ");
	    
        // Bare flags are emitted in the fixed order a, C, H, M, p, P, regardless of the order
        // their rows appear in the grid.
        if (checkOption_a.getSelection())
            command.append("-a ");
        if (checkOption_C.getSelection())
            command.append("-C ");
        if (checkOption_H.getSelection())
            command.append("-H ");
        if (checkOption_M.getSelection())
            command.append("-M ");
        if (checkOption_p.getSelection())
            command.append("-p ");
        if (checkOption_P.getSelection())
            command.append("-P ");
 
        // Only an empty string omits an option. Text is not trimmed, so a field holding just a
        // space still emits "-t" followed by that space.
        if (!textOption_t.getText().isEmpty())
            command.append("-t " + textOption_t.getText() + " ");
        if (!textOption_k.getText().isEmpty())
            command.append("-k " + textOption_k.getText() + " ");
        if (!textOption_w.getText().isEmpty())
            command.append("-w " + textOption_w.getText() + " ");
        if (!textOption_d.getText().isEmpty())
            command.append("-d " + textOption_d.getText() + " ");
        if (!textOption_r.getText().isEmpty())
            command.append("-r " + textOption_r.getText() + " ");
        if (!textOption_c.getText().isEmpty())
            command.append("-c " + textOption_c.getText() + " ");
        if (!textOption_A.getText().isEmpty())
            command.append("-A " + textOption_A.getText() + " ");
        if (!textOption_B.getText().isEmpty())
            command.append("-B " + textOption_B.getText() + " ");
        if (!textOption_O.getText().isEmpty())
            command.append("-O " + textOption_O.getText() + " ");
        if (!textOption_E.getText().isEmpty())
            command.append("-E " + textOption_E.getText() + " ");
        if (!textOption_L.getText().isEmpty())
            command.append("-L " + textOption_L.getText() + " ");
        if (!textOption_U.getText().isEmpty())
            command.append("-U " + textOption_U.getText() + " ");
        // The read group text is appended as typed. Backslash sequences and spaces are passed
        // through unchanged, with no quoting added.
        if (!textOption_R.getText().isEmpty())
            command.append("-R " + textOption_R.getText() + " ");
        if (!textOption_T.getText().isEmpty())
            command.append("-T " + textOption_T.getText() + " ");
        
        // The prefix is positional and comes after every option. Without one, the first path takes
        // its place in the command.
        if (!textPrefix.getText().isEmpty())
            command.append(textPrefix.getText() + " ");
        
        // No separator is added between the username and the field text. For user "u" and text
        // "/data/r1.fq", the result is "/home/u/data/r1.fq", so a value without a leading slash
        // runs straight into the username.
        if (!textInput.getText().isEmpty())
            command.append("/home/" + username + textInput.getText() + " ");
        // Appended independently of the reads field. If only the mates field is filled, its path
        // is the sole file in the command.
        if (!textMates.getText().isEmpty())
            command.append("/home/" + username + textMates.getText() + " ");            
	    
	    // Replaces the label's whole text, so nothing from an earlier preview survives.
	    labelPreview.setText(command.toString());
	}
}
