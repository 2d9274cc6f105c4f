/*
 * Hosts two BLAST front ends as tabs: index 0 holds the PipelineBlastStandard form and index 1 the
 * PipelineBlast form, which alone receives preferredWidth. A FillLayout with a 10-pixel vertical
 * margin stretches the tab folder over the whole container.
 */
package com.calvetro.piplinestools.views.pipeline;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

public class PipelineBlastContainer extends Composite {

	public PipelineBlastContainer(Composite parent, int style, int preferredWidth) {
		super(parent, style);
		
		FillLayout layout = new FillLayout();
		layout.marginHeight = 10;
		this.setLayout(layout);
		
		CTabFolder tabFolder = new CTabFolder(this, SWT.NONE);
		
		CTabItem tabItem1 = new CTabItem(tabFolder, SWT.NONE,0);
		tabItem1.setText("Standard BLAST");
		PipelineBlastStandard compositeStandard = new PipelineBlastStandard(tabFolder, SWT.NONE);
		tabItem1.setControl(compositeStandard);

		CTabItem tabItem2 = new CTabItem(tabFolder, SWT.NONE,1);
		tabItem2.setText("Private BLAST");
		PipelineBlast compositePrivate = new PipelineBlast(tabFolder, SWT.NONE, preferredWidth);
		tabItem2.setControl(compositePrivate);	
	}

}
