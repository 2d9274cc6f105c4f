/*
 * Builds an SWT form for launching HMM batch jobs on a remote pipeline server. The user drops a
 * query file, database paths and an output folder onto fields served by DropManager, then sets an
 * E-value cutoff and a notification email. The validate methods set an accept or cancel image in
 * the status label beside each field, and validation() runs them all. The three run methods share
 * one pattern: strip a leading slash from the output folder, prefix each path with /home/ and the
 * ssh_user preference, shell-quote each argument and pass the string to
 * PipelineExecutor.runCommandWithHTTP. The debug flag governs only whether stack traces and the
 * assembled command are printed.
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
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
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

public class PipelineHmmScan extends Composite {

	/**
	 * Holds the dropped database paths; runHmmScan and runHmmSearch read its selected item, so a
	 * selection must exist before either is called.
	 */
	private List listHmm;
	private Text textInput;
	/**
	 * Read-only, so its text comes only from drops or from reset(), which clears it;
	 * validateOutput checks only that it is non-empty.
	 */
	private Text textOutput;
	private Text textEmail;
	/**
	 * Assigned inside createOptionsGroup, not directly in the constructor, so it is null until
	 * that call returns.
	 */
	private Text textCutoff;

	private Button buttonRun;

	/**
	 * When this is null, validateHmm checks the database list as though the option were selected.
	 */
	private Button buttonInputFasta;
	/**
	 * Each status label sits beside its field and shows an Activator.ACCEPT or Activator.CANCEL
	 * image; reset() clears all four.
	 */
	private Label labelInputStatus;
	private Label labelOutputStatus;
	private Label labelEmailStatus;
	private Label labelHmmStatus;
	private Color colorWhite;
	private Link linkRequestDatabase;
	private ProcessQueryComposite processComposite;
	/**
	 * Off by default; setDebug switches it on.
	 */
	private boolean debug = false;

	/**
	 * Lays out two columns with FormLayout. The query field, database list, import link and run
	 * button form the left column. The output field, options group and email field form the right
	 * column, which starts 60 pixels past the query field and stretches to the form's right edge.
	 * The process composite and help group span the full width below the run button. Each
	 * attachment refers to a control created earlier, so the creation order must keep every
	 * referenced control ahead of the one attached to it.
	 */
	public PipelineHmmScan(Composite parent, int style) {
		super(parent, style);
		this.colorWhite = Display.getDefault().getSystemColor(SWT.COLOR_WHITE);
		FormLayout layout = new FormLayout();
		layout.marginHeight = 40;
		layout.marginWidth = 40;
		this.setBackground(colorWhite);
		this.setLayout(layout);
		Label labelInput = new Label(this, SWT.NONE);
		labelInput.setText("Drop here query file:");
		FormData layoutData = new FormData();
		layoutData.top = new FormAttachment(0, 0);
		layoutData.left = new FormAttachment(0, 0);
		labelInput.setLayoutData(layoutData);
		this.textInput = new Text(this, SWT.BORDER | SWT.SINGLE);
		layoutData = new FormData();
		layoutData.width = 300;
		layoutData.top = new FormAttachment(labelInput, 4);
		layoutData.left = new FormAttachment(labelInput, 0, SWT.LEFT);
		textInput.setLayoutData(layoutData);
		this.labelInputStatus = new Label(this, SWT.NONE);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(textInput, 0, SWT.CENTER);
		layoutData.left = new FormAttachment(textInput, 0, SWT.LEFT);
		layoutData.width = 20;
		layoutData.height = 20;
		labelInputStatus.setLayoutData(layoutData);
		Label labelDatabase = new Label(this, SWT.NONE);
		labelDatabase.setText("Drop here database folder:");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(textInput, 10);
		layoutData.left = new FormAttachment(labelInput, 0, SWT.LEFT);
		labelDatabase.setLayoutData(layoutData);
		// SWT.SINGLE allows one selected entry, which matches the single -d argument each run
		// method passes.
		this.listHmm = new List(this, SWT.BORDER | SWT.SINGLE | SWT.H_SCROLL
				| SWT.V_SCROLL);
		layoutData = new FormData();
		layoutData.height = 60;
		layoutData.width = 300;
		layoutData.top = new FormAttachment(labelDatabase, 4);
		layoutData.left = new FormAttachment(labelDatabase, 0, SWT.LEFT);
		listHmm.setLayoutData(layoutData);
		this.labelHmmStatus = new Label(this, SWT.NONE);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(listHmm, 0, SWT.CENTER);
		layoutData.left = new FormAttachment(listHmm, 10);
		layoutData.width = 20;
		layoutData.height = 20;
		labelHmmStatus.setLayoutData(layoutData);
		this.linkRequestDatabase = new Link(this, SWT.NONE);
		linkRequestDatabase.setText("<a>Import system precompiled databases</a>");
		linkRequestDatabase.setToolTipText("Import a system precompiled database to your pipeline account");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(listHmm, 20);
		layoutData.left = new FormAttachment(listHmm, 0, SWT.LEFT);
		linkRequestDatabase.setLayoutData(layoutData);		
		Label labelOutput = new Label(this, SWT.NONE);
		labelOutput.setText("Drop here output folder:");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(labelInput, 0, SWT.TOP);
		layoutData.left = new FormAttachment(textInput, 60);
		labelOutput.setLayoutData(layoutData);
		// No typing is possible here, so the output path can only come from a drop onto the field.
		this.textOutput = new Text(this, SWT.READ_ONLY | SWT.BORDER | SWT.SINGLE);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(labelOutput, 4);
		layoutData.left = new FormAttachment(labelOutput, 0, SWT.LEFT);
		layoutData.right = new FormAttachment(100, 0);
		textOutput.setLayoutData(layoutData);
		this.labelOutputStatus = new Label(this, SWT.NONE);
		layoutData = new FormData();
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
		this.textEmail = new Text(this, SWT.BORDER | SWT.SINGLE);
		// Prefilled from the stored email preference, or an empty string when none is stored.
		textEmail.setText(getDefaultEmail());
		layoutData = new FormData();
		layoutData.top = new FormAttachment(labelEmail, 4);
		layoutData.left = new FormAttachment(labelEmail, 0, SWT.LEFT);
		layoutData.right = new FormAttachment(100, 0);
		textEmail.setLayoutData(layoutData);
		this.labelEmailStatus = new Label(this, SWT.NONE);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(textEmail, 0, SWT.CENTER);
		layoutData.left = new FormAttachment(textEmail, 10);
		layoutData.width = 20;
		layoutData.height = 20;
		labelEmailStatus.setLayoutData(layoutData);
		this.buttonRun = new Button(this, SWT.PUSH);
		buttonRun.setText("Run HMM analysis");
		layoutData = new FormData();
		// Anchored under the import link, so the run button, the process composite and the help
		// group all follow the left column's height.
		layoutData.top = new FormAttachment(linkRequestDatabase, 30);
		layoutData.left = new FormAttachment(linkRequestDatabase, 0, SWT.LEFT);
		buttonRun.setLayoutData(layoutData);
		this.processComposite = new ProcessQueryComposite(this, SWT.NONE);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(buttonRun, 40);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.right = new FormAttachment(100, 0);
		processComposite.setLayoutData(layoutData);
		Group groupHelp = createHelpGroup(this, SWT.NONE);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(processComposite, 40);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.right = new FormAttachment(100, 0);
		groupHelp.setLayoutData(layoutData);
		// The colouring loop below reaches only direct children, so it must run after every
		// control above has been created; the groups colour their own children.
		addListeners();
		for (Control c : this.getChildren()) {
			c.setBackground(colorWhite);
		}
		// Each drop target gets its own DropManager built from the ssh_host, ssh_user and
		// ssh_password preferences, each defaulting to an empty string; these values are read
		// once, at construction.
		new DropManager(textInput, 3, PreferenceManager.getInstance().get("ssh_host", ""),
				"21", PreferenceManager.getInstance().get("ssh_user", ""), PreferenceManager.getInstance().get(
				"ssh_password", ""));
		new DropManager(textOutput, 4, PreferenceManager.getInstance().get("ssh_host", ""),
				"21", PreferenceManager.getInstance().get("ssh_user", ""), PreferenceManager.getInstance().get(
				"ssh_password", ""));
		new DropManager(listHmm, 7, PreferenceManager.getInstance().get("ssh_host", ""),
				"21", PreferenceManager.getInstance().get("ssh_user", ""), PreferenceManager.getInstance().get(
				"ssh_password", ""));
	}	
	
	/**
	 * Uses SWT.SHADOW_ETCHED_IN regardless of the style argument and holds a single static label.
	 */
	private Group createHelpGroup(Composite parent, int style){
		Group group = new Group(parent, SWT.SHADOW_ETCHED_IN);
		group.setText("Help");
		FormLayout layout = new FormLayout();
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		group.setLayout(layout);
		FormData layoutData = new FormData();
		StringBuilder sbuilder = new StringBuilder();
		// The label does not wrap, so the text carries its own line breaks and tab indents.
		sbuilder.append("HMM analyses is a module for launching several sequences/profiles  against \r\n the pipeline database in background mode \r\n\r\n");
		sbuilder.append("\t 1. Drop query files from the FTP viewer.\r\n");
		sbuilder.append("\t 2. Drop output folder from the FTP viewer\r\n");
		sbuilder.append("\t 3. Enter email address for notifications.\r\n");
		sbuilder.append("\t 4. Finally, press 'Run HMM analysis' and wait to \r\n\t receive email notification when job is finished.\r\n\r\n");
		sbuilder.append("The process can be launched in background mode and the application \ncan be closed once the process has started.\r\n");
		Label textHelp = new Label(group, SWT.NONE);
		textHelp.setText(sbuilder.toString());
		layoutData = new FormData();
		layoutData.top = new FormAttachment(group, 0, SWT.CENTER);
		layoutData.left = new FormAttachment(group, 10);
		textHelp.setLayoutData(layoutData);
		
		for (Control c : group.getChildren()) {
			c.setBackground(colorWhite);
		}
		return group;
	}	

	/**
	 * Builds the E-value row and assigns textCutoff as a side effect, starting at 0.0001. The
	 * Examples link only shows an HTML tooltip of accepted forms such as 10, 1.5 and 1e-20; the
	 * typed value is checked later by validateEvalue.
	 */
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
		this.textCutoff = new Text(group, SWT.BORDER | SWT.RIGHT | SWT.SINGLE);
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
		new HTMLTooltip(linkExpect, "Examples of valid expect cutoff values are:" +
				"<ul><li>10</li><li>1.5</li><li>0.0001</li><li>1e-20</li><ul>");
		for (Control c : group.getChildren()) {
			c.setBackground(colorWhite);
		}
		return group;
	}

	/**
	 * Every check runs even after an earlier one fails, so all status labels and the E-value
	 * warning are refreshed in one pass; the result is true only when all five checks return true.
	 */
	private boolean validation() {
		boolean valid = true;
		if (!validateInput()) {
			valid = false;
		}
		if (!validateHmm()) {
			valid = false;
		}
		if (!validateOutput()) {
			valid = false;
		}
		if (!validateEmail()) {
			valid = false;
		}
		if (!validateEvalue()) {
			valid = false;
		}
		return valid;
	}

	/**
	 * The import dialog reuses the FTP client of the open FTPExplorer2 view. A closed view is
	 * reported in a warning. Any exception from running the dialog is printed, and the link stays
	 * usable.
	 */
	private void addListeners() {
		linkRequestDatabase.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				try {
					FTPExplorer2 ftpExplorer2 = (FTPExplorer2) WorkspaceUtils
							.findView("com.calvetro.servercommons.views.FTPExplorer2");
					if (ftpExplorer2 == null) {
						MessageDialog.openWarning(getShell(), "Import database", "Please open the FTP explorer view first.");
						return;
					}
					FTPClient ftpClient = ftpExplorer2.getFtpClient();
					PipelineImportDatabaseDialog dialog = new PipelineImportDatabaseDialog(getShell(), ftpClient,
							PipelineImportDatabaseDialog.PROGRAM_HMM);
					// Cancel returns with nothing else done; any other result closes the dialog
					// explicitly.
					if (dialog.open() == Window.CANCEL) {
						return;
					}
					dialog.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
	}

	/**
	 * Clears the output field, all four status images and every database entry; the query, email
	 * and cutoff fields keep their text.
	 */
	private void reset() {
		textOutput.setText("");
		labelOutputStatus.setImage(null);
		labelInputStatus.setImage(null);
		labelEmailStatus.setImage(null);
		labelHmmStatus.setImage(null);
		listHmm.removeAll();
	}

	/**
	 * Shows only the launch confirmation; an exception from the dialog is swallowed and printed
	 * only when debug is on.
	 */
	private void run() {
		try {
			MessageDialog.openInformation(getShell(), "HMMer job",
					"HMMer job launched. You will receive a notification when job finishes.");
		} catch (Exception ex) {
			if (debug) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * An empty path gets the cancel image; any non-empty text is accepted without checking its
	 * form.
	 */
	private boolean validateOutput() {
		if (textOutput.getText().isEmpty()) {
			labelOutputStatus.setImage(Activator.CANCEL);
			return false;
		}
		labelOutputStatus.setImage(Activator.ACCEPT);
		return true;
	}

	private boolean validateInput() {
		return false;
	}

	/**
	 * When buttonInputFasta is null or selected, the list needs at least one item and a selected
	 * entry; otherwise the check passes without touching labelHmmStatus. Example: two dropped
	 * databases with none selected sets the cancel image and returns false.
	 */
	private boolean validateHmm() {
		if (buttonInputFasta == null || buttonInputFasta.getSelection()) {
			if (listHmm.getItemCount() == 0) {
				this.labelHmmStatus.setImage(Activator.CANCEL);
				return false;
			}
			if (listHmm.getSelectionCount() == 0) {
				this.labelHmmStatus.setImage(Activator.CANCEL);
				return false;
			}
			this.labelHmmStatus.setImage(Activator.ACCEPT);
			return true;
		}
		return true;
	}

	/**
	 * An empty field is rejected before Validation.emailValidation is called; either failure sets
	 * the cancel image.
	 */
	private boolean validateEmail() {
		if (textEmail.getText().isEmpty()) {
			labelEmailStatus.setImage(Activator.CANCEL);
			return false;
		}
		if (!Validation.emailValidation(textEmail.getText())) {
			labelEmailStatus.setImage(Activator.CANCEL);
			return false;
		}
		labelEmailStatus.setImage(Activator.ACCEPT);
		return true;
	}

	/**
	 * Uses the same PipelineUtils.getEvalueString parser as the run methods, where null means the
	 * text did not parse; unlike the other checks it reports through a warning dialog instead of a
	 * status label.
	 */
	private boolean validateEvalue() {
		if (PipelineUtils.getEvalueString(textCutoff.getText()) == null) {
			MessageDialog.openWarning(getShell(), "Evalue format error", "Not valid Evalue cuttof");
			return false;
		}
		return true;
	}

	/**
	 * Guards against a null preference value so the email field is never given null.
	 */
	private String getDefaultEmail() {
		String email = PreferenceManager.getInstance().get("email", "");
		if (email == null) {
			email = "";
		}
		return email;
	}

	/**
	 * Builds the scan command from the first query file, the selected listHmm item and the output
	 * folder, each under /home/ and the ssh_user preference. Example: user u, query seqs/q.fa,
	 * selected item db\pfam and output /out give -i '/home/u/seqs/q.fa' -d '/home/u/db/pfam' -o
	 * '/home/u/out'. With no selection, getSelectionIndex returns -1 and getItem then throws, so
	 * validateHmm must have passed first.
	 */
	private void runHmmScan(String[] queryFiles, String[] dataHMM, String outputFolder, String email) {
		// remove of starting slash char
		if (outputFolder.startsWith("/") && outputFolder.length() > 1) {
			outputFolder = outputFolder.substring(1);
		}
		String user = PreferenceManager.getInstance().get("ssh_user", "");
		StringBuilder command = new StringBuilder();
		command.append("php " + Constants.PIPELINE_HMMSCAN_BATCH_SCRIPT);
		command.append(" -i " + shellQuote("/home/" + user + "/" + queryFiles[0])); // by now only one file is allowed
		command.append(" -d " + shellQuote("/home/" + user + "/" + listHmm.getItem(listHmm.getSelectionIndex()).replace("\\", "/")));
		command.append(" -o " + shellQuote("/home/" + user + "/" + outputFolder));

		// A null result means the cutoff did not parse, and the command then falls back to an
		// unquoted 10.
		String stringEvalue = PipelineUtils.getEvalueString(textCutoff.getText());
		if (stringEvalue != null) {
			command.append(" -E " + shellQuote(stringEvalue));
		} else {
			command.append(" -E " + "10");
		}
		// An empty email leaves out the -n option entirely.
		if (!email.isEmpty()) {
			command.append(" -n " + shellQuote(email));
		}

		if (debug) {
			System.out.println("HMM Command: " + command.toString());
		}
		// A false return only raises a warning dialog; the form and its fields stay as they were.
		if (!PipelineExecutor.runCommandWithHTTP(command.toString(), "", "", "")) {
			MessageDialog.openWarning(getShell(), "HMM", "Failed running command");
		}
	}

	/**
	 * Same command shape as runHmmScan, but the database path comes from dataHmm[0] with
	 * backslashes turned into forward slashes, so this method never reads listHmm.
	 */
	private void runHmmPfam(String[] queryFiles, String[] dataHmm, String outputFolder, String email) {
		// remove of starting slash char
		if (outputFolder.startsWith("/") && outputFolder.length() > 1) {
			outputFolder = outputFolder.substring(1);
		}
		String user = PreferenceManager.getInstance().get("ssh_user", "");
		StringBuilder command = new StringBuilder();
		command.append("php " + Constants.PIPELINE_HMMPFAM_BATCH_SCRIPT);
		command.append(" -i " + shellQuote("/home/" + user + "/" + queryFiles[0])); // by now only one file is allowed
		command.append(" -d " + shellQuote("/home/" + user + "/" + dataHmm[0].replace("\\", "/")));
		command.append(" -o " + shellQuote("/home/" + user + "/" + outputFolder));
		String stringEvalue = PipelineUtils.getEvalueString(textCutoff.getText());
		if (stringEvalue != null) {
			command.append(" -E " + shellQuote(stringEvalue));
		} else {
			command.append(" -E " + "10");
		}
		if (!email.isEmpty()) {
			command.append(" -n " + shellQuote(email));
		}
		if (!PipelineExecutor.runCommandWithHTTP(command.toString(), "", "", "")) {
			MessageDialog.openWarning(getShell(), "HMM", "Failed running command");
		}
	}

	/**
	 * Same shape again with no database parameter: the database is the selected listHmm item used
	 * as it stands, while backslashes are converted in the query path instead.
	 */
	private void runHmmSearch(String[] queryFiles, String outputFolder, String email) {
		// remove of starting slash char
		if (outputFolder.startsWith("/") && outputFolder.length() > 1) {
			outputFolder = outputFolder.substring(1);
		}
		String user = PreferenceManager.getInstance().get("ssh_user", "");
		String inputFile = queryFiles[0].replace("\\", "/");
		StringBuilder command = new StringBuilder();
		command.append("php " + Constants.PIPELINE_HMMSEARCH_BATCH_SCRIPT);
		command.append(" -i " + shellQuote("/home/" + user + "/" + inputFile)); // by now only one file is allowed
		command.append(" -d " + shellQuote("/home/" + user + "/" + listHmm.getItem(listHmm.getSelectionIndex())));
		command.append(" -o " + shellQuote("/home/" + user + "/" + outputFolder));

		String stringEvalue = PipelineUtils.getEvalueString(textCutoff.getText());
		if (stringEvalue != null) {
			command.append(" -E " + shellQuote(stringEvalue));
		} else {
			command.append(" -E " + "10");
		}
		if (!email.isEmpty()) {
			command.append(" -n " + shellQuote(email));
		}

		if (!PipelineExecutor.runCommandWithHTTP(command.toString(), "", "", "")) {
			MessageDialog.openWarning(getShell(), "HMM", "Failed running command");
		}
	}

	/**
	 * Wraps a value in single quotes so a POSIX shell takes it literally, spaces included; each
	 * embedded quote becomes '\'' (close quote, escaped quote, reopen). Example: it's turns into
	 * 'it'\''s'.
	 */
	private static String shellQuote(String value) {
		return "'" + value.replace("'", "'\\''") + "'";
	}

	/**
	 * Writes under the same email key that getDefaultEmail reads, so a stored address prefills the
	 * field the next time the form is built.
	 */
	private void setDefaultEmail(String email) {
		PreferenceManager.getInstance().put("email", email);
	}
	
	/**
	 * Affects run(), which prints a caught exception's stack trace, and runHmmScan, which prints
	 * the assembled command before sending it.
	 */
	public void setDebug(boolean debug) {
		this.debug = debug;
	}
}
