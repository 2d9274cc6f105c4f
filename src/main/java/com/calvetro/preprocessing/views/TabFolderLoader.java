/*
 * Hosts a set of tool composites as tabs of a CTabFolder inside a scrolling container that fills
 * this composite. loadTool throws away the current folder and builds a new one, creating each
 * tab's content by reflection from a class name, then resets the scroll area's content and minimum
 * size. setSelectedTabIndex switches tabs afterwards. The folder field is replaced on every load,
 * so code holding the earlier folder is holding a disposed widget.
 */
package com.calvetro.preprocessing.views;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class TabFolderLoader extends Composite {

	private CTabFolder cTabFolderMainLoader;
	/**
	 * Scroll container whose content is the folder; loadTool sets the content and minimum size
	 * again each time it replaces the folder.
	 */
	private ScrolledComposite sc;

	public TabFolderLoader(Composite parent, int style) {
		super(parent, style);
		setLayout(new GridLayout(1, false));

		sc = new ScrolledComposite(this, SWT.H_SCROLL
				| SWT.V_SCROLL);
		sc.setLayout(new GridLayout(1, false));
		sc.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		cTabFolderMainLoader = new CTabFolder(sc, SWT.NONE);
		cTabFolderMainLoader.setLayout(new GridLayout(1, false));
		cTabFolderMainLoader.setBorderVisible(false);
		cTabFolderMainLoader.setLayoutData(new GridData(SWT.FILL, SWT.FILL,
				true, true));
		((GridData) cTabFolderMainLoader.getLayoutData()).widthHint = getSize().x;

		sc.setContent(cTabFolderMainLoader);
		sc.setMinSize(cTabFolderMainLoader.computeSize(SWT.DEFAULT,
				SWT.DEFAULT));
		sc.setExpandHorizontal(true);
		sc.setExpandVertical(true);
	}

	public void loadTool(String[] classNames)
			throws ClassNotFoundException, InstantiationException,
			IllegalAccessException, IllegalArgumentException,
			InvocationTargetException, NoSuchMethodException, SecurityException {
		// Default overload: no tab titles and the tab row hidden, so the tools show as a single
		// panel with the first one selected.
		loadTool(classNames, new String[0], true);
	}

	public void loadTool(String[] classNames, String[] toolNames,
			boolean hideTabNames) throws ClassNotFoundException,
			InstantiationException, IllegalAccessException,
			IllegalArgumentException, InvocationTargetException,
			NoSuchMethodException, SecurityException {

		cTabFolderMainLoader.dispose();
		cTabFolderMainLoader = new CTabFolder(sc, SWT.NONE);

		sc.setContent(cTabFolderMainLoader);
		
		for (int i = 0; i < classNames.length; i++) {
			CTabItem item = new CTabItem(cTabFolderMainLoader, SWT.NONE);

			// Titles are optional and may be fewer than class names; a tab whose index is past the
			// end of toolNames stays untitled.
			if (toolNames != null && toolNames.length > 0
					&& toolNames.length > i) {
				item.setText(toolNames[i]);
			}

			// Each class must be a Composite with a public (Composite, int, int) constructor. Any
			// reflective failure propagates to the caller and ends the loop, leaving the tabs
			// built so far. The width passed is the scroll client width less 60, so a client width
			// of 800 gives 740.
			Class c = Class.forName(classNames[i]);
			
			// tools are expected to provide a (Composite, int style, int width) constructor
			Composite composite = (Composite) c.getConstructor(
					new Class[] { Composite.class, int.class, int.class }).newInstance(
					new Object[] { cTabFolderMainLoader, SWT.NONE,
							sc.getClientArea().width-60});
			composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			
			item.setControl(composite);
		}

		cTabFolderMainLoader.setSelection(0);

		if (hideTabNames) {
			// A tab height of zero hides the tab row, so after this only setSelectedTabIndex
			// switches between tools.
			cTabFolderMainLoader.setTabHeight(0);
		}
		sc.setMinSize(cTabFolderMainLoader.computeSize(SWT.DEFAULT,
				SWT.DEFAULT));
		sc.setExpandHorizontal(true);
		sc.setExpandVertical(true);
	}

	public void setSelectedTabIndex(int index) {
		// Only an upper bound is checked, against the length of the folder's tab list.
		if (index < cTabFolderMainLoader.getTabList().length) {
			cTabFolderMainLoader.setSelection(index);
		}
	}
}
