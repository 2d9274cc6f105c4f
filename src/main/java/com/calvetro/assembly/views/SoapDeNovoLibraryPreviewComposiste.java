/*
 * Shows a read-only summary of the libraries added so far, each in its own group box with a delete
 * button. addLibrary and deleteLibrary change the internal list and then call refreshLibraries.
 * refreshLibraries throws away every child widget and rebuilds them all from the list. It then
 * lays out both this panel and the caller composite again, so surrounding controls adapt to the
 * new height.
 */
package com.calvetro.assembly.views;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

public class SoapDeNovoLibraryPreviewComposiste extends Composite {
    private List<SoapDeNovoLibrary> listSoapLibraries;
    /**
     * Laid out again after each rebuild; when null, only this panel is laid out.
     */
    private Composite callerComposite;
    public SoapDeNovoLibraryPreviewComposiste(Composite parent, int style, Composite callerComposite) {
        super(parent, style);
        this.callerComposite = callerComposite;
        this.listSoapLibraries = new ArrayList<>();
        this.setLayout(new GridLayout(1, false));
    }
    public void addLibrary(SoapDeNovoLibrary soapDeNovoLibrary) {
        System.out.println("Adding libraries");
        if (listSoapLibraries == null) {
            listSoapLibraries = new ArrayList<>();
        }
        listSoapLibraries.add(soapDeNovoLibrary);
        refreshLibraries();
    }
    /**
     * The index is zero-based; an out-of-range value throws IndexOutOfBoundsException from the
     * list before any redraw.
     */
    public void deleteLibrary(int index) {
        listSoapLibraries.remove(index);
        refreshLibraries();
        if(callerComposite instanceof SoapDeNovoComposite) {

        }
    }
    public void refreshLibraries() {
        // Every child is disposed first, so widgets never accumulate across refreshes and no
        // widget state survives a rebuild.
        for (Control control : getChildren()) {
            control.dispose();
        }
        if(listSoapLibraries.size() > 0) {
            int index = 1;
            for (SoapDeNovoLibrary library : listSoapLibraries) {
                // One-based position captured by the delete listener; because each deletion
                // triggers a full rebuild, the captured numbers stay aligned with the list after
                // later items shift down.
                final int finalIndex = index;
                Group group = new Group(this, SWT.NONE);
                group.setLayout(new GridLayout(1, false));
                group.setText("[LIB]");

                Label label = new Label(group, SWT.NONE);
                label.setText("avg_ins="+ library.getOptionAverageInsertSize());
                label = new Label(group, SWT.NONE);
                label.setText("reverse_seq=");
                label = new Label(group, SWT.NONE);
                label.setText("asm_flags="+ library.getOptionAsmFlags());
                label = new Label(group, SWT.NONE);
                label.setText("map_len="+ library.getOptionMapLen());
                label = new Label(group, SWT.NONE);
                label.setText("num_cutoff="+ library.getOptionNumCuttoff());
                label = new Label(group, SWT.NONE);
                label.setText("rank="+ library.getOptionRank());
                // Uses the same pairing walk as buildCommand, so the preview shows the
                // prefix1/prefix2 grouping that will be written, but with paths not passed through
                // PipelineUtils.sanitizeFilePath; the file list must be non-null.
                List<String> listFiles = library.getListFiles();
                for (int j =0; j < listFiles.size(); j++) {
                    String file1 = listFiles.get(j);
                    String formatPrefix = SoapDeNovoLibrary.getFormatPrefix(file1);
                    label = new Label(group, SWT.NONE);
                    if(j < listFiles.size() -1) {
                        String file2 = listFiles.get(j+1);
                        if(SoapDeNovoLibrary.filesArePaired(file1, file2)) {
                            label.setText(formatPrefix + "1=" + file1);
                            label = new Label(group, SWT.NONE);
                            label.setText(formatPrefix + "2=" + file2);
                            j++;
                        }else {
                            label.setText(formatPrefix + "=" + file1);
                        }
                    }else {
                        label.setText(formatPrefix + "=" + file1);
                    }
                }
                Button buttonDelete = new Button(group, SWT.PUSH);
                buttonDelete.setText("Delete library");
                buttonDelete.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        deleteLibrary(finalIndex-1);
                    }
                });
                index++;
                // Each group fills both directions and grabs extra space, so the groups share the
                // panel's area.
                group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
            }
        }
        layout(true, true);
        if (callerComposite != null) {
            callerComposite.layout(true, true);
        }

    }
    /**
     * Returns the backing list itself, so changes made through it are not displayed until
     * refreshLibraries is called.
     */
    public List<SoapDeNovoLibrary> getListSoapLibraries() {
        return listSoapLibraries;
    }
}
