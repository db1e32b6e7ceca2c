/*
 * Carries only its source object to ListChanceListener implementations.
 */
package com.lh.recognition;

import java.util.EventObject;

public class ListChanceEvent extends EventObject
{
  public ListChanceEvent(Object source)
  {
   super(source);
  }
}
