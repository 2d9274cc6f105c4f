/*
 * Builds an SWT form for creating Augustus hints from one of four evidence types, then turns the
 * chosen inputs into a single shell script. The constructor lays out four radio buttons, each
 * followed by a sub-form whose widgets the create methods store in fields, so run() can only work
 * once the constructor has finished. run() validates the form and then hands off to one runMode
 * method. That method joins commands with ";\n" in a StringBuilder, prints the script and passes
 * it to PipelineExecutor.runCommandWithHTTP. A false result becomes an InvocationTargetException,
 * which the RUN listener shows as a warning. Steps hand data to each other through fixed file
 * names in the output folder.
 */
package com.calvetro.piplinestools.views.pipeline;

import com.calvetro.pipelinestools.utils.PipelineExecutor;
import com.calvetro.pipelinestools.utils.PipelineUtils;
import com.calvetro.preprocessing.views.PreprocessingInputSingleComposite;
import com.calvetro.preprocessing.views.PreprocessingOutputComposite;
import com.calvetro.utils.Constants;
import com.calvetro.utils.ServerSettingsUtils;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Keeps every input widget in a field so the run methods can read the current values when RUN is
 * pressed. Nothing is cached: each run reads the widgets again.
 */
public class PipelineAugustusCompositeHints extends Composite {
	/**
	 * Title of every warning dialog this form opens, both from validate() and from the RUN
	 * listener.
	 */
	private final String TITLE = "Augustus";
	private Button buttonMethodProtein;
	private Button buttonMethodRepeats;
	private Button buttonMethodRnaseq;
	private Button buttonMethodEsts;
	private PreprocessingInputSingleComposite inputProteinGenome;
	private PreprocessingInputSingleComposite inputProteinReads;
	private PreprocessingInputSingleComposite inputRepeatsReads;
	private PreprocessingInputSingleComposite inputRnaseqGenome;
	private PreprocessingInputSingleComposite inputRnaseqReads1;
	private PreprocessingInputSingleComposite inputRnaseqReads2;
	private PreprocessingInputSingleComposite inputEstGenome;
	private PreprocessingInputSingleComposite inputEstReads;
	/**
	 * Read-only combo whose selected text is passed unchanged as --prg to both protein scripts.
	 */
	private Combo comboModeProteinsProgram;
	/**
	 * Holds one of the four RNASEQ_MODE_* strings, and runModeRnaseq chooses its builder by
	 * comparing this text with those constants.
	 */
	private Combo comboModeRnaseqMapper;
	/**
	 * The single-end and paired-end radios share their own parent composite, so choosing one
	 * deselects only the other and never a method radio.
	 */
	private Button buttonRnaseqSinleEnd;
	private Button buttonRnaseqPairedEnd;
	/**
	 * Raw species name. validate() only checks that it is non-empty, and the RNA-Seq builders that
	 * use it pass it through sanitizeSpeciesName first.
	 */
	private Text textNewSpeciesName;
	/**
	 * Output folder. Every command writes its intermediate and final files under this path with
	 * fixed names, so two runs into the same folder use the same file names.
	 */
	private PreprocessingOutputComposite outputComposite;
	/**
	 * These strings are both the combo labels and the dispatch keys: runModeRnaseq matches them
	 * with equals. Renaming one here changes both places together, but a new item also needs its
	 * own branch there.
	 */
	private final String RNASEQ_MODE_BLAT = "BLAT";
	private final String RNASEQ_MODE_GSNAP = "GSNAP";
	private final String RNASEQ_MODE_TOPHAT = "TOPHAT/BOWTIE";
	private final String RNASEQ_MODE_PACBIO = "PacBio";
	/**
	 * Computed when the object is created, before the constructor body runs. It ends with "/"
	 * because callers append names without a leading slash, giving for example
	 * <bin>augustus_gpro/protein_hints/startAlign.pl.
	 */
	private String augustusScriptBasePath = ServerSettingsUtils.getBinPath() + "augustus_gpro/";

	/**
	 * Constructor 
	 * @param parent
	 * @param style
	 * @param preferredWidth
	 */
	public PipelineAugustusCompositeHints(Composite parent, int style, int preferredWidth) {
		super(parent, style);
		// Two-column grid: headings, radios and sub-forms span both columns, while the species
		// label and its text field share one row.
		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.marginHeight = 20;
		gridLayout.marginWidth = 20;
		setLayout(gridLayout);
		
		Label labelTitle = new Label(this, SWT.NONE);
		labelTitle.setText("HINTS CREATION");
		labelTitle.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1));
		
		Label labelMethod = new Label(this, SWT.NONE);
		labelMethod.setText("Select method for hints creation");
		labelMethod.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1));
		
		buttonMethodProtein = new Button(this, SWT.RADIO);
		buttonMethodProtein.setText("Proteins");
		buttonMethodProtein.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1));
		// Proteins starts selected. The four method radios share this composite as parent, so SWT
		// deselects the others when the user picks one.
		buttonMethodProtein.setSelection(true);
		// Each sub-form is created right after its radio so it sits beneath it in the grid. The
		// create call also assigns the input fields that validate() and the run methods read
		// later.
		Composite compositeProteins = createCompositeProteins(this, SWT.NONE);
		// Sub-forms stay editable whichever radio is chosen; only the selected method's fields are
		// ever read.
		compositeProteins.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, true, false, 2, 1));
		// add indent
		((GridData)compositeProteins.getLayoutData()).horizontalIndent = 40;
		((GridData)compositeProteins.getLayoutData()).widthHint = 500;
		
		// Repeats method: its sub-form asks only for a RepeatMasker output file, which
		// runModeRepeats converts to GFF without needing a genome.
		buttonMethodRepeats = new Button(this, SWT.RADIO);
		buttonMethodRepeats.setText("Repeats file output from RepeatMasker");
		buttonMethodRepeats.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1));
		Composite compositeRepeats = createCompositeRepeats(this, SWT.NONE);
		compositeRepeats.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, true, false, 2, 1));
		// add indent
		((GridData)compositeRepeats.getLayoutData()).horizontalIndent = 40;
		((GridData)compositeRepeats.getLayoutData()).widthHint = 500;
		
		// RNA-Seq method: its sub-form adds a mapper choice and a single/paired type, which both
		// validate() and the RNA-Seq builders read.
		buttonMethodRnaseq = new Button(this, SWT.RADIO);
		buttonMethodRnaseq.setText("RNASeq");
		buttonMethodRnaseq.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1));
		Composite compositeRnaseq = createCompositeRNASeq(this, SWT.NONE);
		compositeRnaseq.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, true, false, 2, 1));
		// add indent
		((GridData)compositeRnaseq.getLayoutData()).horizontalIndent = 40;
		((GridData)compositeRnaseq.getLayoutData()).widthHint = 500;
		
		buttonMethodEsts = new Button(this, SWT.RADIO);
		buttonMethodEsts.setText("ESTs");
		buttonMethodEsts.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1));
		Composite compositeEsts = createCompositeEsts(this, SWT.NONE);
		compositeEsts.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, true, false, 2, 1));
		// add indent
		((GridData)compositeEsts.getLayoutData()).horizontalIndent = 40;
		((GridData)compositeEsts.getLayoutData()).widthHint = 500;
				
		// Horizontal rule separating the method choices from the settings that every method
		// shares.
		Label labelSeparator = new Label(this, SWT.HORIZONTAL | SWT.SEPARATOR);
		labelSeparator.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		((GridData)labelSeparator.getLayoutData()).verticalIndent = 10;
		
		// Empty label used only as vertical spacing before the shared settings.
		Label labelPadding = new Label(this, SWT.NONE);
		labelPadding.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		((GridData)labelPadding.getLayoutData()).verticalIndent = 10;
		
		// The species name is shared by all methods. It is entered free-form and cleaned only when
		// a command actually uses it.
		Label labelNewSpeciesName = new Label(this, SWT.NONE);
		labelNewSpeciesName.setText("New species name:");
		labelNewSpeciesName.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		textNewSpeciesName = new Text(this, SWT.BORDER | SWT.SINGLE);
		textNewSpeciesName.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		((GridData)textNewSpeciesName.getLayoutData()).widthHint = 400;
		
		// Output folder picker. validate() only checks that its text is non-empty, and every
		// command builds its file names from that text.
		outputComposite = new PreprocessingOutputComposite(this, SWT.NONE, "Output folder: ", 120);
		outputComposite.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1));
		((GridData)outputComposite.getLayoutData()).widthHint = 540;
		
		Button buttonRun = new Button(this, SWT.PUSH);
		buttonRun.setText("RUN");
		buttonRun.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 2, 1));
		buttonRun.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					// run() executes inside the selection callback on the SWT UI thread, so the
					// form does not respond until PipelineExecutor returns.
					run();
				} catch (InvocationTargetException exception) {
					// Every throw in this class wraps new Exception("Failed creating hints"), so
					// getCause() is non-null and the dialog shows that text. The stack trace goes
					// to standard error; runtime exceptions are not caught here.
					exception.printStackTrace();
					MessageDialog.openWarning(getShell(), TITLE, "Error found: " + exception.getCause().getMessage());
				}
			}
		});
	}
	
	/**
	 * Add composite data for proteins method
	 * @param parent
	 * @param style
	 * @return
	 */
	private Composite createCompositeProteins(Composite parent, int style) {
		// Two-column grid with small margins: both file inputs span the two columns, and the
		// program label and combo share the last row.
		Composite composite = new Composite(parent, style);
		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.marginWidth = 10;
		gridLayout.marginHeight = 4;
		composite.setLayout(gridLayout);
		
		// The genome and proteins paths become the --genome and --prot arguments of startAlign.pl
		// in runModeProtein.
		inputProteinGenome = new PreprocessingInputSingleComposite(composite, SWT.NONE, "Genome file:");
		inputProteinGenome.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		
		inputProteinReads = new PreprocessingInputSingleComposite(composite, SWT.NONE, "Proteins file:");
		inputProteinReads.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		
		Label labelProgram = new Label(composite, SWT.NONE);
		labelProgram.setText("Aligner program: ");
		labelProgram.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		
		// READ_ONLY means getText() can only return one of the three items, so --prg never carries
		// free text. select(0) makes exonerate the default.
		comboModeProteinsProgram = new Combo(composite, SWT.BORDER | SWT.READ_ONLY | SWT.DROP_DOWN);
		comboModeProteinsProgram.setItems(new String[] {"exonerate", "genomeThreader", "spaln"});
		comboModeProteinsProgram.select(0);
		comboModeProteinsProgram.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		((GridData)comboModeProteinsProgram.getLayoutData()).widthHint = 200;
		
		return composite;
	}
	
	/**
	 * Add composite data for Repeats method
	 * @param parent
	 * @param style
	 * @return
	 */
	private Composite createCompositeRepeats(Composite parent, int style) {
		// Same grid settings as the protein sub-form, holding a single input that spans both
		// columns.
		Composite composite = new Composite(parent, style);
		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.marginWidth = 10;
		gridLayout.marginHeight = 4;
		composite.setLayout(gridLayout);
		
		// The only input of the repeats method; runModeRepeats streams it through cat, so no
		// genome file is involved.
		inputRepeatsReads = new PreprocessingInputSingleComposite(composite, SWT.NONE, "Input file: ");
		inputRepeatsReads.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		
		return composite;
	}
	
	/**
	 * Add composite data for RNASeq method
	 * @param parent
	 * @param style
	 * @return
	 */
	private Composite createCompositeRNASeq(Composite parent, int style) {
		// Holds one genome input and up to two read inputs shared by all four mappers; which of
		// them a mapper uses differs from builder to builder.
		Composite composite = new Composite(parent, style);
		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.marginWidth = 10;
		gridLayout.marginHeight = 4;
		composite.setLayout(gridLayout);
		
		inputRnaseqGenome = new PreprocessingInputSingleComposite(composite, SWT.NONE, "Genome file: ");
		inputRnaseqGenome.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		
		inputRnaseqReads1 = new PreprocessingInputSingleComposite(composite, SWT.NONE, "Reads file: ");
		inputRnaseqReads1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		
		// Always shown, but validate() requires it only when Paired-end is selected, and GSNAP
		// mode is the only builder that reads it.
		inputRnaseqReads2 = new PreprocessingInputSingleComposite(composite, SWT.NONE, "Reads file 2\n(if paired-end): ");
		inputRnaseqReads2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		
		Label labelMapper = new Label(composite, SWT.NONE);
		labelMapper.setText("Mapper: ");
		labelMapper.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		((GridData)labelMapper.getLayoutData()).widthHint = 100;
		
		comboModeRnaseqMapper = new Combo(composite, SWT.BORDER | SWT.READ_ONLY | SWT.DROP_DOWN);
		comboModeRnaseqMapper.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		// The items are the same constants runModeRnaseq compares against, so each selectable text
		// has a matching branch. select(0) makes BLAT the default.
		comboModeRnaseqMapper.setItems(new String[] {RNASEQ_MODE_BLAT, RNASEQ_MODE_GSNAP, RNASEQ_MODE_TOPHAT, RNASEQ_MODE_PACBIO});
		comboModeRnaseqMapper.select(0);
		((GridData)comboModeRnaseqMapper.getLayoutData()).widthHint = 100;
		
		Label labelType = new Label(composite, SWT.NONE);
		labelType.setText("Type: ");
		labelType.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		
		// This nested composite gives the two type radios their own parent, so SWT groups them
		// apart from the four method radios and choosing Paired-end leaves the method choice
		// intact.
		Composite compositeType = new Composite(composite, SWT.NONE);
		compositeType.setLayout(new GridLayout(2, false));
		compositeType.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		
		buttonRnaseqSinleEnd = new Button(compositeType, SWT.RADIO);
		buttonRnaseqSinleEnd.setText("Single-end");
		// Single-end is preselected, so the builders' pairedEnd flag is false unless the user
		// switches to Paired-end.
		buttonRnaseqSinleEnd.setSelection(true);
		buttonRnaseqSinleEnd.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		
		buttonRnaseqPairedEnd = new Button(compositeType, SWT.RADIO);
		buttonRnaseqPairedEnd.setText("Paired-end");
		buttonRnaseqPairedEnd.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
				
		return composite;
	}
	
	/**
	 * Add composite data for ESTs method
	 * @param parent
	 * @param style
	 * @return
	 */
	private Composite createCompositeEsts(Composite parent, int style) {
		// Same grid settings as the other sub-forms, holding two inputs that each span both
		// columns.
		Composite composite = new Composite(parent, style);
		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.marginWidth = 10;
		gridLayout.marginHeight = 4;
		composite.setLayout(gridLayout);
		
		// The genome and ESTs files become the two BLAT inputs in runModeEsts.
		inputEstGenome = new PreprocessingInputSingleComposite(composite, SWT.NONE, "Genome file: ");
		inputEstGenome.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		
		inputEstReads = new PreprocessingInputSingleComposite(composite, SWT.NONE, "ESTs file: ");
		inputEstReads.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		
		return composite;
	}
	
	/**
	 * Clean text for replace empty character and special character <br>
	 * Replace every character other than letters, digits and "_" (such as " ", ".", "/", "-") <br>
	 * @param speciesName
	 * @return
	 */
	private String sanitizeSpeciesName(String speciesName) {
		// Every character outside A-Z, a-z, 0-9 and underscore becomes one underscore, so "My
		// species.v2" becomes "My_species_v2".
		speciesName = speciesName.replaceAll("[^A-Za-z0-9_]", "_");
		// The anchored patterns remove only one underscore at each end. " a b " becomes "_a_b_"
		// and then "a_b", but "..x" becomes "__x" and then "_x". An all-symbol name such as "..."
		// ends as "_", and empty input stays empty.
		speciesName = speciesName.replaceAll("^_", "");
		speciesName = speciesName.replaceAll("_$", "");
		return speciesName;
	}
	
	/**
	 * Check input properties
	 * @return
	 */
	private boolean validate() {
		// Checks run in a fixed order and stop at the first failure with a single warning. The
		// species name is tested before sanitizing, so a name like "..." passes here.
		if (textNewSpeciesName.getText().isEmpty()) {
			MessageDialog.openWarning(getShell(), TITLE, "Invalid species name");
			return false;
		}
		
		// Only emptiness is tested; whether the folder exists is not checked here.
		if (outputComposite.getTextValue().isEmpty()) {
			MessageDialog.openWarning(getShell(), TITLE, "Invalid output folder");
			return false;
		}
		
		// Reached only when none of the four method radios is selected.
		if (!buttonMethodProtein.getSelection() && !buttonMethodRepeats.getSelection() && !buttonMethodRnaseq.getSelection() && !buttonMethodEsts.getSelection()) {
			MessageDialog.openWarning(getShell(), TITLE, "Invalid method selection");
			return false;
		}
		
		// check proteins input data
		if (buttonMethodProtein.getSelection()) {
			// Only the selected method's inputs are checked, so leftover or empty paths in the
			// other sub-forms never block a run.
			if (inputProteinGenome.getInputPath().isEmpty()) {
				MessageDialog.openWarning(getShell(), TITLE, "Invalid genome file");
				return false;
			}
			if (inputProteinReads.getInputPath().isEmpty()) {
				MessageDialog.openWarning(getShell(), TITLE, "Invalid proteins file");
				return false;
			}
		}
		
		// check repeats input data
		if (buttonMethodRepeats.getSelection()) {
			if (inputRepeatsReads.getInputPath().isEmpty()) {
				MessageDialog.openWarning(getShell(), TITLE, "Invalid repeats file");
				return false;
			}
		}
		
		// check RNASeq input data
		if (buttonMethodRnaseq.getSelection()) {
			if (inputRnaseqGenome.getInputPath().isEmpty()) {
				MessageDialog.openWarning(getShell(), TITLE, "Invalid genome file");
				return false;
			}
			if (inputRnaseqReads1.getInputPath().isEmpty()) {
				MessageDialog.openWarning(getShell(), TITLE, "Invalid reads file");
				return false;
			}
			// The second reads file is required only for paired-end data; single-end runs ignore
			// whatever it holds.
			if (buttonRnaseqPairedEnd.getSelection()) {
				if (inputRnaseqReads2.getInputPath().isEmpty()) {
					MessageDialog.openWarning(getShell(), TITLE, "Invalid reads 2 file");
					return false;
				}
			}
		}
		
		// check ESTs input data
		if (buttonMethodEsts.getSelection()) {
			if (inputEstGenome.getInputPath().isEmpty()) {
				MessageDialog.openWarning(getShell(), TITLE, "Invalid genome file");
				return false;
			}
			if (inputEstReads.getInputPath().isEmpty()) {
				MessageDialog.openWarning(getShell(), TITLE, "Invalid ESTs file");
				return false;
			}
		}
		
		// True means the species name, the output folder and the selected method's required paths
		// are all non-empty.
		return true;
	}
	
	/**
	 * Run pipeline
	 * @throws InvocationTargetException
	 */
	private void run() throws InvocationTargetException {
		// When validation fails nothing runs and no exception is thrown; validate() has already
		// shown its own warning.
		if (!validate()) {
			return;
		}
		
		// If no radio were selected, validate() would already have returned false, so one branch
		// always runs. The first selected radio in this order wins.
		if (buttonMethodProtein.getSelection()) {
			// Proteins
			runModeProtein();
		} else if (buttonMethodRepeats.getSelection()) {
			// Repeats file output from RepeatMasker
			runModeRepeats();
		} else if (buttonMethodRnaseq.getSelection()) {
			// RNASeq
			runModeRnaseq();
		} else if (buttonMethodEsts.getSelection()) {
			// EST
			runModeEsts();
		}
	}
	
	/**
	 * Proteins mode
	 * @throws InvocationTargetException
	 */
	private void runModeProtein() throws InvocationTargetException {
		// Builds two perl steps: startAlign.pl gets the genome, proteins, program and output
		// folder, then align2hints.pl reads an alignment from that folder and writes
		// output_hints.gff.
		String pathGenome = inputProteinGenome.getInputPath();
		String pathReads = inputProteinReads.getInputPath();
		// The same --prg value is passed to both scripts.
		String program = comboModeProteinsProgram.getText();
		String outputPath = outputComposite.getTextValue();
		StringBuilder command = new StringBuilder();
		command.append("perl");
		command.append(" " + augustusScriptBasePath + "protein_hints/" + "startAlign.pl");
		command.append(" --genome=" + PipelineUtils.sanitizeFilePath(pathGenome));
		command.append(" --prot=" + PipelineUtils.sanitizeFilePath(pathReads));
		command.append(" --prg=" + program);
		command.append(" --dir=" + PipelineUtils.sanitizeFilePath(outputPath));
		// Because steps are joined with ";", the shell starts the second step even if the first
		// fails. The only failure this method sees is a false return from runCommandWithHTTP.
		command.append(";\n");
		command.append("perl");
		command.append(" " + augustusScriptBasePath + "protein_hints/" + "align2hints.pl");
		// The input name is hard-coded, so this step finds its input only if the first step leaves
		// a file called archivo.aln in the output folder.
		command.append(" --in=" + PipelineUtils.sanitizeFilePath(outputPath) + "/" + "archivo.aln");
		command.append(" --out=" + PipelineUtils.sanitizeFilePath(outputPath + "/" + "output_hints.gff"));
		command.append(" --prg=" + program);
		
		System.out.println(command.toString());
		
		// Empty strings fill the executor's three other arguments, and only its boolean result is
		// used: false becomes the exception that the RUN listener reports.
		if (!PipelineExecutor.runCommandWithHTTP(command.toString(), "", "", "")) {
			throw new InvocationTargetException(new Exception("Failed creating hints"));
		}
	}
	
	/**
	 * Repeats mode
	 * @throws InvocationTargetException
	 */
	private void runModeRepeats() throws InvocationTargetException {
		// The repeats table is converted in one pipeline with no temporary files, and the result
		// always lands in repeats.gff in the output folder.
		String pathReads = inputRepeatsReads.getInputPath();
		String outputPath = outputComposite.getTextValue();
		StringBuilder command = new StringBuilder();
		command.append("cat ");
		command.append(PipelineUtils.sanitizeFilePath(pathReads));
		// The doubled backslashes reach perl as \s and \t. The one-liner strips leading blanks,
		// splits on whitespace and prints a nine-column tab-separated line from fields 5, 6 and 7.
		// For example, "463 1.3 0.6 1.7 chr1 10001 10468 ..." becomes chr1, repmask, nonexonpart,
		// 10001, 10468, 0, ., ., src=RM.
		command.append(" | tail -n +3 | perl -ne 'chomp; s/^\\s+//; @t = split(/\\s+/);");
		command.append(" print $t[4].\"\\t\".\"repmask\\tnonexonpart\\t\".$t[5].\"\\t\".$t[6].\"\\t0\\t.\\t.\\tsrc=RM\\n\";'");
		// sort -n on column 1 compares the leading numeric value of the sequence name. Names
		// without a leading number compare equal at this key, so sort falls back to comparing
		// whole lines.
		command.append(" | sort -n -k 1,1 > ");
		command.append(PipelineUtils.sanitizeFilePath(outputPath) + "/repeats.gff");
		
		System.out.println(command.toString());
		
		if (!PipelineExecutor.runCommandWithHTTP(command.toString(), "", "", "")) {
			throw new InvocationTargetException(new Exception("Failed creating hints"));
		}
	}
	
	/**
	 * RNASeq mode
	 * @throws InvocationTargetException
	 */
	private void runModeRnaseq() throws InvocationTargetException {
		// Chooses the builder by exact text. The combo is read-only and its items are exactly
		// these four constants, so one branch runs.
		String rnaseqMethod = comboModeRnaseqMapper.getText();
		if (rnaseqMethod.equals(RNASEQ_MODE_BLAT)) {
			runModeRnaseqBlat();
		} else if (rnaseqMethod.equals(RNASEQ_MODE_GSNAP)) {
			runModeRnaseqGsnap();
		} else if (rnaseqMethod.equals(RNASEQ_MODE_TOPHAT)) {
			runModeRnaseqTophat();
		} else if (rnaseqMethod.equals(RNASEQ_MODE_PACBIO)) {
			runModeRnaseqPacbio();
		}
	}
	
	/**
	 * Rnaseq BLAT mode
	 * @throws InvocationTargetException
	 */
	private void runModeRnaseqBlat() throws InvocationTargetException {
		// Two-pass BLAT flow. Reads aligned to the genome give the first intron hints, and
		// Augustus predictions add more intron lines. intron2exex then builds exon-exon sequences,
		// the reads are realigned to those and mapped back, and the merged alignments produce the
		// final intron and exon hints.
		String pathRnaseqGenome = inputRnaseqGenome.getInputPath();
		String pathRnaseqReads = inputRnaseqReads1.getInputPath();
		String outputPath = outputComposite.getTextValue();
		// Read once and used for both filterPSL branches, so the first and the remapping filter
		// agree on --paired.
		boolean pairedEnd = buttonRnaseqPairedEnd.getSelection();
		// Cleaned so the name contains only letters, digits and underscores, since it is appended
		// unquoted after --species=.
		String species = sanitizeSpeciesName(textNewSpeciesName.getText());
		StringBuilder command = new StringBuilder();
		// blat
		command.append(ServerSettingsUtils.getBinPath() + "/blat");
		// -noHead leaves output.psl without header lines, so the later sort and perl steps see
		// only alignment rows.
		command.append(" -noHead -stepSize=5 -minIdentity=92 ");
		command.append(" " + PipelineUtils.sanitizeFilePath(pathRnaseqGenome));
		command.append(" " + PipelineUtils.sanitizeFilePath(pathRnaseqReads));
		command.append(" " + PipelineUtils.sanitizeFilePath(outputPath + "/output.psl"));
		command.append(";\n");
		
		// filterpsl
		if (pairedEnd) {
			// The paired and single branches differ only by --paired; both pipe output.psl into
			// filterPSL.pl --uniq and write output.f.psl.
			command.append("cat " + PipelineUtils.sanitizeFilePath(outputPath + "/output.psl"));
			command.append(" | perl ");
			command.append(Constants.PIPELINE_AUGUSTUS_EXE + "/scripts/filterPSL.pl");
			command.append(" --uniq");
			command.append(" --paired > ");
			command.append(" " + PipelineUtils.sanitizeFilePath(outputPath + "/output.f.psl"));
		} else {
			command.append("cat " + PipelineUtils.sanitizeFilePath(outputPath + "/output.psl"));
			command.append(" | perl ");
			command.append(Constants.PIPELINE_AUGUSTUS_EXE + "/scripts/filterPSL.pl");
			command.append(" --uniq");
			command.append(" > " + PipelineUtils.sanitizeFilePath(outputPath + "/output.f.psl"));
		}
		command.append(";\n");
		
		// sort filtrado
		command.append("cat " + PipelineUtils.sanitizeFilePath(outputPath) + "/output.f.psl | ");
		// A numeric sort on column 16, then a stable sort on column 14, groups rows by target name
		// with starts ascending inside each group. For example, (chr2,500),(chr1,900),(chr1,100)
		// becomes chr1 100, chr1 900, chr2 500; -s keeps the numeric order from the first sort.
		command.append("sort -n -k 16,16 | sort -s -k 14,14 > ");
		command.append(PipelineUtils.sanitizeFilePath(outputPath) + "/output.fs.psl");
		command.append(";\n");
		
		// hint creation
		command.append("perl ");
		// Writes the first output.hints.introns.gff from the sorted alignments; the later
		// blat2hints step names the same --out file.
		command.append(Constants.PIPELINE_AUGUSTUS_EXE + "/scripts/blat2hints.pl");
		command.append(" -intronsonly");
		command.append(" --in=" + PipelineUtils.sanitizeFilePath(outputPath + "/output.fs.psl"));
		command.append(" --out=" + PipelineUtils.sanitizeFilePath(outputPath) + "/output.hints.introns.gff");
		command.append(";\n");
		
		// introns
		command.append(Constants.PIPELINE_AUGUSTUS_EXE + "/bin/augustus");
		// Augustus runs on the genome with the cleaned species. tee keeps the full prediction in
		// aug.prelim.gff, while grep -P passes only rows with a tab-delimited intron feature into
		// aug.introns.gff.
		command.append(" --species=" + species);
		command.append(" --introns=on ");
		command.append(PipelineUtils.sanitizeFilePath(pathRnaseqGenome));
		command.append(" | tee " + PipelineUtils.sanitizeFilePath(outputPath + "/aug.prelim.gff"));
		command.append(" | grep -P \"\\tintron\\t\" > ");
		command.append(PipelineUtils.sanitizeFilePath(outputPath + "/aug.introns.gff"));
		command.append(";\n");
		// Both intron files are reduced to seq:start-end keys from GFF columns 1, 4 and 5, then
		// deduplicated by sort -u. For example, a row chr1, AUGUSTUS, intron, 1200, 1350 becomes
		// "chr1:1200-1350", and an intron present in both files appears once in introns.lst.
		command.append("cat " + PipelineUtils.sanitizeFilePath(outputPath + "/output.hints.introns.gff"));
		command.append(" " + PipelineUtils.sanitizeFilePath(outputPath + "/aug.introns.gff"));
		command.append(" | perl -ne 'split; print \"@_[0]:@_[3]-@_[4]\\n\";'");
		command.append(" | sort -u > ");
		command.append(PipelineUtils.sanitizeFilePath(outputPath + "/introns.lst"));
		command.append(";\n");
		
		// intron2exex
		command.append("perl ");
		// intron2exex.pl takes introns.lst and the genome and writes exex.fa plus map.psl; map.psl
		// is passed again as --map to pslMap.pl two steps later.
		command.append(Constants.PIPELINE_AUGUSTUS_EXE + "/scripts/intron2exex.pl");
		command.append(" --introns=" + PipelineUtils.sanitizeFilePath(outputPath + "/introns.lst"));
		command.append(" --seq=" + PipelineUtils.sanitizeFilePath(pathRnaseqGenome));
		command.append(" --exex=" + PipelineUtils.sanitizeFilePath(outputPath + "/exex.fa"));
		command.append(" --map=" + PipelineUtils.sanitizeFilePath(outputPath + "/map.psl"));
		command.append(";\n");
		
		// blat
		command.append(ServerSettingsUtils.getBinPath() + "/blat ");
		// This second BLAT aligns the same reads against exex.fa instead of the genome, with its
		// own identity and score thresholds.
		command.append(" -noHead");
		command.append(" -stepSize=5");
		command.append(" -minIdentity=93");
		command.append(" -minScore=60");
		command.append(" " + PipelineUtils.sanitizeFilePath(outputPath + "/exex.fa"));
		command.append(" " + PipelineUtils.sanitizeFilePath(pathRnaseqReads));
		command.append(" " + PipelineUtils.sanitizeFilePath(outputPath + "/exex.blat.psl"));
		command.append(";\n");
		
		// pslMap
		command.append("perl ");
		// Reads exex.blat.psl together with map.psl and writes spliced.psl, which the remapping
		// step merges with the genome alignments.
		command.append(Constants.PIPELINE_AUGUSTUS_EXE + "/scripts/pslMap.pl");
		command.append(" --filterunspliced");
		command.append(" --minmatch=60");
		command.append(" --in=" + PipelineUtils.sanitizeFilePath(outputPath + "/exex.blat.psl"));
		command.append(" --map=" + PipelineUtils.sanitizeFilePath(outputPath + "/map.psl"));
		command.append(" --out=" + PipelineUtils.sanitizeFilePath(outputPath) + "/spliced.psl");
		command.append(";\n");
		
		// remapping
		if (pairedEnd) {
			// paired-end
			command.append("cat " + PipelineUtils.sanitizeFilePath(outputPath + "/output.fs.psl"));
			// Keeps genome alignments whose eighth whitespace field is at most 35 and appends
			// spliced.psl via cat /dev/stdin. It then sorts on column 10 so that all rows of one
			// query are adjacent before filterPSL.pl --uniq sees them.
			command.append(" | perl -ne 'split; print if ($_[7] <= 35);'");
			command.append(" | cat /dev/stdin " + PipelineUtils.sanitizeFilePath(outputPath + "/spliced.psl"));
			command.append(" | sort -k 10,10");
			command.append(" | perl " + Constants.PIPELINE_AUGUSTUS_EXE + "/scripts/filterPSL.pl");
			command.append(" --uniq");
			command.append(" --paired > " + PipelineUtils.sanitizeFilePath(outputPath + "/remap.f.psl "));
		} else {
			// single-end
			command.append("cat " + PipelineUtils.sanitizeFilePath(outputPath + "/output.fs.psl"));
			command.append(" | perl -ne 'split; print if ($_[7] <= 35);'");
			command.append(" | cat /dev/stdin " + PipelineUtils.sanitizeFilePath(outputPath + "/spliced.psl"));
			command.append(" | sort -k 10,10");
			command.append(" | perl " + Constants.PIPELINE_AUGUSTUS_EXE + "/scripts/filterPSL.pl");
			command.append(" --uniq > " + PipelineUtils.sanitizeFilePath(outputPath + "/remap.f.psl "));
		}
		command.append(";\n");
		// sort remap
		command.append("cat " + PipelineUtils.sanitizeFilePath(outputPath + "/remap.f.psl"));
		command.append(" | sort -n -k 16,16");
		command.append(" | sort -s -k 14,14");
		command.append(" > " + PipelineUtils.sanitizeFilePath(outputPath + "/remap.fs.psl"));
		command.append(";\n");
		
		// hints and wig
		command.append("perl ");
		// Rewrites output.hints.introns.gff from the remapped alignments, overwriting the
		// first-pass hints of the same name.
		command.append(Constants.PIPELINE_AUGUSTUS_EXE + "/scripts/blat2hints.pl");
		command.append(" --intronsonly");
		command.append(" --in=" + PipelineUtils.sanitizeFilePath(outputPath + "/remap.fs.psl"));
		command.append(" --out=" + PipelineUtils.sanitizeFilePath(outputPath + "/output.hints.introns.gff"));
		command.append(";\n");
		// aln2wig turns remap.fs.psl into the coverage file cov.wig. wig2hints.pl converts that
		// into hints of type ep in output.hints.exons.gff, and --UCSC also writes
		// unstranded.track.
		command.append(Constants.PIPELINE_AUGUSTUS_EXE + "/bin/aln2wig");
		command.append(" -f " + PipelineUtils.sanitizeFilePath(outputPath + "/remap.fs.psl"));
		command.append(" > " + PipelineUtils.sanitizeFilePath(outputPath + "/cov.wig"));
		command.append(";\n");
		command.append("cat " + PipelineUtils.sanitizeFilePath(outputPath + "/cov.wig"));
		command.append(" | perl " + Constants.PIPELINE_AUGUSTUS_EXE + "/scripts/wig2hints.pl");
		command.append(" --width=10");
		command.append(" --margin=10");
		command.append(" --minthresh=2");
		command.append(" --minscore=4");
		command.append(" --prune=0.1");
		command.append(" --src=W");
		command.append(" --type=ep");
		command.append(" --UCSC=" + PipelineUtils.sanitizeFilePath(outputPath + "/unstranded.track"));
		command.append(" --radius=4.5");
		command.append(" --pri=4");
		command.append(" --strand=\".\"");
		command.append(" > " + PipelineUtils.sanitizeFilePath(outputPath + "/output.hints.exons.gff"));
		command.append(";\n");
		
		System.out.println(command.toString());
		
		// The whole multi-step script is a single executor call, so a false result does not say
		// which step failed.
		if (!PipelineExecutor.runCommandWithHTTP(command.toString(), "", "", "")) {
			throw new InvocationTargetException(new Exception("Failed creating hints"));
		}
	}
	
	/**
	 * Rnaseq GSNAP mode
	 * @throws InvocationTargetException
	 */
	private void runModeRnaseqGsnap() throws InvocationTargetException {
		// GSNAP flow. It indexes the genome, maps the reads, and converts, sorts and filters them
		// to get first intron hints for an Augustus run. It then builds exon-exon sequences, maps
		// the reads to those and converts them back with samMap.pl. Finally it merges the result
		// with the filtered original BAM and derives the final intron and exon hints.
		String pathRnaseqGenome = inputRnaseqGenome.getInputPath();
		String pathRnaseqReads = inputRnaseqReads1.getInputPath();
		// Read even for single-end runs, but used only in the paired branch of the first gsnap
		// call.
		String pathRnaseqReads2 = inputRnaseqReads2.getInputPath();
		String outputPath = outputComposite.getTextValue();
		boolean pairedEnd = buttonRnaseqPairedEnd.getSelection();
		String species = sanitizeSpeciesName(textNewSpeciesName.getText());
		StringBuilder command = new StringBuilder();
		// gmap
		command.append(Constants.PIPELINE_GMAP + "/bin/gmap_build");
		// The genome index is built under the output folder as genoma_index and referenced again
		// by -d in the gsnap call below.
		command.append(" -d " + PipelineUtils.sanitizeFilePath(outputPath + "/genoma_index"));
		command.append(" " + PipelineUtils.sanitizeFilePath(pathRnaseqGenome));
		command.append(";\n");
		
		// gsnap
		if (pairedEnd) {
			// Paired mode passes both read files to gsnap; either way the output is SAM in
			// reads.sam.
			command.append(Constants.PIPELINE_GMAP + "/bin/gsnap");
			command.append(" --nofails");
			command.append(" --novelsplicing=1");
			command.append(" --format=sam");
			command.append(" -d " + PipelineUtils.sanitizeFilePath(outputPath + "/genoma_index"));
			command.append(" " + PipelineUtils.sanitizeFilePath(pathRnaseqReads));
			command.append(" " + PipelineUtils.sanitizeFilePath(pathRnaseqReads2));
			command.append(" > " + PipelineUtils.sanitizeFilePath(outputPath + "/reads.sam"));
		} else {
			command.append(Constants.PIPELINE_GMAP + "/bin/gsnap");
			command.append(" --nofails");
			command.append(" --novelsplicing=1");
			command.append(" --format=sam");
			command.append(" -d " + PipelineUtils.sanitizeFilePath(outputPath + "/genoma_index"));
			command.append(" " + PipelineUtils.sanitizeFilePath(pathRnaseqReads));
			command.append(" > " + PipelineUtils.sanitizeFilePath(outputPath + "/reads.sam"));
		}
		command.append(";\n");
		
		// samtools
		command.append(ServerSettingsUtils.getBinPath() + "/samtools");
		// view -bS converts reads.sam to reads.bam. This unsorted BAM is also the input of the
		// later bamtools filter step.
		command.append(" view");
		command.append(" -bS");
		command.append(" -o " + PipelineUtils.sanitizeFilePath(outputPath + "/reads.bam"));
		command.append(" " + PipelineUtils.sanitizeFilePath(outputPath + "/reads.sam"));
		command.append(";\n");
		
		// sort
		command.append(ServerSettingsUtils.getBinPath() + "/samtools");
		// This samtools sort form takes an output prefix and appends .bam, which is why the next
		// step opens reads.s.bam.
		command.append(" sort");
		command.append(" " + PipelineUtils.sanitizeFilePath(outputPath + "/reads.bam"));
		command.append(" " + PipelineUtils.sanitizeFilePath(outputPath) + "/reads.s");
		command.append(";\n");
		
		// sort 2
		command.append(ServerSettingsUtils.getBinPath() + "/samtools");
		command.append(" sort");
		// -n re-sorts by read name into reads.ss.bam, putting all alignments of one read together
		// for filterBam.
		command.append(" -n " + PipelineUtils.sanitizeFilePath(outputPath + "/reads.s.bam"));
		command.append(" " + PipelineUtils.sanitizeFilePath(outputPath + "/reads.ss"));
		command.append(";\n");
		
		// filter
		if (pairedEnd) {
			// Filters with --uniq, adding --paired and --pairwiseAlignment for paired data; both
			// branches write reads.f.bam.
			command.append(Constants.PIPELINE_AUGUSTUS_EXE + "/bin/filterBam");
			command.append(" --uniq");
			command.append(" --paired");
			command.append(" --pairwiseAlignment");
			command.append(" --in " + PipelineUtils.sanitizeFilePath(outputPath + "/reads.ss.bam"));
			command.append(" --out " + PipelineUtils.sanitizeFilePath(outputPath + "/reads.f.bam"));
		} else {
			command.append(Constants.PIPELINE_AUGUSTUS_EXE + "/bin/filterBam");
			command.append(" --uniq");
			command.append(" --in " + PipelineUtils.sanitizeFilePath(outputPath + "/reads.ss.bam"));
			command.append(" --out " + PipelineUtils.sanitizeFilePath(outputPath + "/reads.f.bam"));
		}
		command.append(";\n");
		
		// sort
		command.append(ServerSettingsUtils.getBinPath() + "/samtools");
		// Returns the reads to coordinate order in reads.fs.bam for header extraction and
		// bam2hints.
		command.append(" sort");
		command.append(" " + PipelineUtils.sanitizeFilePath(outputPath + "/reads.f.bam"));
		command.append(" " + PipelineUtils.sanitizeFilePath(outputPath + "/reads.fs"));
		command.append(";\n");
		
		// header
		command.append(ServerSettingsUtils.getBinPath() + "/samtools");
		// view -H saves only the header, which is later placed in front of gsnap.2.global.sam.
		command.append(" view -H");
		command.append(" " + PipelineUtils.sanitizeFilePath(outputPath + "/reads.fs.bam"));
		command.append(" > " + PipelineUtils.sanitizeFilePath(outputPath + "/header.txt"));
		command.append(";\n");
		
		// bam2hints
		command.append(Constants.PIPELINE_AUGUSTUS_EXE + "/bin/bam2hints");
		// The first intron hints, intron.hints.gff, feed the Augustus run below as its
		// --hintsfile.
		command.append(" --intronsonly");
		command.append(" --in=" + PipelineUtils.sanitizeFilePath(outputPath + "/reads.fs.bam"));
		command.append(" --out=" + PipelineUtils.sanitizeFilePath(outputPath + "/intron.hints.gff"));
		command.append(";\n");
		
		// augustus
		command.append(Constants.PIPELINE_AUGUSTUS_EXE + "/bin/augustus");
		command.append(" --species=" + species);
		// The extrinsic config comes from augustusScriptBasePath, not from the Augustus config
		// directory that TOPHAT mode uses.
		command.append(" --extrinsicCfgFile=" + augustusScriptBasePath +  "extrinsic.M.RM.E.W.P.PB.cfg");
		command.append(" --alternatives-from-evidence=true");
		command.append(" --hintsfile=" + PipelineUtils.sanitizeFilePath(outputPath + "/intron.hints.gff"));
		command.append(" --allow_hinted_splicesites=atac");
		command.append(" --introns=on");
		command.append(" --genemodel=complete");
		command.append(" " + PipelineUtils.sanitizeFilePath(pathRnaseqGenome));
		command.append(" > " + PipelineUtils.sanitizeFilePath(outputPath + "/aug1.out"));
		command.append(";\n");
		
		// extract_introns
		command.append("cat");
		// Same intron extraction as BLAT mode, except that aug1.out is read back with cat and the
		// perl one-liner splits on tabs only.
		command.append(" " + PipelineUtils.sanitizeFilePath(outputPath + "/aug1.out"));
		command.append(" | tee " + PipelineUtils.sanitizeFilePath(outputPath + "/aug.prelim.gff"));
		command.append(" | grep -P \"\\tintron\\t\"");
		command.append(" > " + PipelineUtils.sanitizeFilePath(outputPath + "/aug1.introns.gff"));
		command.append(";\n");
		command.append("cat");
		command.append(" " + PipelineUtils.sanitizeFilePath(outputPath + "/aug1.introns.gff"));
		command.append(" " + PipelineUtils.sanitizeFilePath(outputPath + "/intron.hints.gff"));
		command.append(" | perl -ne '@array = split(/\\t/, $_);print \"$array[0]:$array[3]-$array[4]\\n\";'");
		command.append(" | sort -u");
		command.append(" > " + PipelineUtils.sanitizeFilePath(outputPath + "/introns.lst"));
		command.append(";\n");
		
		// intron2exex
		command.append("perl");
		// Builds exex.fa and map.psl from the merged intron list, exactly as in BLAT mode.
		command.append(" " + Constants.PIPELINE_AUGUSTUS_EXE + "/scripts/intron2exex.pl");
		command.append(" --introns=" + PipelineUtils.sanitizeFilePath(outputPath + "/introns.lst"));
		command.append(" --seq=" + PipelineUtils.sanitizeFilePath(pathRnaseqGenome));
		command.append(" --exex=" + PipelineUtils.sanitizeFilePath(outputPath + "/exex.fa"));
		command.append(" --map=" + PipelineUtils.sanitizeFilePath(outputPath + "/map.psl"));
		command.append(";\n");
		
		// gmap_build
		command.append(Constants.PIPELINE_GMAP + "/bin/gmap_build");
		// The second index, especie_exex1, is built from exex.fa so the second gsnap aligns the
		// reads to exex.fa instead of the genome.
		command.append(" -d " + PipelineUtils.sanitizeFilePath(outputPath + "/especie_exex1"));
		command.append(" " + PipelineUtils.sanitizeFilePath(outputPath + "/exex.fa"));
		command.append(";\n");
		
		// gsnap 2
		if (pairedEnd) {
			command.append(Constants.PIPELINE_GMAP + "/bin/gsnap");
			command.append(" --format=sam");
			command.append(" --nofails");
			command.append(" -d " + PipelineUtils.sanitizeFilePath(outputPath + "/especie_exex1"));
			// The paired branch reads both input fields directly; their values match the locals
			// read at the top of the method.
			command.append(" " + PipelineUtils.sanitizeFilePath(inputRnaseqReads1.getInputPath()));
			command.append(" " + PipelineUtils.sanitizeFilePath(inputRnaseqReads2.getInputPath()));
			command.append(" > " + PipelineUtils.sanitizeFilePath(outputPath + "/gsnap.2.sam"));
		} else {
			command.append(Constants.PIPELINE_GMAP + "/bin/gsnap");
			command.append(" --format=sam");
			command.append(" --nofails");
			command.append(" -d " + PipelineUtils.sanitizeFilePath(outputPath + "/especie_exex1"));
			command.append(" " + PipelineUtils.sanitizeFilePath(pathRnaseqReads));
			command.append(" > " + PipelineUtils.sanitizeFilePath(outputPath + "/gsnap.2.sam"));
		}
		command.append(";\n");
		
		// samMap
		command.append("perl");
		// samMap.pl rewrites gsnap.2.sam using map.psl and writes the result to
		// gsnap.2.global.sam.
		command.append(" " + Constants.PIPELINE_AUGUSTUS_EXE + "/scripts/samMap.pl");
		command.append(" " + PipelineUtils.sanitizeFilePath(outputPath + "/gsnap.2.sam"));
		command.append(" " + PipelineUtils.sanitizeFilePath(outputPath + "/map.psl"));
		command.append(" > " + PipelineUtils.sanitizeFilePath(outputPath + "/gsnap.2.global.sam"));
		command.append(";\n");
		// bamtools filters the unsorted reads.bam with the Augustus operation_N_filter script into
		// reads.noN.bam, the second input of the merge below.
		command.append(ServerSettingsUtils.getBinPath() + "/bamtools");
		command.append(" filter");
		command.append(" -in " + PipelineUtils.sanitizeFilePath(outputPath + "/reads.bam"));
		command.append(" -out " + PipelineUtils.sanitizeFilePath(outputPath + "/reads.noN.bam"));
		command.append(" -script " + Constants.PIPELINE_AUGUSTUS_EXE + "/auxprogs/auxBamFilters/operation_N_filter.txt");
		command.append(";\n");
		
		// join sam
		command.append("cat");
		// The header from reads.fs.bam goes first, so samtools view -bS converts the combined SAM
		// with that header.
		command.append(" " + PipelineUtils.sanitizeFilePath(outputPath + "/header.txt"));
		command.append(" " + PipelineUtils.sanitizeFilePath(outputPath + "/gsnap.2.global.sam"));
		command.append(" > " + PipelineUtils.sanitizeFilePath(outputPath + "/gsnap.2.global.h.sam"));
		command.append(";\n");
		
		// samtools
		command.append(ServerSettingsUtils.getBinPath() + "/samtools");
		command.append(" view");
		command.append(" -bS");
		command.append(" -o " + PipelineUtils.sanitizeFilePath(outputPath + "/gsnap.2.global.h.bam"));
		command.append(" " + PipelineUtils.sanitizeFilePath(outputPath + "/gsnap.2.global.h.sam"));
		command.append(";\n");
		
		// bamtools
		command.append(ServerSettingsUtils.getBinPath() + "/bamtools");
		// Merges the remapped exon-exon alignments with reads.noN.bam into join_bams.bam.
		command.append(" merge");
		command.append(" -in " + PipelineUtils.sanitizeFilePath(outputPath + "/gsnap.2.global.h.bam"));
		command.append(" -in " + PipelineUtils.sanitizeFilePath(outputPath + "/reads.noN.bam"));
		command.append(" -out " + PipelineUtils.sanitizeFilePath(outputPath + "/join_bams.bam"));
		command.append(";\n");
		
		// sort 3
		command.append(ServerSettingsUtils.getBinPath() + "/samtools");
		command.append(" sort");
		// Name sort, uniqueness filter, coordinate sort: the same pattern as the first pass, now
		// on the merged BAM, ending in join_bams.ssf.bam.
		command.append(" -n " + PipelineUtils.sanitizeFilePath(outputPath + "/join_bams.bam"));
		command.append(" " + PipelineUtils.sanitizeFilePath(outputPath + "/join_bams.s"));
		command.append(";\n");
		
		// filter4
		if (pairedEnd) {
			command.append(Constants.PIPELINE_AUGUSTUS_EXE + "/bin/filterBam");
			command.append(" --uniq");
			command.append(" --paired");
			command.append(" --pairwiseAlignment");
			command.append(" --in " + PipelineUtils.sanitizeFilePath(outputPath + "/join_bams.s.bam"));
			command.append(" --out " + PipelineUtils.sanitizeFilePath(outputPath + "/join_bams.sf.bam"));
		} else {
			command.append(Constants.PIPELINE_AUGUSTUS_EXE + "/bin/filterBam");
			command.append(" --uniq");
			command.append(" --in " + PipelineUtils.sanitizeFilePath(outputPath + "/join_bams.s.bam"));
			command.append(" --out " + PipelineUtils.sanitizeFilePath(outputPath + "/join_bams.sf.bam"));
		}
		command.append(";\n");
		
		// sort5
		command.append(ServerSettingsUtils.getBinPath() + "/samtools");
		command.append(" sort");
		command.append(" " + PipelineUtils.sanitizeFilePath(outputPath + "/join_bams.sf.bam"));
		command.append(" " + PipelineUtils.sanitizeFilePath(outputPath + "/join_bams.ssf"));
		command.append(";\n");
		
		// bam2hints
		command.append(Constants.PIPELINE_AUGUSTUS_EXE + "/bin/bam2hints");
		// The final intron hints go to hints.2.introns.gff, leaving intron.hints.gff from the
		// first pass in place.
		command.append(" --intronsonly");
		command.append(" --in=" + PipelineUtils.sanitizeFilePath(outputPath + "/join_bams.ssf.bam"));
		command.append(" --out=" + PipelineUtils.sanitizeFilePath(outputPath + "/hints.2.introns.gff"));
		command.append(";\n");
		
		// bam2wig
		command.append(Constants.PIPELINE_AUGUSTUS_EXE + "/bin/bam2wig");
		// bam2wig writes the coverage that wig2hints.pl turns into hints.exons.gff, using the same
		// width, margin, threshold and score settings as BLAT mode.
		command.append(" " + PipelineUtils.sanitizeFilePath(outputPath + "/join_bams.ssf.bam"));
		command.append(" > " + PipelineUtils.sanitizeFilePath(outputPath + "/join_bams.ssf.wig"));
		command.append(";\n");
		
		// wig2hints
		command.append("cat");
		command.append(" " + PipelineUtils.sanitizeFilePath(outputPath + "/join_bams.ssf.wig"));
		command.append(" | " + Constants.PIPELINE_AUGUSTUS_EXE + "/scripts/wig2hints.pl");
		command.append(" --width=10");
		command.append(" --margin=10");
		command.append(" --minthresh=2");
		command.append(" --minscore=4");
		command.append(" --prune=0.1");
		command.append(" --src=W");
		command.append(" --type=ep");
		command.append(" -UCSC=" + PipelineUtils.sanitizeFilePath(outputPath + "/unstranded.track"));
		command.append(" --radius=4.5");
		command.append(" --pri=4");
		command.append(" --strand=\".\"");
		command.append(" > " + PipelineUtils.sanitizeFilePath(outputPath + "/hints.exons.gff"));
		
		System.out.println(command.toString());
		
		if (!PipelineExecutor.runCommandWithHTTP(command.toString(), "", "", "")) {
			throw new InvocationTargetException(new Exception("Failed creating hints"));
		}
	}
	
	/**
	 * Rnaseq TOPHAT mode
	 * @throws InvocationTargetException
	 */
	private void runModeRnaseqTophat() throws InvocationTargetException {
		// The reads input is used here as an alignment file: it is name-sorted, filtered and given
		// to bamtools, and it is also passed to bowtie2 with -U.
		String pathRnaseqGenome = inputRnaseqGenome.getInputPath();
		String pathRnaseqReads = inputRnaseqReads1.getInputPath();
		String outputPath = outputComposite.getTextValue();
		boolean pairedEnd = buttonRnaseqPairedEnd.getSelection();
		String species = sanitizeSpeciesName(textNewSpeciesName.getText());
		StringBuilder command = new StringBuilder();
		// samtools
		command.append(ServerSettingsUtils.getBinPath() + "/samtools");
		command.append(" sort");
		// Name sort into the prefix reads.s (samtools appends .bam), so filterBam sees each read's
		// alignments together.
		command.append(" -n " + PipelineUtils.sanitizeFilePath(pathRnaseqReads));
		command.append(" " + PipelineUtils.sanitizeFilePath(outputPath + "/reads.s"));
		command.append(";\n");
		
		// filter
		if (pairedEnd) {
			command.append(Constants.PIPELINE_AUGUSTUS_EXE + "/bin/filterBam");
			command.append(" --uniq");
			command.append(" --paired");
			command.append(" --in " + PipelineUtils.sanitizeFilePath(outputPath + "/reads.s.bam"));
			command.append(" --out " + PipelineUtils.sanitizeFilePath(outputPath + "/reads.sf.bam"));
		} else {
			command.append(Constants.PIPELINE_AUGUSTUS_EXE + "/bin/filterBam");
			command.append(" --uniq");
			command.append(" --in " + PipelineUtils.sanitizeFilePath(outputPath + "/reads.s.bam"));
			command.append(" --out " + PipelineUtils.sanitizeFilePath(outputPath + "/reads.sf.bam"));
		}
		command.append(";\n");
		
		// samtools
		command.append(ServerSettingsUtils.getBinPath() + "/samtools");
		command.append(" view");
		// Saves only the header of the filtered BAM; it is prepended to the headerless bowtie SAM
		// further down.
		command.append(" -H " + PipelineUtils.sanitizeFilePath(outputPath + "/reads.sf.bam"));
		command.append(" > " + PipelineUtils.sanitizeFilePath(outputPath + "/header.txt"));
		command.append(";\n");
		
		// samtools2
		command.append(ServerSettingsUtils.getBinPath() + "/samtools");
		command.append(" sort");
		// Coordinate sort into reads.ssf.bam, which bam2hints reads for the first intron hints.
		command.append(" " + PipelineUtils.sanitizeFilePath(outputPath + "/reads.sf.bam"));
		command.append(" " + PipelineUtils.sanitizeFilePath(outputPath + "/reads.ssf"));
		command.append(";\n");
		
		// bam2hints
		command.append(Constants.PIPELINE_AUGUSTUS_EXE + "/bin/bam2hints");
		command.append(" --intronsonly");
		command.append(" --in=" + PipelineUtils.sanitizeFilePath(outputPath + "/reads.ssf.bam"));
		command.append(" --out=" + PipelineUtils.sanitizeFilePath(outputPath + "/hints.introns.gff"));
		command.append(";\n");
		
		// augustus
		command.append(Constants.PIPELINE_AUGUSTUS_EXE + "/bin/augustus");
		command.append(" --species=" + species);
		// The extrinsic config is taken from the Augustus installation's config/extrinsic folder.
		command.append(" --extrinsicCfgFile=" +  Constants.PIPELINE_AUGUSTUS_EXE + "/config/extrinsic/extrinsic.M.RM.E.W.P.cfg");
		command.append(" --alternatives-from-evidence=true");
		command.append(" --hintsfile=" + PipelineUtils.sanitizeFilePath(outputPath + "/hints.introns.gff"));
		command.append(" --allow_hinted_splicesites=atac");
		command.append(" --introns=on");
		command.append(" --genemodel=complete");
		command.append(" " + PipelineUtils.sanitizeFilePath(pathRnaseqGenome));
		command.append(" > " + PipelineUtils.sanitizeFilePath(outputPath + "/aug1.out"));
		command.append(";\n");
		
		// extract introns
		command.append("cat");
		command.append(" " + PipelineUtils.sanitizeFilePath(outputPath + "/aug1.out"));
		command.append(" | tee " + PipelineUtils.sanitizeFilePath(outputPath + "/aug.prelim.gff"));
		command.append(" | grep -P \"\\tintron\\t\"");
		command.append(" > " + PipelineUtils.sanitizeFilePath(outputPath + "/aug1.introns.gff"));
		command.append(";\n");
		command.append("cat");
		command.append(" " + PipelineUtils.sanitizeFilePath(outputPath + "/aug1.introns.gff"));
		command.append(" " + PipelineUtils.sanitizeFilePath(outputPath + "/hints.introns.gff"));
		command.append(" | perl -ne '@array = split(/\\t/, $_);print \"$array[0]:$array[3]-$array[4]\\n\";'");
		command.append(" | sort -u > " + PipelineUtils.sanitizeFilePath(outputPath + "/introns.lst"));
		command.append(";\n");
		
		// intron2exex
		command.append("perl");
		command.append(" " + Constants.PIPELINE_AUGUSTUS_EXE + "/scripts/intron2exex.pl");
		command.append(" --introns=" + PipelineUtils.sanitizeFilePath(outputPath + "/introns.lst"));
		command.append(" --seq=" + PipelineUtils.sanitizeFilePath(pathRnaseqGenome));
		command.append(" --exex=" + PipelineUtils.sanitizeFilePath(outputPath + "/exex.fa"));
		command.append(" --map=" + PipelineUtils.sanitizeFilePath(outputPath + "/map.psl"));
		command.append(";\n");
		
		// bowtie2
		command.append(ServerSettingsUtils.getBinPath() + "/bowtie2-build");
		// bowtie2-build indexes exex.fa under the prefix especie_exex1, which bowtie2 -x then
		// uses; -S writes SAM to bowtie.sam.
		command.append(" " + PipelineUtils.sanitizeFilePath(outputPath + "/exex.fa"));
		command.append(" " + PipelineUtils.sanitizeFilePath(outputPath + "/especie_exex1"));
		command.append(";\n");
		command.append(ServerSettingsUtils.getBinPath() + "/bowtie2");
		command.append(" -x " + PipelineUtils.sanitizeFilePath(outputPath + "/especie_exex1"));
		command.append(" -U " + PipelineUtils.sanitizeFilePath(pathRnaseqReads));
		command.append(" -S " + PipelineUtils.sanitizeFilePath(outputPath + "/bowtie.sam"));
		command.append(";\n");
		
		// samtools
		command.append(ServerSettingsUtils.getBinPath() + "/samtools");
		command.append(" view");
		command.append(" -S");
		// -F 4 drops unmapped records (SAM flag 4). Without -h the output carries no header, which
		// is why header.txt is prepended later.
		command.append(" -F 4");
		command.append(" " + PipelineUtils.sanitizeFilePath(outputPath + "/bowtie.sam"));
		command.append(" > " + PipelineUtils.sanitizeFilePath(outputPath + "/bowtie.f.sam"));
		command.append(";\n");
		
		// samMap
		command.append("perl");
		// samMap.pl rewrites bowtie.f.sam using map.psl into bowtie.global.sam.
		command.append(" " + Constants.PIPELINE_AUGUSTUS_EXE + "/scripts/samMap.pl");
		command.append(" " + PipelineUtils.sanitizeFilePath(outputPath + "/bowtie.f.sam"));
		command.append(" " + PipelineUtils.sanitizeFilePath(outputPath + "/map.psl"));
		command.append(" > " + PipelineUtils.sanitizeFilePath(outputPath + "/bowtie.global.sam"));
		command.append(";\n");
		
		// bamtools
		command.append(ServerSettingsUtils.getBinPath() + "/bamtools");
		command.append(" filter");
		// This filter runs on the original reads input, not on a file derived in this script.
		command.append(" -in " + PipelineUtils.sanitizeFilePath(pathRnaseqReads));
		command.append(" -out " + PipelineUtils.sanitizeFilePath(outputPath + "/reads.noN.bam"));
		command.append(" -script " + Constants.PIPELINE_AUGUSTUS_EXE + "/auxprogs/auxBamFilters/operation_N_filter.txt");
		command.append(";\n");
		
		// rejoin
		command.append("cat");
		// The header goes first, so samtools view -bS converts the remapped records with the
		// original reference header.
		command.append(" " + PipelineUtils.sanitizeFilePath(outputPath + "/header.txt"));
		command.append(" " + PipelineUtils.sanitizeFilePath(outputPath + "/bowtie.global.sam"));
		command.append(" > " + PipelineUtils.sanitizeFilePath(outputPath + "/bowtie.global.h.sam"));
		command.append(";\n");
		
		// samtools
		command.append(ServerSettingsUtils.getBinPath() + "/samtools");
		command.append(" view");
		command.append(" -bS");
		command.append(" -o " + PipelineUtils.sanitizeFilePath(outputPath + "/bowtie.global.h.bam"));
		command.append(" " + PipelineUtils.sanitizeFilePath(outputPath + "/bowtie.global.h.sam"));
		command.append(";\n");
		
		command.append(ServerSettingsUtils.getBinPath() + "/bamtools");
		// Merges the remapped bowtie alignments with reads.noN.bam into join_bams.bam.
		command.append(" merge");
		command.append(" -in " + PipelineUtils.sanitizeFilePath(outputPath + "/bowtie.global.h.bam"));
		command.append(" -in " + PipelineUtils.sanitizeFilePath(outputPath + "/reads.noN.bam"));
		command.append(" -out " + PipelineUtils.sanitizeFilePath(outputPath + "/join_bams.bam"));
		command.append(";\n");
		
		// join_bams
		command.append(ServerSettingsUtils.getBinPath() + "/samtools");
		command.append(" sort");
		// Name sort, uniqueness filter (with --paired for paired data), then coordinate sort into
		// join_bams.ssf.bam, as in GSNAP mode.
		command.append(" -n " + PipelineUtils.sanitizeFilePath(outputPath + "/join_bams.bam"));
		command.append(" " + PipelineUtils.sanitizeFilePath(outputPath + "/join_bams.s"));
		command.append(";\n");
		
		if (pairedEnd) {
			command.append(Constants.PIPELINE_AUGUSTUS_EXE + "/bin/filterBam");
			command.append(" --uniq");
			command.append(" --paired");
			command.append(" --in " + PipelineUtils.sanitizeFilePath(outputPath + "/join_bams.s.bam"));
			command.append(" --out " + PipelineUtils.sanitizeFilePath(outputPath + "/join_bams.sf.bam"));
		} else {
			command.append(Constants.PIPELINE_AUGUSTUS_EXE + "/bin/filterBam");
			command.append(" --uniq");
			command.append(" --in " + PipelineUtils.sanitizeFilePath(outputPath + "/join_bams.s.bam"));
			command.append(" --out " + PipelineUtils.sanitizeFilePath(outputPath + "/join_bams.sf.bam"));
		}
		command.append(";\n");
		
		command.append(ServerSettingsUtils.getBinPath() + "/samtools");
		command.append(" sort");
		command.append(" " + PipelineUtils.sanitizeFilePath(outputPath + "/join_bams.sf.bam"));
		command.append(" " + PipelineUtils.sanitizeFilePath(outputPath + "/join_bams.ssf"));
		command.append(";\n");
		
		// bam2hints
		command.append(Constants.PIPELINE_AUGUSTUS_EXE + "/bin/bam2hints");
		// The final intron hints go to hints.2.introns.gff, separate from the first-pass
		// hints.introns.gff.
		command.append(" --intronsonly");
		command.append(" --in=" + PipelineUtils.sanitizeFilePath(outputPath + "/join_bams.ssf.bam"));
		command.append(" --out=" + PipelineUtils.sanitizeFilePath(outputPath + "/hints.2.introns.gff"));
		command.append(";\n");
		
		// bam2wig
		command.append(Constants.PIPELINE_AUGUSTUS_EXE + "/bin/bam2wig");
		// Coverage from join_bams.ssf.bam becomes hints.exons.gff through wig2hints.pl, with the
		// same settings as the GSNAP flow.
		command.append(" " + PipelineUtils.sanitizeFilePath(outputPath + "/join_bams.ssf.bam"));
		command.append(" > " + PipelineUtils.sanitizeFilePath(outputPath + "/join_bams.ssf.wig"));
		command.append(";\n");
		command.append("cat");
		command.append(" " + PipelineUtils.sanitizeFilePath(outputPath + "/join_bams.ssf.wig"));
		command.append(" | " + Constants.PIPELINE_AUGUSTUS_EXE + "/scripts/wig2hints.pl");
		command.append(" --width=10");
		command.append(" --margin=10");
		command.append(" --minthresh=2");
		command.append(" --minscore=4");
		command.append(" --prune=0.1");
		command.append(" --src=W");
		command.append(" --type=ep");
		command.append(" -UCSC=" + PipelineUtils.sanitizeFilePath(outputPath + "/unstranded.track"));
		command.append(" --radius=4.5");
		command.append(" --pri=4");
		command.append(" --strand=\".\"");
		command.append(" > " + PipelineUtils.sanitizeFilePath(outputPath + "/hints.exons.gff"));
		command.append(";\n");
		
		System.out.println(command.toString());
		
		if (!PipelineExecutor.runCommandWithHTTP(command.toString(), "", "", "")) {
			throw new InvocationTargetException(new Exception("Failed creating hints"));
		}
	}
	
	/**
	 * Rnaseq PacBio
	 * @throws InvocationTargetException
	 */
	private void runModeRnaseqPacbio() throws InvocationTargetException {
		// Uses only the genome, the first reads file and the output folder; the species name and
		// the paired-end choice do not affect this flow.
		String pathRnaseqGenome = inputRnaseqGenome.getInputPath();
		String pathRnaseqReads = inputRnaseqReads1.getInputPath();
		String outputPath = outputComposite.getTextValue();
		StringBuilder command = new StringBuilder();
		// gmap_build
		command.append(Constants.PIPELINE_GMAP + "/bin/gmap_build");
		// -D puts the index directory in the output folder and -d names it index, and gmap below
		// uses the same pair to find it.
		command.append(" -D " + PipelineUtils.sanitizeFilePath(outputPath));
		command.append(" -d index");
		command.append(" " + PipelineUtils.sanitizeFilePath(pathRnaseqGenome));
		command.append(";\n");
		
		// gmap
		command.append(Constants.PIPELINE_GMAP + "/bin/gmap");
		// The long reads are aligned with gmap and its output is redirected to gmap.psl.
		command.append(" -D " + PipelineUtils.sanitizeFilePath(outputPath));
		command.append(" -d index");
		command.append(" " + PipelineUtils.sanitizeFilePath(pathRnaseqReads));
		command.append(" --min-intronlength=30");
		command.append(" --intronlength=500000");
		command.append(" --trimendexons=20");
		command.append(" -f 1");
		command.append(" -n 0");
		command.append(" > " + PipelineUtils.sanitizeFilePath(outputPath + "/gmap.psl"));
		command.append(";\n");
		
		// blat2hints
		command.append("cat");
		command.append(" " + PipelineUtils.sanitizeFilePath(outputPath + "/gmap.psl"));
		// The same two-key sort as the other PSL flows, then a filter keeps rows whose first field
		// is at least 100: a row starting with 150 passes, one starting with 80 is dropped.
		command.append(" | sort -n -k 16,16");
		command.append(" | sort -s -k 14,14");
		command.append(" | perl -ne '@f=split; print if ($f[0]>=100)'");
		command.append(" | perl");
		// blat2hints.pl reads the piped rows through --in=/dev/stdin and writes pacbio.hints.gff
		// with source PB.
		command.append(" " + Constants.PIPELINE_AUGUSTUS_EXE + "/scripts/blat2hints.pl");
		command.append(" --source=PB");
		command.append(" --nomult");
		command.append(" --ep_cutoff=20");
		command.append(" --in=/dev/stdin");
		command.append(" --out=" + PipelineUtils.sanitizeFilePath(outputPath + "/pacbio.hints.gff"));
		command.append(";\n");
		
		System.out.println(command.toString());
		
		if (!PipelineExecutor.runCommandWithHTTP(command.toString(), "", "", "")) {
			throw new InvocationTargetException(new Exception("Failed creating hints"));
		}
	}
	
	/**
	 * ESTs mode
	 * @throws InvocationTargetException
	 */
	private void runModeEsts() throws InvocationTargetException {
		// These locals keep RNA-Seq names but hold the ESTs sub-form's genome and ESTs paths.
		String pathRnaseqGenome = inputEstGenome.getInputPath();
		String pathRnaseqReads = inputEstReads.getInputPath();
		String outputPath = outputComposite.getTextValue();
		StringBuilder command = new StringBuilder();
		// blat
		command.append(ServerSettingsUtils.getBinPath() + "/blat");
		// BLAT aligns the ESTs to the genome into output.psl, which has no header lines because of
		// -noHead.
		command.append(" -noHead");
		command.append(" -minIdentity=92");
		command.append(" " + PipelineUtils.sanitizeFilePath(pathRnaseqGenome));
		command.append(" " + PipelineUtils.sanitizeFilePath(pathRnaseqReads));
		command.append(" " + PipelineUtils.sanitizeFilePath(outputPath + "/output.psl"));
		command.append(";\n");
		
		// pslCDnaFilter
		command.append(ServerSettingsUtils.getBinPath() + "/pslCDnaFilter");
		// pslCDnaFilter reads output.psl and writes the rows that pass its thresholds to
		// output.f.psl.
		command.append(" -minId=0.9");
		command.append(" -localNearBest=0.005");
		command.append(" -ignoreNs");
		command.append(" -bestOverlap");
		command.append(" " + PipelineUtils.sanitizeFilePath(outputPath + "/output.psl"));
		command.append(" " + PipelineUtils.sanitizeFilePath(outputPath + "/output.f.psl"));
		command.append(";\n");
		
		// sort
		command.append("cat");
		command.append(" " + PipelineUtils.sanitizeFilePath(outputPath + "/output.f.psl"));
		// Target-grouped, start-ordered sort, as in the other flows, so blat2hints.pl receives
		// output.fs.psl in that order.
		command.append(" | sort -n -k 16,16");
		command.append(" | sort -s -k 14,14");
		command.append(" > " + PipelineUtils.sanitizeFilePath(outputPath + "/output.fs.psl"));
		command.append(";\n");
		
		// blat2hints
		command.append("perl");
		command.append(" " + Constants.PIPELINE_AUGUSTUS_EXE + "/scripts/blat2hints.pl");
		// The final hints go to ests.hints.gff; unlike the RNA-Seq intron steps, this call does
		// not pass --intronsonly.
		command.append(" --in=" + PipelineUtils.sanitizeFilePath(outputPath + "/output.fs.psl"));
		command.append(" --out=" + PipelineUtils.sanitizeFilePath(outputPath) + "/ests.hints.gff");
		command.append(" --minintronlen=35");
		command.append(" --trunkSS");
		command.append(";\n");
		
		System.out.println(command.toString());
		
		// As in every builder, a false return from the executor becomes the "Failed creating
		// hints" exception handled by the RUN listener.
		if (!PipelineExecutor.runCommandWithHTTP(command.toString(), "", "", "")) {
			throw new InvocationTargetException(new Exception("Failed creating hints"));
		}
	}
}
