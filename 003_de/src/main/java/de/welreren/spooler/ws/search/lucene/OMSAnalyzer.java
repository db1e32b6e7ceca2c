/*
 * Lucene analyzer that gives every field, whatever its name, an OMSTokenizer; IndexServiceLucene
 * uses it both for indexing and for parsing queries.
 */
package de.welreren.spooler.ws.search.lucene;

import java.io.IOException;
import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;

public class OMSAnalyzer extends Analyzer {

  public TokenStream tokenStream(String fieldName,Reader reader) {
    return new OMSTokenizer(reader);
  }

  /**
   * Reuses the tokenizer Analyzer keeps for the calling thread, resetting it onto the new reader
   * instead of creating one per field.
   */
  public TokenStream reusableTokenStream(String fieldName,Reader reader) throws IOException {
    Tokenizer tokenStream=(Tokenizer)getPreviousTokenStream();
    if (tokenStream==null) {
      tokenStream=new OMSTokenizer(reader);
      setPreviousTokenStream(tokenStream);
    }
    else {
      tokenStream.reset(reader);
    }
    return tokenStream;

  }

}
