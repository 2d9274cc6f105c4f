/*
 * Builds an SWT form that lets a user load a library configuration, set trimming options and
 * submit one trim command per eligible FASTQ mate-pair file. The constructor stacks help text, the
 * config loader, the option editor, a run button, a query panel and a citation label from top to
 * bottom, each attached below the widget before it. Pressing run first checks that a config model
 * is loaded, then calls buildCommand under a progress dialog, which walks the libraries and their
 * files and posts each command over HTTP. The option definitions are parsed into a list before the
 * option editor is built, and later the editor supplies the option string the user set.
 */
package com.calvetro.preprocessing.views.processing;

import com.calvetro.config.views.ConfigInputLoaderComposite;
import com.calvetro.config.views.ConfigLibrary;
import com.calvetro.config.views.ConfigModel;
import com.calvetro.config.views.ConfigUtils;
import com.calvetro.pipelinestools.utils.PipelineUtils;
import com.calvetro.pipelinestools.utils.ProcessQueryComposite;
import com.calvetro.preprocessing.PreprocessingOption;
import com.calvetro.preprocessing.PreprocessingUtils;
import com.calvetro.preprocessing.views.PreprocessingOptionsScrolledComposite;
import com.calvetro.utils.Constants;
import com.calvetro.utils.FilenameUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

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
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class PlatanusComposite extends Composite {
	
	private final String TITLE = "Platanus";
	private final String HELP  = "Platanus internal trim: a tool for trimming adaptor sequences and low quality regions in mate-pair libraries.";

	/**
	 * Filled by parseOptions and handed to the scrolled option composite's constructor, so it must
	 * be populated before that composite is created.
	 */
	private List<PreprocessingOption> listPreprocessingOptions;
	private PreprocessingOptionsScrolledComposite compositeOptions;
	private ConfigInputLoaderComposite configInputLoaderComposite;

	/**
	 * Recreated at the start of every buildCommand call, so partners sent in an earlier run never
	 * suppress files in a later one.
	 */
	private List<String> listMatePairFiles; // mate files already included in a command
	

	/**
	 * Launch the composite as standalone shell
	 * @param args
	 */
	public static void main (String[] args) {

		// Standalone launch with a fixed preferred width of 500; the loop dispatches events until
		// the shell is closed.
		Display display = new Display ();
		Shell shell = new Shell (display);
		PlatanusComposite composite = new PlatanusComposite(shell, SWT.NONE, 500);

		composite.pack ();
		shell.pack ();
		shell.open ();

		while (!shell.isDisposed ()) {

			if (!display.readAndDispatch ()) {
				display.sleep ();
			}
		}

		display.dispose ();
	}


	/**
	 * preferredWidth sets the width of the help, config, query and citation widgets; the options
	 * group gets no width of its own, only a width hint on its inner composite.
	 */
	public PlatanusComposite(Composite parent, int style, final int preferredWidth) {
		super(parent, style);
		
		// Main layout
		FormLayout layout = new FormLayout();
		layout.marginHeight = 10;
		layout.marginWidth = 20;
		this.setLayout(layout);
		
		// Help group
		Composite compositeHelp = PreprocessingUtils.createHelpGroup(this, HELP, null);
		FormData data = new FormData ();
		data.top = new FormAttachment (0, 0);
		data.left = new FormAttachment (0, 0);
		data.width = preferredWidth;
		compositeHelp.setLayoutData (data);
		
		// Config group
		Group groupConfig = createConfigGroup(this, SWT.NONE);
		data = new FormData ();
		// Each FormData attaches its widget a fixed gap below the previous one, so moving or
		// removing a widget means re-pointing the attachment of the widget that follows it.
		data.top = new FormAttachment (compositeHelp, 20);
		data.left = new FormAttachment (0, 0);
		data.width = preferredWidth;
		groupConfig.setLayoutData (data);
		
		// Options group
		Group groupOptions = createOptionsGroup(this, preferredWidth);
		data = new FormData ();
		data.top = new FormAttachment (groupConfig, 20);
		data.left = new FormAttachment (0, 0);
		groupOptions.setLayoutData (data);

		// Run button
		Button runButton = new Button(this, SWT.PUSH);
		runButton.setText("RUN");
		data = new FormData ();
		data.top = new FormAttachment (groupOptions, 20);
		// A left attachment at 50% of the parent places the button's left edge at the midpoint
		// rather than centring the button.
		data.left = new FormAttachment (50, 0);
		runButton.setLayoutData (data);
		runButton.addSelectionListener(new SelectionAdapter() {

			/* (non-Javadoc)
			 * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
			 */
			@Override
			public void widgetSelected(SelectionEvent e) {
				run();
			}
		});
		
		// Query
		ProcessQueryComposite compositeQuery = new ProcessQueryComposite(this, SWT.NONE);
		data = new FormData ();
		data.top = new FormAttachment (runButton, 40);
		data.left = new FormAttachment (0, 0);
		data.width = preferredWidth;
		compositeQuery.setLayoutData (data);
		
		// Cite label
		Label labelCitations = new Label(this, SWT.WRAP);
		labelCitations.setText("Cite Platanus:\n"
				+ "Kajitani R, Toshimoto K, Noguchi H, Toyoda A, Ogura Y, Okuno M, Yabana M, Harada M, Nagayasu E, Maruyama H, Kohara Y, Fujiyama A, Hayashi T, Itoh T, \"Efficient de novo assembly of highly heterozygous genomes from whole-genome shotgun short reads\". Genome Res. 2014 Aug;24(8):1384-95. doi: 10.1101/gr.170720.113");
		data = new FormData ();
		data.top = new FormAttachment (compositeQuery, 40);
		data.left = new FormAttachment (0, 0);
		data.width = preferredWidth;
		labelCitations.setLayoutData (data);		
	}

	/**
	 * Creates the config input group
	 * @param container
	 * @param group
	 * @return
	 */
	private Group createConfigGroup(Composite container, int group) {
		Group compositeConf = new Group(container, group);
		compositeConf.setText("Load library configuration");
		
		// Three columns are declared, but the loader is the only child, and it fills horizontally.
		GridLayout layout = new GridLayout(3, false);
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		compositeConf.setLayout(layout);
		
		configInputLoaderComposite = new ConfigInputLoaderComposite(compositeConf, SWT.NONE);
		configInputLoaderComposite.setLayoutData (new GridData (SWT.FILL, SWT.CENTER, true, false));		
		return compositeConf;
	}

	/**
	 * Creates the options group
	 * @param container
	 * @param preferredWidth
	 * @return
	 */
	private Group createOptionsGroup(Composite container, final int preferredWidth) {
		
		// Must run before the scrolled composite below is built, because the list is passed to it;
		// parseOptions appends, so a second call would duplicate every option.
		parseOptions();
			
		Group compositeOptions = new Group(container, SWT.NONE);
		compositeOptions.setText("Options");
		
		GridLayout layout = new GridLayout(4, false);
		layout.marginHeight = 10;
		layout.marginWidth = 20;
		compositeOptions.setLayout(layout);
		
		// The this qualifier is needed because a local Group has the same name as the field.
		this.compositeOptions = new PreprocessingOptionsScrolledComposite(compositeOptions, SWT.NONE, listPreprocessingOptions, preferredWidth);
		// The width hint set below subtracts 60 from the preferred width, for example 500 gives
		// 440.
		this.compositeOptions.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 1, 1));
		((GridData)this.compositeOptions.getLayoutData()).widthHint = preferredWidth - 60;
		return compositeOptions;
	}
	
	/**
	 * Run the process
	 */
	private void run() {
		
		// Validate
		if (!validate())
			return;

		// Create the command and run
		try {
			
			// With fork set to false the runnable runs on the UI thread; cancelable set to true
			// enables Cancel, which buildCommand checks after each file and turns into an
			// InterruptedException that the catch below ignores.
			new ProgressMonitorDialog(getShell()).run(false, true, new IRunnableWithProgress() {
	
		        @Override
		        public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		        	buildCommand(monitor);
		        }
		    });        
		} 
		catch (InvocationTargetException e) {
			// Exceptions thrown inside the runnable arrive wrapped in InvocationTargetException,
			// and its message is shown to the user.
			MessageDialog.openError(getShell(), TITLE, "Error: " + e.getMessage());
		}	
		catch (InterruptedException e) {
			// Cancelled by the user
		}
	}

	
	/**
	 * Validates the form for running
	 * @return
	 */
	private boolean validate() {
		
		// A null model means no configuration has been loaded; this is the only check made before
		// running.
		ConfigModel configModel = configInputLoaderComposite.getConfigModel();
		if (configModel == null) {
			MessageDialog.openWarning(getShell(), TITLE, "Invalid library configuration");
			return false;
		}
		return true;
	}

	/**
	 * Parses the options
	 */
	private void parseOptions() {

		if (listPreprocessingOptions == null)
			listPreprocessingOptions = new ArrayList<PreprocessingOption>();
		
		try {
			// If any constructor throws the invalid-type exception, the options after it are never
			// added; the list keeps those added so far and a warning is shown.
			listPreprocessingOptions.add(new PreprocessingOption("-a", "INTERNAL_ADAPTOR TYPE (Default 2):\n" +
					"\t1: 454 adaptor (ATCGTATAACTTCGTATAATGTATGCTATACGAAGTTATTACGT)\n" +
					"\t2: Nextera adaptor (CTGTCTCTTATACACATCTAGATGTGTATAAGAGACAG)\n" +
					"\t3: Solid adaptor (TGCTGTACCGTACATCCGCCTTGGCCGTACAGCAG)", 
					4, "1|2|3"));
			
			listPreprocessingOptions.add(new PreprocessingOption("-b", "INTERNAL ADAPTOR SEQ: " +
					"Set internal adaptor seq (if you can use original internal adaptor without -a option)", 
					1, ""));
			
			listPreprocessingOptions.add(new PreprocessingOption("-q", "QUALITY_CUTOFF_VALUE: Quality cutoff value (default 15)", 
					0, ""));
			
			listPreprocessingOptions.add(new PreprocessingOption("-l", "LENGTH_CUTOFF_VALUE:  Output length cutoff value  (default 25)", 
					0, ""));
			
			listPreprocessingOptions.add(new PreprocessingOption("-f", "NOT_REMOVE_READ: Not remove read even if the pair is too short.", 
					2, ""));
			
			listPreprocessingOptions.add(new PreprocessingOption("-1", "ADAPTOR_1: adaptor 1 (default AATGATACGGCGACCACCGAGATCTACACTCTTTCCCTACACGACGCTCTTCCGATCT).", 
					1, ""));
			
			listPreprocessingOptions.add(new PreprocessingOption("-2", "ADAPTOR_2: adaptor 2 (default CAAGCAGAAGACGGCATACGAGATCGGTCTCGGCATTCCTGCTGAACCGCTCTTCCGATCT).", 
					1, ""));
		}
		catch(PreprocessingOption.PreprocessingOptionInvalidTypeException preproExc) {
			MessageDialog.openWarning(getShell(), TITLE, "Error parsing option: " + preproExc.getMessage());
		}
	}

	
	/**
	 * Builds the command to run
	 */
	private void buildCommand(IProgressMonitor monitor) throws InterruptedException {

		listMatePairFiles = new ArrayList<String>();
		ConfigModel configModel = configInputLoaderComposite.getConfigModel();
		// One unit of work is planned per file in the configuration model.
		monitor.beginTask(TITLE, configModel.getFileCount());
		
		for (ConfigLibrary configLibrary : configModel.getLibraries()){
			
			// Libraries that are not FASTQ are skipped whole, with no monitor progress for their
			// files.
			if (!configLibrary.isFastq())
				continue;

			for (String inputFile : configLibrary.getFiles()) {
				
				monitor.subTask("Submitting file: " + FilenameUtils.getName(inputFile));
				
				StringBuilder command = new StringBuilder();
				command.append(Constants.PIPELINE_PLATANUS_INTERNAL_TRIM);
				
				ConfigUtils.LibraryInputFormat fileFormat = configLibrary.getLibraryInputFormat();
				ConfigUtils.LibraryLibraryFormat libraryFormat = configLibrary.getLibraryLibraryFormat();

				// Only FASTQ mate-pair libraries, separate or interleaved, produce a command.
				// Example: in a separate library whose files are A and B, with B returned as A's
				// mate, file A sends "-i A B options" and records B; when the loop reaches B it is
				// already in the list, so no command is sent.
				if (fileFormat.equals(ConfigUtils.LibraryInputFormat.FASTQ) && 
						(libraryFormat.equals(ConfigUtils.LibraryLibraryFormat.MATE_PAIR_SEPARATE) || 
						 libraryFormat.equals(ConfigUtils.LibraryLibraryFormat.MATE_PAIR_INTERLEAVED)) && 
						!listMatePairFiles.contains(inputFile)) {
							
					// Every path goes through sanitizeFilePath before it is inserted into the
					// command string.
					command.append(" -i " + PipelineUtils.sanitizeFilePath(inputFile));

					String matePairFile = ConfigUtils.getMatePairFile(configLibrary, inputFile);
					// When no mate is found, the command carries only the single -i file.
					if (matePairFile != null) {
						listMatePairFiles.add(matePairFile);
						command.append(" " + PipelineUtils.sanitizeFilePath(matePairFile));
					}
					
					// Options
					command.append(" " + compositeOptions.getDefinedOptions());

					// A failed submission only shows a warning; the loop goes on with the next
					// file.
					if (!PreprocessingUtils.runCommandHTTP(command.toString())) {
						MessageDialog.openWarning(getShell(), TITLE, "Error running command.");
					}
				
					try {
						// This waits five seconds between submissions. It runs on the UI thread, so
						// the UI is blocked for five seconds per submitted file.
						Thread.sleep(5000);
					} 
					catch (InterruptedException e) {
						// Set the interrupted flag
		                Thread.currentThread().interrupt();
					}
				}
				
				// Progress advances for every file, whether or not it was submitted; cancel is
				// checked only here, so a pending five-second wait always finishes first.
				monitor.worked(1);
	            if (monitor.isCanceled())
	            	throw new InterruptedException();
			}
		}
		// Reached only when no cancel occurred, since a cancel exits through the
		// InterruptedException above.
		monitor.done();
	}
}
