package com.calvetro.commons;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * Shared resources of the common plugin: the two 16x16 status icons that the forms show next to
 * a valid/active item (ACCEPT, a green check) and an invalid/inactive one (CANCEL, a red cross).
 * They are created when the class is first used, which happens on the UI thread.
 */
public class Activator {

	public static Image ACCEPT = loadImage("/icons/accept.png");
	public static Image CANCEL = loadImage("/icons/cancel.png");

	/**
	 * Loads the icon from the bundle root.
	 */
	private static Image loadImage(String resource) {
		InputStream in = Activator.class.getResourceAsStream(resource);
		try {
			return new Image(Display.getDefault(), in);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				// nothing to do
			}
		}
	}
}
