/*
 * Builds an SWT panel in which the user picks a configuration file and has it parsed into a
 * ConfigModel. The Browse button's file dialog writes the chosen path into a read-only field and
 * then calls loadConfiguration. That method parses the file through
 * ConfigUtils.parseConfigModelFile, stores the model and reports the number of libraries in a
 * dialog. An IOException from parsing is shown as an error dialog. A link opens
 * InputConfigurationAction for creating a new file.
 */
package com.calvetro.config.views;

import com.calvetro.piplinestools.actions.InputConfigurationAction;

import java.io.IOException;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;

public class ConfigLoaderComposite extends Composite {
	
	private Text textConfigPath;
	private final String TITLE = "Library configuration loader";
	private ConfigModel configModel;

	public ConfigLoaderComposite(Composite parent, int style) {
		super(parent, style);

		// Three columns hold the label, the stretching path field and the button; the second row
		// puts an empty label in the first column so the link lines up under the path field.
		GridLayout layout = new GridLayout(3, false);
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		setLayout(layout);

		Label label = new Label(this, SWT.WRAP);
		label.setText("Select input configuration file: ");
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		textConfigPath = new Text(this, SWT.BORDER | SWT.READ_ONLY | SWT.SINGLE);
		textConfigPath.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		Button button = new Button(this, SWT.PUSH);
		button.setText("Browse");
		button.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		button.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);                
				String res = dialog.open();
				if (res != null) {
					textConfigPath.setText(res);
					// Moves the caret to the end so the tail of a long path is what shows in the
					// field.
					textConfigPath.setSelection(res.length());
					try {
						loadConfiguration();
					} catch (IOException e1) {
						// The exception is raised before configModel is assigned, so a failed load
						// keeps whatever model was loaded before.
						MessageDialog.openError(getShell(), TITLE, "Invalid configuration file: " + e1.getMessage());
					}					
				}
			}

		});
		
		Label label2 = new Label(this, SWT.NONE);
		label2.setText("");
		label2.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		
		Link link = new Link(this, SWT.NONE);
		link.setText("Use a previously created input data configuration file. For creating a new configuration file, first <a href=\"\">go here</a>.");
		link.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		link.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Runs the creation action directly; nothing here reloads the panel afterwards.
				new InputConfigurationAction().run();
			}
		});

	}
	
	public String getSelectedPath(){
		return textConfigPath.getText();
	}

	/**
	 * Null until a file has been parsed; after a load that found no libraries, it returns that
	 * empty model.
	 */
	public ConfigModel getConfigModel() {
		return configModel;
	}

	private void loadConfiguration() throws IOException {
		if (textConfigPath.getText().isEmpty()) {
			return;
		}		
		// The model is stored before the library count is checked, so an empty result replaces any
		// earlier model even though an error is reported.
		configModel = ConfigUtils.parseConfigModelFile(textConfigPath.getText());
		if (configModel != null) {			
			if (configModel.getLibraries().size() == 0) {
				MessageDialog.openError(getShell(), TITLE, "No libraries were found");
				return;
			}
			MessageDialog.openInformation(getShell(), TITLE, String.valueOf(configModel.getLibraries().size()) + " libraries found");
		}		
	}


}
