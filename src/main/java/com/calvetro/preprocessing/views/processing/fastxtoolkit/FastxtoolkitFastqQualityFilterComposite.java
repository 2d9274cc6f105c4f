/*
 * Builds an SWT form for quality-filtering FASTQ files: the user drops input files, picks an
 * output folder and sets options, and pressing RUN validates the form, writes a bash script that
 * filters each input in its own background subshell, and passes that script to PipelineExecutor.
 * The constructor wires the shared state: createInputGroup and createOutputGroup store the list
 * and text controls that validation and buildCommand later read, and createOptionsGroup fills the
 * option list before it builds the options control. Each output keeps its input's base name inside
 * the chosen folder, and an input that already is that output path is skipped.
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

public class FastxtoolkitFastqQualityFilterComposite extends Composite {

	/**
	 * Title of every error and warning dialog this form opens.
	 */
	private final String TITLE = "FASTXTOOLKIT: FASTQ Quality Filter";
	private final String HELP = "FASTQ Quality Filter: Filter FASTQ files.";
	private final String LINK = "Online docs: <a href=\"http://hannonlab.cshl.edu/fastx_toolkit/commandline.html#fastq_quality_filter_usage\">http://hannonlab.cshl.edu/fastx_toolkit/commandline.html#fastq_quality_filter_usage</a>";

	/**
	 * Set by createOutputGroup; its text is the output folder read by validateOutput and
	 * buildCommand, so it stays null until the constructor has run that method.
	 */
	private Text textOutput;
	/**
	 * Created lazily by parseOptions and handed to the options control; each parseOptions call
	 * appends to it rather than replacing its contents.
	 */
	private List<PreprocessingOption> listPreprocessingOptions;
	/**
	 * Set by createOptionsGroup; buildCommand reads the option string from it through
	 * getDefinedOptions at run time.
	 */
	private PreprocessingOptionsScrolledComposite compositeOptions;
	private int preferredWidth;
	/**
	 * List control of the input widget; each of its items is one input path and becomes one entry
	 * in the script's files array.
	 */
	private org.eclipse.swt.widgets.List listInputComposite;

	/**
	 * Launch the application.
	 * @param args
	 */
	public static void main(String[] args) {
		// Standalone launcher: builds the form 500 pixels wide in a bare shell and runs the event
		// loop until the shell is closed.
		Display display = new Display();
		Shell shell = new Shell(display);
		FastxtoolkitFastqQualityFilterComposite composite = new FastxtoolkitFastqQualityFilterComposite(shell, SWT.NONE,
				500);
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
	 * 
	 * @param parent
	 * @param style
	 */
	public FastxtoolkitFastqQualityFilterComposite(Composite parent, int style, int preferredWidth) {
		super(parent, style);

		// Stored before the groups are built because createOptionsGroup passes it on to the
		// options control.
		this.preferredWidth = preferredWidth;

		// Each section below attaches its top to the bottom of the previous one with a 20 pixel
		// gap, so removing a section means re-pointing the attachment of the section after it.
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
		// Attaching the left edge at 50 percent starts the button at the horizontal middle; it is
		// not centred on it.
		layoutData.left = new FormAttachment(50, 0);
		buttonRun.setLayoutData(layoutData);
		buttonRun.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				run();
			}
		});

		// Placed 40 pixels below the button; no field keeps a reference to it.
		ProcessQueryComposite processQueryComposite = new ProcessQueryComposite(this, SWT.NONE);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(buttonRun, 40);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.width = preferredWidth;
		processQueryComposite.setLayoutData(layoutData);

		Label labelCiting = new Label(this, SWT.WRAP);
		labelCiting.setText(
				"Cite FastxToolkit:\nPearson WR, Wood T, Zhang Z, Miller W: Comparison of DNA sequences with protein sequences. Genomics. 1997, 46 (1): 24-36. 10.1006/geno.1997.4995.");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(processQueryComposite, 40);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.width = preferredWidth;
		labelCiting.setLayoutData(layoutData);
	}

	/**
	 * Creates input group widgets.
	 *
	 * @param parent
	 * @return
	 */
	private Group createInputGroup(Composite parent) {

		final Group group = new Group(parent, SWT.NULL);
		group.setText("Input");
		group.setLayout(new GridLayout(1, false));

		Label label = new Label(group, SWT.WRAP);
		label.setText("Drag and drop here input FASTQ files.");
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		// An empty label with a 10 pixel vertical indent only adds space between the hint and the
		// file list.
		label = new Label(group, SWT.NONE);
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		((GridData) label.getLayoutData()).verticalIndent = 10;

		PreprocessingInputComposite inputFastaComposite = new PreprocessingInputComposite(group, SWT.NONE, "FASTQ:", 5,
				160);
		inputFastaComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// Keeping the input control's own list means files dropped onto it are exactly what
		// validateInput counts and buildCommand loops over.
		listInputComposite = inputFastaComposite.getListControl();

		return group;
	}

	/**
	 * Creates options group widgets.
	 *
	 * @param parent
	 * @return
	 */
	private Group createOptionsGroup(Composite parent) {

		// Must run before the options control is created, since that control receives
		// listPreprocessingOptions, which is null until parseOptions creates it.
		parseOptions();

		Group composite = new Group(parent, SWT.NONE);
		composite.setText("Options");
		// The grid has four columns but holds only the options control, placed in the first cell
		// and grabbing the spare horizontal space.
		GridLayout layout = new GridLayout(4, false);
		layout.marginHeight = 10;
		layout.marginWidth = 20;
		composite.setLayout(layout);

		compositeOptions = new PreprocessingOptionsScrolledComposite(composite, SWT.NONE, listPreprocessingOptions,
				preferredWidth);
		GridData layoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false, 1, 1);
		compositeOptions.setLayoutData(layoutData);

		return composite;
	}

	/**
	 * Creates output group widgets.
	 *
	 * @param parent
	 * @return
	 */
	private Group createOutputGroup(Composite parent) {

		final Group composite = new Group(parent, SWT.NONE);
		composite.setText("Output");
		FormLayout layout = new FormLayout();
		layout.marginHeight = 10;
		layout.marginWidth = 20;
		composite.setLayout(layout);

		PreprocessingOutputComposite poc = new PreprocessingOutputComposite(composite, SWT.NONE, "Output folder: ");
		FormData layoutData = new FormData();
		layoutData.top = new FormAttachment(0, 0);
		layoutData.left = new FormAttachment(0, 0);
		// Left at 0 and right at 100 percent stretch the output control across the full group
		// width.
		layoutData.right = new FormAttachment(100, 0);
		poc.setLayoutData(layoutData);
		textOutput = poc.getTextControl();

		return composite;
	}

	/**
	 * Runs command.
	 */
	private void run() {

		if (!validate()) {
			return;
		}

		try {
			// fork false runs buildCommand on the UI thread, which it needs because it reads SWT
			// widgets and opens dialogs; cancelable true shows a cancel button.
			new ProgressMonitorDialog(getShell()).run(false, true, new IRunnableWithProgress() {
				@Override
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					buildCommand(monitor);
				}
			});

		} catch (InvocationTargetException e) {
			// A failure inside buildCommand arrives wrapped; its cause, when present, is shown
			// instead of the wrapper.
			MessageDialog.openError(getShell(), TITLE, "Error: " + (e.getCause() != null ? e.getCause() : e));
			e.printStackTrace();
		} catch (InterruptedException e1) {
			// do nothing
		}
	}

	/**
	 * Validates form.
	 *
	 * @return
	 */
	private boolean validate() {

		// Input is checked first, so when both checks fail the user sees only the input error.
		if (!validateInput()) {
			return false;
		}

		if (!validateOutput()) {
			return false;
		}

		return true;
	}

	/**
	 * Validates output folder.
	 *
	 * @return
	 */
	private boolean validateOutput() {

		// The folder rules and any error dialog come from PreprocessingUtils.validateOutputFolder,
		// using this form's title.
		return PreprocessingUtils.validateOutputFolder(textOutput.getText(), getShell(), TITLE);
	}

	/**
	 * Validates input files.
	 *
	 * @return
	 */
	private boolean validateInput() {

		// Only an empty list is rejected; the listed paths themselves are not checked here.
		if (listInputComposite.getItemCount() == 0) {
			MessageDialog.openError(getShell(), TITLE, "Error: invalid input files provided");
			return false;
		}

		return true;
	}

	/**
	 * Parses options.
	 */
	private void parseOptions() {

		// The null check creates the list once; a second call adds the three options again after
		// the earlier ones.
		if (listPreprocessingOptions == null) {
			listPreprocessingOptions = new ArrayList<>();
		}

		// If an option constructor throws its invalid-type exception, options added before it stay
		// in the list and a warning shows the message.
		try {

			listPreprocessingOptions.add(new PreprocessingOption("-q", "Minimum quality score to keep.",
					0, ""));
			listPreprocessingOptions.add(new PreprocessingOption("-p",
					"Minimum percent of bases that must have [-q] quality.", 0,
					""));
			listPreprocessingOptions.add(new PreprocessingOption("-Q33",
					"Adjust FASTQ input file quality scores (Use it when output is empty).",
					2, ""));
		} catch (PreprocessingOption.PreprocessingOptionInvalidTypeException e) {
			MessageDialog.openWarning(getShell(), TITLE, "Error parsing option: " + e.getMessage());
		}
	}

	/**
	 * Builds FASTXTOOLKIT FASTQ QUALITY FILTER command,
	 *
	 * @param monitor
	 * @throws InterruptedException
	 */
	private void buildCommand(IProgressMonitor monitor) throws InterruptedException {

		// Options are quoted before the task starts; defined options "-q 20 -p 80" become '-q'
		// '20' '-p' '80'.
		String parsedOptions = quoteOptions(compositeOptions.getDefinedOptions());
		monitor.beginTask("FASTXTOOLKIT", 1);

		StringBuilder command = new StringBuilder();
		command.append("#!/bin/bash");
		command.append("\n");

		// Each input becomes one quoted bash array entry; two items sanitizing to /d/a.fq and
		// /d/b.fq give files[0]='/d/a.fq' and files[1]='/d/b.fq'.
		for (int i = 0; i < listInputComposite.getItemCount(); i++) {
			command.append("files[" + i + "]=" + shellQuote(PipelineUtils.sanitizeFilePath(listInputComposite.getItem(i))));
			command.append("\n");
		}

		command.append("for file in \"${files[@]}\"");
		command.append("\n");
		command.append("do");
		command.append("\n");
		// The parentheses make one subshell per file and the later ampersand backgrounds it, so
		// all files are filtered at once and the exit in the overwrite check ends only that file's
		// job.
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

		// The quoted options go before -i and -o; for /d/a.fq and output folder /out the filter
		// writes to '/out'/"a.fq", keeping the input's base name.
		command.append(Constants.PIPELINE_FASXTOOLKIT_FASTQ_QUALITY_FILTER_EXE);
		command.append(" " + parsedOptions);
		command.append(" -i \"${file}\"");
		command.append(" -o " + shellQuote(PipelineUtils.sanitizeFilePath(textOutput.getText())) + "/\"${filebase}\"");
		command.append("\n");
		command.append(") &");
		command.append("\n");
		command.append("done");
		command.append("\n");
		// wait blocks until every background job has finished, so the script ends only after all
		// files are processed.
		command.append("wait");
		command.append("\n");

		// The script, two empty strings and a hidden file path inside the output folder go to
		// PipelineExecutor; a false result is reported as a warning.
		boolean executed = PipelineExecutor.runCommandWithHTTP(command.toString(), "", "",
				PipelineUtils.sanitizeFilePath(textOutput.getText()) + "/.fastxtoolkit_command");

		if (!executed) {
			MessageDialog.openWarning(getShell(), TITLE, "Error running command.");
		}

		// Marks the one-unit task finished whether or not execution succeeded.
		monitor.done();
	}

	/**
	 * Quotes each option token as a single bash word.
	 *
	 * @param options
	 * @return
	 */
	private static String quoteOptions(String options) {
		// Null yields an empty string, and so does a blank string, since trimming and splitting it
		// gives one empty token that is skipped.
		StringBuilder quoted = new StringBuilder();
		if (options == null) {
			return "";
		}
		// Splitting on runs of whitespace makes each word its own quoted argument, so a value
		// holding spaces becomes several arguments.
		for (String token : options.trim().split("\\s+")) {
			if (token.isEmpty()) {
				continue;
			}
			if (quoted.length() > 0) {
				quoted.append(' ');
			}
			// Each single quote inside a token becomes '\'' (close the quote, an escaped quote,
			// reopen), so the token a'b is written as 'a'\''b'.
			quoted.append('\'').append(token.replace("'", "'\\''")).append('\'');
		}
		return quoted.toString();
	}

	/**
	 * Wraps a value in single quotes so bash reads it as one literal word.
	 */
	private static String shellQuote(String value) {
		// Same escaping as quoteOptions for one whole value, spaces kept: /my dir/it's becomes
		// '/my dir/it'\''s'. A null value throws NullPointerException from replace.
		return "'" + value.replace("'", "'\\''") + "'";
	}
}
