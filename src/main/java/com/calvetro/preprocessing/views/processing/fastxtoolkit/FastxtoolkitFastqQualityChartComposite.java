/*
 * Builds an SWT panel that collects FASTQ input paths, an output folder and an optional title
 * flag, then on RUN writes and runs a bash script that draws a quality box-plot image for each
 * file. Construction stacks the help, input, output and options groups, a run button, a process
 * query panel and a citation label with a FormLayout, and stores the input list, the output text
 * and the options composite in fields along the way. run checks those fields, and then
 * buildCommand, running inside a progress dialog on the UI thread, turns them into a script for
 * PipelineExecutor. The fields are filled only by the constructor, so it must finish before any
 * run.
 */
package com.calvetro.preprocessing.views.processing.fastxtoolkit;

import com.calvetro.pipelinestools.utils.PipelineExecutor;
import com.calvetro.pipelinestools.utils.PipelineUtils;
import com.calvetro.pipelinestools.utils.ProcessQueryComposite;
import com.calvetro.preprocessing.PreprocessingOption;
import com.calvetro.preprocessing.PreprocessingUtils;
import com.calvetro.preprocessing.views.PreprocessingInputComposite;
import com.calvetro.preprocessing.views.PreprocessingOptionsScrolledComposite;
import com.calvetro.preprocessing.views.PreprocessingOutputComposite;
import com.calvetro.utils.Constants;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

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
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class FastxtoolkitFastqQualityChartComposite extends Composite
{
	// controls
	private Text textOutput;
	
	// 
	private final String TITLE = "FASTXTOOLKIT: FASTQ Quality Chart";
	/**
	 * HELP and LINK go to PreprocessingUtils.createHelpGroup at construction; TITLE is the title
	 * of each dialog this panel opens.
	 */
	private final String HELP = "FASTQ Quality Chart: Solexa-Quality BoxPlot plotter.\nGenerates a solexa quality score box-plot graph.";
	private final String LINK = "Online docs: <a href=\"http://hannonlab.cshl.edu/fastx_toolkit/commandline.html#fastq_quality_boxplot_usage\">http://hannonlab.cshl.edu/fastx_toolkit/commandline.html#fastq_quality_boxplot_usage</a>";
	
	// preprocessing options
	private List<PreprocessingOption> listPreprocessingOptions;
	/**
	 * Created in createOptionsGroup; buildCommand reads the chosen flags from it as text.
	 */
	private PreprocessingOptionsScrolledComposite compositeOptions;
	
	// preferred width
	private int preferredWidth;
	
	// fastq list
	private org.eclipse.swt.widgets.List listInputComposite;
	
	/**
	 * Launch the application.
	 * @param args
	 */
	public static void main(String[] args) 
	{
		// Preview entry point: places the panel in a fresh shell at width 500 and dispatches
		// events until the shell is closed.
		Display display = new Display();
		Shell shell = new Shell(display);
		FastxtoolkitFastqQualityChartComposite composite = new FastxtoolkitFastqQualityChartComposite(shell, SWT.NONE, 500);
		composite.pack();
		shell.pack();
		shell.open();
		while(!shell.isDisposed())
			if(!display.readAndDispatch())
				display.sleep();
		display.dispose();
	}
	
	/**
	 * Create the composite.
	 * @param parent
	 * @param style
	 */
	public FastxtoolkitFastqQualityChartComposite(Composite parent, int style, int preferredWidth) 
	{
		super(parent, style);
		// Saved first because createOptionsGroup needs it when it builds the scrolled options
		// composite.
		this.preferredWidth = preferredWidth;
		
		// Children are chained vertically through FormAttachment offsets: 20 pixels between groups
		// and 40 around the process query panel.
		FormLayout layout = new FormLayout();
		layout.marginHeight = 10;
		layout.marginWidth = 20;
		this.setLayout(layout);
		
		Composite helpGroup = PreprocessingUtils.createHelpGroup(this, HELP, LINK);
		FormData layoutData = new FormData();
		layoutData.top = new FormAttachment(0, 0);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.width = preferredWidth;
		helpGroup.setLayoutData(layoutData);
		
		// The group builders must run in this order because they assign listInputComposite and
		// textOutput and fill the option list that run and buildCommand later read.
		Group groupConfig = createInputGroup(this);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(helpGroup, 20);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.width = preferredWidth;
		groupConfig.setLayoutData(layoutData);
		
		Group outputGroup = createOutputGroup(this);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(groupConfig, 20);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.width = preferredWidth;
		outputGroup.setLayoutData(layoutData);
		
		Group optionsGroup = createOptionsGroup(this);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(outputGroup, 20);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.width = preferredWidth;
		optionsGroup.setLayoutData(layoutData);
		
		Button buttonRun = new Button(this, SWT.PUSH);
		buttonRun.setText("RUN");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(optionsGroup, 20);
		// A 50 percent attachment sets the button's left edge at mid-width.
		layoutData.left = new FormAttachment(50, 0);
		buttonRun.setLayoutData(layoutData);
		buttonRun.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				run();
			}
		});

		// Placed below the button; no field keeps it, so nothing else in this class reaches it.
		ProcessQueryComposite processQueryComposite = new ProcessQueryComposite(this, SWT.NONE);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(buttonRun, 40);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.width = preferredWidth;
		processQueryComposite.setLayoutData(layoutData);
		
		Label labelCiting = new Label(this, SWT.WRAP);
		labelCiting.setText("Cite FastxToolkit:\nPearson WR, Wood T, Zhang Z, Miller W: Comparison of DNA sequences with protein sequences. Genomics. 1997, 46 (1): 24-36. 10.1006/geno.1997.4995.");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(processQueryComposite, 40);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.width = preferredWidth;
		labelCiting.setLayoutData(layoutData);
	}

	/**
	 * Create input group.
	 * @param parent
	 * @return the group.
	 */
	private Group createInputGroup(Composite parent)
	{
		// main composite
		Group group = new Group(parent, SWT.NONE);
		group.setText("Input");
		group.setLayout(new GridLayout(1, false));
		//
		Label label;
		label = new Label(group, SWT.WRAP);
		label.setText("Drag and drop here input FASTQ files.");
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		// An empty label whose only job is a 10-pixel vertical gap above the file list.
		label = new Label(group, SWT.NONE);
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		((GridData) label.getLayoutData()).verticalIndent = 10;
		// Only the inner list widget is kept, in listInputComposite; each of its items later
		// becomes one entry of the script's files array.
		PreprocessingInputComposite inputFastaComposite = new PreprocessingInputComposite(group, SWT.NONE, "FASTQ:", 5, 160);
		inputFastaComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		listInputComposite = inputFastaComposite.getListControl();
		//
		return group;		
	}

	/**
	 * Create options group.
	 * @param parent
	 * @return the group.
	 */
	private Group createOptionsGroup(Composite parent) 
	{
		// Fills listPreprocessingOptions before the scrolled composite receives it; because the
		// list is never cleared, a second call would add the title option twice.
		parseOptions();
		
		// main composite
		Group composite = new Group(parent, SWT.NONE);
		composite.setText("Options");
		GridLayout layout = new GridLayout(4, false);
		layout.marginHeight = 10;
		layout.marginWidth = 20;
		composite.setLayout(layout);

		// options composite
		compositeOptions = new PreprocessingOptionsScrolledComposite(composite, SWT.NONE, listPreprocessingOptions, preferredWidth);
		GridData layoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false, 1, 1);
		compositeOptions.setLayoutData(layoutData);

		return composite;
	}	
	
	/**
	 * Create output group.
	 * @param parent
	 * @return the group.
	 */
	private Group createOutputGroup(Composite parent)
	{
		// main composite
		Group composite = new Group(parent, SWT.NONE);
		composite.setText("Output");
		FormLayout layout = new FormLayout();
		layout.marginHeight = 10;
		layout.marginWidth = 20;
		composite.setLayout(layout);
		// 
		PreprocessingOutputComposite poc = new PreprocessingOutputComposite(composite, SWT.NONE, "Output folder: ");
		// Stretches the output composite between the group's left and right edges.
		FormData layoutData = new FormData();
		layoutData.top = new FormAttachment(0, 0);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.right = new FormAttachment(100, 0);
		poc.setLayoutData(layoutData);
		//
		textOutput = poc.getTextControl();
	
		return composite;
	}	

	/**
	 * Main function.
	 */
	private void run()
	{
		// On failure the validator has already shown its message, so nothing more is done.
		if(validate() == false)
			return;
		try 
		{
			// Not forked, so buildCommand runs on the UI thread and may call getText and getItem
			// on the widgets. An exception it throws arrives wrapped in InvocationTargetException.
			new ProgressMonitorDialog(this.getShell()).run(false, true, new IRunnableWithProgress()
			{
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException 
				{
					buildCommand(monitor);
				}
			});
		}
		catch(InvocationTargetException e)
		{
			// Reports the underlying cause when one exists, otherwise the exception itself.
			MessageDialog.openError(this.getShell(), TITLE, "Error: " + (e.getCause() != null ? e.getCause() : e));
			e.printStackTrace();
		} 
		catch (InterruptedException e1) {}
	}

	/**
	 * Validate everything is ready.
	 * @return <i>true</i> if all validations where fulfilled; otherwise <i>false</i>.
	 */
	private boolean validate()
	{
		// Short-circuits: an empty input list stops the check before the output folder is looked
		// at.
		if(validateInput() == false) return false;
		if(validateOutput() == false) return false;
		return true;
	}

	/**
	 * Validate output.
	 * @return <i>true</i> if validations fulfilled; otherwise <i>false</i>.
	 */
	private boolean validateOutput()
	{
		// The typed text is checked unsanitized, while buildCommand later sanitizes and quotes it.
		return PreprocessingUtils.validateOutputFolder(textOutput.getText(), this.getShell(), TITLE);
	}	
	
	/**
	 * Validate input.
	 * @return <i>true</i> if validations fulfilled; otherwise <i>false</i>.
	 */
	private boolean validateInput()
	{	
		// Only an empty list is rejected; the entries themselves are not inspected.
		if(listInputComposite.getItemCount() == 0)
		{
			MessageDialog.openError(this.getShell(), TITLE, "Error: invalid input files provided");
			return false;
		}
		return true;
	}
	
	/**
	 * Parse options.
	 */
	private void parseOptions()
	{
		// Lazily created and never cleared; each call appends.
		if(listPreprocessingOptions == null)
			listPreprocessingOptions = new ArrayList<PreprocessingOption>();
		try
		{
			PreprocessingOption option;
			// The title flag is the only option built. If building it throws, the scrolled
			// composite receives an empty list.
			option = new PreprocessingOption("-t", "Title (usually the solexa file name) - will be plotted on the graph.", 1, "");
			listPreprocessingOptions.add(option);
		}
		catch(PreprocessingOption.PreprocessingOptionInvalidTypeException e)
		{
			// Warns instead of failing, so the panel is still built.
			MessageDialog.openWarning(this.getShell(), TITLE, "Error parsing option: " + e.getMessage());
		}
	}

	/**
	 * Build command.
	 * @param monitor
	 */
	private void buildCommand(IProgressMonitor monitor) throws InterruptedException
	{
		// get options
		String outputBase = textOutput.getText();
		// These option flags are appended after the -o argument, whereas the nucleotide changer
		// panel places its options before -i.
		String parsedOptions = compositeOptions.getDefinedOptions();

		// One unit of work in total; the final monitor.done ends the task whatever the executor
		// returned.
		monitor.beginTask("FASTXTOOLKIT", 1);

		StringBuilder command = new StringBuilder();

		// Builds the same parallel layout as the nucleotide changer: a bash array of quoted
		// inputs, one backgrounded subshell per file, and a closing wait.
		command.append("#!/bin/bash");
		command.append("\n");
		
		// files array, processed in parallel by the for loop
		for(int i = 0; i < listInputComposite.getItemCount(); i++)
		{
			// Paths are sanitized and then single-quoted, so spaces or quotes in a path stay part
			// of a single array element.
			command.append("files[" + i + "]=" + shellQuote(PipelineUtils.sanitizeFilePath(listInputComposite.getItem(i))));
			command.append("\n");
		}
		command.append("for file in \"${files[@]}\"");
		command.append("\n");
		command.append("do");
		command.append("\n");
		command.append("(");
		command.append("\n");
		// Only the last path component is kept and used as the image name.
		command.append("\t" + "filebase=$(basename \"$file\")");
		command.append("\n");
		command.append("\t" + "filenoext=${filebase%.*}");
		command.append("\n");
		// No check is made here for the output overwriting the input, since the output always
		// gains a .png suffix.
		command.append(Constants.PIPELINE_FASXTOOLKIT_FASTQ_QUALITY_CHART_EXE);
		command.append(" -i \"${file}\"");
		// The image path is the input's base name plus .png, so /data/s1.fastq becomes
		// s1.fastq.png in the output folder, keeping the original extension.
		command.append(" -o " + shellQuote(PipelineUtils.sanitizeFilePath(outputBase)) + "/\"${filebase}\".png");
		// Appended unquoted, so bash splits the option string into words; a title containing
		// spaces therefore relies on how getDefinedOptions formats it.
		command.append(" " + parsedOptions);
		command.append("\n");
		// Backgrounding each subshell lets every file be plotted at the same time.
		command.append(") &");
		command.append("\n");
		command.append("done");
		command.append("\n");
		// Holds the script until every background plot has finished. The script then goes to
		// PipelineExecutor.runCommandWithHTTP with the path .fastxtoolkit_command in the output
		// folder, and a false return shows a warning.
		command.append("wait");
		command.append("\n");

		// run command
		if(PipelineExecutor.runCommandWithHTTP(command.toString(), "", "", PipelineUtils.sanitizeFilePath(textOutput.getText()) + "/.fastxtoolkit_command") == false)
			MessageDialog.openWarning(this.getShell(), TITLE, "Error running command.");
		
		// Runs even after a failed command, since that case only produces a warning.
		monitor.done();
	}

	/**
	 * Wraps a value in single quotes so bash reads it as one literal word.
	 */
	private static String shellQuote(String value)
	{
		// Closes the quote, adds an escaped quote and reopens it for each embedded quote: x'y
		// becomes 'x'\''y', which bash reads as one literal word.
		return "'" + value.replace("'", "'\\''") + "'";
	}

}
