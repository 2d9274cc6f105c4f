/*
 * Builds an SWT form panel that stacks, top to bottom, a database folder list, an output folder
 * field, a "Compile databases" button, an optional process-query panel and a help box, each placed
 * with FormAttachments to the widget above. The list and the output field each get a DropManager
 * built from the "ssh_host", "ssh_user" and "ssh_password" preferences. Pressing the button runs
 * validate(), which warns and stops unless a list entry is selected and the output text is
 * non-empty, and then opens a cancellable ProgressMonitorDialog. The process-query panel appears
 * only when PipelineProcessQuery.getInstance() returns non-null, and the help box is attached
 * below whichever widget comes last.
 */
package com.calvetro.piplinestools.views.pipeline;

import com.calvetro.commons.model.DropManager;
import com.calvetro.pipelinestools.utils.PipelineProcessQuery;
import com.calvetro.pipelinestools.utils.ProcessQueryComposite;
import com.calvetro.utils.PreferenceManager;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Text;

/**
 * This class contains the widgets for creating a new database
 */
public class PipelineDatabaseFetch extends Composite {

	/**
	 * Created in createGroupDatabase; validateInput accepts it only when it holds at least one
	 * item and one of them is selected.
	 */
	private List listBlastDatabase;
	/**
	 * Read-only, so the user cannot type into it; validateOutput rejects the form while its text
	 * is empty.
	 */
	private Text textOutput;
	private Button buttonBlastTypeN;
	private Button buttonBlastTypeP;
	private Button buttonRunBlast;

	/**
	 * Widgets must be created in this order, because each FormAttachment refers to a widget made
	 * earlier; preferredWidth becomes the fixed width of every full-width section.
	 */
	public PipelineDatabaseFetch(Composite parent, int style, int preferredWidth) {
		super(parent, style);
		FormLayout layout;

		layout = new FormLayout();
		layout.marginHeight = 20;
		layout.marginWidth = 20;
		this.setLayout(layout);

		/**
		 * Database group
		 */
		Group groupDatabase = createGroupDatabase(this, SWT.NONE);
		// Attachments of (0, 0) pin the database group to the top-left corner of the area inside
		// the 20-pixel margins.
		FormData layoutData = new FormData();
		layoutData.top = new FormAttachment(0, 0);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.width = preferredWidth;
		groupDatabase.setLayoutData(layoutData);

		/**
		 * Output group
		 */
		Group groupOutput = createOutputGroup(this, SWT.NONE);
		layoutData = new FormData();
		// Attaching to groupDatabase with offset 20 places the output group 20 pixels below the
		// bottom edge of the database group.
		layoutData.top = new FormAttachment(groupDatabase, 20);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.width = preferredWidth;
		groupOutput.setLayoutData(layoutData);

		buttonRunBlast = new Button(this, SWT.PUSH);
		buttonRunBlast.setText("Compile databases");

		layoutData = new FormData();
		// Only top and left are set here, so the button keeps its natural size rather than
		// preferredWidth.
		layoutData.top = new FormAttachment(groupOutput, 30);
		layoutData.left = new FormAttachment(0, 0);
		buttonRunBlast.setLayoutData(layoutData);

		buttonRunBlast.addSelectionListener(new SelectionAdapter() {
			/*
			 * (non-Javadoc)
			 * @see
			 * org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse
			 * .swt.events.SelectionEvent)
			 */
			@Override
			public void widgetSelected(SelectionEvent e) {
				// validate() has already shown its own warning dialog, so a failed check just
				// returns without running.
				if (!validate())
					return;
				run();
			}
		});

		//see if Process Query exists or not
		PipelineProcessQuery pipelineProcessQuery = PipelineProcessQuery.getInstance();
		// This branch decides what the help group hangs from: below the process-query panel when
		// an instance exists, otherwise directly below the button.
		if (pipelineProcessQuery != null) {
			ProcessQueryComposite processComposite = new ProcessQueryComposite(this, SWT.NONE);
			layoutData = new FormData();
			layoutData.top = new FormAttachment(buttonRunBlast, 20);
			layoutData.left = new FormAttachment(0, 0);
			layoutData.width = preferredWidth;
			processComposite.setLayoutData(layoutData);
			Group groupHelp = createHelpGroup(this, SWT.NONE);
			layoutData = new FormData();
			layoutData.top = new FormAttachment(processComposite, 20);
			layoutData.left = new FormAttachment(0, 0);
			layoutData.width = preferredWidth;
			groupHelp.setLayoutData(layoutData);
		} else {
			Group groupHelp = createHelpGroup(this, SWT.NONE);
			layoutData = new FormData();
			layoutData.top = new FormAttachment(buttonRunBlast, 20);
			layoutData.left = new FormAttachment(0, 0);
			layoutData.width = preferredWidth;
			groupHelp.setLayoutData(layoutData);
		}
	}

	private Group createOptionsGroup(Composite parent, int style) {
		Group group = new Group(parent, SWT.NONE);
		group.setText("Selection terms");
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 10;
		layout.marginWidth = 10;

		return group;
	}

	private Group createOutputGroup(Composite parent, int style) {
		Group group = new Group(parent, SWT.NONE);
		group.setText("Output");
		group.setLayout(new GridLayout(2, false));

		Label labelOutput = new Label(group, SWT.NONE);
		labelOutput.setText("Output folder:");
		// The label column is held to 120 pixels by the widthHint set just below.
		labelOutput.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		((GridData) labelOutput.getLayoutData()).widthHint = 120;
		
		textOutput = new Text(group, SWT.SINGLE | SWT.READ_ONLY | SWT.BORDER);
		textOutput.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// Registers the read-only field as a drop target; each preference falls back to an empty
		// string when it is unset.
		new DropManager(textOutput, 4,
				PreferenceManager.getInstance().get("ssh_host", ""), "21",
				PreferenceManager.getInstance().get("ssh_user", ""),
				PreferenceManager.getInstance().get("ssh_password", ""));
		
		// An empty label fills the first column of the two-column grid, so the hint text below
		// lands in the second column, under the field.
		Label label = new Label(group, SWT.NONE);
		label.setText("");
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		
		label = new Label(group, SWT.WRAP);
		label.setText("Drop here a folder from FTP viewer.");
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		return group;
	}

	private Group createHelpGroup(Composite parent, int style) {
		Group group = new Group(parent, SWT.SHADOW_ETCHED_IN);
		Label textHelp;
		FormData layoutData;

		group.setText("Help");

		FormLayout layout = new FormLayout();
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		group.setLayout(layout);

		layoutData = new FormData();

		StringBuilder sbuilder = new StringBuilder();

		sbuilder.append("This is a tool for creating aminoacid and protein database for BLAST analyses.\r\n\r\n");
		sbuilder.append("Instructions:\r\n\r\n");
		sbuilder.append("\t 1. Select a FASTA sequence file from from FTP view and drag it to its box\r\n");
		sbuilder.append("\t 2. Select an output folder for the generated files from FTP view and drag it to its box\r\n");
		sbuilder.append("\t 3. Type a name for the new database (Optional)\r\n");
		sbuilder.append("\t 4. Select type of database: protein or nucleotide.\r\n");
		sbuilder.append("\t 5. Finally, press 'Compile database'\r\n");

		textHelp = new Label(group, SWT.NONE);
		textHelp.setText(sbuilder.toString());

		layoutData = new FormData();
		// Vertically centres the help text: top sits at 50% of the group height minus half the
		// label's preferred height, e.g. a 120-pixel label gives an offset of -60, putting its
		// middle on the midline.
		layoutData.top = new FormAttachment(50, -textHelp.computeSize(SWT.DEFAULT, SWT.DEFAULT).y / 2);
		layoutData.left = new FormAttachment(0, 10);
		textHelp.setLayoutData(layoutData);

		return group;
	}

	/**
	 * Validates if the input is empty
	 * 
	 * @return
	 */
	private boolean validateInput() {
		// SWT returns -1 from getSelectionIndex when no item is selected, so a list that has items
		// but no chosen database fails too.
		if (listBlastDatabase.getItemCount() == 0 || listBlastDatabase.getSelectionIndex() == -1)
			return false;
		return true;
	}

	private boolean validateOutput() {
		if (textOutput.getText().isEmpty())
			return false;
		return true;
	}

	private boolean validate() {

		// Input is checked before output, so when both are missing only the input warning appears.
		if (!validateInput()) {
			MessageDialog.openWarning(getShell(), "Pipeline", "Input cannot be empty");
			return false;
		}

		if (!validateOutput()) {
			MessageDialog.openWarning(getShell(), "Pipeline", "Output cannot be empty");
			return false;
		}
		return true;
	}

	private void run() {
		try {

			// fork=false runs the runnable on the UI thread and cancelable=true shows a Cancel
			// button; anything the runnable throws arrives wrapped in InvocationTargetException.
			new ProgressMonitorDialog(this.getShell()).run(false, true, new IRunnableWithProgress() {
				@Override
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
	
				}
			});
		} catch (InvocationTargetException e) {
			MessageDialog.openError(this.getShell(), "BLAST", "Error found: " + e.getMessage());
		} catch (InterruptedException e1) {
			// interrupted
		}
	}

	private Group createGroupDatabase(Composite parent, int style) {
		Group group = new Group(parent, style);
		group.setText("Database");
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 10;
		layout.marginHeight = 10;
		group.setLayout(layout);

		/**
		 * Private database list
		 */
		Label labelPrivateDatabase = new Label(group, SWT.SHADOW_ETCHED_IN);
		labelPrivateDatabase.setText("Database folder:");
		labelPrivateDatabase.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		((GridData) labelPrivateDatabase.getLayoutData()).widthHint = 160;
		
		// SWT.SINGLE allows at most one selected item, which matches validateInput's use of a
		// single selection index.
		listBlastDatabase = new List(group, SWT.SINGLE | SWT.BORDER| SWT.H_SCROLL | SWT.V_SCROLL);
		// The heightHint of 80 set next caps the list's visible height, so longer lists scroll.
		listBlastDatabase.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		((GridData) listBlastDatabase.getLayoutData()).heightHint = 80;

		// Same drop setup as the output field, but with 6 rather than 4 as the second argument.
		new DropManager(listBlastDatabase, 6,
				PreferenceManager.getInstance().get("ssh_host", ""), "21",
				PreferenceManager.getInstance().get("ssh_user", ""),
				PreferenceManager.getInstance().get("ssh_password", ""));

		// Spacer in the first column that puts the instructions in the second column, under the
		// list.
		Label label = new Label(group, SWT.NONE);
		label.setText("");
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		label = new Label(group, SWT.WRAP);
		label.setText("Drop here from FTP viewer a folder containing precompiled BLAST databases.\nThen, click over a database name for selecting which one will be used.");
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		return group;
	}

}
