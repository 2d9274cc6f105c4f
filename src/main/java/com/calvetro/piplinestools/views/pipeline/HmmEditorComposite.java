/*
 * Builds a form that collects a dropped alignment folder, a dropped output folder, a consensus
 * checkbox and an email address, and then starts profile creation through HMMEditorUtils when Run
 * is pressed. The constructor stacks the groups from the top down with FormAttachments. Each group
 * sits 20 pixels below the one before it and is left-aligned to it, so reordering groups means
 * rewiring these attachments. The create helpers assign the text and checkbox fields as a side
 * effect, so they must run before run() reads them. run() validates first and reports every
 * outcome in a dialog.
 */
package com.calvetro.piplinestools.views.pipeline;

import com.calvetro.commons.model.DropManager;
import com.calvetro.piplinestools.model.HMMEditorUtils;
import com.calvetro.utils.PreferenceManager;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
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

public class HmmEditorComposite extends Composite {
	private Text textInput;
	private Text textOutput;
	private Text textEmail;
	private Button buttonHMMConsensus;

	/**
	 * The width argument fixes the width of every group. The Run button keeps its natural size.
	 */
	public HmmEditorComposite(Composite parent, int style, int width) {
		super(parent, style);
		FormLayout layout = new FormLayout();
		layout.marginHeight = 20;
		layout.marginWidth = 20;
		setLayout(layout);

		Group groupInput = createInputGroup(this, SWT.NONE);
		FormData layoutData = new FormData();
		layoutData.top = new FormAttachment(0, 0);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.width = width;
		groupInput.setLayoutData(layoutData);

		Composite compositeOutputOptions = createGroupOptions(this);
		layoutData = new FormData();
		// Each later block attaches its top 20 pixels below the widget before it and its left edge
		// to that widget's left edge, so the whole column follows groupInput.
		layoutData.top = new FormAttachment(groupInput, 20);
		layoutData.left = new FormAttachment(groupInput, 0, SWT.LEFT);
		layoutData.width = width;
		compositeOutputOptions.setLayoutData(layoutData);

		Group groupOutput = createOutputGroup(this, SWT.NONE);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(compositeOutputOptions, 20);
		layoutData.left = new FormAttachment(compositeOutputOptions, 0,
				SWT.LEFT);
		layoutData.width = width;
		groupOutput.setLayoutData(layoutData);

		Group groupEmail = createEmailGroup(this, SWT.NONE);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(groupOutput, 20);
		layoutData.left = new FormAttachment(groupOutput, 0, SWT.LEFT);
		layoutData.width = width;
		groupEmail.setLayoutData(layoutData);

		Button buttonProceed = new Button(this, SWT.PUSH);
		buttonProceed.setText("Run");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(groupEmail, 30);
		layoutData.left = new FormAttachment(groupEmail, 0, SWT.LEFT);
		buttonProceed.setLayoutData(layoutData);
		buttonProceed.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				run();

			}
		});
		
		Group groupHelp = createHelpGroup(this);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(buttonProceed,20);
		// The help group is pinned to the form's left edge rather than to the button. It still
		// lines up because every group above starts at the left edge as well.
		layoutData.left = new FormAttachment(0,0);
		layoutData.width = width;
		groupHelp.setLayoutData(layoutData);
	}

	private Group createEmailGroup(Composite parent, int style) {
		Group group = new Group(parent, style);
		group.setText("Notifications");
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		group.setLayout(layout);

		Label labelEmail = new Label(group, SWT.NONE);
		labelEmail.setText("Email:");
		labelEmail.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false,
				false));

		textEmail = new Text(group, SWT.BORDER | SWT.SINGLE);
		textEmail.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// The stored email, if any, pre-fills the field. With the empty default the field simply
		// stays blank.
		String defaultEmail = PreferenceManager.getInstance().get("email", "");
		if (defaultEmail != null) {
			textEmail.setText(defaultEmail);
		}

		return group;
	}

	private Group createOutputGroup(Composite parent, int style) {
		Group group = new Group(parent, style);
		group.setText("Output");
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		group.setLayout(layout);

		// Folder output
		Label labelOutput = new Label(group, SWT.NONE);
		labelOutput.setText("Output folder:");
		labelOutput.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false,
				false));
		// The field is read-only, so a path can only arrive through the drop target registered
		// below. Until something is dropped, validateOutput sees empty text. The host, user and
		// password are read from preferences once, when the form is built, and are handed to
		// DropManager along with the fixed port string.
		textOutput = new Text(group, SWT.BORDER | SWT.READ_ONLY | SWT.SINGLE);
		textOutput.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Folders are dropped from the FTP explorer
		new DropManager(
				textOutput,
				4,
				PreferenceManager.getInstance().get("ssh_host", ""),
				"21",
				PreferenceManager.getInstance()
						.get("ssh_user", ""),
				PreferenceManager.getInstance().get(
						"ssh_password", ""));
		return group;
	}

	private Group createInputGroup(Composite parent, int style) {
		Group group = new Group(parent, style);
		group.setText("Input");
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		group.setLayout(layout);

		// Folder input
		Label labelInput = new Label(group, SWT.NONE);
		labelInput.setText("Aligment folder:");
		labelInput.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false,
				false));

		textInput = new Text(group, SWT.BORDER | SWT.READ_ONLY | SWT.SINGLE);
		textInput.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Same drop setup as the output field. The connection values are captured at construction
		// time.
		new DropManager(
				textInput,
				4,
				PreferenceManager.getInstance().get("ssh_host", ""),
				"21",
				PreferenceManager.getInstance()
						.get("ssh_user", ""),
				PreferenceManager.getInstance().get(
						"ssh_password", ""));

		return group;
	}

	/**
	 * The checks do not short-circuit, because all three always run. With both folders empty the
	 * user therefore gets two warnings in a row, first for input and then for output.
	 */
	private boolean validation() {
		boolean valid = true;
		if (!this.validateInput())
			valid = false;

		if (!this.validateOutput())
			valid = false;

		if (!this.validateEmail())
			valid = false;

		return valid;
	}

	private boolean validateInput() {
		// Only emptiness is checked here. Any dropped text is accepted as a folder.
		if (textInput.getText().isEmpty()) {
			MessageDialog.openWarning(this.getShell(), "HMM consensus",
					"Invalid input");
			return false;
		}
		return true;
	}

	private boolean validateOutput() {
		if (textOutput.getText().isEmpty()) {
			MessageDialog.openWarning(this.getShell(), "HMM consensus",
					"Invalid output");
			return false;
		}
		return true;
	}

	private boolean validateEmail() {
		return true;
	}

	private void run() {
		if (!this.validation())
			return;

		// createProfile receives both paths, the checkbox state and the email. A false result
		// shows a warning and true shows the launch notice. Any exception is caught and its
		// message is appended to the warning, so nothing propagates out of the button listener.
		HMMEditorUtils editorUtils = new HMMEditorUtils();
		try {
			// buttonHMMConsensus is created in createGroupOptions during construction, so it
			// exists by the time Run can be pressed.
			boolean res = editorUtils.createProfile(textInput.getText(),
					textOutput.getText(),
					buttonHMMConsensus.getSelection(),
					textEmail.getText());
			if (!res)
				MessageDialog.openWarning(this.getShell(), "HMM editor",
						"Failed processing request");
			else
				MessageDialog
						.openInformation(
								this.getShell(),
								"HMMs and consensus sequences",
								"Process launched. You will be notificated by email when process finishes");
		} catch (Exception ex) {
			MessageDialog.openWarning(this.getShell(), "HMM editor",
					"Failed processing request: " + ex.getMessage());
		}
	}
	
	/**
	 * Builds a fixed five-step instruction text with CRLF line ends and shows all of it in a
	 * single Label. The steps mirror the order of the groups above.
	 */
	private Group createHelpGroup(Composite parent){
		Group group = new Group(parent, SWT.SHADOW_ETCHED_IN);
		group.setText("Help");
		FormLayout layout = new FormLayout();
		
		group.setLayout(layout);
		
		FormData layoutData = new FormData();
		StringBuilder sbuilder = new StringBuilder();
		sbuilder.append("1. Drop folder containing alignments from FTP explorer.\r\n");
		sbuilder.append("2. Select output options.\r\n");
		sbuilder.append("3. Drop output folder from FTP explorer\r\n");
		sbuilder.append("4. Enter email address for receiving a notification when task finishes\r\n");
		sbuilder.append("5. Finally, press 'Run'.\r\n");
		Label textHelp = new Label(group,SWT.NONE);
		
		textHelp.setText(sbuilder.toString());
		layoutData = new FormData();
		layoutData.top = new FormAttachment(group,0,SWT.CENTER);
		layoutData.left = new FormAttachment(group,10);
		textHelp.setLayoutData(layoutData);
		
		
		return group;
	}
	
	/**
	 * The checkbox starts unchecked, and its state is read only when run() builds the request.
	 */
	private Group createGroupOptions(Composite parent) {
		Group group = new Group(parent, SWT.NONE);
		group.setText("Additional options");
		FormLayout layout = new FormLayout();
		layout.marginWidth = 10;
		layout.marginHeight = 10;
		group.setLayout(layout);
		FormData layoutData = new FormData();

		buttonHMMConsensus = new Button(group, SWT.CHECK);
		buttonHMMConsensus
				.setText("Generate majority rule consensus(MRC) sequences");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(0, 0);
		layoutData.left = new FormAttachment(0, 0);
		buttonHMMConsensus.setLayoutData(layoutData);
		return group;
	}
}
