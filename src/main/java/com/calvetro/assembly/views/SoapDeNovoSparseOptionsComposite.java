/*
 * Collects the -z, -g, -d, -e, -R and -r command-line options through a two-column form and turns
 * them into an argument string. The constructor creates the widgets in label-then-control order,
 * which the two-column GridLayout places as rows. getDefinedOptions emits a flag only for fields
 * that are filled in or selected. The individual getters expose raw widget values, and resetInputs
 * restores the defaults.
 */
package com.calvetro.assembly.views;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class SoapDeNovoSparseOptionsComposite extends Composite {
    private Text text_option_g;
    private Text text_option_z;
    private Text text_option_d;
    private Text text_option_e;
    private Button button_option_R_yes;
    private Button button_option_R_no;
    private Combo combo_option_r;
    public SoapDeNovoSparseOptionsComposite(Composite parent, int style) {
        super(parent, style);
        this.setLayout(new GridLayout(2, false));
        Label labelZ = new Label(this, SWT.WRAP);
        labelZ.setText("genomeSize (-z): ");
        text_option_z = new Text(this, SWT.BORDER | SWT.SINGLE);
        text_option_z.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
        Label labelG = new Label(this, SWT.WRAP);
        labelG.setText("maxKmerEdgeLength (-g) Optional: ");
        text_option_g = new Text(this, SWT.BORDER | SWT.SINGLE);
        text_option_g.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
        Label labelD = new Label(this, SWT.WRAP);
        labelD.setText("kmerFreqCutoff (-d) Optional: ");
        text_option_d = new Text(this, SWT.BORDER | SWT.SINGLE);
        text_option_d.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
        Label labelE = new Label(this, SWT.WRAP);
        labelE.setText("kmerEdgeFreqCutoff (-e) Optional: ");
        text_option_e = new Text(this, SWT.BORDER | SWT.SINGLE);
        text_option_e.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
        Label labelR = new Label(this, SWT.WRAP);
        labelR.setText("Output extra information for \nresolving repeats in contig step (-R) Optional: ");


        // The two radio buttons sit in their own composite, which makes them one exclusive group
        // without changing the outer grid's column count; the composite fills the second cell of
        // the -R row.
        Composite compositeR = new Composite(this, SWT.NONE);
        compositeR.setLayout(new GridLayout(2, false));

        button_option_R_yes = new Button(compositeR, SWT.RADIO);
        button_option_R_yes.setText("Yes");

        button_option_R_no = new Button(compositeR, SWT.RADIO);
        button_option_R_no.setText("No");
        button_option_R_no.setSelection(true); //default value

        compositeR.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));

        Label labelRunMode = new Label(this, SWT.WRAP);
        labelRunMode.setText("Run mode (-r) Optional: ");

        // READ_ONLY limits the choice to the five listed modes, whose positions 0 to 4 are what
        // getDefinedOptions passes as the -r value.
        combo_option_r = new Combo(this, SWT.DROP_DOWN | SWT.READ_ONLY);
        combo_option_r.setItems(new String[] { "Build graph & build edge and preArc", "Load graph by prefix & build edge and preArc", "Build graph only", "Build edges only", "Build preArcs only"});
        combo_option_r.select(0); //default value

    }

    public String getOption_g() {
        return text_option_g.getText();
    }
    public String getOption_z() {
        return text_option_z.getText();
    }
    public String getOption_d() {
        return text_option_d.getText();
    }
    public String getOption_e() {
        return text_option_e.getText();
    }
    public boolean getOption_R() {
        return button_option_R_yes.getSelection();
    }

    /**
     * Returns the mode's display text, not the numeric index that getDefinedOptions writes.
     */
    public String getOption_r() {
        return combo_option_r.getText();
    }

    public void resetInputs() {
        text_option_g.setText("");
        text_option_z.setText("");
        text_option_d.setText("");
        text_option_e.setText("");
        // Both radios are set explicitly because calling setSelection on one SWT radio button does
        // not clear its siblings.
        button_option_R_yes.setSelection(false);
        button_option_R_no.setSelection(true);
        combo_option_r.select(0); //default value
    }

    /**
     * Appends the flags in the fixed order -g, -z, -d, -e, -R, -r, each with a leading space so
     * the result can follow another command string directly. Text values are copied as typed,
     * without trimming or validation. For example, z=1000000 with R set to Yes and "Build graph
     * only" gives " -z 1000000 -R  -r 2".
     */
    public String getDefinedOptions() {
        StringBuilder builder = new StringBuilder();
        if(!text_option_g.getText().isEmpty()) {
            builder.append(" -g " + text_option_g.getText());
        }
        if(!text_option_z.getText().isEmpty()) {
            builder.append(" -z " + text_option_z.getText());
        }
        if(!text_option_d.getText().isEmpty()) {
            builder.append(" -d " + text_option_d.getText());
        }
        if(!text_option_e.getText().isEmpty()) {
            builder.append(" -e " + text_option_e.getText());
        }
        if(button_option_R_yes.getSelection()) {
            builder.append(" -R ");
        }
        // The combo starts at index 0 and resetInputs returns it there, so -r is written even when
        // the default mode is left unchanged.
        if(combo_option_r.getSelectionIndex() >= 0) {
            builder.append(" -r " + combo_option_r.getSelectionIndex());
        }
        return builder.toString();
    }
}
