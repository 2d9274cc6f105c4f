/*
 * Builds the retrieval-settings panel of a BLAST pipeline step and exposes each choice through
 * getters that return raw widget state without parsing. The constructor creates the rows top to
 * bottom, each group factory storing its widgets in fields, and only then calls
 * enableRetrievalControls(false). The three extraction radios drive that same method: "Extract
 * none" greys out the sequence-source group, the additional-options group and the
 * reverse-complement check, and either extract choice enables them again. Path fields are
 * read-only and change only through their attached DropManager instances or setInputCsvPath.
 */
package com.calvetro.piplinestools.views.pipeline;

import com.calvetro.commons.model.DropManager;
import com.calvetro.utils.PreferenceManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Text;

public class PipelineBlastBoxRetrieval extends Composite {
	private Button buttonExtractNone;
	private Button buttonExtractQuery;
	private Button buttonExtractSubject;
	
	private Button buttonDatabaseText;
	private Button buttonDatabaseCompiled;
	private Text textDatabaseText;
	private org.eclipse.swt.widgets.List listBlastDatabase;
	
	private Button buttonFull;
	private Button buttonCore;
	private Button buttonCoreNuc;
	private Button buttonCoreProt;
	private Text textCoreNuc;
	private Text textCoreProt;
	
	private Group groupDatabase;
	private Group groupAdditional;
	
	private Button buttonReverse;
	private Text textCsvInputFile;

	
	public boolean validate(){
		return true;
	}

	/**
	 * Create the composite.
	 */
	public PipelineBlastBoxRetrieval(Composite parent, int style) {
		super(parent, style);
		
		// Two columns: the CSV row and the extraction group span both, the database and additional
		// groups share the next row, and the reverse check starts the row after that.
		this.setLayout(new GridLayout(2, false));
		
		Composite composite = new Composite(this, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		composite.setLayout(new GridLayout(2, false));
		Label labelCsv = new Label(composite, SWT.NONE);
		labelCsv.setText("Input CSV (report_merged.csv) folder: ");
		labelCsv.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		// Read-only, so the user cannot type a path; it is set by drop handling or by
		// setInputCsvPath.
		textCsvInputFile = new Text(composite, SWT.BORDER | SWT.READ_ONLY | SWT.SINGLE);
		textCsvInputFile.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// The SSH host, user and password are read from PreferenceManager once, here at
		// construction, and handed to the DropManager as values.
		new DropManager(textCsvInputFile, 9, PreferenceManager.getInstance().get("ssh_host", ""), "21", 
				PreferenceManager.getInstance().get("ssh_user", ""), PreferenceManager.getInstance().get("ssh_password", ""));

		//option to extract data
		Group groupExtract = createGroupExtract(this,SWT.NONE);
		groupExtract.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1));
		//sequence source
		groupDatabase = createGroupOptions(this,SWT.NONE);
		groupDatabase.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		((GridData)groupDatabase.getLayoutData()).verticalIndent = 20;
		//additional options
		groupAdditional = createGroupOptionsAdditional(this,SWT.NONE);
		groupAdditional.setLayoutData(new GridData(SWT.BEGINNING, SWT.FILL, false, false));
		((GridData)groupAdditional.getLayoutData()).verticalIndent = 20;
		
		
		buttonReverse = new Button(this, SWT.CHECK);
		buttonReverse.setText("Reverse-complement sequences in reverse frame");
		buttonReverse.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		((GridData)buttonReverse.getLayoutData()).verticalIndent = 20;

		// Must come after groupDatabase, groupAdditional and buttonReverse exist, since
		// enableRetrieval calls setEnabled on its argument and a null group would throw. It puts
		// the controls in the state that matches the preselected "Extract none", because
		// setSelection alone does not fire the selection listeners.
		enableRetrievalControls(false);
	}
	
	private Group createGroupExtract(Composite parent, int style){
		Group group = new Group(parent,style);
		// Three columns put the three radios on one line; as siblings in one group they form a
		// single mutually exclusive radio set.
		GridLayout layout = new GridLayout(3,false);
		layout.marginTop = 10;
		layout.marginWidth = 10;
		group.setLayout(layout);
		
		buttonExtractNone = new Button(group, SWT.RADIO);
		buttonExtractNone.setText("Extract none");
		buttonExtractNone.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		buttonExtractNone.setSelection(true);
		buttonExtractNone.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				enableRetrievalControls(false);
			}
		});

		buttonExtractQuery = new Button(group, SWT.RADIO);
		buttonExtractQuery.setText("Extract query sequences");
		buttonExtractQuery.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		// Query and subject extraction both enable the same controls; which one is chosen is read
		// later through getExtractQuery and getExtractSubject.
		buttonExtractQuery.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				enableRetrievalControls(true);
			}
		});
		
		buttonExtractSubject = new Button(group, SWT.RADIO);
		buttonExtractSubject.setText("Extract subject sequences");
		buttonExtractSubject.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		buttonExtractSubject.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				enableRetrievalControls(true);
			}
		});
		
		return group;
	}

	/**
	 * Disabling reaches every widget inside both option groups as well as the groups themselves,
	 * plus the reverse check, which sits directly in this composite.
	 */
	private void enableRetrievalControls(boolean enabled) {
		enableRetrieval(groupDatabase,enabled);
		enableRetrieval(groupAdditional,enabled);

		buttonReverse.setEnabled(enabled);
	}
	
	private Group createGroupOptions(Composite parent, int style){
		Group group = new Group(parent, style);
		GridLayout layout = new GridLayout(1,false);
		group.setLayout(layout);
		group.setText("Sequence retrieval options");
		
		// The only radio in this group and preselected, so it starts selected and the FASTA path
		// field below is the active sequence source.
		buttonDatabaseText = new Button(group, SWT.RADIO);
		buttonDatabaseText.setText("Use a sequence database file in FASTA format: ");
		buttonDatabaseText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		buttonDatabaseText.setSelection(true);
		
		textDatabaseText = new Text(group, SWT.BORDER | SWT.READ_ONLY | SWT.SINGLE);
		textDatabaseText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Same preference-driven DropManager setup as the CSV field, with its own numeric
		// argument.
		new DropManager(textDatabaseText, 3, PreferenceManager.getInstance().get("ssh_host", ""), "21", 
				PreferenceManager.getInstance().get("ssh_user", ""), PreferenceManager.getInstance().get("ssh_password", ""));
		
		return group;		
	}
	
	private Group createGroupOptionsAdditional(Composite parent, int style){
		Group group = new Group(parent, style);
		GridLayout layout = new GridLayout(1,false);
		group.setLayout(layout);
		group.setText("Additional retrieval options");
		
		// Full and Core are siblings in this group and so form one radio set, with Full as the
		// default.
		buttonFull = new Button(group, SWT.RADIO);
		buttonFull.setText("Full sequence");
		buttonFull.setSelection(true);
		buttonFull.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		buttonCore = new Button(group, SWT.RADIO);
		buttonCore.setText("Core sequence");
		buttonCore.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		// groupCore is a separate parent, so its two radios form their own set, independent of
		// Full/Core; neither starts selected. With three columns each row reads radio, count
		// field, explanation label.
		Group groupCore = new Group(group,SWT.NONE);
		groupCore.setLayout(new GridLayout(3,false));
		
		buttonCoreNuc = new Button(groupCore,SWT.RADIO);
		buttonCoreNuc.setText("Retrieve ");
		buttonCoreNuc.setLayoutData(new GridData(SWT.BEGINNING,SWT.CENTER,false,false));
		
		textCoreNuc = new Text(groupCore, SWT.BORDER | SWT.SINGLE);
		textCoreNuc.setLayoutData(new GridData(SWT.BEGINNING,SWT.CENTER,false,false));
		
		Label labelCoreNuc = new Label(groupCore, SWT.NONE);
		labelCoreNuc.setText("nucleotides upstream and downstream from the HSP \n" 
				+ "subjects' core (for nucleotide subject databases");
		labelCoreNuc.setLayoutData(new GridData(SWT.BEGINNING,SWT.CENTER,false,false));
		
		buttonCoreProt = new Button(groupCore,SWT.RADIO);
		buttonCoreProt.setText("Retrieve ");
		buttonCoreProt.setLayoutData(new GridData(SWT.BEGINNING,SWT.CENTER,false,false));
		
		textCoreProt = new Text(groupCore, SWT.BORDER | SWT.SINGLE);
		textCoreProt.setLayoutData(new GridData(SWT.BEGINNING,SWT.CENTER,false,false));

		Label labelCoreProt = new Label(groupCore, SWT.NONE);
		labelCoreProt.setText("residues N- and C-termini form the HSP subjects' core\n (for protein subject databases)");
		labelCoreProt.setLayoutData(new GridData(SWT.BEGINNING,SWT.CENTER,false,false));
		
		groupCore.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		((GridData)groupCore.getLayoutData()).horizontalIndent = 60;
		
		return group;
	}

	/**
	 * Walks the widget tree depth-first and sets each child before the container, so nested levels
	 * are reached too, e.g. groupAdditional, then groupCore, then textCoreNuc.
	 */
	private void enableRetrieval(Control control, boolean enabled){
		if(control instanceof Composite || control instanceof Group){
			// The cast holds for both tested types because Group is a subclass of Composite.
			for (Control childControl:((Composite) control).getChildren()) 
				enableRetrieval(childControl, enabled);
		}
		control.setEnabled(enabled);
	}

	/**
	 * These getters return live selection state, so they are meaningful only while the widgets are
	 * not disposed.
	 */
	public boolean getExtractQuery(){
		return buttonExtractQuery.getSelection();
	}
	
	public boolean getExtractSubject(){
		return buttonExtractSubject.getSelection();
	}
	
	public boolean getUseDatabaseText(){
		return buttonDatabaseText.getSelection();
	}

	/**
	 * @category not-yet-implemented 
	 */
	public boolean getUseDatabaseCompiled(){
		return buttonDatabaseCompiled.getSelection();
	}

	public String getDatabaseTextPath(){
		return textDatabaseText.getText();
	}

	/**
	 * @category not-yet-implemented 
	 */
	public String getDatabaseCompiledPath(){
		return listBlastDatabase.getItem(listBlastDatabase.getSelectionIndex());
	}
	
	
	public boolean getRetrieveFull(){
		return buttonFull.getSelection();
	}
	
	public boolean getRetrieveCore(){
		return buttonCore.getSelection();
	}

	public boolean getRetrieveCoreNuc(){
		return buttonCoreNuc.getSelection();
	}
	
	public boolean getRetrieveCoreProt(){
		return buttonCoreProt.getSelection();
	}

	/**
	 * Returns the text as typed: it may be empty or non-numeric, and parsing is left to the
	 * caller.
	 */
	public String getRetrieveCoreNucValue(){
		return textCoreNuc.getText();
	}

	public String getRetrieveCoreProtValue(){
		return textCoreProt.getText();
	}
	
	public boolean getReverse(){
		return buttonReverse.getSelection();
	}

	public void setInputCsvPath(String inputCsvPath) {
		// SWT's Text.setText rejects null with an IllegalArgumentException, so callers must pass a
		// string.
		textCsvInputFile.setText(inputCsvPath);
	}
	
	public String getInputCsvPath() {
		return textCsvInputFile.getText();
	}
}
