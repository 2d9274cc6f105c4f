/*
 * Builds an SWT form that collects BLAST XML result folders, an output folder, export and
 * filtering options and a notification email, then turns them into one batch of shell commands run
 * through PipelineExecutor. The constructor stacks the option groups top to bottom and wires the
 * Run button. The create* methods fill the widget fields that validation and run later read.
 * Pressing Run calls validation, then run, which for each input folder appends a parse command, an
 * optional redundancy filter, an optional sequence extraction and an optional reverse-frame step,
 * each ended by ";\n". The export radios drive validateOptions, which enables the FASTA retrieval
 * group only while sequences are exported.
 */
package com.calvetro.piplinestools.views.pipeline;

import com.calvetro.commons.model.DropManager;
import com.calvetro.pipelinestools.utils.PipelineExecutor;
import com.calvetro.pipelinestools.utils.PipelineProcessQuery;
import com.calvetro.pipelinestools.utils.PipelineUtils;
import com.calvetro.pipelinestools.utils.ProcessQueryComposite;
import com.calvetro.piplinestools.model.Validation;
import com.calvetro.preprocessing.views.PreprocessingInputComposite;
import com.calvetro.preprocessing.views.PreprocessingOutputComposite;
import com.calvetro.utils.Constants;
import com.calvetro.utils.HTMLTooltip;
import com.calvetro.utils.PreferenceManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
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
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

/**
 * Every widget field below is assigned by the constructor or the create* methods it calls, so all
 * of them are non-null once construction finishes and the listeners can read them freely.
 */
public class PipelineBlastProcess extends Composite {

	/**
	 * Holds the dropped input folder paths. run builds one command chain per item, so an empty
	 * list sends an empty command string to the executor.
	 */
	private List listInput;
	/**
	 * Output folder path. Every generated file name is built as this path plus "/report_" and the
	 * run timestamp, and validateOutput rejects an empty value.
	 */
	private Text textOutput;
	private Text textDatabaseFasta;
	private Text textRetrieval1;
	private Text textRetrieval2;
	private Text textEmail;
	private Text textEvalue;
	private Button buttonRun;
	private Button buttonExportOnlyCsv;
	private Button buttonExportQuery;
	private Button buttonExportSubject;
	/**
	 * These two radios share one parent, so SWT keeps at most one of them selected. Neither starts
	 * selected, which makes getRetrievalPadding fall back to textRetrieval2.
	 */
	private Button buttonRetrieval1a;
	private Button buttonRetrieval2a;
	private Button buttonDatabaseFasta;
	private Button buttonDatabaseCompiled;
	private Button buttonRetrieveFull;
	private Button buttonRetrieveCore;
	private Button buttonRedundantQuery;
	private Button buttonRedundantSubject;
	private Button buttonRedundantNone;
	private Button buttonIncludeGoYes;
	private Button buttonIncludeGoNo;
	private Button buttonJoinReports;
	private Button buttonReverseFrames;
	private List listDatabase;
	/**
	 * Retrieval options group, enabled only while a FASTA export radio is selected (see
	 * validateOptions).
	 */
	private Group groupExportSequcences;
	/**
	 * Number of best hits per query, passed as text to the parse command's -h flag.
	 */
	private Spinner spinnerNumHits;

	/**
	 * Each block is attached 10 pixels below the previous one and given preferredWidth. Inserting
	 * a new group therefore means re-pointing the top attachment of the block that follows it.
	 */
	public PipelineBlastProcess(Composite parent, int style, int preferredWidth){				
		super(parent, style);

		FormLayout layout = new FormLayout();	

		layout.marginHeight = 20;
		layout.marginWidth = 20;

		setLayout(layout);		

		Group groupInput = createInputGroup(this, SWT.NONE);

		FormData layoutData = new FormData();
		layoutData.top = new FormAttachment(0 ,0);
		layoutData.left = new FormAttachment(0, 0);	
		layoutData.width = preferredWidth;
		groupInput.setLayoutData(layoutData);						

		Group groupOutput = createOutputGroup(this, SWT.NONE);

		layoutData = new FormData();
		layoutData.top = new FormAttachment(groupInput, 10);
		layoutData.left = new FormAttachment(0, 0);			
		layoutData.width = preferredWidth;
		groupOutput.setLayoutData(layoutData);

		Group groupExport = createExportGroup(this, SWT.NONE);

		layoutData = new FormData();
		layoutData.top = new FormAttachment(groupOutput, 10);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.width = preferredWidth;
		groupExport.setLayoutData(layoutData);	

		Group groupOptions = createOptionsGroup(this, SWT.NONE);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(groupExport, 10);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.width = preferredWidth;
		groupOptions.setLayoutData(layoutData);

		Group groupEmail = createEmailGroup(this, SWT.NONE);

		layoutData = new FormData();
		layoutData.top = new FormAttachment(groupOptions, 10);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.width = preferredWidth;
		groupEmail.setLayoutData(layoutData);

		// The Run button sits below the email group. The process-query panel or the help group is
		// attached 40 pixels under it.
		buttonRun = new Button(this, SWT.PUSH);
		buttonRun.setText("Run");		
		layoutData = new FormData();
		layoutData.top = new FormAttachment(groupEmail, 10);
		layoutData.left = new FormAttachment(0, 0);
		buttonRun.setLayoutData(layoutData);
		buttonRun.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Launches only when validation passes. Failures in the output, E-value, email and
				// database checks show no dialog here; only the retrieval checks raise warnings.
				if(!validation()) return;

				run();

				// This dialog opens as soon as run() returns, including when run has already shown
				// its own command-failure warning.
				MessageDialog.openInformation(getShell(), "Process BLAST result job", "Process BLAST result job launched. You will receive a notification when job finishes.");		
			}
		});

		// When the PipelineProcessQuery singleton exists, a ProcessQueryComposite is placed
		// between Run and the help group; otherwise help follows Run directly.
		PipelineProcessQuery pipelineProcessQuery = PipelineProcessQuery.getInstance();

		if(pipelineProcessQuery != null){
			ProcessQueryComposite processComposite = new ProcessQueryComposite(this, SWT.NONE);
			layoutData = new FormData();
			layoutData.top = new FormAttachment(buttonRun, 40);
			layoutData.left = new FormAttachment(0, 0);
			layoutData.width = preferredWidth;
			processComposite.setLayoutData(layoutData);	

			Group groupHelp = createHelpGroup(this, SWT.NONE);

			layoutData = new FormData();
			layoutData.top = new FormAttachment(processComposite, 40);
			layoutData.left = new FormAttachment(0, 0);
			layoutData.width = preferredWidth;
			groupHelp.setLayoutData(layoutData);	
		}
		else{
			Group groupHelp = createHelpGroup(this, SWT.NONE);

			layoutData = new FormData();
			layoutData.top = new FormAttachment(buttonRun, 40);
			layoutData.left = new FormAttachment(0, 0);
			layoutData.width = preferredWidth;
			groupHelp.setLayoutData(layoutData);	
		}

		// Sets the initial enabled state. Because CSV-only export is the default, the retrieval
		// group starts disabled.
		validateOptions();
	}

	/**
	 * Two-column grid: the instruction label spans both columns, then the "Email address:" label
	 * and the field share one row.
	 */
	private Group createEmailGroup(Composite parent, int style) {
		Group group = new Group(parent, style);
		group.setText("Notification");
		group.setLayout(new GridLayout(2, false));    

		Label labelEmail = new Label(group, SWT.NONE);
		labelEmail.setText("Enter your email address to receive a notification when job is finished:");
		labelEmail.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1));

		Label label = new Label(group, SWT.NONE);
		label.setText("Email address:");
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		textEmail = new Text(group, SWT.BORDER | SWT.SINGLE);
		textEmail.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// Prefills the field from the "email" preference, defaulting to an empty string, which
		// validateEmail then rejects.
		String preferredEmail = PreferenceManager.getInstance().get("email", "");

		if(preferredEmail != null){
			textEmail.setText(preferredEmail);
		}

		return group;
	}

	/**
	 * Three-column grid. Rows that need fewer cells span the rest: the spinner spans 2 columns,
	 * and the nested groups and the join checkbox span 3.
	 */
	private Group createOptionsGroup(Composite parent, int style) {
		Group group = new Group(parent, SWT.NONE);
		group.setText("Options");
		group.setLayout(new GridLayout(3, false));    

		Label label = new Label(group, SWT.NONE);
		label.setText("E-value cutoff: ");
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		textEvalue = new Text(group, SWT.SINGLE | SWT.BORDER | SWT.RIGHT);
		// Default cutoff. An empty field is also accepted by validateEvalue, and
		// parseBlastXmlCommand then leaves -e off.
		textEvalue.setText("0.0001");

		textEvalue.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		Link linkExpect = new Link(group, SWT.NONE);
		linkExpect.setText("<a>Examples</a>");	

		linkExpect.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		new HTMLTooltip(linkExpect, "Examples of valid expect cutoff values are:" +
				"<ul>" +
				"<li>10</li>" +
				"<li>1.5</li>" +
				"<li>0.0001</li>" +
				"<li>1e-20</li>" +
				"<ul>");	

		Label label1 = new Label(group, SWT.NONE);
		label1.setText("Take n best hits: ");
		label1.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		spinnerNumHits = new Spinner(group, SWT.BORDER);
		// The SWT setValues order is selection, minimum, maximum, digits, increment, page
		// increment. The spinner starts at 1, ranges from 1 to 100 in whole numbers, steps by 1
		// and pages by 10.
		spinnerNumHits.setValues(1, 1, 100, 0, 1, 10);
		spinnerNumHits.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1));
		((GridData)spinnerNumHits.getLayoutData()).widthHint = 100;

		Group groupRedundant = createRedundantGroup(group, SWT.NONE);
		groupRedundant.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 3, 1));

		groupExportSequcences = (Group)createRetrieveComposite(group, SWT.NONE);
		groupExportSequcences.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 3, 1));	
		// Starts disabled to match the CSV-only default; validateOptions toggles it afterwards.
		groupExportSequcences.setEnabled(false);

		Label labelIncludeGo = new Label(group, SWT.NONE);
		labelIncludeGo.setText("Include GO terms:");
		labelIncludeGo.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		// The two GO radios are the only radios in this group, so SWT makes them mutually
		// exclusive. Yes is the default and maps to "-g T"; No maps to "-g F".
		buttonIncludeGoYes = new Button(group, SWT.RADIO);
		buttonIncludeGoYes.setText("Yes");
		buttonIncludeGoYes.setSelection(true);
		buttonIncludeGoYes.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));		

		buttonIncludeGoNo = new Button(group, SWT.RADIO);
		buttonIncludeGoNo.setText("No");
		buttonIncludeGoNo.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));		

		// When checked, adds "-j T" to every parse command.
		buttonJoinReports = new Button(group, SWT.CHECK);
		buttonJoinReports.setSelection(false);
		buttonJoinReports.setText("Append multiple subfolders results in a single report");
		buttonJoinReports.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 3, 1));

		return group;
	}

	private Group createInputGroup(Composite parent, int style) {
		Group group = new Group(parent, style);
		group.setText("Input");
		group.setLayout(new GridLayout(1, false));		

		// The composite owns the list; only its control is kept, so run can read the dropped
		// folder paths.
		PreprocessingInputComposite pic = new PreprocessingInputComposite(group, style, "XML folder:", 9, 160);
		pic.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
		listInput = pic.getListControl();

		return group;
	}	

	private Group createOutputGroup(Composite parent, int style) {
		Group group = new Group(parent, style);
		group.setText("Output");
		group.setLayout(new GridLayout(1, false));	    

		PreprocessingOutputComposite pic = new PreprocessingOutputComposite(group, style, "Output folder:");		
		pic.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
		// Only the text control is kept. validateOutput and every command builder read the output
		// folder from it.
		textOutput = pic.getTextControl();

		return group;
	}

	private Group createRedundantGroup(Composite parent, int style) {		
		Group group = new Group(parent, style);
		group.setText("Filter redundant matches by position");

		FormLayout layout = new FormLayout();
		layout.marginHeight = 10;
		layout.marginWidth = 10;

		group.setLayout(layout);

		FormData layoutData = new FormData();		

		// The three radios share this group, so exactly one stays selected. "Do not filter" is the
		// default and makes run skip the filter command entirely.
		buttonRedundantQuery = new Button(group, SWT.RADIO);
		buttonRedundantQuery.setText("In query");		
		layoutData = new FormData();
		layoutData.top = new FormAttachment(0, 0);
		layoutData.left = new FormAttachment(0, 0);
		buttonRedundantQuery.setLayoutData(layoutData);

		buttonRedundantSubject = new Button(group, SWT.RADIO);
		buttonRedundantSubject.setText("In subject");		
		layoutData = new FormData();
		layoutData.top = new FormAttachment(buttonRedundantQuery, 0, SWT.CENTER);
		layoutData.left = new FormAttachment(buttonRedundantQuery, 10);
		buttonRedundantSubject.setLayoutData(layoutData);

		buttonRedundantNone = new Button(group, SWT.RADIO);
		buttonRedundantNone.setText("Do not filter");		
		layoutData = new FormData();
		layoutData.top = new FormAttachment(buttonRedundantSubject, 0, SWT.CENTER);
		layoutData.left = new FormAttachment(buttonRedundantSubject, 10);
		buttonRedundantNone.setLayoutData(layoutData);
		buttonRedundantNone.setSelection(true);

		return group;
	}

	private Group createExportGroup(Composite parent, int style) {		
		Group group = new Group(parent, style);
		group.setText("Process mapping results");

		FormLayout layout = new FormLayout();
		layout.marginHeight = 10;
		layout.marginWidth = 10;

		group.setLayout(layout);

		FormData layoutData = new FormData();		

		// The three export radios are exclusive. CSV-only is the default and makes run skip
		// extraction and reverse-frame steps. SWT fires selection both on the button losing
		// selection and on the one gaining it, so each listener refreshes the retrieval group.
		buttonExportOnlyCsv = new Button(group, SWT.RADIO);

		buttonExportOnlyCsv.setText("Create CSV with mapping data");
		buttonExportOnlyCsv.setSelection(true);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(0, 0);
		layoutData.left = new FormAttachment(0, 0);
		buttonExportOnlyCsv.setLayoutData(layoutData);

		buttonExportOnlyCsv.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				PipelineBlastProcess.this.validateOptions();
			}				
		});

		buttonExportQuery = new Button(group, SWT.RADIO);		
		// Query export also produces "-t q" in FASTA extraction. Subject export additionally makes
		// validation require a FASTA file or a compiled database.
		buttonExportQuery.setText("Create CSV with mapping data plus a FASTA database \r\nwith the query sequences");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(buttonExportOnlyCsv, 4);
		layoutData.left = new FormAttachment(buttonExportOnlyCsv, 0, SWT.LEFT);
		buttonExportQuery.setLayoutData(layoutData);	
		buttonExportQuery.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				PipelineBlastProcess.this.validateOptions();
			}				
		});

		buttonExportSubject = new Button(group, SWT.RADIO);		
		buttonExportSubject.setText("Create CSV with mapping data plus a FASTA database \r\nwith the subject sequences");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(buttonExportQuery, 4);
		layoutData.left = new FormAttachment(buttonExportQuery, 0, SWT.LEFT);
		buttonExportSubject.setLayoutData(layoutData);
		buttonExportSubject.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				PipelineBlastProcess.this.validateOptions();
			}				
		});
		return group;
	}	

	private Group createHelpGroup(Composite parent, int style) {		
		Group group = new Group(parent, SWT.NONE);
		group.setText("Help");
		FormLayout layout = new FormLayout();
		layout.marginHeight = 10;
		layout.marginWidth = 10;

		group.setLayout(layout);

		FormData layoutData = new FormData();		

		StringBuilder sbuilder = new StringBuilder();

		sbuilder.append("Process BLAST outputs is a module for parsing XML BLAST result files generated in 'BLAST analyses' module\r\n\r\n");
		sbuilder.append("\t 1. Drop XML result folder from the FTP viewer.\r\n");		
		sbuilder.append("\t 2. Drop output folder for generated files from the FTP viewer.\r\n");			
		sbuilder.append("\t 3. Optionally drop a sequence database file to extract sequences.\r\n");
		sbuilder.append("\t 4. Finally, press 'Run'\r\n");

		Label textHelp = new Label(group, SWT.NONE);		
		textHelp.setText(sbuilder.toString());	
		layoutData = new FormData();
		// The help text is a single multi-line label; the numbered steps are kept in one string
		// with CRLF breaks.
		layoutData.top = new FormAttachment(group, 0, SWT.CENTER);
		layoutData.left = new FormAttachment(group,  10);
		textHelp.setLayoutData(layoutData);
		return group;
	}

	private Composite createRetrieveComposite(Composite parent, int style) {
		Group groupMapping = new Group(parent, SWT.NONE);
		groupMapping.setText("FASTA retrieval options");
		groupMapping.setLayout(new FormLayout());
		((FormLayout)groupMapping.getLayout()).marginHeight = 10;
		((FormLayout)groupMapping.getLayout()).marginWidth = 10;

		FormData layoutData = new FormData();
		layoutData.top = new FormAttachment(0, 0);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.right = new FormAttachment(100, 0);

		// The FASTA and compiled radios share groupMapping, so exactly one is selected. FASTA is
		// the default, and run chooses the extraction command from this pair.
		buttonDatabaseFasta = new Button(groupMapping, SWT.RADIO);
		buttonDatabaseFasta.setText("Use a sequence database file in FASTA format. Drop file here.");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(0, 0);
		layoutData.left = new FormAttachment(0, 0);
		buttonDatabaseFasta.setLayoutData(layoutData);
		buttonDatabaseFasta.setSelection(true);

		// Read-only, so users cannot type a path here; a DropManager is attached to it further
		// down.
		textDatabaseFasta = new Text(groupMapping, SWT.READ_ONLY | SWT.SINGLE | SWT.BORDER);		
		layoutData = new FormData();
		layoutData.top = new FormAttachment(buttonDatabaseFasta, 4);
		layoutData.left = new FormAttachment(buttonDatabaseFasta, 0, SWT.LEFT);	
		layoutData.width = 440;
		layoutData.right = new FormAttachment(100, 0);
		textDatabaseFasta.setLayoutData(layoutData);	

		buttonDatabaseCompiled = new Button(groupMapping, SWT.RADIO);
		buttonDatabaseCompiled.setText("Use a compiled database. Drop here compiled database folder:");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(textDatabaseFasta, 4);
		layoutData.left = new FormAttachment(textDatabaseFasta, 0, SWT.LEFT);
		buttonDatabaseCompiled.setLayoutData(layoutData);	

		// SWT.SINGLE allows at most one selected item. getSelectionCount is therefore 0 or 1, and
		// the "!= 1" check in validateRetrieval means nothing is selected.
		listDatabase = new List(groupMapping, SWT.READ_ONLY | SWT.SINGLE | SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(buttonDatabaseCompiled, 4);
		layoutData.left = new FormAttachment(buttonDatabaseCompiled, 0, SWT.LEFT);
		layoutData.height = 80;
		layoutData.right = new FormAttachment(100, 0);
		listDatabase.setLayoutData(layoutData);

		Group retrivePaddingGroup = createRetrievePaddingGroup(groupMapping, SWT.NONE);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(listDatabase, 10);
		layoutData.left = new FormAttachment(listDatabase, 0, SWT.LEFT);
		retrivePaddingGroup.setLayoutData(layoutData);


		// Checked by default. When export is active, run appends the reverse-frame step that
		// rewrites the report CSV and FASTA.
		buttonReverseFrames = new Button(groupMapping, SWT.CHECK);
		buttonReverseFrames.setSelection(true);
		buttonReverseFrames.setText("Reverse-complement sequences in reverse frame");		
		layoutData = new FormData();
		layoutData.top = new FormAttachment(retrivePaddingGroup, 10);
		layoutData.left = new FormAttachment(retrivePaddingGroup, 0, SWT.LEFT);
		buttonReverseFrames.setLayoutData(layoutData);

		// Both drop targets get a DropManager built from the ssh_host, ssh_user and ssh_password
		// preferences, with "21" as the fourth argument. The text takes copy or move drops; the
		// list takes move or link drops.
		new DropManager(textDatabaseFasta, DND.DROP_COPY | DND.DROP_MOVE, PreferenceManager.getInstance().get("ssh_host", ""), "21",PreferenceManager.getInstance().get("ssh_user", ""), PreferenceManager.getInstance().get("ssh_password", ""));	
		new DropManager(listDatabase, DND.DROP_MOVE | DND.DROP_LINK, PreferenceManager.getInstance().get("ssh_host", ""), "21",PreferenceManager.getInstance().get("ssh_user", ""), PreferenceManager.getInstance().get("ssh_password", ""));	

		return groupMapping;
	}		

	private Group createRetrievePaddingGroup(Composite parent, int style) {
		Group group = new Group(parent, style);
		group.setText("Additional retrieval funtions");
		GridLayout layout = new GridLayout(1, false);		
		group.setLayout(layout);

		// Full and Core share this group and are exclusive. groupCore is a separate child, so its
		// two radios form their own exclusive set. Full is the default, which makes extraction
		// commands get "-l 0 -p 0".
		buttonRetrieveFull = new Button(group, SWT.RADIO);
		buttonRetrieveFull.setText("Full sequence");
		buttonRetrieveFull.setSelection(true);
		GridData layoutData = new GridData();
		buttonRetrieveFull.setLayoutData(layoutData);

		buttonRetrieveCore = new Button(group, SWT.RADIO);
		buttonRetrieveCore.setText("Core sequence");
		layoutData = new GridData();
		buttonRetrieveFull.setLayoutData(layoutData);		

		Group groupCore = new Group(group, SWT.NONE);

		GridLayout layoutCore = new GridLayout(3, false);
		groupCore.setLayout(layoutCore);

		layoutData = new GridData();
		layoutData.horizontalIndent = 40;
		groupCore.setLayoutData(layoutData);

		// Each row is radio, number field, explanatory label, filling the three grid columns.
		// Neither padding radio starts selected.
		buttonRetrieval1a = new Button(groupCore, SWT.RADIO);
		buttonRetrieval1a.setText("Retrieve");
		textRetrieval1 = new Text(groupCore, SWT.BORDER | SWT.SINGLE);
		Label labelRetrieval1b = new Label(groupCore, SWT.NONE);
		labelRetrieval1b.setText("nucleotides upstream and downstream from the \r\nHSP subjects' core (for nucleotide subject databases)");

		buttonRetrieval2a = new Button(groupCore, SWT.RADIO);
		buttonRetrieval2a.setText("Retrieve");
		textRetrieval2 = new Text(groupCore, SWT.BORDER | SWT.SINGLE);
		Label labelRetrieval2b = new Label(groupCore, SWT.NONE);
		labelRetrieval2b.setText("residues N- and C-termini from the HSP subjects' core \r\n(for protein subject databases)");	

		return group;
	}


	/**
	 * The output, E-value and email checks all run even after an earlier failure. The retrieval
	 * checks return at once because they have already shown a warning. The database check applies
	 * only to subject export.
	 */
	private boolean validation(){

		boolean valid = true;

		if(!validateOutput())valid = false;
		if(!validateEvalue())valid = false;
		if(!validateEmail())valid = false;
		if(!validateRetrieval()){
			valid = false;
			return false;
		}
		if(!validateRetrievalPadding()){
			valid = false;
			return false;
		}

		if(buttonExportSubject.getSelection() && !validateDatabase())valid = false;

		return valid;
	}

	/**
	 * Only emptiness is checked; the path itself is not inspected.
	 */
	private boolean validateOutput() {

		if (textOutput.getText().isEmpty()) {		
			return false;
		}

		return true;
	}

	/**
	 * Passes when either source is present: a FASTA path or a selected compiled database (index -1
	 * means none). For example, an empty path with list item 0 selected returns true.
	 */
	private boolean validateDatabase() {

		if (textDatabaseFasta.getText().isEmpty() && listDatabase.getSelectionIndex() == -1) {			
			return false;
		}

		return true;
	}

	/**
	 * Group.setEnabled also blocks input to the group's children, so the retrieval widgets stay
	 * inert during CSV-only export.
	 */
	private void validateOptions() {			
		groupExportSequcences.setEnabled(buttonExportQuery.getSelection() || buttonExportSubject.getSelection());
	}

	/**
	 * Sequence export with the FASTA radio needs a FASTA file path. With the compiled radio it needs
	 * exactly one entry selected in the compiled-database list.
	 */
	private boolean validateRetrieval() {

		// Both checks are skipped under CSV-only export, where no retrieval happens.
		if(!buttonExportOnlyCsv.getSelection() && buttonDatabaseFasta.getSelection() && textDatabaseFasta.getText().length() == 0){
			MessageDialog.openWarning(getShell(), "Process BLAST output", "Please, select a FASTA database file for sequence retrieval");							
			return false;
		}

		if(!buttonExportOnlyCsv.getSelection() && buttonDatabaseCompiled.getSelection() && listDatabase.getSelectionCount() != 1){
			MessageDialog.openWarning(getShell(), "Process BLAST output", "Please, select a BLAST database for sequence retrieval");							
			return false;
		}

		return true;
	}	

	/**
	 * An empty field means no cutoff. A comma becomes a dot, so "1,5" parses as 1.5; "10" and
	 * "1e-20" also parse, while "abc" fails. Only this check uses the converted text; run passes
	 * the raw field to getEvalueString.
	 */
	private boolean validateEvalue() {

		if(textEvalue.getText().isEmpty())return true;

		String evalueT = textEvalue.getText().replace(",", ".");

		if(!evalueT.isEmpty()){

			try{					
				Double.parseDouble(evalueT);					
			}
			catch(Exception e){
				return false;
			}

		}

		return true;
	}	

	/**
	 * An empty address fails before the format check is delegated to Validation.emailValidation.
	 */
	private boolean validateEmail() {

		if(textEmail.getText().isEmpty())return false;

		if (!Validation.emailValidation(textEmail.getText()))
		{
			return false;
		}

		return true;
	}	

	/**
	 * Returns at the first failing field, after its warning. If both padding radios are clear and
	 * textRetrieval2 is empty, the method passes, and core retrieval later falls back to "-p 0".
	 */
	private boolean validateRetrievalPadding(){

		// The pattern matches any non-digit character, so only plain digit strings pass. For
		// example, "25" and "010" pass, while "-5", "1.5" and " 25" fail. Each field is checked
		// while its own radio is selected, and the second also when core retrieval would use it
		// with neither radio selected.
		if(buttonRetrieval1a.getSelection() && (textRetrieval1.getText().length() == 0 || textRetrieval1.getText().matches(".*\\D.*"))) {
			MessageDialog.openWarning(getShell(), "Process BLAST outputs", "Retrieval value is not a valid number");
			return false;						
		}	

		if((buttonRetrieval2a.getSelection() || (!buttonRetrieval1a.getSelection() && buttonRetrieveCore.getSelection() && !buttonExportOnlyCsv.getSelection() && textRetrieval2.getText().length() > 0)) && (textRetrieval2.getText().length() == 0 || textRetrieval2.getText().matches(".*\\D.*"))) {
			MessageDialog.openWarning(getShell(), "Process BLAST outputs", "Retrieval value is not a valid number");
			return false;						
		}	

		return true;
	}

	/**
	 * Field 1 wins when its radio is selected. Otherwise field 2 is returned even when its own
	 * radio is clear, and it may be empty. Example: both radios clear and field 2 holding "30"
	 * gives "30", which becomes "-p 30".
	 */
	private String getRetrievalPadding(){

		if(buttonRetrieval1a.getSelection()){
			return textRetrieval1.getText();
		}

		return textRetrieval2.getText();

	}

	/**
	 * Validation runs again here, and nothing is built if it fails. The timestamp is taken once,
	 * so every input folder in the batch writes the same report_<timestamp> names into the same
	 * output folder.
	 */
	private void run() {	

		boolean valid = validation();

		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");	

		String currentDate = dateFormat.format(new Date());

		if(!valid) return;

		StringBuilder commandReport = new StringBuilder();

		String user = PreferenceManager.getInstance().get("ssh_user", "");


		String[] arrayInput = listInput.getItems();

		for (String input : arrayInput) {

			File inF = new File(input);

			String alias = inF.getName();

			// Passes the spinner text and the raw E-value field; only the parse step receives the
			// join, email and GO settings.
			commandReport.append(parseBlastXmlCommand(user, currentDate, input, textOutput.getText(), spinnerNumHits.getText(), textEvalue.getText(), buttonJoinReports.getSelection(), textEmail.getText(), buttonIncludeGoYes.getSelection()));

			// Runs only when a filter radio is selected; "Do not filter" appends nothing.
			if(buttonRedundantQuery.getSelection() || buttonRedundantSubject.getSelection()){	

				commandReport.append(filterRedudantCommand(user, currentDate, textOutput.getText(), buttonRedundantQuery.getSelection(), buttonRedundantSubject.getSelection()));
			}


			if(!buttonExportOnlyCsv.getSelection()){

				// Built from the same output folder and report_<timestamp> name passed to the
				// parse command as -o and -n, so the later steps address the CSV that step writes.
				String outputCsvName = PipelineUtils.sanitizeFilePath(textOutput.getText() + "/report_"+ currentDate + ".csv");
				String outputFastaName = PipelineUtils.sanitizeFilePath(textOutput.getText() + "/report_"+ currentDate + ".fa");

				if (buttonDatabaseFasta.getSelection()){
					commandReport.append(extractFromFastaDatabaseCommand(user, outputCsvName, outputFastaName, textDatabaseFasta.getText(), buttonRetrieveFull.getSelection(), buttonExportQuery.getSelection()));
				}
				else if(buttonDatabaseCompiled.getSelection()){
					// Compiled-database retrieval passes validation only with exactly one list item selected.
					// That keeps getSelectionIndex() within the list here for that mode.
					commandReport.append(extractFromCompiledDatabaseCommand(user, outputCsvName, outputFastaName, listDatabase.getItem(listDatabase.getSelectionIndex()), buttonRetrieveFull.getSelection()));
				}

				// Reached only inside the export branch, so CSV-only runs never get the
				// reverse-frame step.
				if(buttonReverseFrames.getSelection()){
					commandReport.append(generateReverseFramesCommand(outputCsvName, outputFastaName));
				}		
			}
		}

		// All steps for all inputs go out as one string in a single call after the loop. A false
		// result only shows a warning dialog.
		if(!PipelineExecutor.runCommandWithHTTP(commandReport.toString(), "", "", "")){			

			MessageDialog.openWarning(getShell(), "BLAST", "Failed running command");						
		}						
	}

	/**
	 * Produces one line: the executable, then -i input folder, -o output folder, -n
	 * report_<timestamp>, -h hit count, and an optional -e. It continues with an optional -j T,
	 * the shell-quoted -u user and -a email, -g T or -g F, and a closing ";\n".
	 */
	private String parseBlastXmlCommand(String user, String currentDate, String inputFolder, String outputFile, String numHits, String evalue, boolean joinReports, String email, boolean includeGo){

		StringBuilder command = new StringBuilder();

		File inF = new File(inputFolder);

		String alias = inF.getName();

		command.append(Constants.PIPELINE_PARSE_BLAST_XML_EXE + " ");
		command.append(" -i " + PipelineUtils.sanitizeFilePath(inputFolder));
		command.append(" -o " + PipelineUtils.sanitizeFilePath(outputFile));
		command.append(" -n " + "report_" + currentDate);			
		command.append(" -h "+ numHits);
		if(!evalue.isEmpty()){
			command.append(" -e "+ PipelineUtils.getEvalueString(evalue));
		}
		if(joinReports)command.append(" -j T");

		// The user and email go through shellQuote, while the file paths go through
		// PipelineUtils.sanitizeFilePath.
		command.append(" -u "+ shellQuote(user));
		command.append(" -a "+ shellQuote(email));
		
		if(includeGo) command.append(" -g T");
		else command.append(" -g F");

		command.append(";\n");

		return command.toString();
	}

	
	/**
	 * Wraps the value in single quotes and turns each embedded quote into '\'' (close, escaped
	 * quote, reopen). Example: a'b becomes 'a'\''b'; null becomes ''.
	 */
	private static String shellQuote(String value){
		if(value == null) return "''";
		return "'" + value.replace("'", "'\\''") + "'";
	}

	/**
	 * Query mode takes precedence when both flags are true; if neither is true, the result is
	 * empty. After the report CSV path, query mode passes 7 8 5 and subject mode passes 9 10 5.
	 */
	private String filterRedudantCommand(String user, String currentDate, String output, boolean redundantQuery, boolean redundantSubject){
		StringBuilder command = new StringBuilder();

		if(redundantQuery){

			command.append(Constants.PIPELINE_FILTER_REDUNDANT_CSV_EXE);			
			command.append(" " + PipelineUtils.sanitizeFilePath(output + "/report_"+ currentDate + ".csv"));
			command.append(" 7");
			command.append(" 8");
			command.append(" 5");						
			command.append(";\n");
		}
		else if(redundantSubject){

			command.append(Constants.PIPELINE_FILTER_REDUNDANT_CSV_EXE);
			command.append(" " + PipelineUtils.sanitizeFilePath(output + "/report_"+ currentDate + ".csv"));
			command.append(" 9");
			command.append(" 10");
			command.append(" 5");			
			command.append(";\n");
		}	

		return command.toString();
	}

	/**
	 * Example: core retrieval with padding "25" and query export appends " -l 1 -p 25 -t q". Full
	 * retrieval always appends " -l 0 -p 0", whatever the padding fields hold.
	 */
	private String extractFromFastaDatabaseCommand(String user, String outputCsvName, String outputFastaName, String database, boolean retrieveFull, boolean exportSelection){
		StringBuilder command = new StringBuilder();

		command.append(Constants.PIPELINE_EXTRACT_SEQUENCES_FASTA_DATABASE_EXE);
		command.append(" -c " + PipelineUtils.sanitizeFilePath(outputCsvName));
		command.append(" -f " + PipelineUtils.sanitizeFilePath(database));
		command.append(" -o " + PipelineUtils.sanitizeFilePath(outputFastaName));
		
		String limitString = getRetrievalPadding();
					
		if(retrieveFull){									
			command.append(" -l 0");
			command.append(" -p 0");			
		}
		else{
			command.append(" -l 1");
			
			if(limitString != null && !limitString.isEmpty())	command.append(" -p " + limitString);
			else command.append(" -p 0");
		}
		
		// q: export query sequences, s: export subject sequences
		if(exportSelection)command.append(" -t q");
		else command.append(" -t s");
		
		command.append(";\n");	

		return command.toString();
	}

	/**
	 * Builds the same padding arguments as the FASTA variant, but names the database with -d and
	 * adds no -t flag.
	 */
	private String extractFromCompiledDatabaseCommand(String user, String outputCsvName, String outputFastaName, String database, boolean retrieveFull){
		StringBuilder command = new StringBuilder();

		command.append(Constants.PIPELINE_EXTRACT_FASTACMD_EXE);
		command.append(" -c " + PipelineUtils.sanitizeFilePath(outputCsvName));
		command.append(" -d " + PipelineUtils.sanitizeFilePath(database));
		command.append(" -o " + PipelineUtils.sanitizeFilePath(outputFastaName));

		String limitString = getRetrievalPadding();

		if(retrieveFull){									
			command.append(" -l 0");
			command.append(" -p 0");			
		}
		else{
			command.append(" -l 1");
			if(limitString != null && !limitString.isEmpty())	command.append(" -p " + limitString);
			else command.append(" -p 0");
		}		

		command.append(";\n");

		return command.toString();
	}

	/**
	 * Builds the commands that reverse-complement the reverse-frame hits and
	 * replace the original CSV and FASTA files with the generated output files.
	 * 
	 * @param outputCsvName
	 * @param outputFastaName
	 * @return
	 */
	private String generateReverseFramesCommand(String outputCsvName, String outputFastaName){
		StringBuilder command = new StringBuilder();

		// The order matters: the tool runs first, then the originals are removed, then output.csv
		// and output.fa from the report's directory are moved into their names. Example:
		// "/out/report_T.csv" gives getFullPath "/out/", hence "mv /out/output.csv
		// /out/report_T.csv". In the mv lines, sanitizeFilePath receives the combined
		// source-and-target string.
		command.append(Constants.PIPELINE_REVERSE_FRAME_EXE);
		command.append(" --csv " + PipelineUtils.sanitizeFilePath(outputCsvName));
		command.append(" --fasta " + PipelineUtils.sanitizeFilePath(outputFastaName));		
		command.append(";\n");
		command.append("rm " + PipelineUtils.sanitizeFilePath(outputCsvName)).append(";\n");
		command.append("rm " + PipelineUtils.sanitizeFilePath(outputFastaName)).append(";\n");
		command.append("mv " + PipelineUtils.sanitizeFilePath(FilenameUtils.getFullPath(outputCsvName) + "output.csv " + outputCsvName)).append(";\n");
		command.append("mv " + PipelineUtils.sanitizeFilePath(FilenameUtils.getFullPath(outputFastaName) + "output.fa " + outputFastaName)).append(";\n");	

		return command.toString();
	}
}
