package com.lh.gui;

import java.awt.Component;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/**
 * Keeps a component at least as large as the given minimum: when it is resized below the
 * minimum width or height, it is set back to the minimum in that direction.
 */
public class MinimumSizeListener extends ComponentAdapter {

    private int minWidth;
    private int minHeight;

    public MinimumSizeListener(int aMinWidth, int aMinHeight) {
        this.minWidth = aMinWidth;
        this.minHeight = aMinHeight;
    }

    /**
     * Runs after the resize has happened. setSize fires this again, but then nothing is below the
     * minimum and nothing changes. A dimension at or above its minimum keeps its current value.
     */
    public void componentResized(ComponentEvent e) {
        Component c = e.getComponent();
        int width = c.getWidth();
        int height = c.getHeight();
        boolean resize = false;
        if (width < minWidth) {
            width = minWidth;
            resize = true;
        }
        if (height < minHeight) {
            height = minHeight;
            resize = true;
        }
        if (resize) {
            c.setSize(width, height);
        }
    }
}
