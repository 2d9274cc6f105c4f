/*
 * Sets up the workbench for the pipeline tools: each new window gets an
 * ApplicationWorkbenchWindowAdvisor, and the first window opens in the perspective named by
 * PERSPECTIVE_ID.
 */
package com.calvetro.piplinestools;

import com.calvetro.servercommons.ServerCommonsApplicationWorkbenchAdvisor;

import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

public class ApplicationWorkbenchAdvisor extends ServerCommonsApplicationWorkbenchAdvisor
{
	
	public ApplicationWorkbenchAdvisor() {
	}
	
	private static final String PERSPECTIVE_ID = "com.calvetro.piplinestools.perspective";
	

    /**
     * A new advisor is created for each window.
     */
    public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
        return new ApplicationWorkbenchWindowAdvisor(configurer);
    }
    
    public String getInitialWindowPerspectiveId() {
        return PERSPECTIVE_ID;
    }
}
