/*
 * Orders entries by the default locale's collation rules. The Object overload compares the
 * objects' toString values, so elements of any type are sorted as text.
 */
package com.lh.recognition;

import java.text.Collator;
import java.text.ParseException;
import java.text.RuleBasedCollator;
import java.util.Locale;

public class ChoiceListCollator extends RuleBasedCollator{
  private static RuleBasedCollator collator =
  (RuleBasedCollator)Collator.getInstance(Locale.getDefault());
  public static final String rules = collator.getRules();
  public ChoiceListCollator() throws ParseException {
    super(rules);
  }
  public int compare(Object o1,Object o2){
    return compare(o1.toString(),o2.toString());
  }
  public int compare(String source, String target) {
    return super.compare(source,target);
  }

}
