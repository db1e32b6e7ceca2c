/*
 * Carries only its source object to ListChangeListener implementations.
 */
package com.lh.recognition;

import java.util.EventObject;

public class ListChangeEvent extends EventObject
{
  public ListChangeEvent(Object source)
  {
   super(source);
  }
}
