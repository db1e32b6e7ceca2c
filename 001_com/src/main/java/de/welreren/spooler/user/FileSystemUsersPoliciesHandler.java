/*
 * Serves users and policies from the users subfolder of a config directory, and reports whether
 * either file has changed since the last check. Change detection compares a per-path
 * "lastModified@length" key kept in memory, so the first check of each file always reports an
 * update. Each import or export call creates a new FileSystemUsersImporterExporter or
 * FileSystemPoliciesImporter, and asking for a missing file creates it first.
 */
package de.welreren.spooler.user;

import com.lh.spooler.Config;
import com.lh.util.Files;

import de.welreren.user.UserDescriptor;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class FileSystemUsersPoliciesHandler
  implements PoliciesImportHandler, UsersImportExportHandler {

  public static final Logger log = Logger.getLogger("spooler.fs-user-service-synchronizer");

  private static final String FILE_SYSTEM_USERS_FOLDER = "users";

  private static final String FILE_SYSTEM_USERS_AUTHORITIES = "spooler.users";

  private static final String FILE_SYSTEM_USERS_POLICIES = "spooler.policy";

  private final File configDir;

  /**
   * Last seen modification key for each absolute path; it starts empty for each handler instance.
   */
  private final Map<String, String> history = new HashMap();



  public FileSystemUsersPoliciesHandler(File aConfigDir) {
    if (aConfigDir == null) {
      throw new RuntimeException("config dir can not be null");
    }
    configDir = aConfigDir;
  }

  /**
   * Stores the new key whenever it differs, so two checks in a row return true and then false.
   * Example: a file modified at 1000 with 20 bytes gives "1000@20"; growing it to 25 bytes gives
   * "1000@25", or a later time, and another true.
   */
  private boolean isFileUpdated(File aFile) {
    final String newHash = (aFile.lastModified() + "@" + aFile.length());
    final String oldHash = history.get(aFile.getAbsolutePath());
    if (oldHash != null && oldHash.equals(newHash)) {
      return false;
    }
    history.put(aFile.getAbsolutePath(), newHash);
    return true;
  }

  @Override
  public boolean isPoliciesUpdateNeeded() throws Exception {
    return isFileUpdated(getPoliciesFile());
  }

  @Override
  public boolean isUsersUpdateNeeded() throws Exception {
    // getUsersFile may create and seed the file first, so the first check records the key of that
    // new file.
    return isFileUpdated(getUsersFile());
  }

  @Override
  public Map<String, Map<String, Boolean>> importPolicies() throws Exception {
    return new FileSystemPoliciesImporter(getPoliciesFile()).importPolicies();
  }

  @Override
  public List<UserDescriptor> importUsers() throws Exception {
    return new FileSystemUsersImporterExporter(getUsersFile()).importUsers();
  }

  @Override
  public void exportUsers(List<UserDescriptor> aUsers) throws Exception {
    new FileSystemUsersImporterExporter(getUsersFile()).exportUsers(aUsers);
  }

  @Override
  public boolean canExportUsers() {
    return true;
  }

  /**
   * Creating the file also adds the user "oms" with the password of the setting
   * spooler.user-service.default-user-password ("oms" if unset), so the first call leaves a file
   * with one default user.
   */
  private File getUsersFile() throws Exception {
    final File homeDir = new File(configDir, FILE_SYSTEM_USERS_FOLDER);
    final File usersFile = new File(homeDir, FILE_SYSTEM_USERS_AUTHORITIES);
    if (!usersFile.exists()) {
      usersFile.getParentFile().mkdirs();
      if (usersFile.exists()) {
        com.lh.util.Files.rename(usersFile, ".#");
      }
      // CreateUser requires an existing file
      usersFile.createNewFile();
      // The default password is read from Config at creation time, and CreateUser stores it
      // hashed.
      new CreateUser(usersFile.getAbsolutePath()).createUserOrUpdatePassword("oms",
        Config.getProperty("spooler.user-service.default-user-password", "oms"));
    }
    return usersFile;
  }

  private File getPoliciesFile() throws Exception {
    final File homeDir = new File(configDir, FILE_SYSTEM_USERS_FOLDER);
    final File policiesFile = new File(homeDir, FILE_SYSTEM_USERS_POLICIES);
    // Unlike the users file, a newly created policies file is left empty.
    if (!policiesFile.exists()) {
      policiesFile.getParentFile().mkdirs();
      if (policiesFile.exists()) {
        com.lh.util.Files.rename(policiesFile, ".#");
      }
      policiesFile.createNewFile();
    }
    return policiesFile;
  }

  @Override
  public String toString() {
    return "[FileSystemUsersPoliciesHandler]";
  }

}
