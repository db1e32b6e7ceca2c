/*
 * Declares one callback, ListdataChanged, which receives a ListChangeEvent.
 */
package com.lh.recognition;

import java.util.EventListener;

public interface ListChangeListener extends EventListener
{
  public void ListdataChanged(ListChangeEvent e);
}
