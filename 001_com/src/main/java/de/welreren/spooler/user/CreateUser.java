/*
 * Command-line tool that creates a user in a properties-style users file, or resets an existing
 * user's password. main takes the name and password from the arguments or prompts for them, then
 * checks complexity against a config initialized from the working directory. It imports the file
 * into a map keyed by name, sets the hashed password, and exports the whole map back.
 */
package de.welreren.spooler.user;

import com.lh.spooler.Config;

import de.welreren.spooler.security.PasswordComplexityCheckService;
import de.welreren.user.UserDescriptor;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CreateUser {

  final FileSystemUsersImporterExporter userImporterExporter;

  /**
   * With fewer than two arguments, both values are read from standard input. The users file path
   * is resolved against the working directory. Any failure, including a missing file or a password
   * that fails the check, prints the stack trace and exits with status 1.
   */
  public static void main(String[] args) throws Exception {
    System.out.println("CreateUser started");
    try {
      String userName, userPassword;
      if (args.length < 2) {
        final BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        System.out.print("user name: ");
        userName = in.readLine();
        System.out.print("password: ");
        userPassword = in.readLine();
      } else {
        userName = args[0];
        userPassword = args[1];
      }
      checkPasswordComplexity(userPassword);
      new CreateUser("../etc/users/spooler.users").createUserOrUpdatePassword(userName, userPassword);
      System.out.println("CreateUser for user[" + userName + "] finished ok");
    } catch (Exception e) {
      e.printStackTrace();
      System.exit(1);
    }
  }

  /**
   * The file must already exist and be both readable and writable; the constructor never creates
   * it.
   */
  public CreateUser(String aFileName) {
    final File file = new File(aFileName);
    if (!file.exists()) {
      throw new IllegalArgumentException("users file[" + aFileName + "] does not exist");
    }
    if (!file.canRead() || !file.canWrite()) {
      throw new IllegalArgumentException("invalid permissions for users file[" + aFileName + "]");
    }
    userImporterExporter = new FileSystemUsersImporterExporter(file);
  }

  /**
   * add new or update existed password
   */
  public void createUserOrUpdatePassword(String aName, String aPassword) throws Exception {
    final Map<String, UserDescriptor> users = importUsers();
    final UserDescriptor existedUser;
    final UserDescriptor user;
    // The lookup uses the exact name, so names that differ only in case become separate users.
    if ((existedUser = users.get(aName)) != null) {
      user = existedUser;
    } else {
      user = new UserDescriptor();
      user.setUserName(aName);
    }
    user.setUserPassword(UserUtils.hashPassword(aPassword));
    users.put(aName, user);
    exportUsers(users);
  }

  private void exportUsers(Map<String, UserDescriptor> aUsers) throws Exception {
    userImporterExporter.exportUsers(new ArrayList<>(aUsers.values()));
  }

  /**
   * Builds the map by name; if two descriptors share a name, the later one wins.
   */
  private Map<String, UserDescriptor> importUsers() throws Exception {
    final List<UserDescriptor> usersList = userImporterExporter.importUsers();
    final Map<String, UserDescriptor> usersMap = new HashMap();
    for (UserDescriptor user : usersList) {
      usersMap.put(user.getUserName(), user);
    }
    return usersMap;
  }

  /**
   * throw exception if not correct
   * @param aUserPassword
   */
  private static void checkPasswordComplexity(String aUserPassword) throws Exception {
    // Config is initialized from the current directory before the complexity service reads its
    // settings from it.
    Config.init(".");
    Config.traceOut();
    final PasswordComplexityCheckService passwordComplexityCheckService = new PasswordComplexityCheckService();
    passwordComplexityCheckService.initWithSpoolerConfig();
    passwordComplexityCheckService.checkPassword(aUserPassword);
  }
}
