/*
 * Builds an SWT form for a BLAST XML processing job: an e-value cutoff field with an examples
 * tooltip, a hit-count spinner, a three-way filter for redundant matches, a GO-terms yes/no
 * choice, a join-reports check box and a help note. FormLayout attachments stack these from top to
 * bottom. isValid checks only the e-value text, because the spinner keeps its own value in range.
 * getJob does no checking; it copies each setting into the job given to the constructor under
 * string keys and returns that same object.
 */
package com.calvetro.pipelines.blastworkflow.views;

import com.calvetro.pipelines.blastworkflow.workflowjobs.PipelineBlastXMLJob;
import com.calvetro.pipelinestools.workflow.WorkflowJob;
import com.calvetro.utils.HTMLTooltip;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

public class BlastProcessXMLJobView extends Composite {

	/**
	 * Free text that defaults to "0.0001". It is checked only by validateEvalue, and getJob
	 * changes commas to points when storing it.
	 */
	private Text textEvalue;
	private Spinner spinnerNumHits;
	private Button buttonRedundantQuery;
	private Button buttonRedundantSubject;
	/**
	 * The three redundancy radios share the group as parent, so they are exclusive. "Do not
	 * filter" starts selected.
	 */
	private Button buttonRedundantNone;
	/**
	 * Only the Yes button is stored, so choosing No reaches the job as includeGo false.
	 */
	private Button buttonIncludeGoYes;
	private Button buttonIncludeGoNo;
	private Button buttonJoinReports;
	/**
	 * The job is supplied at construction; getJob writes into this instance and returns it.
	 */
	PipelineBlastXMLJob blastXMLJob;

	/**
	 * Create the wizard preview panel
	 * 
	 * @param parent
	 * @param style
	 */
	public BlastProcessXMLJobView(Composite parent, int style,
			PipelineBlastXMLJob blastXMLJob) {
		super(parent, style);
		this.blastXMLJob = blastXMLJob;

		FormLayout layout = new FormLayout();
		this.setLayout(layout);

		// E-value cutoff
		Label labelEvalue = new Label(this, SWT.NONE);
		labelEvalue.setText("E-value cutoff: ");
		FormData layoutData = new FormData();
		layoutData.top = new FormAttachment(0, 20);
		layoutData.left = new FormAttachment(0, 0);
		labelEvalue.setLayoutData(layoutData);

		this.textEvalue = new Text(this, SWT.SINGLE | SWT.BORDER
				| SWT.RIGHT);
		this.textEvalue.setText("0.0001");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(labelEvalue, 0, SWT.CENTER);
		layoutData.left = new FormAttachment(labelEvalue, 0);
		layoutData.width = 60;
		this.textEvalue.setLayoutData(layoutData);

		Link linkExpect = new Link(this, SWT.NONE);
		linkExpect.setText("<a>Examples</a>");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(this.textEvalue, 0, SWT.CENTER);
		layoutData.left = new FormAttachment(this.textEvalue, 10);
		linkExpect.setLayoutData(layoutData);

		new HTMLTooltip(
				linkExpect,
				"Examples of valid expect cutoff values are:"
						+ "<ul>" + "<li>10</li>" + "<li>1.5</li>"
						+ "<li>0.0001</li>" + "<li>1e-20</li>" + "</ul>");

		// Take n best hits
		Label labelNumHits = new Label(this, SWT.NONE);
		labelNumHits.setText("Take n best hits: ");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(labelEvalue, 20);
		layoutData.left = new FormAttachment(labelEvalue, 0, SWT.LEFT);
		labelNumHits.setLayoutData(layoutData);

		this.spinnerNumHits = new Spinner(this, SWT.BORDER);
		// The arguments are selection, minimum, maximum, digits, increment and page increment. The
		// spinner starts at 1, stays within 1 to 100, shows no decimals, steps by 1 and pages by
		// 10.
		this.spinnerNumHits.setValues(1, 1, 100, 0, 1, 10);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(labelNumHits, 0, SWT.CENTER);
		layoutData.left = new FormAttachment(labelNumHits, 10);
		// Aligns the spinner's right edge with the e-value field's right edge, so the two inputs
		// line up.
		layoutData.right = new FormAttachment(textEvalue, 0, SWT.RIGHT);
		spinnerNumHits.setLayoutData(layoutData);

		// Redundan Group
		Group groupRedundant = this.createRedundantGroup(this, SWT.NONE);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(labelNumHits, 20);
		layoutData.left = new FormAttachment(labelNumHits, 0, SWT.LEFT);
		groupRedundant.setLayoutData(layoutData);

		// Include GO terms
		Label labelIncludeGo = new Label(this, SWT.NONE);
		labelIncludeGo.setText("Include GO terms:");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(groupRedundant, 20);
		layoutData.left = new FormAttachment(groupRedundant, 0, SWT.LEFT);
		labelIncludeGo.setLayoutData(layoutData);

		this.buttonIncludeGoYes = new Button(this, SWT.RADIO);
		this.buttonIncludeGoYes.setText("Yes");
		this.buttonIncludeGoYes.setSelection(true);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(labelIncludeGo, 0, SWT.CENTER);
		layoutData.left = new FormAttachment(labelIncludeGo, 10);
		buttonIncludeGoYes.setLayoutData(layoutData);

		this.buttonIncludeGoNo = new Button(this, SWT.RADIO);
		this.buttonIncludeGoNo.setText("No");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(buttonIncludeGoYes, 0, SWT.CENTER);
		layoutData.left = new FormAttachment(buttonIncludeGoYes, 10);
		buttonIncludeGoNo.setLayoutData(layoutData);

		this.buttonJoinReports = new Button(this, SWT.CHECK);
		this.buttonJoinReports.setSelection(false);
		this.buttonJoinReports
				.setText("Append multiple subfolders results in a single report");
		layoutData = new FormData();
		// The check box sits 20 px below the Yes radio, with its left edge at the form's left edge
		// rather than under the label.
		layoutData.top = new FormAttachment(buttonIncludeGoYes, 20);
		layoutData.left = new FormAttachment(0, 0);
		buttonJoinReports.setLayoutData(layoutData);

		Group groupHelp = this.createHelpGroup(this, SWT.NONE);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(buttonJoinReports, 40);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.right = new FormAttachment(100);
		groupHelp.setLayoutData(layoutData);

	}

	/**
	 * Create the redundant matches group
	 */
	private Group createRedundantGroup(Composite parent, int style) {
		Group group = new Group(parent, style);
		group.setText("Filter redundant matches by position");

		FormLayout layout = new FormLayout();
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		group.setLayout(layout);
		FormData layoutData = new FormData();

		this.buttonRedundantQuery = new Button(group, SWT.RADIO);
		this.buttonRedundantQuery.setText("In query");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(0, 0);
		layoutData.left = new FormAttachment(0, 0);
		this.buttonRedundantQuery.setLayoutData(layoutData);

		this.buttonRedundantSubject = new Button(group, SWT.RADIO);
		this.buttonRedundantSubject.setText("In subject");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(buttonRedundantQuery, 0, SWT.CENTER);
		layoutData.left = new FormAttachment(buttonRedundantQuery, 10);
		this.buttonRedundantSubject.setLayoutData(layoutData);

		this.buttonRedundantNone = new Button(group, SWT.RADIO);
		this.buttonRedundantNone.setText("Do not filter");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(buttonRedundantSubject, 0, SWT.CENTER);
		layoutData.left = new FormAttachment(buttonRedundantSubject, 10);
		this.buttonRedundantNone.setLayoutData(layoutData);
		this.buttonRedundantNone.setSelection(true);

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
		sbuilder.append("Process BLAST outputs is a module for parsing XML BLAST result files generated in 'BLAST analyses' module\r\n\r\n");

		Label textHelp = new Label(group, SWT.NONE);
		textHelp.setText(sbuilder.toString());
		layoutData = new FormData();
		layoutData.top = new FormAttachment(group, 0, SWT.CENTER);
		layoutData.left = new FormAttachment(group, 10);
		textHelp.setLayoutData(layoutData);

		return group;
	}

	/**
	 * Validate the E-value cutoff
	 * 
	 * @return
	 */
	private boolean validateEvalue() {
		// An empty field counts as valid, so getJob can pass an empty e-value on to the job.
		if (this.textEvalue.getText().isEmpty())
			return true;

		// Every comma becomes a point. "1,5" becomes "1.5" and parses, but "1,000,5" becomes
		// "1.000.5" and fails.
		String evalueT = this.textEvalue.getText().replace(",",
				".");

		if (!evalueT.isEmpty()) {
			try {
				// Only whether parsing succeeds matters; the value is thrown away.
				// Double.parseDouble accepts forms such as "10", "1e-20", "NaN" and "Infinity".
				Double.parseDouble(evalueT);
			} catch (Exception e) {
				return false;
			}
		}
		return true;
	}

	public PipelineBlastXMLJob getJob() {
		// A comma entered as the decimal separator is stored as a point, as validateEvalue reads it,
		// and an empty field is stored as empty.
		blastXMLJob.setValue("evalue", this.textEvalue.getText().replace(",", "."));
		blastXMLJob.setValue("includeGo",this.buttonIncludeGoYes.getSelection());
		blastXMLJob.setValue("joinReports",this.buttonJoinReports.getSelection());
		// Stores the spinner's text rather than its int selection. With zero digits this is a
		// whole number string such as "5".
		blastXMLJob.setValue("numHits", this.spinnerNumHits.getText());
		
		
		// The flags work as a pair. "In subject" stores removeReduntant true and reduntantQuery
		// false, "In query" stores both as true, and "Do not filter" stores both as false.
		blastXMLJob.setValue("removeReduntant", !this.buttonRedundantNone.getSelection());
		blastXMLJob.setValue("reduntantQuery", this.buttonRedundantQuery
				.getSelection());
		if (!(this.buttonRedundantQuery.getSelection() )) {
			this.buttonRedundantSubject.getSelection();
		}
		return blastXMLJob;
	}

	public boolean isValid() {

		// E-value
		if (!this.validateEvalue()) {
			return false;
		}
		return true;
	}


}
