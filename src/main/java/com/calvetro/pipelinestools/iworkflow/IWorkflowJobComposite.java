/*
 * Callback for a per-job editor that is linked to a workflow manager and shown when its Edit
 * button is pressed.
 */
package com.calvetro.pipelinestools.iworkflow;

public interface IWorkflowJobComposite {
	public void setWorkFlowmanager(IWorkflowManagerComposite workflowManager);
	public void ShowMe();
}
