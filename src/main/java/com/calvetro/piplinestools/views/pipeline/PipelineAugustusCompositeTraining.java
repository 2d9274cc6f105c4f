/*
 * Builds an SWT form that trains Augustus parameters for a species and, on RUN, runs the
 * autoAugTrain.pl perl script with arguments taken from the form. The constructor places widgets
 * in a two-column GridLayout in creation order. run() first calls validate(), which checks the
 * required fields and the numeric fields in a fixed order. Only when all checks pass does
 * runTraining() build the command from the current widget values and hand it to PipelineExecutor.
 * An executor failure is wrapped in an InvocationTargetException, which the RUN listener turns
 * into a warning dialog.
 */
package com.calvetro.piplinestools.views.pipeline;

import com.calvetro.pipelinestools.utils.PipelineExecutor;
import com.calvetro.pipelinestools.utils.PipelineUtils;
import com.calvetro.preprocessing.views.PreprocessingInputSingleComposite;
import com.calvetro.preprocessing.views.PreprocessingOutputComposite;
import com.calvetro.utils.Constants;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class PipelineAugustusCompositeTraining extends Composite {
	private final String TITLE = "Augustus";
	private String[] arraySpecies = { "human", "fly", "arabidopsis", "brugia", "aedes", "tribolium", "schistosoma",
			"tetrahymena", "galdieria", "maize", "toxoplasma", "caenorhabditis", "aspergillus_fumigatus",
			"aspergillus_nidulans", "aspergillus_oryzae", "aspergillus_terreus", "botrytis_cinerea", "candida_albicans",
			"candida_guilliermondii", "candida_tropicalis", "chaetomium_globosum", "coccidioides_immitis", "coprinus",
			"coprinus_cinereus", "cryptococcus_neoformans_gattii", "cryptococcus_neoformans_neoformans_B",
			"cryptococcus_neoformans_neoformans_JEC21", "debaryomyces_hansenii", "encephalitozoon_cuniculi_GB",
			"eremothecium_gossypii", "fusarium_graminearum", "histoplasma_capsulatum", "kluyveromyces_lactis",
			"laccaria_bicolor", "lamprey", "leishmania_tarentolae", "lodderomyces_elongisporus", "magnaporthe_grisea",
			"neurospora_crassa", "phanerochaete_chrysosporium", "pichia_stipitis", "rhizopus_oryzae",
			"saccharomyces_cerevisiae_S288C", "saccharomyces_cerevisiae_rm11-1a_1", "schizosaccharomyces_pombe",
			"trichinella", "ustilago_maydis", "yarrowia_lipolytica", "nasonia", "tomato", "chlamydomonas", "amphimedon",
			"pneumocystis" };

	private Text textSpecies;
	private Button buttonUtr;
	/**
	 * Holds the flanking length as text; it defaults to "4000", and validate() rejects values
	 * above 10000.
	 */
	private Text textFlankingDna;
	/**
	 * Holds the optimization rounds as text; it defaults to "1", and the text is sent as typed
	 * once it parses as an int.
	 */
	private Text textOptRounds;
	private PreprocessingInputSingleComposite inputGenome;
	/**
	 * Required input, checked in validate() right after the genome.
	 */
	private PreprocessingInputSingleComposite inputTrainingSet;
	/**
	 * Optional inputs: each adds its flag only when its path is non-empty.
	 */
	private PreprocessingInputSingleComposite inputAlignments;
	private PreprocessingInputSingleComposite inputPrevPrediction;
	private PreprocessingOutputComposite outputComposite;

	/**
	 * As in any two-column GridLayout, each label must be created immediately before its control,
	 * or every later row shifts by one cell.
	 */
	public PipelineAugustusCompositeTraining(Composite parent, int style, int preferredWidth) {
		super(parent, style);

		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 20;
		layout.marginWidth = 20;
		setLayout(layout);
		int labelWidth = 130;

		Label labelTitle = new Label(this, SWT.NONE);
		labelTitle.setText("TRAINING");
		labelTitle.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1));

		Label labelDescription = new Label(this, SWT.NONE);
		labelDescription.setText("Train AUGUSTUS parameters for you individual species of intereste");
		labelDescription.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1));

		Label labelSpacer = new Label(this, SWT.NONE);
		labelSpacer.setText("");
		labelSpacer.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1));
		((GridData) labelSpacer.getLayoutData()).verticalIndent = 10;

		inputGenome = new PreprocessingInputSingleComposite(this, SWT.NONE, "Genome: ", labelWidth);
		inputGenome.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1));
		((GridData) inputGenome.getLayoutData()).widthHint = 550;

		inputTrainingSet = new PreprocessingInputSingleComposite(this, SWT.NONE, "Training set: ", labelWidth);
		inputTrainingSet.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1));
		((GridData) inputTrainingSet.getLayoutData()).widthHint = 550;

		Label labelSpecies = new Label(this, SWT.NONE);
		labelSpecies.setText("Species: ");
		GridData layoutData = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
		labelSpecies.setLayoutData(layoutData);
		textSpecies = new Text(this, SWT.BORDER | SWT.SINGLE);
		textSpecies.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		((GridData) textSpecies.getLayoutData()).widthHint = 400;

		// The "\n" in the label makes it render on two lines.
		inputAlignments = new PreprocessingInputSingleComposite(this, SWT.NONE, "Alignments file\n(.psl Optional): ",
				labelWidth);
		inputAlignments.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1));
		((GridData) inputAlignments.getLayoutData()).widthHint = 550;

		Label labelUtr = new Label(this, SWT.NONE);
		labelUtr.setText("Use UTR: ");
		layoutData = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
		labelUtr.setLayoutData(layoutData);
		buttonUtr = new Button(this, SWT.CHECK);
		buttonUtr.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		Label labelFlankingDna = new Label(this, SWT.NONE);
		labelFlankingDna.setText("Flanking DNA: ");
		layoutData = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
		labelFlankingDna.setLayoutData(layoutData);
		textFlankingDna = new Text(this, SWT.BORDER | SWT.SINGLE);
		textFlankingDna.setText("4000");
		textFlankingDna.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		((GridData) textFlankingDna.getLayoutData()).widthHint = 400;

		Label labelOptRounds = new Label(this, SWT.NONE);
		labelOptRounds.setText("Optimization rounds: ");
		layoutData = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
		labelOptRounds.setLayoutData(layoutData);
		textOptRounds = new Text(this, SWT.BORDER | SWT.SINGLE);
		textOptRounds.setText("1");
		textOptRounds.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		((GridData) textOptRounds.getLayoutData()).widthHint = 400;

		// Whatever file is chosen here is sent as the --aug argument.
		inputPrevPrediction = new PreprocessingInputSingleComposite(this, SWT.NONE, "GFF file: ", labelWidth);
		inputPrevPrediction.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1));
		((GridData) inputPrevPrediction.getLayoutData()).widthHint = 550;

		outputComposite = new PreprocessingOutputComposite(this, SWT.NONE, "Output directory: ", labelWidth);
		outputComposite.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1));
		((GridData) outputComposite.getLayoutData()).widthHint = 550;

		Label labelSpacerEnd = new Label(this, SWT.NONE);
		labelSpacerEnd.setText("");
		labelSpacerEnd.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1));
		((GridData) labelSpacerEnd.getLayoutData()).verticalIndent = 10;

		Button buttonRun = new Button(this, SWT.PUSH);
		buttonRun.setText("RUN");
		buttonRun.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 2, 1));
		buttonRun.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					run();
				} catch (InvocationTargetException exception) {
					exception.printStackTrace();
					MessageDialog.openWarning(getShell(), TITLE,
							"Error found: " + exception.getTargetException().getMessage());
				}
			}
		});

	}

	/**
	 * Worked example: "saccharomyces_cerevisiae_rm11-1a_1" becomes
	 * "saccharomyces_cerevisiae_rm11_1a_1", because the hyphen is replaced with an underscore and
	 * all other characters are already word characters.
	 */
	private String sanitizeSpeciesName(String speciesName) {
		speciesName = speciesName.replace(" ", "_");
		speciesName = speciesName.replace(".", "_");
		speciesName = speciesName.replace("/", "_");
		speciesName = speciesName.replace("-", "_");
		// the name goes into a shell command, so keep only word characters
		speciesName = speciesName.replaceAll("[^A-Za-z0-9_]", "_");
		speciesName = speciesName.replaceAll("^_", "");
		speciesName = speciesName.replaceAll("_$", "");
		return speciesName;
	}

	/**
	 * Order: genome, training set, species, output folder, flanking, rounds. The first failure
	 * shows one dialog and stops. Empty numeric fields are allowed and simply leave their flags
	 * out.
	 */
	private boolean validate() {

		if (inputGenome.getInputPath().isEmpty()) {
			MessageDialog.openWarning(getShell(), TITLE, "Invalid genome file");
			return false;
		}

		if (inputTrainingSet.getInputPath().isEmpty()) {
			MessageDialog.openWarning(getShell(), TITLE, "Invalid training set file");
			return false;
		}

		if (textSpecies.getText().isEmpty()) {
			MessageDialog.openWarning(getShell(), TITLE, "Invalid species");
			return false;
		}

		if (outputComposite.getTextValue().isEmpty()) {
			MessageDialog.openWarning(getShell(), TITLE, "Invalid output folder");
			return false;
		}

		// Only an upper bound is checked here, so "10000" passes and "10001" fails. Text that
		// Integer.parseInt rejects fails too, such as "4k", " 4000" with a space, or a number
		// beyond int range.
		if (!textFlankingDna.getText().isEmpty()) {
			try {
				int value = Integer.parseInt(textFlankingDna.getText());
				if (value > 10000) {
					MessageDialog.openWarning(getShell(), TITLE, "Invalid flanking value");
					return false;
				}
			} catch (Exception e) {
				MessageDialog.openWarning(getShell(), TITLE, "Invalid flanking value");
				return false;
			}
		}

		// the rounds value goes unquoted into the shell command
		if (!textOptRounds.getText().isEmpty()) {
			// The parsed value is discarded: only whether the text parses matters. For example,
			// "+3" parses, so it passes and is later sent exactly as "+3".
			try {
				Integer.parseInt(textOptRounds.getText());
			} catch (NumberFormatException e) {
				MessageDialog.openWarning(getShell(), TITLE, "Invalid optimization rounds");
				return false;
			}
		}

		return true;
	}

	private void run() throws InvocationTargetException {
		if (!validate()) {
			return;
		}
		runTraining();
	}

	/**
	 * This builds "perl <script> --genome=… --trainingseq=… --workingdir=… --species=…" followed
	 * by the optional flags, in the order they appear below.
	 */
	private void runTraining() throws InvocationTargetException {
		StringBuilder command = new StringBuilder();
		command.append("perl");
		// Unlike the paths, the script location is not passed through sanitizeFilePath.
		command.append(" " + Constants.PIPELINE_AUGUSTUS_SCRIPT_PATH + "/autoAugTrain.pl");
		command.append(" --genome=" + PipelineUtils.sanitizeFilePath(inputGenome.getInputPath()));
		command.append(" --trainingseq=" + PipelineUtils.sanitizeFilePath(inputTrainingSet.getInputPath()));
		command.append(" --workingdir=" + PipelineUtils.sanitizeFilePath(outputComposite.getTextValue()));
		command.append(" --species=" + sanitizeSpeciesName(textSpecies.getText()));

		if (!inputAlignments.getInputPath().isEmpty()) {
			command.append(" --estali=" + PipelineUtils.sanitizeFilePath(inputAlignments.getInputPath()));
		}

		if (buttonUtr.getSelection()) {
			command.append(" --utr");
		}

		// The raw text is appended rather than a parsed number, which is why validate() must
		// reject anything Integer.parseInt cannot read.
		if (!textFlankingDna.getText().isEmpty()) {
			command.append(" --flanking_DNA=" + textFlankingDna.getText());
		}

		if (!textOptRounds.getText().isEmpty()) {
			command.append(" --optrounds=" + textOptRounds.getText());
		}

		// Skipped when no file is chosen, so the flag never carries an empty value.
		if (!inputPrevPrediction.getInputPath().isEmpty()) {
			command.append(" --aug=" + PipelineUtils.sanitizeFilePath(inputPrevPrediction.getInputPath()));
		}

		// The semicolon and newline end the statement before the command is printed and executed.
		command.append(";\n");
		System.out.println(command.toString());

		// Only the executor's boolean result is used. On false, the listener shows the message
		// "Failed creating hints".
		if (!PipelineExecutor.runCommandWithHTTP(command.toString(), "", "", "")) {
			throw new InvocationTargetException(new Exception("Failed creating hints"));
		}
	}

}
