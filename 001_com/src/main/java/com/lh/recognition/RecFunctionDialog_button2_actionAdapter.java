/*
 * Forwards Cancel button clicks to the dialog's button2_actionPerformed handler, which sets the
 * canceled flag and disposes the dialog.
 */
package com.lh.recognition;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class RecFunctionDialog_button2_actionAdapter implements ActionListener {
    RecFunctionDialog adaptee;

    RecFunctionDialog_button2_actionAdapter(RecFunctionDialog adaptee) {
        this.adaptee = adaptee;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        adaptee.button2_actionPerformed(e);
    }

}
