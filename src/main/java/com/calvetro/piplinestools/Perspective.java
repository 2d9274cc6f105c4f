package com.calvetro.piplinestools;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 * Perspective of the application; it contributes nothing to the initial layout.
 */
public class Perspective implements IPerspectiveFactory {

    public Perspective()
    {
        super();
    }

    /**
     * No views or folders are added here. The pipeline view is opened in postWindowOpen.
     */
    public void createInitialLayout(IPageLayout layout) {
    };
}
