/*
 * Static helpers shared by the preprocessing forms. The validate methods show a warning dialog on
 * the given shell and return false at the first failed check, so callers can simply return.
 * createHelpGroup, createActionButtonsForList and createOptionsGridComposite build plain SWT
 * parts. createOptionsTableViewer builds an editable JFace table whose rows are
 * PreprocessingOption objects. That table reads each option through currentValue, which prefers
 * the edited value over the default. Its editing support writes edits back with setValue and
 * stores booleans as "1" or "0".
 */
package com.calvetro.preprocessing;

import com.calvetro.pipelinestools.utils.PipelineExecutor;

import java.awt.Desktop;
import java.net.URI;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;

public class PreprocessingUtils {

	public final static boolean TEST = false; 
	
	/**
	 * Passes the command to PipelineExecutor.runCommandWithHTTP with three empty extra arguments
	 * and returns that call's result; the builder only copies the string.
	 */
	public static boolean runCommandHTTP(final String command) {
		final StringBuilder commandBuilder = new StringBuilder();
		commandBuilder.append(command);
		return PipelineExecutor.runCommandWithHTTP(commandBuilder.toString(), "", "", "");
	}
	
	/**
	 * Check preconditions for basic filtering by singe or double files
	 */
	
	public static boolean validateOutputFolder(final String outputPath, final Shell shell, final String windowTitle) {
		
		// Null and empty paths both fail.
		if (outputPath == null || (outputPath != null && outputPath.isEmpty())) {
			MessageDialog.openWarning(shell, windowTitle, "Invalid output folder.");
			return false;
		}
		
		return true;
	}
		
	public static boolean validateSingleInput(final String[] arrayInput, final Shell shell, final String windowTitle) {
		
		// arrayInput must not be null; only an empty array fails.
		if (arrayInput.length == 0) {
			MessageDialog.openWarning(shell, windowTitle, "Invalid input files.");
			return false;
		}
		
		return true;
	}
	
	public static boolean validateDoubleInputs(final String[] arrayInputA, final String[] arrayInputB, final Shell shell, final String windowTitle) {
		
		// Both arrays must be non-empty and of equal length before any pair is compared.
		if (arrayInputA.length == 0 || arrayInputB.length == 0) {
			MessageDialog.openWarning(shell, windowTitle, "Invalid input files.");
			return false;
		}
		if (arrayInputA.length != arrayInputB.length) {
			MessageDialog.openWarning(shell, windowTitle, "Different number of FASTA and QUAL files");
			return false;
		}
		// Pairs are matched by position, not by search, so both arrays must be in the same order.
		// FilenameUtils.getBaseName drops the folder and the extension: dir/s1.fasta and
		// other/s1.qual match, while s1.fasta and s2.qual fail at position 0.
		for (int i = 0; i < arrayInputA.length; i++) {
			final String fastaBase = FilenameUtils.getBaseName(arrayInputA[i]);
			final String qualBase = FilenameUtils.getBaseName(arrayInputB[i]);
			if (!fastaBase.equals(qualBase)) {
				MessageDialog.openWarning(shell, windowTitle, "Non matching file names at position[" + i + "]: \n'" + fastaBase + "' - '" + qualBase + "'" );
				return false;
			}
		} 
		return true;
	}
	

	/**
	 * Creates an standard Composite with the preprocess main help message
	 * on top and and optional URL link to a webpage with some more information
	 * @param parentComposite
	 * @param helpText
	 * @param docLink
	 * @return the help composite
	 */
	
	public static Composite createHelpGroup(final Composite parentComposite, final String helpText, final String docLink) {

		// main description composite 
		final Composite composite = new Composite(parentComposite, SWT.NONE);
		final FormLayout layout = new FormLayout();
		composite.setLayout(layout);

		// filtering help message
		final Label label = new Label(composite, SWT.WRAP);
		label.setText(helpText);
		FormData layoutData = new FormData();
		layoutData.top = new FormAttachment(0,0);
		layoutData.left = new FormAttachment(0,0);
		// The right edge is attached at 100 percent, so the label takes the full width and
		// SWT.WRAP can break the help text.
		layoutData.right = new FormAttachment(100,0);
		label.setLayoutData(layoutData);

		// preprocessing documentation URL link
		if (docLink != null && !docLink.isEmpty() ) {
			final Link linkDoc = new Link(composite, SWT.WRAP);
			// docLink is SWT Link markup, so it can hold <a> anchors; the clicked anchor's href
			// arrives in the selection event as e.text.
			linkDoc.setText(docLink);
			layoutData = new FormData();
			layoutData.top = new FormAttachment(label, 10);
			layoutData.left = new FormAttachment(0,0);			
			linkDoc.setLayoutData(layoutData);		
	
			linkDoc.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(final SelectionEvent e) {
					final Desktop desktop = Desktop.getDesktop();
					try {
					  // Any failure inside this try, from a malformed URI to a failed browse, is
					  // caught and shown as a warning.
					  desktop.browse(new URI(e.text));
					}
					catch (Exception e1) {
						MessageDialog.open (MessageDialog.WARNING, parentComposite.getShell(), "Open browser", "Cannot open URL", SWT.NONE);
					}
		
				}
			});
		}
		
		return composite;
	}
		
	/**
	 * Creates an standard Composite with three button that can act on an
	 * SWT List object
	 * @param parentComposite
	 * @param parentList
	 * @return the button composite
	 */
	
	public static Composite createActionButtonsForList(final Composite parentComposite, final List parentList) {
			
		// action button group 
		final Composite composite = new Composite(parentComposite, SWT.NONE);
		// The buttons are stacked vertically in the order they are created.
		composite.setLayout(new RowLayout(SWT.VERTICAL));
		

		final Button buttonSelectAll = new Button(composite, SWT.PUSH);
		buttonSelectAll.setText("Select all");
		buttonSelectAll.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				parentList.selectAll();
			}			
		});
		
		final Button buttonSelectNone = new Button(composite, SWT.PUSH);
		buttonSelectNone.setText("Select none");
		buttonSelectNone.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				parentList.deselectAll();
			}			
		});
		
		final Button buttonDeleteSelected = new Button(composite, SWT.PUSH);
		buttonDeleteSelected.setText("Delete selected");
		buttonDeleteSelected.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				// getSelectionIndices returns every selected row, so all of them are removed in
				// one call; with nothing selected the list is left unchanged.
				parentList.remove(parentList.getSelectionIndices());
			}			
		});

		return composite;
	}
	
	
	/**
	 * Creates an standard scrolled composite with one row per preprocess
	 * option showing its key, description, type and a value text box.
	 * @param parentComposite
	 * @param listPreprocessingOptions
	 * @return the scrolled composite
	 */
	
	public static ScrolledComposite createOptionsGridComposite(final Composite parentComposite, final java.util.List<PreprocessingOption> listPreprocessingOptions) {

		// The grid sits inside a ScrolledComposite, so a long option list scrolls instead of
		// growing the parent.
		final ScrolledComposite sc = new ScrolledComposite (parentComposite, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);		
		final Composite composite = new Composite (sc, SWT.NONE);
		// Four columns, so each option fills exactly one row: key, description, type and value
		// box.
		final GridLayout layout = new GridLayout(4, false);
		composite.setLayout(layout);

		for (PreprocessingOption option : listPreprocessingOptions) {
			final Label labelKey = new Label(composite, SWT.NONE);
			labelKey.setText(option.getKey());
			GridData layoutData =  new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 1, 1);
			layoutData.widthHint= 150;
			labelKey.setLayoutData(layoutData);
			
			// The description wraps within its 500-pixel width hint; the fixed hints on every cell
			// keep the columns aligned across rows.
			final Label labelDesc = new Label(composite, SWT.WRAP);
			labelDesc.setText(option.getDescription());
			layoutData =  new GridData(SWT.FILL, SWT.BEGINNING, false, false, 1, 1);
			layoutData.widthHint= 500;
			labelDesc.setLayoutData(layoutData);

			final Label labelType = new Label(composite, SWT.NONE);
			String type = "UNDEFINED";
			// Any type other than the four named here, TYPE_SET included, shows as UNDEFINED.
			if (option.getType() == PreprocessingOption.TYPE_INT) {
				type = "INT";
			} else if (option.getType() == PreprocessingOption.TYPE_STRING) {
				type = "STRING";
			} else if (option.getType() == PreprocessingOption.TYPE_BOOLEAN) {
				type = "BOOLEAN";
			} else if (option.getType() == PreprocessingOption.TYPE_FILE) {
				type = "FILE";
			} else type = "UNDEFINED";		
			labelType.setText(type);
			layoutData =  new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 1, 1);
			layoutData.widthHint= 100;
			labelType.setLayoutData(layoutData);						

			// Each value box starts empty and does not show the option's default.
			final Text textValue = new Text(composite, SWT.BORDER | SWT.SINGLE);
			textValue.setText("");
			layoutData =  new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 1, 1);
			layoutData.widthHint= 100;			
			textValue.setLayoutData(layoutData);						
			
		}
		
		// A ScrolledComposite needs its content sized by hand. Computing the size after all rows
		// exist makes the scroll range cover the whole grid, but rows added later would not
		// enlarge it.
		sc.setContent(composite);
		composite.setSize (composite.computeSize (SWT.DEFAULT, SWT.DEFAULT));

		return sc;
	}
	
	
	
	public static TableViewer createOptionsTableViewer(final Composite parent, final java.util.List<PreprocessingOption> listPreprocessingOptions) {
	    // Both images are created for each viewer and freed by the dispose listener below when the
	    // table is disposed; SWT images hold system resources until then.
	    final Image CHECKED = ImageDescriptor.createFromFile(null, "icons/checked.png").createImage();
	    final Image UNCHECKED = ImageDescriptor.createFromFile(null, "icons/unchecked.png").createImage();

		final TableViewer viewerOptions = new TableViewer(parent, SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.BORDER);
		final Table tableOptions = viewerOptions.getTable();
		tableOptions.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(final DisposeEvent e) {
				CHECKED.dispose();
				UNCHECKED.dispose();
			}
		});
		tableOptions.setHeaderVisible(true);
		tableOptions.setLinesVisible(true);
		
		final  TableViewerColumn colKey = new TableViewerColumn(viewerOptions, SWT.NONE);
		colKey.getColumn().setWidth(100);
		colKey.getColumn().setText("Option");
		// Every label provider casts its element to PreprocessingOption, so the input list must
		// hold only that type.
		colKey.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				final PreprocessingOption option = (PreprocessingOption) element;
				return option.getKey();
			}
		});
		
		final  TableViewerColumn colDescription = new TableViewerColumn(viewerOptions, SWT.NONE);
		colDescription.getColumn().setWidth(400);
		colDescription.getColumn().setText("Description");
		colDescription.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				PreprocessingOption option = (PreprocessingOption) element;
				return option.getDescription();
			}
		});

		final  TableViewerColumn colType = new TableViewerColumn(viewerOptions, SWT.NONE);
		colType.getColumn().setWidth(100);
		colType.getColumn().setText("Type");
		colType.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(final Object element) {
				final PreprocessingOption option = (PreprocessingOption) element;
				if (option.getType() == PreprocessingOption.TYPE_INT) {
					return "INT";
				} else if (option.getType() == PreprocessingOption.TYPE_STRING) {
					return "STRING";
				} else if (option.getType() == PreprocessingOption.TYPE_BOOLEAN) {
					return "BOOLEAN";
				} else if (option.getType() == PreprocessingOption.TYPE_FILE) {
					return "FILE";
				} else return "UNDEFINED";					
			}
		});


		final  TableViewerColumn colValue = new TableViewerColumn(viewerOptions, SWT.NONE);
		colValue.getColumn().setWidth(200);
		colValue.getColumn().setText("Value");
		colValue.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				final int type = ((PreprocessingOption) element).getType();
				final PreprocessingOption option = (PreprocessingOption) element;
								
				// A boolean row shows no text, only the checkbox image from getImage; every other
				// type shows its current value as text.
				if (type == PreprocessingOption.TYPE_BOOLEAN) {
					return null;
				} else {
					return currentValue(option);
				}
			}
			
			@Override
		    public Image getImage(final Object element) {
				final int type = ((PreprocessingOption) element).getType();
				if (type == PreprocessingOption.TYPE_BOOLEAN) {
					// String.valueOf turns a null value into "null", which shows as unchecked.
					// Only "1" shows as checked.
					final String val = String.valueOf( currentValue((PreprocessingOption) element) );
					if (val.equals("1")) {
						return CHECKED;
					} else {
						return UNCHECKED;
					}
	
				} else {
					return null;
				}
		    }
		});
		
		
	 	// Edits are written to value. Labels and the editor show value once it is set, and
	 	// defaultValue before that.
	 	final CellEditor textEditor = new TextCellEditor(tableOptions);
	 	// Two editors are shared by all rows, and getCellEditor picks the checkbox editor only for
	 	// TYPE_BOOLEAN.
	 	final CellEditor checkboxEditor = new CheckboxCellEditor(tableOptions, SWT.CHECK | SWT.READ_ONLY);
	 	colValue.setEditingSupport(new EditingSupport(viewerOptions) {
			@Override
			protected void setValue(final Object element,final  Object value) {
				// Stores the editor's result in the option: the text for STRING, INT and FILE, and
				// "1" or "0" from the checkbox's Boolean.
				final int type = ((PreprocessingOption) element).getType();
				final String val = (String.valueOf(value));
				
				if (type == PreprocessingOption.TYPE_STRING) {
					((PreprocessingOption) element).setValue(val);
				} else if (type == PreprocessingOption.TYPE_INT) {
					((PreprocessingOption) element).setValue(val);
				} else if (type == PreprocessingOption.TYPE_BOOLEAN) {
					if (((Boolean) value)) {
						((PreprocessingOption) element).setValue("1");
					} else {
						((PreprocessingOption) element).setValue("0");
					}
				} else if (type == PreprocessingOption.TYPE_FILE) {
					((PreprocessingOption) element).setValue(val);
				}
				// The option has no link back to the viewer, so the row is refreshed by hand to
				// show the new text and checkbox image.
				viewerOptions.update(element, null);
			}
			
			@Override
			protected Object getValue(final Object element) {
				// Returns a Boolean for the checkbox editor and a String for the text editor, both
				// taken from currentValue.
				final int type = ((PreprocessingOption) element).getType();
				if (type == PreprocessingOption.TYPE_STRING) {
					return currentValue((PreprocessingOption) element);
				} else if (type == PreprocessingOption.TYPE_INT) {
					return currentValue((PreprocessingOption) element);
				} else if (type == PreprocessingOption.TYPE_BOOLEAN) {
					final String val =  currentValue((PreprocessingOption) element);
					// A boolean option needs a non-null value or defaultValue here; otherwise
					// opening the editor throws.
					if (val.equals("1")) {
						return true;
					} else {
						return false;
					}
				} else if (type == PreprocessingOption.TYPE_FILE) {
					return currentValue((PreprocessingOption) element);
				} else {
					return currentValue((PreprocessingOption) element);
				}
				
			}
			@Override
			protected CellEditor getCellEditor(Object element) {
				final int type = ((PreprocessingOption) element).getType();
				if (type == PreprocessingOption.TYPE_STRING) {
					return textEditor;
				} else if (type == PreprocessingOption.TYPE_INT) {
					return textEditor;
				} else if (type == PreprocessingOption.TYPE_BOOLEAN) {
					return checkboxEditor;
				} else if (type == PreprocessingOption.TYPE_FILE) {
					return textEditor;
				} else {
					return textEditor;
				}
			}
			@Override
			protected boolean canEdit(Object element) {
				// Every row is editable, whatever its type.
				return true;
			}
	 	});		
		
		// ArrayContentProvider turns each list element into one row, in list order.
		viewerOptions.setContentProvider(ArrayContentProvider.getInstance());
		viewerOptions.setInput(listPreprocessingOptions);	

		return viewerOptions;
	}

	/**
	 * The option's edited value, or its default while it has none.
	 */
	private static String currentValue(final PreprocessingOption option) {
		// For example, with value null and default "0" this returns "0"; once the checkbox is
		// ticked, value is "1" and that is returned. The result is null only when both are null.
		return option.getValue() != null ? option.getValue() : option.getDefaultValue();
	}


}
