/*
 * Stacks two identical blocks, each with a label, a read-only multi-select list, action buttons
 * and a drop hint, so a tool can take two matching sets of input files. Each list gets its own
 * DropManager, configured from the same host, user and password preferences. validate enforces the
 * pairing: the first list must have files, and the second must be empty or hold the same number.
 * Each validation failure opens an error dialog before returning false, so a caller only needs to
 * stop on false.
 */
package com.calvetro.preprocessing.views;

import com.calvetro.commons.model.DropManager;
import com.calvetro.preprocessing.PreprocessingUtils;
import com.calvetro.utils.PreferenceManager;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;

/**
 * Composite include double input box for preprocessing tools
 *
 *
 */
public class PreprocessingInputPairedComposite extends Composite {
    /**
     * First list of files. validate requires it to be non-empty.
     */
    private List listInput;
    /**
     * Second, optional list. Its count must match listInput whenever it is non-empty.
     */
    private List listInput2;

    private final int LIST_HEIGHT = 80;
    private static final int DEFAULT_LIST_MARGIN_LEFT = 100;

    /**
     *
     * @param parent
     * @param style
     * @param labelText
     * @param labelText2
     */
    public PreprocessingInputPairedComposite(Composite parent, int style, String labelText, String labelText2) {
        // Uses drop type 3 and a label width of 100 pixels for both blocks.
        this(parent, style, labelText, labelText2, 3, DEFAULT_LIST_MARGIN_LEFT);
    }

    /**
     * A composite include input box for preprocessing tools
     * @param parent Parent composite
     * @param style Composite style
     * @param labelText text for list label
     * @param labelText2 text for second list label
     * @param dropType Enable dropping
     * @param listMarginLeft Left margin of input list
     */
    public PreprocessingInputPairedComposite(Composite parent, int style, String labelText, String labelText2, int dropType,
            int listMarginLeft) {
        super(parent, style);

        // Each block takes two rows of this three-column grid: label, list and buttons, then a
        // filler and a two-column hint.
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

        // The action buttons act on listInput only. The second block gets its own set further
        // down.
        Composite compositeActionButtons = PreprocessingUtils.createActionButtonsForList(this, listInput);
        compositeActionButtons.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));

        label = new Label(this, SWT.NONE);
        label.setText("");
        label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

        label = new Label(this, SWT.NONE);
        label.setText("Drop here one or multiple files from FTP viewer.");
        label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1));

        // The previous hint spans two columns and so completes its row (1 + 2 = 3 cells), which
        // makes this label start a fresh row for the second block.
        label = new Label(this, SWT.NONE);
        label.setText(labelText2);
        label.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
        ((GridData) label.getLayoutData()).widthHint = listMarginLeft;

        listInput2 = new List(this, SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER | SWT.READ_ONLY | SWT.MULTI);
        listInput2.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
        ((GridData) listInput2.getLayoutData()).heightHint = LIST_HEIGHT;

        /*
         * Enable drop for list 2
         */
        new DropManager(listInput2, dropType, PreferenceManager.getInstance().get("ssh_host", ""), "21",
                PreferenceManager.getInstance().get("ssh_user", ""), PreferenceManager.getInstance().get(
                        "ssh_password", ""));

        // A second button composite bound to listInput2, so each list's buttons act on that list
        // alone.
        Composite compositeActionButtons2 = PreprocessingUtils.createActionButtonsForList(this, listInput2);
        compositeActionButtons2.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));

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
        return listInput.getItems();
    }

    /**
     * Get input files list 2
     *
     * @return string array
     */
    public String[] getListItems2() {
        // Returns an empty array when the optional second list was left empty.
        return listInput2.getItems();
    }

    public FormData getListFormData() {
        Object layoutData = listInput.getLayoutData();
        // Reports only the first list's layout data. It is null unless that list's GridData was
        // replaced by a FormData.
        return layoutData instanceof FormData ? (FormData) layoutData : null;
    }

    public List getListControl() {
        return listInput;
    }

    public List getListControl2() {
        return listInput2;
    }

    /**
     * Validate content of inputs
     *
     * @return true if the inputs are valid
     */
    public boolean validate() {
        // Checked first, so with 0 files in the first list the count-mismatch error is never
        // reached.
        if (this.listInput.getItemCount() == 0) {
            MessageDialog.openError(getShell(), "Input validation", "No input files provided");
            return false;
        }

        // An empty second list is accepted. Counts of 3 and 0 pass, 3 and 3 pass, and 3 and 2 fail
        // with the mismatch message.
        if (this.listInput2.getItemCount() != 0
                && this.listInput2.getItemCount() != this.listInput.getItemCount()) {
            MessageDialog.openError(getShell(), "Input validation", "Input file counts not matching");
            return false;
        }

        return true;
    }

}
