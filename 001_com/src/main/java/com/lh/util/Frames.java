/*
 * Helpers for placing a Swing frame in the middle of the screen and finding the AWT Frame that
 * contains a component.
 */
package com.lh.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;

import javax.swing.JFrame;

public class Frames {

	public static void center(JFrame aFrame, int widht, int height) {
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// Example: on a 1920x1080 screen an 800x600 frame goes to x 560, y 240.
		int x = (int) (screenSize.getWidth() - widht) / 2;
		int y = (int) (screenSize.getHeight() - height) / 2;
		aFrame.setBounds(x, y, widht, height);
	}
	
	public static Frame getParentFrame(Component c) {
		Container cnt = c.getParent();
		if(cnt != null) {
		   if(cnt instanceof Frame) {
		      return (Frame) cnt;
		   }else if(cnt instanceof JFrame) {
		      return (JFrame) cnt;
		   }else {
		      return getParentFrame(cnt);
		   }
		}else {
		   return null;
		}
	}
	
	
}
