/*
 * Builds a form for trimming FASTQ files against blat CSV output, with two input lists, an output
 * folder field and a scrollable set of tool options. The constructor stacks the help, input,
 * output and options groups, a RUN button and a process query panel. createOptionsGroup fills
 * listPreprocessingOptions through parseOptions before handing it to the options composite. RUN
 * validates the lists and the folder, builds one command line per FASTQ file from the cached
 * widgets, passes the text to PipelineExecutor and then shows an information dialog.
 */
package com.calvetro.preprocessing.views.processing;

import com.calvetro.commons.model.DropManager;
import com.calvetro.pipelinestools.utils.PipelineExecutor;
import com.calvetro.pipelinestools.utils.PipelineUtils;
import com.calvetro.pipelinestools.utils.ProcessQueryComposite;
import com.calvetro.preprocessing.PreprocessingOption;
import com.calvetro.preprocessing.PreprocessingUtils;
import com.calvetro.preprocessing.views.PreprocessingInputComposite;
import com.calvetro.preprocessing.views.PreprocessingOptionsScrolledComposite;
import com.calvetro.utils.Constants;
import com.calvetro.utils.PreferenceManager;

import java.util.ArrayList;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * GUI composite to build and launch the FastQCsvTrimmer job.
 */
public class FastqCsvTrimmerComposite extends Composite{

	/**
	 * Both lists are filled by the PreprocessingInputComposite widgets made in createInputGroup;
	 * when more than one CSV is given, item i of each list belongs to the same job.
	 */
	private List listInputFastq;
	private List listInputCsv;
	/**
	 * Read-only output folder field; a DropManager is attached to it in createOutputGroup.
	 */
	private Text textOutput;

	/**
	 * TITLE: Pipeline module title.
	 */
	private final String TITLE = "FastqCSVTrimmer";
	
	/**
	 * HELP: Help message to be shown on top of the module GUI.
	 */
	private final String HELP = "FastqCSVTrimmer: trims sequences files in " +
			"FASTQ format using blat CSV format output based on its start and end positions.";


	/**
	 * listPreprocessingOptions: Fastq Options.
	 */
	private java.util.List<PreprocessingOption> listPreprocessingOptions;
	/**
	 * Options widget built from listPreprocessingOptions; buildCommand appends its
	 * getDefinedOptions text to every command line.
	 */
	private PreprocessingOptionsScrolledComposite compositeOptions;
	
	
	/**
	 * Main class to launch local tests.
	 * @param args
	 */
	public static void main(String args[]){

		// Standalone harness with a 500 pixel width that runs the SWT event loop until the shell
		// closes.
		Display display = new Display ();
		Shell shell = new Shell (display);

		FastqCsvTrimmerComposite composite = 
				new FastqCsvTrimmerComposite(shell, SWT.NONE, 500);

		composite.pack();
		shell.pack();

		shell.open ();
		while (!shell.isDisposed ()) {
			if (!display.readAndDispatch ()) display.sleep ();
		}
		display.dispose ();

	}

	/**
	 * Constructor.
	 * @param parent: Parent composite.
	 * @param style: Shown style.
	 */
	public FastqCsvTrimmerComposite(Composite parent, 
			int style,
			int preferrredWidth){
		super(parent,style);

		// Layout
		FormLayout layout = new FormLayout ();
		layout.marginHeight = 10;
		layout.marginWidth = 20;
		this.setLayout(layout);

		// Help group
		Composite helpGroup = 
				PreprocessingUtils.createHelpGroup(this,HELP, null);

		FormData layoutData = new FormData ();
		layoutData.top = new FormAttachment(0,0);
		layoutData.left = new FormAttachment(0,0);
		layoutData.width = preferrredWidth;
		helpGroup.setLayoutData(layoutData);

		// Input group
		Group groupConfig = createInputGroup(this);

		layoutData = new FormData ();
		layoutData.top = new FormAttachment(helpGroup,20);
		layoutData.left = new FormAttachment(0,0);
		layoutData.width = preferrredWidth;
		groupConfig.setLayoutData(layoutData);		
		
		
		// Output group
		Group outputGroup = createOutputGroup(this);

		layoutData = new FormData ();
		layoutData.top = new FormAttachment(groupConfig,20);
		layoutData.left = new FormAttachment(0,0);
		layoutData.width = preferrredWidth;
		outputGroup.setLayoutData(layoutData);

		// Options
		Group optionsGroup = createOptionsGroup(this,preferrredWidth);

		// The options group gets no width of its own; its inner scrolled composite gets a width
		// hint instead.
		layoutData = new FormData ();
		layoutData.top = new FormAttachment(outputGroup,20);
		layoutData.left = new FormAttachment(0,0);		
		optionsGroup.setLayoutData(layoutData);

		// Go button
		Button buttonRun = new Button(this, SWT.PUSH);
		buttonRun.setText("RUN");

		layoutData = new FormData ();
		layoutData.top = new FormAttachment(optionsGroup,20);
		// The left edge sits at 50% of the composite width, so the button starts at the middle.
		layoutData.left = new FormAttachment(50,0);
		buttonRun.setLayoutData(layoutData);

		// Listener
		buttonRun.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				run();
			}
		});


		ProcessQueryComposite processQueryComposite = 
				new ProcessQueryComposite(this,SWT.NONE);

		layoutData = new FormData ();
		layoutData.top = new FormAttachment(buttonRun,40);
		layoutData.left = new FormAttachment(0,0);
		layoutData.width = preferrredWidth;
		processQueryComposite.setLayoutData(layoutData);

	}

	/**
	 * Create the options group.
	 * @param parent
	 * @param preferredWidth 
	 * @return
	 */
	private Group createOptionsGroup(Composite parent, int preferredWidth){

		// Must run before the options composite is created, because that composite receives the
		// list built here.
		parseOptions();

		Group composite = new Group(parent, SWT.NONE);
		composite.setText("Options");

		// Four columns are declared but only one child is added, so the scrolled composite
		// occupies the first cell.
		GridLayout gridLayout = new GridLayout(4, false);
		gridLayout.marginHeight = 10;
		gridLayout.marginWidth = 20;
		composite.setLayout(gridLayout);


		compositeOptions = 
				new PreprocessingOptionsScrolledComposite(composite, 
						SWT.NONE,
						this.listPreprocessingOptions,
						preferredWidth);

		// The width hint set below is the preferred width minus 60: with the 500 used by main, the
		// options area is 440 pixels wide, leaving room for the group's 20 pixel side margins.
		compositeOptions.setLayoutData(new GridData(
				SWT.BEGINNING,
				SWT.BEGINNING, 
				false, 
				false, 
				1, 
				1));

		((GridData)compositeOptions.
				getLayoutData()).widthHint 
				= preferredWidth-60;

		return composite;
		
	}
	
	/**
	 * createOutputGroup
	 * @param parent
	 * @return
	 */
	private Group createOutputGroup(Composite parent){
		Group composite = new Group(parent, SWT.NONE);
		composite.setText("Output");

		FormLayout layout = new FormLayout ();
		layout.marginHeight = 10;
		layout.marginWidth = 20;
		composite.setLayout(layout);

		Label label;
		FormData layoutData;

		label = new Label(composite,SWT.NONE);
		label.setText("Destination folder: ");

		layoutData = new FormData ();
		layoutData.top = new FormAttachment(0,0);
		layoutData.left = new FormAttachment(0,0);
		label.setLayoutData(layoutData);	

		// READ_ONLY means the path cannot be typed; the DropManager created below targets this
		// field.
		this.textOutput = new Text(composite,SWT.SINGLE |
				SWT.READ_ONLY |
				SWT.BORDER);

		layoutData = new FormData ();
		layoutData.top = new FormAttachment(label,0,SWT.CENTER);
		layoutData.left = new FormAttachment(label,10);
		layoutData.right = new FormAttachment(100,0);
		this.textOutput.setLayoutData(layoutData);

		// Drop target on the output field, created with copy and target-move operations and with
		// the ssh host, user and password read from PreferenceManager, each an empty string when
		// unset.
		new DropManager(this.textOutput,
				DND.DROP_COPY | DND.DROP_TARGET_MOVE,
				PreferenceManager.getInstance().get(
						"ssh_host", ""),
						"21",
						PreferenceManager.getInstance().get(
								"ssh_user",
								""),
								PreferenceManager.getInstance().get(
										"ssh_password",
										""));		

		return composite;
	}	

	/**
	 * creates the FASTQ and CSV inputs group. 
	 * @return the created group
	 */
	private Group createInputGroup(Composite parent){

		Group composite = new Group(parent, SWT.NONE);
		composite.setText("Input");

		GridLayout layout = new GridLayout();
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		composite.setLayout(layout);

		// Fastq Input Composite
		PreprocessingInputComposite inputFastaComposite = 
				new PreprocessingInputComposite(composite,
						SWT.NONE,
						"FASTQ:");

		inputFastaComposite.setLayoutData(
				new GridData(SWT.FILL, 
						SWT.CENTER, 
						true, 
						false));

		// Cached because validateInput and buildCommand read the lists directly.
		this.listInputFastq = 
				inputFastaComposite.getListControl();

		PreprocessingInputComposite inputQualComposite = 
				new PreprocessingInputComposite(composite,
						SWT.NONE,
						"CSV (blat):");

		inputQualComposite.setLayoutData(
				new GridData(SWT.FILL, 
						SWT.CENTER, 
						true, 
						false));

		this.listInputCsv = 
				inputQualComposite.getListControl();

		return composite;
	}

	private void run(){

		if (!validate()){return;}

		// Build command and launch
		String command = buildCommand();
		
		// The hidden command file path sits inside the sanitized output folder, the same folder
		// given as -output in buildCommand.
		PipelineExecutor.runCommandWithHTTP(command, 
				"", "",
				PipelineUtils.sanitizeFilePath(this.textOutput.getText())
				+"/.fastqcsvtrimmer_command");

		MessageDialog.openInformation(
				this.getShell(), 
				TITLE, 
				"Command launched successfully.");

	}	

	/**
	 * validate.
	 * @return
	 */
	private boolean validate(){
		if (!validateInput()){return false;}
		if (!validateOutput()){return false;}
		return true;
	}


	/**
	 * validateOutput.
	 * @return
	 */
	private boolean validateOutput(){
	
		return PreprocessingUtils.validateOutputFolder(
				this.textOutput.getText(), 
				this.getShell(),
				TITLE);

	}


	/**
	 * validateInput.
	 * @return
	 */
	private boolean validateInput(){

		// Checking input files
		if (this.listInputFastq.getItemCount()==0){
			MessageDialog.openError(
					this.getShell(), 
					TITLE, 
					"Invalid input FASTQ files");

			return false;
		}
	
		// Both lists must be non-empty; each failed check shows its own error dialog and returns
		// false, stopping at the first problem.
		if (this.listInputCsv.getItemCount()==0){
			MessageDialog.openError(
					this.getShell(), 
					TITLE, 
					"Invalid input CSV files");

			return false;
		}
	
		
		// A single CSV is allowed with any number of FASTQ files and is shared by them; with two
		// or more CSV files the counts must match, so 3 FASTQ with 2 CSV is rejected and 3 with 3
		// passes.
		if ((this.listInputCsv.getItemCount()>1) && 
			(this.listInputCsv.getItemCount()!=this.listInputFastq.getItemCount())){
			MessageDialog.openError(
					this.getShell(), 
					TITLE, 
					"Non matching number of FASTQ and CSV files.");

			return false;
		}

		return true;
	}

	/**
	 * Parses the options available.
	 */
	private void parseOptions() {

		// The list is created only when null, so a second call would append the ten options again;
		// the constructor calls this once, through createOptionsGroup.
		if (this.listPreprocessingOptions==null){
			this.listPreprocessingOptions = 
					new ArrayList<PreprocessingOption>();
		}

		try {
			
			// Each entry gives the flag name, help text, a type code and a default; optional
			// values use an empty default.
			this.listPreprocessingOptions.add(
					new PreprocessingOption("-extension",
					"EXTENSION:  CSV file extension. Default is 'psl'.",
					1,
					"psl"));

			this.listPreprocessingOptions.add(
					new PreprocessingOption("-match",
					"MATCH: CSV match column. Default 1.",
					0,
					"1"));
			
			this.listPreprocessingOptions.add(
					new PreprocessingOption("-min_match",
					"MIN_MATCH: Minimum match cutoff value. Optional.",
					0,
					""));			

			this.listPreprocessingOptions.add(
					new PreprocessingOption("-max_match",
					"MAX_MATCH:  Maximum match cutoff value. Optional.",
					0,
					""));		
			
			this.listPreprocessingOptions.add(
					new PreprocessingOption("-name",
					"NAME: CSV name column index. Default 10.",
					0,
					"10"));
			
			this.listPreprocessingOptions.add(
					new PreprocessingOption("-start",
					"START: CSV start column index. Default 12.",
					0,
					"12"));

			this.listPreprocessingOptions.add(
					new PreprocessingOption("-end",
					"END: CSV end column index. Default 13.",
					0,
					"13"));		
			
			// The separator's default string lists its allowed choices, separated by pipes.
			this.listPreprocessingOptions.add(
					new PreprocessingOption("-separator",
					"SEPARATOR: TAB, SPACE, SEMICOLON, COLON. Default TAB.",
					4,
					"TAB|SPACE|SEMICOLON|COLON"));

			this.listPreprocessingOptions.add(
					new PreprocessingOption("-notrim",
					"NOTRIM: Do not trim sequences. Optional.",
					2,
					""));			
			
			this.listPreprocessingOptions.add(
					new PreprocessingOption("-divide",
					"DIVIDE: Create divided outputs for matching and non-matching sequences.",
					2,
					""));			
			
		} catch (PreprocessingOption.PreprocessingOptionInvalidTypeException e1) {
			// A rejected option ends the sequence: entries added before it stay in the list, later
			// ones are skipped, and a warning is shown.
			MessageDialog.openWarning(
					this.getShell(), 
					TITLE, 
					"Error parsing option: "+e1.getMessage());

		} 		
	}

	/**
	 * Builds the command line execution.
	 */
	private String buildCommand(){

		StringBuilder command = new StringBuilder();
		
		// Each FASTQ file yields one complete command ending in ;\n, so the lines run one after
		// another.
		for (int i=0; i<this.listInputFastq.getItemCount(); i++){

			// Each line is built in this order: tool, -fastq, -csv, the defined options, then
			// -output with the sanitized folder.
			command.append(Constants.PIPELINE_FASTQ_CSV_TRIMMER);

			// FASTQ input
			command.append(
					" -fastq "+
							PipelineUtils.sanitizeFilePath(this.listInputFastq.getItem(i)));

			// Csv input: a single CSV is shared by all FASTQ files
			if (this.listInputCsv.getItemCount()==1){
				// With one CSV, every FASTQ reuses item 0: a.fq and b.fq with c.psl give two
				// commands that both use -csv c.psl. Otherwise index i relies on validateInput
				// having matched the counts.
				command.append(
						" -csv "+
								PipelineUtils.sanitizeFilePath(this.listInputCsv.getItem(0)));
			} else {
				command.append(
						" -csv "+
								PipelineUtils.sanitizeFilePath(this.listInputCsv.getItem(i)));				
			}

			// Options
			command.append(
					" "+
							compositeOptions.getDefinedOptions());			

			// Output
			command.append(
					" -output "+
							PipelineUtils.sanitizeFilePath(this.textOutput.getText()));	
			
			command.append(";\n");

		}

		return command.toString();
	}

}
