/*
 * Converts old users and policy files to the new format. UserDataReader reads both old files, then
 * merge writes each user with a hashed password to the new users properties file and writes one
 * "all granted" line per user to the new policy file. After that the old files are renamed with
 * .migrated. If either old file is missing, nothing is done, so a second call after renaming does
 * nothing.
 */
package de.welreren.util.user.migration.version_3_4;

import com.lh.util.Files;

import de.welreren.spooler.user.UserUtils;
import de.welreren.util.user.migration.version_3_2.UserData;
import de.welreren.util.user.migration.version_3_2.UserDataReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * migration of users from 3.2 --> 3.4: writes hashed passwords to the users file and grants all permissions in the policy file
 *
 */
public class MigrateUsers_3_2 {

    protected static final Logger log = Logger.getLogger("spooler.migrate-users.3_2");
    
    public void migrate(File aOldUsersFile, File aOldPolicyFile, File aNewUsersFile, File aNewPolicyFile) throws Exception {
        
        if (!aOldUsersFile.exists() || !aOldPolicyFile.exists())
            return;
        
        
        Collection userData = new UserDataReader().read(aOldUsersFile, aOldPolicyFile);
        merge(userData, aNewUsersFile, aNewPolicyFile);
        // The renames run only after merge returns, so a failed merge leaves the old files in
        // place for another attempt.
        Files.rename(aOldUsersFile, ".migrated");
        Files.rename(aOldPolicyFile, ".migrated");
    }

    
    private void merge(Collection aUserData, File aUsersFile, File aPolicyFile) throws Exception {
        
        FileWriter writer = null;
        try {
            // Missing targets and their parent directories are created so the load below has a
            // file to read.
            if (!aUsersFile.exists()) {
                aUsersFile.getParentFile().mkdirs();
                aUsersFile.createNewFile();
            }
            if (!aPolicyFile.exists()) {
                aPolicyFile.getParentFile().mkdirs();
                aPolicyFile.createNewFile();
            }
            
            Properties p = new Properties();
            p.load(new FileInputStream(aUsersFile));
            // Clearing after the load discards every existing entry, so the users file ends up
            // holding only the migrated users, and the policy file is overwritten because append
            // is false.
            p.clear();
            writer = new FileWriter(aPolicyFile, false);
            
            for (Iterator it = aUserData.iterator(); it.hasNext(); ) {
                UserData userData = (UserData)it.next();
                // Each property maps a name to the hashPassword result of the old password, and
                // each policy line reads e.g. "alice all granted".
                p.put(userData.getName(), UserUtils.hashPassword(userData.getPassword()));
                writer.write(userData.getName() + " all granted\n");
            }
            // p.size() in the log then counts the distinct names written.
            p.store(new FileOutputStream(aUsersFile), null);
            
            log.info("users migration complete: " + p.size() + " users migrated.");
        } finally {
            if (writer != null)
                writer.close();
        }
    }
}
