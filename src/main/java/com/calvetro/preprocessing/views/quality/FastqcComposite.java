/*
 * Builds a panel that runs a sequence quality tool on FASTQ files. It stacks help, input, output,
 * options, a RUN button and a process-query panel with FormLayout, each section fixed to
 * preferredWidth. On RUN, validate checks the output folder through PreprocessingUtils and then
 * requires at least one input file. If both pass, a ProgressMonitorDialog calls buildCommand,
 * which writes a bash script that runs the tool once per file in parallel background subshells.
 * Each run writes into its own subfolder of the output folder, and the script waits for all of
 * them. The script goes to PipelineExecutor.runCommandWithHTTP; a false result shows a warning,
 * and exceptions from the build are shown as an error dialog.
 */
package com.calvetro.preprocessing.views.quality;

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

/**
 * The FastqcComposite provides with a gui to run the fastqc tool. It includes a DnD file component
 * to load the input files.
 *
 */
public class FastqcComposite extends Composite {

  //OUTPUT controls.
  private Text textOutput;
  /**
   * Optional; when it is left empty, buildCommand adds no -c option to the script.
   */
  private Text textContaminants;

  private final String TITLE = "FastQC";
  private final String HELP = "FastQC: A quality control tool for high throughput sequence data.\n\nFastQC aims to provide a simple way to do some quality control checks on raw sequence data coming from high throughput sequencing pipelines. It provides a modular set of analyses which you can use to give a quick impression of whether your data has any problems of which you should be aware before doing any further analysis";
  private final String LINK = "Online docs: <a href=\"http://www.bioinformatics.babraham.ac.uk/projects/fastqc/\">http://www.bioinformatics.babraham.ac.uk/projects/fastqc/</a>";


  /**
   * Holds the input file paths; validate requires at least one item, and buildCommand writes one
   * array entry per item.
   */
  private List listInputComposite;

  /**
   * Launch the application.
   *
   * @param args
   */
  public static void main(String[] args) {
    Display display = new Display();
    Shell shell = new Shell(display);
    FastqcComposite composite = new FastqcComposite(shell, SWT.NONE, 600);
    composite.pack();
    shell.pack();
    shell.open();
    // Runs the standard SWT event loop until the shell closes, sleeping whenever no events are
    // queued.
    while (!shell.isDisposed()) {
      if (!display.readAndDispatch())
        display.sleep();
    }
    display.dispose();
  }

  /**
   * Constructor
   *
   * @param parent
   * @param style
   */
  public FastqcComposite(Composite parent, int style, int preferredWidth) {
    super(parent, style);
    FormLayout layout = new FormLayout();
    layout.marginHeight = 10;
    layout.marginWidth = 20;
    setLayout(layout);

    // Help section
    Composite helpGroup = PreprocessingUtils.createHelpGroup(this, HELP, LINK);
    FormData layoutData = new FormData();
    layoutData.top = new FormAttachment(0, 0);
    layoutData.left = new FormAttachment(0, 0);
    // Every section gets the same fixed width so all of them line up; with the 600 passed from
    // main, each is 600 pixels wide.
    layoutData.width = preferredWidth;
    helpGroup.setLayoutData(layoutData);

    // Input section
    Group groupInput = createInputGroup(this);
    layoutData = new FormData();
    layoutData.top = new FormAttachment(helpGroup, 20);
    layoutData.left = new FormAttachment(0, 0);
    layoutData.width = preferredWidth;
    groupInput.setLayoutData(layoutData);

    // Output section
    Group outputGroup = createOutputGroup(this);
    layoutData = new FormData();
    layoutData.top = new FormAttachment(groupInput, 20);
    layoutData.left = new FormAttachment(0, 0);
    layoutData.width = preferredWidth;
    outputGroup.setLayoutData(layoutData);

    // Options section
    Group optionsGroup = createOptionsGroup(this);
    layoutData = new FormData();
    layoutData.top = new FormAttachment(outputGroup, 20);
    layoutData.left = new FormAttachment(0, 0);
    layoutData.width = preferredWidth;
    optionsGroup.setLayoutData(layoutData);

    // Run button
    Button buttonRun = new Button(this, SWT.PUSH);
    buttonRun.setText("RUN");
    layoutData = new FormData();
    layoutData.top = new FormAttachment(optionsGroup, 20);
    layoutData.left = new FormAttachment(50, 0);
    buttonRun.setLayoutData(layoutData);
    buttonRun.addSelectionListener(new SelectionAdapter() {

      @Override
      public void widgetSelected(SelectionEvent e) {
        run();
      }
    });

    // Process
    ProcessQueryComposite processComposite = new ProcessQueryComposite(this, SWT.NULL);
    layoutData = new FormData();
    // The process-query panel sits 40 pixels under the RUN button, twice the gap used between the
    // other sections.
    layoutData.top = new FormAttachment(buttonRun, 40);
    layoutData.left = new FormAttachment(0, 0);
    layoutData.width = preferredWidth;
    processComposite.setLayoutData(layoutData);

  }

  /**
   * Creates the input group.
   *
   * @param parent
   * @return
   */
  private Group createInputGroup(Composite parent) {
    Group group = new Group(parent, SWT.NONE);
    group.setText("Input");
    // A one-column grid stacks the hint, a spacer and the input control.
    group.setLayout(new GridLayout(1, false));

    Label label = new Label(group, SWT.WRAP);
    label.setText("Drag and drop here input FASTQ files.");
    label.setLayoutData(new GridData(SWT.WRAP, SWT.CENTER, false, false));

    // This label has no text; with its 10 pixel vertical indent it only adds space between the
    // hint and the input control.
    label = new Label(group, SWT.NONE);
    label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
    ((GridData) label.getLayoutData()).verticalIndent = 10;

    // Input FASTQ control
    PreprocessingInputComposite inputFastaComposite = new PreprocessingInputComposite(group,
        SWT.NONE, "FASTQ:", 5, 160);
    // Fills the group's width and takes extra horizontal space when the group grows.
    inputFastaComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

    listInputComposite = inputFastaComposite.getListControl();
    return group;
  }

  /**
   * Creates the options group to specify the contaminant file
   *
   * @param parent
   * @return
   */
  private Group createOptionsGroup(Composite parent) {
    Group composite = new Group(parent, SWT.NULL);
    composite.setText("Options");
    // These margins match the FormLayout margins used by the other groups.
    GridLayout layout = new GridLayout();
    layout.marginHeight = 10;
    layout.marginWidth = 20;
    composite.setLayout(layout);

    PreprocessingOutputComposite poc = new PreprocessingOutputComposite(composite, SWT.NONE,
        "Contaminants file \n(Optional): ", 3, 160);
    poc.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    // Kept so that buildCommand can read the contaminants path.
    textContaminants = poc.getTextControl();
    return composite;
  }

  /**
   * Creates the output group.
   *
   * @param parent
   * @return
   */
  private Group createOutputGroup(Composite parent) {
    Group composite = new Group(parent, SWT.NULL);
    composite.setText("Output");
    FormLayout layout = new FormLayout();
    layout.marginHeight = 10;
    layout.marginWidth = 20;
    composite.setLayout(layout);

    // Output control
    PreprocessingOutputComposite poc = new PreprocessingOutputComposite(composite, SWT.NONE,
        "Output folder: ");
    FormData layoutData = new FormData();
    layoutData.top = new FormAttachment(0, 0);
    layoutData.left = new FormAttachment(0, 0);
    layoutData.right = new FormAttachment(100, 0);
    poc.setLayoutData(layoutData);
    // Kept so that validateOutput and buildCommand read the folder text from this control.
    textOutput = poc.getTextControl();
    return composite;
  }

  /**
   * Start to run the command. If validate is ok, start to create the command
   */
  private void run() {

    if (!validate())
      return;

    // Create command and start execution
    try {
      // With fork set to false the runnable runs on the UI thread, which buildCommand needs
      // because it reads widget text and may open a dialog; with cancelable set to false the
      // dialog offers no cancel.
      new ProgressMonitorDialog(getShell()).run(false, false,
          new IRunnableWithProgress() {
            public void run(IProgressMonitor monitor) throws InvocationTargetException,
            InterruptedException {
              buildCommand(monitor);
            }
          });
    } catch (InvocationTargetException e) {
      // Errors thrown inside buildCommand arrive wrapped here; they are printed and reported to
      // the user.
      e.printStackTrace();
      MessageDialog.openError(getShell(), TITLE, "Error running command.");
    } catch (InterruptedException e) {
      // Ignore
    }
  }

  /**
   * Validates the input.
   *
   * @return
   */
  private boolean validate() {

    // Validate output
    if (!validateOutput())
      return false;

    // Validate input
    if (listInputComposite.getItemCount() == 0) {
      // Reached only after the output folder passed, so when both are wrong only the output
      // problem is reported.
      MessageDialog.openError(getShell(), TITLE, "Invalid input. Provide one file at least");
      return false;
    }

    return true;
  }

  /**
   * Validates the output.
   *
   * @return
   */
  private boolean validateOutput() {
    // All rules for the folder live in PreprocessingUtils.validateOutputFolder, and its boolean is
    // returned unchanged.
    return PreprocessingUtils.validateOutputFolder(textOutput.getText(), getShell(), TITLE);
  }

  /**
   * Internal method to create the FastQC command based on the GUI's options.
   *
   * @param monitor
   */
  private void buildCommand(IProgressMonitor monitor) throws InterruptedException {
    // command building
    // fastqc command for each file to create output folder in the project one
    // with its own basefile.

    String oPath = PipelineUtils.sanitizeFilePath(textOutput.getText());

    // Items are taken in list order, which fixes the array indices written below.
    String[] selectedFiles = listInputComposite.getItems();

    // The total work equals the number of input files.
    monitor.beginTask(TITLE.toUpperCase(), selectedFiles.length);

    StringBuilder command = new StringBuilder();
    // The bash shebang matters because the array syntax and the ${...%.*} expansion below are bash
    // features.
    command.append("#!/bin/bash");
    command.append("\n");

    // store the input files in an array
    for (int i = 0; i < selectedFiles.length; i++) {
      // With two inputs a.fastq and b.fq this writes files[0]="a.fastq" and files[1]="b.fq", each
      // path first passed through sanitizeFilePath.
      command.append("files[" + i + "]=\""
          + PipelineUtils.sanitizeFilePath(selectedFiles[i]) + "\"");
      command.append("\n");
    }

    command.append("for file in \"${files[@]}\""); // for each file in the input files
    command.append("\n");
    command.append("do");
    command.append("\n");
    // The parentheses open one subshell per file, so filebase and filenoext set inside it stay
    // local to that iteration.
    command.append("(");
    command.append("\n");
    command.append("\tfilebase=$(basename \"$file\")"); // get filebase without path
    command.append("\n");
    // ${filebase%.*} cuts the shortest suffix that starts at a dot, so sample.R1.fastq gives
    // sample.R1, x.fastq.gz gives x.fastq, and a name without a dot stays as is.
    command.append("\tfilenoext=${filebase%.*}"); // remove extension
    command.append("\n");
    // The folder is created only if it does not already exist, so a rerun into the same output
    // folder reuses it; mkdir without -p needs oPath itself to exist, and two inputs with the same
    // base name share one folder.
    command.append("\tif [ ! -d " + oPath + "/\"${filenoext}\" ]; then"); // create directory
    command.append("\n");
    command.append("\t\tmkdir " + oPath + "/\"${filenoext}\"");
    command.append("\n");
    command.append("\tfi");
    command.append("\n");
    command.append("\t");
    command.append(Constants.PIPELINE_FASTQC_PATH);
    // The -c option is added only when the contaminants text is non-empty.
    if (!textContaminants.getText().isEmpty()) {
      command.append(" -c "
          + PipelineUtils.sanitizeFilePath(textContaminants.getText()));
    }
    // The extra spaces around the arguments do not change how bash splits them.
    command.append(" --outdir " + oPath + "/\"${filenoext}\" ");
    command.append(" \"${file}\" ");
    command.append(" \n");
    // The trailing & runs each subshell in the background, so all files are processed at the same
    // time instead of one after another.
    command.append(") &");// fork into background mode
    command.append("\n");
    command.append("done");
    command.append("\n");
    // wait keeps the script running until every background run has finished.
    command.append("wait");
    command.append("\n");

    // The executor gets the script text, two empty strings and a path named .fastqc_command inside
    // the output folder; a false result shows a warning, and monitor.done runs in either case.
    boolean res = PipelineExecutor.runCommandWithHTTP(command.toString(), "", "", oPath + "/.fastqc_command");
    if (!res)
      MessageDialog.openWarning(getShell(), TITLE, "Error running command.");

    monitor.done();
  }
}
