package com.calvetro.preprocessing.views;

import com.calvetro.commons.model.DropManager;
import com.calvetro.utils.PreferenceManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Composite include input box for preprocessing tools
 *
 *
 */
public class PreprocessingInputSingleComposite extends Composite {
    private Text textInput;
    private static final int DEFAULT_LIST_MARGIN_LEFT = 100;


    /**
     *
     * @param parent
     * @param style
     * @param labelText
     */
    public PreprocessingInputSingleComposite(Composite parent, int style, String labelText) {
        // Defaults to drop type 3 and the standard 100-pixel label width.
        this(parent, style, labelText, 3, DEFAULT_LIST_MARGIN_LEFT);
    }
    public PreprocessingInputSingleComposite(Composite parent, int style, String labelText, int listMarginLeft) {
        // Custom label width with the default drop type 3.
        this(parent, style, labelText, 3, listMarginLeft);
    }

    /**
     * A composite include input box for preprocessing tools
     * @param parent Parent composite
     * @param style Composite style
     * @param labelText text for list label
     * @param dropType Enable dropping
     * @param listMarginLeft Left margin of input list
     */
    public PreprocessingInputSingleComposite(Composite parent, int style, String labelText, int dropType, int listMarginLeft) {
        super(parent, style);

        // Two columns: label and text field; the next row holds an empty filler and the hint.
        this.setLayout(new GridLayout(2, false));

        Label label = new Label(this, SWT.NONE);
        label.setText(labelText);
        label.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
        ((GridData) label.getLayoutData()).widthHint = listMarginLeft;

        // Read-only single line: the path arrives only by drop.
        textInput = new Text(this, SWT.BORDER | SWT.READ_ONLY | SWT.SINGLE);
        textInput.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

        /*
         * Enable drop for text input
         */
        new DropManager(textInput, dropType, PreferenceManager.getInstance().get("ssh_host", ""), "21",
                PreferenceManager.getInstance().get("ssh_user", ""), PreferenceManager.getInstance().get(
                        "ssh_password", ""));


        // Empty filler in the first column so the hint sits under the text field.
        label = new Label(this, SWT.NONE);
        label.setText("");
        label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

        label = new Label(this, SWT.NONE);
        label.setText("Drop here one file from FTP viewer.");
        label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

    }

    /**
     * Get input path
     *
     * @return string
     */
    public String getInputPath() {
        // Trimmed; an empty string means nothing was dropped.
        return textInput.getText().trim();
    }

    public FormData getControlFormData() {
        Object data = textInput.getLayoutData();
        return data instanceof FormData ? (FormData) data : null;
    }

    public Text getTextControl() {
        return textInput;
    }



}
