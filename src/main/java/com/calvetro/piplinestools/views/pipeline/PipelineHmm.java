/*
 * Builds an SWT form for launching HMMer batch jobs on a remote pipeline server, in either HMMPFAM
 * or HMMSEARCH mode. Query files, an HMM database folder or FASTA database, and an output folder
 * come in by drag and drop through DropManager. The user also gives a notification email and an
 * E-value cutoff. Pressing Run calls every validator, which update the status icons, then run()
 * builds a php command line of single-quoted paths under /home/<ssh_user>/ and hands it to
 * PipelineExecutor.runCommandWithHTTP. The form is cleared only after a successful launch. The
 * widget fields and the launched flag are the state shared between listeners, validators and
 * command builders.
 */
package com.calvetro.piplinestools.views.pipeline;

import com.calvetro.commons.Activator;
import com.calvetro.commons.model.DropManager;
import com.calvetro.pipelinestools.utils.PipelineExecutor;
import com.calvetro.pipelinestools.utils.PipelineUtils;
import com.calvetro.pipelinestools.utils.ProcessQueryComposite;
import com.calvetro.piplinestools.dialogs.PipelineImportDatabaseDialog;
import com.calvetro.piplinestools.model.Validation;
import com.calvetro.servercommons.views.FTPExplorer2;
import com.calvetro.utils.Constants;
import com.calvetro.utils.HTMLTooltip;
import com.calvetro.utils.PreferenceManager;
import com.calvetro.utils.WorkspaceUtils;

import org.apache.commons.net.ftp.FTPClient;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Text;

/**
 * The widget fields are assigned in the constructor and the create*Group helpers; the listeners,
 * validators and command builders read them afterwards.
 */
public class PipelineHmm extends Composite {

	/**
	 * Created with SWT.SINGLE, so getSelection() returns at most one path; the command builders
	 * use entry [0] as the -i argument.
	 */
	private List 		listInput;
	/**
	 * Read only in HMMPFAM mode; its selected entry becomes the -d argument after backslashes are
	 * turned into slashes.
	 */
	private List 		listHmm;
	/**
	 * Read-only for typing; its modify listener revalidates the field on every change, including
	 * the clear done by reset().
	 */
	private Text 		textOutput;
	private Text 		textEmail;
	/**
	 * Read only in HMMSEARCH mode, where its text becomes the -d argument.
	 */
	private Text 		textDatabase;
	/**
	 * Parsed by PipelineUtils.getEvalueString both in validateEvalue and when the command is
	 * built; a null result means the text is not accepted.
	 */
	private Text 		textCutoff;
	private Button 		buttonDeleteInput;
	private Button 		buttonRun;
	private Button 		buttonInputFasta;
	private Button 		buttonInputHmm;
	private Button 		buttonDeleteHmm;
	/**
	 * The four status labels show Activator.ACCEPT or Activator.CANCEL after validation, and
	 * reset() sets them back to no image.
	 */
	private Label		labelInputStatus;
	private Label		labelOutputStatus;
	private Label		labelEmailStatus;
	private Label		labelHmmStatus;
	private Color 		colorWhite;
	private Link 		linkRequestDatabase;

	/**
	 * Enables stack-trace output in run() and printing of the HMMPFAM command; changed through
	 * setDebug.
	 */
	private boolean debug = false;

	/**
	 * Set by run() when the last job was launched successfully.
	 */
	private boolean launched = false;

	/**
	 * Each FormData attaches to controls created earlier, so widgets must be built in this order
	 * before any attachment names them.
	 */
	public PipelineHmm(Composite parent, int style) {
		super(parent, style);

		colorWhite = Display.getDefault().getSystemColor(SWT.COLOR_WHITE);

		FormLayout layout = new FormLayout();
		layout.marginHeight = 40;
		layout.marginWidth = 40;

		this.setBackground(colorWhite);

		this.setLayout(layout);

		// list query files

		Label labelInput = new Label(this, SWT.NONE);
		labelInput.setText("Drop here query files:");
		FormData layoutData = new FormData();
		layoutData.top = new FormAttachment(0, 0);
		layoutData.left = new FormAttachment(0, 0);
		labelInput.setLayoutData(layoutData);

		// SWT.SINGLE limits the selection to one item, which is why only index 0 of the selection
		// array is ever used.
		listInput = new List(this, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		layoutData = new FormData();
		layoutData.height = 60;
		layoutData.width = 300;
		layoutData.top = new FormAttachment(labelInput, 4);
		layoutData.left = new FormAttachment(0, 0);
		listInput.setLayoutData(layoutData);

		buttonDeleteInput = new Button(this, SWT.PUSH);
		buttonDeleteInput.setText("Delete");
		layoutData = new FormData();
		// The button's top is aligned with the list's top, and it sits 10 px to the right of the
		// list.
		layoutData.top = new FormAttachment(listInput, 0, SWT.TOP);
		layoutData.left = new FormAttachment(listInput, 10);
		buttonDeleteInput.setLayoutData(layoutData);

		labelInputStatus = new Label(this, SWT.NONE);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(buttonDeleteInput, 10);
		layoutData.left = new FormAttachment(buttonDeleteInput, 0, SWT.LEFT);
		layoutData.width = 20;
		layoutData.height = 20;
		labelInputStatus.setLayoutData(layoutData);

		// Besides returning the group, this call assigns buttonInputFasta, buttonInputHmm,
		// listHmm, buttonDeleteHmm, labelHmmStatus, textDatabase and linkRequestDatabase;
		// addListeners needs them set.
		Group groupProgram = createProgramGroup(this, SWT.NONE);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(listInput, 20);
		layoutData.left = new FormAttachment(listInput, 0, SWT.LEFT);
		groupProgram.setLayoutData(layoutData);


		Label labelOutput = new Label(this, SWT.NONE);
		labelOutput.setText("Drop here output folder:");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(labelInput, 0, SWT.TOP);
		// The output column starts 60 px right of the input Delete button and shares the top edge
		// of the input label.
		layoutData.left = new FormAttachment(buttonDeleteInput, 60);
		labelOutput.setLayoutData(layoutData);

		textOutput = new Text(this, SWT.SINGLE | SWT.BORDER | SWT.READ_ONLY);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(labelOutput, 4);
		layoutData.left = new FormAttachment(labelOutput, 0, SWT.LEFT);
		layoutData.right = new FormAttachment(100, 0);
		textOutput.setLayoutData(layoutData);

		labelOutputStatus = new Label(this, SWT.NONE);
		layoutData = new FormData();
		// SWT.CENTER centres the 20 x 20 icon label vertically on the text field.
		layoutData.top = new FormAttachment(textOutput, 0, SWT.CENTER);
		layoutData.left = new FormAttachment(textOutput, 10);
		layoutData.width = 20;
		layoutData.height = 20;
		labelOutputStatus.setLayoutData(layoutData);

		Group groupOptions = createOptionsGroup(this, SWT.NONE);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(textOutput, 20);
		layoutData.left = new FormAttachment(textOutput, 0, SWT.LEFT);
		layoutData.right = new FormAttachment(100, 0);
		groupOptions.setLayoutData(layoutData);

		Label labelEmail = new Label(this, SWT.NONE);
		labelEmail.setText("Enter your email address to receive a notification when job is finished:");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(groupOptions, 20);
		layoutData.left = new FormAttachment(groupOptions, 0, SWT.LEFT);
		labelEmail.setLayoutData(layoutData);

		textEmail = new Text(this, SWT.BORDER | SWT.SINGLE);
		// Prefilled from the "email" preference, so a returning user usually passes validateEmail
		// without typing.
		textEmail.setText(getDefaultEmail());
		layoutData = new FormData();
		layoutData.top = new FormAttachment(labelEmail, 4);
		layoutData.left = new FormAttachment(labelEmail, 0, SWT.LEFT);
		layoutData.right = new FormAttachment(100, 0);
		textEmail.setLayoutData(layoutData);

		labelEmailStatus = new Label(this, SWT.NONE);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(textEmail, 0, SWT.CENTER);
		layoutData.left = new FormAttachment(textEmail, 10);
		layoutData.width = 20;
		layoutData.height = 20;
		labelEmailStatus.setLayoutData(layoutData);

		buttonRun = new Button(this, SWT.PUSH);
		buttonRun.setText("Run HMM analysis");
		layoutData = new FormData();
		// The Run button is placed under the program group, in the left column.
		layoutData.top = new FormAttachment(groupProgram, 30);
		layoutData.left = new FormAttachment(groupProgram, 0, SWT.LEFT);
		buttonRun.setLayoutData(layoutData);

		ProcessQueryComposite processComposite = new ProcessQueryComposite(this, SWT.NONE);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(buttonRun, 40);
		layoutData.left = new FormAttachment(0, 0);
		processComposite.setLayoutData(layoutData);

		Group groupHelp = createHelpGroup(this, SWT.NONE);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(buttonRun, 40);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.right = new FormAttachment(100, 0);
		groupHelp.setLayoutData(layoutData);

		// Must come after every widget is created, because the listeners it registers dereference
		// those fields.
		addListeners();

		// Only direct children are recoloured here; each group helper recolours its own children.
		for (Control c : this.getChildren()) 
			c.setBackground(colorWhite); 

		// The manager is kept only in a local variable; it is given the FTP host and user from
		// preferences, with empty defaults, and port "21" as a string.
		@SuppressWarnings("unused")
		DropManager dropCoordinates = new DropManager(listInput, 3, 
				PreferenceManager.getInstance().get("ssh_host", ""), "21",
				PreferenceManager.getInstance().get("ssh_user", ""), 
				PreferenceManager.getInstance().get("ssh_password", ""));

		@SuppressWarnings("unused")
		DropManager dropOutput = new DropManager(textOutput, 4, 
				PreferenceManager.getInstance().get("ssh_host", ""), "21",
				PreferenceManager.getInstance().get("ssh_user", ""), 
				PreferenceManager.getInstance().get("ssh_password", ""));
	}


	/**
	 * The two radio buttons share this group, so selecting one deselects the other; validateHmm
	 * and run() decide the mode from buttonInputFasta.
	 */
	private Group createProgramGroup(Composite parent, int style) {

		Group group = new Group(parent, style);
		FormLayout layout = new FormLayout();
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		group.setLayout(layout);
		group.setText("Program");

		buttonInputFasta = new Button(group, SWT.RADIO);
		buttonInputFasta.setText("HMMPFAM: Drop here remote HMM database folder.");
		buttonInputFasta.setToolTipText("Compare protein queries against the HMM profile database");
		// HMMPFAM is the starting mode, so listHmm must be filled before a first Run can pass
		// validation.
		buttonInputFasta.setSelection(true);
		FormData layoutData = new FormData();
		layoutData.top = new FormAttachment(0, 0);
		layoutData.left = new FormAttachment(0, 0);
		buttonInputFasta.setLayoutData(layoutData);

		listHmm = new List(group, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		layoutData = new FormData();
		layoutData.height = 60;
		layoutData.width = 300;
		layoutData.top = new FormAttachment(buttonInputFasta, 4);
		// The list is indented 20 px from the radio button's left edge to show that it belongs to
		// that choice.
		layoutData.left = new FormAttachment(buttonInputFasta, 20, SWT.LEFT);
		listHmm.setLayoutData(layoutData);

		buttonDeleteHmm = new Button(group, SWT.PUSH);
		buttonDeleteHmm.setText("Delete");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(listHmm, 0, SWT.TOP);
		layoutData.left = new FormAttachment(listHmm, 10);
		buttonDeleteHmm.setLayoutData(layoutData);

		labelHmmStatus = new Label(group, SWT.NONE);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(buttonDeleteHmm, 10);
		layoutData.left = new FormAttachment(buttonDeleteHmm, 0, SWT.LEFT);
		layoutData.width = 20;
		layoutData.height = 20;
		labelHmmStatus.setLayoutData(layoutData);

		buttonInputHmm = new Button(group, SWT.RADIO);
		buttonInputHmm.setText("HMMSEARCH: Drop here remote FASTA database file.");
		buttonInputHmm.setToolTipText("Compare HMM profiles against a sequence database");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(listHmm, 20);
		layoutData.left = new FormAttachment(buttonInputFasta, 0, SWT.LEFT);
		buttonInputHmm.setLayoutData(layoutData);

		textDatabase = new Text(group, SWT.BORDER | SWT.SINGLE);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(buttonInputHmm, 4);
		layoutData.left = new FormAttachment(buttonInputHmm, 20, SWT.LEFT);
		// The database field's right edge lines up with the right edge of listHmm.
		layoutData.right = new FormAttachment(listHmm, 0, SWT.RIGHT);
		textDatabase.setLayoutData(layoutData);


		linkRequestDatabase = new Link(group, SWT.NONE);
		linkRequestDatabase.setText("<a>Import system precompiled databases</a>");
		linkRequestDatabase.setToolTipText("Import a system precompiled database to your pipeline account");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(textDatabase, 20);
		layoutData.left = new FormAttachment(textDatabase, 0, SWT.LEFT);
		linkRequestDatabase.setLayoutData(layoutData);


		for (Control c : group.getChildren()) 
			c.setBackground(colorWhite);

		// These two managers take numeric arguments only, with no FTP host or credentials.
		@SuppressWarnings("unused")
		DropManager dropHmm = new DropManager(listHmm, 2, 7);

		@SuppressWarnings("unused")
		DropManager dropDatabase = new DropManager(textDatabase, 2, 3);

		return group;
	}

	private Group createHelpGroup(Composite parent, int style) {
		Group group = new Group(parent, SWT.SHADOW_ETCHED_IN);
		group.setText("Help");
		FormLayout layout = new FormLayout();
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		group.setLayout(layout);
		FormData layoutData = new FormData();

		StringBuilder sbuilder = new StringBuilder();

		// The help label keeps the \r\n breaks and tabs, so the text shows as separate indented
		// lines.
		sbuilder.append("HMM analyses is a module for launching several sequences/profiles  against \r\n the pipeline database in background mode \r\n\r\n");
		sbuilder.append("\t 1. Drop query files from the FTP viewer.\r\n");
		sbuilder.append("\t 2. Drop output folder from the FTP viewer\r\n");
		sbuilder.append("\t 3. Enter email address for notifications.\r\n");
		sbuilder.append("\t 4. Finally, press 'Run HMM analysis' and wait to \r\n"
				+ "\t receive email notification when job is finished.\r\n\r\n");
		sbuilder.append("The process can be launched in background mode and the application \n"
				+ "can be closed once the process has started.\r\n");

		Label textHelp = new Label(group, SWT.NONE);
		textHelp.setText(sbuilder.toString());
		layoutData = new FormData();
		layoutData.top = new FormAttachment(group, 0, SWT.CENTER);
		layoutData.left = new FormAttachment(group, 10);
		textHelp.setLayoutData(layoutData);

		for (Control c : group.getChildren()) 
			c.setBackground(colorWhite);

		return group;
	}

	private Group createOptionsGroup(Composite parent, int style) {
		Group group = new Group(parent, style);
		group.setText("Options");
		FormLayout layout = new FormLayout();
		layout.marginHeight = 10;
		layout.marginWidth = 20;
		group.setLayout(layout);

		FormData layoutData = new FormData();

		Label labelCutoff = new Label(group, SWT.NONE);
		labelCutoff.setText("E-value cuttoff: ");
		labelCutoff.setBackground(colorWhite);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(0, 0);
		layoutData.left = new FormAttachment(0, 0);
		labelCutoff.setLayoutData(layoutData);

		textCutoff = new Text(group, SWT.SINGLE | SWT.BORDER | SWT.RIGHT);
		// The cutoff starts at 0.0001, one of the example values listed in the tooltip below.
		textCutoff.setText("0.0001"); 
		layoutData = new FormData();
		layoutData.top = new FormAttachment(labelCutoff, 0, SWT.CENTER);
		layoutData.left = new FormAttachment(labelCutoff, 0);
		layoutData.width = 60;
		textCutoff.setLayoutData(layoutData);	

		Link linkExpect = new Link(group, SWT.NONE);
		linkExpect.setText("<a>Examples</a>");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(textCutoff, 0, SWT.CENTER);
		layoutData.left = new FormAttachment(textCutoff, 10);
		linkExpect.setLayoutData(layoutData);

		// The HTML tooltip is attached to the Examples link; the local reference is not used
		// further.
		@SuppressWarnings("unused")
		HTMLTooltip tooltip = new HTMLTooltip(linkExpect, "Examples of valid expect cutoff values are:<ul><li>10</li><li>1.5</li><li>0.0001</li><li>1e-20</li><ul>");

		for (Control c : group.getChildren()) 
			c.setBackground(colorWhite);

		return group;
	}

	/**
	 * Every validator runs, with no early exit, so all status icons update in one click; for
	 * example, an empty output and a bad email are both marked CANCEL together.
	 */
	private boolean validation() {

		boolean valid = true;

		if (!validateInput()) valid = false;
		if (!validateHmm()) valid = false;
		if (!validateOutput()) valid = false;
		if (!validateEmail()) valid = false;
		if (!validateEvalue()) valid = false;
		return valid;
	}

	private void addListeners() {

		// Removes the selected entry, then selects the one before it, or index 0 when the first
		// entry was removed; with items a, b, c and b removed, a becomes selected.
		buttonDeleteInput.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (listInput.getItemCount() == 0) return;

				int [] selIndices = listInput.getSelectionIndices();
				if (selIndices.length == 0) return;
				listInput.remove(selIndices);
				if (selIndices[0] > 0) {
					listInput.setSelection (selIndices[0] - 1);
				} else {
					listInput.setSelection (0);
				}
			}
		});

		// Same delete-and-reselect behaviour as the query list, applied to the HMM database list.
		buttonDeleteHmm.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (listHmm.getItemCount() == 0) return;

				int [] selIndices = listHmm.getSelectionIndices();
				if (selIndices.length == 0) return;
				listHmm.remove(selIndices);
				if (selIndices[0] > 0) {
					listHmm.setSelection (selIndices[0] - 1);
				} else {
					listHmm.setSelection (0);
				}
			}
		});

		// Order matters here: validate, launch, then reset. reset() runs only when the launch
		// succeeded; run() catches its own exceptions.
		buttonRun.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {

				boolean valid = validation();

				if (!valid) return;

				run();

				if (launched) reset();

			}
		});

		// Only output and email are checked as they change; query selection, database and cutoff
		// are checked only when Run is pressed.
		textOutput.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				validateOutput();
			}
		});

		textEmail.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				validateEmail();
			}
		});

		// Opens the import dialog using the FTP client of the FTP explorer view. A closed view is
		// reported in a warning; any failure in the cast or the dialog is caught and printed.
		linkRequestDatabase.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					// The view is looked up by id and cast, so a view of another type ends in the
					// catch block below.
					FTPExplorer2 ftpExplorer2 = (FTPExplorer2) WorkspaceUtils.findView("com.calvetro.servercommons.views.FTPExplorer2");
					if (ftpExplorer2 == null) {
						MessageDialog.openWarning(getShell(), "Import database", "Please open the FTP explorer view first.");
						return;
					}
					FTPClient ftpClient = ftpExplorer2.getFtpClient();
					PipelineImportDatabaseDialog dialog = new PipelineImportDatabaseDialog(getShell(), ftpClient, PipelineImportDatabaseDialog.PROGRAM_HMM);
					// A cancelled dialog ends the handler with no further action.
					if (dialog.open() == Dialog.CANCEL) return;
					dialog.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
	}


	/**
	 * Email, cutoff, database text and program choice are kept so the next job can reuse them.
	 */
	private void reset() {
		textOutput.setText(""); 
		// Must follow the clear of textOutput: that setText fires the modify listener, which sets
		// the CANCEL image, and this line removes it again.
		labelOutputStatus.setImage(null);
		labelInputStatus.setImage(null);
		labelEmailStatus.setImage(null);
		labelHmmStatus.setImage(null);
		listInput.removeAll();
		listHmm.removeAll();
	}

	/**
	 * Runs only after validation() has passed, which guarantees a non-empty selection for every
	 * array index [0] used below.
	 */
	private void run() {
		// Cleared first so that a failed attempt never leaves the flag true from an earlier
		// launch.
		launched = false;
		try {
			if (buttonInputFasta.getSelection()) {
				runHmmPfam(listInput.getSelection(), listHmm.getSelection(), textOutput.getText(), textEmail.getText());
			} else {
				runHmmSearch(listInput.getSelection(), textOutput.getText(), textEmail.getText());
			}

			// Reached only when the runHmm* call returns normally; a failed command throws after
			// showing its own warning.
			MessageDialog.openInformation(this.getShell(), "HMMer job", "HMMer job launched. You will receive a notification when job finishes.");
			launched = true;

		} catch (Exception ex) {
			// Exceptions are otherwise swallowed; a failed command has already shown its warning
			// in runHmm*.
			if (debug) ex.printStackTrace();
		}
	}

	/**
	 * Checks only that the field is non-empty; the path's contents are not examined.
	 */
	private boolean validateOutput() {
		if (textOutput.getText().isEmpty()) {
			labelOutputStatus.setImage(Activator.CANCEL);
			return false;
		} else {
			labelOutputStatus.setImage(Activator.ACCEPT);
			return true;
		}
	}

	/**
	 * Both checks are needed: a list with items but no selection would give an empty array, and
	 * queryFiles[0] would fail in the command builders.
	 */
	private boolean validateInput() {
		if (listInput.getItemCount() == 0) {
			labelInputStatus.setImage(Activator.CANCEL);
			return false;
		}
		if (listInput.getSelectionCount() == 0) {
			labelInputStatus.setImage(Activator.CANCEL);
			return false;
		}
		labelInputStatus.setImage(Activator.ACCEPT);
		return true;
	}

	/**
	 * Only the widget for the selected program is checked; when neither radio is selected the
	 * method returns true without changing the icon.
	 */
	private boolean validateHmm() {
		if (buttonInputFasta.getSelection()) {
			if (listHmm.getItemCount() == 0) {
				labelHmmStatus.setImage(Activator.CANCEL);
				return false;
			}
			if (listHmm.getSelectionCount() == 0) {
				labelHmmStatus.setImage(Activator.CANCEL);
				return false;
			}		

			labelHmmStatus.setImage(Activator.ACCEPT);
			return true;
		} else if (buttonInputHmm.getSelection()) {
			if (textDatabase.getText() == null || textDatabase.getText().isEmpty()) {
				labelHmmStatus.setImage(Activator.CANCEL);
				return false;
			}
			labelHmmStatus.setImage(Activator.ACCEPT);
			return true;
		}
		return true;
	}

	/**
	 * The empty case is handled first, so Validation.emailValidation is only given non-empty text.
	 */
	private boolean validateEmail() {
		if (textEmail.getText().isEmpty()) {
			labelEmailStatus.setImage(Activator.CANCEL);
			return false;
		}
		if (!Validation.emailValidation(textEmail.getText())) {
			labelEmailStatus.setImage(Activator.CANCEL);
			return false;
		} else {
			labelEmailStatus.setImage(Activator.ACCEPT);
			return true;
		}
	}

	/**
	 * Reports a bad cutoff with a warning dialog instead of a status icon; the dialog also appears
	 * when Run is pressed while other fields are invalid.
	 */
	private boolean validateEvalue() {
		if (PipelineUtils.getEvalueString(textCutoff.getText()) == null) {
			MessageDialog.openWarning(getShell(), 
					"Evalue format error", 
					"Not valid Evalue cuttof");
			return false;
		}
		return true;
	}

	/**
	 * Turns a null preference value into an empty string so textEmail.setText receives a String.
	 */
	private String getDefaultEmail() {
		String email = PreferenceManager.getInstance().get("email", "");
		if (email == null)
			return "";
		return email;
	}


	/**
	 * A single leading slash is removed so the path joins cleanly under /home/<user>/; "/res/run1"
	 * gives '/home/<user>/res/run1', while "/" alone is left as it is.
	 */
	private void runHmmPfam(String [] queryFiles, String [] dataHmm, String outputFolder, String email) {
		if (outputFolder.startsWith("/") && outputFolder.length() > 1) 
			outputFolder = outputFolder.substring(1);
		String user = PreferenceManager.getInstance().get("ssh_user", "");
		StringBuilder command = new StringBuilder();
		command.append("php " + Constants.PIPELINE_HMMPFAM_BATCH_SCRIPT);
		command.append(" -i " + shellQuote("/home/" + user + "/" + queryFiles[0]));
		// Only the database path has backslashes replaced here; the query path is joined as it was
		// dropped.
		command.append(" -d " + shellQuote("/home/" + user + "/" + dataHmm[0].replace("\\", "/")));
		command.append(" -o " + shellQuote("/home/" + user + "/" + outputFolder));

		// The cutoff is parsed again; "-E 10" is used only if parsing returns null.
		String stringEvalue = PipelineUtils.getEvalueString(textCutoff.getText());
		if (stringEvalue != null) {
			command.append(" -E " + shellQuote(stringEvalue));
		} else {
			// Default value
			command.append(" -E 10");
		}

		if (!email.isEmpty())
			command.append(" -n " + shellQuote(email));

		if (debug) System.out.println("HMM Command: " + command.toString());	
		// The three extra arguments are empty strings; a false result shows a warning and throws,
		// so run() skips the success message and leaves launched false.
		if (!PipelineExecutor.runCommandWithHTTP(command.toString(), "", "", "")) {
			MessageDialog.openWarning(getShell(), "HMM", "Failed running command");
			throw new IllegalStateException("Failed running command");
		}
	}


	/**
	 * Builds the HMMSEARCH batch command. The query is the first entry of queryFiles. The database
	 * path is taken verbatim from textDatabase.
	 */
	private void runHmmSearch(String [] queryFiles, String outputFolder, String email) {
		// The same leading-slash trim as in runHmmPfam, so both modes build output paths the same
		// way.
		if (outputFolder.startsWith("/") && outputFolder.length() > 1) 
			outputFolder = outputFolder.substring(1);

		String user = PreferenceManager.getInstance().get("ssh_user", "");
		// In this mode the query path, unlike the database path, has backslashes turned into
		// slashes.
		String inputFile = queryFiles[0].replace("\\", "/"); 
		StringBuilder command = new StringBuilder();
		command.append("php " + Constants.PIPELINE_HMMSEARCH_BATCH_SCRIPT);
		command.append(" -i " + shellQuote("/home/" + user + "/" + inputFile));
		command.append(" -d " + shellQuote("/home/" + user + "/" + textDatabase.getText()));
		command.append(" -o " + shellQuote("/home/" + user + "/" + outputFolder));

		String stringEvalue = PipelineUtils.getEvalueString(textCutoff.getText());
		if (stringEvalue != null) {
			command.append(" -E " + shellQuote(stringEvalue));
		} else {
			// Default value
			command.append(" -E 10");
		}

		if (!email.isEmpty())
			command.append(" -n " + shellQuote(email));

		// A failure is reported and thrown as in runHmmPfam; this method prints no debug output of
		// the command.
		if (!PipelineExecutor.runCommandWithHTTP(command.toString(), "", "", "")) {
			MessageDialog.openWarning(getShell(), "HMM", "Failed running command");
			throw new IllegalStateException("Failed running command");
		}
	}

	/**
	 * Wraps the value in single quotes and turns each embedded quote into '\'' (close, escaped
	 * quote, reopen); for example, a'b becomes 'a'\''b'.
	 */
	private static String shellQuote(String value) {
		return "'" + value.replace("'", "'\\''") + "'";
	}




	/**
	 * Affects only later output; it has no effect on widgets already built.
	 */
	public void setDebug(boolean debug) {
		this.debug = debug;
	}
}
