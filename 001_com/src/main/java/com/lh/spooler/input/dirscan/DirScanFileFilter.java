/*
 * Accepts files, never directories, whose lower-cased name fully matches a wildcard filter given
 * to setFilter. With no filter set, every file is rejected.
 */
package com.lh.spooler.input.dirscan;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DirScanFileFilter implements FileFilter, FilenameFilter {
    private Pattern filterPattern;

    public boolean accept(File aDir, String aName) {
        return accept(new File(aDir, aName));
    }

    public boolean accept(File aFile) {
        if ((filterPattern != null) && (aFile != null) && (!aFile.isDirectory())) {
            // Only the name is matched, not the path, and the whole name must match: "*.txt"
            // accepts "A.TXT" but not "a.txt.bak".
            String completeFilePathLowerCase = (aFile.getName()).toLowerCase();
            Matcher matcher = filterPattern.matcher(completeFilePathLowerCase);

            return matcher.matches();
        } else {
            return false;
        }
    }
    
    public void setFilter(String aFilter) {
        // Dots are escaped before "*" becomes ".*", so the dots added by that step stay wildcards:
        // " *.TXT" becomes ".*\.txt", and "?" matches a single character. A null or empty filter
        // clears the pattern.
        if ((aFilter != null) && (!aFilter.equals(""))) {
            // normalize aFilter
            String regExpFilter = aFilter.toLowerCase().trim().replace(".",
                                                                       "\\.")
                                         .replace("*", ".*")
                                         .replace("?", ".");
            filterPattern = Pattern.compile(regExpFilter);
        } else {
            filterPattern = null;
        }
    }
}
