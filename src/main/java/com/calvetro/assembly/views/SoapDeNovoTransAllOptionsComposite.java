/*
 * An SWT panel that lays out assembler run options in a three-column grid of label, input and
 * hint, then turns the choices into a command-line argument string. Four Yes/No radio pairs cover
 * flag options, and five text fields plus one read-only combo cover valued options. The
 * constructor builds every control once. Callers then read single values through the getters,
 * build the whole argument string with getDefinedOptions, or restore the starting state with
 * resetInputs. Every reader queries live widgets, so it needs the constructor to have run and the
 * widgets not to be disposed.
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

public class SoapDeNovoTransAllOptionsComposite extends Composite {

	/**
	 * Each flag option has a Yes/No radio pair in its own small composite. Only the Yes button is
	 * read back, and the No button exists to give the pair an explicit off state.
	 */
	private Button buttonOption_R_yes;
	private Button buttonOption_R_no;
	private Button buttonOption_f_yes;
	private Button buttonOption_f_no;
	private Button buttonOption_S_yes;
	private Button buttonOption_S_no;
	private Button buttonOption_F_yes;
	private Button buttonOption_F_no;
	/**
	 * Text values are passed on as typed, and nothing here checks that they are numbers or trims
	 * them.
	 */
	private Text textOption_d;
	private Text textOption_e;
	/**
	 * Because the combo is read-only, its text can only be one of the listed levels.
	 */
	private Combo comboOption_M;
	private Text textOption_L;
	private Text textOption_t;
	private Text textOption_G;

	public SoapDeNovoTransAllOptionsComposite(Composite parent, int style) {
		super(parent, style);

		// The columns are label, input control and description, so every option row must add
		// exactly three children or all later rows shift by a cell.
		setLayout(new GridLayout(3, false));

		Label labelOption_R = new Label(this, SWT.WRAP);
		labelOption_R.setText("Output assembly RPKM statistics (-R):");
		labelOption_R.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		// Giving the pair its own two-column composite keeps it in one grid cell. It also makes
		// SWT treat the two buttons as their own radio group, separate from the other pairs.
		Composite compositeButton_R = new Composite(this, SWT.NONE);
		compositeButton_R.setLayout(new GridLayout(2, false));

		buttonOption_R_yes = new Button(compositeButton_R, SWT.RADIO);
		buttonOption_R_yes.setText("Yes");

		buttonOption_R_no = new Button(compositeButton_R, SWT.RADIO);
		buttonOption_R_no.setText("No");
		// No is preselected, so a flag stays off unless the user picks Yes; resetInputs restores
		// this same state.
		buttonOption_R_no.setSelection(true);

		compositeButton_R.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));

		// The variable is reused for an empty label that fills the description cell and keeps the
		// row at three cells.
		labelOption_R = new Label(this, SWT.WRAP);
		labelOption_R.setText("");
		labelOption_R.setLayoutData(new GridData(SWT.WRAP, SWT.CENTER, false, false));

		Label labelOption_f = new Label(this, SWT.WRAP);
		labelOption_f.setText("Output gap related reads for SRkgf to fill gap (-f):");
		labelOption_f.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		Composite compositeButton_f = new Composite(this, SWT.NONE);
		compositeButton_f.setLayout(new GridLayout(2, false));

		buttonOption_f_yes = new Button(compositeButton_f, SWT.RADIO);
		buttonOption_f_yes.setText("Yes");

		buttonOption_f_no = new Button(compositeButton_f, SWT.RADIO);
		buttonOption_f_no.setText("No");
		buttonOption_f_no.setSelection(true);

		compositeButton_f.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));

		labelOption_f = new Label(this, SWT.WRAP);
		labelOption_f.setText("");
		labelOption_f.setLayoutData(new GridData(SWT.WRAP, SWT.CENTER, false, false));

		Label labelOption_S = new Label(this, SWT.WRAP);
		labelOption_S.setText("Scaffold structure exists (-S):");
		labelOption_S.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		Composite compositeButton_S = new Composite(this, SWT.NONE);
		compositeButton_S.setLayout(new GridLayout(2, false));

		buttonOption_S_yes = new Button(compositeButton_S, SWT.RADIO);
		buttonOption_S_yes.setText("Yes");

		buttonOption_S_no = new Button(compositeButton_S, SWT.RADIO);
		buttonOption_S_no.setText("No");
		buttonOption_S_no.setSelection(true);

		compositeButton_S.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));

		labelOption_S = new Label(this, SWT.WRAP);
		labelOption_S.setText("");
		labelOption_S.setLayoutData(new GridData(SWT.WRAP, SWT.CENTER, false, false));

		Label labelOption_F = new Label(this, SWT.WRAP);
		labelOption_F.setText("Fill gaps in scaffolds (-F):");
		labelOption_F.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		Composite compositeButton_F = new Composite(this, SWT.NONE);
		compositeButton_F.setLayout(new GridLayout(2, false));

		buttonOption_F_yes = new Button(compositeButton_F, SWT.RADIO);
		buttonOption_F_yes.setText("Yes");

		buttonOption_F_no = new Button(compositeButton_F, SWT.RADIO);
		buttonOption_F_no.setText("No");
		buttonOption_F_no.setSelection(true);

		compositeButton_F.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));

		labelOption_F = new Label(this, SWT.WRAP);
		labelOption_F.setText("");
		labelOption_F.setLayoutData(new GridData(SWT.WRAP, SWT.CENTER, false, false));

		// This label gets no layout data, so it uses GridLayout defaults, unlike the labels in the
		// flag rows.
		Label labelOption_d = new Label(this, SWT.WRAP);
		labelOption_d.setText("Kmer Frequency Cutoff (-d):");

		// The later cast to GridData depends on setLayoutData being called with a GridData just
		// before it. widthHint then sets a preferred width of 200 so an empty field does not
		// shrink.
		textOption_d = new Text(this, SWT.BORDER | SWT.SINGLE);
		textOption_d.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		((GridData) textOption_d.getLayoutData()).widthHint = 200;

		labelOption_d = new Label(this, SWT.WRAP);
		labelOption_d.setText("kmers with frequency no larger than KmerFreqCutoff will be deleted");
		labelOption_d.setLayoutData(new GridData(SWT.WRAP, SWT.CENTER, false, false));

		Label labelOption_e = new Label(this, SWT.WRAP);
		labelOption_e.setText("Edge Coverage Cutoff (-e):");

		textOption_e = new Text(this, SWT.BORDER | SWT.SINGLE);
		textOption_e.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		((GridData) textOption_e.getLayoutData()).widthHint = 200;

		labelOption_e = new Label(this, SWT.WRAP);
		labelOption_e.setText("edges with coverage no larger than EdgeCovCutoff will be deleted");
		labelOption_e.setLayoutData(new GridData(SWT.WRAP, SWT.CENTER, false, false));

		Label labelOption_M = new Label(this, SWT.WRAP);
		labelOption_M.setText("Merge level (-M):");

		comboOption_M = new Combo(this, SWT.BORDER | SWT.READ_ONLY | SWT.DROP_DOWN);
		comboOption_M.setItems(new String[] { "0", "1", "2", "3" });
		// Index 2 selects "2" as the default. Since the combo starts with a selection,
		// getDefinedOptions emits -M even if the user never touches it.
		comboOption_M.select(2);
		comboOption_M.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		((GridData) comboOption_M.getLayoutData()).widthHint = 200;

		labelOption_M = new Label(this, SWT.WRAP);
		labelOption_M.setText("the strength of merging similar sequences during contiging");
		labelOption_M.setLayoutData(new GridData(SWT.WRAP, SWT.CENTER, false, false));

		Label labelOption_L = new Label(this, SWT.WRAP);
		labelOption_L.setText("minContigLen (-L):");

		textOption_L = new Text(this, SWT.BORDER | SWT.SINGLE);
		textOption_L.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		((GridData) textOption_L.getLayoutData()).widthHint = 200;

		labelOption_L = new Label(this, SWT.WRAP);
		labelOption_L.setText("shortest contig for scaffolding");
		labelOption_L.setLayoutData(new GridData(SWT.WRAP, SWT.CENTER, false, false));

		Label labelOption_t = new Label(this, SWT.WRAP);
		labelOption_t.setText("LocusMaxOutput (-t):");

		textOption_t = new Text(this, SWT.BORDER | SWT.SINGLE);
		textOption_t.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		((GridData) textOption_t.getLayoutData()).widthHint = 200;

		labelOption_t = new Label(this, SWT.WRAP);
		labelOption_t.setText("output the number of transcripts no more than locusMaxOutput in one locus");
		labelOption_t.setLayoutData(new GridData(SWT.WRAP, SWT.CENTER, false, false));

		Label labelOption_G = new Label(this, SWT.WRAP);
		labelOption_G.setText("gapLenDiff (-G):");

		textOption_G = new Text(this, SWT.BORDER | SWT.SINGLE);
		textOption_G.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		((GridData) textOption_G.getLayoutData()).widthHint = 200;

		labelOption_G = new Label(this, SWT.WRAP);
		labelOption_G.setText("allowed length difference between estimated and filled gap");
		labelOption_G.setLayoutData(new GridData(SWT.WRAP, SWT.CENTER, false, false));

	}

	/**
	 * This returns true only when Yes is selected. It reads widget state, so it must be called on
	 * the SWT UI thread.
	 */
	public boolean getOption_R() {
		return buttonOption_R_yes.getSelection();
	}

	public boolean getOption_f() {
		return buttonOption_f_yes.getSelection();
	}

	public boolean getOption_S() {
		return buttonOption_S_yes.getSelection();
	}

	public boolean getOption_F() {
		return buttonOption_F_yes.getSelection();
	}

	/**
	 * The raw text is returned and may be empty; getDefinedOptions treats empty as unset.
	 */
	public String getOption_d() {
		return textOption_d.getText();
	}

	public String getOption_e() {
		return textOption_e.getText();
	}

	/**
	 * The constructor and resetInputs only ever call select(2), so this returns one of "0" to "3".
	 */
	public String getOption_M() {
		return comboOption_M.getText();
	}

	public String getOption_L() {
		return textOption_L.getText();
	}

	public String getOption_t() {
		return textOption_t.getText();
	}

	public String getOption_G() {
		return textOption_G.getText();
	}

	/**
	 * Both buttons of each pair are set explicitly because a programmatic setSelection on a radio
	 * button does not clear its sibling. Setting only No would leave both selected.
	 */
	public void resetInputs() {

		buttonOption_R_yes.setSelection(false);
		buttonOption_R_no.setSelection(true);
		buttonOption_f_yes.setSelection(false);
		buttonOption_f_no.setSelection(true);
		buttonOption_S_yes.setSelection(false);
		buttonOption_S_no.setSelection(true);
		buttonOption_F_yes.setSelection(false);
		buttonOption_F_no.setSelection(true);

		textOption_d.setText("");
		textOption_e.setText("");
		// The level goes back to 2 rather than being cleared, which matches the constructor's
		// default.
		comboOption_M.select(2);
		textOption_L.setText("");
		textOption_t.setText("");
		textOption_G.setText("");

	}

	/**
	 * Options are appended in a fixed order: the four flags first, then the valued options. Each
	 * flag is wrapped in spaces, and each value follows its switch after one space. Example: with
	 * R set to Yes, d set to "3" and M at its default, the steps give " -R ", then " -R  -d 3",
	 * then " -R  -d 3 -M 2". The result starts with a space and can hold double spaces between a
	 * flag and the next option.
	 */
	public String getDefinedOptions() {

		StringBuilder sb = new StringBuilder();

		if (buttonOption_R_yes.getSelection()) {
			sb.append(" -R ");
		}

		if (buttonOption_f_yes.getSelection()) {
			sb.append(" -f ");
		}

		if (buttonOption_S_yes.getSelection()) {
			sb.append(" -S ");
		}

		if (buttonOption_F_yes.getSelection()) {
			sb.append(" -F ");
		}

		// isEmpty is checked without trimming, so a field holding only spaces counts as set and
		// those spaces are appended after "-d ".
		if (!textOption_d.getText().isEmpty()) {
			sb.append(" -d " + textOption_d.getText());
		}

		if (!textOption_e.getText().isEmpty()) {
			sb.append(" -e " + textOption_e.getText());
		}

		// Since the combo always holds a selection in this class, this branch always runs and the
		// string always contains -M.
		if (!comboOption_M.getText().isEmpty()) {
			sb.append(" -M " + comboOption_M.getText());
		}

		if (!textOption_L.getText().isEmpty()) {
			sb.append(" -L " + textOption_L.getText());
		}

		if (!textOption_t.getText().isEmpty()) {
			sb.append(" -t " + textOption_t.getText());
		}

		if (!textOption_G.getText().isEmpty()) {
			sb.append(" -G " + textOption_G.getText());
		}

		// This string is never empty, because the -M part is always present.
		return sb.toString();

	}

}
