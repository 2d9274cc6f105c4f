/*
 * Builds an SWT form for the "bwa index" command and keeps a live preview of the command line as
 * the user edits it. The constructor lays out, top to bottom, an intro label, a read-only input
 * field that files are dropped onto, an options group (-p and -a), the preview group and a RUN
 * button. Changes to the input field, the -p text and the -a combo all call updatePreview. That
 * method rebuilds the whole string from the current widget values and the stored username.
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

public class BwaIndex extends Composite {
	private Text textInput;
	private Text textOption_p;
	private Combo comboOption_a;
	private Label labelPreview;
	private String username;
	/**
	 * Width hint shared by the -p text and the -a combo so the two inputs line up in the third
	 * grid column.
	 */
	private final int INPUT_WIDTH = 200;
	
	public BwaIndex(Composite parent, int style) {
		super(parent, style);
		
		FormLayout layout = new FormLayout();
		layout.marginHeight = 20;
		layout.marginWidth = 20;
		setLayout(layout);
		// Reassigned to a fresh FormData for each control, so no two controls share one layout
		// object.
		FormData layoutData = null;
		
		Label labelIntro = new Label(this, SWT.WRAP);
		labelIntro.setText("INDEX: Index database sequences in the FASTA format.");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(0, 0);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.width = 800;
		labelIntro.setLayoutData(layoutData);
		
		// Input
		Label labelOutput = new Label(this, SWT.NONE);
		labelOutput.setText("Drop here input file from FTP explorer:");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(labelIntro, 20);
		layoutData.left = new FormAttachment(0, 0);
		labelOutput.setLayoutData(layoutData);
		
		// Read-only, so only programmatic setText calls, such as one made on a drop, change it;
		// each change fires the modify listener below.
		textInput = new Text(this, SWT.BORDER | SWT.SINGLE | SWT.READ_ONLY);
		layoutData = new FormData();
		// Centers the field vertically on its label instead of aligning top edges.
		layoutData.top = new FormAttachment(labelOutput, 0, SWT.CENTER);
		layoutData.left = new FormAttachment(labelOutput, 10);
		layoutData.width = 400;
		textInput.setLayoutData(layoutData);
		// PREVIEW
		textInput.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				updatePreview();
			}
		});
		
		// The instance is never referenced again. It receives the text widget, move and copy as
		// the accepted drop operations, port "21", and the host, user and password from
		// preferences, each empty when unset.
		@SuppressWarnings("unused")
		DropManager dropInputManager = new DropManager(textInput, 
				DND.DROP_MOVE | DND.DROP_COPY,
				PreferenceManager.getInstance().get("ssh_host", ""), "21",
				PreferenceManager.getInstance().get("ssh_user", ""), PreferenceManager.getInstance().get("ssh_password", ""));
		
		Group groupOptions = this.createOptionsGroup(this, SWT.NONE);
		layoutData = new FormData();
		// Attached to labelOutput rather than textInput, so the group sits 20 pixels below the
		// label row.
		layoutData.top = new FormAttachment(labelOutput, 20);
		layoutData.left = new FormAttachment(0, 0);
		groupOptions.setLayoutData(layoutData);
		
		// PREVIEW COMMAND
		Group groupPreview = createPreviewCommand(this, SWT.NONE);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(groupOptions, 20);
		layoutData.left = new FormAttachment(0, 0);
		// Stretching to the right edge lets the wrapping preview label use the full form width.
		layoutData.right = new FormAttachment(100, 0);
		groupPreview.setLayoutData(layoutData);
		
		Button buttonRun = new Button(this, SWT.PUSH);
		buttonRun.setText("RUN");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(groupPreview, 20);
		layoutData.left = new FormAttachment(0, 0);
		buttonRun.setLayoutData(layoutData);
		
		// Read after all widgets exist; updatePreview uses it to prefix the input path with
		// /home/<username>.
		username = PreferenceManager.getInstance().get("ssh_user", "");
	}
	
	private Group createOptionsGroup(Composite parent, int style) {
		Group groupOptions = new Group(parent, SWT.SHADOW_ETCHED_IN);
		// Three columns (flag, description, input), so each option must add exactly three cells to
		// keep rows aligned.
		GridLayout layout = new GridLayout(3, false);
		groupOptions.setLayout(layout);
		GridData layoutData = new GridData();
		
		Label label = new Label(groupOptions, SWT.NONE);
		label.setText("-p");
		layoutData = new GridData();
		layoutData.widthHint = 100;
		layoutData.verticalAlignment = SWT.TOP;
		label.setLayoutData(layoutData);
		label = new Label(groupOptions, SWT.WRAP);
		label.setText("Prefix of the output database [same as db filename]");
		layoutData = new GridData();
		layoutData.grabExcessHorizontalSpace =  true; 
		label.setLayoutData(layoutData);
		textOption_p = new Text(groupOptions, SWT.BORDER | SWT.SINGLE);
		layoutData = new GridData();
		layoutData.widthHint = INPUT_WIDTH;
		textOption_p.setLayoutData(layoutData);
		
		label = new Label(groupOptions, SWT.NONE);
		label.setText("-a");
		layoutData = new GridData();
		layoutData.verticalAlignment = SWT.TOP;
		label.setLayoutData(layoutData);
		label = new Label(groupOptions, SWT.WRAP);
		label.setText("Algorithm for constructing BWT index.\n"
				+ "  - is: moderately fast, but does not work with database larger than 2GB.\n"
				+ "  - bwtsw: works with the whole human genome.");
		layoutData = new GridData();
		layoutData.grabExcessHorizontalSpace =  true; 
		label.setLayoutData(layoutData);
		comboOption_a = new Combo(groupOptions, SWT.BORDER | SWT.DROP_DOWN | SWT.READ_ONLY);
		comboOption_a.setItems(new String[] {"is", "bwtsw"});
		// Selected before the listeners below are attached, so no preview update runs. The preview
		// shows only "bwa index " until the first edit.
		comboOption_a.select(0);
		layoutData = new GridData();
		layoutData.widthHint = INPUT_WIDTH;
		comboOption_a.setLayoutData(layoutData);
		
		// Adds a preview refresh to the -p text on every keystroke and to the -a combo on each
		// selection; labels get no listener.
		for (Control children : groupOptions.getChildren()) {
			if (children instanceof Text) {
				((Text) children).addModifyListener(new ModifyListener() {
					@Override
					public void modifyText(ModifyEvent e) {
						updatePreview();
					}
				});
			} else if (children instanceof Combo) {
				((Combo) children).addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						updatePreview();
					}
				});
			} else if (children instanceof Button) {
				((Button) children).addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						updatePreview();
					}
				});
			}
		}
		
		return groupOptions;
	}

	private Group createPreviewCommand(Composite parent, int style) {
		// A fixed label height lets a long command wrap onto several lines without resizing the
		// group.
		final int FIXHEIGHT = 60;
		Group group = new Group(parent, SWT.SHADOW_ETCHED_IN);
		group.setText("Command preview");
		FormLayout layout = new FormLayout();
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		group.setLayout(layout);
		FormData layoutData = new FormData();
		
		labelPreview = new Label(group, SWT.WRAP);
		// Matches the prefix updatePreview always starts from.
		labelPreview.setText("bwa index ");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(0, 0);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.right = new FormAttachment(100, 0);
		layoutData.height = FIXHEIGHT;
		labelPreview.setLayoutData(layoutData);
		
		return group;
	}

	/**
	 * Each part is appended only when non-empty and is followed by a space. For example, with -p
	 * "ref", -a "bwtsw", input "/data/hg.fa" and username "u", the result is "bwa index -p ref -a
	 * bwtsw /home/u/data/hg.fa ".
	 */
	private void updatePreview() {
		StringBuilder builder = new StringBuilder();
		builder.append("bwa index ");
		
		if (!textOption_p.getText().isEmpty()) {
			builder.append("-p "+textOption_p.getText()+ " ");
		}
		// The read-only combo normally has a selection; this check covers the case where getText
		// returns an empty string.
		if (!comboOption_a.getText().isEmpty()) {
			builder.append("-a "+comboOption_a.getText()+ " ");
		}
		
		if (!textInput.getText().isEmpty()) {
			// No separator is inserted between the username and the dropped text, so the text must
			// start with '/' to yield a well-formed path.
			builder.append("/home/"+username+textInput.getText()+ " ");
		}
		labelPreview.setText(builder.toString());
	}
}
