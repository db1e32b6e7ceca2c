package de.welreren.spooler.ws.search.lucene;

import java.io.BufferedReader;
import java.io.StringReader;

public class OMSQueryLucene {

  private static char WHITE_SPACE=' ';
  private static char COLON=':';

  private final String query;

  public OMSQueryLucene(String aQuery) {
    query=aQuery;
  }

  /**
   * Only the last line not starting with # counts. For "# old\nstatus:done" the result is
   * "STATUS:done"; null or empty input gives "".
   */
  public String buildLuceneQuery() throws Exception {
    BufferedReader reader=new BufferedReader(new StringReader(query!=null?query:""));
    try {
      String next,lastNonComentedQuery="";
      while ((next=reader.readLine())!=null) {
        if (!next.trim().startsWith("#")) {
          lastNonComentedQuery=next;
        }
      }
      return fieldNamesToUpperCase(lastNonComentedQuery);
    }
    finally {
      reader.close();
    }
  }

  /**
   * The word just before each colon is upper-cased from its last space onward, so "a b:c" gives "a
   * B:c". A word with no space is left as written, except the first field name, which is upper-cased.
   */
  public static String fieldNamesToUpperCase(String aQuery) {
    StringBuffer sb=new StringBuffer();
    char[] chars=aQuery.toCharArray();
    StringBuffer word=null;
    for (int ix=0;ix<chars.length;ix++) {
      char next=chars[ix];
      if (next==COLON) {
        if (word!=null) {
          String token=word.toString();
          int idx=token.lastIndexOf(WHITE_SPACE);
          if (idx>-1) {
            sb.append(token.substring(0,idx));
            sb.append(token.substring(idx).toUpperCase());
          }
          else {
            sb.append(sb.length()==0?token.toUpperCase():token);
          }
          word=null;
        }
        sb.append(next);
      }
      else {
        if (word==null) {
          word=new StringBuffer();
        }
        word.append(next);
      }
    }
    if (word!=null) {
      sb.append(word.toString());
    }
    return sb.toString();
  }

}
