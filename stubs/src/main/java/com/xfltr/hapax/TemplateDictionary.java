/*
 * Stand-in for the hapax template library (com.xfltr.hapax, not served by Maven Central):
 * written from the spooler's calls only, members its callers use.
 */
package com.xfltr.hapax;

import java.util.HashMap;
import java.util.Map;

/**
 * The values a {@link Template} fills in, by variable name.
 */
public class TemplateDictionary {

  private final Map<String, String> values = new HashMap<String, String>();

  private TemplateDictionary() {
  }

  public static TemplateDictionary create() {
    return new TemplateDictionary();
  }

  public void put(String aName, String aValue) {
    values.put(aName, aValue);
  }

  public void put(String aName, int aValue) {
    values.put(aName, String.valueOf(aValue));
  }

  /** the value of the variable, or <tt>null</tt> if none is set */
  public String get(String aName) {
    return values.get(aName);
  }
}
