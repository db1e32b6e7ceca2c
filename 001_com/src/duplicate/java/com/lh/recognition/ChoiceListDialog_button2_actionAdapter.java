/*
 * Forwards every action event it receives to the ChoiceListDialog's button2_actionPerformed
 * method, so the dialog handles the click itself.
 */
package com.lh.recognition;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ChoiceListDialog_button2_actionAdapter implements ActionListener {
  ChoiceListDialog adaptee;

  ChoiceListDialog_button2_actionAdapter(ChoiceListDialog adaptee) {
    this.adaptee = adaptee;
  }

  public void actionPerformed(ActionEvent e) {
    adaptee.button2_actionPerformed(e);
  }
}
