/*
 * Finds and substitutes variables written as @name. in pattern strings, where a name may carry a
 * GLOBAL, UNIQUE or DATE prefix as in @global.user. or @date.yyyyMMdd., and a backslash before @
 * escapes it. parseVariablesPattern collects the names with getVariables, adds today's formatted
 * date for each DATE variable to the caller's map, then replaces each occurrence with its mapped
 * value or a default. Names are upper-cased except DATE formats, whose letter case
 * SimpleDateFormat depends on. The class also maps job state codes to names and splits file paths.
 */
package com.lh.spooler.util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.regexp.RE;

/**
 *  класс со вспомогательными функциями
 */
public class SpoolerUtil {
    protected static final Logger log = Logger.getLogger("spooler.spooler-util");
    public static final String PREFIX_GLOBAL = "GLOBAL";
    public static final String PREFIX_UNIQUE = "UNIQUE";
    public static final String PREFIX_DATE = "DATE";
    public static final String[] STATES_NAMES = {"NON" , "CREATE NEW" , "WAITINGINQUEUE", "ABORTED", "PROCESSING", "PRINTED",
                                               "REPROCESSING", "REPRINTED", "FAILED", "DELETING", "UPTATED", "DELIVERYPROBLEM",
                                               "PRINTING",  "POSSIBLEPRINTED", "PRINTERHOLDON", "POSSIBLEPRINTED", "LOADING", "CONVERTING", 
                                               "SCHEDULED", "SCHEDULEDFORPRINTER"};
    
    /**
     * состояние - в cтроковом представлении
     */
   public static String getJobStateName(int aState) { 
         // A code outside 0..19, such as 20 or -1, throws ArrayIndexOutOfBoundsException, which is
         // caught so the result falls back to NON; 4 gives PROCESSING.
         try {
            return STATES_NAMES[aState];
         } catch (Exception e) {
            return STATES_NAMES[0];
         }
   }
   
   /**
    * возвращает все переменные в aPatternString, 
    * @return - список всех переменных, встречающихся в aPatternString
    */
   public static List getVariables(String aPatternString) {
      List resList = new ArrayList();
      if (aPatternString != null) {
         // Each prefix pass returns the string with its matches removed, so the final unprefixed
         // pass cannot read @global.user. as a plain variable named GLOBAL.
         aPatternString = aPatternString.replaceAll("\\\\@", ""); //escape
         aPatternString = getPrefixVariables(aPatternString,  PREFIX_GLOBAL, resList, true);
         aPatternString = getPrefixVariables(aPatternString,  PREFIX_UNIQUE, resList, true);
         aPatternString = getPrefixVariables(aPatternString,  PREFIX_DATE,   resList, false);
         aPatternString = getNonPrefixVariables(aPatternString,  resList);
      }
      return resList;
   }
   
   /**
    * возвращает все переменные вида @aVar. в aPatternString 
    * @param aPatternString
    * @param aResultList - переменные будут в верзнем регистре
    * @return aPatternString
    */
   protected static String getNonPrefixVariables(String aPatternString, List aResultList) {
      String resString = aPatternString;
      Set resSet = new LinkedHashSet();
      // Matches @, then characters other than @ and dot, then a dot; @name. gives NAME, and the
      // LinkedHashSet drops repeats while keeping first-seen order.
      RE varNameRE = getRE("@([^@\\.]|_)+\\.");
      if (aPatternString != null) {
         int idx = 0;
         while (varNameRE.match(aPatternString,  idx)) { 
            String res = varNameRE.getParen(0);
            String key =  res.substring(1, res.length() - 1);
            resSet.add(key.toUpperCase());
            resString = resString.replaceAll(res,  "");
            idx = varNameRE.getParenEnd(0);
         }
      }
      aResultList.addAll(resSet);
      return aPatternString;
   }   
   
   protected static String getPrefixVariables(String aPatternString, String aPrefix, List aResultList, boolean aUpperCaseKey) {
      String resString = aPatternString;
      Map resMap = new HashMap();
      // Collecting into a HashMap's keys collapses repeats but loses order; @global.user. becomes
      // GLOBAL.USER, while @date.yyyyMMdd. with aUpperCaseKey false stays DATE.yyyyMMdd.
      RE re = getRE("@" +  aPrefix + "\\.([^@\\.]|_)+\\.");
      int index = 0;
      while (re.match(aPatternString, index)) {
         String res = re.getParen(0);
         // key keeps its leading dot
         String key = res.substring(0, res.lastIndexOf("."));
         key = key.substring(key.lastIndexOf("."));
         key = aUpperCaseKey ? key.toUpperCase() : key;
         resMap.put(aPrefix.toUpperCase() + key, null); // value - 'null'
         // Matches are stripped from the returned copy, while matching continues on the unchanged
         // input after the last match.
         resString = resString.replaceAll(res,  "");
         index = re.getParenEnd(0);         
      }
      aResultList.addAll(resMap.keySet());
      return resString;
   }
   
   /**
    * /tmp/report.v2.pdf gives report.v2, a name without a dot is returned whole, and null stays
    * null.
    */
   public static String parseBaseName(String aAbsoluteFilePath) {
      String res = parseFileName(aAbsoluteFilePath); 
      int index = Integer.MIN_VALUE;
      if (res != null && (index = res.lastIndexOf(".")) >= 0) {
         res = res.substring(0, index);
      }
      return res;
   }   
   
   /**
    * return file-name
    * @param aAbsolutFilePath - absolute file-path
    * @return String 
    */
   public static String parseFileName(String aAbsolutFilePath) {
      String res = aAbsolutFilePath;
      int index = Integer.MIN_VALUE;
      if (aAbsolutFilePath != null) {
         // The backslash is tried only when there is no slash at all, so a\b/c gives c but a/b\c
         // gives b\c; a path with neither separator is returned unchanged.
         if ((index = aAbsolutFilePath.lastIndexOf("/")) >= 0 ||
                (index = aAbsolutFilePath.lastIndexOf("\\")) >= 0) { 
            res = aAbsolutFilePath.substring(index + 1, aAbsolutFilePath.length());
         }
      }
      return res; 
   }

   private static RE getRE(String expression) {
      RE re  =  new RE(expression);
      re.setMatchFlags(RE.MATCH_CASEINDEPENDENT);

      return re;
   }
   
   /**
    * парсит aPatternString для вычленения переменных формата - @date.aDatePATTERN.,
    * для каждого aDatePATTERN определяет текущую дату и возвращает заполнинную
    * Map : date.aDatePATTERN -> date-value.
    */ 
   private static Map _createDateVarMap(String patternString) {
      // Every date variable is formatted from one Date taken before the loop; @date.yyyyMMdd.
      // yields the key DATE.yyyyMMdd, the same key getVariables makes, with today's date in the
      // default locale.
      RE re  = getRE("@date" + "\\.([^@\\.]|_)+\\.");
      Date today = new Date();
      Map resMap = new HashMap();
      int index = 0;
      try {
         while (re.match(patternString, index)) {
            String res = re.getParen(0);
            String format = res.substring(0,  res.lastIndexOf("."));
            format = format.substring(format.lastIndexOf(".") + 1);
            SimpleDateFormat formatter = new SimpleDateFormat(format,   Locale.getDefault());
            String date = formatter.format(today);
            String key = SpoolerUtil.PREFIX_DATE.toUpperCase() + "." + format;
            resMap.put(key, date);
            index = re.getParenEnd(0);
         }
      } catch (Exception e) {
         log.error("can't parse date-map: pattern-string[" + patternString + "]", e);
         throw new RuntimeException(e);
      }
      return resMap;
   }
   /**
    * Производит предварительный парсинг aPatternString и заполнение aVarMap датами,
    * создаваемыми по вхождению @date.aDatePattern..
    * после этого вызывает parseVariablesPattern(..) 
    */
   public static String parseVariablesPattern(String aPatternString, Map aVarMap, String aDefaultValue) {
      // The caller's map gains the date entries, which replace any values stored under the same
      // keys.
      if (aVarMap == null) {return aPatternString;}
      List resList = SpoolerUtil.getVariables(aPatternString);
      aVarMap.putAll(_createDateVarMap(aPatternString));
      return parseVariablesPattern(aPatternString, resList,   aVarMap, aDefaultValue);
   }

   /**
    * производит заполнение aPatternString из aVarMap согласно aVarList,
    * если  aVarList значение переменной отсутствует, используется aDefaultValue.
    * @return String
    */
   private static String parseVariablesPattern(String aPatternString,   List aVarList, Map aVarMap, String aDefaultValue) {
      String mask = "_!_";
      // Escaped @ is hidden behind a mask so the substitutions skip it, and at the end it becomes
      // a bare @ without its backslash; Hello @name., \@x with NAME mapped to Bob gives Hello Bob,
      // @x.
      aPatternString = aPatternString.replaceAll("\\\\@", mask);
      aVarList = aVarList == null ? new ArrayList() : aVarList; 
      aVarMap = aVarMap == null ? new HashMap() : aVarMap;
      Iterator it = aVarList.iterator();
      while (it.hasNext()) {
         String varName = (String)it.next();
         String varValue = (String)aVarMap.get(varName);
         varValue = varValue == null ? aDefaultValue : varValue;
         try {
            // A DATE name keeps a case-sensitive format because yyyy-MM and yyyy-mm differ, while
            // other names match case-insensitively.
            RE re = varName.startsWith(PREFIX_DATE + ".")
                  ? new RE("@[Dd][Aa][Tt][Ee]\\." + varName.substring(PREFIX_DATE.length() + 1) + "\\.")
                  : getRE( "@" + varName +  "\\." ); 
            aPatternString = re.subst(aPatternString, varValue, 0);
          } catch (Exception e) {
              // On failure, the exception's message is returned instead of the pattern.
              return e.getMessage();
          }
       }
      aPatternString = aPatternString.replaceAll(mask, "@");      
      return aPatternString;
   }   
}
