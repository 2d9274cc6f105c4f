/*
 * Holds the options for post-processing pipeline results: an e-value cutoff, how many best hits to
 * keep, and whether to merge reports into one. The constructor builds these widgets in a
 * three-column grid, validate checks the e-value and hit count, and the getters read the widget
 * values directly.
 */
package com.calvetro.piplinestools.views.pipeline;

import com.calvetro.pipelinestools.utils.PipelineUtils;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

/**
 * Widget containing options for output processing
 *
 */
public class PipelineHmmBoxProcessOutput extends Composite {

	/**
	 * Shows an error dialog and returns false at the first invalid value. The spinner check only
	 * catches an empty field.
	 */
	public boolean validate() {
		final String validation = "Validation";

		if(PipelineUtils.getEvalueString(this.textEvalue.getText()) == null) {
			MessageDialog.openError(this.getShell(), validation, "Invalid e-value");
			return false;
		}

		if(this.spinnerNumHits.getText().isEmpty()) {
			MessageDialog.openError(this.getShell(), validation, "Invalid best hits value");
			return false;
		}

		return true;
	}

	public String getEvalue() {
		return this.textEvalue.getText();
	}

	/**
	 * Returns the spinner's integer selection, bounded to 1 through 100 by the constructor's
	 * setValues call.
	 */
	public int getNumHits() {
		return this.spinnerNumHits.getSelection();
	}

	public boolean getJoinReports() {
		return this.buttonJoinReports.getSelection();
	}

	private Text textEvalue;
	private Spinner spinnerNumHits;
	private Button buttonJoinReports;

	public PipelineHmmBoxProcessOutput(Composite parent, int style) {
		super(parent, style);
		this.setLayout(new GridLayout(3, false));

		Label label;

		label = new Label(this, SWT.NONE);
		label.setText("E-value cutoff: ");
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		this.textEvalue = new Text(this, SWT.BORDER | SWT.RIGHT | SWT.SINGLE);
		this.textEvalue.setText("0.0001");
		this.textEvalue.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1));
		((GridData)this.textEvalue.getLayoutData()).widthHint = 100;

		label = new Label(this, SWT.NONE);
		label.setText("Take n best hits: ");
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		this.spinnerNumHits = new Spinner(this, SWT.BORDER);
		// The arguments are selection 1, minimum 1, maximum 100, no decimal digits, step 1 and
		// page step 10.
		this.spinnerNumHits.setValues(1, 1, 100, 0, 1, 10);
		this.spinnerNumHits.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1));
		((GridData)this.spinnerNumHits.getLayoutData()).widthHint = 100;

		this.buttonJoinReports = new Button(this, SWT.CHECK);
		this.buttonJoinReports.setSelection(false);
		this.buttonJoinReports.setText("Merge multiple output reports in a single report");
		this.buttonJoinReports.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 3, 1));
		// The later setSelection(true) wins, so the box starts checked and getJoinReports returns
		// true until the user clears it.
		this.buttonJoinReports.setSelection(true);
	}
}
