package com.calvetro.pipelinestools.utils;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.List;

/**
 * The process panel under each RUN button: a button that asks the server for the user's
 * processes and a list showing them.
 */
public class ProcessQueryComposite extends Composite {

	private final List listProcesses;

	/**
	 * @param parent
	 * @param style
	 */
	public ProcessQueryComposite(Composite parent, int style) {
		super(parent, style);
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		setLayout(layout);

		Button buttonQuery = new Button(this, SWT.PUSH);
		buttonQuery.setText("Query processes");
		buttonQuery.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				queryProcesses();
			}
		});

		listProcesses = new List(this, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL | SWT.H_SCROLL);
		GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
		layoutData.heightHint = listProcesses.getItemHeight() * 5;
		listProcesses.setLayoutData(layoutData);
	}

	/**
	 * Fills the list with the user's processes, or warns when they cannot be asked for.
	 */
	private void queryProcesses() {
		try {
			java.util.List<String> processes = PipelineProcessQuery.getInstance().getProcesses();
			listProcesses.setItems(processes.toArray(new String[0]));
		} catch (Exception e) {
			MessageDialog.openWarning(getShell(), "Process query", "Cannot query processes: " + e.getMessage());
		}
	}
}
