/*
 * Expands @name. variables in one left-to-right pass over the characters, asking the provider for
 * each name and copying all other text; a backslash before @ gives a literal @. parse resets the
 * output, the open-name buffer and the previous character, so one instance handles one parse at a
 * time. With no provider, the input is returned as is.
 */
package com.lh.spooler.util;

import java.io.StringReader;

public class VariableStringParser {

   private StringBuffer result;
   private StringBuffer stack;
   private char lastChar;
   
   private VariableProviderInt variableProvider;
   private final String defaultValue;
   
   public VariableStringParser(VariableProviderInt aVariableProvider) {
      this(aVariableProvider, "");
   }

   public VariableStringParser(VariableProviderInt aVariableProvider, String aDefaultValue) {
      variableProvider = aVariableProvider;
      defaultValue = aDefaultValue;
   }

   public String parse(String aPatternString) throws Exception {
      result = new StringBuffer();
      stack = null;
      lastChar = ' ';
      if (variableProvider == null) {
         result.append(aPatternString);
      } else {
         StringReader reader = new StringReader(aPatternString);
         char[] buffer = new char[1];
         while(reader.read(buffer) > 0) {
            onChar(buffer[0]);            
         }
      }
      return result.toString();
   }
   
   private void onChar(char aChar) {
      if (aChar == '@') {
         onBegin();
      } else if (aChar == '.') {
         onEnd();
      } else {
         if (stack != null) {
            stack.append(aChar);
         } else {
            result.append(aChar);
         }
      }
      lastChar = aChar;
   }
   
   private void onBegin() {
      if (stack != null) {
         // A second @ before the open name's closing dot throws.
         throw new RuntimeException("old stack is not closed: " + stack.toString());
      }
      // The backslash has already been copied to the output, so it is replaced by @ and no name is
      // opened.
      if (lastChar == '\\') {
        result.deleteCharAt(result.length() - 1); // remove escape
        result.append('@');
      } else {
        stack = new StringBuffer();
      }
   }
   
   private void onEnd() {
      if (stack != null) {
         final String stackValue = stack.toString().toLowerCase();
         // The dot after a GLOBAL, DATE or UNIQUE prefix, in any case, stays in the name, so
         // @date.yyyy. asks the provider for date.yyyy.
         if (stackValue.equals("global") || stackValue.equals("date") || stackValue.equals("unique")) {
            stack.append('.'); // as is
         } else {
            final String key = stack.toString();
            String value = variableProvider.getVariable(key, defaultValue);
            stack = null;
            result.append(value);
         }
      } else {
         result.append('.');
      }
   }
}
