/*
 * Builds an SWT form that collects FASTA/FASTQ input files, an output folder and one option. On
 * RUN it writes a bash script that filters each input with an external executable and hands the
 * script to PipelineExecutor. The constructor stacks a help block, the input, output and options
 * groups, the RUN button, a process query panel and a citation label from top to bottom. The group
 * builders store the input list, the output text and the options panel in fields that run() reads
 * later. run() checks the inputs and then the output folder, and only then calls buildCommand
 * inside a progress dialog.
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

public class FastxtoolkitFastxArtifactsFilterComposite extends Composite {

    /**
     * Shows the form by itself in a shell at width 500 and runs the SWT event loop until the shell
     * is closed, then releases the display.
     */
    public static void main(String[] args) {
        Display display = new Display();
        Shell shell = new Shell(display);
        FastxtoolkitFastxArtifactsFilterComposite composite = new FastxtoolkitFastxArtifactsFilterComposite(shell, SWT.NONE, 500);
        composite.pack();
        shell.pack();
        shell.open();
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch())
                display.sleep();
        }
        display.dispose();
    }

    /**
     * Used as the title of every dialog this form opens, including the output-folder check.
     */
    private final String TITLE = "FASTXTOOLKIT: FASTX Artifacts Filter";
    private final String HELP = "FASTX Artifacts Filter: Filter artifacts in FASTA/FASTQ files.";
    private final String LINK = "Online docs: <a href=\"http://hannonlab.cshl.edu/fastx_toolkit/commandline.html#fastx_artifacts_usage\">http://hannonlab.cshl.edu/fastx_toolkit/commandline.html#fastx_artifacts_usage</a>";

    private Text textOutput;
    private List listInputComposite;
    private PreprocessingOptionsScrolledComposite compositeOptions;
    /**
     * Width in pixels given to the help, input, output and options blocks, the process panel and
     * the citation label, and passed on to the options panel.
     */
    private int preferredWidth;
    /**
     * Stays null until createOptionsGroup calls parseOptions, which fills it before the options
     * panel is built from it.
     */
    private java.util.List<PreprocessingOption> listPreprocessingOptions;

    public FastxtoolkitFastxArtifactsFilterComposite(Composite parent, int style, int sizeWidth) {
        super(parent, style);
        preferredWidth = sizeWidth;

        FormLayout layout = new FormLayout();
        layout.marginHeight = 10;
        layout.marginWidth = 20;
        this.setLayout(layout);

        // Each block is attached 20 pixels below the one before it, so moving a block also means
        // changing the attachment target of the block that follows it.
        Composite compositeHelp = PreprocessingUtils.createHelpGroup(this, HELP, LINK);
        FormData formDataHelp = new FormData();
        formDataHelp.top = new FormAttachment(0, 0);
        formDataHelp.left = new FormAttachment(0, 0);
        formDataHelp.width = preferredWidth;
        compositeHelp.setLayoutData(formDataHelp);

        // These builders must run before RUN can be pressed, because they set listInputComposite,
        // textOutput and compositeOptions, which run() and buildCommand read.
        Group compositeInput = createInputGroup(this);
        FormData formDataInput = new FormData();
        formDataInput.top = new FormAttachment(compositeHelp, 20);
        formDataInput.left = new FormAttachment(0, 0);
        formDataInput.width = preferredWidth;
        compositeInput.setLayoutData(formDataInput);

        Group compositeOutput = createOutputGroup(this);
        FormData formDataOutput = new FormData();
        formDataOutput.top = new FormAttachment(compositeInput, 20);
        formDataOutput.left = new FormAttachment(0, 0);
        formDataOutput.width = preferredWidth;
        compositeOutput.setLayoutData(formDataOutput);

        Group compositeOptionsFasxt = createOptionsGroup(this);
        FormData formDataOptionsFasxt = new FormData();
        formDataOptionsFasxt.top = new FormAttachment(compositeOutput, 20);
        formDataOptionsFasxt.left = new FormAttachment(0, 0);
        formDataOptionsFasxt.width = preferredWidth;
        compositeOptionsFasxt.setLayoutData(formDataOptionsFasxt);

        Button buttonRun = new Button(this, SWT.PUSH);
        buttonRun.setText("RUN");
        FormData formDataRun = new FormData();
        formDataRun.top = new FormAttachment(compositeOptionsFasxt, 20);
        // This attaches the button's left edge at half the form width; it does not centre the
        // button.
        formDataRun.left = new FormAttachment(50, 0);
        buttonRun.setLayoutData(formDataRun);
        buttonRun.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                run();
            }
        });

        ProcessQueryComposite processQueryComposite = new ProcessQueryComposite(this, SWT.NONE);
        // The formDataOutput variable is pointed at a new FormData here and again for the citation
        // label, so the output group keeps its own layout data.
        formDataOutput = new FormData();
        formDataOutput.top = new FormAttachment(buttonRun, 40);
        formDataOutput.left = new FormAttachment(0, 0);
        formDataOutput.width = preferredWidth;
        processQueryComposite.setLayoutData(formDataOutput);

        Label labelCiting = new Label(this, SWT.WRAP);
        labelCiting.setText(
                "Cite FastxToolkit:\n" +
                        "Pearson WR, Wood T, Zhang Z, Miller W: Comparison of DNA sequences with protein sequences. " +
                        "Genomics. 1997, 46 (1): 24-36. 10.1006/geno.1997.4995."
        );
        formDataOutput = new FormData();
        formDataOutput.top = new FormAttachment(processQueryComposite, 40);
        formDataOutput.left = new FormAttachment(0, 0);
        formDataOutput.width = preferredWidth;
        labelCiting.setLayoutData(formDataOutput);
    }

    private Group createInputGroup(Composite parent) {
        Group group = new Group(parent, SWT.NONE);
        group.setText("Input");
        group.setLayout(new GridLayout(1, false));

        Label label = new Label(group, SWT.WRAP);
        label.setText("Drag and drop here input FASTQ/A files.");
        label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

        // This empty label with a 10-pixel indent only adds space above the file list.
        label = new Label(group, SWT.NONE);
        label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
        ((GridData) label.getLayoutData()).verticalIndent = 10;

        PreprocessingInputComposite compositeInputs = new PreprocessingInputComposite(group, SWT.NONE, "FASTQ/A:", 5, 160);
        compositeInputs.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // The list control is kept so that validation and script building read the dropped file
        // paths straight from it.
        listInputComposite = compositeInputs.getListControl();

        return group;
    }

    private Group createOptionsGroup(Composite parent) {
        // The option list must be filled before the scrolled panel is created from it.
        parseOptions();

        Group composite = new Group(parent, SWT.NONE);
        composite.setText("Options");
        GridLayout layout = new GridLayout(4, false);
        layout.marginHeight = 10;
        layout.marginWidth = 20;
        composite.setLayout(layout);

        compositeOptions = new PreprocessingOptionsScrolledComposite(composite, SWT.NONE, listPreprocessingOptions, preferredWidth);
        GridData layoutDataOptions = new GridData(SWT.FILL, SWT.BEGINNING, true, false, 1, 1);
        compositeOptions.setLayoutData(layoutDataOptions);

        return composite;
    }

    /**
     * Appends the -Q33 option on every call, and the list is created only when it is null, so
     * calling this twice would add the option twice. If the option is rejected, a warning is shown
     * and the panel is built without it.
     */
    private void parseOptions() {
        if (listPreprocessingOptions == null)
            listPreprocessingOptions = new ArrayList<>();

        try {
            listPreprocessingOptions.add(new PreprocessingOption("-Q33", "Adjust FASTQ input file quality scores (Use it when output is empty).", 2, ""));

        } catch (PreprocessingOption.PreprocessingOptionInvalidTypeException e) {
            MessageDialog.openWarning(getShell(), TITLE, "Error parsing option: " + e.getMessage());
        }
    }

    private Group createOutputGroup(Composite parent) {
        Group composite = new Group(parent, SWT.NONE);
        composite.setText("Output");
        FormLayout layout = new FormLayout();
        layout.marginHeight = 10;
        layout.marginWidth = 20;
        composite.setLayout(layout);

        PreprocessingOutputComposite poc = new PreprocessingOutputComposite(composite, SWT.NONE, "Output folder: ");
        FormData formData = new FormData();
        formData.top = new FormAttachment(0, 0);
        formData.left = new FormAttachment(0, 0);
        formData.right = new FormAttachment(100, 0);
        poc.setLayoutData(formData);
        // This text is read by validateOutput, used for every output path in the script, and used
        // for where the command file is written.
        textOutput = poc.getTextControl();

        return composite;
    }

    private void run() {
        if (!validate())
            return;

        try {
            // Passing false runs buildCommand on the UI thread, which is why it can open a
            // MessageDialog directly; passing true lets the user cancel. A cancel raises
            // InterruptedException, which ends the run without a message.
            new ProgressMonitorDialog(getShell()).run(false, true, new IRunnableWithProgress() {
                @Override
                public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                    buildCommand(monitor);
                }
            });
        } catch (InvocationTargetException e) {
            // Shows the wrapped cause when there is one, so the user sees the real failure rather
            // than the wrapper.
            MessageDialog.openError(getShell(), TITLE, "Error: " + (e.getCause() != null ? e.getCause() : e));
            e.printStackTrace();
        } catch (InterruptedException e) {
        }
    }

    private boolean validate() {
        // The inputs are checked first, so when both the inputs and the output are bad, only the
        // input error is shown.
        if (!validateInput())
            return false;
        if (!validateOutput())
            return false;

        return true;
    }

    private boolean validateOutput() {
        return PreprocessingUtils.validateOutputFolder(textOutput.getText(), getShell(), TITLE);
    }

    private boolean validateInput() {
        // Only an empty list is rejected; the paths themselves are not checked here.
        if (listInputComposite.getItemCount() == 0) {
            MessageDialog.openError(getShell(), TITLE, "Error: invalid input files provided");
            return false;
        }
        return true;
    }

    private void buildCommand(IProgressMonitor monitor) throws InterruptedException {
        monitor.beginTask("FASTXTOOLKIT", 1);

        // The options string goes into the script unquoted, so each defined flag becomes a
        // separate shell word.
        String parsedOptions = compositeOptions.getDefinedOptions();

        StringBuilder script = new StringBuilder();
        script.append("#!/bin/bash");
        script.append("\n");

        // Two dropped files give lines of the form files[0]='a.fq' and files[1]='b.fq', with
        // indices matching their order in the list.
        for (int i = 0; i < listInputComposite.getItemCount(); i++) {
            script.append("files[" + i + "]=" + shellQuote(PipelineUtils.sanitizeFilePath(listInputComposite.getItem(i))));
            script.append("\n");
        }

        script.append("for file in \"${files[@]}\"");
        script.append("\n");
        script.append("do");
        script.append("\n");
        // Each file is processed in its own background subshell, so the files run in parallel. The
        // exit 1 in the skip check ends only that subshell, and the wait below holds the script
        // until every subshell has finished.
        script.append("(");
        script.append("\n");
        script.append("\tfilebase=$(basename \"$file\")");
        script.append("\n");
        // Strips the last extension, so reads.fastq gives reads.
        script.append("\tfilenoext=${filebase%.*}");
        script.append("\n");
        // An input that is the same file as its output target is skipped, so it is never
        // overwritten while being read.
        script.append("\tif [ \"${file}\" -ef " + shellQuote(PipelineUtils.sanitizeFilePath(textOutput.getText()))
                + "/\"${filebase}\" ]; then echo \"Skipping ${file}: output would overwrite input\" >&2; exit 1; fi");
        script.append("\n");
        script.append(Constants.PIPELINE_FASXTOOLKIT_FASTX_ARTIFACTS_FILTER_EXE);
        script.append(" " + parsedOptions);
        script.append(" -i \"${file}\"");
        // The output keeps the input's base name: an input /data/x.fq with output folder /out is
        // written to /out/x.fq.
        script.append(" -o " + shellQuote(PipelineUtils.sanitizeFilePath(textOutput.getText())) + "/\"${filebase}\"");
        script.append("\n");
        script.append(") &");
        script.append("\n");
        script.append("done");
        script.append("\n");
        script.append("wait");
        script.append("\n");

        // The script is also saved as .fastxtoolkit_command inside the output folder. A false
        // result only raises a warning, and the monitor is still closed afterwards.
        boolean commandRun = PipelineExecutor.runCommandWithHTTP((script.toString()), "", "", PipelineUtils.sanitizeFilePath(textOutput.getText()) + "/.fastxtoolkit_command");
        if (!commandRun)
            MessageDialog.openWarning(getShell(), TITLE, "Error running command.");

        monitor.done();
    }

    /**
     * Wraps the value in single quotes and turns each embedded quote into a close quote, an
     * escaped quote and a reopen quote, so a'b becomes 'a'\''b' and reaches bash as one literal
     * word.
     */
    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }
}
