/*
 * Edits one sequencing-library entry of a configuration in an SWT panel: a checkable table of
 * remote file paths, plus two columns of combos and text fields for library settings. Files arrive
 * when FTP paths are dropped onto the table, and performFTPDrop resolves them over an FTP
 * connection into the viewer's input list. initInterface fills the widgets from a ConfigLibrary,
 * and validate followed by getConfigLibrary reads them back into a new one. A file's enabled state
 * exists in two forms that the code keeps in step: the icon in table column 0, and a FILE_DISABLED
 * prefix on the path string in the input list and in getFiles output. When the user confirms
 * deletion, the owning ConfigComposite is asked to remove this panel.
 */
package com.calvetro.config.views;

import com.calvetro.commons.model.FTPManager;
import com.calvetro.config.views.ConfigUtils.LibraryInputFormat;
import com.calvetro.config.views.ConfigUtils.LibraryLibraryFormat;
import com.calvetro.config.views.ConfigUtils.LibraryOrientation;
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

/**
 * Laid out as a three-column grid: a row of three heading labels, then the file panel and the two
 * settings panels side by side, then a separator spanning all three columns.
 */
public class LibraryComposite extends Composite {

	/**
	 * The settings widgets below are filled by initInterface and read by validate and
	 * getConfigLibrary; an empty text field means the value is unset.
	 */
	private Combo comboFormat;
	private Combo comboReadType;
	private Combo comboLibraryFormat;
	private Text textInsertSize;
	private Text textInsertSizeStdDev;
	private Combo comboOrientation;
	private Text textMaxReadLength;
	private Text textAvgInsSize;
	private Combo comboReverseSequence;
	private Text textAsmFlag;
	private Text textRdLenCutoff;
	private Text textRank;
	private Text textPairNumCutoff;
	private Text textMapLen;
	/**
	 * The delete button, markActiveFiles and performFTPDrop all cast its input to
	 * ArrayList<String>, so anything passed to setInput must be one; row i of the table shows
	 * element i of that list.
	 */
	private TableViewer tableViewer;
	private Table table;
	/**
	 * Column 0 of each row holds one of these two icons, and getFiles decides from it whether a
	 * file is enabled; the same icons on the column header act as a toggle for all rows.
	 */
	private static final String ICON_UNCHECKED = "☐";
	private static final String ICON_CHECKED = "☑";
	/**
	 * Prefix on a path string that marks the file as unchecked: getFiles adds it, markActiveFiles
	 * turns it back into icons, and the file-name column strips it for display.
	 */
	private static final String FILE_DISABLED = "!";

	/**
	 * Create the composite.
	 */
	public LibraryComposite(Composite parent, int style, ConfigComposite configComposite) {
		super(parent, style);
		setLayout(new GridLayout(3, false));

		Label lblFiles = new Label(this, SWT.NONE);
		lblFiles.setText("Library files:");
		lblFiles.setLayoutData(new GridData(GridData.BEGINNING, SWT.CENTER, false, false, 1, 1));

		Label lblLibraryDefinition = new Label(this, SWT.NONE);
		lblLibraryDefinition.setText("Library settings 1:");
		lblLibraryDefinition.setLayoutData(new GridData(GridData.BEGINNING, SWT.CENTER, false, false, 1, 1));

		Label lblAdvancedSettings = new Label(this, SWT.NONE);
		lblAdvancedSettings.setText("Library settings 2:");
		lblAdvancedSettings.setLayoutData(new GridData(GridData.BEGINNING, SWT.CENTER, false, false, 1, 1));

		Composite compositeFiles = new Composite(this, SWT.NONE);
		compositeFiles.setLayout(new GridLayout(2, false));

		tableViewer = new TableViewer(compositeFiles,
				SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER | SWT.READ_ONLY);
		table = tableViewer.getTable();
		table.setLayoutData(new GridData(GridData.BEGINNING, GridData.FILL, false, true, 2, 1));
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		((GridData) table.getLayoutData()).widthHint = 500;

		tableViewer.setContentProvider(ArrayContentProvider.getInstance());
		tableViewer.addDragSupport(DND.DROP_MOVE, new Transfer[] { TextTransfer.getInstance() },
				new DragSourceAdapter() {
					public void dragSetData(DragSourceEvent event) {

					}
				});

		tableViewer.addDropSupport(DND.DROP_MOVE | DND.DROP_COPY, new Transfer[] { TextTransfer.getInstance() },
				new ViewerDropAdapter(tableViewer) {
					@Override
					public boolean validateDrop(Object target, int operation, TransferData transferType) {
						return true;
					}

					// Returning false makes ViewerDropAdapter report the drop as not performed,
					// even when files were added. A failure inside performFTPDrop is printed and
					// shown to the user in an error dialog.
					@Override
					public boolean performDrop(Object data) {
						String strSelection = data.toString();
						try {
							performFTPDrop(strSelection);
						} catch (Exception e) {
							e.printStackTrace();
							MessageDialog.openError(getShell(), "FTP error", e.getMessage());
						}
						return false;
					}
				});

		// Starts with an empty, mutable ArrayList so that drops and deletes can add to and remove
		// from the input directly.
		tableViewer.setInput(new ArrayList<String>());

		TableViewerColumn columnSelect = new TableViewerColumn(tableViewer, SWT.NONE);
		columnSelect.getColumn().setText(ICON_UNCHECKED);
		columnSelect.getColumn().setWidth(30);
		// Every row gets the unchecked icon whenever labels are recomputed, as on setInput or
		// refresh, until markActiveFiles sets the icons from the FILE_DISABLED prefixes.
		columnSelect.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				return ICON_UNCHECKED;
			}

		});

		// Clicking the header flips the header icon and gives every row the new icon; for example,
		// an unchecked header over three rows becomes a checked header over three checked rows.
		// Only widget text changes here; the input list keeps its prefixes until performFTPDrop
		// copies the icons back, and getFiles reads the icons directly.
		columnSelect.getColumn().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (columnSelect.getColumn().getText().equals(ICON_UNCHECKED)) {
					columnSelect.getColumn().setText(ICON_CHECKED);
					for (int i = 0; i < table.getItemCount(); i++) {
						TableItem item = table.getItem(i);
						item.setText(0, ICON_CHECKED);
					}
				} else {
					columnSelect.getColumn().setText(ICON_UNCHECKED);
					for (int i = 0; i < table.getItemCount(); i++) {
						TableItem item = table.getItem(i);
						item.setText(0, ICON_UNCHECKED);
					}
				}
			}

		});

		// Selecting a row flips its icon. setText(String) on a TableItem writes column 0, the same
		// cell that was read. With several rows selected, only the row at getSelectionIndex flips.
		table.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				final int selectedColumnIndex = table.getSelectionIndex();
				final String value = table.getItem(selectedColumnIndex).getText(0);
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
		// Shows the path with every occurrence of FILE_DISABLED removed, so getFiles, which reads
		// this column, gets the bare path and adds the prefix itself from the icon.
		columnFileNames.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				return ((String) element).replace(FILE_DISABLED, "");
			}

		});

		Label lblDropHere = new Label(compositeFiles, SWT.WRAP);
		lblDropHere.setText("Drop here remote files from your FTP viewer");
		lblDropHere.setLayoutData(new GridData(GridData.BEGINNING, SWT.CENTER, false, false, 2, 1));

		Label lblUncheckedFiles = new Label(compositeFiles, SWT.WRAP);
		lblUncheckedFiles.setText("Unchecked files will not be used");
		lblUncheckedFiles.setLayoutData(new GridData(GridData.BEGINNING, SWT.CENTER, false, false, 2, 1));

		Button btnDeleteFiles = new Button(compositeFiles, SWT.PUSH);
		btnDeleteFiles.setText("Delete selected files");
		btnDeleteFiles.setLayoutData(new GridData(GridData.BEGINNING, SWT.CENTER, false, false));
		btnDeleteFiles.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The widget rows and the matching entries of the viewer's input list are removed.
				int[] indices = table.getSelectionIndices();
				// Removing from the highest index down keeps each remaining index valid. With
				// selected rows {3, 1}, element 3 goes first and then element 1; removing 1 first
				// would shift the old element 3 to index 2. indices[i] is an int, so the
				// positional remove(int) overload is chosen.
				Arrays.sort(indices);
				@SuppressWarnings("unchecked")
				ArrayList<String> input = (ArrayList<String>) tableViewer.getInput();
				for (int i = indices.length - 1; i >= 0; i--) {
					input.remove(indices[i]);
				}
				// The widget rows are dropped to match the list without a refresh, so the other
				// rows keep their current icons.
				table.remove(indices);
			}
		});

		Button btnDeleteLibrary = new Button(compositeFiles, SWT.PUSH);
		btnDeleteLibrary.setText("Delete this library");
		btnDeleteLibrary.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
		btnDeleteLibrary.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Nothing is removed unless the user confirms in the dialog.
				if (MessageDialog.openConfirm(getShell(), "Delete library",
						"Continue deleting this library configuration?")) {
					deleteThisLibrary(configComposite);
				}
			}
		});

		compositeFiles.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 1, 1));

		Composite compositeDefinition = new Composite(this, SWT.NONE);
		compositeDefinition.setLayout(new GridLayout(2, false));

		Label lblFileFormat = new Label(compositeDefinition, SWT.NONE);
		lblFileFormat.setText("File format:");
		lblFileFormat.setLayoutData(new GridData(GridData.BEGINNING, SWT.CENTER, false, false));

		comboFormat = new Combo(compositeDefinition, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER);
		// Options are the display strings of the ConfigUtils enums; getConfigLibrary and
		// initInterface map between these strings and enum values by exact text, so the two must
		// match.
		comboFormat.setItems(new String[] { LibraryInputFormat.FASTQ.getFileFormat(),
				LibraryInputFormat.FASTA.getFileFormat() });
		comboFormat.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false));
		comboFormat.select(0);

		Label lblFileType = new Label(compositeDefinition, SWT.NONE);
		lblFileType.setText("Read type:");
		lblFileType.setLayoutData(new GridData(GridData.BEGINNING, SWT.CENTER, false, false));

		comboReadType = new Combo(compositeDefinition, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER);
		comboReadType.setItems(new String[] { LibraryReadType.SHORT.getReadType(),
				LibraryReadType.LONG.getReadType(), LibraryReadType.REFERENCE.getReadType() });
		comboReadType.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false));
		comboReadType.select(0);

		Label lblLibraryFormat = new Label(compositeDefinition, SWT.NONE);
		lblLibraryFormat.setText("Library format:");
		lblLibraryFormat.setLayoutData(new GridData(GridData.BEGINNING, SWT.CENTER, false, false));

		comboLibraryFormat = new Combo(compositeDefinition, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER);
		comboLibraryFormat.setItems(new String[] { LibraryLibraryFormat.SINGLE_END.getLibraryFormat(),
				LibraryLibraryFormat.PAIR_END_SEPARATE.getLibraryFormat(),
				LibraryLibraryFormat.PAIR_END_INTERLEAVED.getLibraryFormat(),
				LibraryLibraryFormat.MATE_PAIR_SEPARATE.getLibraryFormat(),
				LibraryLibraryFormat.MATE_PAIR_INTERLEAVED.getLibraryFormat() });
		comboLibraryFormat.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false));
		comboLibraryFormat.select(0);

		Label lblInsertSize = new Label(compositeDefinition, SWT.NONE);
		lblInsertSize.setText("Ins size/len:");
		lblInsertSize.setLayoutData(new GridData(GridData.BEGINNING, SWT.CENTER, false, false));

		textInsertSize = new Text(compositeDefinition, SWT.SINGLE | SWT.BORDER);
		textInsertSize.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false));

		Label lblInsertSizeStdDev = new Label(compositeDefinition, SWT.NONE);
		lblInsertSizeStdDev.setText("Ins size/len std dev:");
		lblInsertSizeStdDev.setLayoutData(new GridData(GridData.BEGINNING, SWT.CENTER, false, false));

		textInsertSizeStdDev = new Text(compositeDefinition, SWT.SINGLE | SWT.BORDER);
		textInsertSizeStdDev.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false));

		Label lblOrientation = new Label(compositeDefinition, SWT.NONE);
		lblOrientation.setText("Orientation:");
		lblOrientation.setLayoutData(new GridData(GridData.BEGINNING, SWT.CENTER, false, false));

		// Unlike the format, read type, library format and reverse combos, this one starts with no
		// selection; validate requires one only for paired formats.
		comboOrientation = new Combo(compositeDefinition, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER);
		comboOrientation.setItems(new String[] { LibraryOrientation.FR.getOrientation(),
				LibraryOrientation.RF.getOrientation() });
		comboOrientation.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false));

		Label lblMaxReadLen = new Label(compositeDefinition, SWT.NONE);
		lblMaxReadLen.setText("Max read len:");
		lblMaxReadLen.setLayoutData(new GridData(GridData.BEGINNING, SWT.CENTER, false, false));

		textMaxReadLength = new Text(compositeDefinition, SWT.SINGLE | SWT.BORDER);
		textMaxReadLength.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false));

		compositeDefinition.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING, false, false));
		((GridData) compositeDefinition.getLayoutData()).widthHint = 240;

		Composite compositeSettings = new Composite(this, SWT.NONE);
		compositeSettings.setLayout(new GridLayout(2, false));

		Label lblAverageInsertSize = new Label(compositeSettings, SWT.NONE);
		lblAverageInsertSize.setText("Avg Ins Size:");
		lblAverageInsertSize.setLayoutData(new GridData(GridData.BEGINNING, SWT.CENTER, false, false));

		textAvgInsSize = new Text(compositeSettings, SWT.SINGLE | SWT.BORDER);
		textAvgInsSize.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false));

		Label lblReverseSequence = new Label(compositeSettings, SWT.NONE);
		lblReverseSequence.setText("Reverse seqs:");
		lblReverseSequence.setLayoutData(new GridData(GridData.BEGINNING, SWT.CENTER, false, false));

		comboReverseSequence = new Combo(compositeSettings, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER);
		// initInterface selects by position, index 0 for false and 1 for true, so this order must
		// stay.
		comboReverseSequence.setItems(new String[] { "NO", "YES" });
		comboReverseSequence.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false));
		comboReverseSequence.select(0);

		Label lblAsmFlag = new Label(compositeSettings, SWT.NONE);
		lblAsmFlag.setText("Asm flag:");
		lblAsmFlag.setLayoutData(new GridData(GridData.BEGINNING, SWT.CENTER, false, false));

		textAsmFlag = new Text(compositeSettings, SWT.SINGLE | SWT.BORDER);
		textAsmFlag.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false));

		Label lblRdLenCutoff = new Label(compositeSettings, SWT.NONE);
		lblRdLenCutoff.setText("Rd len cutoff:");
		lblRdLenCutoff.setLayoutData(new GridData(GridData.BEGINNING, SWT.CENTER, false, false));

		textRdLenCutoff = new Text(compositeSettings, SWT.SINGLE | SWT.BORDER);
		textRdLenCutoff.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false));

		Label lblRank = new Label(compositeSettings, SWT.NONE);
		lblRank.setText("Rank:");
		lblRank.setLayoutData(new GridData(GridData.BEGINNING, SWT.CENTER, false, false));

		textRank = new Text(compositeSettings, SWT.SINGLE | SWT.BORDER);
		textRank.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false));

		Label lblPairNumCutoff = new Label(compositeSettings, SWT.NONE);
		lblPairNumCutoff.setText("Pair num cutoff:");
		lblPairNumCutoff.setLayoutData(new GridData(GridData.BEGINNING, SWT.CENTER, false, false));

		textPairNumCutoff = new Text(compositeSettings, SWT.SINGLE | SWT.BORDER);
		textPairNumCutoff.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false));

		Label lblMapLen = new Label(compositeSettings, SWT.NONE);
		lblMapLen.setText("Map len:");
		lblMapLen.setLayoutData(new GridData(GridData.BEGINNING, SWT.CENTER, false, false));

		textMapLen = new Text(compositeSettings, SWT.SINGLE | SWT.BORDER);
		textMapLen.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false));

		compositeSettings.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING, false, false));
		((GridData) compositeSettings.getLayoutData()).widthHint = 240;

		Label lblLine = new Label(this, SWT.SEPARATOR | SWT.HORIZONTAL);
		lblLine.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false, 3, 1));
		((GridData) lblLine.getLayoutData()).verticalIndent = 10;
	}

	/**
	 * Passes this composite to its owner, which does the removal.
	 */
	private void deleteThisLibrary(ConfigComposite configComposite) {
		configComposite.deleteLibraryComposite(this);
	}

	/**
	 * Builds one string per table row, in row order, from widget text: the path in column 1,
	 * prefixed with FILE_DISABLED when column 0 shows the unchecked icon. For example, a checked
	 * row "/data/a.fq" and an unchecked row "/data/b.fq" give ["/data/a.fq", "!/data/b.fq"]. An
	 * empty table gives an empty array.
	 */
	public String[] getFiles() {
		ArrayList<String> listFiles = new ArrayList<String>();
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
	 * Any insert size, std dev or max read length that is not empty must parse as a number, or
	 * NumberFormatException escapes; validate() checks this for every library format. Reverse
	 * sequence is true for any text other than empty or "NO". comboFormat is read without a
	 * selection check, so validate() should pass first.
	 */
	public ConfigLibrary getConfigLibrary() {
		// These stay null when their combo has no selection, and the ConfigLibrary constructor
		// then receives null.
		LibraryReadType readType = null;
		LibraryLibraryFormat libraryFormat = null;

		if (comboReadType.getSelectionIndex() != -1) {
			readType = ConfigUtils.getReadType(comboReadType.getText());
		}
		if (comboLibraryFormat.getSelectionIndex() != -1) {
			libraryFormat = ConfigUtils.getLibraryFormat(comboLibraryFormat.getText());
		}

		// File enabled state comes from the current icons through getFiles, not from the prefixes
		// in the input list.
		ConfigLibrary configLibrary = new ConfigLibrary(getFiles(), ConfigUtils.getFileFormat(comboFormat.getText()),
				readType, libraryFormat);

		if (!textInsertSize.getText().isEmpty()) {
			configLibrary.setInsertSize(Integer.parseInt(textInsertSize.getText()));
		}
		if (!textInsertSizeStdDev.getText().isEmpty()) {
			configLibrary.setInsertSizeStdDev(Float.parseFloat(textInsertSizeStdDev.getText()));
		}
		if (!textMaxReadLength.getText().isEmpty()) {
			configLibrary.setMaxReadLen(Integer.parseInt(textMaxReadLength.getText()));
		}
		// Text that matches neither orientation string leaves the orientation unset.
		if (!comboOrientation.getText().isEmpty()) {
			if (comboOrientation.getText().equals(LibraryOrientation.FR.getOrientation())) {
				configLibrary.setLibraryOrientation(LibraryOrientation.FR);
			} else if (comboOrientation.getText().equals(LibraryOrientation.RF.getOrientation())) {
				configLibrary.setLibraryOrientation(LibraryOrientation.RF);
			}
		}
		// From here on, values are passed on as the typed string, without parsing.
		if (!textAvgInsSize.getText().isEmpty()) {
			configLibrary.setAverageInsertSize(String.valueOf(textAvgInsSize.getText()));
		}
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
	 * Loads a saved library into the widgets. The file list becomes the viewer input, so it must
	 * be an ArrayList<String> for the later casts. Each combo is selected by comparing the enum's
	 * display string with every item, so a value with no matching item leaves that combo as it
	 * was. Numeric fields use -1 as unset and string fields use null or empty; unset values leave
	 * the widget text unchanged, so calling this on a panel already in use keeps its earlier
	 * values.
	 */
	public void initInterface(ConfigLibrary configLibrary) {
		tableViewer.setInput(configLibrary.getFiles());
		// Must follow setInput, which rebuilds all rows with the unchecked icon from column 0's
		// label provider.
		markActiveFiles();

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
		if (configLibrary.getInsertSize() != -1) {
			textInsertSize.setText(String.valueOf(configLibrary.getInsertSize()));
		}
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
	 * Sets column 0 of row i from element i of the input list: unchecked when the element starts
	 * with FILE_DISABLED, checked otherwise. For example, ["a", "!b"] makes row 0 checked and row
	 * 1 unchecked. A row must already exist for every element, so this runs only after setInput or
	 * refresh.
	 */
	private void markActiveFiles() {
		int counter = 0;
		@SuppressWarnings("unchecked")
		ArrayList<String> arrayList = (ArrayList<String>) tableViewer.getInput();
		for (String i : arrayList) {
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
	 * These setters treat -1 as unset and then leave the field's current text alone.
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
	 * Every library needs the three combos selected, and any insert size, std dev or max read
	 * length it gives must parse as a number. Every paired-end and mate-pair format also needs a
	 * whole-number insert size of 0 or more, a decimal std dev of 0 or more, and an orientation.
	 * For example, "300" with "25.5" passes, while "300.5", "-5" or an empty
	 * insert size fails. Parse errors are caught and reported as false.
	 */
	public boolean validate() {
		if (comboFormat.getSelectionIndex() == -1) {
			return false;
		}

		if (comboReadType.getSelectionIndex() == -1) {
			return false;
		}

		if (comboLibraryFormat.getSelectionIndex() == -1) {
			return false;
		}

		// Paired libraries need insert size, its std dev and orientation
		LibraryLibraryFormat libraryFormat = ConfigUtils.getLibraryFormat(comboLibraryFormat.getText());
		// Only the four paired formats enter this block; single-end skips it.
		if (libraryFormat.equals(LibraryLibraryFormat.MATE_PAIR_INTERLEAVED)
				|| libraryFormat.equals(LibraryLibraryFormat.MATE_PAIR_SEPARATE)
				|| libraryFormat.equals(LibraryLibraryFormat.PAIR_END_INTERLEAVED)
				|| libraryFormat.equals(LibraryLibraryFormat.PAIR_END_SEPARATE)) {
			try {
				// parseInt rejects "" and "300.5", so an empty or fractional insert size lands in
				// the catch and returns false.
				int insertSize = Integer.parseInt(textInsertSize.getText());
				if (insertSize < 0) {
					return false;
				}
			} catch (Exception e) {
				return false;
			}

			try {
				// parseFloat accepts "25" and "25.5" but not an empty string.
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

		// Runs for every format. For single-end, empty fields pass and filled ones must parse; a
		// max read length of "150" passes, while "150bp" fails. For paired formats the first two
		// checks repeat ones that already passed.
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
	 * Connects to FTP port 21 with host, user and password taken from the preference store, then
	 * treats the dropped text as paths separated by "|". Each path is first tried as a directory:
	 * if the server changes into it, every plain file directly inside is added, and subdirectories
	 * are not entered. Otherwise the path is added as a single file. New paths are appended to the
	 * input list, and any failure is printed and rethrown as an Exception whose message starts
	 * with "FTP error: ".
	 */
	public void performFTPDrop(String dropFiles) throws Exception {
		try {
			FTPClient conn = FTPManager.getClient(PreferenceManager.getInstance().get("ssh_host", ""), 21,
					PreferenceManager.getInstance().get("ssh_user", ""),
					PreferenceManager.getInstance().get("ssh_password", ""));

			// For example, "ftp:/data/run1|ftp:/data/x.fq" yields "/data/run1" and "/data/x.fq";
			// replace removes every "ftp:", not only a leading one.
			for (String ftpFile : dropFiles.split("\\|")) {
				ftpFile = ftpFile.replace("ftp:", "");

				// A successful change also moves the connection's working directory, so later
				// relative paths in the same drop resolve against it.
				boolean resChange = conn.changeWorkingDirectory(ftpFile);
				boolean addHome = false;

				String sanitized = PipelineUtils.sanitizeFilePath(ftpFile);
				// When sanitizing changed the path, it is joined to the working directory and
				// sanitized again; when it did not, the path is used as given.
				if (!ftpFile.equals(sanitized)) {
					// the path needed sanitizing, so resolve it against the working directory
					addHome = true;
				}

				if (resChange) {
					// listFiles lists the working directory, which at this point is the dropped
					// directory.
					for (FTPFile f : conn.listFiles()) {
						if (f.isFile()) {
							if (addHome) {
								((ArrayList<String>) tableViewer.getInput())
										.add(PipelineUtils.sanitizeFilePath(conn.printWorkingDirectory() + "/" + f.getName()));
							} else {
								((ArrayList<String>) tableViewer.getInput())
										.add(conn.printWorkingDirectory() + "/" + f.getName());
							}
						}
					}
				} else {
					if (addHome) {
						((ArrayList<String>) tableViewer.getInput()).add(PipelineUtils
								.sanitizeFilePath(conn.printWorkingDirectory() + "/" + ftpFile));
					} else {
						((ArrayList<String>) tableViewer.getInput()).add(sanitized);
					}
				}
			}

			// The current check marks of the existing rows are kept as FILE_DISABLED prefixes.
			ArrayList<String> input = (ArrayList<String>) tableViewer.getInput();
			// The loop stops at the table's row count, which still counts only the rows from
			// before this drop, because no refresh has run yet; the new entries beyond it carry no
			// prefix and will show as checked. Each old entry loses its prefix and gets it back
			// only if its row shows the unchecked icon; for example, "/a.fq" whose row was
			// unchecked through the header becomes "!/a.fq".
			for (int i = 0; i < table.getItemCount(); i++) {
				String file = input.get(i).startsWith(FILE_DISABLED) ? input.get(i).substring(FILE_DISABLED.length()) : input.get(i);
				input.set(i, table.getItem(i).getText(0).equals(ICON_UNCHECKED) ? FILE_DISABLED + file : file);
			}

			// refresh rebuilds every row with the unchecked icon from the label provider, so
			// markActiveFiles must follow to restore the icons from the prefixes just written.
			tableViewer.refresh();
			markActiveFiles();

		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception("FTP error: " + e.getMessage());
		}
	}

}
