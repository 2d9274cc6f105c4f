/*
 * Builds the form for processing HMM result files: an E-value cutoff field with example tooltip, a
 * spinner for how many best hits to keep, a checkbox for filtering redundant matches, and a help
 * box. Separate checks cover the input list, E value, output folder and email, and validation()
 * runs the first three in order, showing one error dialog for the first that fails. run()
 * assembles a shell command string: an echo that writes a script to .command, with one parser
 * invocation per input item and an optional redundant-match removal line after each. The same
 * string then makes that script executable and starts it detached in screen.
 */
package com.calvetro.pipelinetools.hmmworkflow.views;

import com.calvetro.pipelinestools.utils.PipelineUtils;
import com.calvetro.piplinestools.model.Validation;
import com.calvetro.utils.Constants;
import com.calvetro.utils.HTMLTooltip;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

public class HmmProcessJobView extends Composite {

    /**
     * Each item is an input path given to the parser with -i; validateInput requires at least one
     * item.
     */
    private List listInput;
    private Text textOutput;
    private Text textEvalue;
    private Text textEmail;
    private Button buttonRun;
    private Button buttonRedundant;
    private Spinner spinnerBest;

    public HmmProcessJobView(Composite parent,
            int style) {
        super(parent,
                style);
        // The 10-pixel margins on each side keep the controls off the section's edges.
        FormLayout layout = new FormLayout();
        layout.marginHeight = 10;
        layout.marginWidth = 10;
        setLayout(layout);

        // E value
        Label labelEvalue = new Label(this,
                SWT.NONE);
        labelEvalue.setText("E value cutoff:");
        FormData layoutData = new FormData();
        layoutData.top = new FormAttachment(0,
                0);
        layoutData.left = new FormAttachment(0,
                0);
        labelEvalue.setLayoutData(layoutData);

        textEvalue = new Text(this,
                SWT.BORDER | SWT.RIGHT | SWT.SINGLE);
        // Default cutoff, which reset() restores.
        textEvalue.setText("0.0001");
        layoutData = new FormData();
        // Centred vertically on the label and placed directly to its right.
        layoutData.top = new FormAttachment(labelEvalue,
                0,
                SWT.CENTER);
        layoutData.left = new FormAttachment(labelEvalue,
                0);
        layoutData.width = 60;
        textEvalue.setLayoutData(layoutData);

        final Link linkExpect = new Link(this,
                SWT.NONE);
        linkExpect.setText("<a>Examples</a>");
        layoutData = new FormData();
        layoutData.top = new FormAttachment(textEvalue,
                0,
                SWT.CENTER);
        layoutData.left = new FormAttachment(textEvalue,
                10);
        linkExpect.setLayoutData(layoutData);

        // Each listed form parses with Double.parseDouble, which validateEvalue uses, for example
        // "1e-20".
        new HTMLTooltip(linkExpect,
                "Examples of valid expect cutoff values are:<ul><li>10</li><li>1.5</li><li>0.0001</li><li>1e-20</li><ul>");

        // Best hits
        Label labelBest = new Label(this,
                SWT.NONE);
        labelBest.setText("Take n best hits: ");
        layoutData = new FormData();
        layoutData.top = new FormAttachment(labelEvalue,
                20);
        layoutData.left = new FormAttachment(labelEvalue,
                0,
                SWT.LEFT);
        labelBest.setLayoutData(layoutData);

        spinnerBest = new Spinner(this,
                SWT.BORDER);
        // Arguments are selection 1, minimum 1, maximum 100, digits 0, increment 1 and page
        // increment 10, so the value is a whole number from 1 to 100 that starts at 1.
        spinnerBest.setValues(1,
                1,
                100,
                0,
                1,
                10);
        layoutData = new FormData();
        layoutData.top = new FormAttachment(labelBest,
                0,
                SWT.CENTER);
        layoutData.left = new FormAttachment(labelBest,
                10);
        layoutData.width = 50;
        spinnerBest.setLayoutData(layoutData);

        // Redundant
        buttonRedundant = new Button(this,
                SWT.CHECK);
        buttonRedundant.setText("Filter redundant matches by position");
        layoutData = new FormData();
        layoutData.top = new FormAttachment(labelBest,
                20);
        layoutData.left = new FormAttachment(labelBest,
                0,
                SWT.LEFT);
        buttonRedundant.setLayoutData(layoutData);

        Group groupHelp = createHelpGroup(this,
                SWT.NONE);
        layoutData = new FormData();
        layoutData.top = new FormAttachment(buttonRedundant,
                10);
        layoutData.left = new FormAttachment(buttonRedundant,
                0,
                SWT.LEFT);
        // Attaching the right edge at 100% stretches the help box to the full width of the
        // composite.
        layoutData.right = new FormAttachment(100);
        groupHelp.setLayoutData(layoutData);
    }

    /**
     * True only when the text is non-empty and accepted by Validation.emailValidation; run() uses
     * it to decide whether to add the -n option.
     */
    private boolean validateEmail() {

        if (textEmail.getText()
                .isEmpty()) {
            return false;
        }
        if (!Validation.emailValidation(textEmail.getText())) {
            return false;
        }
        return true;
    }

    private Group createHelpGroup(Composite parent,
            int style) {
        Group group = new Group(parent,
                SWT.SHADOW_ETCHED_IN);
        group.setText("Help");
        FormLayout layout = new FormLayout();
        layout.marginHeight = 10;
        layout.marginWidth = 10;
        group.setLayout(layout);

        FormData layoutData = new FormData();

        // \r\n breaks lines and \t indents the steps; the SWT.WRAP label also wraps long lines.
        StringBuilder sbuilder = new StringBuilder();
        sbuilder.append(
                "Process HMM outputs is a module for parsing HMM result files generated in 'HMM analyses' module \r\n\r\n ");
        sbuilder.append("\t 1. Drop result folder from the FTP viewer.\r\n");
        sbuilder.append("\t 2. Drop output folder for generated files from the FTP viewer.\r\n");
        sbuilder.append("\t 3. Finally, press 'Run'\r\n");

        Label textHelp = new Label(group,
                SWT.WRAP);
        textHelp.setText(sbuilder.toString());
        layoutData = new FormData();
        // Centred vertically in the group and placed 10 pixels in from its left.
        layoutData.top = new FormAttachment(group,
                0,
                SWT.CENTER);
        layoutData.left = new FormAttachment(group,
                10);

        textHelp.setLayoutData(layoutData);

        return group;
    }

    private boolean validateInput() {
        if (listInput.getItemCount() == 0) {
            return false;
        }
        return true;
    }

    /**
     * Empty text fails; otherwise the text must parse as a double, so "1.5" passes while "abc"
     * throws and yields false.
     */
    private boolean validateEvalue() {

        if (textEvalue.getText()
                .isEmpty()) {
            return false;
        }
        String evalueT = textEvalue.getText();

        if (!evalueT.isEmpty()) {

            try {
                Double.parseDouble(evalueT);
            } catch (Exception e) {
                return false;
            }
        }

        return true;

    }

    private boolean validateOutput() {

        if (textOutput.getText()
                .isEmpty()) {
            return false;
        }
        return true;

    }

    /**
     * The order of checks decides which single message appears when several fields are wrong:
     * input first, then E value, then output folder.
     */
    private boolean validation() {

        if (!validateInput()) {

            MessageDialog.openError(getShell(),
                    "HMM process",
                    "Invalid input");
            return false;
        }

        if (!validateEvalue()) {
            MessageDialog.openError(getShell(),
                    "HMM process",
                    "Invalid evalue");
            return false;
        }

        if (!validateOutput()) {
            MessageDialog.openError(getShell(),
                    "HMM process",
                    "Invalid output folder");
            return false;
        }
        return true;
    }

    /**
     * Clears the inputs and output folder and restores the default cutoff; the spinner, checkbox
     * and email keep their values.
     */
    private void reset() {

        listInput.removeAll();
        textOutput.setText("");
        textEvalue.setText("0.0001");

    }

    private void run() {

        // The command has the form echo "BODY" > .command && chmod 755 .command && screen -d -m sh
        // .command; everything appended before the closing quote is BODY, the script text. Its
        // first line, screen -wipe, removes dead screen sessions.
        StringBuilder command = new StringBuilder();
        command.append("echo \"");
        command.append("screen -wipe");
        command.append(
                ";\n");

        // Every input writes to the same report.csv inside the output folder, joined with "/".
        for (String input : listInput.getItems()) {
            command.append("java -jar " + Constants.PIPELINE_HMMPARSE_SCRIPT);
            command.append(" -i " + PipelineUtils.sanitizeFilePath(input));
            command.append(" -c " + PipelineUtils.sanitizeFilePath(textOutput.getText())
                    + "/" + "report.csv");

            // When getEvalueString returns null for the typed cutoff, 10 is passed instead; for
            // example, a valid "0.0001" is passed through whatever form getEvalueString returns.
            if (PipelineUtils.getEvalueString(textEvalue.getText()) != null) {
                command.append(" -e " + PipelineUtils.getEvalueString(textEvalue.getText()));

            }else{
                command.append(" -e 10");
            }

            // An empty spinner text falls back to keeping 1 best hit.
            if (spinnerBest.getText()
                    .isEmpty()) {
                command.append(" -b 1");
            } else {
                command.append(" -b " + spinnerBest.getText());
            }

            // -n is added only when validateEmail accepts the address, so an empty or rejected
            // address adds nothing.
            if (validateEmail()) {
                command.append(" -n " + textEmail.getText());
            }

            // With the checkbox set, a newline ends the parser line and a removal command follows,
            // run on the same report.csv.
            if (buttonRedundant.getSelection()) {

                command.append(
                        "\n");
                command.append("java -jar " + Constants.PIPELINE_REMOVE_REDUNDANT_SCRIPT + " ");
                command.append(" " + PipelineUtils.sanitizeFilePath(textOutput.getText())
                        + "/report.csv\n");
            }

        }

        // The closing quote ends the echo, and > writes the script to .command in the current
        // directory. Each && step runs only if the one before it succeeded, and screen -d -m
        // starts the script in a detached session.
        command.append("\" > .command");
        command.append(" && chmod 755 .command");
        command.append(" && screen -d -m sh .command");

    }
}
