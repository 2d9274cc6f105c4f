/*
 * Builds an SWT panel that collects FASTQ input files, an output folder and format, and four
 * groups of trim, filter, summary and reformat options, then submits one shell command per input
 * file to run the tool at Constants.PIPELINE_PRINSEQ_PATH. The constructor stacks the help text,
 * input, output and option groups vertically with FormLayout, followed by a RUN button, a
 * ProcessQueryComposite and a citation label. Each option group is filled by its parseOptions
 * method, which must run before its PreprocessingOptionsScrolledComposite is created because that
 * composite is handed the filled list. Pressing RUN validates the input list and the output
 * folder. buildCommand then reads the widgets' current values inside a progress dialog, writes a
 * folder-creation step and the tool call for each file, and passes the script to PipelineExecutor.
 */
package com.calvetro.preprocessing.views.processing;

import com.calvetro.config.views.ConfigInputLoaderComposite;
import com.calvetro.pipelinestools.utils.PipelineExecutor;
import com.calvetro.pipelinestools.utils.PipelineUtils;
import com.calvetro.pipelinestools.utils.ProcessQueryComposite;
import com.calvetro.preprocessing.PreprocessingOption;
import com.calvetro.preprocessing.PreprocessingUtils;
import com.calvetro.preprocessing.views.PreprocessingInputComposite;
import com.calvetro.preprocessing.views.PreprocessingOptionsScrolledComposite;
import com.calvetro.preprocessing.views.PreprocessingOutputComposite;
import com.calvetro.utils.Constants;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Holds references to the widgets whose values are read only later, at run time: the output folder
 * text, the format combo, the input list and the four option composites.
 */
public class PrinseqLiteComposite extends Composite
{
	/**
	 * Text control owned by the PreprocessingOutputComposite and captured in createOutputGroup;
	 * its content is the base folder for every output path and every saved command file.
	 */
	private Text textOutput;
	/**
	 * Used as the title of every error and warning dialog in this class and as the task name shown
	 * by the progress monitor.
	 */
	private final String TITLE = "PRINSEQ";
	/**
	 * Shown at the top of the panel through PreprocessingUtils.createHelpGroup, together with
	 * LINK.
	 */
	private final String HELP = "PRINSEQ is a tool that generates summary statistics of sequence and quality data and that is used to filter, reformat and trim next-generation sequence data. It is particular designed for 454/Roche data, but can also be used for other types of sequence data.";
	private final String LINK = "Online docs: <a href=\"http://prinseq.sourceforge.net/manual.html\">http://prinseq.sourceforge.net/manual.html</a>";
	private ArrayList<PreprocessingOption> listPreprocessingOptions;
	/**
	 * Option lists for the four groups. Each list is created on first use by its parseOptions
	 * method and is later replaced in buildCommand by the list its scrolled composite reports.
	 */
	private ArrayList<PreprocessingOption> listPreprocessingOptionsTrim;
	private ArrayList<PreprocessingOption> listPreprocessingOptionsFilter;
	private ArrayList<PreprocessingOption> listPreprocessingOptionsSummary;
	private ArrayList<PreprocessingOption> listPreprocessingOptionsReformat;
	/**
	 * Scrolled composites that display the option lists and produce the option text appended to
	 * each command; buildCommand reads all four, in the order trim, filter, summary, reformat.
	 */
	private PreprocessingOptionsScrolledComposite compositeOptionsTrim;
	private PreprocessingOptionsScrolledComposite compositeOptionsFilter;
	private PreprocessingOptionsScrolledComposite compositeOptionsSummary;
	private PreprocessingOptionsScrolledComposite compositeOptionsReformat;
	/**
	 * Read-only combo whose selection index becomes the -out_format number.
	 */
	private Combo comboFormat;
	/**
	 * Order matters: buildCommand sends the selected index plus one as -out_format, so "FASTA"
	 * maps to 1 and "FASTQ, FASTA and QUAL" to 5; reordering or inserting entries changes the
	 * numbers sent to the tool.
	 */
	private final String[] OUTPUT_FORMATS = new String[] { "FASTA", "FASTA and QUAL", "FASTQ", "FASTQ and FASTA", "FASTQ, FASTA and QUAL" };

	private ConfigInputLoaderComposite configLoaderComposite;
	private ArrayList<String> listMatePairFiles;
	/**
	 * SWT List inside the PreprocessingInputComposite. Its items are the input file paths, which
	 * validateInput counts and buildCommand iterates in list order.
	 */
	private List listInputComposite;

	/**
	 * Standalone entry point that shows the panel in its own shell at a preferred width of 500
	 * pixels.
	 */
	public static void main(String[] args)
	{
		Display display = new Display();
		Shell shell = new Shell(display);
		PrinseqLiteComposite composite = new PrinseqLiteComposite(shell, SWT.NONE, 500);
		composite.pack();
		shell.pack();
		shell.open();

		// Standard SWT event loop: dispatch pending events and sleep when none are queued until
		// the shell is closed, after which the display is released.
		while (!shell.isDisposed())
		{
			if (!display.readAndDispatch())
				display.sleep();
		}
		display.dispose();
	}

	/**
	 * preferredWidth fixes the width of the help, input, output, options and citation sections.
	 * The RUN button and the query composite are sized by their own attachments instead.
	 */
	public PrinseqLiteComposite(Composite parent, int style, int preferredWidth)
	{
		super(parent, style);
		// FormLayout lets each section attach to the bottom of the previous one, so the sections
		// read top to bottom in the order they are created here.
		FormLayout layout = new FormLayout();
		layout.marginHeight = 10;
		layout.marginWidth = 20;
		this.setLayout(layout);

		// The help group built from HELP and LINK becomes the top anchor of the whole column.
		Composite helpGroup = PreprocessingUtils.createHelpGroup(this, HELP, LINK);
		FormData layoutData = new FormData();
		// Anchored to the top-left corner. Every later section is attached to its predecessor, so
		// moving this one shifts the whole column.
		layoutData.top = new FormAttachment(0, 0);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.width = preferredWidth;
		helpGroup.setLayoutData(layoutData);

		Group groupConfig = createInputGroup(this);
		layoutData = new FormData();
		// Places the input group 20 pixels below the help group; the output and options groups
		// follow with the same 20-pixel gap.
		layoutData.top = new FormAttachment(helpGroup, 20);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.width = preferredWidth;
		groupConfig.setLayoutData(layoutData);

		Group outputGroup = createOutputGroup(this);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(groupConfig, 20);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.width = preferredWidth;
		outputGroup.setLayoutData(layoutData);

		// Creating the options group also fills the four option lists, because each parse method
		// runs inside createOptionsGroupAll.
		Group optionsAll = createOptionsGroupAll(this, preferredWidth);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(outputGroup, 20);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.width = preferredWidth;
		optionsAll.setLayoutData(layoutData);

		Button buttonRun = new Button(this, SWT.PUSH);
		buttonRun.setText("RUN");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(optionsAll, 20);
		// A 50% left attachment puts the button's left edge at the horizontal middle of the panel,
		// rather than centering the button itself.
		layoutData.left = new FormAttachment(50, 0);
		buttonRun.setLayoutData(layoutData);

		// The button's only action is run(), which validates first and then builds and submits the
		// commands.
		buttonRun.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				run();
			}
		});

		// Spans the full panel width by attaching both its left and right edges, 40 pixels below
		// the RUN button.
		ProcessQueryComposite processQueryComposite = new ProcessQueryComposite(this, SWT.NONE);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(buttonRun, 40);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.right = new FormAttachment(100, 0);
		processQueryComposite.setLayoutData(layoutData);

		// SWT.WRAP together with the fixed width below makes the citation text wrap at
		// preferredWidth.
		Label labelCite = new Label(this, SWT.WRAP);
		labelCite
		.setText("Cite Prinseq: \n"
				+ "Schmieder R and Edwards R: Quality control and preprocessing of metagenomic datasets."
				+ " Bioinformatics 2011, 27:863-864. [PMID: 21278185]");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(processQueryComposite, 20);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.width = preferredWidth;
		labelCite.setLayoutData(layoutData);

	}

	/**
	 * Builds a one-column group with a drag-and-drop hint, an empty spacer label and the input
	 * file composite, then keeps that composite's List control for later validation and command
	 * building.
	 */
	private Group createInputGroup(Composite parent)
	{
		Group group = new Group(parent, SWT.NONE);
		group.setText("Input");
		GridLayout layout = new GridLayout(1, false);
		group.setLayout(layout);

		Label label = new Label(group, SWT.WRAP);
		label.setText("Drag and drop here input FASTQ files.");
		label.setLayoutData(new GridData(SWT.WRAP, SWT.CENTER, false, false));
		// A label with no text acts as a spacer; its verticalIndent of 10 adds room between the
		// hint and the file list.
		label = new Label(group, SWT.NONE);
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		((GridData) label.getLayoutData()).verticalIndent = 10;
		PreprocessingInputComposite inputFastaComposite = new PreprocessingInputComposite(group, SWT.NONE, "FASTQ:", 5, 160);
		inputFastaComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// Kept as a field because validateInput and buildCommand read the file paths from this
		// control, not from the composite.
		listInputComposite = inputFastaComposite.getListControl();

		return group;
	}

	/**
	 * Builds four titled subgroups in a single column, in the order trim, filter, summary,
	 * reformat. Each subgroup calls its parse method first and then hands the filled list to a new
	 * PreprocessingOptionsScrolledComposite.
	 */
	private Group createOptionsGroupAll(Composite parent, int preferredWidth)
	{
		Group composite = new Group(parent, SWT.NONE);
		composite.setText("Options");
		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		composite.setLayout(layout);

		//////////////////////////////////////////////////////
		// Trim options
		Group groupTrim = new Group(composite, SWT.NONE);
		layout = new GridLayout(1, false);
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		groupTrim.setLayout(layout);
		groupTrim.setText("Trim options");
		groupTrim.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// Must stay before the composite below is created; otherwise the field passed to it would
		// still be null.
		parseOptionsTrim();
		compositeOptionsTrim = new PreprocessingOptionsScrolledComposite(groupTrim, SWT.NONE, listPreprocessingOptionsTrim, preferredWidth);
		compositeOptionsTrim.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 1, 1));

		//////////////////////////////////////////////////////
		// Filter options
		Group groupFilter = new Group(composite, SWT.NONE);
		layout = new GridLayout(1, false);
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		groupFilter.setLayout(layout);
		groupFilter.setText("Filter options");
		groupFilter.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// Same ordering rule: the filter list has to be filled before compositeOptionsFilter
		// receives it.
		parseOptionsFilter();
		compositeOptionsFilter = new PreprocessingOptionsScrolledComposite(groupFilter, SWT.NONE, listPreprocessingOptionsFilter, preferredWidth);
		compositeOptionsFilter.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 1, 1));

		//////////////////////////////////////////////////////
		// Summary options
		Group groupSummary = new Group(composite, SWT.NONE);
		layout = new GridLayout(1, false);
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		groupSummary.setLayout(layout);
		groupSummary.setText("Summary options");
		groupSummary.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// Same ordering rule for the summary list and its composite.
		parseOptionsSummary();
		compositeOptionsSummary = new PreprocessingOptionsScrolledComposite(groupSummary, SWT.NONE, listPreprocessingOptionsSummary, preferredWidth);
		compositeOptionsSummary.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 1, 1));

		//////////////////////////////////////////////////////
		// Reformat options
		Group groupReformat = new Group(composite, SWT.NONE);
		layout = new GridLayout(1, false);
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		groupReformat.setLayout(layout);
		groupReformat.setText("Reformat options");
		groupReformat.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// Same ordering rule for the reformat list and its composite.
		parseOptionsReformat();
		compositeOptionsReformat = new PreprocessingOptionsScrolledComposite(groupReformat, SWT.NONE, listPreprocessingOptionsReformat, preferredWidth);
		compositeOptionsReformat.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 1, 1));

		return composite;
	}

	/**
	 * Two-column grid: the format label and combo share the first row, and the output folder
	 * composite spans both columns beneath them.
	 */
	private Group createOutputGroup(Composite parent)
	{
		Group composite = new Group(parent, SWT.NONE);
		composite.setText("Output");
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 10;
		layout.marginWidth = 20;
		composite.setLayout(layout);

		Label label = new Label(composite, SWT.NONE);
		label.setText("Output format: ");
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		((GridData) label.getLayoutData()).widthHint = 160;
		// READ_ONLY limits the value to one of OUTPUT_FORMATS, so the selection index always maps
		// to a listed format.
		comboFormat = new Combo(composite, SWT.SINGLE | SWT.BORDER | SWT.READ_ONLY);
		comboFormat.setItems(OUTPUT_FORMATS);
		// Index 2 is "FASTQ", so if the user changes nothing the command receives -out_format 3.
		comboFormat.select(2);
		comboFormat.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		PreprocessingOutputComposite poc = new PreprocessingOutputComposite(composite, SWT.NONE,
				"Output folder: ");
		poc.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 2, 1));
		// Kept as a field so validateOutput and buildCommand can read the folder path typed or
		// chosen by the user.
		textOutput = poc.getTextControl();

		return composite;
	}

	/**
	 * Returns without opening the progress dialog when validation fails, because each validate
	 * step has already shown its own error dialog.
	 */
	private void run()
	{
		if (!validate())
			return;

		// A cancel from the dialog ends in InterruptedException, which the empty handler below
		// absorbs, so cancelling closes the dialog without any message.
		try
		{
			// fork=false runs buildCommand on the UI thread, which lets it read the widgets and
			// open dialogs directly. cancelable=true enables the Cancel button that buildCommand
			// checks after each file.
			new ProgressMonitorDialog(this.getShell()).run(false, true, new IRunnableWithProgress()
			{
				@Override
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
				{
					buildCommand(monitor);
				}
			});

		}
		catch (InvocationTargetException e)
		{
			// Errors thrown inside the runnable arrive wrapped in InvocationTargetException; their
			// message is shown in an error dialog and the stack trace is printed.
			MessageDialog.openError(getShell(), TITLE, "Error: " + e.getMessage());
			e.printStackTrace();
		}
		catch (InterruptedException e)
		{
		}
	}

	/**
	 * Checks the inputs before the output folder and stops at the first failure, so the user sees
	 * at most one error dialog per click.
	 */
	private boolean validate()
	{
		if (!validateInput())
			return false;

		if (!validateOutput())
			return false;

		return true;
	}

	private boolean validateInput()
	{
		// Only checks that at least one file was added; the paths themselves are not inspected
		// here.
		if (listInputComposite.getItemCount() == 0)
		{
			MessageDialog.openError(getShell(), TITLE, "Error: invalid input files provided");
			return false;
		}
		return true;
	}

	private boolean validateOutput()
	{
		// Delegates the folder check and its error dialog to PreprocessingUtils, passing the shell
		// and TITLE for the message.
		return PreprocessingUtils.validateOutputFolder(textOutput.getText(), this.getShell(), TITLE);
	}

	/**
	 * Appends the thirteen trim options to the trim list, creating the list on first use. The list
	 * is not cleared first, so a second call would append every option again.
	 */
	private void parseOptionsTrim()
	{
		if (listPreprocessingOptionsTrim == null)
			listPreprocessingOptionsTrim = new ArrayList<PreprocessingOption>();

		try
		{
			// Each option is built from its flag, its help text, a type code checked by
			// PreprocessingOption, and a pipe-separated list of allowed values that is empty where
			// no fixed choices are given.
			listPreprocessingOptionsTrim.add(new PreprocessingOption("-trim_to_len", "Trim all sequence from the 3\'-end to result in sequence with this length", 0, ""));

			listPreprocessingOptionsTrim.add(new PreprocessingOption("-trim_left", "Trim sequence at the 5\'-end by trim_left positions", 0, ""));

			listPreprocessingOptionsTrim.add(new PreprocessingOption("-trim_right", "Trim sequence at the 3\'-end by trim_right positions", 0, ""));

			listPreprocessingOptionsTrim.add(new PreprocessingOption("-trim_tail_left", "Trim poly-A/T tail with a minimum length of trim_tail_left at the 5\'-end", 0, ""));

			listPreprocessingOptionsTrim.add(new PreprocessingOption("-trim_tail_right", "Trim poly-A/T tail with a minimum length of trim_tail_right at the 3\'-end", 0, ""));

			listPreprocessingOptionsTrim.add(new PreprocessingOption("-trim_ns_left", "Trim poly-N tail with a minimum length of trim_ns_left at the 5\'-end", 0, ""));

			listPreprocessingOptionsTrim.add(new PreprocessingOption("-trim_ns_right", "Trim poly-N tail with a minimum length of trim_ns_right at the 3\'-end", 0, ""));

			listPreprocessingOptionsTrim.add(new PreprocessingOption("-trim_qual_left", "Trim sequence by quality score from the 5\'-end with this threshold score", 0, ""));

			listPreprocessingOptionsTrim.add(new PreprocessingOption("-trim_qual_right", "Trim sequence by quality score from the 3\'-end with this threshold score", 0, ""));

			// Options with type code 4 carry their allowed values separated by '|': here min,
			// mean, max and sum, and lt, gt and et for the rule below.
			listPreprocessingOptionsTrim.add(new PreprocessingOption("-trim_qual_type",
					"Type of quality score calculation to use (default min): \"min\", \"mean\", \"max\", \"sum\"",
					4, "min|mean|max|sum"));

			listPreprocessingOptionsTrim.add(new PreprocessingOption("-trim_qual_rule",
					"Rule to use to compare quality score to calculated value (default lt): \"lt\", \"gt\", \"et\"",
					4, "lt|gt|et"));

			listPreprocessingOptionsTrim.add(new PreprocessingOption("-trim_qual_window",
					"The sliding window size used to calculate quality score by type. To stop at the first base that fails the rule defined, use a window size of 1",
					0, ""));

			listPreprocessingOptionsTrim.add(new PreprocessingOption("-trim_qual_step",
					"Step size used to move the sliding window. To move the window over all quality scores without missing any, the step size should be less or equal to the window size",
					0, ""));
		}
		catch (PreprocessingOption.PreprocessingOptionInvalidTypeException e)
		{
			// A rejected type code aborts the remaining adds in this method, so options after the
			// failing one are left out of the group; the user only sees a warning and the panel is
			// still built.
			MessageDialog.openWarning(this.getShell(), TITLE, "Error parsing option: " + e.getMessage());
		}
	}

	/**
	 * Appends the seventeen filter options to the filter list, creating the list on first use and
	 * appending to any existing contents.
	 */
	private void parseOptionsFilter()
	{
		if (listPreprocessingOptionsFilter == null)
			listPreprocessingOptionsFilter = new ArrayList<PreprocessingOption>();

		try
		{
			listPreprocessingOptionsFilter.add(new PreprocessingOption("-min_len", "Filter sequence shorter than min_len", 0, ""));

			listPreprocessingOptionsFilter.add(new PreprocessingOption("-max_len", "Filter sequence longer than max_len ", 0, ""));

			// The value is entered as one string holding comma-separated ranges without spaces,
			// such as 50-100,250-300.
			listPreprocessingOptionsFilter.add(new PreprocessingOption("-range_len",
					"Filter sequence by length range. Multiple range values should be separated by comma without spaces. Examples: 50-100,250-300",
					1, ""));

			listPreprocessingOptionsFilter.add(new PreprocessingOption("-min_gc", "Filter sequence with GC content above max_gc", 0, ""));

			listPreprocessingOptionsFilter.add(new PreprocessingOption("-max_gc", "Filter sequence with GC content above max_gc", 0, ""));

			listPreprocessingOptionsFilter.add(new PreprocessingOption("-range_gc", "Filter sequence by GC content range ", 1, ""));

			listPreprocessingOptionsFilter.add(new PreprocessingOption("-min_qual_score", "Filter sequence with at least one quality score below min_qual_score", 0, ""));

			listPreprocessingOptionsFilter.add(new PreprocessingOption("-max_qual_score", "Filter sequence with at least one quality score above max_qual_score", 0, ""));

			listPreprocessingOptionsFilter.add(new PreprocessingOption("-min_qual_mean", "Filter sequence with quality score mean below min_qual_mean", 0, ""));

			listPreprocessingOptionsFilter.add(new PreprocessingOption("-max_qual_mean", "Filter sequence with quality score mean above max_qual_mean", 0, ""));

			listPreprocessingOptionsFilter.add(new PreprocessingOption("-ns_max_p", "Filter sequence with more than ns_max_p percentage of Ns", 0, ""));

			listPreprocessingOptionsFilter.add(new PreprocessingOption("-ns_max_n", "Filter sequence with more than ns_max_n Ns", 0, ""));

			listPreprocessingOptionsFilter.add(new PreprocessingOption("-noniupac", "Filter sequence with characters other than A, C, G, T or N", 2, ""));

			listPreprocessingOptionsFilter.add(new PreprocessingOption("-seq_num", "Only keep the first seq_num number of sequences (that pass all other filters)", 0, ""));

			// The value is a string of digits such as 124, which selects duplicate types 1, 2 and
			// 4 in any order.
			listPreprocessingOptionsFilter
					.add(new PreprocessingOption(
							"-derep",
							"Filter duplicates. Type of duplicates to filter. Example: 124 to use type 1, 2 and 4. The order does not matter. Option 2 and 3 will set 1 and option 5 will set 4 as these are subsets of the other option. 1 (exact duplicate), 2 (5\'duplicate), 3 (3\'duplicae), 4 (reverse complement exact duplicate), 5 (reverse complement 5\'/3\' duplicate)",
							1, ""));

			// Restricted to the two choices dust and entropy through the pipe-separated value
			// list.
			listPreprocessingOptionsFilter.add(new PreprocessingOption("-lc_method", "Method to filter low complexity sequences \"dust\",\"entropy\"", 4, "dust|entropy"));

			// Per its help text, the threshold is an integer from 0 to 100, used as a maximum
			// score by dust and as a minimum value by entropy.
			listPreprocessingOptionsFilter
					.add(new PreprocessingOption(
							"-lc_threshold",
							"The threshold value used to filter sequences by sequence complexity. The dust method uses this as maximum allowed score and the entropy method as minimum allowed value. Integer [0..100]",
							0, ""));
		}
		catch (PreprocessingOption.PreprocessingOptionInvalidTypeException e)
		{
			// Same handling as in the trim group: the remaining filter options are skipped and a
			// warning is shown.
			MessageDialog.openWarning(this.getShell(), TITLE, "Error parsing option: " + e.getMessage());
		}
	}

	/**
	 * Appends the seven summary options, all with type code 2 and no allowed-value list, creating
	 * the list on first use.
	 */
	private void parseOptionsSummary()
	{
		if (listPreprocessingOptionsSummary == null)
			listPreprocessingOptionsSummary = new ArrayList<PreprocessingOption>();

		try
		{
			listPreprocessingOptionsSummary.add(new PreprocessingOption("-stats_info", "Outputs basic information such as number of reads (reads) and total bases (bases)", 2, ""));

			listPreprocessingOptionsSummary
					.add(new PreprocessingOption("-stats_len",
							"Outputs minimum (min), maximum (max), range (range), mean (mean), standard deviation (stddev), mode (mode) and mode value (modeval), and median (median) for read length",
							2, ""));

			listPreprocessingOptionsSummary
					.add(new PreprocessingOption("-stats_dinuc", "Outputs the dinucleotide odds ratio for AA/TT (aatt), AC/GT (acgt), AG/CT (agct), AT (at), CA/TG (catg), CC/GG (ccgg), CG (cg), GA/TC (gatc), GC (gc) and TA (ta)",
							2, ""));

			listPreprocessingOptionsSummary
					.add(new PreprocessingOption("-stats_tag",
							"Outputs the probability of a tag sequence at the 5\'- end (prob5) and 3\'-end (prob3) in percentage. Provides the number of predefined MIDs (midnum) and the MID sequences (midseq, separated by comma, only provided if midnum > 0) that occur in more than 34/100 (approx. 3%) of the reads",
							2, ""));

			listPreprocessingOptionsSummary
					.add(new PreprocessingOption("-stats_dupl",
							"Outputs the number of exact duplicates (exact), 5\' duplicates (5), 3\' duplicates (3), exact duplicates with reverse complements (exactrevcom) and 5\'/3\' duplicates with reverse complements (revcomp), and total number of duplicates (total). The maximum number of duplicates is given under the value namewith an additional \"maxd\" (e.g. exactmaxd or 5maxd)",
							2, ""));

			listPreprocessingOptionsSummary
					.add(new PreprocessingOption("-stats_ns",
							"Outputs the number of reads with ambiguous base N (seqswithn), the maximum number of Ns per read (maxn) and the maximum percentage of Ns per read (maxp). The maxn and maxp value are not necessary from the same sequence",
							2, ""));

			listPreprocessingOptionsSummary
					.add(new PreprocessingOption("-stats_all", "Outputs all available summary statistics ",
							2, ""));
		}
		catch (PreprocessingOption.PreprocessingOptionInvalidTypeException e)
		{
			// Same handling as in the other groups: any options after a rejected one are not
			// added.
			MessageDialog.openWarning(this.getShell(), TITLE, "Error parsing option: " + e.getMessage());
		}
	}

	/**
	 * Appends the four reformat options, creating the list on first use.
	 */
	private void parseOptionsReformat()
	{
		if (listPreprocessingOptionsReformat == null)
			listPreprocessingOptionsReformat = new ArrayList<PreprocessingOption>();

		try
		{
			// Case is limited to upper or lower, and the conversion option below to dna or rna.
			listPreprocessingOptionsReformat.add(new PreprocessingOption("-seq_case", "Changes sequence character case to \"upper\" or \"lower\" case", 4, "upper|lower"));

			listPreprocessingOptionsReformat.add(new PreprocessingOption("-dna_rna", "Convert sequence between DNA and RNA: \"dna\", \"rna\"", 4, "dna|rna"));

			// Per its help text, it only matters when the chosen output format includes FASTA.
			listPreprocessingOptionsReformat.add(new PreprocessingOption("-line_width", "Sequence characters per line. This option only applies to FASTA output files", 0, ""));

			listPreprocessingOptionsReformat.add(new PreprocessingOption("-seq_id", "Rename the sequence identifier", 1, ""));
		}
		catch (PreprocessingOption.PreprocessingOptionInvalidTypeException e)
		{
			MessageDialog.openWarning(this.getShell(), TITLE, "Error parsing option: " + e.getMessage());
		}
	}

	private void parseOptions()
	{
		if (listPreprocessingOptions == null)
			listPreprocessingOptions = new ArrayList<PreprocessingOption>();

		try
		{
			listPreprocessingOptions.add(new PreprocessingOption("-min_len", "Filter sequence shorter than min_len", 0, ""));

			listPreprocessingOptions.add(new PreprocessingOption("-max_len", "Filter sequence longer than max_len ", 0, ""));

			listPreprocessingOptions.add(new PreprocessingOption("-range_len",
					"Filter sequence by length range. Multiple range values should be separated by comma without spaces. Examples: 50-100,250-300",
					1, ""));

			listPreprocessingOptions.add(new PreprocessingOption("-min_gc", "Filter sequence with GC content above max_gc", 0, ""));

			listPreprocessingOptions.add(new PreprocessingOption("-max_gc", "Filter sequence with GC content above max_gc", 0, ""));

			listPreprocessingOptions.add(new PreprocessingOption("-range_gc", "Filter sequence by GC content range ", 1, ""));

			listPreprocessingOptions.add(new PreprocessingOption("-min_qual_score", "Filter sequence with at least one quality score below min_qual_score", 0, ""));

			listPreprocessingOptions.add(new PreprocessingOption("-max_qual_score", "Filter sequence with at least one quality score above max_qual_score", 0, ""));

			listPreprocessingOptions.add(new PreprocessingOption("-min_qual_mean", "Filter sequence with quality score mean below min_qual_mean", 0, ""));

			listPreprocessingOptions.add(new PreprocessingOption("-max_qual_mean", "Filter sequence with quality score mean above max_qual_mean", 0, ""));

			listPreprocessingOptions.add(new PreprocessingOption("-ns_max_p", "Filter sequence with more than ns_max_p percentage of Ns", 0, ""));

			listPreprocessingOptions.add(new PreprocessingOption("-ns_max_n", "Filter sequence with more than ns_max_n Ns", 0, ""));

			listPreprocessingOptions.add(new PreprocessingOption("-noniupac", "Filter sequence with characters other than A, C, G, T or N", 2, ""));

			listPreprocessingOptions.add(new PreprocessingOption("-seq_num", "Only keep the first seq_num number of sequences (that pass all other filters)", 0, ""));

			listPreprocessingOptions
					.add(new PreprocessingOption(
							"-derep",
							"Filter duplicates. Type of duplicates to filter. Example: 124 to use type 1, 2 and 4. The order does not matter. Option 2 and 3 will set 1 and option 5 will set 4 as these are subsets of the other option. 1 (exact duplicate), 2 (5\'duplicate), 3 (3\'duplicae), 4 (reverse complement exact duplicate), 5 (reverse complement 5\'/3\' duplicate)",
							1, ""));

			listPreprocessingOptions.add(new PreprocessingOption("-lc_method", "Method to filter low complexity sequences \"dust\",\"entropy\"", 4, "dust|entropy"));

			listPreprocessingOptions
					.add(new PreprocessingOption(
							"-lc_threshold",
							"The threshold value used to filter sequences by sequence complexity. The dust method uses this as maximum allowed score and the entropy method as minimum allowed value. Integer [0..100]",
							0, ""));

			listPreprocessingOptions.add(new PreprocessingOption("-trim_to_len", "Trim all sequence from the 3\'-end to result in sequence with this length", 0, ""));

			listPreprocessingOptions.add(new PreprocessingOption("-trim_left", "Trim sequence at the 5\'-end by trim_left positions", 0, ""));

			listPreprocessingOptions.add(new PreprocessingOption("-trim_right", "Trim sequence at the 3\'-end by trim_right positions", 0, ""));

			listPreprocessingOptions.add(new PreprocessingOption("-trim_tail_left", "Trim poly-A/T tail with a minimum length of trim_tail_left at the 5\'-end", 0, ""));

			listPreprocessingOptions.add(new PreprocessingOption("-trim_tail_right", "Trim poly-A/T tail with a minimum length of trim_tail_right at the 3\'-end", 0, ""));

			listPreprocessingOptions.add(new PreprocessingOption("-trim_ns_left", "Trim poly-N tail with a minimum length of trim_ns_left at the 5\'-end", 0, ""));

			listPreprocessingOptions.add(new PreprocessingOption("-trim_ns_right", "Trim poly-N tail with a minimum length of trim_ns_right at the 3\'-end", 0, ""));

			listPreprocessingOptions.add(new PreprocessingOption("-trim_qual_left", "Trim sequence by quality score from the 5\'-end with this threshold score", 0, ""));

			listPreprocessingOptions.add(new PreprocessingOption("-trim_qual_right", "Trim sequence by quality score from the 3\'-end with this threshold score", 0, ""));

			listPreprocessingOptions.add(new PreprocessingOption("-trim_qual_type",
					"Type of quality score calculation to use (default min): \"min\", \"mean\", \"max\", \"sum\"",
					4, "min|mean|max|sum"));

			listPreprocessingOptions.add(new PreprocessingOption("-trim_qual_rule",
					"Rule to use to compare quality score to calculated value (default lt): \"lt\", \"gt\", \"et\"",
					4, "lt|gt|et"));

			listPreprocessingOptions.add(new PreprocessingOption("-trim_qual_window",
					"The sliding window size used to calculate quality score by type. To stop at the first base that fails the rule defined, use a window size of 1",
					0, ""));

			listPreprocessingOptions.add(new PreprocessingOption("-trim_qual_step",
					"Step size used to move the sliding window. To move the window over all quality scores without missing any, the step size should be less or equal to the window size",
					0, ""));

			listPreprocessingOptions.add(new PreprocessingOption("-seq_case", "Changes sequence character case to \"upper\" or \"lower\" case", 4, "upper|lower"));

			listPreprocessingOptions.add(new PreprocessingOption("-dna_rna", "Convert sequence between DNA and RNA: \"dna\", \"rna\"", 4, "dna|rna"));

			listPreprocessingOptions.add(new PreprocessingOption("-line_width", "Sequence characters per line. This option only applies to FASTA output files", 0, ""));

			listPreprocessingOptions.add(new PreprocessingOption("-seq_id", "Rename the sequence identifier", 1, ""));

			listPreprocessingOptions.add(new PreprocessingOption("-stats_info", "Outputs basic information such as number of reads (reads) and total bases (bases)", 2, ""));

			listPreprocessingOptions
					.add(new PreprocessingOption("-stats_len",
							"Outputs minimum (min), maximum (max), range (range), mean (mean), standard deviation (stddev), mode (mode) and mode value (modeval), and median (median) for read length",
							2, ""));

			listPreprocessingOptions.add(new PreprocessingOption("-stats_dinuc", "Outputs the dinucleotide odds ratio for AA/TT (aatt), AC/GT (acgt), AG/CT (agct), AT (at), CA/TG (catg), CC/GG (ccgg), CG (cg), GA/TC (gatc), GC (gc) and TA (ta)",
							2, ""));

			listPreprocessingOptions
					.add(new PreprocessingOption("-stats_tag",
							"Outputs the probability of a tag sequence at the 5\'- end (prob5) and 3\'-end (prob3) in percentage. Provides the number of predefined MIDs (midnum) and the MID sequences (midseq, separated by comma, only provided if midnum > 0) that occur in more than 34/100 (approx. 3%) of the reads",
							2, ""));

			listPreprocessingOptions
					.add(new PreprocessingOption("-stats_dupl",
							"Outputs the number of exact duplicates (exact), 5\' duplicates (5), 3\' duplicates (3), exact duplicates with reverse complements (exactrevcom) and 5\'/3\' duplicates with reverse complements (revcomp), and total number of duplicates (total). The maximum number of duplicates is given under the value namewith an additional \"maxd\" (e.g. exactmaxd or 5maxd)",
							2, ""));

			listPreprocessingOptions
					.add(new PreprocessingOption("-stats_ns",
							"Outputs the number of reads with ambiguous base N (seqswithn), the maximum number of Ns per read (maxn) and the maximum percentage of Ns per read (maxp). The maxn and maxp value are not necessary from the same sequence",
							2, ""));

			listPreprocessingOptions.add(new PreprocessingOption("-stats_all", "Outputs all available summary statistics ", 2, ""));

			listPreprocessingOptions.add(new PreprocessingOption("-derep_min", "Specify the number of allowed duplicates.", 0, ""));

			listPreprocessingOptions.add(new PreprocessingOption("-custom_params", "Specify additional filters.", 1, ""));
		}
		catch (PreprocessingOption.PreprocessingOptionInvalidTypeException e)
		{
			MessageDialog.openWarning(this.getShell(), TITLE, "Error parsing option: " + e.getMessage());
		}
	}

	/**
	 * For each input path in list order, builds a shell script that creates the per-file output
	 * folder and runs the tool with the current options, submits it through PipelineExecutor and
	 * advances the progress monitor by one. Throws InterruptedException when the user cancels,
	 * which run() absorbs.
	 */
	private void buildCommand(IProgressMonitor monitor) throws InterruptedException
	{
		// Read once before the loop; every output path and every command file is built from this
		// folder.
		String outputBase = textOutput.getText();
		// Total work equals the number of input files, matched by one worked(1) call per loop
		// pass.
		monitor.beginTask(TITLE, listInputComposite.getItemCount());

		listMatePairFiles = new ArrayList<String>();

		// Numbers the saved command files from 1, so the second input file writes
		// .prinseq_command_2 under the output folder.
		int counter = 1;
		for (String inputFile : listInputComposite.getItems())
		{
			monitor.subTask("Submitting file: " + FilenameUtils.getName(inputFile));
			FilenameUtils.getName(inputFile);
			// For an input of /reads/s1.fastq the base name is s1, which gives the per-file folder
			// <output>/s1.
			String basename = FilenameUtils.getBaseName(inputFile);
			// Computed the same way as basename, so the -out_good and -out_bad paths below land in
			// the folder the script creates.
			String fastaBase = FilenameUtils.getBaseName(inputFile);

			/**
			 * CREATE OUTPUT FOLDERS
			 */

			StringBuilder command = new StringBuilder();

			// A shell test so mkdir runs only when the per-file folder is missing. Each path is
			// passed through PipelineUtils.sanitizeFilePath before it is placed in the script.
			command.append("if [ ! -d " + PipelineUtils.sanitizeFilePath(outputBase + "/" + basename) + " ]; then");
			command.append("\n");
			command.append("	mkdir " + PipelineUtils.sanitizeFilePath(outputBase + "/" + basename) + "");
			command.append("\n");
			command.append("fi");
			command.append("\n");

			// The tool call starts on its own line after the folder step, and each option block is
			// appended after a single space.
			command.append(Constants.PIPELINE_PRINSEQ_PATH);
			
			// The option list and the defined-options text are read at submit time, so any edits
			// made in the option panels are picked up for every file.
			listPreprocessingOptionsTrim = (ArrayList<PreprocessingOption>)compositeOptionsTrim.getListOptions();
			String parsedOptionsTrim = compositeOptionsTrim.getDefinedOptions();
			command.append(" " + parsedOptionsTrim);
			
			listPreprocessingOptionsFilter = (ArrayList<PreprocessingOption>)compositeOptionsFilter.getListOptions();
			String parsedOptionsFilter = compositeOptionsFilter.getDefinedOptions();
			command.append(" " + parsedOptionsFilter);

			listPreprocessingOptionsSummary = (ArrayList<PreprocessingOption>)compositeOptionsSummary.getListOptions();
			String parsedOptionsSummary = compositeOptionsSummary.getDefinedOptions();
			command.append(" " + parsedOptionsSummary);
			
			listPreprocessingOptionsReformat = (ArrayList<PreprocessingOption>)compositeOptionsReformat.getListOptions();
			String parsedOptionsReformat = compositeOptionsReformat.getDefinedOptions();
			command.append(" " + parsedOptionsReformat);
			
			// The sanitized input path is passed with -fastq.
			command.append(" -fastq " + PipelineUtils.sanitizeFilePath(inputFile));
			// Selection index plus one: the default "FASTQ" at index 2 becomes -out_format 3, and
			// "FASTA" at index 0 becomes 1.
			command.append(" -out_format " + String.valueOf(comboFormat.getSelectionIndex() + 1));
			// With output /data/out and input s1.fastq this gives /data/out/s1/s1_good, and
			// -out_bad gives /data/out/s1/s1_bad.
			command.append(" -out_good " + PipelineUtils.sanitizeFilePath(outputBase + "/" + fastaBase + "/" + fastaBase + "_good"));
			command.append(" -out_bad " + PipelineUtils.sanitizeFilePath(outputBase + "/" + fastaBase + "/" + fastaBase + "_bad"));
			command.append("\n");

			// The script goes to PipelineExecutor with two empty strings and a command file path
			// such as <output>/.prinseq_command_1. A false return only shows a warning, and the
			// loop moves on to the next file.
			if (!PipelineExecutor.runCommandWithHTTP(command.toString(), "", "", PipelineUtils.sanitizeFilePath(outputBase) + "/.prinseq_command" + "_" + String.valueOf(counter++)))
				MessageDialog.openWarning(this.getShell(), TITLE, "Error running command.");

			try
			{
				// Pauses five seconds after each submission; because the dialog runs unforked, the
				// UI thread stays blocked during this wait.
				Thread.sleep(5000);
			}
			catch (InterruptedException e)
			{
				// Restores the interrupt flag instead of dropping it, so later code on this thread
				// can still see the interruption.
				Thread.currentThread().interrupt();
			}

			monitor.worked(1);
			// Cancel is checked only after a file has been submitted, so the current file always
			// completes its submission before the loop stops.
			if (monitor.isCanceled())
				throw new InterruptedException();
		}

		// Reached only when every file was processed without cancellation.
		monitor.done();

	}

}
