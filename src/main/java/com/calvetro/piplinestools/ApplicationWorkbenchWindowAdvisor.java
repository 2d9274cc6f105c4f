/*
 * Configures each pipeline workbench window: it supplies the menu-bar advisor, sets the title
 * before opening, and after opening runs further startup steps. Each hook calls the parent's
 * version first.
 */
package com.calvetro.piplinestools;

import com.calvetro.servercommons.ServerCommonsApplicationWorkbenchWindowAdvisor;
import com.calvetro.servercommons.UpdateChecker;
import com.calvetro.utils.Constants;
import com.calvetro.utils.PreferenceManager;
import com.calvetro.utils.WorkspaceUtils;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;

public class ApplicationWorkbenchWindowAdvisor extends ServerCommonsApplicationWorkbenchWindowAdvisor
{

    public ApplicationWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer)
    {
        super(configurer);
        
    }

    public ActionBarAdvisor createActionBarAdvisor(IActionBarConfigurer configurer) {
    	return new ApplicationActionBarAdvisor(configurer);
    }
    
    public void preWindowOpen() {
    	super.preWindowOpen();
    	
        IWorkbenchWindowConfigurer configurer = getWindowConfigurer();
        // The title takes the form MODULE_NAME, a space, GPRO, then " v" and APP_VERSION.
        configurer.setTitle(Constants.MODULE_NAME + " " + "GPRO" + " v"+ Constants.APP_VERSION);
    }
    
	public void postWindowOpen() {
		super.postWindowOpen();
        try {
			// A failure to open the view is only printed; the remaining startup steps still run.
			WorkspaceUtils.showView("com.calvetro.piplinestools.views.PiplineGuiView");
		} catch (PartInitException e) {
			e.printStackTrace();
		}
        
        
        // This runs after preWindowOpen, so in demo mode it replaces the versioned title.
        if(PreferenceManager.getInstance().get("DEMO_MODE", Constants.DEMO_MODE_FALSE).equals(Constants.DEMO_MODE_TRUE))
        	super.getWindowConfigurer().setTitle("DEMO MODE");
        
        String sshuser = PreferenceManager.getInstance().get("ssh_user", "");
        // Both null and empty count as unset. The dialog is informational and does not stop the
        // update check below.
        if(sshuser == null || sshuser.isEmpty()){
        	MessageDialog.openInformation(WorkspaceUtils.getShell(), "Server credentials not set", "Your user account has not been already set. Please, go to \"Preferences -> Pipeline connection settings.\"");
        }
        UpdateChecker.do_ckeck(Constants.MODULE_NAME,Constants.APP_VERSION);
	}
}
