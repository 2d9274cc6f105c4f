/*
 * Builds a preprocessing panel with a toolbar of three items (converters, processing and cleaning,
 * quality) above a scrollable area that shows one tool form at a time. Clicking a toolbar item
 * pops up that item's own menu just below it. Each menu entry passes a fully qualified class name
 * to updateToolContainer. That method loads the class by reflection, builds an instance inside the
 * scrolled area, makes it the content and disposes the form shown before. A failure while loading
 * or building is caught in the menu listener and shown in a warning dialog, and the previous form
 * stays as the content because the swap happens only after construction succeeds.
 */
package com.calvetro.preprocessing.views;

import com.calvetro.utils.PreferenceManager;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class PreprocessingComposite extends Composite {

    /**
     * Title for every warning dialog opened by the menu listeners when a tool form cannot be
     * created.
     */
    private final String TITLE = "Preprocessing tools";
    /**
     * Read from the preference store once, when the instance is created; it is an empty string
     * when the preference is absent.
     */
    protected String sshUser = PreferenceManager.getInstance().get("ssh_user", "");

    /**
     * Holds the tool form currently shown. updateToolContainer replaces its content on every
     * successful menu choice and disposes the old one.
     */
    private ScrolledComposite scrolledComposite;

    /**
     * Create the composite.
     *
     * @param parent
     * @param style
     */
    public PreprocessingComposite(Composite parent, int style) {
        super(parent, style);

        FormLayout layout = new FormLayout();
        setLayout(layout);

        // Kept in a local variable and captured by the three toolbar listeners below, which
        // convert item bounds through this toolbar's coordinate system.
        ToolBar toolBar = new ToolBar(this, SWT.FLAT | SWT.RIGHT);

        final ToolItem toolItemConverters = new ToolItem(toolBar, 4);
        toolItemConverters.setText("Converters");

        // The pop-up menu is parented to the shell, not the toolbar. Nothing shows it except the
        // selection listener on toolItemConverters, which sets its position first.
        final Menu menuConverters = new Menu(getShell());
        MenuItem itemConvertersColorSpace = new MenuItem(menuConverters, SWT.PUSH);
        itemConvertersColorSpace.setText("Color space");
        itemConvertersColorSpace.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent event)
            {
                try {
                    // The named class must offer a public (Composite, int) constructor, because
                    // updateToolContainer looks up exactly that signature and otherwise throws
                    // NoSuchMethodException.
                    updateToolContainer("com.calvetro.preprocessing.views.converters.ColorSpaceComposite");
                } catch (Exception exception) {
                    // Catches every exception from loading or constructing the form. The dialog
                    // text is the exception message, which is why updateToolContainer rewraps
                    // invocation failures with a readable message.
                    MessageDialog.openWarning(getShell(), TITLE, exception.getMessage());
                }
            }
        });

        MenuItem itemConvertersNucleotideSpace = new MenuItem(menuConverters, SWT.PUSH);
        itemConvertersNucleotideSpace.setText("Nucleotide space");
        itemConvertersNucleotideSpace.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                try {
                    updateToolContainer("com.calvetro.preprocessing.views.converters.NucleotideSpaceComposite");
                } catch (Exception exception) {
                    MessageDialog.openWarning(getShell(), TITLE, exception.getMessage());
                }
            }
        });

        // Second toolbar item. It works like the converters item but opens menuProcessing.
        final ToolItem toolItemProcessing = new ToolItem(toolBar, 4);
        toolItemProcessing.setText("Processing and cleaning");

        final Menu menuProcessing = new Menu(this.getShell());
        MenuItem itemCutadapt = new MenuItem(menuProcessing, SWT.PUSH);
        itemCutadapt.setText("CUTADAPT");
        itemCutadapt.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                try {
                    updateToolContainer("com.calvetro.preprocessing.views.processing.CutadaptComposite");
                } catch (Exception exception) {
                    MessageDialog.openWarning(getShell(), TITLE, exception.getMessage());
                }
            }
        });

        MenuItem itemFastxtoolkit = new MenuItem(menuProcessing, SWT.PUSH);
        itemFastxtoolkit.setText("FASTX-Toolkit");
        itemFastxtoolkit.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                try {
                    updateToolContainer("com.calvetro.preprocessing.views.processing.FastxToolkitComposite");
                } catch (Exception exception) {
                    MessageDialog.openWarning(getShell(), TITLE, exception.getMessage());
                }
            }
        });

        MenuItem itemPrinseqLite = new MenuItem(menuProcessing, SWT.PUSH);
        itemPrinseqLite.setText("PRINSEQ lite");
        itemPrinseqLite.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                try {
                    updateToolContainer("com.calvetro.preprocessing.views.processing.PrinseqLiteComposite");
                } catch (Exception exception) {
                    MessageDialog.openWarning(getShell(), TITLE, exception.getMessage());
                }
            }
        });

        // Third toolbar item. Its menu has a single entry.
        final ToolItem toolItemQuality = new ToolItem(toolBar, 4);
        toolItemQuality.setText("Quality analyses and cleaning");

        final Menu menuQuality = new Menu(getShell());
        MenuItem itemFastqc = new MenuItem(menuQuality, SWT.PUSH);
        itemFastqc.setText("FASTQC");
        itemFastqc.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                try {
                    updateToolContainer("com.calvetro.preprocessing.views.quality.FastqcComposite");
                } catch (Exception exception) {
                    MessageDialog.openWarning(getShell(), TITLE, exception.getMessage());
                }
            }
        });

        toolItemConverters.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                // The item bounds are relative to the toolbar. Taking the bottom-left corner
                // places the menu directly under the item: an item at x=120, y=0 with height 24
                // gives (120, 24) before conversion.
                Rectangle rect = toolItemConverters.getBounds();
                Point pt = new Point(rect.x, rect.y + rect.height);
                // Menu.setLocation expects display coordinates, so the toolbar-relative point is
                // converted first. Without this step the menu would appear near the screen's
                // top-left corner.
                pt = toolBar.toDisplay(pt);
                menuConverters.setLocation(pt.x, pt.y);
                menuConverters.setVisible(true);
            }
        });

        toolItemProcessing.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                Rectangle rect = toolItemProcessing.getBounds();
                Point pt = new Point(rect.x, rect.y + rect.height);
                pt = toolBar.toDisplay(pt);
                menuProcessing.setLocation(pt.x, pt.y);
                menuProcessing.setVisible(true);
            }
        });

        toolItemQuality.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                Rectangle rect = toolItemQuality.getBounds();
                Point pt = new Point(rect.x, rect.y + rect.height);
                pt = toolBar.toDisplay(pt);
                menuQuality.setLocation(pt.x, pt.y);
                menuQuality.setVisible(true);
            }
        });

        // Pins the toolbar to the top-left corner. With no right or bottom attachment, it keeps
        // its natural size.
        FormData layoutData = new FormData();
        layoutData.top = new FormAttachment(0, 0);
        layoutData.left = new FormAttachment(0, 0);
        toolBar.setLayoutData(layoutData);

        scrolledComposite = new ScrolledComposite(this, SWT.H_SCROLL | SWT.V_SCROLL);

        layoutData = new FormData();
        // The top edge sits 10 pixels below the toolbar's bottom, and the other three edges are
        // stretched to the parent's edges, so the scroll area fills the rest of the panel.
        layoutData.top = new FormAttachment(toolBar, 10);
        layoutData.left = new FormAttachment(0, 0);
        layoutData.right = new FormAttachment(100, 0);
        layoutData.bottom = new FormAttachment(100, 0);
        scrolledComposite.setLayoutData(layoutData);
    }

    /**
     * Update content of preprocessing tool container with an instance of the given class
     *
     * @param className
     * @throws ClassNotFoundException
     * @throws InstantiationException
     * @throws IllegalAccessException
     * @throws IllegalArgumentException
     * @throws InvocationTargetException
     * @throws NoSuchMethodException
     * @throws SecurityException
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private void updateToolContainer(String className) throws ClassNotFoundException, InstantiationException,
            IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException,
            SecurityException {
        System.out.println("classname: " + className);
        // An unknown name throws ClassNotFoundException, whose message is the class name, so the
        // warning dialog shows the name that failed to load.
        @SuppressWarnings("rawtypes") Class clazz = Class.forName(className);
        System.out.println("Canonical: " + clazz.getCanonicalName());
        Composite composite;
        try {
            // The form is built with scrolledComposite as its parent and style 0. SWT requires a
            // ScrolledComposite's content to be one of its own children, so the parent cannot
            // change.
            composite = (Composite) clazz.getConstructor(Composite.class, int.class).newInstance(
                    scrolledComposite, 0);
        } catch (InvocationTargetException e) {
            e.getTargetException().printStackTrace();
            // Reflection wraps constructor failures in an InvocationTargetException that carries
            // no message of its own. Rewrapping with the cause's string gives the listener's
            // dialog readable text instead of null.
            throw new InvocationTargetException(e.getTargetException(), String.valueOf(e.getTargetException()));
        }
        // The old content is captured before the swap and disposed only after the new form is
        // installed. The identity check keeps the new form from being disposed if the same control
        // were ever returned.
        Control previous = scrolledComposite.getContent();
        scrolledComposite.setContent(composite);
        if (previous != null && previous != composite) {
            previous.dispose();
        }
        // This ScrolledComposite does not size its content by itself. Setting the form to its
        // preferred size lets the scroll bars appear when that size exceeds the visible area.
        composite.setSize(composite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
    }

}
