/*
 * Forwards every action event it receives to the ChoiceListDialog's button1_actionPerformed
 * method, so the dialog handles the click itself.
 */
package com.lh.recognition;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ChoiceListDialog_button1_actionAdapter implements ActionListener {
  ChoiceListDialog adaptee;

  ChoiceListDialog_button1_actionAdapter(ChoiceListDialog adaptee) {
    this.adaptee = adaptee;
  }

  public void actionPerformed(ActionEvent e) {
    adaptee.button1_actionPerformed(e);
  }
}
