/*
 * On each resize, rescales a component's font to fit 80% of the component's smaller side. The
 * point size climbs from 1 until DefaultUnitConverter reports at least that many pixels, and the
 * loop leaves size one above the last point size tested. If the bound is 0 or less, the loop does
 * not run and the size is 1. The font's name and style are kept.
 */
package com.lh.gui;

import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.Font;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;

public class ResizingListener extends ComponentAdapter {
    
    public void componentResized(ComponentEvent e) {
        JComponent c = (JComponent) e.getSource();
        Rectangle2D r =  c.getBounds().getBounds2D();
        int width = (int) Math.round(r.getWidth() * 80 / 100);
        int height = (int) Math.round(r.getHeight() * 80 / 100);
        int bounds = height <= width ? height : width;
        int pixel = 0;
        DefaultUnitConverter converter = DefaultUnitConverter.getInstance();
        int size = 1;
        while (pixel < bounds) {
            pixel = converter.pointAsPixel(size, c);
            size++;
        }
        Font oldFont = c.getFont();
        Font font = new Font(oldFont.getName(), oldFont.getStyle(), size);
        c.setFont(font);
        super.componentResized(e);
    }

}
