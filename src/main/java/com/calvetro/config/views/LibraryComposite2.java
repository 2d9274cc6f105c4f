/*
 * Edits one sequencing library configuration as an SWT panel with three columns: a file table with
 * check marks, and two groups of combos and text fields for library settings. Text dropped on the
 * table is split into FTP paths, and performFTPDrop resolves them against the server into file
 * rows. initInterface fills the widgets from a ConfigLibrary. getConfigLibrary builds a new
 * ConfigLibrary from the widgets, and validate is the check that keeps its number parsing from
 * throwing. The viewer's input list and the table rows are kept aligned index by index, and check
 * marks move between them as "!" prefixes.
 */
package com.calvetro.config.views;

import com.calvetro.commons.model.FTPManager;
import com.calvetro.config.views.ConfigUtils.LibraryLibraryFormat;
import com.calvetro.config.views.ConfigUtils.LibraryReadType;
import com.calvetro.pipelinestools.utils.PipelineUtils;
import com.calvetro.utils.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class LibraryComposite2 extends Composite {
	/**
	 * Read-only combos: getSelectionIndex is -1 until the user or initInterface picks an item, and
	 * getText is then empty.
	 */
	private Combo comboFormat;
	private Combo comboReadType;
	private Combo comboLibraryFormat;

	/**
	 * Parsed as numbers by getConfigLibrary; validate checks that their text parses.
	 */
	private Text textInsertSize;
	private Text textInsertSizeStdDev;
	private Combo comboOrientation;
	private Text textMaxReadLength;
	
	
	/**
	 * Copied into the ConfigLibrary as plain text, with no parsing or validation.
	 */
	private Text textAvgInsSize;
	private Combo comboReverseSequence;
	private Text textAsmFlag;
	private Text textRdLenCutoff;
	private Text textRank;
	private Text textPairNumCutoff;
	private Text textMapLen;
	
	/**
	 * The viewer input is an ArrayList of path strings, and row i of table shows entry i of that
	 * list.
	 */
	private TableViewer tableViewer;
	private Table table;
	/**
	 * Check state is stored only as the text of column 0 in each row and of that column's header.
	 */
	private static final String ICON_UNCHECKED = "\u2610";
	private static final String ICON_CHECKED = "\u2611";
	// Prefix marking a file path as unchecked (not used)
	private static final String FILE_DISABLED = "!";

	public LibraryComposite2(Composite parent, int style, final ConfigPreviewComposite configComposite) {
		super(parent, style);
		// Three columns: file table, settings group 1 and settings group 2, with the three title
		// labels in the first row.
		setLayout(new GridLayout(3, false));

		Label lblLibraryFiles = new Label(this, SWT.NONE);
		lblLibraryFiles.setText("Library files:");
		lblLibraryFiles.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 1, 1));

		Label lblLibrarySettings = new Label(this, SWT.NONE);
		lblLibrarySettings.setText("Library settings 1:");
		lblLibrarySettings.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 1, 1));
		
		Label lblLibrarySettings2 = new Label(this, SWT.NONE);
		lblLibrarySettings2.setText("Library settings 2:");
		lblLibrarySettings2.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 1, 1));

		Composite compositeFiles = new Composite(this, SWT.NONE);
		compositeFiles.setLayout(new GridLayout(2, false));

		// SWT.MULTI lets several rows be selected for the delete button.
		tableViewer = new TableViewer(compositeFiles, SWT.MULTI | SWT.PUSH | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		
		table = tableViewer.getTable();
		table.setLayoutData(new GridData(SWT.BEGINNING, SWT.FILL, false, true, 2, 1));
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		((GridData) table.getLayoutData()).widthHint = 600;

		tableViewer.setContentProvider(ArrayContentProvider.getInstance());
		tableViewer.addDragSupport(DND.DROP_MOVE, new Transfer[] { TextTransfer.getInstance() }, new DragSourceAdapter() {
			@Override
			public void dragSetData(DragSourceEvent event) {
				
		     }
		});
	
		// Accepts text drops of either copy or move; validateDrop returns true for every target
		// and transfer type.
		tableViewer.addDropSupport(DND.DROP_COPY | DND.DROP_MOVE, new Transfer[] { TextTransfer.getInstance() }, new ViewerDropAdapter(tableViewer) {
			@Override
			public boolean validateDrop(Object target, int operation, TransferData transferType) {
				return true;
			}
			
			@Override
	     	public boolean performDrop(Object data) {
	     		// The dropped text is one or more paths joined by "|", which performFTPDrop splits
	     		// apart.
	     		String value = data.toString();
	     		
	             try {
	            	 performFTPDrop(value);
	             	
	             } catch (Exception e) {
	             	e.printStackTrace();
	             	// The message already carries the "FTP error: " prefix added by
	             	// performFTPDrop.
	             	MessageDialog.openError(getShell(), "FTP error", e.getMessage());
	             }
	             
	             // Returning false reports the drop as not performed, so a move source keeps its
	             // data. Rows are added by performFTPDrop itself, and a failure is shown in a dialog.
	             return false;
	     	}
			
		});
		
          
		
		// A mutable empty list, so drops and deletes can add and remove entries in place before
		// initInterface supplies a list.
		tableViewer.setInput(new ArrayList<String>());
		
		final TableViewerColumn columnSelect = new TableViewerColumn(tableViewer, SWT.NONE);
		columnSelect.getColumn().setText(ICON_UNCHECKED);
		columnSelect.getColumn().setWidth(30);
		
		// Returns the unchecked mark for every element, so each refresh or setInput shows every
		// row as unchecked until markActiveFiles sets the marks again.
		columnSelect.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				return ICON_UNCHECKED;
			}
		});
		
		// The header text holds the toggle state: clicking the header flips it and writes the same
		// mark into every row.
		columnSelect.getColumn().addSelectionListener(new SelectionAdapter() {
    		public void widgetSelected(SelectionEvent e) {
    			if (columnSelect.getColumn().getText().equals(ICON_UNCHECKED)) {
    				columnSelect.getColumn().setText(ICON_CHECKED);
    				
    				for (int i=0 ; i<table.getItemCount() ; i++) {
    					table.getItem(i).setText(0, ICON_CHECKED);
    				}
    			} else {
    				columnSelect.getColumn().setText(ICON_UNCHECKED);
    				
    				for (int i=0 ; i<table.getItemCount() ; i++) {
    					table.getItem(i).setText(0, ICON_UNCHECKED);
    				}
    			}
    			
    		}
		});
		
		 // Any selection event flips the mark of the row at getSelectionIndex; setText(String)
		 // writes column 0. With several rows selected, only that one row is flipped.
		 table.addSelectionListener(new SelectionAdapter() {
	            public void widgetSelected(SelectionEvent e) {
	            	int selectedColumnIndex = table.getSelectionIndex();
	            	String value = table.getItem(selectedColumnIndex).getText(0);

	            	if (value.equals(ICON_UNCHECKED)) {
	            		table.getItem(selectedColumnIndex).setText(ICON_CHECKED);
	            	} else {
	            		table.getItem(selectedColumnIndex).setText(ICON_UNCHECKED);
	            	}
	            }
	        });

		TableViewerColumn columnFileNames = new TableViewerColumn(tableViewer, SWT.NONE);
		columnFileNames.getColumn().setText("Files");
		columnFileNames.getColumn().setWidth(570);
		columnFileNames.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				// replace removes every "!" in the path, not only a leading one; "!/data/a.fq" is
				// shown as "/data/a.fq", and getFiles reads this shown text back from column 1.
				return ((String) element).replace(FILE_DISABLED, "");
			}
		});
		
		Label lblDragInfo = new Label(compositeFiles, SWT.WRAP);
		lblDragInfo.setText("Drop here remote files from your FTP viewer");
		lblDragInfo.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1));
		
		Label lblDragInfo2 = new Label(compositeFiles, SWT.WRAP);
		lblDragInfo2.setText("Unchecked files will not be used");
		lblDragInfo2.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1));

		Button btnDelete = new Button(compositeFiles, SWT.PUSH);
		btnDelete.setText("Delete selected files");
		btnDelete.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		btnDelete.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Rows are removed from both the viewer input list and the table widget, so the
				// two stay aligned index by index.
				int[] indices = table.getSelectionIndices();
				// Sorting, then removing from the highest index down, keeps each remaining index
				// valid: for a selection of 3 and 1, entry 3 is removed first, so entry 1 is still
				// at index 1 when it goes.
				Arrays.sort(indices);
				for (int i = indices.length - 1; i >= 0; i--) {
					((ArrayList<String>) tableViewer.getInput()).remove(indices[i]);
				}
				// Removes the rows straight from the widget, without a viewer refresh, so the
				// other rows keep their check marks.
				table.remove(indices);
			}
		});
		
		Button btnDeleteLibrary = new Button(compositeFiles, SWT.PUSH);
		btnDeleteLibrary.setText("Delete this library");
		btnDeleteLibrary.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
		btnDeleteLibrary.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The library is removed only after the user confirms.
				if (MessageDialog.openConfirm(getShell(), "Delete library", "Continue deleting this library configuration?")) {
					deleteThisLibrary(configComposite);
			    }
			}
		});
		
		
		
		compositeFiles.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		Composite compositeDefinition = new Composite(this, SWT.NONE);
		compositeDefinition.setLayout(new GridLayout(2, false));

		Label lblFileFormat = new Label(compositeDefinition, SWT.NONE);
		lblFileFormat.setText("File format:");
		lblFileFormat.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		// The item strings come from the ConfigUtils enums, and getConfigLibrary maps the selected
		// text back to those enums.
		comboFormat = new Combo(compositeDefinition, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER);
		comboFormat.setItems(new String[] { ConfigUtils.LibraryInputFormat.FASTQ.getFileFormat(), ConfigUtils.LibraryInputFormat.FASTA.getFileFormat() });
		comboFormat.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		Label lblReadType = new Label(compositeDefinition, SWT.NONE);
		lblReadType.setText("Read type:");
		lblReadType.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		comboReadType = new Combo(compositeDefinition, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER);
		comboReadType.setItems(new String[] { ConfigUtils.LibraryReadType.SHORT.getReadType(), ConfigUtils.LibraryReadType.LONG.getReadType(), ConfigUtils.LibraryReadType.REFERENCE.getReadType() });
		comboReadType.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		Label lblLibraryFormat = new Label(compositeDefinition, SWT.NONE);
		lblLibraryFormat.setText("Library format:");
		lblLibraryFormat.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		comboLibraryFormat = new Combo(compositeDefinition, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER);
		comboLibraryFormat.setItems(new String[] { ConfigUtils.LibraryLibraryFormat.SINGLE_END.getLibraryFormat(), ConfigUtils.LibraryLibraryFormat.PAIR_END_SEPARATE.getLibraryFormat(), ConfigUtils.LibraryLibraryFormat.PAIR_END_INTERLEAVED.getLibraryFormat(), ConfigUtils.LibraryLibraryFormat.MATE_PAIR_SEPARATE.getLibraryFormat(), ConfigUtils.LibraryLibraryFormat.MATE_PAIR_INTERLEAVED.getLibraryFormat()});
		comboLibraryFormat.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		Label lblInsertSize = new Label(compositeDefinition, SWT.NONE);
		lblInsertSize.setText("Ins size/len:");
		lblInsertSize.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		
		textInsertSize = new Text(compositeDefinition, SWT.BORDER | SWT.SINGLE);
		textInsertSize.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		Label lblInsertSizeStdDev = new Label(compositeDefinition, SWT.NONE);
		lblInsertSizeStdDev.setText("Ins size/len std dev:");
		lblInsertSizeStdDev.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		
		textInsertSizeStdDev = new Text(compositeDefinition, SWT.BORDER | SWT.SINGLE);
		textInsertSizeStdDev.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		Label lblOrientation = new Label(compositeDefinition, SWT.NONE);
		lblOrientation.setText("Orientation:");
		lblOrientation.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		
		comboOrientation = new Combo(compositeDefinition, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER);
		comboOrientation.setItems(new String[] { ConfigUtils.LibraryOrientation.FR.getOrientation(), ConfigUtils.LibraryOrientation.RF.getOrientation() });
		comboOrientation.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		Label lblMaxReadLength = new Label(compositeDefinition, SWT.NONE);
		lblMaxReadLength.setText("Max read len:");
		lblMaxReadLength.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		
		textMaxReadLength = new Text(compositeDefinition, SWT.BORDER | SWT.SINGLE);
		textMaxReadLength.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		
		// A fixed width hint of 240 pixels keeps the settings group narrow next to the file table.
		compositeDefinition.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		((GridData) compositeDefinition.getLayoutData()).widthHint = 240;
		
		Composite compositeDefinition2 = new Composite(this, SWT.NONE);
		compositeDefinition2.setLayout(new GridLayout(2, false));
		
		
		Label lblAvgInsSize = new Label(compositeDefinition2, SWT.NONE);
		lblAvgInsSize.setText("Avg Ins Size:");
		lblAvgInsSize.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		
		textAvgInsSize = new Text(compositeDefinition2, SWT.BORDER | SWT.SINGLE);
		textAvgInsSize.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		Label lblReverseSequence = new Label(compositeDefinition2, SWT.NONE);
		lblReverseSequence.setText("Reverse seqs:");
		lblReverseSequence.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		
		// This combo is not read-only, so the user can type any text; getConfigLibrary treats any
		// non-empty text other than exactly "NO" as true.
		comboReverseSequence = new Combo(compositeDefinition2, SWT.NONE);
		comboReverseSequence.setItems(new String[] { "NO", "YES" });
		comboReverseSequence.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		Label lblAsmFlags = new Label(compositeDefinition2, SWT.NONE);
		lblAsmFlags.setText("Asm flag:");
		lblAsmFlags.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		
		textAsmFlag = new Text(compositeDefinition2, SWT.BORDER | SWT.SINGLE);
		textAsmFlag.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		Label lblRdLenCutoff = new Label(compositeDefinition2, SWT.NONE);
		lblRdLenCutoff.setText("Rd len cutoff:");
		lblRdLenCutoff.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		
		
		textRdLenCutoff = new Text(compositeDefinition2, SWT.BORDER | SWT.SINGLE);
		textRdLenCutoff.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		Label lblRank = new Label(compositeDefinition2, SWT.NONE);
		lblRank.setText("Rank:");
		lblRank.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		
		textRank = new Text(compositeDefinition2, SWT.BORDER | SWT.SINGLE);
		textRank.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		Label lblPairNumCutoff = new Label(compositeDefinition2, SWT.NONE);
		lblPairNumCutoff.setText("Pair num cutoff:");
		lblPairNumCutoff.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		
		textPairNumCutoff = new Text(compositeDefinition2, SWT.BORDER | SWT.SINGLE);
		textPairNumCutoff.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		Label lblMapLen = new Label(compositeDefinition2, SWT.NONE);
		lblMapLen.setText("Map len:");
		lblMapLen.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		
		textMapLen = new Text(compositeDefinition2, SWT.BORDER | SWT.SINGLE);
		textMapLen.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		
		compositeDefinition2.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		((GridData) compositeDefinition2.getLayoutData()).widthHint = 240;
		
		
		// A horizontal separator spanning all three columns, placed 10 pixels below the panels.
		Label lblSeparator = new Label(this, SWT.SEPARATOR | SWT.HORIZONTAL);
		lblSeparator.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		((GridData) lblSeparator.getLayoutData()).verticalIndent = 10;
	}
	
	/**
	 * Removal is handled by configComposite, which receives this composite itself.
	 */
	private void deleteThisLibrary(final ConfigPreviewComposite configComposite) {
		configComposite.deleteLibraryComposite(this);
	}
	
	/**
	 * Check state lives in the column 0 text of each row; the input list is updated from it only
	 * before a drop rebuilds the rows. Unchecked rows are returned with the "!" prefix and checked
	 * ones without it, which markActiveFiles reverses on load.
	 */
	public String[] getFiles() {
		ArrayList<String> listFiles = new ArrayList<String>();
		
		// Rows are read in table order, so row 0 gives entry 0; an unchecked "/data/a.fq" row
		// yields "!/data/a.fq".
		for (TableItem item : table.getItems()) {
			if (item.getText(0).equals(ICON_UNCHECKED)) {
				listFiles.add(FILE_DISABLED + item.getText(1));
			} else {
				listFiles.add(item.getText(1));
			}
		}

		return listFiles.toArray(new String[listFiles.size()]);
	}

	/**
	 * Reads every widget into a new ConfigLibrary. An empty or unselected widget leaves that
	 * setting unset, except reverse sequence, which is always set.
	 */
	public ConfigLibrary getConfigLibrary() {
		LibraryReadType readType = null;
		LibraryLibraryFormat libraryFormat = null;
		
		// With no read type or library format chosen, null is passed to the constructor for that
		// value.
		if (comboReadType.getSelectionIndex() != -1) {
			readType = ConfigUtils.getReadType(comboReadType.getText());
		}
		
		if (comboLibraryFormat.getSelectionIndex() != -1) {
			libraryFormat = ConfigUtils.getLibraryFormat(comboLibraryFormat.getText());
		}
		
		// comboFormat text is passed even when nothing is selected, in which case it is the empty
		// string.
		ConfigLibrary configLibrary = new ConfigLibrary(getFiles(), ConfigUtils.getFileFormat(comboFormat.getText()), readType, libraryFormat);
		
		
		
		if (!textInsertSize.getText().isEmpty()) {
			// Integer.parseInt throws NumberFormatException on non-numeric text. validate() rejects
			// non-numeric text in this field, the std dev and max read length.
			configLibrary.setInsertSize(Integer.parseInt(textInsertSize.getText()));
		}
		
		if (!textInsertSizeStdDev.getText().isEmpty()) {
			// Float.parseFloat also accepts forms such as "1e2" or "2.5f".
			configLibrary.setInsertSizeStdDev(Float.parseFloat(textInsertSizeStdDev.getText()));
		}

		if (!textMaxReadLength.getText().isEmpty()) {
			configLibrary.setMaxReadLen(Integer.parseInt(textMaxReadLength.getText()));
		}
		
		// Orientation is set only when the text matches one of the two enum strings.
		if (!comboOrientation.getText().isEmpty()) {
			if (comboOrientation.getText().equals(ConfigUtils.LibraryOrientation.FR.getOrientation())) {
				configLibrary.setLibraryOrientation(ConfigUtils.LibraryOrientation.FR);
			} else if (comboOrientation.getText().equals(ConfigUtils.LibraryOrientation.RF.getOrientation())) {
				configLibrary.setLibraryOrientation(ConfigUtils.LibraryOrientation.RF);
			}
		}
		
		if (!textAvgInsSize.getText().isEmpty()) {
			// String.valueOf on a String returns the same text, so this field and the ones below
			// are stored exactly as typed.
			configLibrary.setAverageInsertSize(String.valueOf(textAvgInsSize.getText()));
		}
		
		// Worked cases: "" or "NO" give false, while "YES", "yes" and even "no" give true.
		if (!comboReverseSequence.getText().isEmpty() && !comboReverseSequence.getText().equals("NO")) {
			configLibrary.setReverseSequence(true);
		} else {
			configLibrary.setReverseSequence(false);
		}
		
		if (!textAsmFlag.getText().isEmpty()) {
			configLibrary.setAsmFlags(String.valueOf(textAsmFlag.getText()));
		}
		
		if (!textRdLenCutoff.getText().isEmpty()) {
			configLibrary.setRdLenCutoff(String.valueOf(textRdLenCutoff.getText()));
		}
		
		if (!textRank.getText().isEmpty()) {
			configLibrary.setRank(String.valueOf(textRank.getText()));
		}
		
		if (!textPairNumCutoff.getText().isEmpty()) {
			configLibrary.setPairNumCutoff(String.valueOf(textPairNumCutoff.getText()));
		}
		
		if (!textMapLen.getText().isEmpty()) {
			configLibrary.setMapLen(String.valueOf(textMapLen.getText()));
		}
		
		
		return configLibrary;
	}

	/**
	 * Loads a ConfigLibrary into the widgets. Fields are written only when the config has a value,
	 * so an absent value leaves whatever text the widget already holds.
	 */
	public void initInterface(ConfigLibrary configLibrary) {
		// setInput builds the rows at once, all unchecked by the label provider, so
		// markActiveFiles must run after it to restore the marks from the "!" prefixes.
		tableViewer.setInput(configLibrary.getFiles());
		markActiveFiles();
		
		// The loop does not stop at a match, so the last matching item is selected; with no match
		// the selection stays as it was.
		for (int i = 0; i < comboFormat.getItemCount(); i++) {
			if (comboFormat.getItem(i).equals(configLibrary.getLibraryInputFormat().getFileFormat())) {
				comboFormat.select(i);
			}
		}

		if (configLibrary.getLibraryReadType() != null) {
			for (int i = 0; i < comboReadType.getItemCount(); i++) {
				if (comboReadType.getItem(i).equals(configLibrary.getLibraryReadType().getReadType())) {
					comboReadType.select(i);
				}
			}
		}

		if (configLibrary.getLibraryLibraryFormat() != null) {
			for (int i = 0; i < comboLibraryFormat.getItemCount(); i++) {
				if (comboLibraryFormat.getItem(i).equals(configLibrary.getLibraryLibraryFormat().getLibraryFormat())) {
					comboLibraryFormat.select(i);
				}
			}	
		}
		
		// -1 marks an unset numeric value in ConfigLibrary, and the text field is then left alone.
		if (configLibrary.getInsertSize() != -1) {
			textInsertSize.setText(String.valueOf(configLibrary.getInsertSize()));
		}
		
		// The int -1 is widened to -1.0f for the float comparison.
		if (configLibrary.getInsertSizeStdDev() != -1) {
			textInsertSizeStdDev.setText(String.valueOf(configLibrary.getInsertSizeStdDev()));
		}
		
		if (configLibrary.getMaxReadLen() != -1) {
			textMaxReadLength.setText(String.valueOf(configLibrary.getMaxReadLen()));
		}
		
		if (configLibrary.getLibraryOrientation() != null) {
			for (int i = 0; i < comboOrientation.getItemCount(); i++) {
				if (comboOrientation.getItem(i).equals(configLibrary.getLibraryOrientation().getOrientation())) {
					comboOrientation.select(i);
				}
			}	
		}
		
		if (configLibrary.getAverageInsertSize() != null && !configLibrary.getAverageInsertSize().isEmpty()) {
			textAvgInsSize.setText(String.valueOf(configLibrary.getAverageInsertSize()));
		}
		
		// Index 0 is "NO" and index 1 is "YES", following the setItems order.
		if (!configLibrary.isReverseSequence()) {
			comboReverseSequence.select(0);
		} else {
			comboReverseSequence.select(1);
		}
		
		if (configLibrary.getAsmFlags() != null && !configLibrary.getAsmFlags().isEmpty()) {
			textAsmFlag.setText(String.valueOf(configLibrary.getAsmFlags()));
		}
		
		if (configLibrary.getRdLenCutoff() != null && !configLibrary.getRdLenCutoff().isEmpty()) {
			textRdLenCutoff.setText(String.valueOf(configLibrary.getRdLenCutoff()));
		}
		
		if (configLibrary.getRank() != null && !configLibrary.getRank().isEmpty()) {
			textRank.setText(String.valueOf(configLibrary.getRank()));
		}
		
		if (configLibrary.getPairNumCutoff() != null && !configLibrary.getPairNumCutoff().isEmpty()) {
			textPairNumCutoff.setText(String.valueOf(configLibrary.getPairNumCutoff()));
		}
		
		if (configLibrary.getMapLen() != null && !configLibrary.getMapLen().isEmpty()) {
			textMapLen.setText(String.valueOf(configLibrary.getMapLen()));
		}
		
	}
	
	/**
	 * Walks the input list and uses counter as the row index, so there must be at least as many
	 * table rows as list entries, which a prior setInput or refresh provides. Each entry is also
	 * printed to standard output. "!/a.fq" makes its row unchecked and "/b.fq" makes its row
	 * checked.
	 */
	private void markActiveFiles() {
		int counter = 0;
		
		for (String i : (ArrayList<String>) tableViewer.getInput()) {
			System.out.println("i: " + i);
			if (i.startsWith(FILE_DISABLED)) {
				table.getItem(counter).setText(0, ICON_UNCHECKED);
			} else {
				table.getItem(counter).setText(0, ICON_CHECKED);
			}
			
			counter++;
		}
	}
	
	/**
	 * -1 leaves the field unchanged, matching the sentinel used by initInterface; the two setters
	 * below follow the same rule.
	 */
	public void setInsertSize(int insertSize) {
		if (insertSize != -1) {
			textInsertSize.setText(String.valueOf(insertSize));
		}
	}
	
	public void setInsertSizeStdDev(float insertSizeStdDev) {
		if (insertSizeStdDev != -1) {
			textInsertSizeStdDev.setText(String.valueOf(insertSizeStdDev));
		}
	}

	public void setMaxReadLength(int maxReadLength) {
		if (maxReadLength != -1) {
			textMaxReadLength.setText(String.valueOf(maxReadLength));
		}
	}

	/**
	 * Returns false at the first failing check, with no message about which field failed; true
	 * means getConfigLibrary will not throw while parsing the three number fields.
	 */
	public boolean validate() {
		// File format, read type and library format must all be chosen for every library format.
		if (comboFormat.getSelectionIndex() == -1) {
			return false;
		}
		
		if (comboReadType.getSelectionIndex() == -1) {
			return false;
		}
		
		if (comboLibraryFormat.getSelectionIndex() == -1) {
			return false;
		}
		
		// Maps the selected text back to its enum so it can be compared with the four paired
		// formats.
		LibraryLibraryFormat libraryFormat = ConfigUtils.getLibraryFormat(comboLibraryFormat.getText());
		
		// Every paired or mate-pair format needs an insert size parsing as an int of at least 0, a
		// std dev parsing as a float of at least 0, and a chosen orientation. Empty text fails to
		// parse and so fails validation. Single-end needs only the three combos; non-empty number
		// fields must still parse for every format.
		if (libraryFormat.equals(LibraryLibraryFormat.MATE_PAIR_INTERLEAVED) || libraryFormat.equals(LibraryLibraryFormat.MATE_PAIR_SEPARATE) || libraryFormat.equals(LibraryLibraryFormat.PAIR_END_INTERLEAVED) ||
				libraryFormat.equals(LibraryLibraryFormat.PAIR_END_SEPARATE)) {
			
			
			try {
				// Worked cases: "300" passes, "-5" fails the range check, and "" or "3.5" throw
				// NumberFormatException, which also fails.
				int insertSize = Integer.parseInt(textInsertSize.getText());
				
				if (insertSize < 0) {
					return false;
				}
			} catch (Exception e) {
				return false;
			}
			
			try {
				float insertSizeStdDev = Float.parseFloat(textInsertSizeStdDev.getText());
				
				if (insertSizeStdDev < 0) {
					return false;
				}
			} catch (Exception e) {
				return false;
			}

			if (comboOrientation.getSelectionIndex() == -1) {
				return false;
			}
		}
		
		// These parses repeat the ones in getConfigLibrary, so any non-empty number field must
		// parse whatever the format; a negative max read length is still accepted.
		try {
			if (!textInsertSize.getText().isEmpty()) {
				Integer.parseInt(textInsertSize.getText());
			}
			if (!textInsertSizeStdDev.getText().isEmpty()) {
				Float.parseFloat(textInsertSizeStdDev.getText());
			}
			if (!textMaxReadLength.getText().isEmpty()) {
				Integer.parseInt(textMaxReadLength.getText());
			}
		} catch (NumberFormatException e) {
			return false;
		}
		
		
		return true;
	}
	
	/**
	 * Turns dropped FTP paths into file rows: each directory adds the regular files it holds
	 * directly, and any other path is added as a single entry. The current check marks are then
	 * written into the list as "!" prefixes before the viewer rebuilds its rows.
	 */
	public void  performFTPDrop(String dropFiles) throws Exception {
	try {
    		// Host, user and password come from the preference keys shown, each defaulting to the
    		// empty string; 21 is the standard FTP control port.
    		FTPClient conn = FTPManager.getClient(PreferenceManager.getInstance().get("ssh_host", ""), 21, PreferenceManager.getInstance().get("ssh_user", ""), PreferenceManager.getInstance().get("ssh_password", ""));
    		
    		// "|" is escaped because split takes a regex; "ftp:/data/run1|ftp:/data/r.fq" gives
    		// two paths.
    		for (String ftpFile : dropFiles.split("\\|")){
    			// replace removes every "ftp:" in the path, not only a leading one.
    			ftpFile = ftpFile.replace("ftp:", "");
    			// A successful change marks the path as a directory and makes it the working
    			// directory for the listing and for any later relative path.
    			boolean resChange = conn.changeWorkingDirectory(ftpFile);
    			
    			if (resChange) {
    				// Only regular files directly inside the directory are added; subdirectories
    				// are skipped and not searched.
    				for (FTPFile file : conn.listFiles()) {
    					if (file.isFile()) {
    						((ArrayList<String>) tableViewer.getInput()).add(PipelineUtils.sanitizeFilePath(conn.printWorkingDirectory() + "/" + file.getName()));
    					}
    				}
    			} else {
    				((ArrayList<String>) tableViewer.getInput()).add(PipelineUtils.sanitizeFilePath(conn.printWorkingDirectory() + "/" + ftpFile));
    			}
    			
    		}
    		
    		// Store the current check marks of the existing rows as "!" prefixes in the input list.
    		ArrayList<String> input = (ArrayList<String>) tableViewer.getInput();
    		// New paths were appended at the end, so the first getItemCount entries still match
    		// the existing rows. The new entries carry no "!", so their rows come out checked.
    		for (int i = 0; i < table.getItemCount(); i++) {
    			String file = input.get(i);
    			if (file.startsWith(FILE_DISABLED)) {
    				file = file.substring(FILE_DISABLED.length());
    			}
    			// Any old prefix is stripped first, so a row is never stored with two "!" marks.
    			input.set(i, table.getItem(i).getText(0).equals(ICON_UNCHECKED) ? FILE_DISABLED + file : file);
    		}
    		
    		// refresh rebuilds every row as unchecked, and markActiveFiles then applies the marks
    		// just stored in the list.
    		tableViewer.refresh();
    		markActiveFiles();
    		
    	} catch (Exception e) {
    		e.printStackTrace();
    		// Only the cause's message is passed on, after its stack trace is printed, and
    		// performDrop shows it in an error dialog.
    		throw new Exception("FTP error: " + e.getMessage());
    	}
	}

}
