/*
 * A JFace dialog that embeds a ConfigPreviewComposite and fills it by downloading the remote
 * configuration path given at construction; pressing OK saves and uploads the form, then closes.
 */
package com.calvetro.config.views;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class ConfigPreviewDialog extends Dialog {
	private ConfigPreviewComposite previewComposite;
	private String configurationPath;

	protected ConfigPreviewDialog(Shell parentShell, String configurationPath) {
		super(parentShell);
		this.configurationPath = configurationPath;
	}

	public static void main(String[] args) {

	}

	/**
	 * Builds the panel with a 1200 by 800 size hint and downloads the file before the standard
	 * dialog area and buttons are added; a failed download is only printed, leaving an empty form.
	 */
	@Override
	protected Control createContents(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(1, false));
		previewComposite = new ConfigPreviewComposite(composite, SWT.NONE, 600);
		previewComposite.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		((GridData) previewComposite.getLayoutData()).widthHint = 1200;
		((GridData) previewComposite.getLayoutData()).heightHint = 800;
		try {
			previewComposite.downloadConfigurationFile(configurationPath);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return super.createContents(parent);
	}

	/**
	 * The dialog closes even when do_upload stops on a validation or upload error, because
	 * super.okPressed runs regardless.
	 */
	@Override
	protected void okPressed() {
		previewComposite.do_upload();
		super.okPressed();
	}
	
	

}
