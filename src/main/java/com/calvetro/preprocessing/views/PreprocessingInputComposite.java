/*
 * Lays out a labelled, read-only, multi-select file list in a three-column grid, with action
 * buttons to its right and a drop hint below. Files are added by dropping onto the list, through a
 * DropManager attached to it and configured from the host, user and password preferences. Callers
 * read the dropped paths with getListItems or reach the List widget itself through getListControl.
 */
package com.calvetro.preprocessing.views;

import com.calvetro.commons.model.DropManager;
import com.calvetro.preprocessing.PreprocessingUtils;
import com.calvetro.utils.PreferenceManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;

/**
 * Composite include input box for preprocessing tools
 *
 *
 */
public class PreprocessingInputComposite extends Composite {
    private List listInput;
    /**
     * Height hint for the list, so it keeps a fixed height of about 80 pixels instead of growing
     * with its items.
     */
    private final int LIST_HEIGHT = 80;
    private static final int DEFAULT_LIST_MARGIN_LEFT = 100;

    /**
     *
     * @param parent
     * @param style
     * @param labelText
     */
    public PreprocessingInputComposite(Composite parent, int style, String labelText) {
        // Uses drop type 3 and a label width of 100 pixels. Those numbers are passed on unchanged.
        this(parent, style, labelText, 3, DEFAULT_LIST_MARGIN_LEFT);
    }

    /**
     * A composite include input box for preprocessing tools
     * @param parent Parent composite
     * @param style Composite style
     * @param labelText text for list label
     * @param dropType Enable dropping
     * @param listMarginLeft Left margin of input list
     */
    public PreprocessingInputComposite(Composite parent, int style, String labelText, int dropType, int listMarginLeft) {
        super(parent, style);

        // The first row holds the label, the list and the buttons. The second row holds an empty
        // filler label and a hint spanning the last two columns, which lines the hint up under the
        // list.
        this.setLayout(new GridLayout(3, false));

        Label label = new Label(this, SWT.NONE);
        label.setText(labelText);
        label.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
        ((GridData) label.getLayoutData()).widthHint = listMarginLeft;

        listInput = new List(this, SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER | SWT.READ_ONLY | SWT.MULTI);
        listInput.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
        ((GridData) listInput.getLayoutData()).heightHint = LIST_HEIGHT;

        /*
         * Enable drop for list
         */
        new DropManager(listInput, dropType, PreferenceManager.getInstance().get("ssh_host", ""), "21",
                PreferenceManager.getInstance().get("ssh_user", ""), PreferenceManager.getInstance().get(
                        "ssh_password", ""));

        // The button composite is built by PreprocessingUtils around this same list and fills the
        // third column of the first row.
        Composite compositeActionButtons = PreprocessingUtils.createActionButtonsForList(this, listInput);
        compositeActionButtons.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));

        // This empty label fills the first column so the hint that follows starts in the list's
        // column.
        label = new Label(this, SWT.NONE);
        label.setText("");
        label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

        label = new Label(this, SWT.NONE);
        label.setText("Drop here one or multiple files from FTP viewer.");
        label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1));

    }

    /**
     * Get input files list
     *
     * @return string array
     */
    public String[] getListItems() {
        // Returns the items in list order, or an empty array when nothing has been dropped.
        return listInput.getItems();
    }

    public FormData getListFormData() {
        Object layoutData = listInput.getLayoutData();
        // The constructor gives the list GridData, so this returns null unless other code replaces
        // the list's layout data with a FormData.
        return layoutData instanceof FormData ? (FormData) layoutData : null;
    }

    public List getListControl() {
        return listInput;
    }

}
