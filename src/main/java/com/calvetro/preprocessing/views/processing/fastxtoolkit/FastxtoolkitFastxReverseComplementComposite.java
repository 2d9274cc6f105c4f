/*
 * Provides an SWT form for reverse-complementing FASTA/FASTQ files: the user drops input files,
 * picks an output folder and sets options, and RUN turns those into a bash script that applies the
 * FASTX reverse complement executable to every file in parallel. Building the sections in the
 * constructor also fills the fields (input list, output text, options composite) that validation
 * and script building later read. RUN checks input and output, then assembles and executes the
 * script on the UI thread under a progress dialog, writing each result to the output folder with
 * the input's file name.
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
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class FastxtoolkitFastxReverseComplementComposite extends Composite {

	/**
	 * Output folder text, assigned in createOutputGroup; every output path in the script and the
	 * command file path come from it.
	 */
	private Text textOutput;

	/**
	 * Dialog title for all errors and warnings raised here.
	 */
	private final String TITLE = "FASTXTOOLKIT: FASTX Reverse Complement";
	private final String HELP = "FASTX Reverse Complement: Reverse complement FASTA/FASTQ files.";
	private final String LINK = "Online docs: <a href=\"http://hannonlab.cshl.edu/fastx_toolkit/commandline.html#fastx_revcomp_usage\">http://hannonlab.cshl.edu/fastx_toolkit/commandline.html#fastx_revcomp_usage</a>";

	/**
	 * SWT widget list of input paths, which is why java.util.List has to be written out in full
	 * for the options field below.
	 */
	private List listInputComposite;

	/**
	 * Holds the option definitions; created lazily by parseOptions.
	 */
	private java.util.List<PreprocessingOption> listPreprocessingOptions;

	private PreprocessingOptionsScrolledComposite compositeOptions;

	/**
	 * Width of each full-width section, also handed to the options composite.
	 */
	private int preferredWidth;

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// Opens the form by itself in a new shell with a width of 500 and dispatches events until
		// the window closes.
		Display display = new Display();
		Shell shell = new Shell(display);
		FastxtoolkitFastxReverseComplementComposite composite = new FastxtoolkitFastxReverseComplementComposite(shell, SWT.NONE, 500);
		composite.pack();

		shell.pack();
		shell.open();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		display.dispose();
	}

	/**
	 * Create the composite.
	 */
	public FastxtoolkitFastxReverseComplementComposite(Composite parent, int style, int preferredWidth) {
		super(parent, style);
		this.preferredWidth = preferredWidth;

		// FormLayout places each section 20 pixels beneath the one before it, so reordering these
		// blocks changes the vertical order.
		FormLayout layout = new FormLayout();
		layout.marginHeight = 10;
		layout.marginWidth = 20;
		setLayout(layout);

		Composite helpGroup = PreprocessingUtils.createHelpGroup(this, HELP, LINK);
		FormData layoutData = new FormData();
		layoutData.top = new FormAttachment(0, 0);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.width = preferredWidth;
		helpGroup.setLayoutData(layoutData);

		// Assigns listInputComposite as a side effect, which RUN depends on.
		Group groupConfig = createInputGroup(this);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(helpGroup, 20);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.width = preferredWidth;
		groupConfig.setLayoutData(layoutData);

		// Assigns textOutput as a side effect.
		Group outputGroup = createOutputGroup(this);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(groupConfig, 20);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.width = preferredWidth;
		outputGroup.setLayoutData(layoutData);

		// Runs parseOptions and assigns compositeOptions.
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
		// The button's left edge is pinned at the horizontal midpoint of the form.
		layoutData.left = new FormAttachment(50, 0);
		buttonRun.setLayoutData(layoutData);
		buttonRun.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				run();
			}
		});

		// 40 pixels of spacing here and below the panel, twice the gap between sections.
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
	 * Lays out an instruction label that fills the width, an empty label indented 10 pixels that
	 * only adds space, then the input list composite.
	 */
	private Group createInputGroup(Composite parent) {
		Group group = new Group(parent, SWT.NONE);
		group.setText("Input");
		group.setLayout(new GridLayout(1, false));
		Label label = new Label(group, SWT.WRAP);
		label.setText("Drag and drop here input FASTQ/A files.");
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		label = new Label(group, SWT.NONE);
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		((GridData)label.getLayoutData()).verticalIndent = 10;
		PreprocessingInputComposite inputFastaComposite = new PreprocessingInputComposite(group, SWT.NONE, "FASTQ/A:", 5, 160);
		inputFastaComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// The list control is kept so later steps read the chosen paths without going through the
		// composite.
		listInputComposite = inputFastaComposite.getListControl();
		return group;
	}

	/**
	 * Appends the single -Q33 flag definition; a repeated call would append it again because only
	 * list creation is guarded. A rejected definition is reported in a warning instead of failing
	 * construction.
	 */
	private void parseOptions() {
		if (listPreprocessingOptions == null) {
			listPreprocessingOptions = new ArrayList<PreprocessingOption>();
		}
		try {
			listPreprocessingOptions.add(new PreprocessingOption("-Q33", "Adjust FASTQ input file quality scores (Use it when output is empty).", 2, ""));

		} catch (PreprocessingOption.PreprocessingOptionInvalidTypeException e) {
			MessageDialog.openWarning(getShell(), TITLE, "Error parsing option: " + e.getMessage());
		}
	}
	
	/**
	 * The option list must be filled before the scrolled composite is built from it.
	 */
	private Group createOptionsGroup(Composite parent) {
		parseOptions();
		Group composite = new Group(parent, SWT.NONE);
		composite.setText("Options");
		GridLayout layout = new GridLayout(4, false);
		layout.marginHeight = 10;
		layout.marginWidth = 20;
		composite.setLayout(layout);
		System.out.println("pref:" + preferredWidth);
		compositeOptions = new PreprocessingOptionsScrolledComposite(composite, SWT.NONE, listPreprocessingOptions, preferredWidth);
		// One cell of the four-column grid, stretched horizontally.
		GridData layoutData = new GridData(GridData.FILL, GridData.BEGINNING, true, false, 1, 1);
		compositeOptions.setLayoutData(layoutData);
		return composite;
	}
	
	private Group createOutputGroup(Composite parent) {
		Group composite = new Group(parent, SWT.NONE);
		composite.setText("Output");
		FormLayout layout = new FormLayout();
		layout.marginHeight = 10;
		layout.marginWidth = 20;
		composite.setLayout(layout);
		
		// Attached at 0% and 100% so the output chooser stretches across the group.
		PreprocessingOutputComposite poc = new PreprocessingOutputComposite(composite, SWT.NONE, "Output folder: ");
		FormData layoutData = new FormData();
		layoutData.top = new FormAttachment(0, 0);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.right = new FormAttachment(100, 0);
		poc.setLayoutData(layoutData);
		
		
		textOutput = poc.getTextControl();
		return composite;
	}

	/**
	 * Returns early when validation fails. With fork set to false the runnable executes on the UI
	 * thread, which lets buildCommand access widgets and open dialogs; cancel is enabled.
	 */
	private void run() {
		if (!validate()) {
			return;
		}
		try {
			new ProgressMonitorDialog(getShell()).run(false, true, new IRunnableWithProgress() {
				
				@Override
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					buildCommand(monitor);
				}
			});
		} catch (InvocationTargetException e) {
			// Reports the cause thrown from buildCommand, or the wrapper itself if it carries
			// none.
			MessageDialog.openError(getShell(), TITLE, "Error: " + (e.getCause() != null ? e.getCause() : e));
			e.printStackTrace();
		} catch (InterruptedException e) {
			
		}
	}

	/**
	 * Input first, then output; the first failing check ends validation, so only one error dialog
	 * is shown.
	 */
	private boolean validate() {
		if (!validateInput()) {
			return false;
		}
		if (!validateOutput()) {
			return false;
		}
		return true;
	}

	private boolean validateInput() {
		// An empty input list is rejected; individual paths are not checked here.
		if (listInputComposite.getItemCount() == 0) {
			MessageDialog.openError(getShell(), TITLE, "Error: invalid input files provided");
			return false;
		}
		return true;
	}

	private boolean validateOutput() {
		return PreprocessingUtils.validateOutputFolder(textOutput.getText(), getShell(), TITLE);
	}

	private void buildCommand(IProgressMonitor monitor) throws InterruptedException {
		// One unit of work, closed by monitor.done at the end.
		monitor.beginTask("FASTXTOOLKIT", 1);
		// Flags are inserted unquoted so that bash splits several flags into separate words.
		final String parsedOptions = compositeOptions.getDefinedOptions();
		StringBuilder command = new StringBuilder();
		command.append("#!/bin/bash");
		command.append("\n");
		// Writes the input paths as a quoted bash array, e.g. files[0]='/in/a.fa' for a first
		// input /in/a.fa if sanitizeFilePath leaves it as is.
		for (int i = 0; i < listInputComposite.getItemCount(); i++) {
			command.append("files[" + i + "]=" + shellQuote(PipelineUtils.sanitizeFilePath(listInputComposite.getItem(i))));
			command.append("\n");
		}
		command.append("for file in \"${files[@]}\"");
		command.append("\n");
		command.append("do");
		command.append("\n");
		// The parenthesised body runs in a subshell sent to the background with &, so files are
		// processed concurrently and an exit only stops that one file.
		command.append("(");
		command.append("\n");
		command.append("\tfilebase=$(basename \"$file\")");
		command.append("\n");
		command.append("\tfilenoext=${filebase%.*}");
		command.append("\n");
		// An input that is the same file as its output target is skipped, so it is never
		// overwritten while being read.
		command.append("\tif [ \"${file}\" -ef " + shellQuote(PipelineUtils.sanitizeFilePath(textOutput.getText()))
				+ "/\"${filebase}\" ]; then echo \"Skipping ${file}: output would overwrite input\" >&2; exit 1; fi");
		command.append("\n");
		// Output path is the output folder plus the input's base name: /in/a.fa with folder /out
		// writes /out/a.fa, hence the -ef guard above.
		command.append(Constants.PIPELINE_FASXTOOLKIT_FASTX_REVERSE_COMPLEMENT_EXE);
		command.append(" " + parsedOptions);
		command.append(" -i \"${file}\"");
		command.append(" -o " + shellQuote(PipelineUtils.sanitizeFilePath(textOutput.getText()))  + "/\"${filebase}\"");
		command.append("\n");
		command.append(") &");
		command.append("\n");
		command.append("done");
		command.append("\n");
		// The script ends only once every background job has finished.
		command.append("wait");
		command.append("\n");
		System.out.println(command.toString());
		// The command file path is .fastxtoolkit_command inside the output folder; a false return
		// shows a warning.
		if (!PipelineExecutor.runCommandWithHTTP(command.toString(), "", "", PipelineUtils.sanitizeFilePath(textOutput.getText()) + "/.fastxtoolkit_command")) {
			MessageDialog.openWarning(getShell(), TITLE, "Error running command.");
		}
		monitor.done();
	}

	/**
	 * Wraps a value in single quotes so bash reads it as one literal word.
	 */
	private static String shellQuote(String value) {
		// Ends the quote, adds an escaped quote and reopens, so a'b becomes 'a'\''b'.
		return "'" + value.replace("'", "'\\''") + "'";
	}
	
}
