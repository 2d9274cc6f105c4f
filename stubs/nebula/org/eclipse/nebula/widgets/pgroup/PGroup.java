/*
 * Stand-in for the Nebula PGroup widget (org.eclipse.nebula.widgets.pgroup.PGroup), which is not
 * on Maven Central. It offers only what this program calls: a titled, collapsible Composite.
 */
package org.eclipse.nebula.widgets.pgroup;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ExpandEvent;
import org.eclipse.swt.events.ExpandListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;

/**
 * A Composite whose first child is a header row: the title, which toggles the group when clicked,
 * followed by the group's tool items. Every other child is content. Collapsing hides the content
 * (invisible and excluded from the GridLayout), so only the header keeps its space. Expand
 * listeners are told after each change, with the group as the event source.
 */
public class PGroup extends Composite {

	private final Composite header;
	private final Label titleLabel;
	private String text = "";
	private boolean expanded = true;

	public PGroup(Composite parent, int style) {
		super(parent, style);
		header = new Composite(this, SWT.NONE);
		RowLayout headerLayout = new RowLayout(SWT.HORIZONTAL);
		headerLayout.center = true;
		header.setLayout(headerLayout);
		header.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		titleLabel = new Label(header, SWT.NONE);
		MouseAdapter toggle = new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				setExpanded(!expanded);
			}
		};
		titleLabel.addMouseListener(toggle);
		header.addMouseListener(toggle);
		super.setLayout(new GridLayout(1, false));
		updateTitle();
	}

	/**
	 * The header spans all columns of a GridLayout, so it stays a row of its own above the content.
	 */
	@Override
	public void setLayout(Layout layout) {
		super.setLayout(layout);
		if (layout instanceof GridLayout) {
			((GridData) header.getLayoutData()).horizontalSpan = ((GridLayout) layout).numColumns;
		}
	}

	Composite getHeader() {
		return header;
	}

	public void setText(String text) {
		checkWidget();
		this.text = text == null ? "" : text;
		updateTitle();
	}

	public String getText() {
		checkWidget();
		return text;
	}

	public boolean getExpanded() {
		checkWidget();
		return expanded;
	}

	/**
	 * Shows or hides the content, lays out the group and its parent again, and tells the expand
	 * listeners. Setting the current state does nothing.
	 */
	public void setExpanded(boolean expanded) {
		checkWidget();
		if (this.expanded == expanded) {
			return;
		}
		this.expanded = expanded;
		for (Control child : getChildren()) {
			if (child == header) {
				continue;
			}
			Object data = child.getLayoutData();
			if (data == null && getLayout() instanceof GridLayout) {
				data = new GridData();
				child.setLayoutData(data);
			}
			if (data instanceof GridData) {
				((GridData) data).exclude = !expanded;
			}
			child.setVisible(expanded);
		}
		updateTitle();
		layout(true);
		getParent().layout(true);
		notifyListeners(expanded ? SWT.Expand : SWT.Collapse, new org.eclipse.swt.widgets.Event());
	}

	public void addExpandListener(final ExpandListener listener) {
		checkWidget();
		addListener(SWT.Expand, event -> listener.itemExpanded(new ExpandEvent(event)));
		addListener(SWT.Collapse, event -> listener.itemCollapsed(new ExpandEvent(event)));
	}

	private void updateTitle() {
		titleLabel.setText((expanded ? "\u25BE " : "\u25B8 ") + text);
		layout(new Control[] { titleLabel });
	}
}
