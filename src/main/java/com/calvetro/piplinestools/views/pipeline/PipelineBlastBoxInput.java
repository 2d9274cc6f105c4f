/*
 * Builds the input panel for a BLAST pipeline step. It stacks four groups vertically: query FASTA
 * files, a database folder list, BLAST options and an output folder. The owning PipelineBlast
 * reads the chosen values back through the getters, typically after validate() returns true. The
 * output folder text notifies that owner on every edit.
 */
package com.calvetro.piplinestools.views.pipeline;

import com.calvetro.commons.model.DropManager;
import com.calvetro.pipelinestools.utils.PipelineUtils;
import com.calvetro.preprocessing.views.PreprocessingInputComposite;
import com.calvetro.preprocessing.views.PreprocessingOutputComposite;
import com.calvetro.utils.PreferenceManager;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Text;

/**
 * The widget fields are assigned while the constructor runs, so the getters and validate() can
 * only be used after construction has finished.
 */
public class PipelineBlastBoxInput extends Composite {
	private List listBlastQuery;
	private List listBlastDatabase;
	private Combo comboBlastProgram;
	private Combo comboBlastMatrix;
	private Combo comboBlastQueryCode;
	private Combo comboBlastDatabaseCode;
	private Text textBlastExpect;
	private Button buttonBlastFilterComplexity;
	private Text textOutput;
	
	/**
	 * Owner that is notified when the output folder changes; it is read when the event fires, not
	 * captured when the listener is created.
	 */
	private PipelineBlast callbackComposite;
	
	private final String[] PROGRAMS = {"blastp", "blastn", "blastx",
			"tblastn", "tblastx"};
	
	private final String[] MATRICES = {"BLOSUM62", "BLOSUM80", "PAM70"};
	
	/**
	 * Each entry ends with its genetic code number in parentheses. getIndexOfGeneticCode parses
	 * that number, so the number, not the entry's position, is what callers receive.
	 */
	private final String[] GENETIC_CODES = {
			"Standard(1)",
			"Vertebrate Mitochondrial(2)",
			"Yeast Mitochondrial(3)",
			"Mold Mitochondrial(4)",
			"Invertebrate Mitochondrial(5)",
			"Ciliate Nuclear(6)",
			"Echinoderm Mitochondrial(9)",
			"Euplotid Nuclear(10)",
			"Bacterial(11)",
			"Alternative Yeast Nuclear(12)",
			"Ascidian Mitochondrial(13)",
			"Flatworm Mitochondrial(14)",
			"Blepharisma Macronuclear(15)"
	};
	
	/**
	 * Checks the e-value, then the query list, then the database selection. It stops at the first
	 * failure, shows a single error dialog for it and returns false.
	 */
	public boolean validate() {
		String validation = "Validation";

		// A null from getEvalueString is taken to mean the text is not a usable e-value.
		if (PipelineUtils.getEvalueString(textBlastExpect.getText()) == null) {
			MessageDialog.openError(getShell(), validation,
					"Invalid e-value");
			return false;
		}
		
		if (listBlastQuery.getItemCount() == 0) {
			MessageDialog.openError(getShell(), validation,
					"Invalid input query file selection");
			return false;
		}

		// A database list that has entries but no clicked item also fails, because getDatabase
		// needs a selection.
		if (listBlastDatabase.getItemCount() == 0 || listBlastDatabase.getSelectionIndex() == -1) {
			MessageDialog.openError(getShell(), validation,
					"Invalid input database selection");
			return false;
		}
		
		return true;
	}

	public String[] getProgramNames() {
		return PROGRAMS;
	}

	/**
	 * Null when no database is selected, as PipelineBlast's validation expects.
	 */
	public String getDatabase() {
		int index = listBlastDatabase.getSelectionIndex();
		return index == -1 ? null : listBlastDatabase.getItem(index);
	}

	public String getProgram() {
		return comboBlastProgram.getText();
	}

	public String getMatrix() {
		return comboBlastMatrix.getText();
	}

	public String getEvalue() {
		return textBlastExpect.getText();
	}

	/**
	 * Returns the genetic code number shown in the combo, not its index: the default "Standard(1)"
	 * gives 1.
	 */
	public int getQueryCode() {
		return getIndexOfGeneticCode(comboBlastQueryCode.getText());
	}
	
	public int getDatabaseCode() {
		return getIndexOfGeneticCode(comboBlastDatabaseCode.getText());
	}

	public boolean getComplexityFilterActivated() {
		return buttonBlastFilterComplexity.getSelection();
	}

	public String getOutputPath() {
		return textOutput.getText();
	}

	/**
	 * Finds the first run of digits that has a non-digit on both sides and returns it as an int.
	 * For example, "Echinoderm Mitochondrial(9)" sits at combo position 6 but matches "(9)" and
	 * yields 9. Text with no such run keeps the default of 1. A digit run too large for an int
	 * also returns 1.
	 */
	private int getIndexOfGeneticCode(String code) {
		int index = 1; // Default(Standard) 
		Pattern p = Pattern.compile("\\D(\\d+)\\D");
		Matcher m = p.matcher(code);
		
		if (m.find()) {
			try {
				index = Integer.parseInt(m.group(1));
			} catch (NumberFormatException e){
				return 1;
			}
		}
		
		return index;
	}

	/**
	 * Children are laid out in creation order in a one-column grid, so the call order below fixes
	 * the top-to-bottom order of the groups. Each group fills the width but keeps its natural
	 * height.
	 */
	public PipelineBlastBoxInput(Composite parent, int style, PipelineBlast callbackComposite) {
		super(parent, style);
		setLayout(new GridLayout(1, false));
		
		// Assigned before the output group is built, so the modify listener created there finds
		// the owner set.
		this.callbackComposite = callbackComposite;   
		
		Composite groupQuery = createCompositeQuery(this, 0);
		groupQuery.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
		
		Composite groupDatabase = createGroupDatabase(this, 0);
		groupDatabase.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
		
		Composite compositeOptions = createOptionsComposite(this, 0);
		compositeOptions.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
		
		Group groupOutput = createOutputGroup(this, 0);
		groupOutput.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
	}
	
	private Group createCompositeQuery(Composite parent, int style) {
		Group group = new Group(parent, SWT.NONE);
		group.setText("Input");
		group.setLayout(new GridLayout(1, false));

		// A wrapping instruction label followed by an empty label with a 10-pixel vertical indent,
		// which works as a spacer above the file list.
		Label label = new Label(group, SWT.WRAP);
		label.setText("Drag and drop here input FASTA files.");
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		label = new Label(group, SWT.NONE);
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		((GridData) label.getLayoutData()).verticalIndent = 10;

		// Creating a PreprocessingInputComposite widget and setting up
		// its layout
		PreprocessingInputComposite inputFastaComposite = new PreprocessingInputComposite(
				group, SWT.NONE, "FASTA:", 5, 160);
		inputFastaComposite.setLayoutData(new GridData(GridData.FILL,
				GridData.CENTER, true, false));

		// Keeps the list widget owned by the input composite, so files added there are read
		// directly by getInputFiles and validate.
		listBlastQuery = inputFastaComposite.getListControl();
		
		return group;
	}
	
	private Group createOutputGroup(Composite parent, int style) {
		/*
		 * Group with preprocessed output composite
		 */
		Group group = new Group(parent, style);
		group.setText("Output");
		group.setLayout(new GridLayout(2, false));

		PreprocessingOutputComposite outputComposite = new PreprocessingOutputComposite(
				group, SWT.NONE, "Output folder:", 9, 160);
		outputComposite.setLayoutData(new GridData(GridData.FILL,
				GridData.CENTER, true, false));
		textOutput = outputComposite.getTextControl();
		// Fires on every change to the folder text, including each typed character, so the owner
		// recomputes its output state continuously.
		textOutput.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				callbackComposite.updateOutputFolderProcess();
			}
		});
		
		return group;
	}
	
	private Composite createGroupDatabase(Composite parent, int style) {
		Group group = new Group (parent, style);
		group.setText("Database");
		// Two columns: the first row holds the caption and the database list. The second row holds
		// an empty label under the caption so the help text lines up under the list.
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 10;
		layout.marginHeight = 10;
		group.setLayout(layout);
		Label labelPrivateDatabase = new Label(group, SWT.SHADOW_ETCHED_IN);
		labelPrivateDatabase.setText("Database folder:");
		labelPrivateDatabase.setLayoutData(new GridData(GridData.BEGINNING, 
				GridData.BEGINNING, false, false));
		((GridData)labelPrivateDatabase.getLayoutData()).widthHint = 160;

		// SWT.SINGLE allows at most one selected entry, which is the single database returned by
		// getDatabase.
		listBlastDatabase = new List(group, SWT.SINGLE | SWT.BORDER
				| SWT.V_SCROLL | SWT.H_SCROLL);
		listBlastDatabase
				.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, true, false));
		((GridData) listBlastDatabase.getLayoutData()).heightHint = 80;
		
		// Attaches drop handling to the list, using connection settings read from preferences with
		// empty-string defaults.
		new DropManager(listBlastDatabase, 6,
				PreferenceManager.getInstance().get("ssh_host", ""),
				"21", // FIXME Hard coded value
				PreferenceManager.getInstance().get("ssh_user", ""),
				PreferenceManager.getInstance().get("ssh_password", ""));

		Label label = new Label(group, SWT.NONE);
		label.setText("");
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		label = new Label(group, SWT.WRAP);
		label.setText("Drop here from FTP viewer a folder containing precompiled BLAST databases.\n" +
				"Then, click over a database name for selecting which one will be used.");
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		
		return group;
	}
	
	private Composite createOptionsComposite(Composite parent, int style) {
		Group composite = new Group(parent, style);
		composite.setText("Options");
		// Six columns give two rows of three label/control pairs. Row one holds Program, Matrix
		// and Query code. Row two holds E-value (two cells), the filter checkbox spanning two
		// cells, and Database code.
		GridLayout layout = new GridLayout(6, false);
		layout.verticalSpacing = 10;
		composite.setLayout(layout);
		
		// Left indent applied to every pair after the first in each row, separating the three
		// pairs visually.
		int horizontalIndent = 40;
		
		Label labelProgram = new Label(composite, SWT.NONE);
		labelProgram.setText("Program:");
		labelProgram.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		comboBlastProgram = new Combo(composite,
				SWT.READ_ONLY | SWT.DROP_DOWN | SWT.BORDER);
		comboBlastProgram.setItems(PROGRAMS);
		// Each combo starts on its first item, so the getters return a value even if the user
		// never touches the options.
		comboBlastProgram.select(0);
		
		comboBlastProgram.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		
		Label labelMatrix = new Label(composite, SWT.NONE);
		labelMatrix.setText("Matrix:");
		labelMatrix.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		((GridData)labelMatrix.getLayoutData()).horizontalIndent = horizontalIndent;

		comboBlastMatrix = new Combo(composite,
				SWT.READ_ONLY | SWT.DROP_DOWN | SWT.BORDER);
		comboBlastMatrix.setItems(MATRICES);
		comboBlastMatrix.select(0);
		
		comboBlastMatrix.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		
		Label labelQueryCode = new Label(composite, SWT.NONE);
		labelQueryCode.setText("Query Genetic Codes (blastx only):");
		labelQueryCode.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		((GridData)labelQueryCode.getLayoutData()).horizontalIndent = horizontalIndent;

		comboBlastQueryCode = new Combo(composite,
				SWT.READ_ONLY | SWT.DROP_DOWN | SWT.BORDER);
		comboBlastQueryCode.setItems(GENETIC_CODES);
		comboBlastQueryCode.select(0);
		
		comboBlastQueryCode.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		
		Label labelExpect = new Label(composite, SWT.NONE);
		labelExpect.setText("E-value cutoff: ");
		labelExpect.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		textBlastExpect = new Text(composite, SWT.SINGLE | SWT.BORDER | SWT.RIGHT);
		// Default cutoff; it is still checked by validate() before use.
		textBlastExpect.setText("0.0001");
		
		textBlastExpect.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		
		((GridData)textBlastExpect.getLayoutData()).widthHint = 100;
		
		buttonBlastFilterComplexity = new Button(composite, SWT.CHECK);
		buttonBlastFilterComplexity.setText("Low complexity filter");
		buttonBlastFilterComplexity.setSelection(true);
		
		buttonBlastFilterComplexity.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1));
		((GridData)buttonBlastFilterComplexity.getLayoutData()).horizontalIndent = horizontalIndent;

		Label labelDatabaseCode = new Label(composite, SWT.NONE);
		labelDatabaseCode.setText("Database Genetic Codes (tblast[nx] only):");
		labelDatabaseCode.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		((GridData)labelDatabaseCode.getLayoutData()).horizontalIndent = horizontalIndent;

		comboBlastDatabaseCode = new Combo(composite,
				SWT.READ_ONLY | SWT.DROP_DOWN | SWT.BORDER);
		comboBlastDatabaseCode.setItems(GENETIC_CODES);
		comboBlastDatabaseCode.select(0);
		
		comboBlastDatabaseCode.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		return composite;
	}

	/**
	 * Copies the current query list entries, in order, into a new list. An empty list is returned
	 * when there are no entries.
	 */
	public ArrayList<String> getInputFiles() {
		ArrayList<String> listInputFiles = new ArrayList<String>();

		if (listBlastQuery.getItems() == null
				|| listBlastQuery.getItemCount() == 0)
			return listInputFiles;

		for (String line : listBlastQuery.getItems()) {
			listInputFiles.add(line);
		}

		return listInputFiles;
	}
}
