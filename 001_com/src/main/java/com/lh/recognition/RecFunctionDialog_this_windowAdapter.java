/*
 * Routes the dialog's window-closing event to this_windowClosing, so closing the window has the
 * same effect as pressing Cancel.
 */
package com.lh.recognition;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class RecFunctionDialog_this_windowAdapter extends WindowAdapter {
    RecFunctionDialog adaptee;

    RecFunctionDialog_this_windowAdapter(RecFunctionDialog adaptee) {
        this.adaptee = adaptee;
    }

    @Override
    public void windowClosing(WindowEvent e) {
        adaptee.this_windowClosing(e);
    }

}
