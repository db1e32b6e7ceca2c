/*
 * Evaluates a REGEXP recognition condition against a job: getReturnValue resolves space-separated
 * parameters through the job and tests the first as value against the second as pattern, while
 * checkSyntax validates only the pattern. Both go through getMatcher, which builds one Matcher on
 * first use from a configured engine name and keeps it in the matcher field for the life of the
 * instance.
 */
package com.lh.spooler;

import com.lh.recognition.DefaultRecFunction;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.apache.regexp.RE;
import org.apache.regexp.RECompiler;

public class RegExp_Function extends DefaultRecFunction {
  private static final Logger log = Logger.getLogger("spooler.recognition.reg-exp-functon");
  /**
   * Created lazily by getMatcher; null until the first match or syntax check.
   */
  private Matcher matcher;

  public RegExp_Function() {
    setFunctionName("REGEXP");
  }

  /**
   * Parameters "A B C" give the value from A and the pattern from B, and C is ignored. Because the
   * split is on single spaces, a pattern containing a space cannot be passed. Fewer than two
   * tokens, a null after resolution, or any Throwable from the engine (including an unknown engine
   * name) all yield false; every case except the null one is logged.
   */
  public boolean getReturnValue(Object aObject) {
    FilterableInt job = (FilterableInt) aObject;

    List<String> values = new ArrayList<>();

    StringTokenizer tokenizer = new StringTokenizer(getParameters(), " ");
    while (tokenizer.hasMoreTokens()) {
      values.add(job.getNoVariableString(tokenizer.nextToken()));
    }
    if (values.size() > 1) {
      String val = values.get(0);
      String pattern = values.get(1);
      if (val == null || pattern == null) {
        return false;
      } else {
        try {
          return getMatcher().match(val, pattern);
        } catch (Throwable t) {
          log.error(t.getMessage(), t);
          return false;
        }
      }
    } else {
         log.error("unable to filter object with this param string [" + getParameters() + "]");
        return false;
     }
  }

  private Matcher getMatcher()
    throws Exception {

    if (matcher == null) {
      // Only "java" and "jakarta" (case ignored) lead to a matcher; any other value makes
      // getMatcher throw on every call, since matcher stays null.
      String engineName = Config.getProperty("spooler.job-filter.regexp-engine", "jakarta", "jakarta", "java");
      if ("java".equalsIgnoreCase(engineName)) {
        matcher = new Matcher() {
          private String patternStr;
          private Pattern pattern;
          private Pattern getPattern(String aPattern) throws Exception {
            // Recompiles only when the pattern text differs from the last one, so repeated checks
            // with the same pattern reuse the compiled Pattern.
            if (!aPattern.equals(patternStr) || pattern == null) {
                  pattern = Pattern.compile(aPattern, Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);
            patternStr = aPattern;
            }
            return pattern;
          }

          public boolean match(String aValue, String aPattern) throws Exception {
            // matches() requires the whole value to match, ignoring case as compiled above.
            return getPattern(aPattern).matcher(aValue).matches();
          }

          public void checkSyntax(String aPattern) throws Exception {
            Pattern.compile(aPattern);
          }

        };
      } else if ("jakarta".equalsIgnoreCase(engineName)) {
        matcher = new Matcher() {
          public boolean match(String aValue, String aPattern) throws Exception {
            // Compiles the pattern anew on each call, with no case flag.
            RE r = new RE();
            RECompiler compiler = new RECompiler();
            r.setProgram(compiler.compile(aPattern));
            return r.match(aValue);
          }

          public void checkSyntax(String aPattern) throws Exception {
            RECompiler compiler = new RECompiler();
            compiler.compile(aPattern);
          }
        };
      } else {
        throw new Exception("unknown regexp-engine:" + engineName);
      }
    }

    return matcher;
  }

  public String checkSyntax() {
    // Unlike getReturnValue, this splits on any whitespace and demands exactly two tokens. It
    // checks the raw pattern token without resolving it through a job; an empty result string
    // means the pattern is valid.
    StringTokenizer tokenizer = new StringTokenizer(getParameters());
    if (tokenizer.countTokens() != 2) {
      return "Invalid number of parameter";
    }

    // skip the value, the second token is the pattern
    tokenizer.nextToken();
    String pattern = tokenizer.nextToken();
    try {
      getMatcher().checkSyntax(pattern);
      return "";
    } catch (Throwable ex) {
      return "ERROR: " + ex.getMessage();
    }
  }

  /**
   * Dieses Interface wird verwendet, um bei REGEXP-Suche verschiedene Matcher austauschbar zu haben.
   */
  private static interface Matcher {
    /**
     * @param aValue zu bewertender Value
     * @param aPattern pattern
     * @return TRUE/FALSE
     * @throws Exception
     */
    public boolean match(String aValue, String aPattern) throws Exception ;

    /**
     * prüft die syntax der übergebenen Regexp
     * @param aPattern pattern
     * @throws Exception, falls Syntax nicht stimmt.
     */
    public void checkSyntax(String aPattern)
      throws Exception;
  }
}
