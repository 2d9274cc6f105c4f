/*
 * SWT view that lists every job of a workflow inside a Work group placed above a Start button.
 * Adding a job through the manager interface appends it to the workflow and rebuilds the whole
 * group. Jobs added with a callback also get an Edit button that calls the callback's ShowMe.
 * Callbacks are kept in a map keyed by job description ID, and the three-argument add registers
 * the callback before the rebuild reads it.
 */
package com.calvetro.pipelinestools.iworkflow;

import com.calvetro.pipelinestools.workflow.Workflow;
import com.calvetro.pipelinestools.workflow.WorkflowJob;

import java.util.HashMap;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Listener;

public class WorkflowComposite extends Composite implements IWorkflowManagerComposite {

	int style = SWT.NONE;

	Workflow workflow;

	Group body;
	Button buttonRun;

	public WorkflowComposite(Workflow iworkflow, Composite parent, int style) {
		super(parent, style);
		this.style = style;
		this.workflow = iworkflow;

		GridLayout layout = new GridLayout(1, false);
		this.setLayout(layout);

		// This runs before buttonRun exists, so the first moveAbove receives null, which SWT
		// treats as top of the order and which places the group first.
		bindJobsSimple();

		buttonRun = new Button(this, SWT.PUSH);
		buttonRun.setText("Start");

		GridData layoutData = new GridData();
		layoutData.widthHint = 350;

		buttonRun.setSize(350, 25);
		buttonRun.setLayoutData(layoutData);

		buttonRun.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {

			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {

			}
		});

	}

	/**
	 * Disposes the previous group so a rebuild does not stack a second copy of every job panel.
	 */
	void bindJobsSimple() {

		if (body != null) {
			body.dispose();
			this.redraw();
		}

		body = new Group(this, style);
		body.setText("Work");
		body.setLayout(new GridLayout(1, false));

		List<WorkflowJob> jobs = workflow.getAllJobs();

		for (WorkflowJob job : jobs) {
			bindJobWorkFlow(body, job);
		}

		GridData layoutData = new GridData();
		layoutData.horizontalAlignment = GridData.FILL;
		layoutData.grabExcessHorizontalSpace = true;
		body.setLayoutData(layoutData);

		// A rebuilt group is created after the button, so without this move it would appear below
		// Start.
		body.moveAbove(buttonRun);
		body.layout(true);
		this.layout(true);

	}

	@Override
	public void addJobToCurrentWorkflow(WorkflowJob job) {
		workflow.addJob(job);
		bindJobsSimple();
	}

	@Override
	public void addJobToCurrentWorkflow(WorkflowJob job, Listener listener) {

	}

	void bindJobWorkFlow(Composite parent, WorkflowJob job) {
		if (workflow != null) {
			Composite groupQuery = new WorkflowJobComposite(job, parent, SWT.NONE);
			GridData layoutData = new GridData();
			layoutData.horizontalAlignment = GridData.FILL;
			groupQuery.setLayoutData(layoutData);

			// Lookup is by description ID, so two jobs with the same ID both get an Edit button
			// calling the callback registered last.
			if (callbacks.containsKey(job.getJobDescID())) {
				Button callBackButton = new Button(parent, style);
				callBackButton.setText("Edit " + job.getJobDescID() + " Values");
				layoutData = new GridData();
				callBackButton.setLayoutData(layoutData);

				callBackButton.addSelectionListener(new SelectionListener() {

					@Override
					public void widgetSelected(SelectionEvent e) {
						callbacks.get(job.getJobDescID()).ShowMe();

					}

					@Override
					public void widgetDefaultSelected(SelectionEvent e) {

					}
				});

			}
		}

		this.redraw();
		this.layout(true);
	}

	/**
	 * Field initializers run before the constructor body, so the map exists when the constructor's
	 * first bindJobsSimple reads it.
	 */
	HashMap<String, IWorkflowJobComposite> callbacks = new HashMap<>();

	@Override
	public void addJobToCurrentWorkflow(WorkflowJob job, IWorkflowJobComposite compositeCallback) {
		// The callback must be stored before the add, because the add rebuilds the panels and
		// checks this map for Edit buttons.
		callbacks.put(job.getJobDescID(), compositeCallback);
		addJobToCurrentWorkflow(job);

	}

	@Override
	public Workflow getCurrentWorkflow() {
		return workflow;
	}

}
