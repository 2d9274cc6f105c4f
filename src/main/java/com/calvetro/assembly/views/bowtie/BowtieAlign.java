/*
 * Builds an SWT panel that gathers Bowtie2 alignment options and keeps a text box filled with the
 * matching shell command. The constructor stacks five option groups vertically with a FormLayout,
 * then reads the SSH user name from preferences. Each group builder creates its widgets, stores
 * the input controls in fields, and finally hooks every Text, Combo and Button in the group to
 * updatePreview. updatePreview reads all of those fields plus the user name and rewrites the
 * preview box from scratch, so it needs every field created before it first runs.
 */
package com.calvetro.assembly.views.bowtie;

import com.calvetro.commons.model.DropManager;
import com.calvetro.utils.PreferenceManager;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Panel whose option controls are stored as fields so that updatePreview can read them all on
 * every change.
 */
public class BowtieAlign extends Composite {
    /**
     * File fields for the reads; the paths they hold are joined to "/home/" plus the user name
     * when the command is built.
     */
    private Text textMate1;
    private Text textMate2;
    private Text textOutput;

    /**
     * When ticked together with a genome file, a bowtie2-build line is written before the align
     * line and its output prefix becomes the -x value.
     */
    private Button checkOptionBuild;
    private Text textOptionBuildInput;
    private Combo comboOptionFormat;

    /**
     * Paired-end values are copied into the command text as typed; nothing here checks that they
     * are numbers.
     */
    private Text textOption_minins;
    private Text textOption_maxins;
    private Combo comboOption_orientation;

    private Button checkOption_no_mixed;
    private Button checkOption_no_discordant;
    private Button checkOption_dovetail;
    private Button checkOption_no_contain;
    private Button checkOption_no_overlap;

    /**
     * Both radios share one parent group, so SWT keeps exactly one selected; updatePreview reads
     * only radioOptionLocal and treats anything else as end-to-end.
     */
    private Button radioOptionLocal;
    private Button radioOptionEntToEnd;

    private Button checkOption_no_unal;
    private Button checkOption_no_hd;
    private Button checkOption_no_sq;

    private Text textOption_rg_id;
    private Text textOption_rg;
    private Button checkOption_omit_sec_seq;

    /**
     * Only the combo matching the selected mode is read; the other keeps its value but is ignored.
     */
    private Combo comboOption_preset_end_to_end;
    private Combo comboOption_preset_local;

    /**
     * Read-only target that updatePreview overwrites completely on every change.
     */
    private Text textPreview;

    /**
     * Set at the end of the constructor and placed after "/home/" in every path; an empty
     * preference gives paths such as "/home//reads/r1.fq".
     */
    private String username;

    /**
     * Width hints for the input column and the description column in the paired-end and SAM
     * groups.
     */
    private final int INPUT_WIDTH = 200;
    private final int DESC_WIDTH = 600;

    /**
     * Create the composite.
     */
    public BowtieAlign(Composite parent, int style) {
        super(parent, style);

        // FormLayout lets each group attach its top edge to the control above it, forming a single
        // vertical chain.
        FormLayout layout = new FormLayout();
        layout.marginHeight = 20;
        layout.marginWidth = 20;
        setLayout(layout);

        FormData layoutData = new FormData();

        // SWT.WRAP plus the fixed width of 800 makes the intro text wrap rather than widen the
        // panel.
        Label labelIntro = new Label(this, SWT.WRAP);
        labelIntro.setText("Bowtie2: an ultrafast and memory-efficient tool for aligning sequencing reads to long reference sequences.");
        layoutData = new FormData();
        layoutData.top = new FormAttachment(0, 0);
        layoutData.left = new FormAttachment(0, 0);
        layoutData.width = 800;
        labelIntro.setLayoutData(layoutData);

        // Each following group attaches its top to the previous one with a 20 pixel gap, so
        // inserting a new group means pointing the next group's top attachment at it.
        Group groupAlign = createAlignGroup(this, 0);
        layoutData = new FormData();
        layoutData.top = new FormAttachment(labelIntro, 20);
        layoutData.left = new FormAttachment(0, 0);
        layoutData.width = 900;
        groupAlign.setLayoutData(layoutData);

        Group groupMode = createAlignModeGroup(this, 0);
        layoutData = new FormData();
        layoutData.top = new FormAttachment(groupAlign, 20);
        layoutData.left = new FormAttachment(0, 0);
        layoutData.width = 900;
        groupMode.setLayoutData(layoutData);

        // No width is set for this group or the SAM group, so they take their preferred size from
        // the width hints of their columns.
        Group groupPairedEnd = createOptionsPairedEndGroup(this, 0);
        layoutData = new FormData();
        layoutData.top = new FormAttachment(groupMode, 20);
        layoutData.left = new FormAttachment(0, 0);
        groupPairedEnd.setLayoutData(layoutData);

        Group groupSam = createSamGroup(this, 0);
        layoutData = new FormData();
        layoutData.top = new FormAttachment(groupPairedEnd, 20);
        layoutData.left = new FormAttachment(0, 0);
        groupSam.setLayoutData(layoutData);

        // The preview group is attached to the right edge at 100 percent, so it stretches with the
        // panel's width.
        Group groupPreview = createPreviewCommand(this, 0);
        layoutData = new FormData();
        layoutData.top = new FormAttachment(groupSam, 20);
        layoutData.left = new FormAttachment(0, 0);
        layoutData.right = new FormAttachment(100, 0);
        groupPreview.setLayoutData(layoutData);

        // The button's left edge is tied to the preview group's left edge so the two line up.
        Button buttonRun = new Button(this, SWT.PUSH);
        buttonRun.setText("RUN");
        layoutData = new FormData();
        layoutData.top = new FormAttachment(groupPreview, 20);
        layoutData.left = new FormAttachment(groupPreview, 0, SWT.LEFT);
        buttonRun.setLayoutData(layoutData);

        // Read after all groups are built; any updatePreview call made before this line would put
        // the text null into the paths.
        username = PreferenceManager.getInstance().get("ssh_user", "");
    }

    /**
     * Lays out the two mode radios over their descriptions, followed by the two preset pickers,
     * then hooks every input in the group to updatePreview.
     */
    private Group createAlignModeGroup(Composite parent, int style) {
        Group groupOptions = new Group(parent, SWT.SHADOW_ETCHED_IN);
        groupOptions.setText("Alignment mode");

        // Four equal-width columns: each radio and each description spans two, so a description
        // sits under its radio, and the last row holds label, combo, label, combo.
        GridLayout layout = new GridLayout(4, true);
        groupOptions.setLayout(layout);

        GridData layoutData = new GridData();

        // Selected by default, which matches the "--end-to-end" in the initial preview text.
        radioOptionEntToEnd = new Button(groupOptions, SWT.RADIO);
        radioOptionEntToEnd.setText("End-to-end");
        radioOptionEntToEnd.setSelection(true);
        layoutData = new GridData();
        layoutData.grabExcessHorizontalSpace = true;
        layoutData.horizontalSpan = 2;
        radioOptionEntToEnd.setLayoutData(layoutData);

        radioOptionLocal = new Button(groupOptions, SWT.RADIO);
        radioOptionLocal.setText("Local");
        radioOptionLocal.setSelection(false);
        layoutData = new GridData();
        layoutData.grabExcessHorizontalSpace = true;
        layoutData.horizontalSpan = 2;
        radioOptionLocal.setLayoutData(layoutData);

        // The two description labels fill the second row in the same left/right order as the
        // radios above them.
        Label label = new Label(groupOptions, SWT.WRAP);
        label.setText("Requires that the entire read align from one end to the other, without any trimming (or \"soft clipping\") of characters from either end.");
        layoutData = new GridData();
        layoutData.grabExcessHorizontalSpace = true;
        layoutData.horizontalSpan = 2;
        label.setLayoutData(layoutData);

        label = new Label(groupOptions, SWT.WRAP);
        label.setText("It does not require that the entire read align from one end to the other. Rather, some characters may be omitted (\"soft clipped\") from the ends in order to achieve the greatest possible alignment score.");
        layoutData = new GridData();
        layoutData.grabExcessHorizontalSpace = true;
        layoutData.horizontalSpan = 2;
        label.setLayoutData(layoutData);

        label = new Label(groupOptions, SWT.NONE);
        label.setText("End-to-end preset: ");
        layoutData = new GridData();
        layoutData.grabExcessHorizontalSpace = true;
        label.setLayoutData(layoutData);

        // The empty first item means "no preset"; updatePreview writes nothing for it and
        // otherwise prefixes the item with "--", so "very-fast" becomes "--very-fast".
        comboOption_preset_end_to_end = new Combo(groupOptions, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER);
        comboOption_preset_end_to_end.setItems("", "fast", "very-fast", "sensitive", "very-sensitive");
        comboOption_preset_end_to_end.select(0);
        layoutData = new GridData();
        layoutData.grabExcessHorizontalSpace = true;
        comboOption_preset_end_to_end.setLayoutData(layoutData);

        label = new Label(groupOptions, SWT.NONE);
        label.setText("Local preset: ");
        layoutData = new GridData();
        layoutData.grabExcessHorizontalSpace = true;
        label.setLayoutData(layoutData);

        // Same empty-first-item rule as the end-to-end preset; "sensitive-local" becomes
        // "--sensitive-local".
        comboOption_preset_local = new Combo(groupOptions, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER);
        comboOption_preset_local.setItems("", "fast-local", "very-fast-local", "sensitive-local", "very-sensitive-local");
        comboOption_preset_local.select(0);
        layoutData = new GridData();
        layoutData.grabExcessHorizontalSpace = true;
        comboOption_preset_local.setLayoutData(layoutData);

        // Runs after all children exist, so every Text, Combo and Button in the group, including
        // both radios, gets a listener; labels are skipped. Selecting a radio fires events on both
        // radios, and each rebuild reads the final state.
        for (Control child: groupOptions.getChildren()) {
            if (child instanceof Text) {
                ((Text)child).addModifyListener(new ModifyListener() {
                    @Override
                    public void modifyText(ModifyEvent e) {
                        updatePreview();
                    }
                });
            } else if (child instanceof Combo) {
                ((Combo)child).addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        updatePreview();
                    }
                });
            } else if (child instanceof Button) {
                ((Button)child).addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        updatePreview();
                    }
                });
            }
        }

        return groupOptions;
    }

    /**
     * Builds the file inputs, read format, index choice and output name in a three-column grid,
     * then hooks all inputs to updatePreview.
     */
    private Group createAlignGroup(Composite parent, int style) {
        Group groupOptions = new Group(parent, SWT.SHADOW_ETCHED_IN);
        groupOptions.setText("Main options");

        // Three columns of unequal width: a label, then either one control spanning two columns
        // or, on the index row, a text plus the build checkbox.
        GridLayout layout = new GridLayout(3, false);
        groupOptions.setLayout(layout);

        Label label = new Label(groupOptions, SWT.NONE);
        label.setText("Input file #1: ");
        label.setLayoutData(new GridData(SWT.BEGINNING, SWT.TOP, false, false, 1, 1));

        // Read-only, so the path can only arrive through the DropManager attached below.
        textMate1 = new Text(groupOptions, SWT.SINGLE | SWT.READ_ONLY | SWT.BORDER);
        textMate1.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
        textMate1.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                updatePreview();
            }
        });
        // Each drop field gets its own DropManager built from the same three preference values
        // plus the arguments 3 and "21".
        new DropManager(textMate1, 3,
                PreferenceManager.getInstance().get("ssh_host", ""), "21",
                PreferenceManager.getInstance().get("ssh_user", ""),
                PreferenceManager.getInstance().get("ssh_password", ""));

        Label labelMate2 = new Label(groupOptions, SWT.NONE);
        labelMate2.setText("Input file #2 (Paired-end): ");
        labelMate2.setLayoutData(new GridData(SWT.BEGINNING, SWT.TOP, false, false, 1, 1));

        // When left empty, updatePreview treats the reads as unpaired and writes -U for the first
        // file.
        textMate2 = new Text(groupOptions, SWT.SINGLE | SWT.READ_ONLY | SWT.BORDER);
        textMate2.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
        textMate2.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                updatePreview();
            }
        });
        new DropManager(textMate2, 3,
                PreferenceManager.getInstance().get("ssh_host", ""), "21",
                PreferenceManager.getInstance().get("ssh_user", ""),
                PreferenceManager.getInstance().get("ssh_password", ""));

        Label labelFormat = new Label(groupOptions, SWT.NONE);
        labelFormat.setText("Reads format: ");
        labelFormat.setLayoutData(new GridData(SWT.BEGINNING, SWT.TOP, false, false, 1, 1));
        // Starts on "fastq", for which updatePreview writes no format flag; "fasta" gives -f and
        // "qseq" gives --qseq.
        comboOptionFormat = new Combo(groupOptions, SWT.READ_ONLY | SWT.DROP_DOWN);
        comboOptionFormat.setItems("fastq", "fasta", "qseq");
        comboOptionFormat.select(0);
        comboOptionFormat.setLayoutData(new GridData(SWT.BEGINNING, SWT.TOP, true, false, 2, 1));

        Label labelBuildInput = new Label(groupOptions, SWT.NONE);
        labelBuildInput.setText("Index or genome file:");
        labelBuildInput.setLayoutData(new GridData(SWT.BEGINNING, SWT.TOP, false, false, 1, 1));
        // Spans only one column so the build checkbox fits in the third column of the same row.
        textOptionBuildInput = new Text(groupOptions, SWT.SINGLE | SWT.READ_ONLY | SWT.BORDER);
        textOptionBuildInput.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 1, 1));
        textOptionBuildInput.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                updatePreview();
            }
        });
        new DropManager(textOptionBuildInput, 3,
                PreferenceManager.getInstance().get("ssh_host", ""), "21",
                PreferenceManager.getInstance().get("ssh_user", ""),
                PreferenceManager.getInstance().get("ssh_password", ""));

        // Unticked by default, so a dropped file is first treated as an existing index.
        checkOptionBuild = new Button(groupOptions, SWT.CHECK);
        checkOptionBuild.setSelection(false);
        checkOptionBuild.setText("Build genome file");
        checkOptionBuild.setLayoutData(new GridData(SWT.BEGINNING, SWT.TOP, false, false, 1, 1));

        Label labelOutput = new Label(groupOptions, SWT.NONE);
        labelOutput.setText("Output file name:");
        labelOutput.setLayoutData(new GridData(SWT.BEGINNING, SWT.TOP, false, false, 1, 1));
        // Editable, unlike the drop fields; its only listener comes from the loop below.
        textOutput = new Text(groupOptions, SWT.SINGLE | SWT.BORDER);
        textOutput.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));

        // The three drop fields above already have their own listener, so they get a second one
        // here; updatePreview only rebuilds the text, so a second run produces the same preview.
        for (Control child: groupOptions.getChildren()) {
            if (child instanceof Text) {
                ((Text)child).addModifyListener(new ModifyListener() {
                    @Override
                    public void modifyText(ModifyEvent e) {
                        updatePreview();
                    }
                });
            } else if (child instanceof Combo) {
                ((Combo)child).addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        updatePreview();
                    }
                });
            } else if (child instanceof Button) {
                ((Button)child).addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        updatePreview();
                    }
                });
            }
        }

        return groupOptions;
    }

    /**
     * Builds one row per paired-end option: name label, wrapped description, input control.
     */
    private Group createOptionsPairedEndGroup(Composite parent, int style) {
        Group groupOptions = new Group(parent, SWT.SHADOW_ETCHED_IN);
        groupOptions.setText("Paired-end options");

        // The grid fills strictly left to right, so each row must add exactly three children in
        // name, description, input order or every later row shifts.
        GridLayout layout = new GridLayout(3, false);
        groupOptions.setLayout(layout);

        GridData layoutData = new GridData();
        // verticalAlignment TOP keeps the short name label level with the first line of its
        // possibly multi-line description.
        Label label = new Label(groupOptions, SWT.NONE);
        label.setText("Min ins:");
        layoutData = new GridData();
        layoutData.verticalAlignment = SWT.TOP;
        label.setLayoutData(layoutData);

        label = new Label(groupOptions, SWT.WRAP);
        label.setText("The minimum fragment length for valid paired-end alignments.");
        layoutData = new GridData();
        layoutData.widthHint = DESC_WIDTH;
        label.setLayoutData(layoutData);

        // Any text typed here is written after --minins unchanged; an empty field leaves the
        // option out.
        textOption_minins = new Text(groupOptions, SWT.SINGLE | SWT.BORDER);
        layoutData = new GridData();
        layoutData.widthHint = INPUT_WIDTH;
        layoutData.verticalAlignment = SWT.TOP;
        textOption_minins.setLayoutData(layoutData);

        Label labelMaxIns = new Label(groupOptions, SWT.NONE);
        labelMaxIns.setText("Max ins:");
        layoutData = new GridData();
        layoutData.verticalAlignment = SWT.TOP;
        labelMaxIns.setLayoutData(layoutData);

        labelMaxIns = new Label(groupOptions, SWT.WRAP);
        labelMaxIns.setText("The maximum fragment length for valid paired-end alignments.");
        layoutData = new GridData();
        layoutData.widthHint = DESC_WIDTH;
        labelMaxIns.setLayoutData(layoutData);

        textOption_maxins = new Text(groupOptions, SWT.SINGLE | SWT.BORDER);
        layoutData = new GridData();
        layoutData.widthHint = INPUT_WIDTH;
        layoutData.verticalAlignment = SWT.TOP;
        textOption_maxins.setLayoutData(layoutData);

        Label labelOrientation = new Label(groupOptions, SWT.NONE);
        labelOrientation.setText("Orientation: ");
        layoutData = new GridData();
        layoutData.widthHint = 100;
        layoutData.verticalAlignment = SWT.TOP;
        labelOrientation.setLayoutData(layoutData);

        labelOrientation = new Label(groupOptions, SWT.WRAP);
        labelOrientation.setText("* fr: mate 1 appears upstream of the reverse complement of mate 2 or mate 2 appears upstream of the reverse complement of mate 1.\n" +
                "* rf: upstream mate1 is reverse-complemented and downstream mate2 is forward-oriented.\n" +
                "* ff: both upstream mate 1 and downstream mate 2 are forward-oriented.");
        layoutData = new GridData();
        layoutData.widthHint = DESC_WIDTH;
        labelOrientation.setLayoutData(layoutData);

        // No item is selected at start, so its text is empty and no orientation flag is written
        // until the user picks one; "fr" becomes "--fr".
        comboOption_orientation = new Combo(groupOptions, SWT.READ_ONLY | SWT.DROP_DOWN | SWT.BORDER);
        comboOption_orientation.setItems("", "fr", "rf", "ff");
        layoutData = new GridData();
        layoutData.widthHint = INPUT_WIDTH;
        layoutData.verticalAlignment = SWT.TOP;
        comboOption_orientation.setLayoutData(layoutData);

        Label labelNoMixed = new Label(groupOptions, SWT.NONE);
        labelNoMixed.setText("--no-mixed:");
        layoutData = new GridData();
        layoutData.verticalAlignment = SWT.TOP;
        labelNoMixed.setLayoutData(layoutData);

        labelNoMixed = new Label(groupOptions, SWT.WRAP);
        labelNoMixed.setText("By default, when bowtie2 cannot find a concordant or discordant alignment for a pair, it then tries to find alignments for the individual mates. This option disables that behavior.");
        layoutData = new GridData();
        layoutData.widthHint = DESC_WIDTH;
        labelNoMixed.setLayoutData(layoutData);

        // Check buttons have no text of their own; the label in the first column names the flag.
        checkOption_no_mixed = new Button(groupOptions, SWT.CHECK);
        layoutData = new GridData();
        layoutData.widthHint = INPUT_WIDTH;
        layoutData.verticalAlignment = SWT.TOP;
        checkOption_no_mixed.setLayoutData(layoutData);

        Label labelNoDiscordant = new Label(groupOptions, SWT.NONE);
        labelNoDiscordant.setText("--no-discordant:");
        layoutData = new GridData();
        layoutData.verticalAlignment = SWT.TOP;
        labelNoDiscordant.setLayoutData(layoutData);

        labelNoDiscordant = new Label(groupOptions, SWT.WRAP);
        labelNoDiscordant.setText("By default, bowtie2 looks for discordant alignments if it cannot find any concordant alignments. A discordant alignment is an alignment where both mates align uniquely, but that does not satisfy the paired-end constraints (--fr/--rf/--ff, -I, -X). This option disables that behavior.");
        layoutData = new GridData();
        layoutData.widthHint = DESC_WIDTH;
        labelNoDiscordant.setLayoutData(layoutData);

        checkOption_no_discordant = new Button(groupOptions, SWT.CHECK);
        layoutData = new GridData();
        layoutData.widthHint = INPUT_WIDTH;
        layoutData.verticalAlignment = SWT.TOP;
        checkOption_no_discordant.setLayoutData(layoutData);

        Label labelDovetail = new Label(groupOptions, SWT.NONE);
        labelDovetail.setText("--dovetail:");
        layoutData = new GridData();
        layoutData.verticalAlignment = SWT.TOP;
        labelDovetail.setLayoutData(layoutData);

        labelDovetail = new Label(groupOptions, SWT.WRAP);
        labelDovetail.setText("If the mates \"dovetail\", that is if one mate alignment extends past the beginning of the other such that the wrong mate begins upstream, consider that to be concordant.");
        layoutData = new GridData();
        layoutData.widthHint = DESC_WIDTH;
        labelDovetail.setLayoutData(layoutData);

        checkOption_dovetail = new Button(groupOptions, SWT.CHECK);
        layoutData = new GridData();
        layoutData.widthHint = INPUT_WIDTH;
        layoutData.verticalAlignment = SWT.TOP;
        checkOption_dovetail.setLayoutData(layoutData);

        Label labelNoContain = new Label(groupOptions, SWT.NONE);
        labelNoContain.setText("--no-contain:");
        layoutData = new GridData();
        layoutData.verticalAlignment = SWT.TOP;
        labelNoContain.setLayoutData(layoutData);

        labelNoContain = new Label(groupOptions, SWT.WRAP);
        labelNoContain.setText("If one mate alignment contains the other, consider that to be non-concordant.");
        layoutData = new GridData();
        layoutData.widthHint = DESC_WIDTH;
        labelNoContain.setLayoutData(layoutData);

        checkOption_no_contain = new Button(groupOptions, SWT.CHECK);
        layoutData = new GridData();
        layoutData.widthHint = INPUT_WIDTH;
        layoutData.verticalAlignment = SWT.TOP;
        checkOption_no_contain.setLayoutData(layoutData);

        Label labelNoOverlap = new Label(groupOptions, SWT.NONE);
        labelNoOverlap.setText("--no-overlap:");
        layoutData = new GridData();
        layoutData.verticalAlignment = SWT.TOP;
        labelNoOverlap.setLayoutData(layoutData);

        labelNoOverlap = new Label(groupOptions, SWT.WRAP);
        labelNoOverlap.setText("If one mate alignment contains the other, consider that to be non-concordant.");
        layoutData = new GridData();
        layoutData.widthHint = DESC_WIDTH;
        labelNoOverlap.setLayoutData(layoutData);

        checkOption_no_overlap = new Button(groupOptions, SWT.CHECK);
        layoutData = new GridData();
        layoutData.widthHint = INPUT_WIDTH;
        layoutData.verticalAlignment = SWT.TOP;
        checkOption_no_overlap.setLayoutData(layoutData);

        // Same hookup as the other groups: every Text, Combo and Button in this group rebuilds the
        // preview when changed.
        for (Control child: groupOptions.getChildren()) {
            if (child instanceof Text) {
                ((Text)child).addModifyListener(new ModifyListener() {
                    @Override
                    public void modifyText(ModifyEvent e) {
                        updatePreview();
                    }
                });
            } else if (child instanceof Combo) {
                ((Combo)child).addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        updatePreview();
                    }
                });
            } else if (child instanceof Button) {
                ((Button)child).addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        updatePreview();
                    }
                });
            }
        }

        return groupOptions;
    }

    /**
     * Builds the SAM output options in the same three-column name, description, input pattern as
     * the paired-end group.
     */
    private Group createSamGroup(Composite parent, int style) {
        Group groupOptions = new Group(parent, SWT.SHADOW_ETCHED_IN);
        groupOptions.setText("SAM options");

        GridLayout layout = new GridLayout(3, false);
        groupOptions.setLayout(layout);

        GridData layoutData = new GridData();
        // The fixed 100 pixel width hint on the name labels sets a minimum width for the first
        // column.
        Label label = new Label(groupOptions, SWT.NONE);
        label.setText("--no-unal: ");
        layoutData = new GridData();
        layoutData.widthHint = 100;
        layoutData.verticalAlignment = SWT.TOP;
        label.setLayoutData(layoutData);

        label = new Label(groupOptions, SWT.WRAP);
        label.setText("Suppress SAM records for reads that failed to align.");
        layoutData = new GridData();
        layoutData.widthHint = DESC_WIDTH;
        label.setLayoutData(layoutData);

        checkOption_no_unal = new Button(groupOptions, SWT.CHECK);
        layoutData = new GridData();
        layoutData.widthHint = INPUT_WIDTH;
        layoutData.verticalAlignment = SWT.TOP;
        checkOption_no_unal.setLayoutData(layoutData);

        Label labelNoHd = new Label(groupOptions, SWT.NONE);
        labelNoHd.setText("--no-hd: ");
        layoutData = new GridData();
        layoutData.widthHint = 100;
        layoutData.verticalAlignment = SWT.TOP;
        labelNoHd.setLayoutData(layoutData);

        labelNoHd = new Label(groupOptions, SWT.WRAP);
        labelNoHd.setText("Suppress SAM header lines (starting with @).");
        layoutData = new GridData();
        layoutData.widthHint = DESC_WIDTH;
        labelNoHd.setLayoutData(layoutData);

        checkOption_no_hd = new Button(groupOptions, SWT.CHECK);
        layoutData = new GridData();
        layoutData.widthHint = INPUT_WIDTH;
        layoutData.verticalAlignment = SWT.TOP;
        checkOption_no_hd.setLayoutData(layoutData);

        Label labelNoSq = new Label(groupOptions, SWT.NONE);
        labelNoSq.setText("--no-sq: ");
        layoutData = new GridData();
        layoutData.widthHint = 100;
        layoutData.verticalAlignment = SWT.TOP;
        labelNoSq.setLayoutData(layoutData);

        labelNoSq = new Label(groupOptions, SWT.WRAP);
        labelNoSq.setText("Suppress @SQ SAM header lines.");
        layoutData = new GridData();
        layoutData.widthHint = DESC_WIDTH;
        labelNoSq.setLayoutData(layoutData);

        checkOption_no_sq = new Button (groupOptions, SWT.CHECK);
        layoutData = new GridData();
        layoutData.widthHint = INPUT_WIDTH;
        layoutData.verticalAlignment = SWT.TOP;
        checkOption_no_sq.setLayoutData(layoutData);

        Label labelRgId = new Label(groupOptions, SWT.NONE);
        labelRgId.setText("--rg-id:");
        layoutData = new GridData();
        layoutData.verticalAlignment = SWT.TOP;
        labelRgId.setLayoutData(layoutData);

        labelRgId = new Label(groupOptions, SWT.WRAP);
        labelRgId.setText("Set the read group ID to <text>. This causes the SAM @RG header line to be printed, with <text> as the value associated with the ID: tag. It also causes the RG:Z: extra field to be attached to each SAM output record, with value set to <text>.");
        layoutData = new GridData();
        layoutData.widthHint = DESC_WIDTH;
        labelRgId.setLayoutData(layoutData);

        // Written after --rg-id verbatim when not empty.
        textOption_rg_id = new Text(groupOptions, SWT.SINGLE | SWT.BORDER);
        layoutData = new GridData();
        layoutData.widthHint = INPUT_WIDTH;
        layoutData.verticalAlignment = SWT.TOP;
        textOption_rg_id.setLayoutData(layoutData);

        Label labelRg = new Label(groupOptions, SWT.NONE);
        labelRg.setText("--rg:");
        layoutData = new GridData();
        layoutData.verticalAlignment = SWT.TOP;
        labelRg.setLayoutData(layoutData);

        labelRg = new Label(groupOptions, SWT.WRAP);
        labelRg.setText("Add <text> (usually of the form TAG:VAL, e.g. SM:Pool1) as a field on the @RG header line. Note: in order for the @RG line to appear, --rg-id must also be specified. This is because the ID tag is required by the SAM Spec. Specify --rg multiple times to set multiple fields. ");
        layoutData = new GridData();
        layoutData.widthHint = DESC_WIDTH;
        labelRg.setLayoutData(layoutData);

        // A single field, so at most one --rg value is written.
        textOption_rg = new Text(groupOptions, SWT.SINGLE | SWT.BORDER);
        layoutData = new GridData();
        layoutData.widthHint = INPUT_WIDTH;
        layoutData.verticalAlignment = SWT.TOP;
        textOption_rg.setLayoutData(layoutData);

        Label labelOmitSecSeq = new Label(groupOptions, SWT.NONE);
        labelOmitSecSeq.setText("--omit-sec-seq:");
        layoutData = new GridData();
        layoutData.verticalAlignment = SWT.TOP;
        labelOmitSecSeq.setLayoutData(layoutData);

        labelOmitSecSeq = new Label(groupOptions, SWT.WRAP);
        labelOmitSecSeq.setText("When printing secondary alignments, Bowtie 2 by default will write out the SEQ and QUAL strings. Specifying this option causes Bowtie 2 to print an asterix in those fields instead.");
        layoutData = new GridData();
        layoutData.widthHint = DESC_WIDTH;
        labelOmitSecSeq.setLayoutData(layoutData);

        checkOption_omit_sec_seq = new Button(groupOptions, SWT.CHECK);
        layoutData = new GridData();
        layoutData.widthHint = INPUT_WIDTH;
        layoutData.verticalAlignment = SWT.TOP;
        checkOption_omit_sec_seq.setLayoutData(layoutData);

        // Hooks this group's inputs to updatePreview so each toggle or edit refreshes the command.
        for (Control child: groupOptions.getChildren()) {
            if (child instanceof Text) {
                ((Text)child).addModifyListener(new ModifyListener() {
                    @Override
                    public void modifyText(ModifyEvent e) {
                        updatePreview();
                    }
                });
            } else if (child instanceof Combo) {
                ((Combo)child).addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        updatePreview();
                    }
                });
            } else if (child instanceof Button) {
                ((Button)child).addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        updatePreview();
                    }
                });
            }
        }

        return groupOptions;
    }

    /**
     * Creates the read-only preview box; this group gets no listeners because its text is only set
     * by code.
     */
    private Group createPreviewCommand(Composite parent, int style) {
        Group group = new Group(parent, SWT.SHADOW_ETCHED_IN);
        group.setText("Command preview");

        FormLayout layout = new FormLayout();
        layout.marginHeight = 10;
        layout.marginWidth = 10;
        group.setLayout(layout);

        FormData layoutData = new FormData();
        // MULTI and WRAP let the two-line output of a build-plus-align command show in full, with
        // scroll bars once it exceeds the fixed height.
        textPreview = new Text(group, SWT.BORDER | SWT.READ_ONLY | SWT.MULTI|SWT.WRAP|SWT.V_SCROLL|SWT.H_SCROLL);
        // Equals what updatePreview produces with all defaults: no index, fastq, no files,
        // end-to-end mode, no preset, no other options.
        textPreview.setText("bowtie2-align --end-to-end ");
        layoutData = new FormData();
        layoutData.top = new FormAttachment(0, 0);
        layoutData.left = new FormAttachment(0, 0);
        layoutData.right = new FormAttachment(100, 0);
        layoutData.height = 100;
        textPreview.setLayoutData(layoutData);
        return group;
    }

    // Rebuilds the command line shown in the preview box from the current option values.
    private void updatePreview() {
        // Flags are appended in a fixed order, each followed by a space, so the result always ends
        // in a trailing space.
        StringBuilder builder = new StringBuilder();

        // An empty indexName means "no index chosen". The -x condition below depends on exactly
        // that meaning.
        String indexName = "";
        // The build step is written only when the checkbox is ticked and a genome file is chosen.
        // Otherwise a chosen file is an existing index, and -x takes its name without the
        // ".1.bt2" or ".rev.1.bt2" ending.
        if (checkOptionBuild.getSelection() && !textOptionBuildInput.getText().isEmpty()) {
            // With user "user" and file "/ref/genome.fa" this writes "bowtie2-build
            // /home/user/ref/genome.fa /home/user/ref/genome_index" followed by a newline.
            builder.append("bowtie2-build ");
            builder.append("/home/" + username + textOptionBuildInput.getText() + " ");
            // The index prefix is built from the input's directory and base name plus "_index".
            // getBaseName drops both the directory and the extension, so "genome.fa" becomes
            // "genome_index". getFullPath keeps the leading "/" and the trailing separator.
            indexName = "/home/" + username + FilenameUtils.getFullPath(textOptionBuildInput.getText()) + FilenameUtils.getBaseName(textOptionBuildInput.getText()) + "_index";
            // The newline puts the align command on its own line in the multi-line preview.
            builder.append(indexName + "\n");
        } else if (!textOptionBuildInput.getText().isEmpty()) {
            // The regex allows an optional ".rev", any single digit and an optional "l", so
            // "/idx/hg.rev.1.bt2" and "/idx/hg.3.bt2l" both become "/idx/hg"; a name without such
            // an ending is kept whole.
            indexName = "/home/" + username + textOptionBuildInput.getText().replaceFirst("(\\.rev)?\\.\\d\\.bt2l?$", "");
        }

        builder.append("bowtie2-align ");

        if (!indexName.isEmpty())
            builder.append("-x " + indexName + " ");

        // "fastq" matches neither branch, so it adds no flag.
        if ("fasta".equals(comboOptionFormat.getText())) {
            builder.append("-f ");
        } else if ("qseq".equals(comboOptionFormat.getText())) {
            builder.append("--qseq ");
        }

        // Nothing is written for the second file when the first is empty.
        if (!textMate1.getText().isEmpty()) {
            // With only the first file, "/reads/r1.fq" becomes "-U /home/user/reads/r1.fq".
            if (textMate2.getText().isEmpty()) {
                builder.append("-U /home/" + username + textMate1.getText() + " ");
            } else {
                // Paths are joined with no separator added, so a file text must start with "/" to
                // form "/home/user/reads/r1.fq".
                builder.append("-1 /home/" + username + textMate1.getText() + " ");
                builder.append("-2 /home/" + username + textMate2.getText() + " ");
            }
        }

        // The output name is placed under the same "/home/" plus user prefix, as -S.
        if (!textOutput.getText().isEmpty()) {
            builder.append("-S /home/" + username + textOutput.getText() + " ");
        }

        // Exactly one of --local or --end-to-end is always written, followed by the preset of that
        // mode only.
        if (radioOptionLocal.getSelection()) {
            builder.append("--local ");
            if (!comboOption_preset_local.getText().isEmpty()) {
                builder.append("--" + comboOption_preset_local.getText() + " ");
            }
        } else {
            builder.append("--end-to-end ");
            if (!comboOption_preset_end_to_end.getText().isEmpty()) {
                builder.append("--" + comboOption_preset_end_to_end.getText() + " ");
            }
        }

        // Typed values pass through unchanged; for example "200" gives "--minins 200 ".
        if (!textOption_minins.getText().isEmpty()) {
            builder.append("--minins " + textOption_minins.getText() + " ");
        }
        if (!textOption_maxins.getText().isEmpty()) {
            builder.append("--maxins " + textOption_maxins.getText() + " ");
        }
        // The combo item already holds the flag name, so only "--" is added.
        if (!comboOption_orientation.getText().isEmpty()) {
            builder.append("--" + comboOption_orientation.getText() + " ");
        }

        // Each ticked checkbox adds its flag once, in the order of the paired-end group.
        if (checkOption_no_mixed.getSelection()) {
            builder.append("--no-mixed ");
        }
        if (checkOption_no_discordant.getSelection()) {
            builder.append("--no-discordant ");
        }
        if (checkOption_dovetail.getSelection()) {
            builder.append("--dovetail ");
        }
        if (checkOption_no_contain.getSelection()) {
            builder.append("--no-contain ");
        }
        if (checkOption_no_overlap.getSelection()) {
            builder.append("--no-overlap ");
        }

        // SAM flags follow the paired-end flags in the order their checkboxes appear.
        if (checkOption_no_unal.getSelection()) {
            builder.append("--no-unal ");
        }
        if (checkOption_no_hd.getSelection()) {
            builder.append("--no-hd ");
        }
        if (checkOption_no_sq.getSelection()) {
            builder.append("--no-sq ");
        }

        // An empty field leaves the flag out entirely.
        if (!textOption_rg_id.getText().isEmpty()) {
            builder.append("--rg-id " + textOption_rg_id.getText() + " ");
        }

        // Written whether or not --rg-id is set.
        if (!textOption_rg.getText().isEmpty()) {
            builder.append("--rg " + textOption_rg.getText() + " ");
        }

        if (checkOption_omit_sec_seq.getSelection()) {
            builder.append("--omit-sec-seq ");
        }

        // Replaces the whole preview each time, so no earlier text survives a rebuild.
        textPreview.setText(builder.toString());
    }

}
