/*
 * Builds an SWT form where the user picks FASTA files and an output folder, then generates a bash
 * script that makes one clipping histogram image per input file and hands it to PipelineExecutor.
 * The constructor stacks its sections top to bottom with FormLayout. The input and output builders
 * keep the file list and the folder text control in fields, which the RUN path reads later.
 * Pressing RUN calls run, which checks validate and then calls buildCommand inside a progress
 * dialog. buildCommand writes a script that runs one background subshell per file and waits for
 * all of them to finish.
 */
package com.calvetro.preprocessing.views.processing.fastxtoolkit;

import com.calvetro.pipelinestools.utils.PipelineExecutor;
import com.calvetro.pipelinestools.utils.PipelineUtils;
import com.calvetro.pipelinestools.utils.ProcessQueryComposite;
import com.calvetro.preprocessing.PreprocessingUtils;
import com.calvetro.preprocessing.views.PreprocessingInputComposite;
import com.calvetro.preprocessing.views.PreprocessingOutputComposite;
import com.calvetro.utils.Constants;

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
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class FastxtoolkitFastaClippingHistogramComposite extends Composite {
	private final String TITLE = "FASTXTOOLKIT: FASTA Clipping Histogram";
	private final String HELP = "FASTA Clipping Histogram: Create a Linker Clipping Information Histogram.\n\nNote: this program creates .png images at the same folder input files are.";
	private final String LINK = "Online docs: <a href=\"http://hannonlab.cshl.edu/fastx_toolkit/commandline.html#fastq_statistics_usage\">http://hannonlab.cshl.edu/fastx_toolkit/commandline.html#fastq_statistics_usage</a>";
	/**
	 * Assigned only in createOutputGroup, so it stays null until the constructor has built the
	 * output group; validate and buildCommand both read its text at run time.
	 */
	private Text textOutput; // reference to output composite text
	/**
	 * Filled from the input composite; validateInput requires it to be non-empty and buildCommand
	 * turns its items into the script's input paths.
	 */
	private List listInputComposite;

	// main function for testing purposes
	public static void main(String[] args) {
		Display display = new Display();
		Shell shell = new Shell(display);

		FastxtoolkitFastaClippingHistogramComposite composite = new FastxtoolkitFastaClippingHistogramComposite(
				shell, SWT.NONE, 500);
		composite.pack();
		shell.pack();
		shell.open();

		// Standard SWT event loop: dispatch events until the shell closes, sleeping while the
		// queue is empty, then release the display.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		display.dispose();
	}

	// create Composite
	public FastxtoolkitFastaClippingHistogramComposite(Composite parent,
			int style, int preferredWidth) {
		super(parent, style);
		// Each section is attached to the bottom of the one created before it, so creation order
		// is the vertical order; gaps are 20 pixels, or 40 above the query panel and the citation.
		FormLayout layout = new FormLayout();
		layout.marginHeight = 10;
		layout.marginWidth = 20;
		setLayout(layout);

		// create help group
		Composite helpGroup = PreprocessingUtils.createHelpGroup(this, HELP,
				LINK);
		FormData layoutData = new FormData();
		layoutData.top = new FormAttachment(0, 0);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.width = preferredWidth;
		helpGroup.setLayoutData(layoutData);

		// create the input group
		Group groupConfig = createInputGroup(this);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(helpGroup, 20);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.width = preferredWidth;
		groupConfig.setLayoutData(layoutData);

		// create the output group
		Group outputGroup = createOutputGroup(this);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(groupConfig, 20);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.width = preferredWidth;
		outputGroup.setLayoutData(layoutData);

		// create RUN button
		Button buttonRun = new Button(this, SWT.PUSH);
		buttonRun.setText("RUN");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(outputGroup, 20);
		// A 50% attachment puts the button's left edge at the horizontal midpoint; the button
		// itself is not centred.
		layoutData.left = new FormAttachment(50, 0);
		buttonRun.setLayoutData(layoutData);
		buttonRun.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				run();
			}
		});

		ProcessQueryComposite processQueryComposite = new ProcessQueryComposite(
				this, SWT.NONE);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(buttonRun, 40);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.width = preferredWidth;
		processQueryComposite.setLayoutData(layoutData);

		// create citing label
		Label labelCiting = new Label(this, SWT.WRAP);
		labelCiting
				.setText("Cite FastxToolkit:\nPearson WR, Wood T, Zhang Z, Miller W: Comparison of DNA sequences with protein sequences. Genomics. 1997, 46 (1): 24-36. 10.1006/geno.1997.4995.");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(processQueryComposite, 40);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.width = preferredWidth;
		labelCiting.setLayoutData(layoutData);
	}

	// create the output composite
	private Group createOutputGroup(Composite parent) {
		Group composite = new Group(parent, SWT.NONE);
		composite.setText("Output");
		FormLayout layout = new FormLayout();
		layout.marginHeight = 10;
		layout.marginWidth = 20;
		composite.setLayout(layout);
		PreprocessingOutputComposite poc = new PreprocessingOutputComposite(
				composite, SWT.NONE, "Output folder: ");
		FormData layoutData = new FormData();
		layoutData.top = new FormAttachment(0, 0);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.right = new FormAttachment(100, 0);
		poc.setLayoutData(layoutData);
		// Keeps the text control so the folder entered here can be read when RUN is pressed.
		textOutput = poc.getTextControl();
		return composite;
	}

	// create the input composite
	private Group createInputGroup(Composite parent) {
		Group group = new Group(parent, SWT.NONE);
		group.setText("Input");
		group.setLayout(new GridLayout(1, false));

		Label label = new Label(group, SWT.WRAP);
		label.setText("Drag and drop here input FASTA files.");
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		// An empty label with a 10-pixel vertical indent adds space before the file list.
		label = new Label(group, SWT.NONE);
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		((GridData) label.getLayoutData()).verticalIndent = 10;

		PreprocessingInputComposite inputFastaComposite = new PreprocessingInputComposite(
				group, SWT.NONE, "FASTA:", 5, 160);
		inputFastaComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
				false));
		listInputComposite = inputFastaComposite.getListControl();

		return group;
	}

	// run the command
	private void run() {
		// Returns before any dialog or script is created, because validation has already shown its
		// own error.
		if (!validate())
			return;
		try {
			// With fork false, buildCommand runs on the UI thread, which lets it read the SWT list
			// and text widgets directly. The dialog can still be cancelled, and a cancel arrives
			// as InterruptedException.
			new ProgressMonitorDialog(getShell()).run(false, true,
					new IRunnableWithProgress() {
						public void run(IProgressMonitor monitor)
								throws InvocationTargetException,
								InterruptedException {
							buildCommand(monitor);
						}
					});
		} catch (InvocationTargetException e) {
			// Shows the wrapped cause when there is one, so the user sees what buildCommand threw
			// rather than the wrapper.
			MessageDialog.openError(getShell(), TITLE, "Error: "
					+ (e.getCause() != null ? e.getCause() : e));
			e.printStackTrace();
		} catch (InterruptedException e) {
			// A cancel ends the run quietly, with no message.
			return;
		}
	}

	// validate input
	private boolean validate() {
		// Input is checked first and the chain stops at the first failure, so each click shows at
		// most one error dialog.
		if (!validateInput())
			return false;
		if (!PreprocessingUtils.validateOutputFolder(textOutput.getText(), getShell(), TITLE))
			return false;
		return true;
	}

	// validate only input files
	private boolean validateInput() {
		// Only an empty list is rejected; the listed paths are not checked here.
		if (listInputComposite.getItemCount() == 0) {
			MessageDialog.openError(getShell(), TITLE,
					"Error: invalid input files provided");
			return false;
		}
		return true;
	}

	// build the command
	private void buildCommand(IProgressMonitor monitor)
			throws InterruptedException {
		String arrayInputFiles[] = listInputComposite.getItems();
		// One unit of work: the whole script is built and handed off as a single step, ended by
		// monitor.done.
		monitor.beginTask("FASTXTOOLKIT", 1);

		// build the final command
		StringBuilder command = new StringBuilder();
		command.append("#!/bin/bash");
		command.append("\n");
		// Each path becomes a quoted element of a bash array; two inputs give, for example,
		// files[0]='/data/a.fasta' and files[1]='/data/b.fasta'.
		for (int i = 0; i < arrayInputFiles.length; i++) {
			command.append("files[" + i + "]="
					+ shellQuote(PipelineUtils.sanitizeFilePath(arrayInputFiles[i])));
			command.append("\n");
		}

		// generate for loop
		command.append("for file in \"${files[@]}\"");
		command.append("\n");
		command.append("do");
		command.append("\n");
		// Each iteration runs in a subshell that the closing ") &" sends to the background, so all
		// files are processed in parallel.
		command.append("(");
		command.append("\n");

		// set filename base and no extension
		command.append("\tfilebase=$(basename \"$file\")");
		command.append("\n");
		command.append("\tfilenoext=${filebase%.*}");
		command.append("\n");

		// build final command
		command.append(Constants.PIPELINE_FASXTOOLKIT_FASTA_CLIPPING_HISTOGRAM_EXE);
		command.append(" \"${file}\"");
		// The quoted folder, the file's basename and ".png" join into one word, so /data/a.fasta
		// with folder /out becomes /out/a.fasta.png.
		command.append(" " + shellQuote(PipelineUtils.sanitizeFilePath(textOutput.getText()))
				+ "/\"$(basename \"$file\")\"" + ".png");
		command.append("\n");
		command.append(") &");
		command.append("\n");
		command.append("done");
		command.append("\n");

		// wait for all threads to finish
		command.append("wait");
		command.append("\n");

		// run command
		if (!PipelineExecutor.runCommandWithHTTP(
				command.toString(),
				"",
				"",
				PipelineUtils.sanitizeFilePath(textOutput.getText())
						+ "/.fastxtoolkit_command"))
			MessageDialog.openWarning(getShell(), TITLE,
					"Error running command.");

		monitor.done();
	}

	/**
	 * Wraps a value in single quotes so bash reads it as one literal word.
	 */
	private static String shellQuote(String value) {
		// Each embedded quote closes the quoting, adds an escaped quote and reopens it, so a'b
		// becomes 'a'\''b'.
		return "'" + value.replace("'", "'\\''") + "'";
	}

}
