/*
 * Builds an SWT form that collects a scaffold file, global read-length and overlap values, one or
 * more read libraries and an output location, then submits a GapCloser run. The constructor and
 * the createGroup helpers create every input widget and store it in a field. The Save library
 * handler later reads those fields into a SoapDeNovoLibrary, adds it to the compositeLibs preview,
 * then clears the library inputs. The RUN handler calls validate, which leaves its reason in
 * errorMessage, and on success sends the shell text from createCommand to PipelineExecutor.
 * createCommand writes the global options and every saved library into a config file, then invokes
 * the GapCloser executable on it.
 */
package com.calvetro.gapFilling.views;

import com.calvetro.assembly.views.SoapDeNovoLibrary;
import com.calvetro.assembly.views.SoapDeNovoLibraryPreviewComposiste;
import com.calvetro.commons.model.DropManager;
import com.calvetro.pipelinestools.utils.PipelineExecutor;
import com.calvetro.pipelinestools.utils.PipelineUtils;
import com.calvetro.pipelinestools.utils.ProcessQueryComposite;
import com.calvetro.utils.Constants;
import com.calvetro.utils.PreferenceManager;

import java.util.Arrays;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Text;

public class GapCloserCompositeWithoutConfigFile extends Composite {

	/**
	 * Output folder, read-only to typing; createCommand uses it for the config script path, the -s
	 * argument and the -o prefix.
	 */
	private Text textOutput;
	private Text textPrefix;
	private List listInputFiles;
	private Button buttonTypeSample;
	private Button buttonTypeMate;
	private Text text_avg_ins;
	private Button button_rev_seq_yes;
	private Button button_rev_seq_no;
	private Combo text_asm_flags;
	private Text text_num_cutoff;
	private Text text_map_len;
	private Text text_max_rd_len;
	private Text text_rank;

	/**
	 * Holds every library saved through the Define library group; validate needs at least one, and
	 * createCommand emits each in list order.
	 */
	private SoapDeNovoLibraryPreviewComposiste compositeLibs;
	/**
	 * Pixel width hint shared by the controls in the Library options grid.
	 */
	private final int LIBRARY_CONTROL_WIDTH = 100;

	private Text text_scaffoldFile;
	private Text text_overlap;
	private final String TITLE = "GapCloser";
	/**
	 * Set to a message by a failing validate, reset to null at each call, and shown by the RUN
	 * handler's error dialog.
	 */
	private String errorMessage = null;

	/**
	 * Checks fields in a fixed order and stops at the first failure, so only one message is
	 * reported; with both the output folder empty and no libraries, the user sees only the
	 * output-folder message. Only emptiness is checked, not whether numeric fields hold numbers.
	 */
	private boolean validate() {
		errorMessage = null;

		if (textOutput.getText().isEmpty()) {
			errorMessage = "Output folder cannot be empty";
			return false;
		}

		if (compositeLibs.getListSoapLibraries().size() < 1) {
			errorMessage = "No libraries were defined";
			return false;
		}

		if (text_scaffoldFile.getText().isEmpty()) {
			errorMessage = "Scaffold file cannot be empty";
			return false;
		}

		if (text_max_rd_len.getText().isEmpty()) {
			errorMessage = "Max rd length cannot be empty";
			return false;
		}

		if (text_overlap.getText().isEmpty()) {
			errorMessage = "Overlap param cannot be empty";
			return false;
		}

		if (textPrefix.getText().isEmpty()) {
			errorMessage = "Prefix name for output file cannot be empty";
			return false;
		}

		return true;
	}
	private Text textLibraryFile;

	public GapCloserCompositeWithoutConfigFile(Composite parent, int style) {
		super(parent, style);

		// One column, so each group below is stacked vertically in creation order.
		final GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 20;
		layout.marginWidth = 40;
		setLayout(layout);

		Label labelIntro = new Label(this, SWT.WRAP);
		labelIntro
				.setText("The GapCloser is designed to close the gaps emerging during the scaffolding process by SOAPdenovo or other assembler, using the abundant pair relationships of short reads.\n"
						+ "GapCloser aims for large plant and animal genomes, although it also works well on bacteria and fungi genomes.");
		labelIntro.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));

		final Group groupGlobalLen = new Group(this, SWT.NONE);
		groupGlobalLen.setText("Global options:");
		groupGlobalLen.setLayout(new GridLayout(2, false));

		Label label = new Label(groupGlobalLen, SWT.NONE);
		label.setText("Input scaffold file:");

		// Read-only to typing; a DropManager is attached to it with host, user and password read
		// from PreferenceManager.
		text_scaffoldFile = new Text(groupGlobalLen, SWT.BORDER | SWT.SINGLE | SWT.READ_ONLY);
		text_scaffoldFile.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		new DropManager(text_scaffoldFile, 3, PreferenceManager.getInstance().get("ssh_host", ""), "21",
				PreferenceManager.getInstance().get("ssh_user", ""), PreferenceManager.getInstance().get("ssh_password", ""));

		Label labelMaxRdLen = new Label(groupGlobalLen, SWT.NONE);
		labelMaxRdLen.setText("Max rd length:");

		text_max_rd_len = new Text(groupGlobalLen, SWT.BORDER | SWT.SINGLE);

		Label labelOverlap = new Label(groupGlobalLen, SWT.NONE);
		labelOverlap.setText("Overlap param (<=31):");

		text_overlap = new Text(groupGlobalLen, SWT.BORDER | SWT.SINGLE);

		groupGlobalLen.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));

		// createGroupLibrary also creates the input-file list and every library option field, so
		// it must run before any library handler fires.
		Group groupLibrary = createGroupLibrary(this, SWT.NONE);
		groupLibrary.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));

		Group preview = new Group(this, SWT.NONE);
		preview.setLayout(new GridLayout(1, false));
		preview.setText("Preview libraries");

		// A ScrolledComposite does not size its content itself; the preview must be given an
		// explicit size here and again by refreshLibraryPreview after each library is added.
		ScrolledComposite sc = new ScrolledComposite(preview, SWT.H_SCROLL | SWT.V_SCROLL);
		// The preview composite is handed this form as its third argument.
		compositeLibs = new SoapDeNovoLibraryPreviewComposiste(sc, SWT.NONE, this);

		sc.setContent(compositeLibs);
		compositeLibs.setSize(compositeLibs.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		sc.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		preview.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		Group groupOutput = createGroupOutput(this, SWT.NONE);
		groupOutput.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));

		final Button buttonRun = new Button(this, SWT.PUSH);
		buttonRun.setText("RUN");
		buttonRun.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		buttonRun.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				if (!validate()) {
					MessageDialog.openError(getShell(), TITLE, errorMessage);
				} else {
					// Runs only after validate passed, so the output folder, scaffold, read
					// length, overlap, prefix and at least one library are all present; the run
					// script path is the sanitized output folder plus /run_gapcloser.
					PipelineExecutor.runCommandWithHTTP(createCommand(), "", "", PipelineUtils.sanitizeFilePath(textOutput.getText())
							+ "/run_gapcloser");

					MessageDialog.openInformation(getShell(), TITLE, "Oparation started");
				}
			}
		});

		// Added last, so it sits below the RUN button in the single-column layout.
		final ProcessQueryComposite pqComposite = new ProcessQueryComposite(this, SWT.NONE);
		pqComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));

	}

	/**
	 * Assigns textPrefix and textOutput, which validate and createCommand read later.
	 */
	private Group createGroupOutput(Composite parent, int style) {
		Group groupOutput = new Group(parent, style);
		groupOutput.setText("Output");
		groupOutput.setLayout(new GridLayout(2, false));

		Label label = new Label(groupOutput, SWT.NONE);
		label.setText("Prefix: ");
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		textPrefix = new Text(groupOutput, SWT.BORDER | SWT.SINGLE);
		textPrefix.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		label = new Label(groupOutput, SWT.NONE);
		label.setText("Output folder:");
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		textOutput = new Text(groupOutput, SWT.BORDER | SWT.SINGLE | SWT.READ_ONLY);
		textOutput.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		return groupOutput;
	}

	private Group createGroupLibraryInput(Composite parent, int style) {
		Group groupInput = new Group(parent, style);
		groupInput.setText("Input files");
		GridLayout layoutInput = new GridLayout(2, false);
		layoutInput.marginHeight = 10;
		layoutInput.marginWidth = 10;
		groupInput.setLayout(layoutInput);

		GridData layoutData = null;

		// SWT.MULTI lets several rows be selected, which the Select all and Delete selected
		// buttons rely on.
		listInputFiles = new org.eclipse.swt.widgets.List(groupInput,
				SWT.BORDER | SWT.MULTI | SWT.READ_ONLY);
		layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		layoutData.widthHint = 200;
		listInputFiles.setLayoutData(layoutData);
		// Uses the same PreferenceManager connection settings as the scaffold field, with 5
		// instead of 3 as the second argument.
		new DropManager(listInputFiles, 5, PreferenceManager.getInstance().get("ssh_host", ""), "21",
				PreferenceManager.getInstance().get("ssh_user", ""), PreferenceManager.getInstance().get("ssh_password", ""));

		final Composite compositeButtons = new Composite(groupInput, SWT.NONE);
		compositeButtons.setLayout(new RowLayout(SWT.VERTICAL));
		final Button buttonListInputSelectAll = new Button(compositeButtons, SWT.PUSH);
		buttonListInputSelectAll.setText("Select all");
		buttonListInputSelectAll.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				listInputFiles.selectAll();
			}
		});

		final Button buttonListInputSelectNone = new Button(compositeButtons, SWT.PUSH);
		buttonListInputSelectNone.setText("Select none");
		buttonListInputSelectNone.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				listInputFiles.deselectAll();
			}
		});

		final Button buttonListInputDeleteSelected = new Button(compositeButtons, SWT.PUSH);
		buttonListInputDeleteSelected.setText("Delete selected");
		buttonListInputDeleteSelected.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Removes every selected row at once by its index array.
				listInputFiles.remove(listInputFiles.getSelectionIndices());
			}
		});

		return groupInput;

	}

	/**
	 * Uses a FormLayout that stacks the library-type group, the input-file group, the options
	 * group and the Save button, each attached below the one before with a 10 or 20 pixel gap.
	 */
	private Group createGroupLibrary(Composite parent, int style) {
		Group groupInputFiles = new Group(parent, style);
		groupInputFiles.setText("Define library:");
		FormLayout layout = new FormLayout();
		layout.marginWidth = 20;
		layout.marginHeight = 10;
		groupInputFiles.setLayout(layout);
		FormData layoutData = new FormData();

		Group groupType = new Group(groupInputFiles, SWT.NONE);
		groupType.setText("Library type");
		FillLayout layoutGroupType = new FillLayout();
		layoutGroupType.marginHeight = 10;
		layoutGroupType.marginWidth = 10;
		groupType.setLayout(layoutGroupType);
		buttonTypeSample = new Button(groupType, SWT.RADIO);
		buttonTypeSample.setText("Sample library");
		buttonTypeMate = new Button(groupType, SWT.RADIO);
		buttonTypeMate.setText("Mate library");
		// Sample library is the default; the Save handler treats any state other than Sample
		// selected as a mate library.
		buttonTypeSample.setSelection(true);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(0, 0);
		layoutData.left = new FormAttachment(0, 0);
		groupType.setLayoutData(layoutData);

		Group groupInput = createGroupLibraryInput(groupInputFiles, SWT.NONE);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(groupType, 10);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.right = new FormAttachment(100, 0);
		groupInput.setLayoutData(layoutData);

		Group groupOptions = new Group(groupInputFiles, SWT.NONE);
		groupOptions.setText("Library options");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(groupInput, 10);
		// Aligns the options group's left edge with the input group, while the right edge
		// stretches to the parent.
		layoutData.left = new FormAttachment(groupInput, 0, SWT.LEFT);
		layoutData.right = new FormAttachment(100, 0);
		groupOptions.setLayoutData(layoutData);
		layout = new FormLayout();
		layout.marginWidth = 20;
		layout.marginHeight = 20;
		groupOptions.setLayout(layout);

		Composite compositeOptions = new Composite(groupOptions, SWT.NONE);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(0, 0);
		layoutData.left = new FormAttachment(0, 0);
		compositeOptions.setLayoutData(layoutData);
		compositeOptions.setLayout(new GridLayout(2, false));

		Label labelAvgIns = new Label(compositeOptions, SWT.NONE);
		labelAvgIns.setText("Average insert size:");
		text_avg_ins = new Text(compositeOptions, SWT.BORDER | SWT.SINGLE);
		text_avg_ins.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false));
		((GridData) text_avg_ins.getLayoutData()).widthHint = LIBRARY_CONTROL_WIDTH;

		Label labelRevSeq = new Label(compositeOptions, SWT.NONE);
		labelRevSeq.setText("Reverse sequence: ");

		Composite comp = new Composite(compositeOptions, SWT.NONE);
		comp.setLayout(new FillLayout());
		button_rev_seq_yes = new Button(comp, SWT.RADIO);
		button_rev_seq_yes.setText("Yes");
		button_rev_seq_no = new Button(comp, SWT.RADIO);
		button_rev_seq_no.setText("No");
		button_rev_seq_no.setSelection(true);
		comp.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false));
		((GridData) comp.getLayoutData()).widthHint = LIBRARY_CONTROL_WIDTH;

		Label labelAsmFlags = new Label(compositeOptions, SWT.NONE);
		labelAsmFlags.setText("Asm flags:");
		// Read-only, so its text is empty until an item is picked, and then holds the whole item
		// text, descriptive words included.
		text_asm_flags = new Combo(compositeOptions, SWT.BORDER | SWT.DROP_DOWN | SWT.READ_ONLY);
		text_asm_flags.setItems(new String[] { "1 (only contig assembly)", "2 (only scaffold assembly)", "3 (both contig and scaffold assembly)",
				"4 (only gap closure)" });
		text_asm_flags.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false));
		((GridData) text_asm_flags.getLayoutData()).widthHint = LIBRARY_CONTROL_WIDTH;

		Label labelNumCutoff = new Label(compositeOptions, SWT.NONE);
		labelNumCutoff.setText("Num cutoff:");
		text_num_cutoff = new Text(compositeOptions, SWT.BORDER | SWT.SINGLE);
		text_num_cutoff.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false));
		((GridData) text_num_cutoff.getLayoutData()).widthHint = LIBRARY_CONTROL_WIDTH;

		Label labelMapLen = new Label(compositeOptions, SWT.NONE);
		labelMapLen.setText("Map len:");
		text_map_len = new Text(compositeOptions, SWT.BORDER | SWT.SINGLE);
		text_map_len.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false));
		((GridData) text_map_len.getLayoutData()).widthHint = LIBRARY_CONTROL_WIDTH;

		Label labelRank = new Label(compositeOptions, SWT.NONE);
		labelRank.setText("Rank:");
		text_rank = new Text(compositeOptions, SWT.BORDER | SWT.SINGLE);
		text_rank.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false));
		((GridData) text_rank.getLayoutData()).widthHint = LIBRARY_CONTROL_WIDTH;

		Button buttonLibrarySave = new Button(groupInputFiles, SWT.PUSH);
		buttonLibrarySave.setText("Save library");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(groupOptions, 20);
		layoutData.left = new FormAttachment(groupOptions, 0, SWT.LEFT);
		buttonLibrarySave.setLayoutData(layoutData);

		buttonLibrarySave.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Builds a library only from fields that hold values; any empty field is skipped,
				// leaving that SoapDeNovoLibrary option untouched.
				SoapDeNovoLibrary library = null;

				// 1 = sample library, 2 = mate library
				if (buttonTypeSample.getSelection()) {
					library = new SoapDeNovoLibrary(1);
				} else {
					library = new SoapDeNovoLibrary(2);
				}
				String[] inputFiles = listInputFiles.getItems();
				// With an empty list setListFiles is not called at all.
				if (inputFiles.length > 0)
					library.setListFiles(Arrays.asList(inputFiles));

				if (!text_avg_ins.getText().isEmpty())
					library.setOptionAverageInsertSize(text_avg_ins.getText());

				// Only a Yes selection calls the setter; No leaves the reverse-sequence option
				// unset.
				if (button_rev_seq_yes.getSelection()) {
					library.setOptionReverseSequence(true);
				}

				// Passes the full item text, for example "4 (only gap closure)", not just the
				// leading digit.
				if (!text_asm_flags.getText().isEmpty())
					library.setOptionAsmFlags(text_asm_flags.getText());

				if (!text_num_cutoff.getText().isEmpty())
					library.setOptionNumCuttoff(text_num_cutoff.getText());

				if (!text_map_len.getText().isEmpty())
					library.setOptionMapLen(text_map_len.getText());

				if (!text_rank.getText().isEmpty())
					library.setOptionRank(text_rank.getText());

				// Add first, then clear the inputs, then resize the preview so the new entry
				// becomes visible in the ScrolledComposite.
				compositeLibs.addLibrary(library);

				resetLibraryInputs();

				refreshLibraryPreview();
			}
		});
		return groupInputFiles;
	}

	/**
	 * Public so code outside this form can resize the preview; it recomputes the preview's
	 * preferred size, which the ScrolledComposite needs after its contents change.
	 */
	public void refreshLibraryPreview() {
		compositeLibs.setSize(compositeLibs.computeSize(SWT.DEFAULT, SWT.DEFAULT));
	}

	/**
	 * Clears the file list and the text options and restores Reverse sequence to No; the library
	 * type and the asm flags selection keep their current values.
	 */
	private void resetLibraryInputs() {
		listInputFiles.removeAll();

		text_avg_ins.setText("");
		button_rev_seq_yes.setSelection(false);
		button_rev_seq_no.setSelection(true);
		text_num_cutoff.setText("");
		text_map_len.setText("");
		text_rank.setText("");
	}

	/**
	 * Emits config lines for global settings; with max read length 100 the result is "#maximal
	 * read length\nmax_rd_len=100\n", and with the field empty it is an empty string.
	 */
	private String buildGlobalOptionsCommand() {
		StringBuilder builder = new StringBuilder();
		if (!text_max_rd_len.getText().isEmpty()) {
			builder.append("#maximal read length\n");
			builder.append("max_rd_len=" + text_max_rd_len.getText() + "\n");
		}
		return builder.toString();
	}

	// Writes the library config to <output>/script, then runs GapCloser on it
	private String createCommand() {
		// builder holds the shell text; config holds the file contents, made of the global options
		// followed by each library's buildCommand output in list order.
		StringBuilder builder = new StringBuilder();
		StringBuilder config = new StringBuilder();
		config.append(buildGlobalOptionsCommand());
		for (SoapDeNovoLibrary lib : compositeLibs.getListSoapLibraries()) {
			config.append(lib.buildCommand());
		}
		// The whole config is single-quoted as one echo argument, so its newlines and any special
		// characters reach the file unchanged; the > redirection overwrites any earlier script.
		builder.append("echo " + shellQuote(config.toString()));
		builder.append(" > " + PipelineUtils.sanitizeFilePath(textOutput.getText()) + "/script" + "\n");
		// The second shell line runs the executable with -a scaffold, -s the config just written,
		// -l read length, -p overlap and -o output prefix; user-entered values are quoted, while
		// paths go through sanitizeFilePath.
		builder.append(Constants.PIPELINE_GAPCLOSER_EXE + " ");
		builder.append("-a " + PipelineUtils.sanitizeFilePath(text_scaffoldFile.getText()) + " ");
		builder.append("-s " + PipelineUtils.sanitizeFilePath(textOutput.getText()) + "/script" + " ");
		builder.append("-l " + shellQuote(text_max_rd_len.getText()) + " ");
		builder.append("-p " + shellQuote(text_overlap.getText()) + " ");
		// The folder and the quoted prefix are joined with a slash; folder /data/out and prefix
		// run1 give /data/out/'run1', which the shell reads as /data/out/run1.
		builder.append("-o " + PipelineUtils.sanitizeFilePath(textOutput.getText()) + "/" + shellQuote(textPrefix.getText()) + " ");

		return builder.toString();
	}

	/**
	 * Wraps the value in single quotes and replaces each embedded quote with '\'' (close, escaped
	 * quote, reopen); it's becomes 'it'\''s', and an empty value becomes ''.
	 */
	private static String shellQuote(String value) {
		return "'" + value.replace("'", "'\\''") + "'";
	}

}
