/*
 * Fills its parent with a one-column grid holding a single empty label that grows in both
 * directions, giving a blank page.
 */
package com.calvetro.piplinestools.views.pipeline;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class PipelineEmptyPage extends Composite {

	public PipelineEmptyPage(Composite parent, int style, int preferredWidth) {
		super(parent, style);
		setLayout(new GridLayout(1, false));
		setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// Because this label grabs all space, the page stretches to fill its parent.
		Label label = new Label(this, SWT.NONE);
		label.setText("");
		label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
	}

}
