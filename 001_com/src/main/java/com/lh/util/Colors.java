package com.lh.util;

import java.awt.Color;

/**
 * Utilityclass for Colors
 */
public class Colors {

	/**
	 * Returns the colour moved the given percentage of the way towards white: 0 keeps the colour,
	 * 100 gives white. The alpha value is kept.
	 * 
	 * @param aPercent 0..100
	 * @param aColor the colour to brighten
	 * @return the brighter colour
	 */
	public static Color getBrighter(int aPercent, Color aColor) {
		int percent = Math.max(0, Math.min(100, aPercent));
		// Integer arithmetic truncates: red 100 at 50 percent gives 100 + 155 * 50 / 100 = 177;
		// clamping keeps results within 0..255.
		int r = aColor.getRed() + (255 - aColor.getRed()) * percent / 100;
		int g = aColor.getGreen() + (255 - aColor.getGreen()) * percent / 100;
		int b = aColor.getBlue() + (255 - aColor.getBlue()) * percent / 100;
		return new Color(r, g, b, aColor.getAlpha());
	}
}
