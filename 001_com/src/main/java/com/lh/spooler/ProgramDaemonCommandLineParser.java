/*
 * Splits a command-line string into arguments. A double-quoted run gives its inner text without
 * the quotes. Any other run of non-space, non-quote characters forms one argument, where a space
 * just after a backslash stays inside and "\ " becomes " ". With aUseParamsQuoting set, an
 * argument that is blank or contains whitespace or a comma is wrapped in double quotes again. For
 * example, run/Atos.bat "" "xx,yy" yields run/Atos.bat, "" and "xx,yy".
 */
package com.lh.spooler;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProgramDaemonCommandLineParser {
    public static List<String> parse(String aString, boolean aUseParamsQuoting) throws Exception {
        List<String> result = new ArrayList<String>();
        Pattern regex = Pattern.compile("\"([^\"]*)\"|([^\\s\"]|(?<=\\\\)\\s)+");
        Matcher  regexMatcher = regex.matcher(aString);
        Pattern  winRegex = Pattern.compile("\\s|,");
        Matcher  m;
        String   arg;
        
        while (regexMatcher.find()) {
            arg = (regexMatcher.group(1) != null) ?
                   // quoted arguments
                   regexMatcher.group(1)
                   // space fixing
                 : regexMatcher.group().replace("\\ ", " ");

            if (aUseParamsQuoting) {
                m = winRegex.matcher(arg);
                // Without the quotes a blank argument or one containing a separator could be lost
                // or split when the list is rebuilt into a command line.
                if (arg.trim().length() == 0 || m.find()) {
                    arg = '"' + arg + '"';
                }
            }
            result.add(arg);
        }
        
    return result;
    }
    
    /**
     * Parses a fixed sample, prints each argument, starts the result as a process and echoes its
     * standard output until it ends.
     */
    public static void main(String[] args) throws Exception {
        String s = "run/Atos.bat \"\" \"xx,yy\"";
        new ProgramDaemonCommandLineParser();
        System.out.println(s);
        System.out.println("----------");
        List<String> result = ProgramDaemonCommandLineParser.parse(s, true);
        for (String next : result) {
            System.out.println(next);
        }
        System.out.println("----------");
        ProcessBuilder builder = new ProcessBuilder(result);
        Process process = builder.start();
        InputStream is = process.getInputStream();
        InputStreamReader isr = new InputStreamReader(is);
        BufferedReader br = new BufferedReader(isr);
        String line;
        while ((line = br.readLine()) != null) {
            System.out.println(line);
        }
        System.out.println("Program terminated!");
    }
}
