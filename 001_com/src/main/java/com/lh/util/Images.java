package com.lh.util;

import javax.swing.ImageIcon;

/**
 * Utilityclass for Images
 *
 */
public class Images {
	public static String IMAGE_NOT_FOUND_ICON = "img/warning16x16.png";

	/**
	 * Returns and ImageIcon. If url is invalid, an Icon will be returned, to visualize
	 * that the url is a dead link.
	 * 
	 * @param url
	 * @return the ImageIcon
	 */
	public static ImageIcon loadImage(String url) {
		ImageIcon icon;
		try {
			// A missing resource gives a null URL, and ImageIcon then throws, so the warning icon
			// is used.
			icon = new ImageIcon(ClassLoader.getSystemResource(url));
		} catch (Exception e) {
			icon = new ImageIcon(ClassLoader.getSystemResource(IMAGE_NOT_FOUND_ICON));
		}
		return icon;
	}
}
