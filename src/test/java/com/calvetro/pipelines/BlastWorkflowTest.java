/*
 * Tests the BLAST workflow panel and the collapsible groups shared by the BLAST, HMMer and
 * workflow panels. The workflow chains database compilation, BLAST, report parsing, sequence
 * extraction and reverse framing into one .workflow_command script. workflowPanel builds the panel
 * inside a TabFolderLoader, fills a result folder, a query and an extract database, and switches
 * the extract step on. Each test then selects inputs, presses Start Pipeline, and checks either
 * the order of commands in the script or the first error dialog.
 */
package com.calvetro.pipelines;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.eclipse.nebula.widgets.pgroup.PGroup;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.junit.jupiter.api.Test;

import com.calvetro.pipelines.blastworkflow.views.BlastWorkflowComposite;
import com.calvetro.piplinestools.views.pipeline.PipelineBlast;
import com.calvetro.piplinestools.views.pipeline.PipelineHmm2;
import com.calvetro.preprocessing.views.TabFolderLoader;
import com.calvetro.testsupport.PanelTestSupport;

/** The BLAST workflow ("Start Pipeline") and the collapsible groups of the BLAST and HMMer panels. */
public class BlastWorkflowTest extends PanelTestSupport {

	/** A workflow panel with a result folder and a query, the extract step switched on. */
	private BlastWorkflowComposite workflowPanel() throws Exception {
		// loaded into the pipeline view's tab folder, as the menu item does
		shell.setLayout(new FillLayout());
		TabFolderLoader loader = new TabFolderLoader(shell, SWT.NONE);
		shell.layout();
		// The loader receives the panel's class name and shows the panel as the first tab item,
		// which is then read back from its tab folder.
		loader.loadTool(new String[] { BlastWorkflowComposite.class.getName() });
		CTabFolder folder = (CTabFolder) readField(loader, "cTabFolderMainLoader");
		BlastWorkflowComposite panel = (BlastWorkflowComposite) folder.getItem(0).getControl();
		flush();
		// The result folder wf.1 contains a dot, so the checks below show whether paths built from
		// it keep the dot.
		fill(panel, "textOutput", "/wf.1");
		Object seq = readField(panel, "blastSeqJobView");
		fill(seq, "listQuery", "/wf_in/reads.fa");
		// Pressing the extract step's Inactive button is what switches that step on.
		click(button(panel, "Inactive"));
		fill(readField(panel, "blastExtractSequencesJobView"), "textDatabaseFasta", "/wf_in/db.fa");
		return panel;
	}

	@Test
	public void newDatabaseQueryProcessAndExtractRunAsOneScriptInOrder() throws Exception {
		clean("wf.1");
		BlastWorkflowComposite panel = workflowPanel();
		Object seq = readField(panel, "blastSeqJobView");
		// Listing the query is not enough; it must also be selected, as the missing-input test
		// shows.
		select((List) readField(seq, "listQuery"), 0);
		click((Button) readField(seq, "buttonIsNewDB"));
		// the DB Options group shows its Protein radio whole, and choosing it compiles a protein database
		Button protein = (Button) readField(seq, "buttonBlastTypeP");
		// The radio must lie wholly inside its parent's client area, so both its top-left and
		// bottom-right pixels are checked.
		Rectangle shown = protein.getParent().getClientArea(), radio = protein.getBounds();
		assertTrue(protein.isVisible() && radio.width > 0 && shown.contains(radio.x, radio.y)
				&& shown.contains(radio.x + radio.width - 1, radio.y + radio.height - 1), shown + " " + radio);
		click(protein);
		// a dot in the result folder and in the database name: formatdb writes and BLAST reads the same path
		fill(seq, "textDatabase", "/wf_in/genome.v2.fa");
		// a comma as the cutoff's decimal separator reaches the parser as a point
		fill(readField(panel, "blastProcessXMLJobView"), "textEvalue", "0,001");
		click(button(panel, "Start Pipeline"));
		String script = serverFile("wf.1/.workflow_command");
		String wf = HOME + "/wf.1";
		// genome.v2.fa is compiled under BLAST_DB as genome_v2, with the extension dropped and the
		// remaining dot turned into an underscore, and -p T asks for a protein database.
		int compile = script.indexOf("formatdb -i " + HOME + "/wf_in/genome.v2.fa -n " + wf + "/BLAST_DB/genome_v2 -p T");
		// The BLAST step reads the same genome_v2 name and writes its output under Blast, named
		// after the query reads.fa.
		int blast = script.indexOf("php /home/gpro/scripts/blast_xml.php -i " + HOME + "/wf_in/reads.fa -d " + wf + "/BLAST_DB/genome_v2 -p 'blastp' -e '0.0001' -o "
				+ wf + "/Blast/reads -u 'gprotest' -n 'user@example.org' -F T;");
		// The typed 0,001 reaches the parser as -e 0.001, while the BLAST step above keeps its own
		// '0.0001'.
		int xml = script.indexOf("/home/gpro/scripts/parse_blast_xml  -i " + wf + "/Blast/reads -o " + wf + "/Process_Blast -n 'reads_report' -h '1' -e 0.001 ");
		// The doubled slash before reads_report.fa is expected exactly as written.
		int extract = script.indexOf("/home/gpro/scripts/extract_sequences_fasta -c " + wf + "/Process_Blast/reads_report.csv -f " + HOME
				+ "/wf_in/db.fa -o " + wf + "/Process_Blast//reads_report.fa");
		// the reverse-frame box is checked by default
		int reverse = script.indexOf("/home/gpro/scripts/reverse_frame --csv " + wf + "/Process_Blast/reads_report.csv --fasta " + wf
				+ "/Process_Blast//reads_report.fa;");
		assertTrue(script.startsWith("#!/bin/bash\n"), script);
		// indexOf gives -1 for a missing command, so these comparisons check both that every step
		// is present and that each follows the one before. compile > 0 also places compilation
		// after the bash header.
		assertTrue(compile > 0 && compile < blast && blast < xml && xml < extract && extract < reverse, compile + " " + blast + " " + xml + " " + extract + "\n" + script);
		// A workflow that starts shows no dialog.
		assertTrue(dialogs.isEmpty(), dialogs.toString());
		assertRan("formatdb: command not found");
		assertRan("php: command not found");
	}

	@Test
	public void extractFromACompiledDatabaseNeedsOneSelectedAndEndsBeforeTheReverseFrame() throws Exception {
		clean("wf.1");
		BlastWorkflowComposite panel = workflowPanel();
		Object seq = readField(panel, "blastSeqJobView");
		select((List) readField(seq, "listQuery"), 0);
		fill(seq, "listDatabase", "/wf_db/nt");
		select((List) readField(seq, "listDatabase"), 0);
		Object extract = readField(panel, "blastExtractSequencesJobView");
		// The FASTA radio is then cleared by hand, because selecting a radio from code does not
		// clear its sibling.
		click((Button) readField(extract, "buttonDatabaseCompiled"));
		((Button) readField(extract, "buttonDatabaseFasta")).setSelection(false);
		click(button(panel, "Start Pipeline"));
		// With compiled retrieval chosen but no database selected in the extract step, the run
		// stops with this dialog.
		assertDialog("Process BLAST output: Please, select a BLAST database for sequence retrieval");
		fill(extract, "listDatabase", "/wf_db/prot");
		select((List) readField(extract, "listDatabase"), 0);
		click(button(panel, "Start Pipeline"));
		String wf = HOME + "/wf.1/Process_Blast/";
		String script = serverFile("wf.1/.workflow_command");
		// The fastacmd extraction ends with ';' and a newline and is followed at once by
		// reverse_frame.
		assertTrue(script.contains("/home/gpro/scripts/extract_sequences_fastacmd -c " + wf + "reads_report.csv -d " + HOME + "/wf_db/prot -o " + wf
				+ "/reads_report.fa -l 0 -p 0;\n/home/gpro/scripts/reverse_frame "), script);
	}

	@Test
	public void aMissingRequiredInputShowsTheWorkflowsFirstError() throws Exception {
		clean("wf.1");
		BlastWorkflowComposite panel = workflowPanel();
		Object seq = readField(panel, "blastSeqJobView");
		// the query is listed but not selected, so the BLAST job has no query file
		fill(seq, "listDatabase", "/wf_db/nt");
		select((List) readField(seq, "listDatabase"), 0);
		click(button(panel, "Start Pipeline"));
		// The message names the workflow first and then the step that failed.
		assertDialog("BLAST Workflow: Blast: Input query fasta file is required");
		assertEquals(1, dialogs.size(), dialogs.toString());
		// No command file is uploaded when validation fails.
		assertFalse(new File(HOME, "wf.1/.workflow_command").exists());
	}

	@Test
	public void collapsedGroupsHideTheirContentAndExpandingShowsIt() throws Exception {
		for (Class<? extends Composite> type : java.util.List.of(PipelineBlast.class, PipelineHmm2.class, BlastWorkflowComposite.class)) {
			Composite panel = panel(type);
			PGroup group = null;
			// Takes the first PGroup among the panel's direct children.
			for (Control child : panel.getChildren())
				if (child instanceof PGroup && group == null)
					group = (PGroup) child;
			assertTrue(group != null, type.getSimpleName() + " has no PGroup");
			// The group's second child is its content, and the first is a header composite whose
			// first child is the title label.
			Control content = group.getChildren()[1];
			Label title = (Label) ((Composite) group.getChildren()[0]).getChildren()[0];
			assertTrue(content.isVisible(), type.getSimpleName());
			int expandedHeight = group.getSize().y;

			// A mouse-up on the title toggles the group.
			title.notifyListeners(SWT.MouseUp, new org.eclipse.swt.widgets.Event());
			flush();
			assertFalse(group.getExpanded(), type.getSimpleName());
			assertFalse(content.isVisible(), type.getSimpleName());
			assertTrue(group.getSize().y < expandedHeight, type.getSimpleName());

			title.notifyListeners(SWT.MouseUp, new org.eclipse.swt.widgets.Event());
			flush();
			assertTrue(group.getExpanded(), type.getSimpleName());
			assertTrue(content.isVisible(), type.getSimpleName());
			panel.dispose();
		}
	}
}
