/*
 * Builds an SWT panel that takes stats files, an output folder and an optional plot title, then
 * generates and launches a bash script that runs the nucleotide distribution executable once per
 * file, writing one PNG for each input. The constructor stacks the help, input, output and options
 * groups, the Run button, a process query panel and a citation label with FormLayout, each row 20
 * or 40 pixels below the one before. Run validates the list and the folder. buildCommand then runs
 * inside a progress dialog, reads the list, the output text and the option string, and emits one
 * backgrounded subshell per file followed by a wait.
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

public class FastxtoolkitFastxNucleotideDistributionComposite extends Composite {

    /**
     * Items are the stats file paths from the input composite; validateInput requires at least
     * one, and buildCommand writes one array element for each item.
     */
    private List listInputFastq;
    /**
     * Assigned in createOutputGroup and read at run time, by validateOutput and twice in
     * buildCommand.
     */
    private Text textOutput;

    /**
     * Title of each dialog this panel opens and of the output folder check.
     */
    private final String TITLE = "FASTXTOOLKIT: FASTX Nucleotide Distribution";
    private final String HELP = "FASTX Nucleotide Distribution: FASTA/Q Nucleotide Distribution Plotter.";
    private final String LINK = "Online docs: <a href=\"http://hannonlab.cshl.edu/fastx_toolkit/commandline.html#fastq_nucleotide_distribution_usage\">http://hannonlab.cshl.edu/fastx_toolkit/commandline.html#fastq_nucleotide_distribution_usage</a>";

    /**
     * Definitions built by parseOptions, from which the options composite creates its controls.
     */
    private java.util.List<PreprocessingOption> listPreprocessingOptions;
    /**
     * Produces, through getDefinedOptions, the option text appended to each command line.
     */
    private PreprocessingOptionsScrolledComposite compositeOptions;
    /**
     * Width used for the full-width rows and passed to the options composite.
     */
    private int preferredWidth;

    /**
     * Test this composite.
     *
     * @param args
     */
    public static void main(final String[] args) {
        // Test harness that opens the panel alone in a shell at a width of 500, running the SWT
        // event loop until the shell closes and then disposing the display.
        final Display display = new Display();
        final Shell shell = new Shell(display);
        final FastxtoolkitFastxNucleotideDistributionComposite composite = new FastxtoolkitFastxNucleotideDistributionComposite(shell, SWT.NONE, 500);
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
     * @param preferredWidth
     */
    public FastxtoolkitFastxNucleotideDistributionComposite(Composite parent, int style, int preferredWidth) {
        super(parent, style);

        // Must be set before createOptionsGroup runs, because that method reads it.
        this.preferredWidth = preferredWidth;

        FormLayout layout = new FormLayout();
        layout.marginHeight = 10;
        layout.marginWidth = 20;
        setLayout(layout);
        
        // Rows are chained with top attachments, each 20 pixels below the previous control, at the
        // left edge and preferredWidth wide; reordering rows means updating which control each top
        // attachment points to.
        Composite helpGroup = PreprocessingUtils.createHelpGroup(this, HELP, LINK);
        FormData layoutData = new FormData();
        layoutData.top = new FormAttachment(0, 0);
        layoutData.left = new FormAttachment(0, 0);
        layoutData.width = preferredWidth;
        helpGroup.setLayoutData(layoutData);

        Group groupConfig = createInputGroup(this);
        layoutData =new FormData();
        layoutData.top = new FormAttachment(helpGroup, 20);
        layoutData.left = new FormAttachment(0, 0);
        layoutData.width = preferredWidth;
        groupConfig.setLayoutData(layoutData);

        Group outputGroup = createOutputGroup(this);
        layoutData =new FormData();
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
        // Left edge at 50 percent places the button's left side at the midpoint of the panel.
        layoutData.left = new FormAttachment(50, 0);
        buttonRun.setLayoutData(layoutData);
        // Clicking Run only goes as far as validation allows.
        buttonRun.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                run();
            }
        });

        // Placed 40 pixels below the Run button, with the citation label another 40 pixels below
        // it.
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
     * Calls parseOptions before building the scrolled composite so the definitions exist when it
     * reads them; the composite occupies one cell of the four-column grid.
     */
    private Group createOptionsGroup(Composite parent) {
        parseOptions();

        Group composite = new Group(parent, SWT.NONE);
        composite.setText("Options");

        GridLayout layout = new GridLayout(4, false);
        layout.marginHeight = 10;
        layout.marginWidth = 20;
        composite.setLayout(layout);

        // Create options composite
        compositeOptions = new PreprocessingOptionsScrolledComposite(composite, SWT.NONE, listPreprocessingOptions, preferredWidth);
        GridData layoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false, 1, 1);
        compositeOptions.setLayoutData(layoutData);

        return composite;
    }

    /**
     * The output composite spans the group's width through left and right attachments at 0 and 100
     * percent; its text control becomes textOutput.
     */
    private Group createOutputGroup(Composite parent) {
        Group composite = new Group(parent, SWT.NONE);
        composite.setText("Output");

        FormLayout layout = new FormLayout();
        layout.marginHeight = 10;
        layout.marginWidth = 20;
        composite.setLayout(layout);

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
     * Inside this FormLayout group, the input composite spans the full width, and the note is
     * attached 10 pixels below it with its left edge aligned to the composite's left edge through
     * SWT.LEFT alignment.
     */
    private Group createInputGroup(Composite parent) {
        Group composite = new Group(parent, SWT.NONE);
        composite.setText("Input");

        FormLayout layout = new FormLayout();
        layout.marginHeight = 10;
        layout.marginWidth = 20;
        composite.setLayout(layout);

        // Create input stats file list 
        PreprocessingInputComposite inputFastqComposite = new PreprocessingInputComposite(composite, SWT.NONE, "Stats file:");	
        FormData layoutData = new FormData();
        layoutData.top = new FormAttachment(0, 0);
        layoutData.left = new FormAttachment(0, 0);
        layoutData.right = new FormAttachment(100, 0);
        inputFastqComposite.setLayoutData(layoutData);

        // Get list composite
        listInputFastq = inputFastqComposite.getListControl();

        // Add associated text
        Label label = new Label(composite, SWT.WRAP);
        label.setText("FASTQ/A Nucleotide Distribution requires stats files generated with FASTQ/A Quality Stats tool.");
        layoutData = new FormData();
        layoutData.top = new FormAttachment(inputFastqComposite, 10);
        layoutData.left = new FormAttachment(inputFastqComposite, 0, SWT.LEFT);
        label.setLayoutData(layoutData);

        return composite;
    }

    /**
     * Run and wait.
     */
    private void run() {
        // Check we have all needed parameters
        if (!validate()) {
            return;
        }

        // Run command
        try {
            // fork=false keeps buildCommand on the UI thread so it may touch SWT widgets;
            // cancelable=true offers a Cancel button. A failure inside the runnable comes back as
            // InvocationTargetException, whose cause, if any, is shown in the error dialog.
            new ProgressMonitorDialog(getShell()).run(false, true, new IRunnableWithProgress() {
                @Override
                public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                    buildCommand(monitor);
                }
            });
        } catch (InvocationTargetException e) {
            MessageDialog.openError(getShell(), TITLE, "Error: " + (e.getCause() != null ? e.getCause() : e));
            e.printStackTrace();
        } catch (InterruptedException ie) {
        }
    }

    /**
     * Each check returns false at its first failure, so at most one error dialog appears per
     * attempt, and the output folder is checked only after the input list passes.
     */
    private boolean validate() {
        // We need at least one input stats file
        if (!validateInput()) {
            return false;
        }

        if (!validateInput()) {
            return false;
        }

        // We need one output directory
        if (!validateOutput()) {
            return false;
        }

        return true;
    }

    private boolean validateInput() {
        // We need at least one input file
        if (listInputFastq.getItemCount() == 0) {
            MessageDialog.openError(getShell(), TITLE, "Provide one input file at least.");
            return false;
        }

        return true;
    }

    /**
     * Output folder can not be null or empty
     * @return 	Return true if validation of output folder is ok.
     */
    private boolean validateOutput() {
        // Returns the helper's result for the raw folder text, passing the shell and TITLE along.
        return PreprocessingUtils.validateOutputFolder(textOutput.getText(), getShell(), TITLE);
    }


    /**
     * Creates the list if it is null and adds the -t title definition; if PreprocessingOption
     * rejects it, a warning shows the message and the list lacks that entry.
     */
    private void parseOptions() {
        // Parse options
        if (listPreprocessingOptions == null) {
            listPreprocessingOptions = new ArrayList<PreprocessingOption>();
        }

        try {
            listPreprocessingOptions.add(new PreprocessingOption("-t", "Title: will be plotted on the graph.", 1, ""));
        } catch (PreprocessingOption.PreprocessingOptionInvalidTypeException e) {
            MessageDialog.openWarning(getShell(), TITLE, "Error parsing option: " + e.getMessage());
        }

    }

    private void buildCommand(IProgressMonitor monitor) throws InterruptedException {
        // The option string and output folder are read before the task begins; outputBase feeds
        // each -o path, while the command file path further down reads the text box again.
        String parsedOptions = compositeOptions.getDefinedOptions();
        String outputBase = textOutput.getText();
        monitor.beginTask("FASTXTOOLKIT", 1);

        // Create command
        StringBuilder command = new StringBuilder();
        command.append("#!/bin/bash");
        command.append("\n");

        // Input files
        for (int i = 0; i < listInputFastq.getItemCount(); i++) {
            // Each sanitized path is single-quoted into its own array slot, e.g.
            // files[1]='/data/s2.txt' for a second file whose path sanitizing leaves unchanged, so
            // spaces or quotes in a path cannot split it.
            command.append("files[" + i + "]=" + shellQuote(PipelineUtils.sanitizeFilePath(listInputFastq.getItem(i))));
            command.append("\n");
        }
        command.append("for file in \"${files[@]}\"");
        command.append("\n");
        command.append("do");
        command.append("\n");
        // Wrapping each iteration in ( ... ) & starts a background subshell per file, so all plots
        // are generated in parallel.
        command.append("(");
        command.append("\n");
        command.append("\t" + "filebase=$(basename \"$file\")");
        command.append("\n");
        // Removes the shortest suffix starting at a dot: /data/s1.stats.txt gives filebase
        // s1.stats.txt and filenoext s1.stats.
        command.append("\t" + "filenoext=${filebase%.*}");
        command.append("\n");
        command.append(Constants.PIPELINE_FASXTOOLKIT_FASTX_NUCLEOTIDE_DISTRIBUTION_EXE);
        command.append(" " + "-i \"${file}\"");
        // The plot path is the quoted output folder, a slash, the base name without its last
        // extension, and .png; with folder /out and input /data/s1.txt the plot is /out/s1.png.
        command.append(" " + "-o " + shellQuote(PipelineUtils.sanitizeFilePath(outputBase)) + "/\"${filenoext}\".png");
        // Options come after -i and -o here, so the -t flag and its value end each command line.
        command.append(" " + parsedOptions);
        command.append("\n");
        command.append(") &");
        command.append("\n");
        command.append("done");
        command.append("\n");
        // Blocks the script until all background subshells have exited, so it does not finish
        // while a plot is still being written.
        command.append("wait");
        command.append("\n");

        // Run process and wait for finish
        if (!PipelineExecutor.runCommandWithHTTP(command.toString(), "", "", PipelineUtils.sanitizeFilePath(textOutput.getText()) + "/.fastxtoolkit_command")) {
            MessageDialog.openWarning(getShell(), TITLE, "Error running command.");
        }

        monitor.done();
    }

    /**
     * Wraps a value in single quotes so bash reads it as one literal word.
     */
    private static String shellQuote(String value) {
        // Each embedded quote becomes '\'' (close, escaped quote, reopen), so it's becomes
        // 'it'\''s'; a null value throws NullPointerException at replace.
        return "'" + value.replace("'", "'\\''") + "'";
    }
}
