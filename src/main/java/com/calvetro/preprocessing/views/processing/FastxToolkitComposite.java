/*
 * Lets the user pick one tool from a read-only combo and shows that tool's own panel inside a
 * fixed 1000 by 700 scrolled area. Each panel is created by reflection from the class name at the
 * same index as the chosen combo item. On every selection a new panel replaces the previous one,
 * which is then disposed. Any reflection failure is reported in an error dialog instead of being
 * thrown out of the listener.
 */
package com.calvetro.preprocessing.views.processing;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class FastxToolkitComposite extends Composite {

	private final String TITLE = "FASTX Toolkit";
	private final String HELP = "The FASTX-Toolkit is a collection of command line tools for Short-Reads FASTA/FASTQ files preprocessing.";

	private Combo comboTool;
	private ScrolledComposite sc;

	/**
	 * The combo index is used directly as an index into composites, so both arrays must stay the
	 * same length (15 each). A new tool needs a label here and a class name at the same position
	 * there.
	 */
	private final String[] commands = { "FASTQ-to-FASTA", "FASTQ/A Quality Statistics", "FASTQ Quality chart", "FASTQ/A Nucleotide Distribution chart", "FASTQ/A Clipper", "FASTQ/A Renamer", "FASTQ/A Trimmer", "FASTQ/A Collapser", "FASTQ/A Artifacts Filter", "FASTQ Quality Filter", "FASTQ/A Reverse Complement", "FASTA Formatter", "FASTA nucleotides changer", "FASTA Clipping Histogram", "FASTX Barcode Splitter" };

	// tool composite class names, in the same order as commands
	private final String[] composites = { "com.calvetro.preprocessing.views.processing.fastxtoolkit.FastxtoolkitFastqToFastaComposite", "com.calvetro.preprocessing.views.processing.fastxtoolkit.FastxtoolkitFastxStatisticsComposite", "com.calvetro.preprocessing.views.processing.fastxtoolkit.FastxtoolkitFastqQualityChartComposite", "com.calvetro.preprocessing.views.processing.fastxtoolkit.FastxtoolkitFastxNucleotideDistributionComposite", "com.calvetro.preprocessing.views.processing.fastxtoolkit.FastxtoolkitFastxClipperComposite", "com.calvetro.preprocessing.views.processing.fastxtoolkit.FastxtoolkitFastxRenamerComposite", "com.calvetro.preprocessing.views.processing.fastxtoolkit.FastxtoolkitFastxTrimmerComposite", "com.calvetro.preprocessing.views.processing.fastxtoolkit.FastxtoolkitFastxCollapserComposite", "com.calvetro.preprocessing.views.processing.fastxtoolkit.FastxtoolkitFastxArtifactsFilterComposite", "com.calvetro.preprocessing.views.processing.fastxtoolkit.FastxtoolkitFastqQualityFilterComposite", "com.calvetro.preprocessing.views.processing.fastxtoolkit.FastxtoolkitFastxReverseComplementComposite", "com.calvetro.preprocessing.views.processing.fastxtoolkit.FastxtoolkitFastaFormatterComposite", "com.calvetro.preprocessing.views.processing.fastxtoolkit.FastxtoolkitFastaNucleotidesChangerComposite", "com.calvetro.preprocessing.views.processing.fastxtoolkit.FastxtoolkitFastaClippingHistogramComposite", "com.calvetro.preprocessing.views.processing.fastxtoolkit.FastxtoolkitFastxBarcodeSplitterComposite" };

	// testing
	public static void main(String[] args) {
		// Stand-alone harness that opens the panel in its own shell and runs the SWT event loop
		// until the shell is disposed.
		Display display = new Display();
		Shell shell = new Shell(display);
		FastxToolkitComposite composite = new FastxToolkitComposite(shell, SWT.NONE);
		composite.pack();
		shell.pack();
		shell.open();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		display.dispose();
	}

	/**
	 * No tool panel is shown until a combo item is selected; sc starts with no content.
	 */
	public FastxToolkitComposite(Composite parent, int style) {
		super(parent, style);

		FormLayout layout = new FormLayout();
		layout.marginHeight = 10;
		layout.marginWidth = 20;
		this.setLayout(layout);

		// description
		Label labelDesc = new Label(this, SWT.WRAP);
		labelDesc.setText(HELP);
		FormData layoutData = new FormData();
		layoutData.top = new FormAttachment(0, 0);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.right = new FormAttachment(100, 0);
		labelDesc.setLayoutData(layoutData);

		// select tool
		Label labelTool = new Label(this, SWT.NONE);
		labelTool.setText("Select tool: ");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(labelDesc, 20);
		layoutData.left = new FormAttachment(0, 0);
		labelTool.setLayoutData(layoutData);
		
		// READ_ONLY means only the listed labels can be chosen, so any selection index matches an
		// entry in composites.
		comboTool = new Combo(this, SWT.DROP_DOWN | SWT.BORDER | SWT.READ_ONLY);
		comboTool.setItems(commands);
		layoutData = new FormData();
		// The combo is centred vertically on the label and attached to the label's right edge.
		layoutData.top = new FormAttachment(labelTool, 0, SWT.CENTER);
		layoutData.left = new FormAttachment(labelTool);
		comboTool.setLayoutData(layoutData);
		comboTool.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {			
				try {
					updateTool();
				} catch (ClassNotFoundException e1) {
					// The message repeats the class name looked up by the selected index, which is
					// the name that failed to resolve on the classpath.
					MessageDialog.openError(getShell(), TITLE, "Class not found: " + composites[comboTool.getSelectionIndex()]);
				} catch (InstantiationException e1) {
					MessageDialog.openError(getShell(), TITLE, "Instantiation Exception: " + e1.getMessage());
				
				} catch (IllegalAccessException e1) {
					MessageDialog.openError(getShell(), TITLE, "Illegal Access: " + e1.getMessage());
				} catch (IllegalArgumentException e1) {
					MessageDialog.openError(getShell(), TITLE, "Illegal argument: " + e1.getMessage());
				} catch (InvocationTargetException e1) {
					// getTargetException reports the exception thrown inside the tool's own
					// constructor rather than the reflection wrapper.
					MessageDialog.openError(getShell(), TITLE, "Invocation Exception: " + e1.getTargetException());
				} catch (NoSuchMethodException e1) {
					MessageDialog.openError(getShell(), TITLE, "Method not found Exception: " + e1.getMessage());
				} catch (SecurityException e1) {
					MessageDialog.openError(getShell(), TITLE, "Security Exception: " + e1.getMessage());
				}
			}
		});
		
		
		sc = new ScrolledComposite(this, SWT.NONE);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(labelTool, 10);
		layoutData.left = new FormAttachment(0, 0);
		// The scrolled area has a fixed size whichever tool is shown.
		layoutData.width = 1000;
		layoutData.height = 700;
		sc.setLayoutData(layoutData);
		
	}

	/**
	 * Update tool.
	 * 
	 * @throws ClassNotFoundException    the class not found exception
	 * @throws InstantiationException    the instantiation exception
	 * @throws IllegalAccessException    the illegal access exception
	 * @throws IllegalArgumentException  the illegal argument exception
	 * @throws InvocationTargetException the invocation target exception
	 * @throws NoSuchMethodException     the no such method exception
	 * @throws SecurityException         the security exception
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void updateTool() throws ClassNotFoundException, InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
		// -1 means nothing is selected, and in that case the current content is left unchanged.
		int index = comboTool.getSelectionIndex();
		if (index == -1)
			return;

		Class c = Class.forName(composites[index]);
		// Each named class needs a public (Composite, int) constructor and must be a Composite for
		// this cast to succeed; the new panel is created with sc as its parent.
		Composite composite = (Composite) c.getConstructor(Composite.class, int.class).newInstance(sc, SWT.NONE);

		// The new content is set before the old one is disposed, so sc never holds a disposed
		// control. Choosing the same tool again builds a fresh instance, and whatever was entered
		// in the old one is lost.
		Control previous = sc.getContent();
		sc.setContent(composite);
		if (previous != null && !previous.isDisposed())
			previous.dispose();
		// A newly created control has zero size, so the panel is set to its preferred size here;
		// otherwise nothing would appear in sc.
		composite.setSize(composite.computeSize(SWT.DEFAULT, SWT.DEFAULT));

	}

}
