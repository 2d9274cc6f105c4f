/*
 * Builds an SWT form for running Trimmomatic over FASTQ files and submits one command per input
 * file. The constructor stacks help, input, output, Phred, options, a RUN button, a process query
 * panel and a citation label from top to bottom. The group builders store the two input lists, the
 * output text, the Phred radios and the options panel in fields. Pressing RUN validates those
 * fields, then buildCommand reads them inside a progress dialog. For each first-list file it
 * builds a single-end or paired-end command line and sends it through
 * PreprocessingUtils.runCommandHTTP.
 */
package com.calvetro.preprocessing.views.processing;

import com.calvetro.pipelinestools.utils.PipelineUtils;
import com.calvetro.pipelinestools.utils.ProcessQueryComposite;
import com.calvetro.preprocessing.PreprocessingOption;
import com.calvetro.preprocessing.PreprocessingUtils;
import com.calvetro.preprocessing.views.PreprocessingInputPairedComposite;
import com.calvetro.preprocessing.views.PreprocessingOptionsScrolledComposite;
import com.calvetro.preprocessing.views.PreprocessingOutputComposite;
import com.calvetro.utils.Constants;
import com.calvetro.utils.FilenameUtils;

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

public class TrimmomaticComposite extends Composite {

	private Text textOutput;
	private final String TITLE = "Trimmomatic";
	private final String HELP = "Trimmomatic: a flexible trimmer for Illumina NGS sequence data.";

	/**
	 * Filled by parseOptions and handed to the options panel; buildCommand reads the entered
	 * values from compositeOptions, not from this list.
	 */
	private List<PreprocessingOption> listPreprocessingOptions;

	private PreprocessingOptionsScrolledComposite compositeOptions;

	/**
	 * Radio pair inside one group, so SWT keeps them mutually exclusive; buildCommand tests only
	 * buttonPhred64, so whenever it is unselected the command gets -phred33.
	 */
	private Button buttonPhred33;
	private Button buttonPhred64;

	/**
	 * Recreated empty at the start of each buildCommand call.
	 */
	private ArrayList<String> listDonePairedSecondFiles;

	/**
	 * Standalone entry point: hosts the composite in its own shell at width 500 and pumps SWT
	 * events until the shell is closed, then disposes the display.
	 */
	public static void main(final String[] args) {
		final Display display = new Display();
		final Shell shell = new Shell(display);

		final TrimmomaticComposite composite = new TrimmomaticComposite(shell,
				SWT.NONE, 500);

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

	public TrimmomaticComposite(final Composite parent, final int style,
			final int preferredWidth) {
		super(parent, style);

		final FormLayout layout = new FormLayout();
		layout.marginHeight = 10;
		layout.marginWidth = 20;
		setLayout(layout);

		Composite helpGroup = PreprocessingUtils.createHelpGroup(this, HELP,
				null);

		// Every child gets a FormData with its left edge at the form's left edge and the same
		// fixed width, so all sections line up in one column.
		FormData layoutData = new FormData();
		layoutData.top = new FormAttachment(0, 0);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.width = preferredWidth;
		helpGroup.setLayoutData(layoutData);

		final Group configGroup = createInputGroup(this);
		layoutData = new FormData();
		// Each later section attaches its top to the bottom of the control above it with a
		// 20-pixel gap, so the order of these blocks sets the vertical order on screen.
		layoutData.top = new FormAttachment(helpGroup, 20);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.width = preferredWidth;
		configGroup.setLayoutData(layoutData);

		final Group outputGroup = createOutputGroup(this);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(configGroup, 20);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.width = preferredWidth;
		outputGroup.setLayoutData(layoutData);

		final Group prhedGroup = createPhredGroup(this, SWT.NONE);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(outputGroup, 20);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.width = preferredWidth;
		prhedGroup.setLayoutData(layoutData);

		// createOptionsGroup fills listPreprocessingOptions before it builds the options panel
		// from it.
		final Group optionsGroup = createOptionsGroup(this, preferredWidth);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(prhedGroup, 20);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.width = preferredWidth;
		optionsGroup.setLayoutData(layoutData);

		final Button buttonRun = new Button(this, SWT.PUSH);
		buttonRun.setText("RUN");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(optionsGroup, 20);
		// Attaches the left edge at 50% of the form width, so the button starts at the centre line
		// rather than being centred on it.
		layoutData.left = new FormAttachment(50, 0);
		buttonRun.setLayoutData(layoutData);
		buttonRun.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				run();
			}
		});

		final ProcessQueryComposite processQueryComposite = new ProcessQueryComposite(
				this, SWT.NONE);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(buttonRun, 40);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.width = preferredWidth;
		processQueryComposite.setLayoutData(layoutData);

		final Label labelCite = new Label(this, SWT.WRAP);
		labelCite
				.setText("Cite trimmomatic:\n"
						+ "Bolger, A. M., Lohse, M., & Usadel, B. (2014). Trimmomatic: A flexible trimmer for Illumina Sequence Data. Bioinformatics, btu170."
						+ " Online docs: http://www.usadellab.org/cms/?page=trimmomatic");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(processQueryComposite, 40);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.width = preferredWidth;
		labelCite.setLayoutData(layoutData);

	}

	private Group createInputGroup(final Composite parent) {
		final Group group = new Group(parent, SWT.NONE);
		group.setText("Input");
		group.setLayout(new GridLayout(1, false));

		Label label = new Label(group, SWT.WRAP);
		label.setText("Drag and drop here input FASTQ files.");
		label.setLayoutData(new GridData(SWT.WRAP, SWT.CENTER, false, false));
		label = new Label(group, SWT.NONE);
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false,
				false));
		((GridData) label.getLayoutData()).verticalIndent = 10;

		final PreprocessingInputPairedComposite inputFastaComposite = new PreprocessingInputPairedComposite(
				group, SWT.NONE, "FASTQ:", "FASTQ 2 \n(Only if paired end):",
				5, 160);
		inputFastaComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER,
				true, false));
		// Both list widgets are kept in fields for validateInput and buildCommand; item i of the
		// second list is paired with item i of the first.
		listInputComposite = inputFastaComposite.getListControl();
		listInputComposite2 = inputFastaComposite.getListControl2();

		return group;
	}

	private org.eclipse.swt.widgets.List listInputComposite;
	private org.eclipse.swt.widgets.List listInputComposite2;

	private Group createPhredGroup(final Composite parent, final int style) {
		final Group group = new Group(parent, style);
		group.setText("Phred");
		final GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		group.setLayout(layout);

		buttonPhred33 = new Button(group, SWT.RADIO);
		buttonPhred33.setText("Phred33");
		buttonPhred33
				.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		// Phred33 is selected by default, so a command built without touching the radios uses
		// -phred33.
		buttonPhred33.setSelection(true);

		buttonPhred64 = new Button(group, SWT.RADIO);
		buttonPhred64.setText("Phred64");
		buttonPhred64
				.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		return group;
	}

	private Group createOptionsGroup(final Composite parent, final int preferredWidth) {
		// Must run before the scrolled composite is constructed, because that composite is built
		// from listPreprocessingOptions.
		parseOptions();
		final Group composite = new Group(parent, SWT.NONE);
		composite.setText("Options");
		final GridLayout layout = new GridLayout(4, false);
		layout.marginHeight = 10;
		layout.marginWidth = 20;
		composite.setLayout(layout);

		compositeOptions = new PreprocessingOptionsScrolledComposite(composite,
				SWT.NONE, listPreprocessingOptions, preferredWidth);
		compositeOptions.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING,
				false, false, 1, 1));
		((GridData) compositeOptions.getLayoutData()).widthHint = preferredWidth - 60;

		return composite;
	}

	/**
	 * Creates the list on first use and appends five Trimmomatic steps, each with its help text.
	 * If a constructor throws, a warning is shown and the method returns, so options added before
	 * the failure stay in the list and later ones are absent.
	 */
	private void parseOptions() {
		if (listPreprocessingOptions == null) {
			listPreprocessingOptions = new ArrayList<PreprocessingOption>();
		}
		try {
			listPreprocessingOptions.add(new PreprocessingOption("LEADING",
					"LEADING: Specifies the minimum quality required to keep a base", 0, ""));
			listPreprocessingOptions.add(new PreprocessingOption("TRAILING",
					"TRAILING: Specifies the minimum quality required to keep a base", 0, ""));

			listPreprocessingOptions
					.add(new PreprocessingOption(
							"CROP",
							"CROP: The number of bases to keep, from the start of the read", 0, ""));
			listPreprocessingOptions
					.add(new PreprocessingOption(
							"HEADCROP",
							"HEADCROP: he number of bases to remove from the start of the read", 0, ""));

			listPreprocessingOptions.add(new PreprocessingOption("MINLEN",
					"MINLEN: Specifies the minimum length of reads to be kept",
					3, ""));


		} catch (PreprocessingOption.PreprocessingOptionInvalidTypeException e) {
			MessageDialog.openWarning(getShell(), TITLE,
					"Error parsing option: " + e.getMessage());
			return;
		}
	}

	private Group createOutputGroup(final Composite parent) {
		final Group composite = new Group(parent, SWT.NONE);
		composite.setText("Output");
		final FormLayout layout = new FormLayout();
		layout.marginHeight = 10;
		layout.marginWidth = 20;
		composite.setLayout(layout);

		// The text control exposed here is read by validateOutput and by outputFilePath for every
		// generated output path.
		final PreprocessingOutputComposite poc = new PreprocessingOutputComposite(
				composite, SWT.NONE, "Output folder: ");
		FormData layoutData = new FormData();
		layoutData.top = new FormAttachment(0, 0);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.right = new FormAttachment(100, 0);
		poc.setLayoutData(layoutData);
		textOutput = poc.getTextControl();

		return composite;
	}

	/**
	 * Validation runs first and stops the run at the first failing check; otherwise the submission
	 * loop runs inside a modal progress dialog.
	 */
	private void run() {
		if (!validate()) {
			return;
		}

		try {
			final ProgressMonitorDialog dialog = new ProgressMonitorDialog(
					getShell());
			// With fork false the runnable executes on the UI thread; cancelable true enables
			// Cancel, which buildCommand checks after each file.
			dialog.run(false, true, new IRunnableWithProgress() {

				@Override
				public void run(final IProgressMonitor monitor)
						throws InvocationTargetException, InterruptedException {
					buildCommand(monitor);
				}
			});
		} catch (InvocationTargetException e) {
			e.printStackTrace();
			MessageDialog.openError(getShell(), TITLE, "Error running command.");
		} catch (InterruptedException e1) {
		}
	}

	/**
	 * Input is checked before output, so the user sees at most one error dialog per attempt.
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
		return PreprocessingUtils.validateOutputFolder(textOutput.getText(),
				getShell(), TITLE);

	}

	/**
	 * Rejects an empty first list. A non-empty second list must match the first in size: 3 and 2
	 * fails, 3 and 3 passes as paired, 3 and 0 passes as single-end.
	 */
	private boolean validateInput() {
		if (listInputComposite.getItemCount() == 0) {
			MessageDialog.openError(getShell(), TITLE, "Invalid input FASTQ files");
			return false;
		}
		if (listInputComposite2.getItemCount() > 0
				&& listInputComposite2.getItemCount() != listInputComposite
						.getItemCount()) {
			MessageDialog.openError(getShell(), TITLE,
					"Non matching number of input files.");
			return false;
		}

		return true;
	}

	/**
	 * Joins folder, base, suffix and extension, then sanitizes the result; with folder /out, base
	 * s1 and suffix _output the path is /out/s1_output followed by the extension as returned by
	 * getExtension.
	 */
	private String outputFilePath(final String base, final String suffix,
			final String extension) {
		return PipelineUtils.sanitizeFilePath(textOutput.getText() + "/"
				+ base + suffix + extension);
	}

	private void buildCommand(final IProgressMonitor monitor)
			throws InterruptedException {
		// One monitor unit per first-list file, so the bar reaches full when every file has been
		// submitted.
		listDonePairedSecondFiles = new ArrayList<String>();
		monitor.beginTask(TITLE, listInputComposite.getItemCount());

		for (int i = 0; i < listInputComposite.getItemCount(); i++) {
			final String input1 = listInputComposite.getItem(i);
			String input2 = null;
			// After validateInput the second list is either empty or the same size as the first,
			// so input2 is non-null exactly when paired mode applies.
			if (listInputComposite.getItemCount() == listInputComposite2
					.getItemCount()) {
				input2 = listInputComposite2.getItem(i);
			}

			monitor.subTask("Submitting file: "
					+ FilenameUtils.getName(input1));
			StringBuilder command = new StringBuilder();

			final String fastaBase = FilenameUtils.getBasename(input1);
			final String inputExtension = FilenameUtils.getExtension(input1);

			// Command shape is tool, mode, phred flag, one or two inputs, one or four outputs,
			// then the step options, ended by ";\n".
			command.append(Constants.PIPELINE_TRIMMOMATIC);

			String mode = "SE";
			if (input2 != null) {
				mode = "PE";
			}

			command.append(" " + mode + " ");

			// PHRED
			if (buttonPhred64.getSelection()) {
				command.append(" -phred64 ");
			} else {
				command.append(" -phred33 ");
			}

			command.append(" " + PipelineUtils.sanitizeFilePath(input1));
			if (input2 != null) {
				command.append(" " + PipelineUtils.sanitizeFilePath(input2));
			}

			ArrayList<String> listOutputFilenames = new ArrayList<String>();
			// Single-end mode writes one output named after the input's basename with the suffix
			// _output.
			if (mode.equals("SE")) {
				final String outputPath = outputFilePath(fastaBase, "_output",
						inputExtension);
				command.append(" " + outputPath);
				listOutputFilenames.add(outputPath);
			} else {
				// PE
				final String forwardPaired = outputFilePath(fastaBase,
						"_forward_paired", inputExtension);
				command.append(" " + forwardPaired);
				listOutputFilenames.add(forwardPaired);
				final String forwardUnpaired = outputFilePath(fastaBase,
						"_forward_unpaired", inputExtension);
				command.append(" " + forwardUnpaired);
				listOutputFilenames.add(forwardUnpaired);
				final String reversePaired = outputFilePath(fastaBase,
						"_reverse_paired", inputExtension);
				command.append(" " + reversePaired);
				listOutputFilenames.add(reversePaired);
				final String reverseUnpaired = outputFilePath(fastaBase,
						"_reverse_unpaired", inputExtension);
				command.append(" " + reverseUnpaired);
				listOutputFilenames.add(reverseUnpaired);
			}

			// Add the options
			command.append(" " + compositeOptions.getDefinedOptions(":"));

			command.append(";\n");

			// A failed submission shows a warning but does not stop the loop, so later files are
			// still submitted.
			if (!PreprocessingUtils.runCommandHTTP(command.toString())) {
				MessageDialog.openWarning(getShell(), TITLE,
						"Error running command.");
			}
			try {
				// Pauses five seconds between submissions; if the wait is interrupted the thread's
				// interrupt flag is restored and the loop moves on.
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}

			monitor.worked(1);
			// The cancel check comes after the file has been submitted and counted, so cancelling
			// never drops a command that was already sent.
			if (monitor.isCanceled()) {
				throw new InterruptedException();
			}
		}

		monitor.done();
	}
}
