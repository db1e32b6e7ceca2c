/*
 * Parses a leading block of SAPGOF-style key lines into a map and reports whether that block ended
 * inside the given text. Lines are read only while each trimmed line starts with the line start
 * key and contains the key end. The key is taken between the two, and the value is the rest of the
 * line. Each key is stored with the prefix prepended.
 */
package de.welreren.spooler.datatype.sapgof;

import java.util.HashMap;
import java.util.Map;

public class VariableParser {

  public VariableParserResult parseVariables(String aDataPart, 
                                             final String aLineStartKey,
                                             final String aKeyEndString,
                                             final String aPropertyPrefix,
                                             final String aRecognitionKeyWord) throws Throwable {
    Map<String, String> variables = new HashMap<String, String>();
    boolean dataPartTooSmall = true;
    if (aDataPart.trim().indexOf(aRecognitionKeyWord) == 0) {
      aDataPart = aDataPart.replace((char)21, '\n'); // 21 = NAK --> convertieren in lesbares Zeilendelimiter
      final String[] lines = aDataPart.split("\\n"); // Zeilenweise lesen und die Parameter in eine Map legen
      int lineCount = 0;
      while (lineCount < lines.length) {
        final int keyStart = lines[lineCount].trim().indexOf(aLineStartKey);
        if (keyStart == 0) {
          final int keyEnd = lines[lineCount].trim().indexOf(aKeyEndString);
          if (keyEnd != -1) {
            final String line = lines[lineCount].trim();
            // Empty keys and empty values are skipped without ending the block; for example, a
            // "*MAJOR=" line with nothing after "=" stores nothing.
            if (keyStart + 1 < keyEnd) {
              final String propertyKey = line.substring(keyStart + 1, keyEnd);
              if (keyEnd + 1 < line.length()) {
                final String propertyValue = line.substring(keyEnd + 1, line.length());
                variables.put(aPropertyPrefix + propertyKey, propertyValue);
              }
            }
          } else {
            break;
          }
        } else {
          break;
        }
        lineCount++;
      }
      // If every line parsed, the block may continue past this text, so the flag stays true. A
      // stop on a line that starts with the key but lacks the key end also leaves it true.
      if (lineCount < lines.length) {
        // a line without the line start key ends the variable block, so the data part was large enough
        if (lines[lineCount].trim().indexOf(aLineStartKey) != 0)
          dataPartTooSmall = false;
      }
    } else {
      // Text that does not start with the keyword is not this format, so an empty map is returned
      // and marked as complete.
      dataPartTooSmall = false;
    }
    final VariableParserResult vpr = new VariableParserResult();
    if (dataPartTooSmall)
      // don't keep incomplete variable info
      variables = new HashMap<String, String>();
    vpr.setDataPartTooSmall(dataPartTooSmall);
    vpr.setVariables(variables);
    return vpr;
  }
}
