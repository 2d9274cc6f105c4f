/*
 * Renders one grid row per option (key, wrapped description, type name and an input control) and
 * later reads the entered values back. The read-back works by position: the constructor adds
 * exactly four children per option in list order, and getListOptions picks every fourth child
 * starting at index 3. getDefinedOptions calls getListOptions, so each call re-reads the widgets
 * and writes the values into the option objects the caller supplied. It then joins the options
 * that have values into a single command-line-style string.
 */
package com.calvetro.preprocessing.views;

import com.calvetro.preprocessing.PreprocessingOption;
import com.calvetro.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class PreprocessingOptionsScrolledComposite extends Composite {

    /**
     * The same list object given to the constructor. getListOptions writes values into its
     * elements, so the caller's options change too.
     */
    private List<PreprocessingOption> listPreprocessingOptions;


    public PreprocessingOptionsScrolledComposite(Composite parent, int style,
            List<PreprocessingOption> listPreprocessingOptions, int preferredWidth) {
        super(parent, style);

        this.listPreprocessingOptions = listPreprocessingOptions;

        // Four columns, matching the four children added per option. getListOptions depends on
        // this count.
        setLayout(new GridLayout(4, false));

        for (PreprocessingOption option : this.listPreprocessingOptions) {
            Label labelKey = new Label(this, SWT.NONE);
            labelKey.setText(option.getKey());
            GridData layoutData = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 1, 1);
            layoutData.widthHint = 150;
            labelKey.setLayoutData(layoutData);

            Label labelDesc = new Label(this, SWT.WRAP);
            labelDesc.setText(option.getDescription());
            layoutData = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 1, 1);
            // The description gets the space left after 450 pixels are taken from the preferred
            // width. A preferredWidth of 800 gives a hint of 350.
            layoutData.widthHint = preferredWidth - 150 - 100 - 100 - 100;
            labelDesc.setLayoutData(layoutData);

            Label labelType = createTypeLabel(option.getType());
            layoutData = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 1, 1);
            layoutData.widthHint = 100;
            labelType.setLayoutData(layoutData);

            // Added last in each row, so it is the fourth child of that option's group, at offset
            // 3.
            Control controlValue = createValueControl(this, option);
            layoutData = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 1, 1);
            layoutData.widthHint = 100;
            controlValue.setLayoutData(layoutData);
        }
    }

    /*
     * Option types: 0 number, 1 text, 2 yes/no, 3 file, 4 select
     */
    private Control createValueControl(final Composite parentComposite, final PreprocessingOption option) {
        // Stays null for a type outside 0 to 4.
        Control control = null;
        final int optionType = option.getType();
        // Number and text options share a plain text field. The number type is not checked here.
        if (optionType == 0 || optionType == 1) {
            control = new Text(parentComposite, SWT.SINGLE | SWT.BORDER);
        } else if (optionType == 2) {
            // A yes/no option starts unchecked, so it reads back as an empty value until the user
            // ticks it.
            control = new Button(parentComposite, SWT.CHECK);
            ((Button) control).setSelection(false);
            ((Button) control).setText("");
        } else if (optionType == 3) {
            control = new Text(parentComposite, SWT.SINGLE | SWT.BORDER);
        } else if (optionType == 4) {
            // A read-only combo lets the user pick only one of the option's listed values. Its
            // text is empty until a choice is made.
            control = new Combo(parentComposite, SWT.BORDER | SWT.READ_ONLY | SWT.DROP_DOWN);
            ((Combo) control).setItems(option.getValueArray(true));
        }

        return control;
    }

    /**
     * Maps the same type codes as createValueControl to display names. Any other code shows
     * UNDEFINED.
     */
    private Label createTypeLabel(final int optionType) {
        Label labelType = new Label(this, SWT.NONE);
        String type = "UNDEFINED";
        if (optionType == 0) {
            type = "NUMBER";
        } else if (optionType == 1) {
            type = "TEXT";
        } else if (optionType == 2) {
            type = "YES/NO";
        } else if (optionType == 3) {
            type = "FILE";
        } else if (optionType == 4) {
            type = "SELECT";
        } else {
            type = "UNDEFINED";
        }

        labelType.setText(type);

        return labelType;
    }

    /**
     * Retrieve defined options from GUI
     *
     * @return list of options with the values entered in the GUI
     */
    public List<PreprocessingOption> getListOptions() {
        /**
         * Cut off number of columns
         */
        int cutoff = 4;

        // counter is the option's row index. Each row adds four children, so the value control
        // sits at counter * 4 + 3. For the third option (counter 2), that is child 11.
        int counter = 0;
        Control[] controlChildren = getChildren();
        for (PreprocessingOption option : this.listPreprocessingOptions) {
            // This assumes no other children were added to the composite after construction. An
            // extra child would shift every later index.
            Control control = controlChildren[counter * cutoff + 3];

            if (control instanceof Text) {
                String value = ((Text)control).getText().trim();
                // Text values are trimmed, so a field holding only spaces counts as empty in
                // getDefinedOptions.
                option.setValue(value);
            } else if (control instanceof Button) {
                boolean checked = ((Button)control).getSelection();
                // A checked box writes "1", an unchecked box clears the option.
                option.setValue(checked ? "1" : "");
            } else if (control instanceof Combo) {
                // The combo text is stored as is. It is empty when nothing was selected, and
                // getDefinedOptions then leaves the option out.
                String value = ((Combo)control).getText();
                option.setValue(value);
            }

            counter++;
        }

        // Returns the caller's list with every value overwritten from the current widget state.
        return listPreprocessingOptions;
    }

    /**
     * Get defined options, with a space between key and value.
     */
    public String getDefinedOptions() {
        // Uses a space between each key and its value, for example "-q 20".
        return getDefinedOptions(" ");
    }

    /**
     * Get defined options
     *
     * @param kvSeparator
     *            separator placed between an option key and its value
     * @return String
     */
    public String getDefinedOptions(String kvSeparator) {
        List<String> listOutput = new ArrayList<>();

        // Values are re-read from the widgets on each call, so the result reflects what is on
        // screen now.
        List<PreprocessingOption> listParsedOptions = this.getListOptions();
        for (PreprocessingOption option : listParsedOptions) {
            // A yes/no option contributes its bare key, and only when it is checked ("1").
            // Unchecked boxes add nothing.
            if (option.getType() == 2) {
                if (String.valueOf(option.getValue()).equals("1")) {
                    listOutput.add(option.getKey());
                }
            } else {
                // Other types are added as key, separator and value, and only when the value is
                // non-empty. For example, -q with 20 and a checked -v collect "-q 20" and "-v".
                if (!String.valueOf(option.getValue()).isEmpty()) {
                    listOutput.add(option.getKey() + kvSeparator + option.getValue());
                }

            }
        }

        // Entries keep the order of the option list and are passed to StringUtils.join with a
        // single space as the separator.
        return StringUtils.join(listOutput, " ");
    }

}
