/*
 * Forwards all key lookups to the wrapped bundle and adds a getString with positional
 * placeholders.
 */
package com.lh.spooler;

import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class ResourceBundleWrapper extends ResourceBundle {
  ResourceBundle res;

  public ResourceBundleWrapper(ResourceBundle res) {
    this.res = res;
  }

  public String getString(String key, String[] Vars) {
    // A missing key throws MissingResourceException from the wrapped bundle. Example: "Job %1 on
    // %2" with {"7","P1"} gives "Job 7 on P1"; only the first occurrence of each placeholder is
    // replaced.
    StringBuffer buffy = new StringBuffer(res.getString(key));

    for (int i = 0; i < Vars.length; i++) {
      String placeholder = "%" + (i + 1);
      int index = buffy.toString().indexOf(placeholder);
      if (index > -1) {
        buffy.replace(index, index + placeholder.length(), Vars[i]);
      }
    }

    return buffy.toString();
  }

  public Enumeration getKeys() {
    return res.getKeys();
  }
  protected Object handleGetObject(String key) throws MissingResourceException {
    return res.getObject(key);
  }

}
