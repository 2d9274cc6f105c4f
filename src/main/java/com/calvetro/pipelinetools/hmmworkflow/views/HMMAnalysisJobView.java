/*
 * Builds an SWT form for setting up HMMER jobs: a list of dropped query files, a database chosen
 * either from a dropped-item list or a dropped FASTA path, an HMMSCAN/HMMSEARCH radio pair, an
 * E-value cutoff and a static help text. Several widgets share one spot in the database area, and
 * the selection listeners on the new-database checkbox and on the HMMSEARCH radio show or hide
 * them so only one set is visible. The validate methods each set an accept or cancel image on a
 * status label and return a flag. run sends the chosen mode to one of two builders, each producing
 * a shell command string that writes a per-query script to .command and starts it detached under
 * screen.
 */
package com.calvetro.pipelinetools.hmmworkflow.views;

import com.calvetro.commons.Activator;
import com.calvetro.commons.model.DropManager;
import com.calvetro.pipelinestools.utils.PipelineUtils;
import com.calvetro.piplinestools.dialogs.PipelineImportDatabaseDialog;
import com.calvetro.piplinestools.model.Validation;
import com.calvetro.servercommons.views.FTPExplorer2;
import com.calvetro.utils.Constants;
import com.calvetro.utils.HTMLTooltip;
import com.calvetro.utils.PreferenceManager;
import com.calvetro.utils.WorkspaceUtils;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.net.ftp.FTPClient;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Text;

/**
 * Composite that owns every widget of the form as fields, so the listeners and validators can read
 * them after the create methods have built them.
 */
public class HMMAnalysisJobView extends Composite {

	/**
	 * Multi-selection list filled by drag and drop; in HMMSCAN mode only the selected items become
	 * queries, in HMMSEARCH mode every item does.
	 */
	private List listInput;
	/**
	 * Single-selection list of dropped database entries; the HMMSCAN builder uses only the first
	 * selected entry.
	 */
	private List listHmmDatabase;
	private Text textOutput, textEmail, textInputfastaDatabase, textCutoff;

	private Button buttonInputSelectAll, buttonInputSelectNone,
			buttonDeleteInput, buttonRun;
	private Button buttonHmmScan, buttonHmmSearch, buttonDeleteHmm;
	private Label labelInputStatus, labelOutputStatus, labelEmailStatus,
			labelHmmStatus;

	private Link linkRequestDatabase;
	 /**
	  * Package-private widgets whose visibility is switched by both listeners.
	  */
	 Button  buttonIsNewDB, buttonGenerateMRCSeq;
	 Label labelHMMScan, labelHMMSearch;

	/**
	 * Lays out the input group at top left, holding the query and database panels side by side,
	 * then the program, options and help groups stacked below it, each 5 pixels under the previous
	 * one and sharing its left edge.
	 */
	public HMMAnalysisJobView(Composite parent, int style) {
		super(parent, style);

		FormLayout layout = new FormLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		this.setLayout(layout);

		Group groupInput = new Group(this, SWT.NONE);
		groupInput.setText("Input");
		FormData layoutData = new FormData();
		layoutData.top = new FormAttachment(0, 0);
		layoutData.left = new FormAttachment(0, 0);
		layout = new FormLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		groupInput.setLayout(layout);
		groupInput.setLayoutData(layoutData);

		Composite groupQuery = createInputGroup(groupInput, SWT.NONE);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(0, 0);
		layoutData.left = new FormAttachment(0, 0);
		groupQuery.setLayoutData(layoutData);

		Composite groupDatabase = createGroupDatabase(groupInput, SWT.NONE);
		layoutData = new FormData();
		// The database panel shares the query panel's top edge and sits 25 pixels to its right.
		layoutData.top = new FormAttachment(groupQuery, 0, SWT.TOP);
		layoutData.left = new FormAttachment(groupQuery, 25);
		groupDatabase.setLayoutData(layoutData);

		Composite groupProgram = createProgramGroup(this, SWT.NONE);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(groupInput, 5);
		layoutData.left = new FormAttachment(groupInput, 0, SWT.LEFT);
		groupProgram.setLayoutData(layoutData);

		Group groupOptions = createOptionsGroup(this, SWT.NONE);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(groupProgram, 5);
		layoutData.left = new FormAttachment(groupProgram, 0, SWT.LEFT);
		groupOptions.setLayoutData(layoutData);

		Group groupHelp = createHelpGroup(this, SWT.NONE);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(groupOptions, 5);
		layoutData.left = new FormAttachment(groupOptions, 0, SWT.LEFT);
		groupHelp.setLayoutData(layoutData);

		// Must come after every create method, because the listeners are attached to buttons and a
		// link that only exist once those methods have run; calling it earlier would dereference
		// null fields.
		addListeners();
		
		// Makes listInput a drop target for copy and link drops, passing host, user and password
		// from the preferences (empty string when unset) and port "21". The manager is held only
		// in this local variable.
		final DropManager dropManagerInput = new DropManager(listInput,
				DND.DROP_COPY | DND.DROP_LINK,
				PreferenceManager.getInstance().get(
						"ssh_host", ""),
				"21",
				PreferenceManager.getInstance().get(
						"ssh_user", ""),
				PreferenceManager.getInstance().get(
						"ssh_password", ""));
	}

	/**
	 * Places the widgets for both database modes in one region: the two prompt labels share the
	 * top-left corner, and the database list and the FASTA text field both sit 5 pixels below
	 * labelHMMScan. Visibility alone decides which set the user sees.
	 */
	private Composite createGroupDatabase(Composite parent, int style) {

		Composite group = new Composite(parent, style);
		FormLayout layout = new FormLayout();
		layout.marginHeight = 10;
		group.setLayout(layout);

		labelHMMScan = new Label(group, SWT.SHADOW_ETCHED_IN);
		labelHMMScan
				.setText("Drop here remote HMM database folder ( or a FASTA file in case of new DB):");
		FormData layoutData = new FormData();
		layoutData.top = new FormAttachment(0, 0);
		layoutData.left = new FormAttachment(0, 0);
		labelHMMScan.setLayoutData(layoutData);
		
		labelHMMSearch = new Label(group, SWT.SHADOW_ETCHED_IN);
		labelHMMSearch
				.setText("Drop here remote  FASTA database:");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(0, 0);
		layoutData.left = new FormAttachment(0, 0);
		labelHMMSearch.setLayoutData(layoutData);

		listHmmDatabase = new List(group, SWT.SINGLE | SWT.BORDER
				| SWT.V_SCROLL | SWT.H_SCROLL);
		layoutData = new FormData();
		layoutData.height = 60;
		layoutData.width = 300;
		layoutData.top = new FormAttachment(labelHMMScan, 5);
		layoutData.left = new FormAttachment(labelHMMScan, 0, SWT.LEFT);
		listHmmDatabase.setLayoutData(layoutData);

		
		buttonDeleteHmm = new Button(group, SWT.PUSH);
		buttonDeleteHmm.setText("Delete");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(listHmmDatabase, 0, SWT.TOP);
		layoutData.left = new FormAttachment(listHmmDatabase, 10);
		buttonDeleteHmm.setLayoutData(layoutData);

		labelHmmStatus = new Label(group, SWT.NONE);
		layoutData = new FormData();
		// 20×20 slot under the Delete button, sized for the accept/cancel image set by
		// validateHmm.
		layoutData.top = new FormAttachment(buttonDeleteHmm, 10);
		layoutData.left = new FormAttachment(buttonDeleteHmm, 0, SWT.LEFT);
		layoutData.width = 20;
		layoutData.height = 20;
		labelHmmStatus.setLayoutData(layoutData);

		textInputfastaDatabase = new Text(group, SWT.BORDER | SWT.SINGLE);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(labelHMMScan, 5);
		layoutData.left = new FormAttachment(labelHMMScan, 0, SWT.LEFT);
		// Ties the text field's right edge to the list's right edge, so it takes the list's
		// 300-pixel width.
		layoutData.right = new FormAttachment(listHmmDatabase, 0, SWT.RIGHT);
		textInputfastaDatabase.setLayoutData(layoutData);
		
		buttonIsNewDB = new Button(group, SWT.CHECK);
		buttonIsNewDB.setText("Create New HMM Database from Fasta File.");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(listHmmDatabase, 10);
		layoutData.left = new FormAttachment(listHmmDatabase, 0, SWT.LEFT);
		buttonIsNewDB.setLayoutData(layoutData);

		buttonGenerateMRCSeq = new Button(group, SWT.CHECK);
		buttonGenerateMRCSeq
				.setText("Generate majority rule consensus(MRC) sequences.");
		layoutData = new FormData();
		// Sits below the single-line text field, which puts it over the taller database list; the
		// two are never visible together, because each listener shows one only when it hides the
		// other.
		layoutData.top = new FormAttachment(textInputfastaDatabase, 10);
		layoutData.left = new FormAttachment(textInputfastaDatabase, 0,
				SWT.LEFT);
		buttonGenerateMRCSeq.setLayoutData(layoutData);

		// Checked: the FASTA field and MRC checkbox appear and the list, Delete button and status
		// label hide. Unchecked: the reverse. This handler ignores the program radios; the
		// HMMSEARCH listener hides this checkbox, so it can only be toggled in HMMSCAN mode.
		buttonIsNewDB.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				boolean selected = buttonIsNewDB.getSelection();
				textInputfastaDatabase.setVisible(selected);
				buttonGenerateMRCSeq.setVisible(selected);
				listHmmDatabase.setVisible(! selected);
				buttonDeleteHmm.setVisible(! selected);
				labelHmmStatus.setVisible(! selected);
			}

			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		linkRequestDatabase = new Link(group, SWT.NONE);
		linkRequestDatabase
				.setText("<a>Import system precompiled databases</a>");
		linkRequestDatabase
				.setToolTipText("Import a system precompiled database to your pipeline account");
		layoutData = new FormData();
		// The import link sits 10 pixels below the new-database checkbox.
		layoutData.top = new FormAttachment(buttonIsNewDB, 10);
		layoutData.left = new FormAttachment(buttonIsNewDB, 0, SWT.LEFT);
		linkRequestDatabase.setLayoutData(layoutData);

		// The database list accepts copy, move and link drops, using the same preference-based
		// connection settings as the query list.
		final DropManager dropManagerDatabase = new DropManager(listHmmDatabase,
				DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_LINK,
				PreferenceManager.getInstance().get(
						"ssh_host", ""),
				"21",
				PreferenceManager.getInstance().get(
						"ssh_user", ""),
				PreferenceManager.getInstance().get(
						"ssh_password", ""));

		// The FASTA path field accepts copy and move drops only, with the same connection
		// settings.
		final DropManager dropManagerNewDatabase = new DropManager(
				textInputfastaDatabase, DND.DROP_COPY | DND.DROP_MOVE, PreferenceManager
						.getInstance().get("ssh_host", ""),
				"21", PreferenceManager.getInstance().get(
						"ssh_user", ""), PreferenceManager
						.getInstance().get(
								"ssh_password", ""));
		// Starting state matches an unchecked new-database box and HMMSCAN selected: the list set
		// is visible and the FASTA field, MRC checkbox and search prompt are hidden.
		textInputfastaDatabase.setVisible(false);
		buttonGenerateMRCSeq.setVisible(false);
		labelHMMSearch.setVisible(false);
		return group;
	}

	private Composite createInputGroup(Composite parent, int style) {
		Composite group = new Composite(parent, style);
		FormLayout layout = new FormLayout();
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		group.setLayout(layout);

		Label labelInput = new Label(group, SWT.NONE);
		labelInput.setText("Drop here query files:");
		FormData layoutData = new FormData();
		layoutData.top = new FormAttachment(0, 0);
		layoutData.left = new FormAttachment(0, 0);
		labelInput.setLayoutData(layoutData);

		// SWT.MULTI lets several query files be selected for one batch; validateInput requires at
		// least one selection.
		listInput = new List(group, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL
				| SWT.H_SCROLL);
		layoutData = new FormData();
		layoutData.height = 60;
		layoutData.width = 300;
		layoutData.top = new FormAttachment(labelInput, 4);
		layoutData.left = new FormAttachment(0, 0);
		listInput.setLayoutData(layoutData);

		buttonInputSelectAll = new Button(group, SWT.PUSH);
		buttonInputSelectAll.setText("Select all");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(listInput, 5);
		layoutData.left = new FormAttachment(0, 0);
		buttonInputSelectAll.setLayoutData(layoutData);

		buttonInputSelectNone = new Button(group, SWT.PUSH);
		buttonInputSelectNone.setText("Select none");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(buttonInputSelectAll, 0, SWT.TOP);
		layoutData.left = new FormAttachment(buttonInputSelectAll, 10);
		buttonInputSelectNone.setLayoutData(layoutData);

		buttonDeleteInput = new Button(group, SWT.PUSH);
		buttonDeleteInput.setText("Delete selected");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(buttonInputSelectNone, 0, SWT.TOP);
		layoutData.left = new FormAttachment(buttonInputSelectNone, 10);
		buttonDeleteInput.setLayoutData(layoutData);

		// The status label sits 10 pixels below the list, level with the button row, which starts
		// 5 pixels below it.
		labelInputStatus = new Label(group, SWT.NONE);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(listInput, 10);
		layoutData.left = new FormAttachment(listInput, 0, SWT.LEFT);
		layoutData.width = 20;
		layoutData.height = 20;
		labelInputStatus.setLayoutData(layoutData);

		return group;
	}

	private Group createProgramGroup(Composite parent, int style) {
		Group group = new Group(parent, style);
		FormLayout layout = new FormLayout();
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		group.setLayout(layout);
		group.setText("Program");

		// The two radios share one group, so SWT keeps them mutually exclusive.
		buttonHmmScan = new Button(group, SWT.RADIO);
		buttonHmmScan.setText("HMMSCAN");
		buttonHmmScan
				.setToolTipText("Compare protein queries against the HMM profile database");
		// HMMSCAN is the default, which is why createGroupDatabase starts with the HMMSCAN widgets
		// visible.
		buttonHmmScan.setSelection(true);
		FormData layoutData = new FormData();
		layoutData.top = new FormAttachment(0, 0);
		layoutData.left = new FormAttachment(0, 0);
		buttonHmmScan.setLayoutData(layoutData);

		buttonHmmSearch = new Button(group, SWT.RADIO);
		buttonHmmSearch.setText("HMMSEARCH");
		buttonHmmSearch
				.setToolTipText("Compare HMM profiles against a sequence database");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(buttonHmmScan, 0, SWT.TOP);
		layoutData.left = new FormAttachment(buttonHmmScan, 10);
		buttonHmmSearch.setLayoutData(layoutData);

		// One listener handles both directions: when a radio is selected, SWT also fires a
		// selection event on the radio being deselected, so switching back to HMMSCAN runs this
		// with selected false. For example, with the new-database box checked and HMMSEARCH
		// chosen, only the search prompt and FASTA field show; switching back shows the scan
		// prompt, the FASTA field, the MRC box and the checkbox again.
		buttonHmmSearch.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				boolean selected = buttonHmmSearch.getSelection();
				labelHMMSearch.setVisible(selected);
				// The FASTA field serves both HMMSEARCH's database and HMMSCAN's new-database
				// input, so it stays visible in either case.
				textInputfastaDatabase.setVisible(selected || buttonIsNewDB.getSelection());
				buttonGenerateMRCSeq.setVisible(!selected && buttonIsNewDB.getSelection());
				buttonIsNewDB.setVisible(!selected);
				listHmmDatabase.setVisible(!selected && !buttonIsNewDB.getSelection());
				buttonDeleteHmm.setVisible(!selected && !buttonIsNewDB.getSelection());
				labelHmmStatus.setVisible(!selected && !buttonIsNewDB.getSelection());
				labelHMMScan.setVisible(!selected);
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		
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

		// The help text is one Label; the "\r\n" sequences give its line breaks and the "\t"
		// indents the numbered step.
		StringBuilder sbuilder = new StringBuilder();

		sbuilder.append("HMM analyses is a module for launching several sequences/profiles "
				+ " against the pipeline database in background mode. \r\n\r\n"
				+ "Note: this tool works with HMMer 3 version formatted dabatases (hmmbuild+hmmpress).\r\n");
		sbuilder.append("\t"
				+ " 1. Drop query files from the FTP viewer.\r\n");
		sbuilder.append("The process can be launched in background mode and "
				+ "the application can be closed once the process has started.\r\n");

		Label textHelp = new Label(group, SWT.NONE);
		textHelp.setText(sbuilder.toString());
		layoutData = new FormData();
		layoutData.top = new FormAttachment(group, 0, SWT.CENTER);
		layoutData.left = new FormAttachment(group, 10);
		textHelp.setLayoutData(layoutData);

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
		layoutData = new FormData();
		layoutData.top = new FormAttachment(0, 0);
		layoutData.left = new FormAttachment(0, 0);
		labelCutoff.setLayoutData(layoutData);

		// Holds the cutoff as typed; validateEvalue and both builders parse it through
		// PipelineUtils.getEvalueString.
		textCutoff = new Text(group, SWT.BORDER | SWT.SINGLE | SWT.RIGHT);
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
		// Shows the example cutoff values as an HTML tooltip on the Examples link.
		new HTMLTooltip(linkExpect,
				"Examples of valid expect cutoff values are:"
						+ "<ul><li>10</li><li>1.5</li><li>0.0001</li><li>1e-20</li><ul>");

		return group;
	}

	/**
	 * Runs all five validators even after one fails, so every status label gets its image in a
	 * single pass; returns false if any one failed.
	 */
	private boolean validation() {
		boolean valid = true;
		if (!validateInput())
			valid = false;
		if (!validateHmm())
			valid = false;
		if (!validateOutput())
			valid = false;
		if (!validateEmail())
			valid = false;
		if (!validateEvalue())
			valid = false;
		return valid;
	}

	private void addListeners() {

		buttonInputSelectAll.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Selects every query so validateInput passes its selection check.
				listInput.selectAll();
				System.out.println("todos");
			}
		});

		buttonInputSelectNone.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				listInput.deselectAll();
				System.out.println("nninguno");
			}
		});

		// Removes the selected queries, then selects the item just before the first removed index,
		// or index 0. Example: items a,b,c,d with b and d selected (indices 1 and 3) leave a,c
		// with a selected. If the list is now empty, SWT ignores the out-of-range index 0.
		buttonDeleteInput.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Returns early on an empty list or an empty selection, so selIndices[0] is only
				// read when something was removed.
				if (listInput.getItemCount() == 0)
					return;
				int[] selIndices = listInput.getSelectionIndices();
				if (selIndices.length == 0)
					return;
				listInput.remove(selIndices);
				if (selIndices[0] > 0)
					listInput.setSelection(selIndices[0] - 1);
				else
					listInput.setSelection(0);
			}
		});

		// Same removal and reselection rule as the query list, applied to the single-selection
		// database list.
		buttonDeleteHmm.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (listHmmDatabase.getItemCount() == 0)
					return;
				int[] selIndices = listHmmDatabase.getSelectionIndices();
				if (selIndices.length == 0)
					return;
				listHmmDatabase.remove(selIndices);
				if (selIndices[0] > 0)
					listHmmDatabase.setSelection(selIndices[0] - 1);
				else
					listHmmDatabase.setSelection(0);
			}
		});

		linkRequestDatabase.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				try {
					// The FTP client comes from the open FTPExplorer2 view, so the import dialog
					// uses that view's connection. A closed view is reported in a warning; any
					// other exception is only printed.
					FTPExplorer2 ftpExplorer2 = (FTPExplorer2) WorkspaceUtils
							.findView("com.calvetro.servercommons.views.FTPExplorer2");
					if (ftpExplorer2 == null) {
						MessageDialog.openWarning(getShell(), "Import database",
								"Please open the FTP explorer view first.");
						return;
					}
					FTPClient ftpClient = ftpExplorer2.getFtpClient();
					PipelineImportDatabaseDialog dialog = new PipelineImportDatabaseDialog(
							getShell(), ftpClient,
							PipelineImportDatabaseDialog.PROGRAM_HMM);
					int result = dialog.open();
					if (result == Window.CANCEL) {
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
	 * Clears the output text, all four status images and both lists; the cutoff, email, program
	 * radios and checkboxes are left as they are.
	 */
	private void reset() {
		textOutput.setText("");
		labelOutputStatus.setImage(null);
		labelInputStatus.setImage(null);
		labelEmailStatus.setImage(null);
		labelHmmStatus.setImage(null);
		listInput.removeAll();
		listHmmDatabase.removeAll();
	}

	/**
	 * HMMSCAN passes the selected queries and selected databases. HMMSEARCH passes every query
	 * item, selected or not, plus the FASTA field text. The information dialog shows only if the
	 * builder returned normally; any exception's message goes to an error dialog instead.
	 */
	private void run() {
		try {
			if (buttonHmmScan.getSelection()) {
				runHmmPfam(listInput.getSelection(),
						listHmmDatabase.getSelection(), textOutput.getText(),
						textCutoff.getText(), textEmail.getText());
			} else {
				runHmmSearch(listInput.getItems(), textOutput.getText(),
						textInputfastaDatabase.getText(),
						textCutoff.getText(), textEmail.getText());
			}
			MessageDialog.openInformation(getShell(), "HMMer job",
					"HMMer job launched. You will receive a notification when job finishes.");
		} catch (Exception ex) {
			MessageDialog.openError(getShell(), "HMM", ex.getMessage());
		}
	}

	/**
	 * An empty output path gets the cancel image; any other text is accepted without further
	 * checks.
	 */
	private boolean validateOutput() {
		if (textOutput.getText().isEmpty()) {
			labelOutputStatus.setImage(Activator.CANCEL);
			return false;
		}
		labelOutputStatus.setImage(Activator.ACCEPT);
		return true;
	}

	/**
	 * Fails on an empty list or on a list with nothing selected, in both program modes.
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
	 * Checks depend on the mode: HMMSCAN needs a selected list entry, HMMSEARCH needs non-empty
	 * FASTA field text. If neither radio reports a selection, it returns true and leaves the label
	 * unchanged.
	 */
	private boolean validateHmm() {
		if(buttonHmmScan.getSelection()){
			if (listHmmDatabase.getItemCount() == 0) {
				labelHmmStatus.setImage(Activator.CANCEL);
				return false;
			}
			if (listHmmDatabase.getSelectionCount() == 0) {
				labelHmmStatus.setImage(Activator.CANCEL);
				return false;
			}
			labelHmmStatus.setImage(Activator.ACCEPT);
			return true;
		}else if(buttonHmmSearch.getSelection()){
			if (textInputfastaDatabase.getText() == null || textInputfastaDatabase.getText().isEmpty()) {
				labelHmmStatus.setImage(Activator.CANCEL);
				return false;
			}
			labelHmmStatus.setImage(Activator.ACCEPT);
			return true;
		}
		return true;
	}

	/**
	 * Empty text and text rejected by Validation.emailValidation both set the cancel image.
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
	 * Relies on getEvalueString returning null for text it cannot parse. Unlike the other
	 * validators, it reports the failure with a warning dialog, not a status image.
	 */
	private boolean validateEvalue() {
		if (PipelineUtils.getEvalueString(textCutoff.getText()) == null) {
			MessageDialog.openWarning(getShell(), "Evalue format error",
					"Not valid Evalue cuttof");
			return false;
		}
		return true;
	}

	/**
	 * Turns a null preference value into "", so callers can call string methods on the result.
	 */
	private String getDefaultEmail() {
		String email = PreferenceManager.getInstance().get(
				"email", "");
		if (email == null)
			return "";
		return email;
	}

	/**
	 * Drops one leading slash so the output path is relative to the directory the script runs in.
	 * For example, "/results/run1" becomes "results/run1", while "/" alone is kept because of the
	 * length check.
	 */
	private void runHmmPfam(String[] queryFiles, String[] dataHmm,
			String outputFolder, String cutoff, String email) {

		if (outputFolder.startsWith("/") && outputFolder.length() > 1) {
			outputFolder = outputFolder.substring(1);
		}
		// The command echoes a script body into .command, makes it executable and runs it detached
		// with screen -d -m. The body starts with screen -wipe and then holds two lines for each
		// query.
		StringBuilder command = new StringBuilder();
		command.append("echo \"");
		command.append("screen -wipe");
		command.append(";" + "\n");

		// one output subfolder per query file
		for (String q : queryFiles) {

			// Each query gets a subfolder named by its base name. For example, query
			// "/data/seqs/s1.fasta" with output "results" gives "results/s1" before sanitizing.
			// Two queries with the same base name in different folders share one subfolder.
			String outputFolderSub = PipelineUtils
					.sanitizeFilePath(outputFolder + "/" + FilenameUtils.getBaseName(q));

			command.append("mkdir " + outputFolderSub + "\n");

			command.append("java -jar " + Constants.PIPELINE_HMMSCAN_BATCH_SCRIPT);
			command.append(" -x " + Constants.PIPELINE_HMMSCAN_EXE);
			command.append(" -i " + PipelineUtils.sanitizeFilePath(q));
			// Only the first selected database entry is used, so dataHmm must hold at least one
			// item.
			command.append(" -d " + PipelineUtils.sanitizeFilePath(dataHmm[0]));
			command.append(" -o " + outputFolderSub);

			// A cutoff that does not parse falls back to "-e 10" in the script rather than
			// stopping the build.
			String stringEvalue = PipelineUtils.getEvalueString(cutoff);
			if (stringEvalue != null) {
				command.append(" -e " + stringEvalue);
			} else {
				command.append(" -e 10");
			}
			// The -n option is added only when an email was given.
			if (!email.isEmpty())
				command.append(" -n " + email);
			command.append("\n");
		}

		command.append("\" > .command");
		command.append(" && chmod 755 .command");
		command.append(" && screen -d -m sh .command");

	}

	/**
	 * Same script layout as runHmmPfam, but the database path comes from the FASTA field and is
	 * the same for every query, and the HMMSEARCH jar and executable constants are used.
	 */
	private void runHmmSearch(String[] queryFiles, String outputFolder,
			String database, String cutoff, String email) {

		if (outputFolder.startsWith("/") && outputFolder.length() > 1) {
			outputFolder = outputFolder.substring(1);
		}
		StringBuilder command = new StringBuilder();
		command.append("echo \"");
		command.append("screen -wipe");
		command.append(";" + "\n");

		// one output subfolder per query file
		for (String q : queryFiles) {

			// The sanitized query path is also the source of the subfolder's base name, so the
			// folder name follows the sanitized file name.
			String inputFile = PipelineUtils.sanitizeFilePath(q);

			String outputFolderSub = PipelineUtils
					.sanitizeFilePath(outputFolder + "/" + FilenameUtils.getBaseName(inputFile));

			String sanitizedDatabase = PipelineUtils.sanitizeFilePath(database);
			command.append("mkdir "
					+ PipelineUtils.sanitizeFilePath(outputFolderSub) + "\n");

			command.append("java -jar " + Constants.PIPELINE_HMMSEARCH_BATCH_SCRIPT);
			command.append(" -x " + Constants.PIPELINE_HMMSEARCH_EXE);
			command.append(" -i " + PipelineUtils.sanitizeFilePath(inputFile));
			command.append(" -d " + PipelineUtils.sanitizeFilePath(sanitizedDatabase));
			command.append(" -o " + PipelineUtils.sanitizeFilePath(outputFolderSub));

			// A cutoff that does not parse becomes "-e 10" here too, matching the HMMSCAN builder.
			String stringEvalue = PipelineUtils.getEvalueString(cutoff);
			if (stringEvalue != null) {
				command.append(" -e " + stringEvalue);
			} else {
				command.append(" -e 10");
			}

			if (!email.isEmpty())
				command.append(" -n " + email);
			command.append("\n");
		}

		command.append("\" > .command");
		command.append(" && chmod 755 .command");
		command.append(" && screen -d -m sh .command");

	}
}
