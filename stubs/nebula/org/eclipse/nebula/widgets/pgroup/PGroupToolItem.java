/*
 * Stand-in for the Nebula PGroup widget's tool item (org.eclipse.nebula.widgets.pgroup.PGroupToolItem),
 * which is not on Maven Central. It offers only what this program calls.
 */
package org.eclipse.nebula.widgets.pgroup;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Item;

/**
 * A button in the header of a PGroup (a check box for SWT.CHECK). Selection listeners get events
 * whose source is this item.
 */
public class PGroupToolItem extends Item {

	private final PGroup group;
	private final Button button;

	public PGroupToolItem(PGroup parent, int style) {
		super(parent, style);
		group = parent;
		button = new Button(parent.getHeader(), style & (SWT.CHECK | SWT.PUSH | SWT.TOGGLE));
		button.addListener(SWT.Selection, event -> notifyListeners(SWT.Selection, new Event()));
		button.addListener(SWT.Dispose, event -> dispose());
		group.layout(new Control[] { button });
	}

	@Override
	protected void checkSubclass() {
		// Subclassing Item outside SWT is allowed here.
	}

	@Override
	public void setText(String text) {
		super.setText(text);
		button.setText(text);
		group.layout(new Control[] { button });
	}

	@Override
	public void setImage(Image image) {
		super.setImage(image);
		button.setImage(image);
		group.layout(new Control[] { button });
	}

	public boolean getSelection() {
		checkWidget();
		return button.getSelection();
	}

	public void addSelectionListener(final SelectionListener listener) {
		checkWidget();
		addListener(SWT.Selection, event -> listener.widgetSelected(new SelectionEvent(event)));
	}
}
