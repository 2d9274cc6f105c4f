/*
 * Lays out a labelled, read-only text field in a two-column grid, with a hint below telling the
 * user what to drop onto it. The field is filled only by dropping, through a DropManager
 * configured from the host, user and password preferences. getTextValue returns the dropped path,
 * and getTextControl exposes the field itself.
 */
package com.calvetro.preprocessing.views;

import com.calvetro.commons.model.DropManager;
import com.calvetro.utils.PreferenceManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Composite include output box for preprocessing tools
 *
 *
 */
public class PreprocessingOutputComposite extends Composite {
    /**
     * Read-only, so its text changes only through the drop handling attached to it.
     */
    private Text textOutput;
    private static final int DEFAULT_LIST_MARGIN_LEFT = 100;


    /**
     *
     * @param parent
     * @param style
     * @param labelText
     */
    public PreprocessingOutputComposite(Composite parent, int style, String labelText) {
        // Uses drop type 9 and a label width of 100 pixels. With 9, the hint text asks for a
        // folder.
        this(parent, style, labelText, 9, DEFAULT_LIST_MARGIN_LEFT);
    }
    public PreprocessingOutputComposite(Composite parent, int style, String labelText, int listMarginLeft) {
        this(parent, style, labelText, 9, listMarginLeft);
    }

    /**
     * A composite include output box for preprocessing tools
     * @param parent Parent composite
     * @param style Composite style
     * @param labelText text for list label
     * @param dropType Enable dropping
     * @param listMarginLeft Left margin of output list
     */
    public PreprocessingOutputComposite(Composite parent, int style, String labelText, int dropType, int listMarginLeft) {
        super(parent, style);

        // Two columns: the label and the field, then a filler and the hint on the next row.
        this.setLayout(new GridLayout(2, false));

        Label label = new Label(this, SWT.NONE);
        label.setText(labelText);
        label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
        ((GridData) label.getLayoutData()).widthHint = listMarginLeft;

        // The DropManager set up for this field always receives 4, whatever dropType is, so
        // dropType only affects the hint wording below.
        textOutput = new Text(this, SWT.BORDER | SWT.READ_ONLY | SWT.SINGLE);
        textOutput.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        /*
         * Drop target
         */
        new DropManager(textOutput, 4,
                PreferenceManager.getInstance().get("ssh_host", ""), "21",
                PreferenceManager.getInstance().get("ssh_user", ""),
                PreferenceManager.getInstance().get("ssh_password", ""));

        // This empty label fills the first column so the hint lines up under the text field.
        label = new Label(this, SWT.NONE);
        label.setText("");
        label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

        label = new Label(this, SWT.WRAP);
        // 9 selects the folder wording and 3 selects the file wording. Any other value gets the
        // combined file/folder text.
        if (dropType == 9) {
            label.setText("Drop here a folder from FTP viewer");
        } else if (dropType == 3) {
            label.setText("Drop here a file from FTP viewer");
        } else {
            label.setText("Drop here a file/folder from FTP viewer");
        }
        label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
    }

    /**
     * Get output path
     *
     * @return string
     */
    public String getTextValue() {
        // Returned untrimmed. It is an empty string when nothing has been dropped.
        return textOutput.getText();
    }

    public Text getTextControl() {
        return textOutput;
    }



}
