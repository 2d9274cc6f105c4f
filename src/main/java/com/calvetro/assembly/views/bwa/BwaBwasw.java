/*
 * Builds an SWT panel that assembles a preview of a "bwa bwasw" command line from three dropped
 * file paths and eleven option fields. The constructor stacks widgets top to bottom with a
 * FormLayout, each row attached below the one before it, and delegates the option grid to
 * createOptionsGroup and the preview box to createPreviewCommand. Every text field carries a
 * modify listener that calls updatePreview, which rebuilds the whole preview string from the
 * current field contents. updatePreview reads labelPreview, username and every field, so it relies
 * on the constructor having finished creating them all.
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

public class BwaBwasw extends Composite {

	/**
	 * Read-only field filled by drag and drop; its text is appended straight after "/home/" plus
	 * username with no separator added, so a dropped "/ref.fasta" for user "user" becomes
	 * "/home/user/ref.fasta".
	 */
	private Text textDatabase;
	/**
	 * Holds the first reads file; it follows the database path in the preview.
	 */
	private Text textFastq;
	/**
	 * Holds the second reads file; it is always placed last in the preview when non-empty.
	 */
	private Text textMate;
	/**
	 * One free-text field per bwasw flag; an empty field means the flag is left out of the preview
	 * entirely.
	 */
	private Text textOption_a;
	private Text textOption_b;
	private Text textOption_q;
	private Text textOption_r;
	private Text textOption_t;
	private Text textOption_w;
	private Text textOption_T;
	private Text textOption_c;
	private Text textOption_z;
	private Text textOption_s;
	private Text textOption_N;
	/**
	 * Target of updatePreview; created in createPreviewCommand, so it is null until that method
	 * has run.
	 */
	private Label labelPreview;
	/**
	 * SSH user name from preferences, used only to build the "/home/<user>" prefix of each dropped
	 * path.
	 */
	private String username;
	/**
	 * Width hint for every option input box in the grid's third column.
	 */
	private final int INPUT_WIDTH = 200;
	/**
	 * Width hint for the wrapping description labels in the grid's second column.
	 */
	private final int DESC_WIDTH = 600;

	/**
	 * Create the composite.
	 * 
	 * @param parent
	 * @param style
	 */
	public BwaBwasw(Composite parent, int style) {
		super(parent, style);

		// Outer margins of 20 pixels on every side of the panel.
		FormLayout layout = new FormLayout();
		layout.marginHeight = 20;
		layout.marginWidth = 20;
		setLayout(layout);
		FormData layoutData = new FormData();

		// INTRO
		Label labelIntro = new Label(this, SWT.WRAP);
		labelIntro.setText("BWASW: Align query sequences in the in.fq file.");
		layoutData = new FormData();
		// Anchored at the top-left corner; the fixed width of 800 gives the wrapping label a line
		// length to break at.
		layoutData.top = new FormAttachment(0, 0);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.width = 800;
		labelIntro.setLayoutData(layoutData);

		// DATABASE
		Label labelDatabase = new Label(this, SWT.NULL);
		labelDatabase.setText("Drop here .fasta file from FTP explorer:");
		layoutData = new FormData();
		// Each label attaches 20 pixels below the label above it, so the rows form a chain and
		// reordering them means changing these attachments.
		layoutData.top = new FormAttachment(labelIntro, 20);
		layoutData.left = new FormAttachment(0, 0);
		labelDatabase.setLayoutData(layoutData);
		textDatabase = new Text(this, SWT.BORDER | SWT.READ_ONLY | SWT.SINGLE);
		layoutData = new FormData();
		// Vertically centres the text box on its label and puts it 10 pixels to the label's right.
		layoutData.top = new FormAttachment(labelDatabase, 0, SWT.CENTER);
		layoutData.left = new FormAttachment(labelDatabase, 10);
		layoutData.width = 400;
		textDatabase.setLayoutData(layoutData);
		// Dropping a file changes the text, which refreshes the preview.
		textDatabase.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				updatePreview();
			}
		});
		// The drop handler gets the SSH host, user and password from preferences, with empty
		// strings when they are unset, plus port "21".
		new DropManager(textDatabase, DND.DROP_COPY | DND.DROP_MOVE, PreferenceManager.getInstance().get("ssh_host", ""), "21",
				PreferenceManager.getInstance().get("ssh_user", ""),
				PreferenceManager.getInstance().get("ssh_password", ""));

		// FASTQ
		Label labelFastq = new Label(this, SWT.NULL);
		labelFastq.setText("Drop here .fastq file from FTP explorer:");
		layoutData = new FormData();
		// The reads row hangs off the database label, not its text box, keeping the label column
		// as the vertical spine.
		layoutData.top = new FormAttachment(labelDatabase, 20);
		layoutData.left = new FormAttachment(0, 0);
		labelFastq.setLayoutData(layoutData);
		textFastq = new Text(this, SWT.BORDER | SWT.READ_ONLY | SWT.SINGLE);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(labelFastq, 0, SWT.CENTER);
		layoutData.left = new FormAttachment(labelFastq, 10);
		layoutData.width = 400;
		textFastq.setLayoutData(layoutData);
		textFastq.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				updatePreview();
			}
		});
		new DropManager(textFastq, DND.DROP_COPY | DND.DROP_MOVE, PreferenceManager.getInstance().get("ssh_host", ""), "21",
				PreferenceManager.getInstance().get("ssh_user", ""),
				PreferenceManager.getInstance().get("ssh_password", ""));

		// MATE
		Label labelMate = new Label(this, SWT.NULL);
		// Shares its caption with the reads row; only its place in the layout and in the preview
		// tells the two apart.
		labelMate.setText("Drop here .fastq file from FTP explorer:");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(labelFastq, 20);
		layoutData.left = new FormAttachment(0, 0);
		labelMate.setLayoutData(layoutData);
		textMate = new Text(this, SWT.BORDER | SWT.READ_ONLY | SWT.SINGLE);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(labelMate, 0, SWT.CENTER);
		layoutData.left = new FormAttachment(labelMate, 10);
		layoutData.width = 400;
		textMate.setLayoutData(layoutData);
		textMate.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				updatePreview();
			}
		});
		new DropManager(textMate, DND.DROP_COPY | DND.DROP_MOVE, PreferenceManager.getInstance().get("ssh_host", ""), "21",
				PreferenceManager.getInstance().get("ssh_user", ""),
				PreferenceManager.getInstance().get("ssh_password", ""));

		// OPTIONS
		Group groupOptions = createOptionsGroup(this, SWT.NULL);
		layoutData = new FormData();
		// The options group sits 20 pixels below the last file row.
		layoutData.top = new FormAttachment(labelMate, 20);
		layoutData.left = new FormAttachment(0, 0);
		groupOptions.setLayoutData(layoutData);

		// PREVIEW
		Group groupPreview = createPreviewCommand(this, SWT.NULL);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(groupOptions, 20);
		layoutData.left = new FormAttachment(0, 0);
		// Left at 0% and right at 100% make the preview group stretch across the full panel width.
		layoutData.right = new FormAttachment(100, 0);
		groupPreview.setLayoutData(layoutData);

		// RUN
		Button buttonRun = new Button(this, SWT.PUSH);
		buttonRun.setText("RUN");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(groupPreview, 20);
		layoutData.left = new FormAttachment(0, 0);
		buttonRun.setLayoutData(layoutData);

		// Read after every widget exists, just before the constructor returns.
		username = PreferenceManager.getInstance().get("ssh_user", "");
	}

	private Group createOptionsGroup(Composite parent, int style) {
		Group groupOptions = new Group(parent, SWT.SHADOW_ETCHED_IN);

		// Three columns hold the flag, its description and its input; children fill the grid row
		// by row in creation order, so each option must add exactly three widgets or every later
		// row shifts.
		GridLayout layout = new GridLayout(3, false);
		groupOptions.setLayout(layout);

		GridData layoutData = new GridData();

		Label labelOptionA = new Label(groupOptions, SWT.NULL);
		labelOptionA.setText("-a");
		layoutData = new GridData();
		layoutData.widthHint = 100;
		// Top alignment keeps the flag level with the first line of a description that wraps onto
		// several lines.
		layoutData.verticalAlignment = SWT.TOP;
		labelOptionA.setLayoutData(layoutData);
		// The same variable is reused for the description label; the flag label is already
		// parented and keeps its layout data.
		labelOptionA = new Label(groupOptions, SWT.WRAP);
		labelOptionA.setText("Score of a match [1]");
		layoutData = new GridData();
		layoutData.widthHint = DESC_WIDTH;
		labelOptionA.setLayoutData(layoutData);
		textOption_a = new Text(groupOptions, SWT.BORDER | SWT.SINGLE);
		layoutData = new GridData();
		layoutData.widthHint = INPUT_WIDTH;
		textOption_a.setLayoutData(layoutData);

		Label labelOptionB = new Label(groupOptions, SWT.NULL);
		labelOptionB.setText("-b");
		layoutData = new GridData();
		layoutData.widthHint = 100;
		layoutData.verticalAlignment = SWT.TOP;
		labelOptionB.setLayoutData(layoutData);
		labelOptionB = new Label(groupOptions, SWT.WRAP);
		labelOptionB.setText("Mismatch penalty [3]");
		layoutData = new GridData();
		layoutData.widthHint = DESC_WIDTH;
		labelOptionB.setLayoutData(layoutData);
		textOption_b = new Text(groupOptions, SWT.BORDER | SWT.SINGLE);
		layoutData = new GridData();
		layoutData.widthHint = INPUT_WIDTH;
		textOption_b.setLayoutData(layoutData);

		Label labelOptionQ = new Label(groupOptions, SWT.NULL);
		labelOptionQ.setText("-q");
		layoutData = new GridData();
		layoutData.widthHint = 100;
		layoutData.verticalAlignment = SWT.TOP;
		labelOptionQ.setLayoutData(layoutData);
		labelOptionQ = new Label(groupOptions, SWT.WRAP);
		labelOptionQ.setText("Gap open penalty [5]");
		layoutData = new GridData();
		layoutData.widthHint = DESC_WIDTH;
		labelOptionQ.setLayoutData(layoutData);
		textOption_q = new Text(groupOptions, SWT.BORDER | SWT.SINGLE);
		layoutData = new GridData();
		layoutData.widthHint = INPUT_WIDTH;
		textOption_q.setLayoutData(layoutData);

		Label labelOptionR = new Label(groupOptions, SWT.NULL);
		labelOptionR.setText("-r");
		layoutData = new GridData();
		layoutData.widthHint = 100;
		layoutData.verticalAlignment = SWT.TOP;
		labelOptionR.setLayoutData(layoutData);
		labelOptionR = new Label(groupOptions, SWT.WRAP);
		// With the defaults q=5 and r=2, a gap of k=3 costs 5+3*2 = 11.
		labelOptionR.setText(
				"Gap extension penalty. The penalty for a contiguous gap of size k is q+k*r. [2]");
		layoutData = new GridData();
		layoutData.widthHint = DESC_WIDTH;
		labelOptionR.setLayoutData(layoutData);
		textOption_r = new Text(groupOptions, SWT.BORDER | SWT.SINGLE);
		layoutData = new GridData();
		layoutData.widthHint = INPUT_WIDTH;
		textOption_r.setLayoutData(layoutData);

		Label labelOptionT = new Label(groupOptions, SWT.NULL);
		labelOptionT.setText("-t");
		layoutData = new GridData();
		layoutData.widthHint = 100;
		layoutData.verticalAlignment = SWT.TOP;
		labelOptionT.setLayoutData(layoutData);
		labelOptionT = new Label(groupOptions, SWT.WRAP);
		labelOptionT.setText("Number of threads in the multi-threading mode [1]");
		layoutData = new GridData();
		layoutData.widthHint = DESC_WIDTH;
		labelOptionT.setLayoutData(layoutData);
		textOption_t = new Text(groupOptions, SWT.BORDER | SWT.SINGLE);
		layoutData = new GridData();
		layoutData.widthHint = INPUT_WIDTH;
		textOption_t.setLayoutData(layoutData);

		Label labelOptionW = new Label(groupOptions, SWT.NULL);
		labelOptionW.setText("-w");
		layoutData = new GridData();
		layoutData.widthHint = 100;
		layoutData.verticalAlignment = SWT.TOP;
		labelOptionW.setLayoutData(layoutData);
		labelOptionW = new Label(groupOptions, SWT.WRAP);
		labelOptionW.setText("Band width in the banded alignment [33]");
		layoutData = new GridData();
		layoutData.widthHint = DESC_WIDTH;
		labelOptionW.setLayoutData(layoutData);
		textOption_w = new Text(groupOptions, SWT.BORDER | SWT.SINGLE);
		layoutData = new GridData();
		layoutData.widthHint = INPUT_WIDTH;
		textOption_w.setLayoutData(layoutData);

		// Separate variable from labelOptionT because -T and -t are distinct flags.
		Label labelOptionT2 = new Label(groupOptions, SWT.NULL);
		labelOptionT2.setText("-T");
		layoutData = new GridData();
		layoutData.widthHint = 100;
		layoutData.verticalAlignment = SWT.TOP;
		labelOptionT2.setLayoutData(layoutData);
		labelOptionT2 = new Label(groupOptions, SWT.WRAP);
		labelOptionT2.setText("Minimum score threshold divided by a [37]");
		layoutData = new GridData();
		layoutData.widthHint = DESC_WIDTH;
		labelOptionT2.setLayoutData(layoutData);
		textOption_T = new Text(groupOptions, SWT.BORDER | SWT.SINGLE);
		layoutData = new GridData();
		layoutData.widthHint = INPUT_WIDTH;
		textOption_T.setLayoutData(layoutData);

		Label labelOptionC = new Label(groupOptions, SWT.NULL);
		labelOptionC.setText("-c");
		layoutData = new GridData();
		layoutData.widthHint = 100;
		layoutData.verticalAlignment = SWT.TOP;
		labelOptionC.setLayoutData(layoutData);
		labelOptionC = new Label(groupOptions, SWT.WRAP);
		labelOptionC.setText("Coefficient for threshold adjustment according to query length. [5.5]");
		layoutData = new GridData();
		layoutData.widthHint = DESC_WIDTH;
		labelOptionC.setLayoutData(layoutData);
		textOption_c = new Text(groupOptions, SWT.BORDER | SWT.SINGLE);
		layoutData = new GridData();
		layoutData.widthHint = INPUT_WIDTH;
		textOption_c.setLayoutData(layoutData);

		Label labelOptionZ = new Label(groupOptions, SWT.NULL);
		labelOptionZ.setText("-z");
		layoutData = new GridData();
		layoutData.widthHint = 100;
		layoutData.verticalAlignment = SWT.TOP;
		labelOptionZ.setLayoutData(layoutData);
		labelOptionZ = new Label(groupOptions, SWT.WRAP);
		labelOptionZ.setText("Z-best heuristics. Higher -z increases accuracy at the cost of speed. [1]");
		layoutData = new GridData();
		layoutData.widthHint = DESC_WIDTH;
		labelOptionZ.setLayoutData(layoutData);
		textOption_z = new Text(groupOptions, SWT.BORDER | SWT.SINGLE);
		layoutData = new GridData();
		layoutData.widthHint = INPUT_WIDTH;
		textOption_z.setLayoutData(layoutData);

		Label labelOptionS = new Label(groupOptions, SWT.NULL);
		labelOptionS.setText("-s");
		layoutData = new GridData();
		layoutData.widthHint = 100;
		layoutData.verticalAlignment = SWT.TOP;
		labelOptionS.setLayoutData(layoutData);
		labelOptionS = new Label(groupOptions, SWT.WRAP);
		labelOptionS.setText(
				"Maximum SA interval size for initiating a seed. Higher -s increases accuracy at the cost of speed. [3]");
		layoutData = new GridData();
		layoutData.widthHint = DESC_WIDTH;
		labelOptionS.setLayoutData(layoutData);
		textOption_s = new Text(groupOptions, SWT.BORDER | SWT.SINGLE);
		layoutData = new GridData();
		layoutData.widthHint = INPUT_WIDTH;
		textOption_s.setLayoutData(layoutData);

		Label labelOptionN = new Label(groupOptions, SWT.NULL);
		labelOptionN.setText("-N");
		layoutData = new GridData();
		layoutData.widthHint = 100;
		layoutData.verticalAlignment = SWT.TOP;
		labelOptionN.setLayoutData(layoutData);
		labelOptionN = new Label(groupOptions, SWT.WRAP);
		labelOptionN.setText(
				"Minimum number of seeds supporting the resultant alignment to skip reverse alignment. [5]");
		layoutData = new GridData();
		layoutData.widthHint = DESC_WIDTH;
		labelOptionN.setLayoutData(layoutData);
		textOption_N = new Text(groupOptions, SWT.BORDER | SWT.SINGLE);
		layoutData = new GridData();
		layoutData.widthHint = INPUT_WIDTH;
		textOption_N.setLayoutData(layoutData);

		// Attaches a preview refresh to each input in the group; labels match none of the branches
		// and get nothing, and the Combo and Button branches apply only if such widgets are added
		// here.
		for (Control child : groupOptions.getChildren()) {
			if (child instanceof Text) {
				((Text) child).addModifyListener(new ModifyListener() {
					public void modifyText(ModifyEvent e) {
						updatePreview();
					}
				});
			} else if (child instanceof Combo) {
				((Combo) child).addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						updatePreview();
					}
				});
			} else if (child instanceof Button) {
				((Button) child).addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						updatePreview();
					}
				});
			}
		}
		return groupOptions;
	}

	/**
	 * Wraps the single preview label in a titled group with 10-pixel inner margins.
	 */
	private Group createPreviewCommand(Composite parent, int style) {
		Group group = new Group(parent, SWT.SHADOW_ETCHED_IN);
		group.setText("Command preview");

		FormLayout layout = new FormLayout();
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		group.setLayout(layout);
		FormData layoutData = new FormData();

		labelPreview = new Label(group, SWT.WRAP);
		// Matches the text updatePreview produces when every field is empty.
		labelPreview.setText("bwa bwasw ");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(0, 0);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.right = new FormAttachment(100, 0);
		// A fixed height of 60 pixels leaves room for several wrapped lines of a long command.
		layoutData.height = 60;
		labelPreview.setLayoutData(layoutData);

		return group;
	}

	/**
	 * Rebuilds the command from scratch on each call, with flags first in the grid's order and
	 * then the database, reads and second reads paths; for example -t "4" and a database of
	 * "/ref.fa" for user "user" give "bwa bwasw -t 4 /home/user/ref.fa ".
	 */
	private void updatePreview() {
		StringBuilder builder = new StringBuilder();
		builder.append("bwa bwasw ");
		// Field text is appended verbatim, without trimming or checking, so a value of only spaces
		// still counts as non-empty and adds the flag.
		if (!textOption_a.getText().isEmpty()) {
			builder.append("-a ").append(textOption_a.getText()).append(" ");
		}
		if (!textOption_b.getText().isEmpty()) {
			builder.append("-b ").append(textOption_b.getText()).append(" ");
		}
		if (!textOption_q.getText().isEmpty()) {
			builder.append("-q ").append(textOption_q.getText()).append(" ");
		}
		if (!textOption_r.getText().isEmpty()) {
			builder.append("-r ").append(textOption_r.getText()).append(" ");
		}
		if (!textOption_t.getText().isEmpty()) {
			builder.append("-t ").append(textOption_t.getText()).append(" ");
		}
		if (!textOption_w.getText().isEmpty()) {
			builder.append("-w ").append(textOption_w.getText()).append(" ");
		}
		if (!textOption_T.getText().isEmpty()) {
			builder.append("-T ").append(textOption_T.getText()).append(" ");
		}
		if (!textOption_c.getText().isEmpty()) {
			builder.append("-c ").append(textOption_c.getText()).append(" ");
		}
		if (!textOption_z.getText().isEmpty()) {
			builder.append("-z ").append(textOption_z.getText()).append(" ");
		}
		if (!textOption_s.getText().isEmpty()) {
			builder.append("-s ").append(textOption_s.getText()).append(" ");
		}
		if (!textOption_N.getText().isEmpty()) {
			builder.append("-N ").append(textOption_N.getText()).append(" ");
		}

		// Each path gets the "/home/" prefix plus username and one trailing space; empty paths are
		// skipped, so the order of the remaining paths stays the same.
		if (!textDatabase.getText().isEmpty()) {
			builder.append("/home/").append(username).append(textDatabase.getText()).append(" ");
		}
		if (!textFastq.getText().isEmpty()) {
			builder.append("/home/").append(username).append(textFastq.getText()).append(" ");
		}
		if (!textMate.getText().isEmpty()) {
			builder.append("/home/").append(username).append(textMate.getText()).append(" ");
		}
		// The result always ends in a space, because every appended part adds one.
		labelPreview.setText(builder.toString());
	}

}
