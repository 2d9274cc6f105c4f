/*
 * Builds an SWT panel that configures and launches a BLAST pipeline made of a database-compile
 * job, a BLAST job, an XML-processing job and an optional sequence-extraction job. The three group
 * builders each create a job, add it to one shared Workflow and wrap it in a view; they must run
 * before the constructor adds the parameter mappings, since those read the job fields. The Start
 * button validates the views, removes the jobs this run does not need, then runs the workflow or
 * shows its first error. Afterwards it puts those jobs back so the same Workflow can be started
 * again.
 */
package com.calvetro.pipelines.blastworkflow.views;

import com.calvetro.commons.Activator;
import com.calvetro.commons.model.DropManager;
import com.calvetro.pipelines.blastworkflow.workflowjobs.PipelineBlastExtractSequencesJob;
import com.calvetro.pipelines.blastworkflow.workflowjobs.PipelineBlastJob;
import com.calvetro.pipelines.blastworkflow.workflowjobs.PipelineBlastXMLJob;
import com.calvetro.pipelines.blastworkflow.workflowjobs.PipelineCompileBlastDBJob;
import com.calvetro.pipelinestools.workflow.Workflow;
import com.calvetro.utils.PreferenceManager;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.nebula.widgets.pgroup.PGroup;
import org.eclipse.nebula.widgets.pgroup.PGroupToolItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.events.ExpandEvent;
import org.eclipse.swt.events.ExpandListener;
import org.eclipse.swt.events.SelectionAdapter;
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

public class BlastWorkflowComposite extends Composite {
	
	PGroup group1;
	PGroup group2;
	PGroup group3;
	
	Workflow workflow;
	
	private static Font FONT;
	private static FontData FONT_DATA;
	/**
	 * Set by the CHECK tool item on group3; it decides whether the extraction view is validated
	 * and whether the extraction job stays in the workflow for a run.
	 */
	private boolean useExtractSeqJob = false;
	Text textOutput;
	Text textEmail;
	BlastSeqJobView blastSeqJobView;
	BlastProcessXMLJobView blastProcessXMLJobView;
	BlastExtractSequencesJobView blastExtractSequencesJobView;
	
	
	/**
	 * These job fields are null until the matching group builder runs; each job object is shared
	 * by its view and the workflow.
	 */
	PipelineCompileBlastDBJob pipelineCompileBlastDBJob;
	PipelineBlastJob pipelineBlastJob;
	PipelineBlastXMLJob pipelineBlastXMLJob;
	PipelineBlastExtractSequencesJob pipelineBlastExtractSequencesJob;
	
	
	public BlastWorkflowComposite(Composite parent, int style,int preferredWidth) {
		super(parent, style);
		GridLayout layout = new GridLayout(1,false);
		setLayout(layout);
		
		// INHERIT_DEFAULT makes child widgets draw with their parent's background.
		getShell().setBackgroundMode(SWT.INHERIT_DEFAULT);
		
		// Must exist before the group builders below, because each one calls workflow.addJob.
		workflow=new Workflow();
		
		final Composite thisC = this; 
		
		Group pipelineOption =  PipelineOption(BlastWorkflowComposite.this,SWT.NONE);
		
		GridData gridData = new GridData();
		gridData.horizontalAlignment = GridData.FILL;
		gridData.verticalIndent=10;
		pipelineOption.setLayoutData(gridData);
		
		group1= new PGroup(BlastWorkflowComposite.this, SWT.SMOOTH);
		group1.setText("Blast Sequences");
		group1.setLayout(new GridLayout(1, false));
		
		// Builders run in order, so jobs are appended as compile DB, BLAST, XML, then extraction.
		BlastSeqJobGroup(group1, SWT.NONE);
		gridData = new GridData();
		gridData.horizontalAlignment = GridData.FILL;
		group1.setLayoutData(gridData);
		
		group2= new PGroup(BlastWorkflowComposite.this, SWT.SMOOTH);
		group2.setText("Process Blast Output");
		group2.setLayout(new GridLayout(1, false));
		
		BlastProcessXMLJobGroup(group2, SWT.NONE);
		gridData = new GridData();
		gridData.horizontalAlignment = GridData.FILL;
		group2.setLayoutData(gridData);
		
		
		group3= new PGroup(BlastWorkflowComposite.this, SWT.SMOOTH);
		group3.setText("Optional Extract Sequences for csv reports");
		group3.setLayout(new GridLayout(1, false));
		BlastExtractSeqGroup(group3, SWT.NONE);
		

		
		gridData = new GridData();
		gridData.horizontalAlignment = GridData.FILL;
		
		group3.setLayoutData(gridData);

		// Toggle that enables the optional sequence extraction step
		PGroupToolItem toolItem = new PGroupToolItem(group3, SWT.CHECK);			
		// The initial text and image match the unchecked state, so extraction starts inactive.
		toolItem.setImage(Activator.CANCEL);
		toolItem.setText("Inactive");
		toolItem.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e) {
				useExtractSeqJob = ((PGroupToolItem)e.getSource()).getSelection();
		        if(useExtractSeqJob){
		        	((PGroupToolItem)e.getSource()).setText("Active");
		        	((PGroupToolItem)e.getSource()).setImage(Activator.ACCEPT);
		        }else{
		        	// Deactivating the step also folds its section shut.
		        	group3.setExpanded(false);
		        	((PGroupToolItem)e.getSource()).setText("Inactive");
		        	((PGroupToolItem)e.getSource()).setImage(Activator.CANCEL);
		        }
			}
		});

		this.layout(true);
		group1.setExpanded(true);
		group2.setExpanded(true);
		// Starts collapsed to match the inactive toggle.
		group3.setExpanded(false);


		Button startButton = new Button(BlastWorkflowComposite.this, SWT.PUSH);
		startButton.setText("Start Pipeline");
		
		final Composite parentcopy = parent;
		ExpandListener exListener=new ExpandListener(){
			@Override
			public void itemExpanded(ExpandEvent e) {
				// While extraction is inactive, group3 cannot stay open: any expand of it is
				// undone at once.
				if(e.getSource()==group3 && !useExtractSeqJob){
					group3.setExpanded(false);
				}
				
				// computeSize(-1, -1) uses SWT.DEFAULT on both axes, so the panel is resized to
				// its preferred size for the new expanded or collapsed content.
				thisC.setSize(thisC.computeSize(-1, -1));
				thisC.layout(true);
				
				// A CTabFolder parent is resized too, so it does not keep the old size.
				if(parentcopy instanceof CTabFolder){
					parentcopy.setSize(parentcopy.computeSize(-1, -1));
				}
			}
			@Override
			public void itemCollapsed(ExpandEvent e) {
				thisC.setSize(thisC.computeSize(-1, -1));
				thisC.layout(true);
				
				if(parentcopy instanceof CTabFolder){
					parentcopy.setSize(parentcopy.computeSize(-1, -1));
				}
			}
			};
			group1.addExpandListener(exListener);
			group2.addExpandListener(exListener);
			group3.addExpandListener(exListener);
			
			// Mapping keys have the form "jobDescID:param" and link an output of one job to an
			// input of the next. Here the compile job's outputDBName feeds the BLAST job's
			// database, and the BLAST finalResFolder feeds the XML job's inputFolder.
			workflow.addMapping(pipelineCompileBlastDBJob.getJobDescID()+":"+"outputDBName", pipelineBlastJob.getJobDescID()+":"+"database");
			workflow.addMapping(pipelineBlastJob.getJobDescID()+":"+"finalResFolder", pipelineBlastXMLJob.getJobDescID()+":"+"inputFolder");
			
			
			startButton.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Email and result folder are read at click time, so edits made after construction
				// are used.
				workflow.setEmail(textEmail.getText());
				workflow.setResultFolder(textOutput.getText());
				boolean isNewDB=false;
				isNewDB=blastSeqJobView.isNewDB();
				// With extraction off, the extraction view is not checked, so leaving it blank
				// does not block the run.
				if(blastSeqJobView.isValid() && blastProcessXMLJobView.isValid()
						&& (!useExtractSeqJob || blastExtractSequencesJobView.isValid())){
					PipelineBlastJob blastSeqJob=blastSeqJobView.getJob();
					PipelineBlastXMLJob blastProcessXMLJob=blastProcessXMLJobView.getJob();
					
					if (useExtractSeqJob){
						PipelineBlastExtractSequencesJob extractSeqJob=blastExtractSequencesJobView.getJob();
						// The XML job's outputFile becomes the extraction job's INPUT_CSV_FILE.
						// This mapping is added on every run with extraction active.
						workflow.addMapping(pipelineBlastXMLJob.getJobDescID()+":"+"outputFile", 
											pipelineBlastExtractSequencesJob.getJobDescID()+":"+"INPUT_CSV_FILE");
					}else{
						// The job is removed for this run only and is appended again after the
						// run.
						workflow.removeJob(pipelineBlastExtractSequencesJob);
					}
					
					// When the view reports an existing database, the compile step is dropped for
					// this run.
					if (!isNewDB){
						workflow.removeJob(pipelineCompileBlastDBJob);
					}
					
					if (workflow.isValid()){
						workflow.RunWorkflow();
					}else{	
						// Only the first error message from the workflow is shown.
						MessageDialog.openWarning(BlastWorkflowComposite.this.getShell(), "BLAST Workflow", workflow.getFirstErrorMsg());
					}
					
					// Restore the jobs removed above so the workflow can be run again
					if (!isNewDB){
						// Index 0 puts the compile job back ahead of the BLAST job, and its
						// mapping is added again with it.
						workflow.addJob(pipelineCompileBlastDBJob, 0);
						workflow.addMapping(pipelineCompileBlastDBJob.getJobDescID()+":"+"outputDBName", pipelineBlastJob.getJobDescID()+":"+"database");
					}
					
					
					if (!useExtractSeqJob){
						// Appended at the end, which puts it back after the XML job.
						workflow.addJob(pipelineBlastExtractSequencesJob);
					}
				}
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
	}
	
	/**
	 * Besides returning the group, this assigns the textOutput and textEmail fields that the Start
	 * handler reads.
	 */
	private Group PipelineOption(Composite parent,int style){
		
		Group pipelineOption=new Group(parent, style);
		pipelineOption.setText("Pipeline Options:");
		pipelineOption.setLayout(new FormLayout());
		
		Label labelOutput = new Label(pipelineOption, SWT.NONE);
		labelOutput.setText("Drop here output FTP folder:");
		FormData layoutData = new FormData();
		layoutData.top=new FormAttachment(0,10);
		layoutData.left=new FormAttachment(0,10);
		labelOutput.setLayoutData(layoutData);

		//---------------------Result Output Folder-----------------
		textOutput = new Text(pipelineOption, SWT.SINGLE| SWT.READ_ONLY| SWT.BORDER);
		layoutData = new FormData();
		// Each widget is attached below the one before it and left-aligned with it, so the
		// controls stack in one column.
		layoutData.top=new FormAttachment(labelOutput,0);
		layoutData.left=new FormAttachment(labelOutput,0,SWT.LEFT);
		layoutData.width=300;
		textOutput.setLayoutData(layoutData);

		//--------------------Enter Email Label
		Label labelEmail = new Label(pipelineOption, SWT.NONE);
		labelEmail.setText("Enter your email address to receive a notification when job is finished:");
		layoutData = new FormData();
		layoutData.top=new FormAttachment(textOutput,10);
		layoutData.left=new FormAttachment(textOutput,0,SWT.LEFT);
		labelEmail.setLayoutData(layoutData);

		//---------------------Text Email-----------------//
		textEmail = new Text(pipelineOption, SWT.SINGLE| SWT.BORDER);
		// Prefilled from the stored "email" preference.
		textEmail.setText(getDefaultEmail());
		
		layoutData = new FormData();
		layoutData.top=new FormAttachment(labelEmail,4);
		layoutData.left=new FormAttachment(labelEmail,0,SWT.LEFT);
		layoutData.width=300;
		textEmail.setLayoutData(layoutData);
		
		// Attaches a DND.DROP_LINK drop target to the read-only output field, so the folder is
		// filled by dropping. It uses port "21" and the host, user and password stored in
		// preferences, with "" when a preference is unset.
		DropManager dropManager = new DropManager(textOutput, DND.DROP_LINK, PreferenceManager.getInstance().get("ssh_host", ""), 
					"21", PreferenceManager.getInstance().get("ssh_user", ""), PreferenceManager.getInstance().get("ssh_password", ""));
		
		return pipelineOption;
	
	}

	private String getDefaultEmail() {
		String email = PreferenceManager.getInstance().get("email", "");
		// Guards against a null preference, so setText always gets a string.
		if(email == null) return "";
		return email;
	}


	/**
	 * Both jobs go to BlastSeqJobView, which later answers isNewDB() and builds the BLAST job on
	 * start.
	 */
	Composite BlastSeqJobGroup(Composite parent,int style) {
		pipelineCompileBlastDBJob = new PipelineCompileBlastDBJob();
		workflow.addJob(pipelineCompileBlastDBJob);
		pipelineBlastJob = new PipelineBlastJob();
		workflow.addJob(pipelineBlastJob);
		blastSeqJobView = new BlastSeqJobView(parent, style, pipelineBlastJob, pipelineCompileBlastDBJob);
			
		return blastSeqJobView;
	}
	

	/**
	 * Appends the XML-processing job and wraps it in its view.
	 */
	Composite BlastProcessXMLJobGroup(Composite parent,int style) {
		pipelineBlastXMLJob = new PipelineBlastXMLJob();
		workflow.addJob(pipelineBlastXMLJob);
		blastProcessXMLJobView = new BlastProcessXMLJobView(parent, style, pipelineBlastXMLJob);
		return blastProcessXMLJobView;
	}
	
	/**
	 * The extraction job is always added here and is only removed per run when the toggle is off.
	 */
	Composite BlastExtractSeqGroup(Composite parent,int style) {
		pipelineBlastExtractSequencesJob = new PipelineBlastExtractSequencesJob();
		workflow.addJob(pipelineBlastExtractSequencesJob);
		blastExtractSequencesJobView = new BlastExtractSequencesJobView(parent, style, pipelineBlastExtractSequencesJob);
		return blastExtractSequencesJobView;
	}

}
