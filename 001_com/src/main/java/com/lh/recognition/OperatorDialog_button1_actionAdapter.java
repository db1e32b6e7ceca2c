/*
 * Forwards every action event it receives to the OperatorDialog's button1_actionPerformed method,
 * which disposes the dialog and keeps the choice.
 */
package com.lh.recognition;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class OperatorDialog_button1_actionAdapter implements ActionListener {
  OperatorDialog adaptee;

  OperatorDialog_button1_actionAdapter(OperatorDialog adaptee) {
    this.adaptee = adaptee;
  }

  public void actionPerformed(ActionEvent e) {
    adaptee.button1_actionPerformed(e);
  }
}
