/*
 * SWT panel that shows one job's variables inside a group titled with the job's description ID.
 * The constructor uses bindJobSimple, which writes every Input variable and then every Output
 * variable as key: value lines in a single label. bindJob is an alternative layout with a label
 * and a 400-pixel text field for each variable, also inputs first and then outputs. Both methods
 * dispose the previous group first, so either can be called again to refresh. Values are read only
 * at bind time.
 */
package com.calvetro.pipelinestools.iworkflow;

import com.calvetro.pipelinestools.workflow.VariableDesc;
import com.calvetro.pipelinestools.workflow.WorkflowJob;
import com.calvetro.pipelinestools.workflow.variables.JobVariable;

import java.util.Collection;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class WorkflowJobComposite extends Composite {
	WorkflowJob job;
	Group compositeBody;
	int style = SWT.NONE;

	public WorkflowJobComposite(WorkflowJob job, Composite parent, int style) {

		super(parent, style);
		this.style = style;
		this.job = job;
		GridLayout layout = new GridLayout(1, false);
		this.setLayout(layout);
		
		bindJobSimple();

		new GridData();
	}
	




	/**
	 * Variables with any role other than Input or Output are skipped, so option entries such as
	 * EMAIL_VAR in the BLAST XML job never appear.
	 */
	void bindJob() {

		if (compositeBody != null) {
			compositeBody.dispose();
			this.redraw();
		}
		
		compositeBody = new Group(this, style);
		compositeBody.setText(job.getJobDescID());
		compositeBody.setLayout(new GridLayout(1, false));

		 Collection<JobVariable> vars = job.getAllVariables();

		// Two passes over the same collection keep inputs ahead of outputs, whatever order
		// getAllVariables returns.
		for (JobVariable var : vars) {
			if (var.getDescVarRole() != VariableDesc.VariableRole.Input) {
				continue;
			}

			Label varDesclabel = new Label(compositeBody, SWT.NONE);

			 Text varValueText = new Text(compositeBody, SWT.NONE); GridData
			 layoutData = new GridData(); layoutData.widthHint = 400;
			 varValueText.setLayoutData(layoutData);
			 
			varDesclabel.setText(var.getKey());
			 String value = var.getValue();
			 // A null value leaves the text field empty instead of passing null to setText.
			 if(value != null) { varValueText.setText(var.getValue()); }

		}

		for (JobVariable var : vars) {
			if (var.getDescVarRole() != VariableDesc.VariableRole.Output) {
				continue;
			}

			Label varDesclabel = new Label(compositeBody, SWT.NONE);

			 Text varValueText = new Text(compositeBody, SWT.NONE); GridData
			 layoutData = new GridData(); layoutData.widthHint = 400;
			 varValueText.setLayoutData(layoutData);
			  varDesclabel.setText(var.getKey());
			  String value = var.getValue();
			  if(value != null) {
				  varValueText.setText(var.getValue()); 
			  }
			 

		}

		GridData layoutData = new GridData();
		layoutData.horizontalAlignment = GridData.FILL;
		layoutData.grabExcessHorizontalSpace = true;
		compositeBody.setLayoutData(layoutData);
		
		 this.layout(true);

	}
	
	
	/**
	 * For a job whose input inputFile is /x/a.fa and whose output outputDBName has no value, the
	 * label reads All input values, a tabbed inputFile: /x/a.fa line, All output Result, and a
	 * tabbed outputDBName: line with nothing after the colon.
	 */
	void bindJobSimple() {
		
		if (compositeBody != null) {
			compositeBody.dispose();
			this.redraw();
		}
		
		compositeBody = new Group(this, style);
		compositeBody.setText(job.getJobDescID());
		compositeBody.setLayout(new GridLayout(1, false));

		 Collection<JobVariable> vars = job.getAllVariables();
		 
		 
		 StringBuilder sb = new StringBuilder();
		 sb.append("All input values:\n");
		 for (JobVariable var : vars) {
				if (var.getDescVarRole() != VariableDesc.VariableRole.Input) {
					continue;
				}
				sb.append("\t" + var.getKey() + ": ");
				String value = var.getValue();
				// A null value still prints the key and colon, so every Input or Output variable
				// gets a line.
				if(value != null) {
					sb.append( var.getValue()); 
				}
				sb.append("\n");
		}
		 sb.append("All output Result:\n");
		 for (JobVariable var : vars) {
				if (var.getDescVarRole() != VariableDesc.VariableRole.Output) {
					continue;
				}
				sb.append("\t" + var.getKey() + ": ");
				String value = var.getValue();
				if(value != null) {
					sb.append( var.getValue()); 
				}
				sb.append("\n");
		}
		 
		 Label varDesclabel = new Label(compositeBody, SWT.NONE);
		 
		 varDesclabel.setText(sb.toString());
		 
		 GridData layoutData = new GridData();
		 layoutData.horizontalAlignment = GridData.FILL;
		 layoutData.grabExcessHorizontalSpace = true;
		 // The group fills the panel's width, so long paths in the label are not cut to the
		 // group's preferred size.
		 compositeBody.setLayoutData(layoutData);
		
		 this.layout(true);
		
	}

}
