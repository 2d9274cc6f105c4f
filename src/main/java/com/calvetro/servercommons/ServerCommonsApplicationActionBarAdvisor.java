package com.calvetro.servercommons;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.ActionFactory.IWorkbenchAction;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;

/**
 * Base action bar advisor of the server-side applications. The menu bar is filled by insertMenus:
 * subclasses add their own menus and then call super.insertMenus, which adds the common menu
 * (Preferences, where the pipeline connection settings are, and Exit) after them.
 */
public class ServerCommonsApplicationActionBarAdvisor extends ActionBarAdvisor {

	private IWorkbenchAction preferencesAction;
	private IWorkbenchAction exitAction;

	public ServerCommonsApplicationActionBarAdvisor(IActionBarConfigurer configurer) {
		super(configurer);
	}

	protected void makeActions(IWorkbenchWindow window) {
		preferencesAction = ActionFactory.PREFERENCES.create(window);
		register(preferencesAction);
		exitAction = ActionFactory.QUIT.create(window);
		register(exitAction);
	}

	protected void fillMenuBar(IMenuManager menuBar) {
		insertMenus(menuBar);
	}

	protected void insertMenus(IMenuManager menuBar) {
		MenuManager menuApplication = new MenuManager("Application");
		menuBar.add(menuApplication);
		menuApplication.add(preferencesAction);
		menuApplication.add(new Separator());
		menuApplication.add(exitAction);
	}
}
