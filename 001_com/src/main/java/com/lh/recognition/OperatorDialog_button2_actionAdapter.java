/*
 * Forwards every action event it receives to the OperatorDialog's button2_actionPerformed method,
 * which disposes the dialog and marks it cancelled.
 */
package com.lh.recognition;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class OperatorDialog_button2_actionAdapter implements ActionListener {
  OperatorDialog adaptee;

  OperatorDialog_button2_actionAdapter(OperatorDialog adaptee) {
    this.adaptee = adaptee;
  }

  public void actionPerformed(ActionEvent e) {
    adaptee.button2_actionPerformed(e);
  }
}
