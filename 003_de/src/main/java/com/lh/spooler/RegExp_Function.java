package com.lh.spooler;

import com.lh.recognition.DefaultRecFunction;

import java.util.List;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

import org.apache.log4j.Logger;
import org.apache.regexp.RE;
import org.apache.regexp.RECompiler;

/**
 * Implementation für REGEXP(string, regexp) -fkt.
 */
public class RegExp_Function extends DefaultRecFunction
{
   private static final Logger log = Logger.getLogger("spooler.recognition.reg-exp-function");
   private Matcher matcher;

   public RegExp_Function()
   {
      super("REGEXP");
   }

   /**
    * Ermittelt, ob <code>aValues</code>, bestehend aus den uebergebenen Listenelementen, die bedingten Anweisungen
    * erfüllen oder nicht.
    *
    * @param aValues
    *           Liste mit den Erkennungswerten, die zum Erfuellen der bedingten Anweisungen herange-zogen werden sollen
    *
    * @return true: die gemachten Angaben treffen auf die entgegengenommene Liste zu</br>false: die gemachten Angaben
    * treffen nicht auf die entgegengenommene Liste zu
    */
   @Override
   public boolean process(@Nonnull List<String> aValues)
   {
      // Only the first two values are used: value and pattern
      int cnt = aValues.size();
      // Fewer than two values reports a parameter error and yields false; values beyond the second
      // are ignored.
      if (cnt < 2)
      {
         notifyOfIncorrectParameters(cnt + " parameters found, required at least 2 (other than first 2 will be ignored)");
         return false;
      }
      try
      {
         return getMatcher().match(aValues.get(0), aValues.get(1));
      }
      catch(Throwable t)
      {
         log.error(t.getMessage(), t);
      }
      return false;
   }

   @Nonnull
   private Matcher getMatcher()
   {
      if (matcher == null)
      {
         // The engine is chosen once per instance, defaults to "jakarta", and can be only
         // "jakarta" or "java".
         String regexpEngine = Config.getProperty("spooler.job-filter.regexp-engine", "jakarta", "jakarta", "java");
         matcher = createMatcher(regexpEngine);
      }
      return matcher;
   }

   @Nonnull
   private static Matcher createMatcher(@Nonnull String aRegexpEngine)
   {
      // Comparison is case-insensitive, so "Java" selects the same engine as "java".
      switch (aRegexpEngine.toLowerCase())
      {
         case "java":
            return new JavaMatcher();
         case "jakarta":
            return new JakartaMatcher();
         default:
            throw new IllegalStateException("unknown regexp-engine:" + aRegexpEngine);
      }
   }
   
   private interface Matcher
   {
      boolean match(@Nonnull String aValue, @Nonnull String aPattern);
   }

   @SuppressWarnings("deprecation")
   private static class JakartaMatcher implements Matcher
   {
      @Override
      public boolean match(@Nonnull String aValue, @Nonnull String aPattern)
      {
         // Compiles the pattern on every call; nothing is cached.
         RE r = new RE();
         RECompiler compiler = new RECompiler();
         r.setProgram(compiler.compile(aPattern));
         return r.match(aValue);
      }
   }

   private static class JavaMatcher implements Matcher
   {
      private String patternStr;
      private Pattern pattern;

      /**
       * Caches only the most recently used pattern; switching between patterns recompiles on each
       * switch. The cache is not thread-safe.
       */
      private Pattern getPattern(String aPattern)
      {
         if (!aPattern.equals(patternStr) || pattern == null)
         {
            // Matching is case-insensitive, including for non-ASCII letters.
            pattern = Pattern.compile(aPattern, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
            patternStr = aPattern;
         }
         return pattern;
      }

      @Override
      public boolean match(@Nonnull String aValue, @Nonnull String aPattern)
      {
         // find() succeeds when the pattern matches anywhere in the value, not only when it
         // matches the whole value.
         return getPattern(aPattern).matcher(aValue).find();
      }
   }
}
