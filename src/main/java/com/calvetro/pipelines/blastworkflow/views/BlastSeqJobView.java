/*
 * Builds an SWT form for configuring a pipeline BLAST run and copies its widget state into the
 * supplied PipelineBlastJob, plus the PipelineCompileBlastDBJob when a new database is to be
 * compiled from a FASTA file. The query file and chosen database are written into the job as soon
 * as the list selections change. Program, e-value, complexity filter and genetic codes are written
 * only when getJob runs. The query list, database list and database text box accept drops through
 * DropManager instances that connect to a host and user read from preferences. isValid runs the
 * checks and shows a warning dialog for the first input that is missing.
 */
package com.calvetro.pipelines.blastworkflow.views;

import com.calvetro.commons.model.DropManager;
import com.calvetro.pipelines.blastworkflow.workflowjobs.PipelineBlastJob;
import com.calvetro.pipelines.blastworkflow.workflowjobs.PipelineCompileBlastDBJob;
import com.calvetro.pipelinestools.utils.PipelineUtils;
import com.calvetro.pipelinestools.workflow.WorkflowJob;
import com.calvetro.piplinestools.dialogs.PipelineImportDatabaseDialog;
import com.calvetro.servercommons.views.FTPExplorer2;
import com.calvetro.utils.HTMLTooltip;
import com.calvetro.utils.PreferenceManager;
import com.calvetro.utils.WorkspaceUtils;

import org.apache.commons.net.ftp.FTPClient;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Text;

/**
 * The constructor wires these widgets together. Both job objects are held by reference and changed
 * in place, so the caller sees every setValue made here.
 */
public class BlastSeqJobView extends Composite {
	/**
	 * Multi-select list of remote query paths filled by drops, although only its first selected
	 * item is ever written to the job.
	 */
	private List listQuery;
	private List listDatabase;
	/**
	 * Holds the FASTA path for a new database. It occupies the same spot as listDatabase and is
	 * shown only while buttonIsNewDB is checked.
	 */
	private Text textDatabase;
	private Combo comboProgram;
	private Combo comboMatrix;
	private Combo comboQueryCode;
	private Combo comboDatabaseCode;
	private Text textExpect;
	private Button buttonRun;
	private Button buttonFilterComplexity;
	private Label labelPrivateDatabase;
	private Label labelDatabaseMessage;

	private String errorMessage = null;

	PipelineBlastJob pipelineBlastJob = null;

	/**
	 * getJob sends the selected item's text, so the order here only decides the default, which is
	 * blastp because index 0 is preselected.
	 */
	private final String[] PROGRAMS = { "blastp", "blastn", "blastx", "tblastn" };
	private final String[] MATRICES = { "BLOSUM62", "BLOSUM80", "PAM70" };
	/**
	 * getJob sends the selection index, not the number in parentheses. For example,
	 * "Bacterial(11)" is at index 8, so the job receives "8".
	 */
	private final String[] GENETIC_CODES = { "Standard(1)", "Vertebrate Mitochondrial(2)", "Yeast Mitochondrial(3)",
			"Mold Mitochondrial(4)", "Invertebrate Mitochondrial(5)", "Ciliate Nuclear(6)", "Echinoderm Mitochondrial(9)",
			"Euplotid Nuclear(10)", "Bacterial(11)", "Alternative Yeast Nuclear(12)", "Ascidian Mitochondrial(13)",
			"Flatworm Mitochondrial(14)", "Blepharisma Macronuclear(15)" };
	/**
	 * Only the Protein radio is kept as a field, because getDBJob derives the protein flag from it
	 * alone; Nucleotide is its unselected partner.
	 */
	Button buttonBlastTypeP;

	/**
	 * Checkbox that switches the database panel between picking an existing database and compiling
	 * a new one from a FASTA file; validateDatabase, getDBJob and the database list listener all
	 * branch on it.
	 */
	Button buttonIsNewDB;
	PipelineCompileBlastDBJob pipelineCompileBlastDBJob;

	public BlastSeqJobView(Composite parent, int style, PipelineBlastJob pipelineBlastJob,
			PipelineCompileBlastDBJob pipelineCompileBlastDBJob) {
		super(parent, style);

		this.pipelineBlastJob = pipelineBlastJob;
		this.pipelineCompileBlastDBJob = pipelineCompileBlastDBJob;

		// Layout: the input group sits at the top left with query and database panels side by side
		// 25 pixels apart, then Options and Help are stacked under it, each 10 pixels lower and
		// left-aligned.
		FormLayout layout = new FormLayout();
		this.setLayout(layout);

		Group inputGroup = new Group(this, style);
		inputGroup.setText("Input:");
		inputGroup.setLayout(new FormLayout());
		FormData layoutData = new FormData();
		layoutData.top = new FormAttachment(0, 0);
		layoutData.left = new FormAttachment(0, 0);
		inputGroup.setLayoutData(layoutData);

		Composite groupQuery = createCompositeQuery(inputGroup, SWT.NONE);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(0, 0);
		layoutData.left = new FormAttachment(0, 0);
		groupQuery.setLayoutData(layoutData);

		Composite groupDatabase = this.createGroupDatabase(inputGroup, SWT.NONE);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(groupQuery, 0, SWT.TOP);
		layoutData.left = new FormAttachment(groupQuery, 25);
		groupDatabase.setLayoutData(layoutData);

		Composite compositeOptions = createOptionsComposite(this, SWT.NONE);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(inputGroup, 10);
		layoutData.left = new FormAttachment(inputGroup, 0, SWT.LEFT);
		compositeOptions.setLayoutData(layoutData);

		Group groupHelp = createHelpGroup(this, SWT.NONE);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(compositeOptions, 10);
		layoutData.left = new FormAttachment(compositeOptions, 0, SWT.LEFT);
		groupHelp.setLayoutData(layoutData);

		// Must run after the create methods above, because it dereferences listQuery and
		// listDatabase, which those methods assign; calling it earlier would throw a
		// NullPointerException.
		addListeners();

		// Each drop target receives the host, user and password as they stand in preferences now,
		// with "" when unset, and the fixed port "21". Changing the preferences later does not
		// affect these instances.
		new DropManager(listQuery, 3, PreferenceManager.getInstance().get("ssh_host", ""), "21",
				PreferenceManager.getInstance().get("ssh_user", ""),
				PreferenceManager.getInstance().get("ssh_password", ""));

		new DropManager(listDatabase, 6, PreferenceManager.getInstance().get("ssh_host", ""), "21",
				PreferenceManager.getInstance().get("ssh_user", ""),
				PreferenceManager.getInstance().get("ssh_password", ""));
		new DropManager(textDatabase, 3, PreferenceManager.getInstance().get("ssh_host", ""), "21",
				PreferenceManager.getInstance().get("ssh_user", ""),
				PreferenceManager.getInstance().get("ssh_password", ""));
	}

	/**
	 * Registers the selection listeners that keep the job's queryFile and database values in step
	 * with the two lists.
	 */
	private void addListeners() {
		listQuery.addSelectionListener(new SelectionListener() {

			public void widgetSelected(SelectionEvent e) {
				queryListSelectionChange();
			}

			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		listDatabase.addSelectionListener(new SelectionListener() {

			public void widgetSelected(SelectionEvent e) {
				// In new-DB mode the list is hidden and the database comes from textDatabase, so
				// list selections are ignored and do not overwrite the job's value.
				if (buttonIsNewDB.getSelection())
					return;
				int index = listDatabase.getSelectionIndex();
				// The list is single-select, so -1 means nothing is selected; the job's database
				// is then cleared to null rather than left at the old value.
				if (index != -1) {
					String selectedDatabase = listDatabase.getItem(index);
					pipelineBlastJob.setValue("database", selectedDatabase);
				}
				else {
					pipelineBlastJob.setValue("database", null);
				}
			}

			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
	}

	/**
	 * Called from the list listener and from the three query buttons. Programmatic selectAll,
	 * deselectAll and remove do not fire SWT selection events, so the buttons must call it
	 * themselves.
	 */
	private void queryListSelectionChange() {
		System.out.println("Calling selection");
		String[] selected = listQuery.getSelection();
		// With several items selected, for example after Select all on three files, only the first
		// is stored as queryFile. An empty selection stores null.
		if (selected.length > 0) {
			pipelineBlastJob.setValue("queryFile", selected[0]);
		}
		else {
			pipelineBlastJob.setValue("queryFile", null);
		}
	}

	/**
	 * Pushes the options into the job and returns it. comboProgram is read-only and preselected,
	 * so its selection index is valid for getItem.
	 */
	public PipelineBlastJob getJob() {
		pipelineBlastJob.setValue("program", comboProgram.getItem(comboProgram.getSelectionIndex()));
		pipelineBlastJob.setValue("evalue", textExpect.getText());
		// The flag is stored as the string "true" or "false", not as a boolean.
		pipelineBlastJob.setValue("useComplexityFilter", buttonFilterComplexity.getSelection() == true ? "true" : "false");
		pipelineBlastJob.setValue("queryGeneticCode", Integer.toString(comboQueryCode.getSelectionIndex()));
		pipelineBlastJob.setValue("databaseGeneticCode", Integer.toString(comboDatabaseCode.getSelectionIndex()));
		// Called for its side effect of filling the compile job in new-DB mode; the returned job
		// is ignored here, and callers obtain it through getDBJob.
		getDBJob();
		return pipelineBlastJob;
	}

	/**
	 * Builds a static Help group holding a multi-line label of usage steps; it reads no other
	 * state.
	 */
	private Group createHelpGroup(Composite parent, int style) {

		Group group = new Group(parent, SWT.SHADOW_ETCHED_IN);
		group.setText("Help");

		FormLayout layout = new FormLayout();
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		group.setLayout(layout);

		FormData layoutData = new FormData();
		StringBuilder sbuilder = new StringBuilder();
		sbuilder.append("Run a pipeline BLAST job on the Acme Pipelines server\r\n\r\n");
		sbuilder.append("Pipelined jobs will run in background mode even if your computer is turned off.\r\n\r\n");
		sbuilder.append("\t 1. Select query files from FTP\r\n");
		sbuilder.append("\t 2. Select BLAST database folder\r\n");
		sbuilder.append("\t 3. Select program\r\n");
		sbuilder.append("\t 4. Select e-value threshold\r\n");

		Label textHelp = new Label(group, SWT.NONE);
		textHelp.setText(sbuilder.toString());
		layoutData = new FormData();
		layoutData.top = new FormAttachment(group, 0, SWT.CENTER);
		layoutData.left = new FormAttachment(group, 10);
		textHelp.setLayoutData(layoutData);

		return group;
	}

	/**
	 * Builds the query panel and assigns listQuery, which addListeners and the drop manager rely
	 * on.
	 */
	private Composite createCompositeQuery(Composite parent, int style) {

		Composite groupQuery = new Composite(parent, SWT.NONE);
		FormLayout layout = new FormLayout();
		groupQuery.setLayout(layout);

		FormData layoutData = new FormData();

		Label labelQuery = new Label(groupQuery, SWT.NONE);
		labelQuery.setText("Drop here remote query files");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(0, 0);
		layoutData.left = new FormAttachment(0, 0);
		labelQuery.setLayoutData(layoutData);

		listQuery = new List(groupQuery, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(labelQuery, 4);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.width = 300;
		layoutData.height = 60;
		listQuery.setLayoutData(layoutData);

		Button buttonSelectAll = new Button(groupQuery, SWT.PUSH);
		buttonSelectAll.setText("Select all");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(listQuery, 4);
		layoutData.left = new FormAttachment(0, 0);
		buttonSelectAll.setLayoutData(layoutData);
		buttonSelectAll.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				listQuery.selectAll();
				queryListSelectionChange();
			}

		});

		Button buttonSelectNone = new Button(groupQuery, SWT.PUSH);
		buttonSelectNone.setText("Select none");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(buttonSelectAll, 0, SWT.TOP);
		layoutData.left = new FormAttachment(buttonSelectAll, 10);
		buttonSelectNone.setLayoutData(layoutData);
		buttonSelectNone.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				listQuery.deselectAll();
				queryListSelectionChange();
			}

		});

		Button buttonDeleteQuery = new Button(groupQuery, SWT.PUSH);
		buttonDeleteQuery.setText("Delete selected");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(buttonSelectNone, 0, SWT.TOP);
		layoutData.left = new FormAttachment(buttonSelectNone, 10);
		buttonDeleteQuery.setLayoutData(layoutData);
		buttonDeleteQuery.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Both guards make the button a no-op on an empty list or when nothing is
				// selected.
				if (listQuery.getItemCount() == 0)
					return;

				int[] selIndices = listQuery.getSelectionIndices();
				if (selIndices.length == 0)
					return;
				listQuery.remove(selIndices);
				// After removal, selection moves to the item before the first removed index, or to
				// index 0. Example: items a,b,c,d with b and d selected (indices 1 and 3) leave
				// a,c with a selected. If the list is now empty, SWT ignores the out-of-range
				// index and queryFile becomes null.
				if (selIndices[0] > 0)
					listQuery.setSelection(selIndices[0] - 1);
				else
					listQuery.setSelection(0);

				queryListSelectionChange();
			}

		});

		return groupQuery;
	}

	/**
	 * Builds the hidden "DB Options" group with a Nucleotide/Protein radio pair, Nucleotide
	 * selected by default.
	 */
	private Group getGroupBlastDB(Composite parent, int style) {
		Group group = new Group(parent, SWT.SHADOW_ETCHED_IN);
		group.setText("DB Options");
		FormLayout layout = new FormLayout();
		group.setLayout(layout);

		Label labelBlastType = new Label(group, SWT.NONE);
		labelBlastType.setText("Type:");
		FormData layoutData = new FormData();
		layoutData.top = new FormAttachment(0, 0);
		layoutData.left = new FormAttachment(0, 0);
		labelBlastType.setLayoutData(layoutData);

		Button buttonBlastTypeN = new Button(group, SWT.RADIO);
		buttonBlastTypeN.setText("Nucleotide");
		buttonBlastTypeN.setSelection(true);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(labelBlastType, 0, SWT.CENTER);
		layoutData.left = new FormAttachment(labelBlastType, 10);
		buttonBlastTypeN.setLayoutData(layoutData);
		buttonBlastTypeP = new Button(group, SWT.RADIO);
		buttonBlastTypeP.setText("Protein");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(buttonBlastTypeN, 0, SWT.CENTER);
		layoutData.left = new FormAttachment(buttonBlastTypeN, 10);
		buttonBlastTypeP.setLayoutData(layoutData);

		return group;

	}

	/**
	 * Builds the database panel. listDatabase and textDatabase are attached to the same point
	 * under the label, and the checkbox listener keeps exactly one of them visible.
	 */
	private Composite createGroupDatabase(Composite parent, int style) {
		Composite group = new Composite(parent, style);
		FormLayout layout = new FormLayout();
		group.setLayout(layout);

		FormData layoutData = new FormData();
		labelPrivateDatabase = new Label(group, SWT.SHADOW_ETCHED_IN);
		labelPrivateDatabase.setText("Drop here remote database folder ( or a FASTA file in case of  new DB):");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(0, 0);
		layoutData.left = new FormAttachment(0, 0);
		labelPrivateDatabase.setLayoutData(layoutData);
		listDatabase = new List(group, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(labelPrivateDatabase, 4);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.width = 300;
		layoutData.height = 60;
		listDatabase.setLayoutData(layoutData);
		textDatabase = new Text(group, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(labelPrivateDatabase, 4);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.width = 300;
		textDatabase.setLayoutData(layoutData);
		textDatabase.setVisible(false);

		buttonIsNewDB = new Button(group, SWT.CHECK);
		buttonIsNewDB.setText("is new DB");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(listDatabase, 10);
		layoutData.left = new FormAttachment(listDatabase, 10, SWT.LEFT);
		buttonIsNewDB.setLayoutData(layoutData);

		final Group compileOption = this.getGroupBlastDB(group, SWT.NONE);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(buttonIsNewDB, 0, SWT.CENTER);
		layoutData.left = new FormAttachment(buttonIsNewDB, 10);
		compileOption.setLayoutData(layoutData);
		// Starts hidden because the checkbox starts unchecked.
		compileOption.setVisible(false);

		buttonIsNewDB.addSelectionListener(new SelectionListener() {

			public void widgetSelected(SelectionEvent e) {
				// Checking shows the compile options and text box, hides the list and re-lays out
				// the panel; unchecking reverses the visibility without calling layout.
				if (buttonIsNewDB.getSelection()) {
					compileOption.setVisible(true);
					textDatabase.setVisible(true);
					listDatabase.setVisible(false);
					compileOption.getParent().layout(true);
				}
				else {
					compileOption.setVisible(false);
					textDatabase.setVisible(false);
					listDatabase.setVisible(true);
				}
			}

			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		Link linkRequestDatabase = new Link(group, SWT.NONE);
		linkRequestDatabase.setText("<a>Import system precompiled databases</a>");
		linkRequestDatabase.setToolTipText("Import a system precompiled database to your pipeline account");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(buttonIsNewDB, 20);
		layoutData.left = new FormAttachment(listDatabase, 0, SWT.LEFT);
		linkRequestDatabase.setLayoutData(layoutData);
		// Opens the import dialog using the FTP client of the FTP explorer view found by id. Any
		// exception, including one from the view being absent, is shown as a warning with its
		// message instead of propagating.
		linkRequestDatabase.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					FTPExplorer2 ftpExplorer = (FTPExplorer2) WorkspaceUtils
							.findView("com.calvetro.servercommons.views.FTPExplorer2");
					FTPClient ftpClient = ftpExplorer.getFtpClient();
					PipelineImportDatabaseDialog dialog = new PipelineImportDatabaseDialog(getShell(), ftpClient,
							PipelineImportDatabaseDialog.PROGRAM_BLAST);
					int diaResult = dialog.open();
					// Cancel returns without further action; any other result just closes the
					// dialog.
					if (diaResult == Dialog.CANCEL)
						return;

					dialog.close();
				} catch (Exception ex) {
					MessageDialog.openWarning(getShell(), "BLAST", ex.getMessage());
				}
			}
		});

		return group;
	}

	/**
	 * Builds the Options group: program and e-value cutoff on the first row, matrix below, then
	 * genetic codes and the complexity filter.
	 */
	private Composite createOptionsComposite(Composite parent, int style) {
		Group composite = new Group(parent, style);
		composite.setText("Options");
		FormLayout layout = new FormLayout();
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		composite.setLayout(layout);

		FormData layoutData = new FormData();
		Label labelProgram = new Label(composite, SWT.NONE);
		labelProgram.setText("Program:");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(0, 0);
		layoutData.left = new FormAttachment(0, 0);
		labelProgram.setLayoutData(layoutData);
		comboProgram = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER);
		comboProgram.setItems(PROGRAMS);
		comboProgram.select(0);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(labelProgram, 0, SWT.CENTER);
		layoutData.left = new FormAttachment(labelProgram, 10);
		comboProgram.setLayoutData(layoutData);

		Label labelExpect = new Label(composite, SWT.NONE);
		labelExpect.setText("E-value cutoff: ");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(comboProgram, 0, SWT.CENTER);
		layoutData.left = new FormAttachment(comboProgram, 10);
		labelExpect.setLayoutData(layoutData);

		textExpect = new Text(composite, SWT.SINGLE | SWT.BORDER | SWT.RIGHT);
		// Default cutoff; validateEvalue later checks this text through
		// PipelineUtils.getEvalueString.
		textExpect.setText("0.0001");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(labelExpect, 0, SWT.CENTER);
		layoutData.left = new FormAttachment(labelExpect, 10);
		textExpect.setLayoutData(layoutData);

		Link linkExpect = new Link(composite, SWT.NONE);
		linkExpect.setText("<a>Examples</a>");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(textExpect, 0, SWT.CENTER);
		layoutData.left = new FormAttachment(textExpect, 10);
		linkExpect.setLayoutData(layoutData);
		new HTMLTooltip(linkExpect,
				"Examples of valid expect cutoff values are:<ul><li>10</li><li>1.5</li><li>0.0001</li><li>1e-20</li><ul>");

		Label labelMatrix = new Label(composite, SWT.NONE);
		labelMatrix.setText("Matrix:");
		layoutData = new FormData();
		// No left attachment is set, so the label sits at the group's left edge.
		layoutData.top = new FormAttachment(labelProgram, 20);
		labelMatrix.setLayoutData(layoutData);
		comboMatrix = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER);
		comboMatrix.setItems(MATRICES);
		comboMatrix.select(0);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(labelMatrix, 0, SWT.CENTER);
		// Aligned with comboProgram's left edge so the two combos form a column.
		layoutData.left = new FormAttachment(comboProgram, 0, SWT.LEFT);
		comboMatrix.setLayoutData(layoutData);

		Composite compositeCodes = createCompositeCodes(composite, SWT.NONE);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(labelMatrix, 20);
		layoutData.left = new FormAttachment(labelMatrix, 0, SWT.LEFT);
		compositeCodes.setLayoutData(layoutData);

		buttonFilterComplexity = new Button(composite, SWT.CHECK);
		buttonFilterComplexity.setText("Low complexity filter");
		// Checked by default, so getJob sends "true" unless the user clears it.
		buttonFilterComplexity.setSelection(true);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(compositeCodes, 20);
		layoutData.left = new FormAttachment(compositeCodes, 0, SWT.LEFT);
		buttonFilterComplexity.setLayoutData(layoutData);

		return composite;
	}

	/**
	 * Builds a one-column grid with the query and database genetic-code combos, both preselected
	 * at index 0, and assigns the two combo fields that getJob reads.
	 */
	public Composite createCompositeCodes(Composite parent, int style) {

		Composite composite = new Composite(parent, style);
		GridLayout layout = new GridLayout(1, false);
		composite.setLayout(layout);

		Label labelQueryCode = new Label(composite, SWT.NONE);
		labelQueryCode.setText("Query Genetic Codes (blastx only):");
		GridData layoutData = new GridData();
		labelQueryCode.setLayoutData(layoutData);

		comboQueryCode = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER);
		comboQueryCode.setItems(GENETIC_CODES);
		comboQueryCode.select(0);
		layoutData = new GridData();
		comboQueryCode.setLayoutData(layoutData);

		Label labelDatabaseCode = new Label(composite, SWT.NONE);
		labelDatabaseCode.setText("Database Genetic Codes (tblast[nx] only):");
		layoutData = new GridData();
		labelDatabaseCode.setLayoutData(layoutData);

		comboDatabaseCode = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER);
		comboDatabaseCode.setItems(GENETIC_CODES);
		comboDatabaseCode.select(0);
		layoutData = new GridData();
		comboDatabaseCode.setLayoutData(layoutData);

		return composite;
	}

	/**
	 * Checks only that the list has items, not that one is selected; with items present but none
	 * selected it passes while the job's queryFile is null.
	 */
	private boolean validateInput() {
		if (listQuery.getItemCount() == 0) {
			MessageDialog.openWarning(getShell(), "BLAST", "Select one FASTA input file");
			return false;
		}
		return true;
	}

	/**
	 * Branches on the new-DB checkbox. New-DB mode needs non-empty text; otherwise the list must
	 * have a selected item. Each failure shows a warning and returns false.
	 */
	private boolean validateDatabase() {
		if (buttonIsNewDB.getSelection()) {
			if (textDatabase.getText() == null || textDatabase.getText().isEmpty()) {
				MessageDialog.openWarning(getShell(), "BLAST", "Select A fasta file for compiling new Database");
				return false;
			}

		}
		else {
			if (listDatabase.getItemCount() == 0 || listDatabase.getSelectionCount() == 0) {
				MessageDialog.openWarning(getShell(), "BLAST", "Select a database");
				return false;
			}
		}
		return true;
	}


	/**
	 * Treats a null from PipelineUtils.getEvalueString as an invalid cutoff. Unlike the other
	 * checks, it returns false without showing a dialog.
	 */
	private boolean validateEvalue() {
		if (PipelineUtils.getEvalueString(textExpect.getText()) == null) {
			return false;
		}
		return true;
	}

	public void setOutputFolder(String outfolder) {
	}

	/**
	 * In new-DB mode it writes the FASTA path and a boolean protein flag into the compile job and
	 * returns it; otherwise it returns null and leaves that job untouched.
	 */
	public WorkflowJob getDBJob() {
		if (buttonIsNewDB.getSelection()) {
			pipelineCompileBlastDBJob.setValue("inputFile", textDatabase.getText());
			pipelineCompileBlastDBJob.setValue("protein", buttonBlastTypeP.getSelection());
			return pipelineCompileBlastDBJob;
		}
		return null;
	}

	public boolean isNewDB() {
		return buttonIsNewDB.getSelection();
	}

	/**
	 * Runs the checks in order (query, database, e-value) and stops at the first failure, so one
	 * call shows at most one warning.
	 */
	public boolean isValid() {
		boolean valid = true;

		if (!this.validateInput())
			return false;

		if (!validateDatabase())
			return false;

		if (!validateEvalue())
			return false;

		return valid;
	}
}
