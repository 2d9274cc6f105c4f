/*
 * Contract for a view that owns the current workflow and accepts new jobs, either alone, with an
 * SWT listener, or with an editor callback.
 */
package com.calvetro.pipelinestools.iworkflow;

import com.calvetro.pipelinestools.workflow.Workflow;
import com.calvetro.pipelinestools.workflow.WorkflowJob;

import org.eclipse.swt.widgets.Listener;

public interface IWorkflowManagerComposite {
 
	public void addJobToCurrentWorkflow(WorkflowJob job);
	
	public void addJobToCurrentWorkflow(WorkflowJob job, Listener listener);
	
	/**
	 * WorkflowComposite stores the callback under the job's description ID before adding the job.
	 */
	public void addJobToCurrentWorkflow(WorkflowJob job, IWorkflowJobComposite compositeCallback);

	public Workflow getCurrentWorkflow();
}
