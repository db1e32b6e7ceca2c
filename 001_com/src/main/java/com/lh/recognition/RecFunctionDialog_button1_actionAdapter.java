/*
 * Forwards OK button clicks to the dialog's package-private button1_actionPerformed handler, which
 * validates the choice before closing.
 */
package com.lh.recognition;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class RecFunctionDialog_button1_actionAdapter implements ActionListener {
    RecFunctionDialog adaptee;

    RecFunctionDialog_button1_actionAdapter(RecFunctionDialog adaptee) {
        this.adaptee = adaptee;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        adaptee.button1_actionPerformed(e);
    }

}
