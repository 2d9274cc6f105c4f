/*
 * Builds an SWT form that assembles a "bwa samse" command line and shows it as a live preview.
 * Three read-only fields take remote .fasta, .sai and .fastq paths dropped through DropManager,
 * and one editable field holds the output file name. An options group holds the -n and -r values.
 * Every text field has a modify listener that calls updatePreview, which rebuilds the whole
 * command from the current field contents. Remote paths are prefixed with "/home/" and the
 * username, which the constructor reads from preferences as its last step.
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

public class BwaSamse extends Composite {

	/**
	 * textDatabase, textSai and textFastq are joined directly after "/home/" + username with no
	 * separator. A value such as "/ref/hg.fasta" for user "u" becomes "/home/u/ref/hg.fasta", but
	 * a value without a leading slash would run straight into the user name.
	 */
	private Text textDatabase;
	private Text textSai;
	private Text textFastq;
	private Text textOutput;
	/**
	 * An empty option field leaves its flag out of the command entirely.
	 */
	private Text textOption_n;
	private Text textOption_r;
	/**
	 * createPreviewCommand assigns this label, so it must run before any modify event reaches
	 * updatePreview.
	 */
	private Label labelPreview;
	/**
	 * updatePreview reads this field for every path it builds; it is assigned only at the end of
	 * the constructor.
	 */
	private String username;
	
	private final int INPUT_WIDTH = 200;
	private final int DESC_WIDTH = 600;
	
	/**
	 * Create the composite.
	 * @param parent
	 * @param style
	 */
	public BwaSamse(Composite parent, int style) {
		super(parent, style);
		// Each row's top is attached to the previous row's label with a 20-pixel gap, so the rows
		// stack in the order they are created.
		FormLayout layout = new FormLayout();
		layout.marginHeight = 20;
		layout.marginWidth = 20;
		this.setLayout(layout);

		FormData layoutData = new FormData();
		
		Label labelIntro = new Label(this, SWT.WRAP);
		labelIntro.setText("SAMSE: Generate alignments in the SAM format given single-end reads. Repetitive hits will be randomly chosen.");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(0, 0);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.width = 800;
		labelIntro.setLayoutData(layoutData);

		Label labelDatabase = new Label(this, SWT.NONE);
		labelDatabase.setText("Drop here .fasta file from FTP explorer:");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(labelIntro, 20);
		layoutData.left = new FormAttachment(0, 0);
		labelDatabase.setLayoutData(layoutData);
		
		textDatabase = new Text(this, SWT.BORDER | SWT.READ_ONLY | SWT.SINGLE);
		layoutData = new FormData();
		// The field is centred vertically on its label, sits 10 pixels to the label's right, and
		// is fixed at 400 pixels wide.
		layoutData.top = new FormAttachment(labelDatabase, 0, SWT.CENTER);
		layoutData.left = new FormAttachment(labelDatabase, 10);
		layoutData.width = 400;
		textDatabase.setLayoutData(layoutData);
		textDatabase.addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent e) {
				updatePreview();
			}
		});
		
		// The host, user and password are read from preferences once, here at construction, along
		// with a port of "21". Preference changes made later do not reach this drop target.
		new DropManager(textDatabase, DND.DROP_COPY|DND.DROP_MOVE, 
				PreferenceManager.getInstance().get("ssh_host", ""),
				"21",
				PreferenceManager.getInstance().get("ssh_user", ""), 
				PreferenceManager.getInstance().get("ssh_password", ""));
		

		Label labelSai = new Label(this, SWT.NONE);
		labelSai.setText("Drop here .sai file from FTP explorer:");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(labelDatabase, 20);
		layoutData.left = new FormAttachment(0, 0);
		labelSai.setLayoutData(layoutData);
		
		textSai = new Text(this, SWT.BORDER | SWT.READ_ONLY | SWT.SINGLE);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(labelSai, 0, SWT.CENTER);
		layoutData.left = new FormAttachment(labelSai, 10);
		layoutData.width = 400;
		textSai.setLayoutData(layoutData);
		textSai.addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent e) {
				updatePreview();
			}
		});
		
		new DropManager(textSai, DND.DROP_COPY|DND.DROP_MOVE, 
				PreferenceManager.getInstance().get("ssh_host", ""),
				"21",
				PreferenceManager.getInstance().get("ssh_user", ""), 
				PreferenceManager.getInstance().get("ssh_password", ""));
		

		Label labelFastq = new Label(this, SWT.NONE);
		labelFastq.setText("Drop here .fastq file from FTP explorer:");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(labelSai, 20);
		layoutData.left = new FormAttachment(0, 0);
		labelFastq.setLayoutData(layoutData);
		
		textFastq = new Text(this, SWT.BORDER | SWT.READ_ONLY | SWT.SINGLE);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(labelFastq, 0, SWT.CENTER);
		layoutData.left = new FormAttachment(labelFastq, 10);
		layoutData.width = 400;
		textFastq.setLayoutData(layoutData);
		textFastq.addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent e) {
				updatePreview();
			}
		});
		
		new DropManager(textFastq, DND.DROP_COPY|DND.DROP_MOVE, 
				PreferenceManager.getInstance().get("ssh_host", ""),
				"21",
				PreferenceManager.getInstance().get("ssh_user", ""), 
				PreferenceManager.getInstance().get("ssh_password", ""));
		

		Label labelOutput = new Label(this, SWT.NONE);
		labelOutput.setText("Type output filename:");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(labelFastq, 20);
		layoutData.left = new FormAttachment(0, 0);
		labelOutput.setLayoutData(layoutData);
		
		// This is the only path field without READ_ONLY, so the user types the output name rather
		// than dropping it.
		textOutput = new Text(this, SWT.BORDER | SWT.SINGLE);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(labelOutput, 0, SWT.CENTER);
		layoutData.left = new FormAttachment(labelOutput, 10);
		layoutData.width = 400;
		textOutput.setLayoutData(layoutData);
		textOutput.addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent e) {
				updatePreview();
			}
		});
		
		// The options group is anchored below the output row; the preview group and the RUN button
		// then chain below it.
		Group groupOptions = createOptionsGroup(this, SWT.NONE);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(labelOutput, 20);
		layoutData.left = new FormAttachment(0, 0);
		groupOptions.setLayoutData(layoutData);
		
		Group groupPreview = createPreviewCommand(this, SWT.NONE);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(groupOptions, 20);
		layoutData.left = new FormAttachment(0, 0);
		// Attaching the right edge at 100% stretches the preview group across the full width,
		// giving the wrapping label room.
		layoutData.right = new FormAttachment(100,0);
		groupPreview.setLayoutData(layoutData);
		
		Button buttonRun = new Button(this, SWT.PUSH);
		buttonRun.setText("RUN");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(groupPreview, 20);
		layoutData.left = new FormAttachment(0, 0);
		buttonRun.setLayoutData(layoutData);
		
		// This is read after every widget is built, so any preview rebuilt before this line would
		// use a null username.
		username = PreferenceManager.getInstance().get("ssh_user", "");

	}
	
	private Group createOptionsGroup(Composite parent, int style){
		Group groupOptions = new Group(parent, SWT.SHADOW_ETCHED_IN);

		// The three columns hold the flag label, its description and its input field. Each option
		// must therefore add exactly three children in that order, or the grid rows shift.
		GridLayout layout = new GridLayout(3, false);
		groupOptions.setLayout(layout);
		
		GridData layoutData = new GridData();

		Label label = new Label(groupOptions, SWT.NONE);
		label.setText("-n");
		layoutData = new GridData();
		layoutData.widthHint = 100;
		// Top alignment keeps the flag beside the first line of its wrapped description.
		layoutData.verticalAlignment = SWT.TOP;
		label.setLayoutData(layoutData);

		label = new Label(groupOptions, SWT.WRAP);
		label.setText("Maximum number of alignments to output in the XA tag for reads paired properly. If a read has more than INT hits, the XA tag will not be written. [3]");
		layoutData = new GridData();
		layoutData.widthHint = 600;
		label.setLayoutData(layoutData);

		textOption_n = new Text(groupOptions, SWT.BORDER | SWT.SINGLE);
		layoutData = new GridData();
		layoutData.widthHint = 200;
		textOption_n.setLayoutData(layoutData);
		

		Label labelOptionR = new Label(groupOptions, SWT.NONE);
		labelOptionR.setText("-r");
		layoutData = new GridData();
		layoutData.widthHint = 100;
		layoutData.verticalAlignment = SWT.TOP;
		labelOptionR.setLayoutData(layoutData);

		labelOptionR = new Label(groupOptions, SWT.WRAP);
		labelOptionR.setText("Specify the read group in a format like \u2018@RG\tID:foo\tSM:bar\u2019. [null]");
		layoutData = new GridData();
		layoutData.widthHint = 600;
		labelOptionR.setLayoutData(layoutData);

		textOption_r = new Text(groupOptions, SWT.BORDER | SWT.SINGLE);
		layoutData = new GridData();
		layoutData.widthHint = 200;
		textOption_r.setLayoutData(layoutData);
		
		// Every Text, Combo or Button child of the group is wired to updatePreview here. Option
		// controls added above this loop therefore need no listener of their own.
		for (Control child : groupOptions.getChildren()) {
			if (child instanceof Text){
				Text t = (Text)child;
				t.addModifyListener(new ModifyListener() {
					
					@Override
					public void modifyText(ModifyEvent e) {
						updatePreview();
					}
				});
			}
			else if (child instanceof Combo){
				Combo c = (Combo)child;
				c.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						updatePreview();
					}
				});
			}
			else if (child instanceof Button){
				Button b = (Button)child;
				b.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						updatePreview();
					}
				});
			}
		}
		
		return groupOptions;
	}
	
	private Group createPreviewCommand(Composite parent, int style){
		Group group = new Group(parent, SWT.SHADOW_ETCHED_IN);
        group.setText("Command preview");

        FormLayout layout = new FormLayout();
        layout.marginHeight = 10;
        layout.marginWidth = 10;
        group.setLayout(layout);

        FormData layoutData = new FormData();

        labelPreview = new Label(group, SWT.WRAP);
        // This initial text matches what updatePreview produces when every field is empty.
        labelPreview.setText("bwa samse ");
        layoutData = new FormData();
        layoutData.top = new FormAttachment(0, 0);
        layoutData.left = new FormAttachment(0, 0);
        layoutData.right = new FormAttachment(100, 0);
        // The fixed 60-pixel height keeps the group's size stable while the wrapped command grows
        // or shrinks.
        layoutData.height = 60;
        labelPreview.setLayoutData(layoutData);


		
      return group;
	}

	private void updatePreview(){
		// The command is rebuilt from scratch on each call, in this order: options, database, sai,
		// fastq, then the output redirect. Each piece ends with a space.
		StringBuilder builder = new StringBuilder();
		builder.append("bwa samse ");
		
		if (!textOption_n.getText().isEmpty()){
			// The value is inserted as typed; for example, "5" yields "-n 5 ".
			builder.append("-n " + textOption_n.getText() + " ");
		}
		
		if (!textOption_r.getText().isEmpty()){
			builder.append("-r " + textOption_r.getText() + " ");
		}

		if (!textDatabase.getText().isEmpty()){
			builder.append("/home/" + username + textDatabase.getText() + " ");
		}
		
		if (!textSai.getText().isEmpty()){
			builder.append("/home/" + username + textSai.getText() + " ");
		}
		
		if (!textFastq.getText().isEmpty()){
			builder.append("/home/" + username + textFastq.getText() + " ");
		}
		
		if (!textOutput.getText().isEmpty()){
			// Output goes next to the database file on the remote side
			String parentFolder = "";
			// Example: database "/ref/hg.fasta", user "u" and output "out.sam" give parent
			// "/home/u/ref" and the text "> /home/u/ref/out.sam ". With no database, parentFolder
			// stays empty and the text is "> /out.sam ".
			if (!textDatabase.getText().isEmpty()){
				File parent = new File("/home/" + username + textDatabase.getText());
				// getParent drops the last path segment. The path always starts with "/home/", so
				// it has a parent.
				parentFolder = parent.getParent();
			}
			builder.append("> " + parentFolder + "/" + textOutput.getText() + " ");
		}

		// The whole label text is replaced, so stale fragments from earlier edits never remain.
		labelPreview.setText(builder.toString());
	}
}
