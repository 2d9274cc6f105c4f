/*
 * Builds the vertical pipeline page: an options box with an FTP output-folder drop target and a
 * notification email field, then three collapsible sections and a start button. The analysis and
 * result-processing sections each host their own job view, while the database section gets no
 * content here. When any section expands or collapses, this composite is resized to its preferred
 * size, and so is its parent when that parent is a CTabFolder, so the page grows and shrinks with
 * its sections. Pressing start copies the email and output-folder texts into the Workflow created
 * in the constructor.
 */
package com.calvetro.pipelinetools.hmmworkflow.views;

import com.calvetro.commons.model.DropManager;
import com.calvetro.pipelinestools.workflow.Workflow;
import com.calvetro.utils.PreferenceManager;

import org.eclipse.nebula.widgets.pgroup.PGroup;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.events.ExpandEvent;
import org.eclipse.swt.events.ExpandListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class HMMWorkflowComposite extends Composite {

	PGroup group1;

	PGroup group2;

	PGroup group3;

	Workflow workflow;

	private static Font FONT;
	private static FontData FONT_DATA;

	private boolean useExtractSeqJob = false;

	/**
	 * Assigned by PipelineOption, which the constructor calls before the start listener exists, so
	 * the listener always finds it set.
	 */
	Text textOutput;

	Text textEmail;

	public HMMWorkflowComposite(Composite parent,
			int style) {
		super(parent,
				style);
		GridLayout layout = new GridLayout(1,
				false);

		setLayout(layout);

		// INHERIT_DEFAULT makes child controls paint with their parent's background unless they
		// set their own.
		getShell().setBackgroundMode(SWT.INHERIT_DEFAULT);

		workflow = new Workflow();

		// Anonymous listeners below need the composite itself, and inside them `this` would mean
		// the listener.
		final Composite thisC = this;

		// Must run before the start listener is attached, because it creates textOutput and
		// textEmail, which that listener reads.
		Group pipelineOption = PipelineOption(this,
				0);

		GridData gridData = new GridData();
		gridData.horizontalAlignment = SWT.FILL;
		gridData.verticalIndent = 10;
		pipelineOption.setLayoutData(gridData);

		group1 = new PGroup(this,
				SWT.SMOOTH);

		group1.setText("Create HMM Database");

		GridLayout gridLayout = new GridLayout(1,
				false);

		group1.setLayout(gridLayout);

		gridData = new GridData();
		gridData.horizontalAlignment = SWT.FILL;
		group1.setLayoutData(gridData);


		group2 = new PGroup(this,
				SWT.SMOOTH);

		group2.setText("HMM Analysis");

		gridLayout = new GridLayout(1,
				false);

		group2.setLayout(gridLayout);

		new HMMAnalysisJobView(group2,
				style);

		gridData = new GridData();
		gridData.horizontalAlignment = SWT.FILL;
		group2.setLayoutData(gridData);

		group3 = new PGroup(this,
				SWT.SMOOTH);

		group3.setText("Process HMM result");

		gridLayout = new GridLayout(1,
				false);

		group3.setLayout(gridLayout);

		new HmmProcessJobView(group3,
				style);

		gridData = new GridData();
		gridData.horizontalAlignment = SWT.FILL;
		group3.setLayoutData(gridData);

		// Children are laid out once, and then all three sections start collapsed.
		layout(true);

		group1.setExpanded(false);
		group2.setExpanded(false);
		group3.setExpanded(false);


        Button startButton = new Button(this, SWT.PUSH);
        startButton.setText("Start Pipeline");



		// Final copy so the anonymous expand listener can reach the parent.
		final Composite parentcopy = parent;

		ExpandListener exListener = new ExpandListener() {

			@Override
			public void itemExpanded(ExpandEvent e) {
				// -1 is SWT.DEFAULT for both dimensions, so computeSize returns the preferred size
				// for the sections' current expanded state.
				thisC.setSize(thisC.computeSize(-1,
						-1));
				thisC.layout(true);

				// Only a CTabFolder parent is resized; any other parent keeps its size.
				if (parentcopy instanceof CTabFolder) {
					parentcopy.setSize(parentcopy.computeSize(-1,
							-1));
				}

			}

			@Override
			public void itemCollapsed(ExpandEvent e) {

				thisC.setSize(thisC.computeSize(-1,
						-1));
				thisC.layout(true);
				if (parentcopy instanceof CTabFolder) {
					parentcopy.setSize(parentcopy.computeSize(-1,
							-1));
				}
			}
		};
		group1.addExpandListener(exListener);
		group2.addExpandListener(exListener);
		group3.addExpandListener(exListener);

		// Only a normal selection acts; default selection does nothing.
		startButton.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {

				// Values are read at press time and passed as typed, including empty strings.
				workflow.setEmail(textEmail.getText());
				workflow.setResultFolder(textOutput.getText());

			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {

			}
		});

	}

	/**
	 * Controls form a FormLayout chain: the first label sits 10 pixels from the top-left, and each
	 * later control attaches below the previous one with its left edge aligned to it.
	 */
	private Group PipelineOption(Composite parent,
			int style) {

		Group pipelineOption = new Group(parent, style);
		pipelineOption.setText("Pipeline Options:");
		pipelineOption.setLayout(new FormLayout());

		final Label labelOutput = new Label(pipelineOption,
				SWT.NONE);
		labelOutput.setText("Drop here output FTP folder:");
		FormData layoutData = new FormData();
		layoutData.top = new FormAttachment(0,
				10);
		layoutData.left = new FormAttachment(0,
				10);
		labelOutput.setLayoutData(layoutData);

		textOutput = new Text(pipelineOption,
				SWT.BORDER | SWT.READ_ONLY | SWT.SINGLE);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(labelOutput,
				0);
		layoutData.left = new FormAttachment(labelOutput,
				0,
				SWT.LEFT);
		layoutData.width = 300;
		textOutput.setLayoutData(layoutData);

		final Label labelEmail = new Label(pipelineOption,
				SWT.NONE);
		labelEmail.setText("Enter your email address to receive a notification when job is finished:");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(textOutput,
				10);
		layoutData.left = new FormAttachment(textOutput,
				0,
				SWT.LEFT);
		labelEmail.setLayoutData(layoutData);

		textEmail = new Text(pipelineOption,
				SWT.BORDER | SWT.SINGLE);
		// Prefilled from the stored preference so the user need not retype it.
		textEmail.setText(getDefaultEmail());
		layoutData = new FormData();
		layoutData.top = new FormAttachment(labelEmail,
				4);
		layoutData.left = new FormAttachment(labelEmail,
				0,
				SWT.LEFT);
		layoutData.width = 300;
		textEmail.setLayoutData(layoutData);


		// Makes textOutput a link-drop target, using the stored host, user and password
		// preferences (empty when unset) and the fixed port "21".
		@SuppressWarnings("unused")
		DropManager dropManager = new DropManager(textOutput,
				DND.DROP_LINK,
				PreferenceManager.getInstance()
						.get("ssh_host",
								""),
				"21",
				PreferenceManager.getInstance()
						.get("ssh_user",
								""),
				PreferenceManager.getInstance()
						.get("ssh_password",
								""));

		return pipelineOption;
	}

	/**
	 * Returns the "email" preference, or "" when the lookup yields null, so setText never receives
	 * null.
	 */
	private String getDefaultEmail() {
		String email = PreferenceManager.getInstance()
				.get("email",
						"");
		if (email == null) {
			return "";
		}
		return email;
	}
}
