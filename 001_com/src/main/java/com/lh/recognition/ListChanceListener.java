/*
 * Declares one callback, ListdataChanged, which receives a ListChanceEvent.
 */
package com.lh.recognition;

import java.util.EventListener;

public interface ListChanceListener extends EventListener
{
  public void ListdataChanged(ListChanceEvent e);
}
