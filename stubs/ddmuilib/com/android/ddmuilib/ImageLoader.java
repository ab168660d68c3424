/*
 * Draws with a GC that it disposes before returning the image.
 */
package com.android.ddmuilib;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * Stand-in for ddmuilib's ImageLoader, which no package registry serves: only the placeholder art
 * that asnap shows before and instead of a capture.
 */
public class ImageLoader {

	/**
	 * Returns a new image of the given size filled with the given colour.
	 */
	public static Image createPlaceHolderArt(Display display, int width, int height, Color color) {
		Image image = new Image(display, width, height);
		GC gc = new GC(image);
		gc.setBackground(color);
		gc.fillRectangle(0, 0, width, height);
		gc.dispose();
		return image;
	}
}
