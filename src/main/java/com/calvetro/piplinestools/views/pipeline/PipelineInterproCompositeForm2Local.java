/*
 * Builds an SWT form that collects a local FASTA file, an output folder and a set of InterPro
 * programs, then hands them to an InterproRestLauncher inside a background Eclipse Job. The
 * constructor stacks the description, input, programs, output, Run button, help and citation
 * sections with FormLayout attachments, and the section builders assign the widget fields that
 * later methods read. Pressing Run calls validate, reads the fields on the UI thread, and
 * schedules the job. In the job, the launcher gets either a comma-joined program list or no list
 * at all, plus the email stored in the preferences. Program selection depends on programArray and
 * InterproPrograms.values() having the same order, index by index.
 */
package com.calvetro.piplinestools.views.pipeline;

import com.calvetro.commons.model.DropManager;
import com.calvetro.javabiotoolkit.exceptions.FastaReaderNotParsedException;
import com.calvetro.piplinestools.model.pipeline.InterproPrograms;
import com.calvetro.piplinestools.model.pipeline.InterproRestLauncher;
import com.calvetro.servercommons.fileexplorer.FileExplorer;
import com.calvetro.utils.PreferenceManager;
import com.calvetro.utils.WorkspaceUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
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
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * 
 * Graphical interface for the <b>InterproScan REST Service</b>
 * 
 */
public class PipelineInterproCompositeForm2Local extends Composite {
    /**
     * Used as the title of every warning dialog that validate opens.
     */
    private final String TITLE = "InterPro";

    /**
     * Both path fields are read-only, so the user can only change them through their Browse
     * dialogs or the DropManager attached to each. They are assigned inside createInputComposite
     * and createOutputComposite, and run and validate read them later.
     */
    private Text textInputFile;
    private Text textOutputFolder;

    /**
     * Each check box is created and labelled in createProgramsGroup from the matching
     * InterproPrograms constant's label.
     */
    private Button buttonBlastProDom;
    private Button buttonFPrintScan;
    private Button buttonHmmPir;
    private Button buttonHmmPfam;
    private Button buttonHmmSmart;
    private Button buttonHmmTigr;
    private Button buttonProfileScan;
    private Button buttonHamap;
    private Button buttonPatternScan;
    private Button buttonSuperFamily;
    private Button buttonSignalPHmm;
    private Button buttonTmHmm;
    private Button buttonHmmPanther;
    private Button buttonGene3d;

    private Button buttonProgramsAll;
    private Button buttonProgramsNone;

    private Button buttonRun;
    /**
     * Holds the fourteen program check boxes. Its order must match InterproPrograms.values(),
     * because getSelectedPrograms turns array index i into the i-th enum constant. It stays null
     * until createProgramsGroup runs.
     */
    private Button[] programArray;
    /**
     * Pixel width shared by the input-file and output-folder text fields.
     */
    private final int TEXT_WIDTH = 300;

    /**
     * preferredWidth fixes the width of the description, the three sections, the help group and
     * the citation. Each section's top is attached 20 pixels below the previous one, and its left
     * edge is aligned with that previous control.
     */
    public PipelineInterproCompositeForm2Local(Composite parent, int style, int preferredWidth) {
        super(parent, style);
        {
            FormLayout layout = new FormLayout();
            layout.marginHeight = 20;
            layout.marginWidth = 20;
            setLayout(layout);
        }
        FormData layoutData;
        Label labelDescription = new Label(this, SWT.WRAP);
        {
            labelDescription
                    .setText("InterPro provides functional analysis of proteins by classifying them into families and predicting domains and important sites. We combine protein signatures from a number of member databases into a single searchable resource, capitalising on their individual strengths to produce a powerful integrated database and diagnostic tool.");
            layoutData = new FormData();
            layoutData.top = new FormAttachment(0, 0);
            layoutData.left = new FormAttachment(0, 0);
            layoutData.width = preferredWidth;
            labelDescription.setLayoutData(layoutData);
        }

        // The section builders also assign widget fields such as textInputFile and programArray,
        // so they must run before anything reads those fields.
        Composite sectionInput = createInputComposite(this);
        {
            layoutData = new FormData();
            layoutData.top = new FormAttachment(labelDescription, 20);
            layoutData.left = new FormAttachment(labelDescription, 0, SWT.LEFT);
            layoutData.width = preferredWidth;
            sectionInput.setLayoutData(layoutData);
        }
        Composite sectionPrograms = createProgramsGroup(this);
        {
            layoutData = new FormData();
            layoutData.top = new FormAttachment(sectionInput, 20);
            layoutData.left = new FormAttachment(sectionInput, 0, SWT.LEFT);
            layoutData.width = preferredWidth;
            sectionPrograms.setLayoutData(layoutData);
        }

        Composite sectionOutput = createOutputComposite(this);
        {
            layoutData = new FormData();
            layoutData.top = new FormAttachment(sectionPrograms, 20);
            layoutData.left = new FormAttachment(sectionPrograms, 0, SWT.LEFT);
            layoutData.width = preferredWidth;
            sectionOutput.setLayoutData(layoutData);
        }

        // The Run button sits 30 pixels below the output section, a wider gap than the 20 used
        // between sections.
        buttonRun = new Button(this, SWT.PUSH);
        {
            buttonRun.setText("Run");
            layoutData = new FormData();
            layoutData.top = new FormAttachment(sectionOutput, 30);
            layoutData.left = new FormAttachment(sectionOutput, 0, SWT.LEFT);
            buttonRun.setLayoutData(layoutData);
            buttonRun.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    PipelineInterproCompositeForm2Local.this.run();
                }
            });
        }
        // Must come after createProgramsGroup has filled programArray, otherwise the loop in
        // selectPrograms would dereference null; as a result, the form opens with every program
        // ticked.
        selectPrograms(true);

        // The help group and the citation label below it attach their left edges to the form edge
        // (offset 0), not to the control above.
        Composite helpComposite = createHelpComposite(this);
        {
            layoutData = new FormData();
            layoutData.top = new FormAttachment(buttonRun, 20);
            layoutData.left = new FormAttachment(0, 0);
            layoutData.width = preferredWidth;
            helpComposite.setLayoutData(layoutData);
        }

        Label labelCiting = new Label(this, SWT.WRAP);
        {
            labelCiting
                    .setText("Citing InterProScan:\nPhilip Jones, David Binns, Hsin-Yu Chang, Matthew Fraser, Weizhong Li, Craig McAnulla, Hamish McWilliam, John Maslen, Alex Mitchell, Gift Nuka, Sebastien Pesseat, Antony F. Quinn, Amaia Sangrador-Vegas, Maxim Scheremetjew, Siew-Yit Yong, Rodrigo Lopez, and Sarah Hunter (2014). InterProScan 5: genome-scale protein function classification. Bioinformatics, Jan 2014; doi:10.1093/bioinformatics/btu031");
            layoutData = new FormData();
            layoutData.top = new FormAttachment(helpComposite, 20);
            layoutData.left = new FormAttachment(0, 0);
            layoutData.width = preferredWidth;
            labelCiting.setLayoutData(layoutData);
        }
    }

    /**
     * Stops at the first failed check in validate. The selected programs and both paths are read
     * here on the UI thread because SWT widgets may only be touched from their display thread,
     * while the Job body runs on a worker thread. They are kept in final locals so the anonymous
     * Job can capture them.
     */
    private void run() {
        if (!validate()) {
            return;
        }
        final List<InterproPrograms> listPrograms = getSelectedPrograms();

        final String inputFile = textInputFile.getText();
        final String outputFolder = textOutputFolder.getText();

        Job job = new Job("InterProScan") {
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                InterproRestLauncher launcher = null;
                // With every program ticked, the three-argument constructor is used and no program
                // list is passed. Otherwise each selected constant's real name is appended with a
                // trailing comma: ticking the first and fourth boxes gives the first constant's
                // real name, a comma, the fourth's real name and another comma. The email comes
                // from PreferenceManager and defaults to the empty string.
                if (listPrograms.size() != InterproPrograms.values().length) {
                    StringBuilder builder = new StringBuilder();
                    for (InterproPrograms s : listPrograms)
                        builder.append(s.getRealName() + ",");
                    launcher = new InterproRestLauncher(new File(inputFile), new File(outputFolder),
                            builder.toString(), PreferenceManager.getInstance().get("email", ""));
                } else {
                    launcher = new InterproRestLauncher(new File(inputFile),
                            new File(outputFolder),
                            PreferenceManager.getInstance().get("email", ""));
                }

                // Failures are printed to stderr and returned as an error status, so the progress
                // view reports them. A cancelled run returns CANCEL_STATUS.
                try {
                    // Runs inside the job and receives the job's progress monitor; the job ends
                    // only when this call returns or throws.
                    launcher.run(monitor);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    return errorStatus(e);
                } catch (IOException e) {
                    e.printStackTrace();
                    return errorStatus(e);
                } catch (FastaReaderNotParsedException e) {
                    e.printStackTrace();
                    return errorStatus(e);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return Status.CANCEL_STATUS;
                } catch (ExecutionException e) {
                    e.printStackTrace();
                    return errorStatus(e);
                }

                return Status.OK_STATUS;
            }
        };
        // Marks the job as user-initiated so the Eclipse workbench may show it in a progress
        // dialog. schedule returns at once, so the button handler finishes before the scan does.
        job.setUser(true);
        job.schedule();
    }

    /**
     * Builds an ERROR status whose plug-in id is this class's name and whose message is the
     * exception's toString. The exception is attached so its stack trace appears in the status
     * details.
     */
    private static IStatus errorStatus(Exception e) {
        return new Status(IStatus.ERROR, PipelineInterproCompositeForm2Local.class.getName(), e.toString(), e);
    }

    /**
     * Assigns textInputFile. The label sits at the group's top-left corner, the text field is
     * vertically centred on the label 10 pixels to its right, and Browse is placed directly after
     * the field with no gap.
     */
    private Group createInputComposite(Composite parent) {
        Group composite = new Group(parent, SWT.NONE);
        composite.setText("Input");

        FormLayout layout = new FormLayout();
        layout.marginHeight = 10;
        layout.marginWidth = 10;
        composite.setLayout(layout);

        Label labelFile = new Label(composite, SWT.NONE);
        labelFile.setText("Local FASTA sequence file:");
        FormData layoutData = new FormData();
        layoutData.top = new FormAttachment(0, 0);
        layoutData.left = new FormAttachment(0, 0);
        labelFile.setLayoutData(layoutData);

        textInputFile = new Text(composite, SWT.BORDER | SWT.READ_ONLY | SWT.SINGLE);
        {
            layoutData = new FormData();
            layoutData.top = new FormAttachment(labelFile, 0, SWT.CENTER);
            layoutData.left = new FormAttachment(labelFile, 10);
            layoutData.width = TEXT_WIDTH;
            textInputFile.setLayoutData(layoutData);
            // The two integer arguments are interpreted by DropManager; the output field uses the
            // same first value with a different second one.
            new DropManager(textInputFile, 1, 3);
        }

        Button button = new Button(composite, SWT.PUSH);
        {
            button.setText("Browse");
            layoutData = new FormData();
            layoutData.top = new FormAttachment(textInputFile, 0, SWT.CENTER);
            layoutData.left = new FormAttachment(textInputFile, 0);
            button.setLayoutData(layoutData);
            button.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    FileDialog fd = new FileDialog(getShell(), SWT.OPEN);
                    // The file dialog opens in the workspace directory of the FileExplorer view,
                    // found through WorkspaceUtils.
                    fd.setFilterPath(((FileExplorer) WorkspaceUtils.findView(FileExplorer.ID)).getWorkspace().getAbsolutePath());
                    String selected = fd.open();
                    // open returns null when the dialog is cancelled, and the previous path is
                    // kept. Moving the caret to the end keeps the file name at the tail of a long
                    // path visible in the 300-pixel field.
                    if (selected != null) {
                        textInputFile.setText(selected);
                        textInputFile.setSelection(textInputFile.getText().length());
                    }
                }
            });

        }

        return composite;
    }

    /**
     * The single label has no layout data, so FormLayout places it at the group's top-left corner
     * inside the 10 by 20 pixel margins.
     */
    private Group createHelpComposite(Composite parent) {
        Group composite = new Group(parent, SWT.NONE);
        composite.setText("Help");

        FormLayout layout = new FormLayout();
        layout.marginHeight = 10;
        layout.marginWidth = 20;
        composite.setLayout(layout);

        Label label = new Label(composite, SWT.NONE);
        {
            label.setText(
                    "Search multiple protein sequences in FASTA format through the InterProScan online server \nand save results in your computer automatically.\nYou may require a large amount of free space on your hard drive.");
        }
        return composite;
    }

    /**
     * Assigns textOutputFolder, using the same label, field and Browse arrangement as the input
     * group.
     */
    private Group createOutputComposite(Composite parent) {
        Group composite = new Group(parent, SWT.NONE);
        composite.setText("Output");

        FormLayout layout = new FormLayout();
        layout.marginHeight = 10;
        layout.marginWidth = 10;
        composite.setLayout(layout);

        Label labelOutput = new Label(composite, SWT.NONE);
        labelOutput.setText("Output folder:");
        FormData layoutData = new FormData();
        layoutData.top = new FormAttachment(0, 0);
        layoutData.left = new FormAttachment(0, 0);
        labelOutput.setLayoutData(layoutData);

        textOutputFolder = new Text(composite, SWT.BORDER | SWT.READ_ONLY | SWT.SINGLE);
        {
            layoutData = new FormData();
            layoutData.top = new FormAttachment(labelOutput, 0, SWT.CENTER);
            layoutData.left = new FormAttachment(labelOutput, 10);
            layoutData.width = TEXT_WIDTH;
            textOutputFolder.setLayoutData(layoutData);
            new DropManager(textOutputFolder, 1, 4);
        }

        Button button = new Button(composite, SWT.PUSH);
        {
            button.setText("Browse");
            layoutData = new FormData();
            layoutData.top = new FormAttachment(textOutputFolder, 0, SWT.CENTER);
            layoutData.left = new FormAttachment(textOutputFolder, 0);
            button.setLayoutData(layoutData);
            button.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    // A DirectoryDialog picks the folder and starts in the same FileExplorer
                    // workspace directory as the input dialog. A null result means the user
                    // cancelled, and the field is left unchanged.
                    DirectoryDialog dd = new DirectoryDialog(getShell(), SWT.SAVE);
                    dd.setFilterPath(((FileExplorer) WorkspaceUtils.findView(FileExplorer.ID)).getWorkspace().getAbsolutePath());
                    String res = dd.open();
                    if (res != null) {
                        textOutputFolder.setText(res);
                        textOutputFolder.setSelection(textOutputFolder.getText().length());
                    }
                }
            });
        }

        return composite;
    }

    private Group createProgramsGroup(Composite parent) {
        Group composite = new Group(parent, SWT.NONE);
        composite.setText("Select programs to run");

        // The grid has five equal-width columns, so the fourteen boxes fill rows of five, five and
        // four. Gene3d is the fourteenth box and spans two columns, completing the third row at
        // columns four and five. That pushes Select all and Select none onto a fourth row in the
        // first two columns.
        GridLayout layout = new GridLayout(5, true);
        layout.marginHeight = 10;
        layout.marginWidth = 10;
        composite.setLayout(layout);

        {
            buttonBlastProDom = new Button(composite, SWT.CHECK);
            buttonBlastProDom.setText(InterproPrograms.BLASTPRODOM.getLabel());

            buttonFPrintScan = new Button(composite, SWT.CHECK);
            buttonFPrintScan.setText(InterproPrograms.FPRINTSCAN.getLabel());

            buttonHmmPir = new Button(composite, SWT.CHECK);
            buttonHmmPir.setText(InterproPrograms.HMMPIR.getLabel());

            buttonHmmPfam = new Button(composite, SWT.CHECK);
            buttonHmmPfam.setText(InterproPrograms.HMMPFAM.getLabel());

            buttonHmmSmart = new Button(composite, SWT.CHECK);
            buttonHmmSmart.setText(InterproPrograms.HMMSMART.getLabel());

            buttonHmmTigr = new Button(composite, SWT.CHECK);
            buttonHmmTigr.setText(InterproPrograms.HMMTIGR.getLabel());

            buttonProfileScan = new Button(composite, SWT.CHECK);
            buttonProfileScan.setText(InterproPrograms.PROFILESCAN.getLabel());

            buttonHamap = new Button(composite, SWT.CHECK);
            buttonHamap.setText(InterproPrograms.HAMAP.getLabel());

            buttonPatternScan = new Button(composite, SWT.CHECK);
            buttonPatternScan.setText(InterproPrograms.PATTERNSCAN.getLabel());

            buttonSuperFamily = new Button(composite, SWT.CHECK);
            buttonSuperFamily.setText(InterproPrograms.SUPERFAMILY.getLabel());

            buttonSignalPHmm = new Button(composite, SWT.CHECK);
            buttonSignalPHmm.setText(InterproPrograms.SIGNALPHMM.getLabel());

            buttonTmHmm = new Button(composite, SWT.CHECK);
            buttonTmHmm.setText(InterproPrograms.TMHMM.getLabel());

            buttonHmmPanther = new Button(composite, SWT.CHECK);
            buttonHmmPanther.setText(InterproPrograms.HMMPANTHER.getLabel());

            buttonGene3d = new Button(composite, SWT.CHECK);
            buttonGene3d.setText(InterproPrograms.GENE3D.getLabel());
            GridData layoutData = new GridData();
            layoutData.horizontalSpan = 2;
            buttonGene3d.setLayoutData(layoutData);
        }
        // The order here is the order getSelectedPrograms pairs with InterproPrograms.values().
        // Adding, removing or reordering a box without changing the enum in the same way makes the
        // form select the wrong program.
        programArray = new Button[] { buttonBlastProDom, buttonFPrintScan, buttonHmmPir, buttonHmmPfam, buttonHmmSmart,
                buttonHmmTigr, buttonProfileScan, buttonHamap, buttonPatternScan, buttonSuperFamily, buttonSignalPHmm,
                buttonTmHmm, buttonHmmPanther, buttonGene3d };

        buttonProgramsAll = new Button(composite, SWT.PUSH);
        {
            buttonProgramsAll.setText("Select all");
            buttonProgramsAll.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    selectPrograms(true);
                }
            });
        }

        buttonProgramsNone = new Button(composite, SWT.PUSH);
        {
            buttonProgramsNone.setText("Select none");
            buttonProgramsNone.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    selectPrograms(false);
                }
            });
        }
        return composite;
    }

    /**
     * Sets every program box to the given state; SWT's setSelection sends no selection event, so
     * no listener fires. Called by the constructor and by the Select all and Select none buttons.
     */
    private void selectPrograms(boolean option) {
        for (Button button : programArray) {
            button.setSelection(option);
        }

    }

    /**
     * Checks run in a fixed order: output folder, then at least one program, then input file. The
     * first failure opens a single warning titled TITLE and returns false, so the user sees one
     * problem at a time and run schedules no job.
     */
    private boolean validate() {
        String output = textOutputFolder.getText();
        if (output == null || output.length() == 0) {
            MessageDialog.openWarning(getShell(), TITLE, "Invalid output directory");
            return false;
        }

        if (!validateProgram()) {
            MessageDialog.openWarning(getShell(), TITLE, "Select a program");
            return false;
        }
        if (!validateInput()) {
            MessageDialog.openWarning(getShell(), TITLE, "Sequence or file is required");
            return false;
        }
        return true;
    }

    private boolean validateInput() {
        String input = textInputFile.getText();
        if (input != null && input.length() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns true as soon as any box is ticked, and false when none is, for example after Select
     * none.
     */
    private boolean validateProgram() {
        for (Button b : programArray) {
            if (b.getSelection())
                return true;
        }
        return false;
    }

    /**
     * The result follows programArray order. If boxes 0 and 3 are ticked, the list holds
     * values()[0] and values()[3], in that order. InterproPrograms must therefore have at least as
     * many constants as programArray has buttons. run compares the list size with values().length
     * to decide whether to pass a program list.
     */
    private List<InterproPrograms> getSelectedPrograms() {
        InterproPrograms[] listPrograms = InterproPrograms.values();
        List<InterproPrograms> selectedPrograms = new ArrayList<InterproPrograms>();
        for (int i = 0; i < programArray.length; i++) {
            if (programArray[i].getSelection())
                selectedPrograms.add(listPrograms[i]);
        }
        return selectedPrograms;
    }

}
