/*
 * Shows a panel for a FASTA/FASTQ statistics tool that takes no options. It holds a help section,
 * an input list of FASTQ files, a read-only destination folder field that accepts drops, and a RUN
 * button, stacked with FormLayout attachments 20 pixels apart. The group builders store the list
 * and text controls in fields that the validation methods read later. Pressing RUN calls run,
 * which calls validate; validate checks the input list and then the output text, and stops at the
 * first failure after showing a warning dialog titled with TITLE.
 */
package com.calvetro.preprocessing.views.processing.fastxtoolkit;

import com.calvetro.commons.model.DropManager;
import com.calvetro.preprocessing.PreprocessingUtils;
import com.calvetro.preprocessing.views.PreprocessingInputComposite;
import com.calvetro.utils.PreferenceManager;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * FastxtoolkitNoOptionsComposite is used to display no options tools from the
 * FASTX Toolkit.
 *
 */
public class FastxtoolkitNoOptionsComposite extends Composite {

  /**
   * Set by createInputGroup from the input composite's list; validateInput only reads its item
   * count.
   */
  private List listInputFastq;
  /**
   * Created read-only in createOutputGroup, so the user cannot type a folder into it; a
   * DropManager is attached to it as a drop target.
   */
  private Text textOutput;

  /**
   * Used as the title of every warning dialog this panel opens.
   */
  private final String TITLE = "FASTXTOOLKIT: FASTX Statistics";
  private final String HELP = "FASTX Statistics: Generate statistics from FASTA/FASTQ files.";
  private final String LINK = "Online docs: <a href=\"http://hannonlab.cshl.edu/fastx_toolkit/commandline.html#fastq_statistics_usage\">http://hannonlab.cshl.edu/fastx_toolkit/commandline.html#fastq_statistics_usage</a>";

  /**
   * Launch the application.
   *
   * @param args
   */
  public static void main(String[] args) {
    Display display = new Display();
    Shell shell = new Shell(display);
    FastxtoolkitNoOptionsComposite composite = new FastxtoolkitNoOptionsComposite(shell, SWT.NONE, 500);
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
   * Constructor.
   *
   * @param parent
   * @param style
   */
  public FastxtoolkitNoOptionsComposite(Composite parent, int style, int preferredWidth) {
    super(parent, style);
    FormLayout layout = new FormLayout();
    // These are 10 pixel vertical and 20 pixel horizontal margins around the panel, and both
    // groups reuse the same values.
    layout.marginHeight = 10;
    layout.marginWidth = 20;
    setLayout(layout);

    // Help section
    Composite helpGroup = PreprocessingUtils.createHelpGroup(this, HELP, LINK);
    FormData layoutData = new FormData();
    layoutData.top = new FormAttachment(0, 0);
    layoutData.left = new FormAttachment(0, 0);
    layoutData.right = new FormAttachment(100, 0);
    helpGroup.setLayoutData(layoutData);

    // Input section
    Group inputGroup = createInputGroup(this);
    layoutData = new FormData();
    // Each section attaches its top to the bottom of the one before it plus 20 pixels, so the
    // sections must be created in this order, because an attachment can only reference an existing
    // control.
    layoutData.top = new FormAttachment(helpGroup, 20);
    layoutData.left = new FormAttachment(0, 0);
    // With no right attachment, the input group takes its natural width, while the help and output
    // groups stretch to the right edge.
    inputGroup.setLayoutData(layoutData);

    // Output section
    Group outputGroup = createOutputGroup(this);
    layoutData = new FormData();
    layoutData.top = new FormAttachment(inputGroup, 20);
    layoutData.left = new FormAttachment(0, 0);
    layoutData.right = new FormAttachment(100, 0);
    outputGroup.setLayoutData(layoutData);

    // Run button
    Button buttonRun = new Button(this, SWT.PUSH);
    buttonRun.setText("RUN");
    layoutData = new FormData();
    layoutData.top = new FormAttachment(outputGroup, 20);
    // The button's left edge sits at 50% of the panel width, so the button starts at the middle
    // rather than being centred on it.
    layoutData.left = new FormAttachment(50, 0);
    buttonRun.setLayoutData(layoutData);

    buttonRun.addSelectionListener(new SelectionAdapter() {

      @Override
      public void widgetSelected(SelectionEvent e) {
        run();
      }
    });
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

    Label label = new Label(composite, SWT.NULL);
    label.setText("Destination folder: ");
    FormData layoutData = new FormData();
    layoutData.top = new FormAttachment(0, 0);
    layoutData.left = new FormAttachment(0, 0);
    label.setLayoutData(layoutData);

    textOutput = new Text(composite, SWT.BORDER | SWT.READ_ONLY | SWT.SINGLE);
    layoutData = new FormData();
    // Centred vertically on the label and stretched from 10 pixels past it to the group's right
    // edge.
    layoutData.top = new FormAttachment(label, 0, SWT.CENTER);
    layoutData.left = new FormAttachment(label, 10);
    layoutData.right = new FormAttachment(100, 0);
    textOutput.setLayoutData(layoutData);

    // DragNDrop support
    new DropManager(textOutput, DND.DROP_COPY | DND.DROP_TARGET_MOVE, PreferenceManager.getInstance().get("ssh_host", ""), "21",
        PreferenceManager.getInstance().get("ssh_user", ""),
        PreferenceManager.getInstance().get("ssh_password", ""));

    return composite;
  }

  /**
   * Creates the input group.
   *
   * @param parent
   * @return
   */
  private Group createInputGroup(Composite parent) {
    Group composite = new Group(parent, SWT.NULL);
    composite.setText("Input");
    FormLayout layout = new FormLayout();
    layout.marginHeight = 10;
    layout.marginWidth = 20;
    composite.setLayout(layout);

    // FASTQ composite
    PreprocessingInputComposite inputFastqComposite = new PreprocessingInputComposite(composite, SWT.NONE,
        "FASTQ:");
    FormData layoutData = new FormData();
    layoutData.top = new FormAttachment(0, 0);
    layoutData.left = new FormAttachment(0, 0);
    inputFastqComposite.setLayoutData(layoutData);

    // Keeping the list in a field lets validateInput check the file count without going back
    // through the input composite.
    listInputFastq = inputFastqComposite.getListControl();

    return composite;
  }

  /**
   * Start to run the command.
   */
  private void run() {

    if (!validate())
      return;

  }

  /**
   * Validates the input.
   *
   * @return
   */
  private boolean validate() {
    // Input is checked before output, so when both are wrong only the input warning appears and
    // one press never shows two dialogs.
    if (!validateInput())
      return false;
    if (!validateOutput())
      return false;

    return true;
  }

  /**
   * Validates the output.
   *
   * @return
   */
  private boolean validateOutput() {
    // Only emptiness is tested, so any non-empty text passes, including text made only of spaces.
    if (textOutput.getText().isEmpty()) {
      MessageDialog.openWarning(getShell(), TITLE, "Invalid output folder.");
      return false;
    }

    return true;
  }

  /**
   * Validates the input files.
   *
   * @return
   */
  private boolean validateInput() {
    // An empty list fails, and a count of one or more passes.
    if (listInputFastq.getItemCount() == 0) {
      MessageDialog.openWarning(getShell(), TITLE, "Invalid input files.");
      return false;
    }

    return true;
  }

}
