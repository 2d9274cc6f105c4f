/*
 * Builds a two-column form of labelled inputs for a set of single-letter command-line flags, and
 * turns what the user entered into one argument string. Flags that take a value use single-line
 * text fields. On/off flags use a Yes/No radio pair that starts on No. The constructor lays out
 * the rows, the getters read single widgets on demand, resetInputs restores the starting state,
 * and getDefinedOptions gathers every filled or switched-on flag in one pass. All reads and writes
 * touch SWT widgets, so callers must be on the display thread and the composite must not be
 * disposed.
 */
package com.calvetro.assembly.views;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class SoapDeNovoAllOptionsComposite extends Composite
{

	/**
	 * Text fields hold the raw flag value; nothing here parses or validates it, so numeric flags
	 * come back as whatever text was typed.
	 */
	private Text textOption_a;
	private Text textOption_d;
	/**
	 * Each flag's Yes and No buttons share their own small composite; only the Yes button decides
	 * the flag, and No exists so the pair can be switched off.
	 */
	private Button buttonOption_R_yes;
	private Button buttonOption_R_no;
	private Text textOption_D;
	private Text textOption_M;
	private Text textOption_m;
	private Text textOption_e;
	private Button buttonOption_r_yes;
	private Button buttonOption_r_no;
	private Button buttonOption_E_yes;
	private Button buttonOption_E_no;
	private Text textOption_k;
	private Button buttonOption_F_yes;
	private Button buttonOption_F_no;
	private Button buttonOption_u_yes;
	private Button buttonOption_u_no;
	private Button buttonOption_w_yes;
	private Button buttonOption_w_no;

	/**
	 * Constructor
	 * 
	 * @param parent
	 * @param style
	 */
	public SoapDeNovoAllOptionsComposite(final Composite parent, final int style)
	{
		super(parent, style);

		// Two columns, not of equal width: every row is a label followed by its input, so widgets
		// must be created in exactly that alternating order or labels and inputs drift into the
		// wrong cells.
		setLayout(new GridLayout(2, false));

		Label label = new Label(this, SWT.WRAP);
		label.setText("InitMemoryAssumption (-a):");

		this.textOption_a = new Text(this, SWT.BORDER | SWT.SINGLE);
		// Fill horizontally but do not grab extra space; the 300-pixel width hint set next is what
		// gives the field its width.
		this.textOption_a.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		((GridData) this.textOption_a.getLayoutData()).widthHint = 300;

		label = new Label(this, SWT.WRAP);
		label.setText("KmerFreqCutoff (-d):");

		this.textOption_d = new Text(this, SWT.BORDER | SWT.SINGLE);
		this.textOption_d.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		((GridData) this.textOption_d.getLayoutData()).widthHint = 300;

		label = new Label(this, SWT.WRAP);
		label.setText("Resolve repeats by reads (-R): ");

		// SWT makes radio buttons with the same parent mutually exclusive, so each Yes/No pair
		// gets its own child composite; putting two pairs in one parent would let only one of the
		// four buttons be selected.
		Composite composite = new Composite(this, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));

		this.buttonOption_R_yes = new Button(composite, SWT.RADIO);
		this.buttonOption_R_yes.setText("Yes");

		this.buttonOption_R_no = new Button(composite, SWT.RADIO);
		this.buttonOption_R_no.setText("No");
		// No is the initial choice, so the flag stays off until the user picks Yes.
		this.buttonOption_R_no.setSelection(true);

		// The pair composite fills the single input cell of this row.
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));

		label = new Label(this, SWT.WRAP);
		label.setText("EdgeCovCutoff (-D): ");

		this.textOption_D = new Text(this, SWT.BORDER | SWT.SINGLE);
		this.textOption_D.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		((GridData) this.textOption_D.getLayoutData()).widthHint = 300;

		label = new Label(this, SWT.WRAP);
		label.setText("MergeLevel (-M):");

		this.textOption_M = new Text(this, SWT.BORDER | SWT.SINGLE);
		this.textOption_M.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		((GridData) this.textOption_M.getLayoutData()).widthHint = 300;

		label = new Label(this, SWT.WRAP);
		label.setText("Max k when using multi kmer (-m):");

		this.textOption_m = new Text(this, SWT.BORDER | SWT.SINGLE);
		this.textOption_m.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		((GridData) this.textOption_m.getLayoutData()).widthHint = 300;

		label = new Label(this, SWT.WRAP);
		label.setText("Weight to filter arc when linearize two edges (-e): ");

		this.textOption_e = new Text(this, SWT.BORDER | SWT.SINGLE);
		this.textOption_e.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		((GridData) this.textOption_e.getLayoutData()).widthHint = 300;

		label = new Label(this, SWT.WRAP);
		label.setText("Keep available read (-r):");

		composite = new Composite(this, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));

		this.buttonOption_r_yes = new Button(composite, SWT.RADIO);
		this.buttonOption_r_yes.setText("Yes");

		this.buttonOption_r_no = new Button(composite, SWT.RADIO);
		this.buttonOption_r_no.setText("No");
		this.buttonOption_r_no.setSelection(true);

		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));

		label = new Label(this, SWT.WRAP);
		label.setText("Merge clean bubble before iterate (-E):");

		composite = new Composite(this, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));

		this.buttonOption_E_yes = new Button(composite, SWT.RADIO);
		this.buttonOption_E_yes.setText("Yes");

		this.buttonOption_E_no = new Button(composite, SWT.RADIO);
		this.buttonOption_E_no.setText("No");
		this.buttonOption_E_no.setSelection(true);

		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));

		label = new Label(this, SWT.WRAP);
		label.setText("kmer_R2C (-k): ");

		this.textOption_k = new Text(this, SWT.BORDER | SWT.SINGLE);
		this.textOption_k.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		((GridData) this.textOption_k.getLayoutData()).widthHint = 300;

		label = new Label(this, SWT.WRAP);
		label.setText("Fill gaps in scaffold (-F):");

		composite = new Composite(this, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));

		this.buttonOption_F_yes = new Button(composite, SWT.RADIO);
		this.buttonOption_F_yes.setText("Yes");

		this.buttonOption_F_no = new Button(composite, SWT.RADIO);
		this.buttonOption_F_no.setText("No");
		this.buttonOption_F_no.setSelection(true);

		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));

		label = new Label(this, SWT.WRAP);
		label.setText("Un-mask contigs with high/low coverage before scaffolding (-u):");

		composite = new Composite(this, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));

		this.buttonOption_u_yes = new Button(composite, SWT.RADIO);
		this.buttonOption_u_yes.setText("Yes");

		this.buttonOption_u_no = new Button(composite, SWT.RADIO);
		this.buttonOption_u_no.setText("No");
		this.buttonOption_u_no.setSelection(true);

		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));

		label = new Label(this, SWT.WRAP);
		label.setText("Keep contigs weakly connected to other contigs in scaffold (-w):");

		composite = new Composite(this, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));

		this.buttonOption_w_yes = new Button(composite, SWT.RADIO);
		this.buttonOption_w_yes.setText("Yes");

		this.buttonOption_w_no = new Button(composite, SWT.RADIO);
		this.buttonOption_w_no.setText("No");
		this.buttonOption_w_no.setSelection(true);

		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
	}

	/**
	 * @return option (-d)
	 */
	public String getOption_d()
	{
		// Returns the field text as typed, or an empty string when the field is blank.
		return this.textOption_d.getText();
	}

	/**
	 * @return option (-R)
	 */
	public boolean getOption_R()
	{
		// True only when Yes is selected; the No button is never read.
		return this.buttonOption_R_yes.getSelection();
	}

	/**
	 * @return option (-D)
	 */
	public String getOption_D()
	{
		return this.textOption_D.getText();
	}

	/**
	 * @return option (-M)
	 */
	public String getOption_M()
	{
		return this.textOption_M.getText();
	}

	/**
	 * @return option (-m)
	 */
	public String getOption_m()
	{
		return this.textOption_m.getText();
	}

	/**
	 * @return option (-e)
	 */
	public String getOption_e()
	{
		return this.textOption_e.getText();
	}

	/**
	 * @return option (-r)
	 */
	public boolean getOption_r()
	{
		return this.buttonOption_r_yes.getSelection();
	}

	/**
	 * @return option (-E)
	 */
	public boolean getOption_E()
	{
		return this.buttonOption_E_yes.getSelection();
	}

	/**
	 * @return option (-k)
	 */
	public String getOption_k()
	{
		return this.textOption_k.getText();
	}

	/**
	 * @return option (-F)
	 */
	public boolean getOption_F()
	{
		return this.buttonOption_F_yes.getSelection();
	}

	/**
	 * @return option (-u)
	 */
	public boolean getOption_u()
	{
		return this.buttonOption_u_yes.getSelection();
	}

	/**
	 * @return option (-w)
	 */
	public boolean getOption_w()
	{
		return this.buttonOption_w_yes.getSelection();
	}

	/**
	 * Enable or disable all GUI components
	 * 
	 * @param isEnabled
	 */
	public void enableControls(final boolean isEnabled)
	{
		// getChildren returns direct children only: labels, text fields and the row composites.
		// The radio buttons keep their own enabled flag, but they stop taking input because their
		// parent composite is disabled.
		for (Control c : getChildren())
		{
			c.setEnabled(isEnabled);
		}
	}

	/**
	 * Reset all GUI components
	 */
	public void resetInputs()
	{
		// Sets the same state the constructor leaves behind: empty text and No selected in every
		// pair.
		this.textOption_a.setText("");
		this.textOption_d.setText("");
		// Both buttons are set because calling setSelection on a radio button from code does not
		// clear its partner; setting only No would leave Yes still selected.
		this.buttonOption_R_yes.setSelection(false);
		this.buttonOption_R_no.setSelection(true);
		this.textOption_D.setText("");
		this.textOption_M.setText("");
		this.textOption_m.setText("");
		this.textOption_e.setText("");
		this.buttonOption_r_yes.setSelection(false);
		this.buttonOption_r_no.setSelection(true);
		this.buttonOption_E_yes.setSelection(false);
		this.buttonOption_E_no.setSelection(true);
		this.textOption_k.setText("");
		this.buttonOption_F_yes.setSelection(false);
		this.buttonOption_F_no.setSelection(true);
		this.buttonOption_u_yes.setSelection(false);
		this.buttonOption_u_no.setSelection(true);
		this.buttonOption_w_yes.setSelection(false);
		this.buttonOption_w_no.setSelection(true);
	}

	/**
	 * @return returns all values of defined options
	 */
	public String getDefinedOptions()
	{
		// Flags appear in the fixed order a, d, R, D, M, m, e, r, E, k, F, u, w, whatever order
		// the user filled them in.
		final StringBuilder sb = new StringBuilder();

		// A text flag is written only when its field is non-empty; the value is appended
		// untrimmed, so a field holding only spaces still produces the flag.
		if (!this.textOption_a.getText().isEmpty())
		{
			sb.append(" -a " + this.textOption_a.getText());
		}

		if (!this.textOption_d.getText().isEmpty())
		{
			sb.append(" -d " + this.textOption_d.getText());
		}

		// Switch flags carry no value and are written with a trailing space, so a following item
		// leaves two spaces between tokens; for example a="4", R on Yes and D="2" give " -a 4 -R
		// -D 2".
		if (this.buttonOption_R_yes.getSelection())
		{
			sb.append(" -R ");
		}

		if (!this.textOption_D.getText().isEmpty())
		{
			sb.append(" -D " + this.textOption_D.getText());
		}

		if (!this.textOption_M.getText().isEmpty())
		{
			sb.append(" -M " + this.textOption_M.getText());
		}

		if (!this.textOption_m.getText().isEmpty())
		{
			sb.append(" -m " + this.textOption_m.getText());
		}

		if (!this.textOption_e.getText().isEmpty())
		{
			sb.append(" -e " + this.textOption_e.getText());
		}

		if (this.buttonOption_r_yes.getSelection())
		{
			sb.append(" -r ");
		}

		if (this.buttonOption_E_yes.getSelection())
		{
			sb.append(" -E ");
		}

		if (!this.textOption_k.getText().isEmpty())
		{
			sb.append(" -k " + this.textOption_k.getText());
		}

		if (this.buttonOption_F_yes.getSelection())
		{
			sb.append(" -F ");
		}

		if (this.buttonOption_u_yes.getSelection())
		{
			sb.append(" -u ");
		}

		if (this.buttonOption_w_yes.getSelection())
		{
			sb.append(" -w ");
		}

		// Every item starts with a space, so a non-empty result always begins with one; with no
		// field filled in and every pair on No, the result is the empty string.
		return sb.toString();
	}
}
