/*
 * Callback interface whose single method receives a NavigationEvent.
 */
package com.lh.gui;

public interface NavigationListener {
    public void navigationPerformed(NavigationEvent e);
}
