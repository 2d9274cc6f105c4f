/*
 * Exercises the project configuration editor and its parser. The tests build a project from
 * folders dropped from the FTP explorer, save and upload it, load it back through the
 * configuration file field and edit its file list. They also check that an empty project name is
 * refused and that the parser does not let a library inherit values from the one before it.
 */
package com.calvetro.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.junit.jupiter.api.Test;

import com.calvetro.config.views.ConfigComposite;
import com.calvetro.config.views.ConfigLibrary;
import com.calvetro.config.views.ConfigUtils;
import com.calvetro.config.views.LibraryComposite;
import com.calvetro.testsupport.PanelTestSupport;

public class ConfigTest extends PanelTestSupport {

	@Test
	public void savedProjectIsUploadedToTheExplorerFolderAndLoadsBack() throws Exception {
		clean("asmcfg");
		clean("asm_project.gprolib");
		new File(HOME, "asmcfg/lib1").mkdirs();
		new File(HOME, "asmcfg/lib2").mkdirs();
		Files.write(new File(HOME, "asmcfg/lib1/r_1.fq").toPath(), "@r\nA\n+\nI\n".getBytes());
		Files.write(new File(HOME, "asmcfg/lib1/r_2.fq").toPath(), "@r\nT\n+\nI\n".getBytes());
		Files.write(new File(HOME, "asmcfg/lib2/long.fq").toPath(), "@l\nACGT\n+\nIIII\n".getBytes());
		openFtpExplorer();
		ConfigComposite panel = panel(ConfigComposite.class);
		fill(panel, "textProjectName", "asm project");
		click(button(panel, "Add libraries"));
		List<LibraryComposite> libraries = libraries(panel);
		// The panel starts with one library, as the empty-name test shows, and the click adds a
		// second.
		assertEquals(2, libraries.size());
		// a folder dropped from the FTP viewer adds its files
		libraries.get(0).performFTPDrop("ftp:/asmcfg/lib1");
		libraries.get(1).performFTPDrop("ftp:/asmcfg/lib2");

		toolItem(panel, "Save project and upload");
		assertDialog("File successfully uploaded to server");
		// The uploaded file is named from the project name with the space turned into an
		// underscore.
		String config = serverFile("asm_project.gprolib");
		assertTrue(config.startsWith("#project_name=asm project"), config);
		// Dropped FTP folders are stored as absolute server paths under HOME, and the paired files
		// keep their order.
		assertTrue(config.contains(HOME + "/asmcfg/lib1/r_1.fq\n" + HOME + "/asmcfg/lib1/r_2.fq\n"), config);
		assertTrue(config.contains(HOME + "/asmcfg/lib2/long.fq\n"), config);

		toolItem(panel, "New project");
		// New project empties the library list.
		assertEquals(0, libraries(panel).size());
		// a drop sets the loader's text to the FTP path of the file
		fill(panel, "textConfigurationFile", "/asm_project.gprolib");
		// Processes pending events so that the load started by the text change is finished before
		// the fields are read.
		flush();
		assertEquals("asm project", ((Text) readField(panel, "textProjectName")).getText());
		libraries = libraries(panel);
		assertEquals(2, libraries.size());
		assertArrayEquals(new String[] { HOME + "/asmcfg/lib1/r_1.fq", HOME + "/asmcfg/lib1/r_2.fq" }, libraries.get(0).getFiles());
		assertArrayEquals(new String[] { HOME + "/asmcfg/lib2/long.fq" }, libraries.get(1).getFiles());

		// a deleted file stays deleted and an unchecked one unchecked when more files are dropped
		Table table = (Table) readField(libraries.get(0), "table");
		table.setSelection(0);
		// setSelection sends no event, so Selection is fired by hand to make the library react as
		// it would to a click.
		table.notifyListeners(SWT.Selection, null);
		click(button(libraries.get(0), "Delete selected files"));
		table.setSelection(0);
		// Row 0 now holds r_2.fq, and this second selection is what leaves it unchecked in the
		// result below.
		table.notifyListeners(SWT.Selection, null);
		libraries.get(0).performFTPDrop("ftp:/asmcfg/lib2");
		// getFiles marks an unchecked file with a leading "!". The deleted r_1.fq is not brought
		// back by the new drop.
		assertArrayEquals(new String[] { "!" + HOME + "/asmcfg/lib1/r_2.fq", HOME + "/asmcfg/lib2/long.fq" }, libraries.get(0).getFiles());
		// the project name typed in the form is saved, not the loaded one
		fill(panel, "textProjectName", "asm renamed");
		toolItem(panel, "Save project and upload");
		config = serverFile("asm_project.gprolib");
		assertTrue(config.startsWith("#project_name=asm renamed\n"), config);
	}

	@Test
	public void addingLibrariesAndSavingNeedAProjectName() throws Exception {
		ConfigComposite panel = panel(ConfigComposite.class);
		fill(panel, "textProjectName", "");
		click(button(panel, "Add libraries"));
		// With no name, the click only shows this dialog, and the list keeps its single starting
		// library.
		assertDialog("Project name is required.");
		assertEquals(1, libraries(panel).size());
		toolItem(panel, "Save project and upload");
		assertDialog("Validation: Invalid project name");
		// Exactly two dialogs means neither action reported anything else.
		assertEquals(2, dialogs.size(), dialogs.toString());
	}

	@Test
	public void libraryValuesDoNotCarryOverToTheNextLibrary() throws Exception {
		File file = File.createTempFile("two", ".gprolib");
		file.deleteOnExit();
		Files.writeString(file.toPath(), "#project_name=two\n#LIBRARY_START\n#avg_ins=200\n#reverse_seq=1\n#rank=1\n/a_1.fq\n#LIBRARY_END\n"
				+ "#LIBRARY_START\n/b.fq\n#LIBRARY_END\n");
		// The first library sets avg_ins, reverse_seq and rank while the second sets none, so any
		// value seen in the second would have leaked from the first.
		List<ConfigLibrary> parsed = ConfigUtils.parseConfigModelFile(file.getPath()).getLibraries();
		assertEquals("200", parsed.get(0).getAverageInsertSize());
		assertTrue(parsed.get(0).isReverseSequence());
		// Unset values come back as null for text fields and false for the reverse flag.
		assertEquals(null, parsed.get(1).getAverageInsertSize());
		assertFalse(parsed.get(1).isReverseSequence());
		assertEquals(null, parsed.get(1).getRank());
	}

	@SuppressWarnings("unchecked")
	private static List<LibraryComposite> libraries(ConfigComposite panel) {
		return (List<LibraryComposite>) readField(panel, "listLibraryComposite");
	}

	/** Presses the tool bar item with the given text. */
	private void toolItem(Composite root, String text) {
		// Only tool bars that are direct children of root are searched, and a missing item fails
		// the test.
		for (Control child : root.getChildren())
			if (child instanceof ToolBar)
				for (ToolItem item : ((ToolBar) child).getItems())
					if (text.equals(item.getText())) {
						item.notifyListeners(SWT.Selection, null);
						flush();
						return;
					}
		fail("No tool item " + text);
	}
}
