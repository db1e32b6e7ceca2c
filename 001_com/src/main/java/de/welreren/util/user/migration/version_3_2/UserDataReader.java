/*
 * Builds user records from two space-separated text files. The users file gives a name and a
 * password per line, and the policy file adds rules to users already read from it. Lines starting
 * with // are skipped. Users are keyed by name, so a later line with the same name replaces the
 * earlier user.
 */
package de.welreren.util.user.migration.version_3_2;

import java.io.File;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class UserDataReader {

    public UserDataReader() {
        
        
    }
    
    
    public Collection read(File aUsersFile, File aPolicyFile) throws Exception {
        
        LineNumberReader r = null;
        try {
            Map users = new HashMap();
            r     = new LineNumberReader(new FileReader(aUsersFile));
            String nextLine;
            while ( (nextLine = r.readLine()) != null) {
                // Users lines are not trimmed, so an indented // line is parsed as data. A line
                // needs two tokens, e.g. "alice secret" gives name alice and password secret, and
                // any further tokens are ignored.
                if (!nextLine.startsWith("//")) {
                    StringTokenizer st = new StringTokenizer(nextLine, " ");
                    if (st.countTokens() > 1) {
                        String   name = st.nextToken();
                        String   pswd = st.nextToken();
                        
                        UserData user = new UserData();
                        user.setName(name);
                        user.setPassword(pswd);
                        
                        users.put(name, user);
                    }
                }
            }
            // Reassigning r after closing lets the finally block close whichever reader is open at
            // that moment.
            r.close();
            
            
            r = new LineNumberReader(new FileReader(aPolicyFile));
            while ( (nextLine = r.readLine()) != null) {
                nextLine = nextLine.trim();
                if (!nextLine.startsWith("//")) {
                    StringTokenizer st = new StringTokenizer(nextLine, " ");
                    // A rule needs three tokens, e.g. "alice print yes" gives name alice, cmd
                    // print and flag yes; rules for names absent from the users file are dropped.
                    if (st.countTokens() > 2) {
                        String   name = st.nextToken();
                        String   cmd  = st.nextToken();
                        String   flag = st.nextToken();
                        
                        UserData user = (UserData)users.get(name);
                        if (user != null)
                            user.addRule(cmd, flag);
                    }
                }
            }
            // The values come out in HashMap order, not file order.
            return new ArrayList(users.values());
        } finally {
            if (r != null)
                r.close();
        }
    }
}
