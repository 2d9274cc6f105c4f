package com.calvetro.commons;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * Shared resources of the common plugin: the two 16x16 status icons that the forms show next to
 * a valid/active item (ACCEPT, a green check) and an invalid/inactive one (CANCEL, a red cross).
 * They are created when the class is first used, which happens on the UI thread.
 */
public class Activator {

	public static Image ACCEPT = loadImage("/icons/accept.png", true);
	public static Image CANCEL = loadImage("/icons/cancel.png", false);

	/**
	 * Loads the icon from the bundle root; when it is not on the classpath the same mark is drawn.
	 */
	private static Image loadImage(String resource, boolean accept) {
		Display display = Display.getDefault();
		InputStream in = Activator.class.getResourceAsStream(resource);
		if (in != null) {
			try {
				return new Image(display, in);
			} finally {
				try {
					in.close();
				} catch (IOException e) {
					// nothing to do
				}
			}
		}
		Image image = new Image(display, 16, 16);
		GC gc = new GC(image);
		gc.setAntialias(SWT.ON);
		gc.setLineWidth(3);
		if (accept) {
			gc.setForeground(display.getSystemColor(SWT.COLOR_DARK_GREEN));
			gc.drawPolyline(new int[] { 2, 8, 6, 12, 14, 3 });
		} else {
			gc.setForeground(display.getSystemColor(SWT.COLOR_RED));
			gc.drawLine(3, 3, 12, 12);
			gc.drawLine(12, 3, 3, 12);
		}
		gc.dispose();
		return image;
	}
}
