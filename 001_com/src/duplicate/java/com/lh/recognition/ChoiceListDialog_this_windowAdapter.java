/*
 * Passes only the window-closing event on to the dialog's this_windowClosing method; other window
 * events keep WindowAdapter's empty defaults.
 */
package com.lh.recognition;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class ChoiceListDialog_this_windowAdapter extends WindowAdapter {
  ChoiceListDialog adaptee;

  ChoiceListDialog_this_windowAdapter(ChoiceListDialog adaptee) {
    this.adaptee = adaptee;
  }

  public void windowClosing(WindowEvent e) {
    adaptee.this_windowClosing(e);
  }
}
