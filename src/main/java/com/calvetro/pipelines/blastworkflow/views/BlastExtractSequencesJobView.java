/*
 * Builds an SWT form for a sequence extraction job and copies its widget state into the job passed
 * to the constructor. The constructor stacks three groups from top to bottom: the query-or-subject
 * choice, the FASTA retrieval options (database source, full or core sequence with padding,
 * reverse-complement flag) and a help note. isValid chains three private checks, showing a warning
 * dialog for the first two. getJob does no checking; it writes each choice into the job under
 * string keys and returns that same job object. Drop support for the FASTA field and the database
 * list is attached while the retrieval group is built.
 */
package com.calvetro.pipelines.blastworkflow.views;

import com.calvetro.commons.model.DropManager;
import com.calvetro.pipelines.blastworkflow.workflowjobs.PipelineBlastExtractSequencesJob;
import com.calvetro.pipelinestools.workflow.WorkflowJob;
import com.calvetro.utils.PreferenceManager;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Text;

public class BlastExtractSequencesJobView extends Composite {

	/**
	 * Read-only, so the user cannot type into it; whatever text it holds is sent to the job as the
	 * FASTA database path when the FASTA radio is selected.
	 */
	private Text textDatabaseFasta;
	private Text textRetrieval1;
	private Text textRetrieval2;
	/**
	 * Both extract radios have the export group as parent, so SWT makes them exclusive. Query
	 * starts selected, and getJob stores only the query button, so a subject export shows up as
	 * false.
	 */
	private Button buttonExtractQuerySeq;
	private Button buttonExtractSubjectSeq;
	/**
	 * These two radios sit in the nested core group, which is a different parent from Full and
	 * Core, so they form their own exclusive pair. Neither one is selected at start.
	 */
	private Button buttonRetrieval1a;
	private Button buttonRetrieval2a;
	private Button buttonDatabaseFasta;
	private Button buttonDatabaseCompiled;
	private Button buttonRetrieveFull;
	private Button buttonRetrieveCore;
	private Button buttonReverseFrames;
	/**
	 * Created with SWT.SINGLE, so at most one compiled database entry can be selected at a time.
	 */
	private List listDatabase;
	/**
	 * Holds the retrieval group. createRetrieveComposite returns a Group, so the cast at its
	 * assignment holds.
	 */
	private Group groupExportSequcences;

	/**
	 * The job is supplied at construction and reused. getJob writes into this same instance rather
	 * than creating a new one.
	 */
	PipelineBlastExtractSequencesJob extractSequencesJob;

	/**
	 * Create Preview Page
	 * 
	 * @param parent
	 * @param style
	 * @param pipelineBlastExtractSequencesJob
	 */
	public BlastExtractSequencesJobView(Composite parent, int style,
			PipelineBlastExtractSequencesJob pipelineBlastExtractSequencesJob) {
		super(parent, style);
		this.extractSequencesJob = pipelineBlastExtractSequencesJob;

		FormLayout layout = new FormLayout();
		this.setLayout(layout);

		// The export group is pinned to the top-left corner. The next two groups hang below it
		// through FormAttachments, so it has to be created first.
		Group groupExport = this.createExportGroup(this, SWT.NONE);
		FormData layoutData = new FormData();
		layoutData.top = new FormAttachment(0, 0);
		layoutData.left = new FormAttachment(0, 0);
		groupExport.setLayoutData(layoutData);

		groupExportSequcences = (Group) this.createRetrieveComposite(this, SWT.NONE);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(groupExport, 10);
		layoutData.left = new FormAttachment(groupExport, 0, SWT.LEFT);
		groupExportSequcences.setLayoutData(layoutData);

		// The help group sits 40 px below the retrieval group and stretches from the left edge to
		// the right edge of the view.
		Group groupHelp = this.createHelpGroup(this, SWT.NONE);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(groupExportSequcences, 40);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.right = new FormAttachment(100);
		groupHelp.setLayoutData(layoutData);

	}

	/**
	 * Create the export group
	 */
	private Group createExportGroup(Composite parent, int style) {
		Group group = new Group(parent, style);
		group.setText("Process mapping results");

		FormLayout layout = new FormLayout();
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		group.setLayout(layout);
		FormData layoutData = new FormData();

		this.buttonExtractQuerySeq = new Button(group, SWT.RADIO);
		this.buttonExtractQuerySeq.setText("Extract Query Sequences");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(0, 0);
		layoutData.left = new FormAttachment(0, 0);
		this.buttonExtractQuerySeq.setLayoutData(layoutData);
		this.buttonExtractQuerySeq.setSelection(true);

		this.buttonExtractSubjectSeq = new Button(group, SWT.RADIO);
		this.buttonExtractSubjectSeq.setText("Extract Subject Sequences");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(this.buttonExtractQuerySeq,
				0, SWT.TOP);
		layoutData.left = new FormAttachment(this.buttonExtractQuerySeq, 10);
		this.buttonExtractSubjectSeq.setLayoutData(layoutData);



		return group;
	}

	/**
	 * Create the help group
	 */
	private Group createHelpGroup(Composite parent, int style) {
		Group group = new Group(parent, SWT.NONE);
		group.setText("Help");

		FormLayout layout = new FormLayout();
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		group.setLayout(layout);
		FormData layoutData = new FormData();

		StringBuilder sbuilder = new StringBuilder();
		sbuilder.append("Optional - drop a sequence database file to extract sequences\n");

		Label textHelp = new Label(group, SWT.NONE);
		textHelp.setText(sbuilder.toString());
		layoutData = new FormData();
		layoutData.top = new FormAttachment(group, 0, SWT.CENTER);
		layoutData.left = new FormAttachment(group, 10);
		textHelp.setLayoutData(layoutData);

		return group;
	}

	/**
	 * Create the retrieve sequences group
	 */
	private Composite createRetrieveComposite(Composite parent, int style) {

		final Group groupMapping = new Group(parent, SWT.NONE);
		groupMapping.setText("FASTA Retrieval Options");

		// The margins are set by casting the FormLayout installed on the line above; the cast
		// holds only because that layout is a FormLayout.
		groupMapping.setLayout(new FormLayout());
		((FormLayout) (groupMapping.getLayout())).marginHeight = 10;
		((FormLayout) (groupMapping.getLayout())).marginWidth = 10;
		FormData layoutData = new FormData();
		layoutData.top = new FormAttachment(0, 0);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.right = new FormAttachment(100, 0);

		// FASTA database options
		buttonDatabaseFasta = new Button(groupMapping, SWT.RADIO);
		// The FASTA and compiled radios share groupMapping as parent, so they are exclusive. FASTA
		// starts selected, and that drives both validateRetrieval and which source getJob stores.
		buttonDatabaseFasta
				.setText("Use a sequence database file in FASTA format. Drop file here.");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(0, 0);
		layoutData.left = new FormAttachment(0, 0);
		buttonDatabaseFasta.setLayoutData(layoutData);
		buttonDatabaseFasta.setSelection(true);

		// Fasta Database
		textDatabaseFasta = new Text(groupMapping, SWT.SINGLE | SWT.READ_ONLY
				| SWT.BORDER);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(buttonDatabaseFasta, 4);
		layoutData.left = new FormAttachment(buttonDatabaseFasta, 0, SWT.LEFT);
		// Sets a preferred width of 440 px while the right attachment stretches the field to the
		// group's right edge.
		layoutData.width = 440;
		layoutData.right = new FormAttachment(100, 0);
		textDatabaseFasta.setLayoutData(layoutData);

		
		
		
		
		// Compiled database options
		buttonDatabaseCompiled = new Button(groupMapping, SWT.RADIO);
		buttonDatabaseCompiled
				.setText("Or Use a compiled database. Drop here compiled database folder:");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(textDatabaseFasta, 4);
		layoutData.left = new FormAttachment(textDatabaseFasta, 0, SWT.LEFT);
		buttonDatabaseCompiled.setLayoutData(layoutData);

		// Compiled database
		listDatabase = new List(groupMapping, SWT.SINGLE | SWT.READ_ONLY | SWT.H_SCROLL
				| SWT.V_SCROLL | SWT.BORDER);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(buttonDatabaseCompiled, 4);
		layoutData.left = new FormAttachment(buttonDatabaseCompiled, 0,
				SWT.LEFT);
		// The fixed 80 px height keeps the list a set size however many entries it holds; the
		// scroll bars handle any overflow.
		layoutData.height = 80;
		layoutData.right = new FormAttachment(100, 0);
		listDatabase.setLayoutData(layoutData);

		
		
		Group retrivePaddingGroup = createRetrievePaddingGroup(groupMapping,
				SWT.NONE);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(listDatabase, 10);
		layoutData.left = new FormAttachment(listDatabase, 0, SWT.LEFT);
		retrivePaddingGroup.setLayoutData(layoutData);

		// This is a check box rather than a radio, so it is not exclusive with the database radios
		// in the same parent. It starts checked.
		buttonReverseFrames = new Button(groupMapping, SWT.CHECK);
		buttonReverseFrames.setSelection(true);
		buttonReverseFrames
				.setText("Reverse-complement sequences in reverse frame");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(retrivePaddingGroup, 10);
		layoutData.left = new FormAttachment(retrivePaddingGroup, 0, SWT.LEFT);
		buttonReverseFrames.setLayoutData(layoutData);
		
		
		//ADD DropSupport

		new DropManager(textDatabaseFasta, 3, PreferenceManager.getInstance().get("ssh_host", ""), "21", PreferenceManager.getInstance().get("ssh_user", ""),  PreferenceManager.getInstance().get("ssh_password", ""));
		
		// The list gets its own DropManager with the same preference values (host, user and
		// password, each defaulting to empty) and the same "21" argument. Only the numeric
		// argument differs from the one attached to the FASTA field.
		new DropManager(listDatabase, 6, PreferenceManager.getInstance().get("ssh_host", ""), "21", PreferenceManager.getInstance().get("ssh_user", ""),  PreferenceManager.getInstance().get("ssh_password", ""));


		return groupMapping;
	}

	/**
	 * Create the additional retrieval options group
	 */
	private Group createRetrievePaddingGroup(Composite parent, int style) {
		Group group = new Group(parent, style);
		group.setText("Additional retrieval funtions");

		// A single-column grid stacks the Full radio, the Core radio and the indented core group
		// vertically.
		GridLayout layout = new GridLayout(1, false);
		group.setLayout(layout);

		// Retrieve full
		this.buttonRetrieveFull = new Button(group, SWT.RADIO);
		this.buttonRetrieveFull.setText("Full sequence");
		this.buttonRetrieveFull.setSelection(true);
		GridData layoutData = new GridData();
		this.buttonRetrieveFull.setLayoutData(layoutData);

		// Retrieve core
		this.buttonRetrieveCore = new Button(group, SWT.RADIO);
		this.buttonRetrieveCore.setText("Core sequence");
		layoutData = new GridData();
		this.buttonRetrieveFull.setLayoutData(layoutData);

		// Three columns lay out each row as radio, number field and label. The horizontalIndent of
		// 40 puts the whole block under the Core option.
		Group groupCore = new Group(group, SWT.NONE);
		GridLayout layoutCore = new GridLayout(3, false);
		groupCore.setLayout(layoutCore);
		layoutData = new GridData();
		layoutData.horizontalIndent = 40;
		groupCore.setLayoutData(layoutData);

		// Retrieve nucleotides around the core
		this.buttonRetrieval1a = new Button(groupCore, SWT.RADIO);
		this.buttonRetrieval1a.setText("Retrieve");

		this.textRetrieval1 = new Text(groupCore, SWT.SINGLE | SWT.BORDER);

		Label labelRetrieval1b = new Label(groupCore, SWT.NONE);
		// The \r\n breaks the label text onto two lines.
		labelRetrieval1b
				.setText("nucleotides upstream and downstream from the \r\n"
						+ "HSP subjects' core (for nucleotide subject databases)");

		// Retrieve residues around the core
		this.buttonRetrieval2a = new Button(groupCore, SWT.RADIO);
		this.buttonRetrieval2a.setText("Retrieve");

		this.textRetrieval2 = new Text(groupCore, SWT.SINGLE | SWT.BORDER);

		Label labelRetrieval2b = new Label(groupCore, SWT.NONE);
		labelRetrieval2b
				.setText("residues N- and C-termini from the HSP subjects' core \r\n"
						+ "(for protein subject databases)");

		return group;
	}

	/**
	 * Validate the databases parameters
	 * 
	 * @return
	 */
	private boolean validateDatabase() {
		// Returns false only when both sources are empty, whatever radio is selected. For example,
		// compiled mode with a list selection and an empty FASTA field still returns true.
		if (this.textDatabaseFasta.getText().isEmpty()
				&& this.listDatabase.getSelectionIndex() == -1)
			return false;

		return true;
	}

	/**
	 * Validate the user retrieval options
	 * 
	 * @return
	 */
	private boolean validateRetrieval() {
		// Checks follow the database radio that getJob uses. The FASTA radio needs a FASTA
		// file, and the compiled radio needs exactly one list entry. The check stops at the first
		// failure and shows its warning.
		if (this.buttonDatabaseFasta.getSelection()
				&& this.textDatabaseFasta.getText().length() == 0) {
			MessageDialog
					.openWarning(
							getShell(),
							"Process BLAST output",
							"Please, select a FASTA database file for sequence retrieval");
			return false;
		}
		// The list allows single selection only, so a count other than 1 here means nothing is
		// selected.
		if (this.buttonDatabaseCompiled.getSelection()
				&& this.listDatabase.getSelectionCount() != 1) {
			MessageDialog.openWarning(getShell(), "Process BLAST output",
					"Please, select a BLAST database for sequence retrieval");
			return false;
		}
		return true;
	}

	/**
	 * Validate the retrieval numbers
	 * 
	 * @return
	 */
	private boolean validateRetrievalPadding() {
		// Each field is checked only when its own radio is selected. The text must be non-empty
		// and contain no non-digit characters. "12" and "007" pass, while "-5", "1.5" and "1 0"
		// fail. The digits are never parsed here, so very long values also pass.
		if (this.buttonRetrieval1a.getSelection()
				&& (this.textRetrieval1.getText().length() == 0 || this.textRetrieval1
						.getText().matches(".*\\D.*"))) {
			MessageDialog.openWarning(getShell(), "Process BLAST outputs",
					"Retrieval value is not a valid number");
			return false;
		}
		if (this.buttonRetrieval2a.getSelection()
				&& (this.textRetrieval2.getText().length() == 0 || this.textRetrieval2
						.getText().matches(".*\\D.*"))) {
			MessageDialog.openWarning(getShell(), "Process BLAST outputs",
					"Retrieval value is not a valid number");
			return false;
		}

		return true;
	}

	/**
	 * Get the retrieval padding
	 * 
	 * @return
	 */
	private String getRetrievalPadding() {
		// Returns field 2 whenever radio 1a is not selected, including when neither padding radio
		// is selected. In that case validateRetrievalPadding checks nothing, and the text passed
		// on may be empty.
		if (this.buttonRetrieval1a.getSelection()) {
			return this.textRetrieval1.getText();
		} else {
			return this.textRetrieval2.getText();
		}
	}

	public PipelineBlastExtractSequencesJob getJob() {
		// Both database flags are written from the exclusive FASTA/compiled radio pair, so the job
		// receives each flag explicitly.
		this.extractSequencesJob.setValue(
				"OPTION__USE_COMPILED_DB",
				this.buttonDatabaseCompiled.getSelection());
		this.extractSequencesJob.setValue(
				"OPTION_USE_FASTA_DB",
				this.buttonDatabaseFasta.getSelection());

		// INPUT_DATABASE receives the FASTA path or the selected list item's text. In compiled
		// mode with no list selection, this call does not write the key at all.
		if (buttonDatabaseFasta.getSelection()) {
			this.extractSequencesJob
					.setValue("INPUT_DATABASE", textDatabaseFasta.getText());
		} else if (buttonDatabaseCompiled.getSelection()
				&& listDatabase.getSelectionIndex() != -1) {
			this.extractSequencesJob.setValue(
					"INPUT_DATABASE",
					listDatabase.getItem(listDatabase.getSelectionIndex()));
		}

		// Only the Full radio is recorded; a Core selection is stored as false.
		this.extractSequencesJob
				.setValue("OPTION_RETRIEVE_FULL",
						this.buttonRetrieveFull.getSelection());

		this.extractSequencesJob.setValue(
				"OPTION_EXPORT_QUERY",
				this.buttonExtractQuerySeq.getSelection());
		this.extractSequencesJob.setValue(
				"OPTION_REVERSE_FRAMES",
				this.buttonReverseFrames.getSelection());
		// The padding is stored as the raw text, without being parsed.
		this.extractSequencesJob.setValue(
				"OPTION_LIMIT_String", this.getRetrievalPadding());

		return this.extractSequencesJob;
	}

	/**
	 * Validation runs in a fixed order: database choice, then padding numbers, then the database
	 * check for subject export only. The first two show a warning, but the database check returns
	 * false without one.
	 */
	public boolean isValid() {
		// Validate retrieval
		if (!this.validateRetrieval()) {
			return false;
		}

		if (!this.validateRetrievalPadding()) {
			return false;
		}

		// The database check runs only for subject export and returns false without showing a
		// dialog.
		if (this.buttonExtractSubjectSeq.getSelection()
				&& !this.validateDatabase())
			return false;

		return true;
	}

}
