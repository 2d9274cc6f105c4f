/*
 * Builds the settings panel for post-processing BLAST output. It collects an input folder (filled
 * by drop or by setInputFolder), an e-value cutoff, the number of best hits, a decimal separator,
 * a GO-terms choice, a redundancy filter and a report-merge option. The owning PipelineBlast reads
 * these through the getters and is notified each time the input folder text changes.
 */
package com.calvetro.piplinestools.views.pipeline;

import com.calvetro.commons.model.DropManager;
import com.calvetro.pipelinestools.utils.PipelineUtils;
import com.calvetro.utils.PreferenceManager;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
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
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

public class PipelineBlastBoxProcessOutput extends Composite {
	private Text textInputFolder;
	private Text textEvalue;
	private Spinner spinnerNumHits;
	private Button buttonIncludeGoYes;
	private Button buttonIncludeGoNo;
	private Button buttonJoinReports;
	private Button buttonRedundantQuery;
	private Button buttonRedundantSubject;
	private Button buttonRedundantNone;
	private Combo comboLocale;

	/**
	 * Checks the e-value first and then the hit count, stopping at the first failure with one
	 * error dialog.
	 */
	public boolean validate() {
		String validation = "Validation";

		if (PipelineUtils.getEvalueString(textEvalue.getText()) == null) {
			MessageDialog.openError(getShell(), validation,
					"Invalid e-value");
			return false;
		}
		
		// Catches a spinner whose text has been cleared; the range itself is enforced by the
		// spinner.
		if (spinnerNumHits.getText().isEmpty()) {
			MessageDialog.openError(getShell(), validation,
					"Invalid best hits value");
			return false;
		}
		
		return true;
	}

	public String getEvalue() {
		return textEvalue.getText();
	}

	public int getNumHits() {
		return spinnerNumHits.getSelection();
	}

	public boolean getIncludeGos() {
		// Only the Yes radio is read. The Yes and No radios share a parent and so are mutually
		// exclusive, which makes false mean that No is chosen.
		return buttonIncludeGoYes.getSelection();
	}

	public boolean getJoinReports() {
		return buttonJoinReports.getSelection();
	}

	/**
	 * Query and subject both being false means "Do not filter" is chosen, which is the initial
	 * state.
	 */
	public boolean getRedundantQuery() {
		return buttonRedundantQuery.getSelection();
	}
	
	public boolean getRedundantSubject() {
		return buttonRedundantSubject.getSelection();
	}
	
	/**
	 * Index 0 (Dot) maps to "en", and every other index maps to "es".
	 */
	public String getLocale() {
		if (comboLocale.getSelectionIndex() == 0 ) {
			return "en";
		} else {
			return "es";
		}
	}
	
	/**
	 * Three-column grid: each row is a label plus a control spanning two cells. The GO row instead
	 * uses its two radios as the two cells, and the redundancy group and merge checkbox each span
	 * all three.
	 */
	public PipelineBlastBoxProcessOutput(Composite parent, int style, final PipelineBlast callbackComposite) {
		super(parent, style);
		setLayout(new GridLayout(3, false));
		
		Label label = null;
		
		label = new Label(this, SWT.NONE);
		label.setText("Input folder: ");
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		textInputFolder = new Text(this, SWT.READ_ONLY | SWT.DROP_DOWN | SWT.BORDER);
		textInputFolder.setText("");
		textInputFolder.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
		
		new DropManager(textInputFolder,
				9,
				PreferenceManager.getInstance().get("ssh_host", ""),
				"21", // TODO Hard coded value
				PreferenceManager.getInstance().get("ssh_user", ""),
				PreferenceManager.getInstance().get("ssh_password", ""));
		
		// SWT sends modify events for programmatic setText as well as for drops and typing, so
		// setInputFolder also triggers this callback.
		textInputFolder.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				callbackComposite.updateOutputFolderRetrieve();
			}
		});
		
		label = new Label(this, SWT.NONE);
		label.setText("E-value cutoff: ");
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		textEvalue = new Text(this, SWT.SINGLE | SWT.BORDER | SWT.RIGHT);
		textEvalue.setText("0.0001");
		
		textEvalue.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1));
		
		((GridData)textEvalue.getLayoutData()).widthHint = 100;
		
		label = new Label(this, SWT.NONE);
		label.setText("Take n best hits: ");
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		
		spinnerNumHits = new Spinner(this, SWT.BORDER);
		// Selection 1, minimum 1, maximum 100, no decimal digits, step 1 and page step 10.
		spinnerNumHits.setValues(1, 1, 100, 0, 1, 10);
		spinnerNumHits.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1));
		
		((GridData)spinnerNumHits.getLayoutData()).widthHint = 100;


		label = new Label(this, SWT.NONE);
		label.setText("Decimal separator: ");
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		
		comboLocale = new Combo(this, SWT.READ_ONLY | SWT.DROP_DOWN | SWT.BORDER);
		// Item order matters: getLocale maps position 0 to "en".
		comboLocale.setItems(new String[] {"Dot (1.0E-10)", "Comma (1,0E-10)"});
		comboLocale.select(0);
		comboLocale.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1));	
		((GridData)comboLocale.getLayoutData()).widthHint = 200;
		
		label = new Label(this, SWT.NONE);
		label.setText("Include GO terms:");
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		buttonIncludeGoYes = new Button(this, SWT.RADIO);
		buttonIncludeGoYes.setText("Yes");
		buttonIncludeGoYes.setSelection(true);
		buttonIncludeGoYes.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		buttonIncludeGoNo = new Button(this, SWT.RADIO);
		buttonIncludeGoNo.setText("No");
		buttonIncludeGoNo.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		Group groupRedundant = createRedundantGroup(this, 0);
		groupRedundant.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 3, 1));
		((GridData)groupRedundant.getLayoutData()).verticalIndent = 20;

		buttonJoinReports = new Button(this, SWT.CHECK);
		buttonJoinReports.setSelection(false);
		buttonJoinReports
				.setText("Merge multiple output reports in a single report");
		buttonJoinReports.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 3, 1));
		((GridData)buttonJoinReports.getLayoutData()).verticalIndent = 20;
		
		// This later call decides the initial state, so the merge box starts checked.
		buttonJoinReports.setSelection(true);
	}
	
	private Group createRedundantGroup(Composite parent, int style) {
		Group groupRedundant = new Group(parent, style);
		groupRedundant.setText("Filter redundant matches by position");

		// These radios live in their own group, so they are exclusive only among themselves and
		// not with the GO radios. FormLayout places them in one row: Query at the top-left, then
		// each following button 10 pixels to the right of the previous one and centred on it
		// vertically.
		FormLayout redundantLayout = new FormLayout();
		redundantLayout.marginHeight = 10;
		redundantLayout.marginWidth = 10;
		groupRedundant.setLayout(redundantLayout);
		
		FormData layoutData = new FormData();
		buttonRedundantQuery = new Button(groupRedundant, SWT.RADIO);
		buttonRedundantQuery.setText("In query");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(0, 0);
		layoutData.left = new FormAttachment(0, 0);
		buttonRedundantQuery.setLayoutData(layoutData);
		
		buttonRedundantSubject = new Button(groupRedundant, SWT.RADIO);
		buttonRedundantSubject.setText("In subject");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(buttonRedundantQuery, 0, SWT.CENTER);
		layoutData.left = new FormAttachment(buttonRedundantQuery, 10);
		buttonRedundantSubject.setLayoutData(layoutData);
		
		buttonRedundantNone = new Button(groupRedundant, SWT.RADIO);
		buttonRedundantNone.setText("Do not filter");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(buttonRedundantSubject, 0, SWT.CENTER);
		layoutData.left = new FormAttachment(buttonRedundantSubject, 10);
		buttonRedundantNone.setLayoutData(layoutData);
		buttonRedundantNone.setSelection(true);
		
		return groupRedundant;
	}

	/**
	 * Replacing the text fires the modify listener, which asks the owner to update its retrieve
	 * output folder.
	 */
	public void setInputFolder(String inputFolderPath) {
		textInputFolder.setText(inputFolderPath);
	}
	
	public String getInputFolder() {
		return textInputFolder.getText();
	}
}
