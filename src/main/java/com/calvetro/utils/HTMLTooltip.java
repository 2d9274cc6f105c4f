package com.calvetro.utils;

import org.eclipse.swt.widgets.Control;

/**
 * Attaches a help text written in simple HTML to a control as its tooltip. List items become
 * lines starting with "- "; other tags are dropped.
 */
public class HTMLTooltip {

	public HTMLTooltip(Control control, String html) {
		String text = html.replaceAll("(?i)<li>", "\n- ").replaceAll("<[^>]*>", "");
		control.setToolTipText(text);
	}
}
