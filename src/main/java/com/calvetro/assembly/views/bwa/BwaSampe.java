/*
 * Builds an SWT form for a paired-end "bwa sampe" run and shows the resulting shell command as
 * live text. Five read-only fields take files dropped through DropManager, one field takes a typed
 * output name, and an options group holds five text fields and a check box for flags. Each of
 * these widgets calls updatePreview on change, and updatePreview rebuilds the whole command from
 * the current widget values and the stored username, then writes it into labelPreview. The preview
 * relies on every field, labelPreview and username, so these must exist before any listener fires.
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
 * A composite that holds its own child widgets and lays them out with a FormLayout, so that each
 * row is attached below the one before it.
 */
public class BwaSampe extends Composite {

	/**
	 * Input fields read by updatePreview: the reference file, two .sai files, two .fastq files,
	 * the output name, and the text values of the -a, -o, -n, -N and -r flags.
	 */
	private Text textDatabase;
	private Text textSai;
	private Text textSai2;
	private Text textFastq;
	private Text textFastq2;
	private Text textOutput;
	private Text textOption_a;
	private Text textOption_o;
	private Text textOption_n;
	private Text textOption_N;
	private Text textOption_r;
	
	/**
	 * Check box for the -P flag, which takes no value; updatePreview adds "-P " only while it is
	 * selected.
	 */
	private Button buttonOption_P;

	/**
	 * Created in createPreviewCommand and overwritten as a whole on each updatePreview call.
	 */
	private Label labelPreview;
	/**
	 * The "ssh_user" preference, read at the end of the constructor and put between "/home/" and
	 * each dropped path in the preview.
	 */
	private String username;

	/**
	 * Width hints for the options grid: INPUT_WIDTH for the value column and DESC_WIDTH for the
	 * wrapping description column.
	 */
	private final int INPUT_WIDTH=200;
	private final int DESC_WIDTH=600;

	/**
	 * Builds the rows in order from top to bottom, because each FormData.top refers to a label
	 * created earlier. Nothing sets field text here, so no listener runs before the options group
	 * and labelPreview exist.
	 */
	public BwaSampe(Composite parent, int style) {
		super(parent, style);
		FormLayout layout = new FormLayout();
		layout.marginHeight = 20;
		layout.marginWidth = 20;
		setLayout(layout);
		
		FormData layoutData = new FormData();
		
		Label labelIntro = new Label (this, SWT.WRAP);
		// The fixed width of 800 gives the SWT.WRAP label a width at which it can break its text
		// into lines.
		labelIntro.setText ("SAMPE: Generate alignments in the SAM format given paired-end reads. Repetitive read pairs will be placed randomly.");
		layoutData = new FormData ();
		layoutData.top = new FormAttachment (0, 0);
		layoutData.left = new FormAttachment (0, 0);
		layoutData.width = 800;
		labelIntro.setLayoutData(layoutData);

		Label labelDatabase = new Label (this, SWT.NULL);
		labelDatabase.setText ("Drop here .fasta file from FTP explorer:");
		layoutData = new FormData ();
		layoutData.top = new FormAttachment (labelIntro, 20);
		layoutData.left = new FormAttachment (0, 0);
		labelDatabase.setLayoutData(layoutData);
		
		textDatabase = new Text (this, SWT.BORDER|SWT.SINGLE|SWT.READ_ONLY);
		layoutData = new FormData ();
		// Attaching the top to the label's center with SWT.CENTER lines up the field vertically
		// with its label, not with the label's top edge.
		layoutData.top = new FormAttachment (labelDatabase, 0, SWT.CENTER);
		layoutData.left = new FormAttachment (labelDatabase, 10);
		layoutData.width = 400;
		textDatabase.setLayoutData(layoutData);
		textDatabase.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				updatePreview();
			}
		});
		// Makes the field a drop target for copy and move, with host, user and password read from
		// preferences (each defaults to "") and port "21". Each of the five file fields gets the
		// same setup.
		new DropManager(textDatabase,DND.DROP_COPY | DND.DROP_MOVE,
				PreferenceManager.getInstance().get("ssh_host",""),"21",
				PreferenceManager.getInstance().get("ssh_user", ""),
				PreferenceManager.getInstance().get("ssh_password", ""));

		Label labelSai = new Label (this, SWT.NULL);
		labelSai.setText ("Drop here .sai file from FTP explorer:");
		layoutData = new FormData ();
		// Chains to the previous label, not its text field, so row spacing is 20 pixels below each
		// label.
		layoutData.top = new FormAttachment (labelDatabase, 20);
		layoutData.left = new FormAttachment (0, 0);
		labelSai.setLayoutData(layoutData);
		
		textSai = new Text (this, SWT.BORDER|SWT.SINGLE|SWT.READ_ONLY);
		layoutData = new FormData ();
		layoutData.top = new FormAttachment (labelSai, 0, SWT.CENTER);
		layoutData.left = new FormAttachment (labelSai, 10);
		layoutData.width = 400;
		textSai.setLayoutData(layoutData);
		textSai.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				updatePreview();
			}
		});
		new DropManager(textSai,DND.DROP_COPY | DND.DROP_MOVE,
				PreferenceManager.getInstance().get("ssh_host",""),"21",
				PreferenceManager.getInstance().get("ssh_user", ""),
				PreferenceManager.getInstance().get("ssh_password", ""));
		
		Label labelSai2 = new Label (this, SWT.NULL);
		labelSai2.setText ("Drop here .sai file from FTP explorer:");
		layoutData = new FormData ();
		layoutData.top = new FormAttachment (labelSai, 20);
		layoutData.left = new FormAttachment (0, 0);
		labelSai2.setLayoutData(layoutData);
		
		textSai2 = new Text (this, SWT.BORDER|SWT.SINGLE|SWT.READ_ONLY);
		layoutData = new FormData ();
		layoutData.top = new FormAttachment (labelSai2, 0, SWT.CENTER);
		layoutData.left = new FormAttachment (labelSai2, 10);
		layoutData.width = 400;
		textSai2.setLayoutData(layoutData);
		textSai2.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				updatePreview();
			}
		});
		new DropManager(textSai2,DND.DROP_COPY | DND.DROP_MOVE,
				PreferenceManager.getInstance().get("ssh_host",""),"21",
				PreferenceManager.getInstance().get("ssh_user", ""),
				PreferenceManager.getInstance().get("ssh_password", ""));
		
		Label labelFastq = new Label (this, SWT.NULL);
		labelFastq.setText ("Drop here .fastq file from FTP explorer:");
		layoutData = new FormData ();
		layoutData.top = new FormAttachment (labelSai2, 20);
		layoutData.left = new FormAttachment (0, 0);
		labelFastq.setLayoutData(layoutData);
		
		textFastq = new Text (this, SWT.BORDER|SWT.SINGLE|SWT.READ_ONLY);
		layoutData = new FormData ();
		layoutData.top = new FormAttachment (labelFastq, 0, SWT.CENTER);
		layoutData.left = new FormAttachment (labelFastq, 10);
		layoutData.width = 400;
		textFastq.setLayoutData(layoutData);
		textFastq.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				updatePreview();
			}
		});
		new DropManager(textFastq,DND.DROP_COPY | DND.DROP_MOVE,
				PreferenceManager.getInstance().get("ssh_host",""),"21",
				PreferenceManager.getInstance().get("ssh_user", ""),
				PreferenceManager.getInstance().get("ssh_password", ""));
		
		Label labelFastq2 = new Label (this, SWT.NULL);
		labelFastq2.setText ("Drop here .fastq file from FTP explorer:");
		layoutData = new FormData ();
		layoutData.top = new FormAttachment (labelFastq, 20);
		layoutData.left = new FormAttachment (0, 0);
		labelFastq2.setLayoutData(layoutData);
		
		textFastq2 = new Text (this, SWT.BORDER|SWT.SINGLE|SWT.READ_ONLY);
		layoutData = new FormData ();
		layoutData.top = new FormAttachment (labelFastq2, 0, SWT.CENTER);
		layoutData.left = new FormAttachment (labelFastq2, 10);
		layoutData.width = 400;
		textFastq2.setLayoutData(layoutData);
		textFastq2.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				updatePreview();
			}
		});
		new DropManager(textFastq2,DND.DROP_COPY | DND.DROP_MOVE,
				PreferenceManager.getInstance().get("ssh_host",""),"21",
				PreferenceManager.getInstance().get("ssh_user", ""),
				PreferenceManager.getInstance().get("ssh_password", ""));
		
		// Unlike the five file fields above, the output field is editable and has no DropManager,
		// so the user types a plain file name here.
		Label labelOutput = new Label (this, SWT.NULL);
		labelOutput.setText ("Type output filename:");
		layoutData = new FormData ();
		layoutData.top = new FormAttachment (labelFastq2, 20);
		layoutData.left = new FormAttachment (0, 0);
		labelOutput.setLayoutData(layoutData);
		
		textOutput = new Text (this, SWT.BORDER|SWT.SINGLE);
		layoutData = new FormData ();
		layoutData.top = new FormAttachment (labelOutput, 0, SWT.CENTER);
		layoutData.left = new FormAttachment (labelOutput, 10);
		layoutData.width = 400;
		textOutput.setLayoutData(layoutData);
		textOutput.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				updatePreview();
			}
		});

		// Placed below the output row; its rows come from a grid laid out inside the group, not
		// from form attachments.
		Group groupOptions = createOptionsGroup(this, SWT.NULL);
		layoutData = new FormData ();
		layoutData.top = new FormAttachment(labelOutput, 20);
		layoutData.left = new FormAttachment(0, 0);
		groupOptions.setLayoutData(layoutData);
		
		// Left and right attachments at 0% and 100% stretch the preview group to the full form
		// width, so the wrapping label inside it can use that width.
		Group groupPreview = createPreviewCommand(this, SWT.NULL);
		layoutData = new FormData ();
		layoutData.top = new FormAttachment(groupOptions, 20);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.right = new FormAttachment(100, 0);
		groupPreview.setLayoutData(layoutData);

		Button buttonRun = new Button(this, SWT.PUSH);
		buttonRun.setText("RUN");
		layoutData = new FormData ();
		layoutData.top = new FormAttachment(groupPreview, 20);
		layoutData.left = new FormAttachment (0, 0);
		buttonRun.setLayoutData(layoutData);
		
		// Read after every widget exists; updatePreview uses this value for each path it prefixes
		// with "/home/".
		username=PreferenceManager.getInstance().get("ssh_user", "");
	}
	
	/**
	 * Creates a three-column grid of flag name, description and input, adds the option widgets,
	 * then hooks every direct Text or Button child to updatePreview. The style argument is not
	 * used; the group always uses SWT.SHADOW_ETCHED_IN.
	 */
	private Group createOptionsGroup(Composite parent, int style) {
		final Group groupOptions = new Group(parent, SWT.SHADOW_ETCHED_IN);
		// Each option adds exactly three children in the order name, description, input, so grid
		// cells fill row by row. Adding or dropping one child would shift every later row.
		GridLayout layout = new GridLayout(3, false);
		groupOptions.setLayout(layout);
		GridData layoutData = new GridData();

		// The name label is aligned to the top so it stays level with the first line of a
		// description that wraps.
		Label labelA = new Label (groupOptions, SWT.NULL);
		labelA.setText ("-a");
		layoutData = new GridData();
		layoutData.widthHint = 100;
		layoutData.verticalAlignment= SWT.TOP;
		labelA.setLayoutData(layoutData);

		// The variable is reused for the description label; the name label it held is already in
		// the group's children.
		labelA = new Label (groupOptions, SWT.WRAP);
		labelA.setText ("Maximum insert size for a read pair to be considered " +
				"being mapped properly. Since 0.4.5, this option is only " +
				"used when there are not enough good alignment to infer the " +
				"distribution of insert sizes. [500] ");
		layoutData = new GridData();
		layoutData.widthHint = DESC_WIDTH;
		labelA.setLayoutData(layoutData);

		textOption_a = new Text (groupOptions, SWT.BORDER|SWT.SINGLE);
		layoutData = new GridData();
		layoutData.widthHint = INPUT_WIDTH;
		textOption_a.setLayoutData(layoutData);
		
		Label labelO = new Label (groupOptions, SWT.NULL);
		labelO.setText ("-o");
		layoutData = new GridData();
		layoutData.widthHint = 100;
		layoutData.verticalAlignment= SWT.TOP;;
		labelO.setLayoutData(layoutData);

		labelO = new Label (groupOptions, SWT.WRAP);
		labelO.setText ("Maximum occurrences of a read for pairing. A read " +
				"with more occurrneces will be treated as a single-end " +
				"read. Reducing this parameter helps faster pairing. [100000]");
		layoutData = new GridData();
		layoutData.widthHint = DESC_WIDTH;
		labelO.setLayoutData(layoutData);

		textOption_o = new Text (groupOptions, SWT.BORDER|SWT.SINGLE);
		layoutData = new GridData();
		layoutData.widthHint = INPUT_WIDTH;
		textOption_o.setLayoutData(layoutData);

		Label labelP = new Label (groupOptions, SWT.NULL);
		labelP.setText ("-P");
		layoutData = new GridData();
		layoutData.widthHint = 100;
		layoutData.verticalAlignment= SWT.TOP;;
		labelP.setLayoutData(layoutData);

		labelP = new Label (groupOptions, SWT.WRAP);
		labelP.setText ("Load the entire FM-index into memory to reduce " +
				"disk operations (base-space reads only). With this option, " +
				"at least 1.25N bytes of memory are required, where N is " +
				"the length of the genome. ");
		layoutData = new GridData();
		layoutData.widthHint = DESC_WIDTH;
		labelP.setLayoutData(layoutData);

		// Starts unselected before any listener is attached, so this call does not trigger
		// updatePreview.
		buttonOption_P= new Button (groupOptions, SWT.CHECK);
		buttonOption_P.setSelection(false);
		layoutData = new GridData();
		layoutData.widthHint = INPUT_WIDTH;
		layoutData.verticalAlignment= SWT.TOP;;
		buttonOption_P.setLayoutData(layoutData);
		
		Label labelN = new Label (groupOptions, SWT.NULL);
		labelN.setText ("-n");
		layoutData = new GridData();
		layoutData.widthHint = 100;
		layoutData.verticalAlignment= SWT.TOP;;
		labelN.setLayoutData(layoutData);

		labelN = new Label (groupOptions, SWT.WRAP);
		labelN.setText ("Maximum number of alignments to output in the XA " +
				"tag for reads paired properly. If a read has more than INT " +
				"hits, the XA tag will not be written. [3] ");
		layoutData = new GridData();
		layoutData.widthHint = DESC_WIDTH;
		labelN.setLayoutData(layoutData);

		textOption_n = new Text (groupOptions, SWT.BORDER|SWT.SINGLE);
		layoutData = new GridData();
		layoutData.widthHint = INPUT_WIDTH;
		textOption_n.setLayoutData(layoutData);
		
		Label labelBigN = new Label (groupOptions, SWT.NULL);
		labelBigN.setText ("-N");
		layoutData = new GridData();
		layoutData.widthHint = 100;
		layoutData.verticalAlignment= SWT.TOP;;
		labelBigN.setLayoutData(layoutData);

		labelBigN = new Label (groupOptions, SWT.WRAP);
		labelBigN.setText ("Maximum number of alignments to output in the " +
				"XA tag for disconcordant read pairs (excluding singletons). " +
				"If a read has more than INT hits, the XA tag will not be " +
				"written. [10]");
		layoutData = new GridData();
		layoutData.widthHint = DESC_WIDTH;
		labelBigN.setLayoutData(layoutData);

		textOption_N = new Text (groupOptions, SWT.BORDER|SWT.SINGLE);
		layoutData = new GridData();
		layoutData.widthHint = INPUT_WIDTH;
		textOption_N.setLayoutData(layoutData);
		
		Label labelR = new Label (groupOptions, SWT.NULL);
		labelR.setText ("-r");
		layoutData = new GridData();
		layoutData.widthHint = 100;
		layoutData.verticalAlignment= SWT.TOP;;
		labelR.setLayoutData(layoutData);

		labelR = new Label (groupOptions, SWT.WRAP);
		labelR.setText ("Specify the read group in a format like " +
				"‘@RG\tID:foo\tSM:bar’. [null] ");
		layoutData = new GridData();
		layoutData.widthHint = DESC_WIDTH;
		labelR.setLayoutData(layoutData);

		textOption_r = new Text (groupOptions, SWT.BORDER|SWT.SINGLE);
		layoutData = new GridData();
		layoutData.widthHint = INPUT_WIDTH;
		textOption_r.setLayoutData(layoutData);

		// getChildren returns only direct children of the group, which is where every option input
		// was created. Labels match no branch and get no listener, and the check box is caught by
		// the Button branch through its selection event.
		for (Control child : groupOptions.getChildren()) {
			if (child instanceof Text) {
				((Text) child).addModifyListener(new ModifyListener() {
					@Override
					public void modifyText(ModifyEvent e) {
						updatePreview();
					}
				});
			}
			if (child instanceof Combo) {
				((Combo) child).addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						updatePreview();
					}
				});
			}
			if (child instanceof Button) {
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
	 * Builds the group that holds labelPreview. It must run before any updatePreview call, which
	 * writes to that field. The style argument is not used here either.
	 */
	private Group createPreviewCommand(Composite parent, int style){
		Group group = new Group (parent, SWT.SHADOW_ETCHED_IN);
		group.setText("Command preview");
		FormLayout layout = new FormLayout();
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		group.setLayout(layout);
		
		FormData layoutData = new FormData ();
		labelPreview = new Label (group, SWT.WRAP);
		labelPreview.setText ("bwa sampe ");
		layoutData = new FormData ();
		layoutData.top = new FormAttachment (0, 0);
		layoutData.left = new FormAttachment (0, 0);
		layoutData.right = new FormAttachment (100, 0);
		// A fixed height of 60 pixels is used; a long command wraps inside it rather than growing
		// the group.
		layoutData.height = 60;
		labelPreview.setLayoutData(layoutData);
		return group;
	}
	
	/**
	 * Writes flags first, in the order -a, -o, -P, -n, -N, -r, then the five paths, then an
	 * optional redirect. Each part ends in a space. For example, -a set to "600" and -P checked
	 * give "bwa sampe -a 600 -P ".
	 */
	private void updatePreview() {
		StringBuilder builder=new StringBuilder();
		builder.append("bwa sampe ");
		// Only an empty string is skipped; text of spaces still adds the flag, and the value is
		// inserted exactly as typed, with no quoting.
		if (!textOption_a.getText().isEmpty())
			builder.append("-a "+textOption_a.getText()+" ");
		if (!textOption_o.getText().isEmpty())
			builder.append("-o "+textOption_o.getText()+" ");
		if (buttonOption_P.getSelection())
			builder.append("-P ");
		if (!textOption_n.getText().isEmpty())
			builder.append("-n "+textOption_n.getText()+" ");
		if (!textOption_N.getText().isEmpty())
			builder.append("-N "+textOption_N.getText()+" ");
		if (!textOption_r.getText().isEmpty())
			builder.append("-r "+textOption_r.getText()+" ");
		// The dropped text is joined straight to "/home/" plus username. With username "u" and
		// "/ref/hg.fasta" this yields "/home/u/ref/hg.fasta", so the dropped text needs its own
		// leading slash.
		if (!textDatabase.getText().isEmpty())
			builder.append("/home/"+username+textDatabase.getText()+" ");
		if (!textSai.getText().isEmpty())
			builder.append("/home/"+username+textSai.getText()+" ");
		if (!textSai2.getText().isEmpty())
			builder.append("/home/"+username+textSai2.getText()+" ");
		if (!textFastq.getText().isEmpty())
			builder.append("/home/"+username+textFastq.getText()+" ");
		if (!textFastq2.getText().isEmpty())
			builder.append("/home/"+username+textFastq2.getText()+" ");
		// The output file goes into the same folder as the reference file. With
		// "/home/u/ref/hg.fasta" and output "out.sam", the parent is "/home/u/ref" and the text
		// becomes "> /home/u/ref/out.sam ".
		if (!textOutput.getText().isEmpty()){
			// Stays "" when no reference file is set, so the redirect becomes "> /" plus the
			// output name.
			String parentFolder="";
			if (!textDatabase.getText().isEmpty()) {
				File parent = new File("/home/"+username+textDatabase.getText());
				parentFolder =parent.getParent();
			}
			builder.append("> "+parentFolder+"/"+textOutput.getText()+" ");
		}
		
		// The label is replaced as a whole, so clearing a field removes its part on the next
		// change.
		labelPreview.setText(builder.toString());
	}
}
