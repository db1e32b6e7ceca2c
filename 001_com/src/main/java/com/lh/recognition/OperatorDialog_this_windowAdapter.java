/*
 * Passes only the window-closing event on to OperatorDialog.this_windowClosing, which treats
 * closing the window as a cancel.
 */
package com.lh.recognition;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class OperatorDialog_this_windowAdapter extends WindowAdapter {
  OperatorDialog adaptee;

  OperatorDialog_this_windowAdapter(OperatorDialog adaptee) {
    this.adaptee = adaptee;
  }

  public void windowClosing(WindowEvent e) {
    adaptee.this_windowClosing(e);
  }
}
