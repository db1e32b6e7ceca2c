/*
 * Stand-in for the hapax template library (com.xfltr.hapax, not served by Maven Central):
 * written from the spooler's calls only, members its callers use.
 */
package com.xfltr.hapax;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * A text template with variables written as <tt>{{NAME}}</tt>; a variable with no value in the
 * dictionary renders as the empty string, <tt>{{! ...}}</tt> is a comment.
 */
public class Template {

  /** literal text and variable names, alternating; variable names at odd positions */
  private final List<String> parts;

  private Template(List<String> aParts) {
    this.parts = aParts;
  }

  /**
   * @throws Exception on an unclosed <tt>{{</tt>
   */
  public static Template parse(String aTemplate) throws Exception {
    List<String> parts = new ArrayList<String>();
    int pos = 0;
    while (true) {
      int start = aTemplate.indexOf("{{", pos);
      if (start < 0) {
        parts.add(aTemplate.substring(pos));
        break;
      }
      int end = aTemplate.indexOf("}}", start + 2);
      if (end < 0) {
        throw new Exception("unclosed variable at position " + start);
      }
      String name = aTemplate.substring(start + 2, end).trim();
      if (name.startsWith("!")) {
        // comment: append to the literal text before it
        parts.add(aTemplate.substring(pos, start));
        parts.add(null);
      }
      else {
        parts.add(aTemplate.substring(pos, start));
        // Section and include markers such as {{#NAME}} and {{>NAME}} become plain variable names
        // here and render nothing, unlike hapax, which expands them.
        parts.add(name);
      }
      pos = end + 2;
    }
    return new Template(parts);
  }

  public void render(TemplateDictionary aDictionary, PrintWriter aWriter) {
    for (int i = 0; i < parts.size(); i++) {
      String part = parts.get(i);
      if (i % 2 == 0) {
        aWriter.write(part);
      }
      else if (part != null) {
        String value = aDictionary.get(part);
        if (value != null) {
          aWriter.write(value);
        }
      }
    }
    aWriter.flush();
  }

  public String renderToString(TemplateDictionary aDictionary) {
    StringWriter buf = new StringWriter();
    render(aDictionary, new PrintWriter(buf));
    return buf.toString();
  }
}
