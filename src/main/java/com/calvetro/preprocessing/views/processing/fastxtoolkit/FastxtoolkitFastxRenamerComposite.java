/*
 * Builds an SWT form that collects FASTA/FASTQ input files, an output folder and tool options,
 * then on RUN writes a bash script that renames the sequences in each input file with the FASTX
 * renamer executable. The constructor stacks the sections top to bottom and, while doing so,
 * stores the input list, output text field and options composite in fields that the run path later
 * reads. Pressing RUN validates those fields, then builds the script inside a progress dialog on
 * the UI thread and hands it to the pipeline executor, which writes results into the chosen folder
 * under each input's own file name.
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

public class FastxtoolkitFastxRenamerComposite extends Composite {

	/**
	 * Output folder field, filled in by createOutputGroup; read both for validation and for every
	 * path written into the script.
	 */
	private Text textOutput;

	/**
	 * Title shared by every error and warning dialog this form opens.
	 */
	private final String TITLE = "FASTXTOOLKIT: FASTX Renamer";
	private final String HELP = "FASTX Renamer: Rename sequences from FASTA/FASTQ files.";
	private final String LINK = "Online docs: <a href=\"http://hannonlab.cshl.edu/fastx_toolkit/commandline.html#fastx_renamer_usage\">http://hannonlab.cshl.edu/fastx_toolkit/commandline.html#fastx_renamer_usage</a>";

	/**
	 * Option definitions shown in the options section; created on the first parseOptions call.
	 */
	private List<PreprocessingOption> listPreprocessingOptions;

	private PreprocessingOptionsScrolledComposite compositeOptions;

	/**
	 * Width given to every full-width section and to the options composite.
	 */
	private int preferredWidth;

	/**
	 * SWT list widget (not java.util.List) of input paths taken from the input composite; its item
	 * order sets the files[] indexes in the script.
	 */
	private org.eclipse.swt.widgets.List listInputComposite;

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// Runs the form alone in a new shell at a width of 500 and pumps events until the window
		// is closed, then releases the display.
		Display display = new Display();
		Shell shell = new Shell(display);
		FastxtoolkitFastxRenamerComposite composite = new FastxtoolkitFastxRenamerComposite(shell, SWT.NONE, 500);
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
	public FastxtoolkitFastxRenamerComposite(Composite parent, int style, int preferredWidth) {
		super(parent, style);
		this.preferredWidth = preferredWidth;
		
		// Sections are placed by FormLayout: each one's top edge is attached 20 pixels below the
		// previous section, so the vertical order is the order of the blocks below.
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

		// createInputGroup sets listInputComposite as a side effect, which validation and
		// buildCommand later read.
		Group groupConfig = createInputGroup(this);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(helpGroup, 20);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.width = preferredWidth;
		groupConfig.setLayoutData(layoutData);

		// Sets textOutput as a side effect.
		Group outputGroup = createOutputGroup(this);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(groupConfig, 20);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.width = preferredWidth;
		outputGroup.setLayoutData(layoutData);

		// Builds the option list via parseOptions and sets compositeOptions.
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
		// Left edge at 50% of the form's width, so the button starts at the middle rather than
		// being centred on it.
		layoutData.left = new FormAttachment(50, 0);
		buttonRun.setLayoutData(layoutData);
		buttonRun.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				run();
			}
		});

		// The process query panel sits 40 pixels below RUN, twice the 20-pixel gap used between
		// sections.
		ProcessQueryComposite processQueryComposite = new ProcessQueryComposite(this, SWT.NONE);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(buttonRun, 40);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.width = preferredWidth;
		processQueryComposite.setLayoutData(layoutData);

		// Wrapping label at preferredWidth, so the long citation breaks across lines.
		Label labelCiting = new Label(this, SWT.WRAP);
		labelCiting.setText("Cite FastxToolkit:\nPearson WR, Wood T, Zhang Z, Miller W: Comparison of DNA sequences with protein sequences. Genomics. 1997, 46 (1): 24-36. 10.1006/geno.1997.4995.");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(processQueryComposite, 40);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.width = preferredWidth;
		labelCiting.setLayoutData(layoutData);
		
	}

	/**
	 * Fills listPreprocessingOptions first, since the scrolled options composite is created from
	 * that list.
	 */
	private Group createOptionsGroup(Composite parent) {
		parseOptions();

		Group composite = new Group(parent, SWT.NONE);
		composite.setText("Options");
		GridLayout layout = new GridLayout(4, false);
		layout.marginHeight = 10;
		layout.marginWidth = 20;
		composite.setLayout(layout);
		compositeOptions = new PreprocessingOptionsScrolledComposite(composite, SWT.NONE, listPreprocessingOptions, preferredWidth);
		// The options composite takes one cell of the four-column grid and grows horizontally with
		// the group.
		GridData layoutData = new GridData(GridData.FILL, GridData.BEGINNING, true, false, 1, 1);
		compositeOptions.setLayoutData(layoutData);
		return composite;
	}

	/**
	 * Input section: an instruction label, an empty label whose 10-pixel vertical indent serves as
	 * a spacer, then the input list composite.
	 */
	private Group createInputGroup(Composite parent) {
		Group group = new Group(parent, SWT.NONE);
		group.setText("Input");
		group.setLayout(new GridLayout(1, false));
		Label label = new Label(group, SWT.WRAP);
		label.setText("Drag and drop here input FASTQ/A files.");
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		label = new Label(group, SWT.NONE);
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		((GridData)label.getLayoutData()).verticalIndent = 10;
		PreprocessingInputComposite inputFastaComposite = new PreprocessingInputComposite(group, SWT.NONE, "FASTQ/A:", 5, 160);
		inputFastaComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Keeps the inner list control so validation and script building can read the chosen
		// paths.
		listInputComposite = inputFastaComposite.getListControl();
		return group;
	}
	
	private Group createOutputGroup(Composite parent) {
		Group composite = new Group(parent, SWT.NONE);
		composite.setText("Output");
		FormLayout layout = new FormLayout();
		layout.marginHeight = 10;
		layout.marginWidth = 20;
		composite.setLayout(layout);
		
		// The output composite's left and right edges are attached at 0% and 100%, so it spans the
		// group's width.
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
	 * Validation failures return before any dialog opens. The runnable is not forked (first
	 * argument false), so buildCommand runs on the UI thread and may read widgets and open dialogs
	 * directly; the second argument makes the dialog cancelable.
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
			// Shows the exception thrown inside buildCommand, falling back to the wrapper when it
			// has no cause.
			MessageDialog.openError(getShell(), TITLE, "Error: " + (e.getCause() != null ? e.getCause() : e));
			e.printStackTrace();
		} catch (InterruptedException e) {
			
		}
	}

	/**
	 * Checks input before output and stops at the first failure, so at most one error dialog
	 * appears.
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

	private boolean validateOutput() {
		return PreprocessingUtils.validateOutputFolder(textOutput.getText(), getShell(), TITLE);
	}

	private boolean validateInput() {
		// Only the number of entries is checked; an empty list is the one rejected case.
		if (listInputComposite.getItemCount() == 0) {
			MessageDialog.openError(getShell(), TITLE, "Error: invalid input files provided");
			return false;
		}
		return true;
	}

	/**
	 * Each call appends, so a second call would list every option twice; only the list creation is
	 * guarded by the null check. If a definition throws, entries already added stay and a warning
	 * is shown.
	 */
	private void parseOptions() {
		if (listPreprocessingOptions == null) {
			listPreprocessingOptions = new ArrayList<PreprocessingOption>();
		}
		try {
			// Passes the flag, its help text, a number and "SEQ|COUNT", naming the two rename
			// types the help text describes.
			listPreprocessingOptions.add(new PreprocessingOption("-n", "Rename type: SEQ - use the nucleotides sequence as the name. COUNT - use simply counter as the name.", 4, "SEQ|COUNT"));
			listPreprocessingOptions.add(new PreprocessingOption("-Q33", "Adjust FASTQ input file quality scores (Use it when output is empty).", 2, ""));
		} catch (PreprocessingOption.PreprocessingOptionInvalidTypeException e) {
			MessageDialog.openWarning(getShell(), TITLE, "Error parsing option: " + e.getMessage());
		}
	}
	
	private void buildCommand(IProgressMonitor monitor) throws InterruptedException {

		// Options are appended to the script unquoted, so several flags stay separate words for
		// bash.
		final String parsedOptions = compositeOptions.getDefinedOptions();
		monitor.beginTask("FASTXTOOLKIT", 1);
		StringBuilder command = new StringBuilder();
		command.append("#!/bin/bash");
		command.append("\n");
		// Each input becomes a single-quoted bash array entry; for inputs a.fq and b.fq this
		// yields files[0]='a.fq' and files[1]='b.fq', assuming sanitizeFilePath leaves them
		// unchanged.
		for (int i = 0; i < listInputComposite.getItemCount(); i++) {
			command.append("files[" + i + "]=" + shellQuote(PipelineUtils.sanitizeFilePath(listInputComposite.getItem(i))));
			command.append("\n");
		}
		command.append("for file in \"${files[@]}\"");
		command.append("\n");
		command.append("do");
		command.append("\n");
		// Each file runs in its own background subshell, so files are processed in parallel and an
		// exit there ends only that file's job.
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
		// Output goes to the output folder under the input's base name, e.g. /in/s.fq with folder
		// /out gives /out/s.fq, which is why the -ef check above is needed.
		command.append(Constants.PIPELINE_FASXTOOLKIT_FASTX_RENAMER_EXE);
		command.append(" " + parsedOptions);
		command.append(" -i \"${file}\"");
		command.append(" -o " + shellQuote(PipelineUtils.sanitizeFilePath(textOutput.getText()))  + "/\"${filebase}\"");
		command.append("\n");
		command.append(") &");
		command.append("\n");
		command.append("done");
		command.append("\n");
		// wait makes the script finish only after every background job has.
		command.append("wait");
		command.append("\n");
		// The fourth argument is a .fastxtoolkit_command path inside the output folder; a false
		// result shows a warning.
		if (!PipelineExecutor.runCommandWithHTTP(command.toString(), "", "", PipelineUtils.sanitizeFilePath(textOutput.getText()) + "/.fastxtoolkit_command")) {
			MessageDialog.openWarning(getShell(), TITLE, "Error running command.");
		}
		monitor.done();
	}

	/**
	 * Wraps a value in single quotes so bash reads it as one literal word.
	 */
	private static String shellQuote(String value) {
		// Each embedded quote becomes '\'' (close, escaped quote, reopen), so it's turns into
		// 'it'\''s'.
		return "'" + value.replace("'", "'\\''") + "'";
	}
}
