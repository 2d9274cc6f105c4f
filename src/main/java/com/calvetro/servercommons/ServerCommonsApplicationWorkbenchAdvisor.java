package com.calvetro.servercommons;

import org.eclipse.ui.application.WorkbenchAdvisor;

/**
 * Base workbench advisor of the server-side applications. The application's advisor names the
 * perspective and creates the window advisor.
 */
public abstract class ServerCommonsApplicationWorkbenchAdvisor extends WorkbenchAdvisor {
}
