/*
 * Looks up a variable's value by name, falling back to the given default.
 */
package com.lh.spooler.util;

public interface VariableProviderInt {

   public String getVariable(String aName, String aDefaultValue);
}
