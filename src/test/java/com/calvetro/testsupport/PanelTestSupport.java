package com.calvetro.testsupport;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.mockito.MockedStatic;
import org.mockito.Mockito;

import com.calvetro.servercommons.views.FTPExplorer2;
import com.calvetro.stubs.PipelineServerStub;
import com.calvetro.utils.PreferenceManager;
import com.calvetro.utils.WorkspaceUtils;

/**
 * Base of the panel tests: starts the server stand-in once on 127.0.0.1, points the preferences at
 * it, builds panels in a shell, fills their fields, presses their buttons while closing the message
 * dialogs they open, and reads what the stand-in saved in the user's home.
 */
public abstract class PanelTestSupport {

	public static final String USER = "gprotest";
	public static final String PASSWORD = "secret";
	public static final String HOME = "/home/" + USER;

	private static PipelineServerStub server;

	protected Display display;
	protected Shell shell;
	/** Title and message of every message dialog closed since the test began. */
	protected final List<String> dialogs = new ArrayList<>();
	/** The workbench's view lookup, answered by the test (see openFtpExplorer). */
	private MockedStatic<WorkspaceUtils> workspace;

	@BeforeAll
	public static synchronized void startServer() throws Exception {
		if (server == null)
			server = PipelineServerStub.start(USER, PASSWORD);
		PreferenceManager preferences = PreferenceManager.getInstance();
		preferences.put("ssh_host", "127.0.0.1");
		preferences.put("ssh_user", USER);
		preferences.put("ssh_password", PASSWORD);
		preferences.put("email", "user@example.org");
	}

	@BeforeEach
	public void openShell() {
		new File(HOME, ".pipeline.log").delete();
		display = Display.getDefault();
		shell = new Shell(display);
		shell.setSize(900, 800);
		shell.open();
		closeDialogs();
	}

	@AfterEach
	public void closeShell() {
		if (workspace != null)
			workspace.close();
		shell.dispose();
	}

	/**
	 * Opens the FTP explorer view in a shell of its own and lets WorkspaceUtils.findView find it,
	 * as the workbench does for the open view in the program.
	 */
	protected FTPExplorer2 openFtpExplorer() {
		Shell explorerShell = new Shell(display);
		explorerShell.setLayout(new org.eclipse.swt.layout.FillLayout());
		FTPExplorer2 explorer = new FTPExplorer2();
		explorer.createPartControl(explorerShell);
		explorerShell.setSize(400, 400);
		explorerShell.open();
		if (workspace == null)
			workspace = Mockito.mockStatic(WorkspaceUtils.class, Mockito.CALLS_REAL_METHODS);
		workspace.when(() -> WorkspaceUtils.findView(FTPExplorer2.ID)).thenReturn(explorer);
		return explorer;
	}

	/** Closes every message dialog as soon as it opens, recording "title: message". */
	private void closeDialogs() {
		display.timerExec(50, new Runnable() {
			public void run() {
				if (shell.isDisposed())
					return;
				for (Shell s : display.getShells())
					if (s.getData() instanceof MessageDialog && s.isVisible()) {
						dialogs.add(s.getText() + ": " + readField(s.getData(), "message"));
						((MessageDialog) s.getData()).close();
					}
				display.timerExec(50, this);
			}
		});
	}

	/** Builds a tool panel through the (Composite, int, int) constructor that the pipeline view uses. */
	protected <T extends Composite> T panel(Class<T> type) throws Exception {
		T panel = type.getConstructor(Composite.class, int.class, int.class).newInstance(shell, SWT.NONE, 600);
		shell.layout(true, true);
		return panel;
	}

	/** Reads a private field of the object (or of its superclasses). */
	public static Object readField(Object object, String name) {
		for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass())
			try {
				Field field = c.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(object);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		throw new IllegalArgumentException("No field " + name + " in " + object.getClass());
	}

	/** Fills a Text field with the value, or adds the values to a List field. */
	protected void fill(Object panel, String field, String... values) {
		Object control = readField(panel, field);
		if (control instanceof Text)
			((Text) control).setText(values[0]);
		else
			for (String value : values)
				((org.eclipse.swt.widgets.List) control).add(value);
	}

	/** The first button under the root whose text is the given one. */
	protected Button button(Composite root, String text) {
		Button found = findButton(root, text);
		if (found == null)
			fail("No button " + text);
		return found;
	}

	private Button findButton(Composite root, String text) {
		for (Control child : root.getChildren()) {
			if (child instanceof Button && text.equals(((Button) child).getText()))
				return (Button) child;
			if (child instanceof Composite) {
				Button found = findButton((Composite) child, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/**
	 * Clicks the button as a user does, so only an enabled one: sets its selection for check and
	 * radio buttons and sends the Selection event.
	 */
	protected void click(Button button) {
		assertTrue(button.isEnabled(), button.getText() + " is disabled");
		if ((button.getStyle() & (SWT.CHECK | SWT.RADIO)) != 0)
			button.setSelection(!button.getSelection() || (button.getStyle() & SWT.RADIO) != 0);
		button.notifyListeners(SWT.Selection, null);
		flush();
	}

	/**
	 * Sets the option row whose key label is the given key in the panel's options composite (rows
	 * of four cells: key, help, default, value): a YES/NO row is checked for a null value and
	 * unchecked for any other, a combo row selects the value, a text row gets it.
	 */
	protected void option(Object panel, String optionsField, String key, String value) {
		Control[] cells = ((Composite) readField(panel, optionsField)).getChildren();
		for (int i = 0; i < cells.length; i += 4)
			if (key.equals(((org.eclipse.swt.widgets.Label) cells[i]).getText())) {
				if (cells[i + 3] instanceof Button) {
					if (((Button) cells[i + 3]).getSelection() != (value == null))
						click((Button) cells[i + 3]);
				} else if (cells[i + 3] instanceof org.eclipse.swt.widgets.Combo)
					((org.eclipse.swt.widgets.Combo) cells[i + 3]).select(((org.eclipse.swt.widgets.Combo) cells[i + 3]).indexOf(value));
				else
					((Text) cells[i + 3]).setText(value);
				return;
			}
		fail("No option " + key);
	}

	/** Presses the panel's RUN button. */
	protected void run(Composite panel) {
		click(button(panel, "RUN"));
	}

	/** Runs the pending UI events. */
	protected void flush() {
		while (display.readAndDispatch())
			;
	}

	/** Waits, running UI events, until the condition holds (at most 30 s). */
	protected void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("Timed out waiting for " + what + "; dialogs: " + dialogs);
			if (!display.readAndDispatch())
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					return;
				}
		}
	}

	/** Waits for the file under the home and returns its text. */
	protected String serverFile(String pathInHome) throws IOException {
		File file = new File(HOME, pathInHome);
		waitFor(file.toString(), () -> file.exists());
		return new String(Files.readAllBytes(file.toPath()));
	}

	/** Waits until the server's run log holds the text (the scripts' output and errors go there). */
	protected void assertRan(String text) {
		assertLogged(".pipeline.log", text);
	}

	/** Waits until the file under the home holds the text. */
	protected void assertLogged(String pathInHome, String text) {
		File file = new File(HOME, pathInHome);
		waitFor("'" + text + "' in " + file, () -> {
			try {
				return file.exists() && new String(Files.readAllBytes(file.toPath())).contains(text);
			} catch (IOException e) {
				return false;
			}
		});
	}

	/**
	 * Sets the text of the panel's configuration loader to the FTP path of a .gprolib, as a drop
	 * does, and checks the loader's report, e.g. "2 libraries and 3 files found.".
	 */
	protected void loadConfiguration(Object panel, String loaderField, String ftpPath, String found) {
		((Text) readField(readField(panel, loaderField), "textConfigPath")).setText(ftpPath);
		flush();
		assertDialog(found);
	}

	/** Selects the list item as a click does, so only in an enabled list. */
	protected void select(org.eclipse.swt.widgets.List list, int index) {
		assertTrue(list.isEnabled(), "the list is disabled");
		list.select(index);
		list.notifyListeners(SWT.Selection, null);
	}

	/** Deletes a folder under the home, so a test starts without an earlier run's files. */
	protected static void clean(String pathInHome) throws IOException {
		File file = new File(HOME, pathInHome);
		if (file.exists())
			try (var paths = Files.walk(file.toPath())) {
				paths.sorted(java.util.Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
			}
	}

	protected void assertDialog(String text) {
		assertTrue(dialogs.stream().anyMatch(d -> d.contains(text)), "expected a dialog with '" + text + "', got " + dialogs);
	}
}
