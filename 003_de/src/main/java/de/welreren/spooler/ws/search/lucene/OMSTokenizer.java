/*
 * Splits text into tokens at whitespace and lower-cases every character, so "Foo BAR-1" gives
 * "foo" and "bar-1"; punctuation stays inside tokens.
 */
package de.welreren.spooler.ws.search.lucene;

import java.io.Reader;

import org.apache.lucene.analysis.CharTokenizer;
import org.apache.lucene.util.AttributeSource;

public class OMSTokenizer extends CharTokenizer {

  public OMSTokenizer(Reader aInput) {
    super(aInput);
  }

  public OMSTokenizer(AttributeSource source,Reader in) {
    super(source,in);
  }

  public OMSTokenizer(AttributeSource.AttributeFactory factory,Reader in) {
    super(factory,in);
  }

  protected char normalize(char c) {
    return Character.toLowerCase(c);
  }

  protected boolean isTokenChar(char c) {
    return !Character.isWhitespace(c);
  }

}
