/*
 * Builds a form that starts a remote parse of InterProScan XML results into a CSV report over SSH.
 * The constructor stacks its sections in a FormLayout, each attached below the one before: input,
 * output, the Run button, an optional process viewer, help and a citation label. Pressing Run
 * calls validate() on the two path fields and then run(). run() reads the connection preferences
 * and turns the fields into absolute paths under the remote user's home. It then quotes the paths
 * with quoteForCommandFile and sends one shell command that writes a command file and launches it
 * in a detached screen session.
 */
package com.calvetro.piplinestools.views.pipeline;

import com.calvetro.commons.model.DropManager;
import com.calvetro.pipelineCommander.PipelineCommanderSshUtils;
import com.calvetro.pipelinestools.utils.PipelineProcessQuery;
import com.calvetro.pipelinestools.utils.ProcessQueryComposite;
import com.calvetro.preprocessing.views.PreprocessingOutputComposite;
import com.calvetro.utils.Constants;
import com.calvetro.utils.PreferenceManager;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Creates the InterproParse dialog
 */
public class PipelineInterproParseCompositeForm2Local extends Composite {

	// constants
	private final String TITLE = "InterPro";
	// controls
	private Text					textInputFile;
	/**
	 * Assigned from the PreprocessingOutputComposite built in creteOutputComposite; validate() and
	 * run() read its text, so it must be set before Run is pressed.
	 */
	private Text					textOutputFolder;
	private Composite 				composite = null;
	// views
	private Button buttonRun;
	private Label labelFile;

	/**
	 * Create the InterPro parse form.
	 * @param parent
	 * @param style
	 * @param preferredWidth
	 */
	public PipelineInterproParseCompositeForm2Local(final Composite parent, final int style, final int preferredWidth) {
		super(parent, style);
		final FormLayout layout = new FormLayout();
		layout.marginHeight = 20;
		layout.marginWidth = 20;
		setLayout(layout);

		// Each section attaches its top to the control above it, so the order of creation sets the
		// vertical order; every section except the Run button gets preferredWidth.
		final Composite compositeInput = creteInputComposite(this);
		FormData layoutData = new FormData();
		layoutData.top = new FormAttachment(0,0);
		layoutData.left = new FormAttachment(0,0);
		layoutData.width = preferredWidth;		
		compositeInput.setLayoutData(layoutData);
		
		final Composite compositeOutput = creteOutputComposite(this);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(compositeInput,20);
		layoutData.left = new FormAttachment(0,0);
		layoutData.width = preferredWidth;		
		compositeOutput.setLayoutData(layoutData);
		
		buttonRun = new Button(this, SWT.PUSH);
		buttonRun.setText("Run");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(compositeOutput,20);
		// The Run button's left edge follows the output group, not the form edge.
		layoutData.left = new FormAttachment(compositeOutput,0,SWT.LEFT);		
		buttonRun.setLayoutData(layoutData);
		buttonRun.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				// army knife validation
				if (validate() == false)
					return;
				// validate() has already warned and stopped on an empty field. Any exception from
				// run(), including the one thrown when the SSH command does not finish
				// successfully, is shown as a warning carrying its message.
				try {
					run();
				} catch (final Exception e1) {
					MessageDialog.openWarning(getShell(), TITLE, e1.getMessage());
				}
			}
		});
		
		// Tracks the lowest control so far, so the help group attaches below the process viewer
		// when one is shown and below the Run button otherwise.
		Control previousParent = buttonRun;
		
		final PipelineProcessQuery pipelineProcessQuery = PipelineProcessQuery.getInstance();
		// The process viewer is added only when PipelineProcessQuery returns an instance; it sits
		// 40 pixels below Run and is aligned with its left edge.
		if (pipelineProcessQuery != null) {
			final ProcessQueryComposite processComposite = new ProcessQueryComposite(this, SWT.NONE);
			layoutData = new FormData();
			layoutData.top = new FormAttachment(buttonRun,40);
			layoutData.left = new FormAttachment(buttonRun,0,SWT.LEFT);
			layoutData.width = preferredWidth;		
			processComposite.setLayoutData(layoutData);
			previousParent = processComposite;
		}

		
		final Group groupHelp = createHelpGroup(this);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(previousParent,20);
		layoutData.left = new FormAttachment(0,0);
		layoutData.width = preferredWidth;		
		groupHelp.setLayoutData(layoutData);
		
				
		// The fixed width from preferredWidth gives SWT.WRAP a limit, so the long citation breaks
		// into lines.
		final Label labelCiting = new Label(this, SWT.WRAP);
		final String citing = "Citing InterProScan:\n" +         
				"Philip Jones, David Binns, Hsin-Yu Chang, Matthew Fraser, Weizhong Li, " +
				"Craig McAnulla, Hamish McWilliam, John Maslen, Alex Mitchell, Gift Nuka, " + 
				"Sebastien Pesseat, Antony F. Quinn, Amaia Sangrador-Vegas, Maxim Scheremetjew, " +
				"Siew-Yit Yong, Rodrigo Lopez, and Sarah Hunter (2014). InterProScan 5: genome-scale protein function classification. " +
				"Bioinformatics, Jan 2014; doi:10.1093/bioinformatics/btu031";
		labelCiting.setText(citing);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(groupHelp,20);
		layoutData.left = new FormAttachment(0,0);
		layoutData.width = preferredWidth;		
		labelCiting.setLayoutData(layoutData);		
	}
	
	/**
	 * Builds the one-column output group and keeps the embedded text control in textOutputFolder;
	 * that field stays null until this method runs.
	 */
	private Group creteOutputComposite(final Composite parent) {
		final Group composite = new Group(parent,SWT.NONE);
		composite.setText("Output");
		final GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		composite.setLayout(layout);

		final PreprocessingOutputComposite poc = new PreprocessingOutputComposite(composite, SWT.NONE, "Output folder");
		poc.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));		
		this.textOutputFolder = poc.getTextControl();		
		return composite;		
	}

	/**
	 * Builds the two-column input group: a label and a read-only text field, which the help text
	 * tells the user to fill by dropping a folder from the remote explorer. run() treats the
	 * field's text as a path relative to the remote user's home.
	 */
	private Group creteInputComposite(final Composite parent) {
		final Group composite = new Group(parent, SWT.NONE);
		composite.setText("Input");
		final GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		composite.setLayout(layout);
		this.labelFile = new Label(composite, SWT.NONE);
		this.labelFile.setText("XML InterProScan result folder:");
		this.labelFile.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		
		this.textInputFile = new Text(composite,SWT.BORDER|SWT.READ_ONLY|SWT.SINGLE);
		textInputFile.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		// The host, user and password are read from the preferences once, here at construction,
		// whereas run() reads the preferences again on every press.
		new DropManager(textInputFile, DND.DROP_LINK , 
				PreferenceManager.getInstance().get ("ssh_host", ""), "21",
				PreferenceManager.getInstance().get ("ssh_user", ""),
				PreferenceManager.getInstance().get ("ssh_password", ""));
		
		return composite;
		
	}

	/**
	 * Builds the help group with a single wrapping label that describes the tool and its three
	 * usage steps.
	 */
	private Group createHelpGroup(final Composite parent) {
		final Group composite = new Group(parent, SWT.NONE);
		final FormLayout layout = new FormLayout();
		layout.marginHeight = 10;
		layout.marginWidth = 20;
		composite.setLayout(layout);
		composite.setText("Help");

		final Label intro = new Label(composite,SWT.WRAP);
		final String author = 
				"Use this tool for parsing InterProScan result files in XML format and converting them into CSV report tabulated data file "+
				"that can be edited with any spreadsheet application such as Excel or OpenOffice. \n"+
				"It creates a database file containing one row for each protein submitted and its related IPRScan and " + 
				"GeneOntology codes.\n" + "\n"+
				"Usage:\n" + 
				"First, locate your result XML folder on the remote FTP explorer and drag and drop it to the input XML text box.\n" + 
				"Then, select an output folder and drag and drop it in the output text box.\n" + 				
				"Finally, press run.";
		intro.setText(author);
		return composite;
	}

	/**
	 * Sends one SSH command that writes the parse command to a .command file and starts it in a
	 * detached screen session, so the call returns once the job is started and not when parsing
	 * ends. A missing user, password or email shows a warning and returns without an error. A
	 * failed start throws, and the Run listener reports it.
	 */
	private void run() throws Exception {
		final String user = PreferenceManager.getInstance().get ("ssh_user", "");
		final String password = PreferenceManager.getInstance().get ("ssh_password", "");
		final String email = PreferenceManager.getInstance().get ("email", "");

		if (user == null || user.length() == 0 || password == null || password.length() == 0 ||  email == null || email.length() == 0) {
			MessageDialog.openWarning(
					getShell(), 
					TITLE, 
					"Please, configure first your pipeline connection data at \"Preferences->Pipeline connection settings\"");
			return;
		}

		// Both fields are relative to the remote home. For user u, input results/xml and output
		// out give /home/u/results/xml and /home/u/out/report_interpro.csv.
		String parsedInputFile = "/home/" + user + "/" + textInputFile.getText();
		String parsedOutputFile = "/home/" + user + "/" + textOutputFolder.getText() + "/report_interpro.csv";

		// The paths pass through two shells, the echo and the later sh, so quoting keeps each one
		// a single word even when it contains spaces, quotes or $.
		parsedInputFile = quoteForCommandFile(parsedInputFile);
		parsedOutputFile = quoteForCommandFile(parsedOutputFile);
		
		final StringBuilder commandTemplate = new StringBuilder();
		commandTemplate.append("java -jar " + Constants.PIPELINE_INTERPRO_PARSE_EXE);
		commandTemplate.append(" -i " + parsedInputFile);
		commandTemplate.append(" -o " + parsedOutputFile);
		
		
		// The full remote line is echo "screen -wipe;java -jar ... -i IN -o OUT" > .command &&
		// chmod 755 .command && screen -d -m sh .command. Each && step runs only if the one before
		// it succeeded, and screen -wipe runs first inside the file to clear dead sessions.
		final StringBuilder command = new StringBuilder();
		command.append("echo \"");
		command.append("screen -wipe");
		command.append(';');
		command.append(commandTemplate);
		command.append("\" > .command");
		command.append(" && chmod 755 .command");
		command.append(" && screen -d -m sh .command");
		
		final PipelineCommanderSshUtils pc = 
				new PipelineCommanderSshUtils(
						PreferenceManager.getInstance().get ("ssh_host", ""),
						user, 
						password, 
						command.toString(),
						email, 
						true);
		// Only the start of the job is checked here; the parse goes on in the screen session, and
		// the message below tells the user to watch the process viewer and the output folder.
		pc.executeCommand();
		if (!pc.hasFinishedSuccessfully())
			throw new Exception("Parsing could not be started");
		MessageDialog.openInformation(getShell(), "InterProScan parser", "Parsing started"
				+ "\n" +  "Please wait until the process finishes in the process viewer below and, then, check output folder.");
	}

	/**
	 * Quotes a value as a single shell word for the command file, which is
	 * written through a double-quoted echo and then run by sh.
	 */
	private static String quoteForCommandFile(final String value) {
		// Step one wraps the value in single quotes and turns each ' into '\'' (close the quote,
		// add an escaped quote, reopen), so sh reads the whole value as one word.
		final String singleQuoted = "'" + value.replace("'", "'\\''") + "'";
		// Step two escapes the characters that stay special inside the echo's double quotes.
		// Backslash must be handled first, or the backslashes added for ", $ and ` would be
		// doubled too. Example: x$y becomes 'x$y', then 'x\$y', and the echo writes 'x$y' into the
		// file.
		return singleQuoted.replace("\\", "\\\\").replace("\"", "\\\"").replace("$", "\\$").replace("`", "\\`");
	}

	/**
	 * Checks the input field before the output field and stops at the first empty one, so at most
	 * one warning appears; only a true result lets run() go ahead.
	 */
	private boolean validate() {
		final String input = this.textInputFile.getText();
		if (input == null || input.length() == 0) {
			MessageDialog.openWarning(getShell(), TITLE, "Invalid input directory");
			return false;
		}
		final String output = this.textOutputFolder.getText();
		if (output == null || (output != null && output.length() == 0)) {
			MessageDialog.openWarning(getShell(), TITLE, "Invalid output directory");
			return false;
		}
		return true;
	}
	
	public Composite getComposite() {
		return composite;
	}


}
