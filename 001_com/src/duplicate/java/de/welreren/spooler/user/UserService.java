/*
 * Manages user accounts through a pluggable DAO and per-user column layout files in a config
 * directory, and tells registered listeners about each change. The setters supply the DAO, config
 * directory, resource bundle, spooler and exporter provider before use, and addUser draws new
 * locators from the spooler's system service. DAO reads and writes run while holding the service's
 * own monitor. Listener callbacks run afterwards under the listener list's lock, so a listener is
 * called only after the DAO change is complete. For ordinary users, a password change is written
 * out through the users exporter first and only then stored in the DAO. The admin password is kept
 * in the spooler config as a SHA-256 hex hash.
 */
package de.welreren.spooler.user;

import com.lh.spooler.Config;
import com.lh.spooler.ResourceBundleWrapper;
import com.lh.spooler.Spooler;
import com.lh.spooler.SpoolerInt;
import com.lh.spooler.User;
import com.lh.spooler.session.Connection;

import de.welreren.spooler.ObjectLocator;
import de.welreren.spooler.dao.user.UserDAOInt;
import de.welreren.spooler.security.OMSSecurityExcepton;
import de.welreren.spooler.security.OMSSecurityPasswordException;
import de.welreren.spooler.security.PasswordComplexityCheckService;
import de.welreren.spooler.ws.user.UserServiceException;
import de.welreren.user.UserDescriptor;
import de.welreren.util.HashUtil;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.naming.OperationNotSupportedException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

public class UserService {

  public static final Logger log = Logger.getLogger("spooler.user-service");

  private String configDir;

  private UserDAOInt dao;

  /**
   * Raw list of UserServiceListenerInt entries; every access, including the iteration in the fire
   * methods, synchronizes on it, so adding or removing a listener waits until a notification round
   * ends.
   */
  private final List listeners = new ArrayList();

  private ResourceBundleWrapper resource;

  private UsersExporterProvider usersExporterProvider;

  private SpoolerInt spooler;

  /**
   * Configured once from the spooler config in the constructor; nothing else in this class
   * re-reads that configuration.
   */
  private final PasswordComplexityCheckService passwordComplexityCheckService = new PasswordComplexityCheckService();

  public UserService() {
	passwordComplexityCheckService.initWithSpoolerConfig();
  }

  public void setDAO(UserDAOInt aDAO) {
    dao = aDAO;
  }

  public void setConfigDir(String aConfigDir) {
    configDir = aConfigDir;
  }

  public void setResource(ResourceBundleWrapper aResourceBundle) {
    resource = aResourceBundle;
  }

  public void setSpooler(SpoolerInt aSpooler) {
    spooler = aSpooler;
  }

  public void setUsersExporterProvider(UsersExporterProvider aUsersExporterProvider) {
    usersExporterProvider = aUsersExporterProvider;
  }

  /**
   * Checks that the descriptor, name and password are present, gives the descriptor a new locator,
   * and stores it unless the name is taken. The locator is drawn and set before the lock, so a
   * rejected duplicate still uses up one getNext() value and keeps the locator.
   */
  public ObjectLocator addUser(UserDescriptor aDescriptor) throws Exception {
    if (aDescriptor == null) {
      throw new IllegalArgumentException("user-descriptor can't be NULL");
    }
    if (aDescriptor.getUserName() == null) {
      throw new IllegalArgumentException("user-name can't be NULL");
    }
    if (aDescriptor.getPassword() == null) {
      throw new IllegalArgumentException("password can't be null");
    }
    final ObjectLocator locator = new ObjectLocator(spooler.getSystemService().getNext());
    aDescriptor.setLocator(locator);
    // The lookup and the add share one lock, so two concurrent adds of the same name through this
    // service cannot both pass the check.
    synchronized (this) {
      if (dao.findByName(aDescriptor.getUserName()) != null) {
        throw new RuntimeException("user name already in use: " + aDescriptor.getUserName());
      }
      dao.add(aDescriptor);
    }
    fireUserAdded(aDescriptor);
    return locator;
  }

  /**
   * An unknown locator is a silent no-op: nothing is removed and no listener is called.
   */
  public void deleteUser(ObjectLocator aLocator) throws Exception {
    if (aLocator == null) {
      throw new IllegalArgumentException("locator can't be NULL");
    }
    UserDescriptor descriptor = null;
    synchronized (this) {
      if ((descriptor = dao.findByLocator(aLocator)) != null) {
        dao.delete(aLocator);
      }
    }
    if (descriptor != null) {
      fireUserDeleted(descriptor);
    }
  }

  /**
   * Replaces the stored descriptor that has the same locator; if no user has that locator, nothing
   * is stored and no event fires.
   */
  public void updateUser(UserDescriptor aDescriptor) throws Exception {
    if (aDescriptor == null) {
      throw new IllegalArgumentException("user-descriptor can't be NULL");
    }
    if (aDescriptor.getLocator() == null) {
      throw new IllegalArgumentException("descriptor's locator can't be NULL");
    }
    String username = aDescriptor.getUserName();
    if (username == null) {
      throw new IllegalArgumentException("user-name can't be NULL");
    }
    String password = aDescriptor.getPassword();
    if (password == null) {
      throw new IllegalArgumentException("password can't be null");
    }
    UserDescriptor loaded = null;
    synchronized (this) {
      if ((loaded = dao.findByLocator(aDescriptor.getLocator())) != null) {
        // The password is checked only when it differs from the stored value.
        if (!password.equals(loaded.getPassword())) {
          // A failed check throws before dao.update, so an update that carries a new password
          // which fails the check changes nothing.
          passwordComplexityCheckService.checkPassword(password);
        }
        dao.update(aDescriptor);
      }
    }
    if (loaded != null) {
      fireUserUpdated(aDescriptor);
    }
  }

  /**
   * Checks the old password against the stored hash and rejects a new password whose hash equals
   * the current one. It then rewrites the whole user list through the exporter with the new hash,
   * and only after that updates the DAO. If the exporter cannot export, or the export throws, the
   * DAO keeps the old hash and no event fires.
   */
  public UserDescriptor changePassword(ObjectLocator aLocator, String aPassword, String aNewPassword)
      throws Exception {
    if (aPassword == null) {
      throw new IllegalArgumentException("old password can't be null");
    }
    if (aNewPassword == null) {
      throw new IllegalArgumentException("new password can't be null");
    }
    if (aLocator == null) {
      throw new IllegalArgumentException("locator can't be NULL");
    }
	// The complexity check runs before the lock and before the lookup, so a password that fails it
	// is rejected even for an unknown locator.
	passwordComplexityCheckService.checkPassword(aNewPassword);
    UserDescriptor descriptor = null;
    synchronized (this) {
      if ((descriptor = dao.findByLocator(aLocator)) == null) {
        throw new UserServiceException("can't find user by locator[" + aLocator.getID() + "]",
            100);
      }
      // The stored password is a hash, so the supplied old password is hashed with
      // UserUtils.hashPassword before the comparison.
      if (!descriptor.getPassword().equals(UserUtils.hashPassword(aPassword))) {
        throw new OMSSecurityPasswordException(
            "user[" + descriptor.getUserName() + "] passwords doesn't match",
            OMSSecurityPasswordException.ErrorType.PASSWORD_INCORRECT);
      }
      final String newHashedPassword = UserUtils.hashPassword(aNewPassword);
      if (descriptor.getPassword().equals(newHashedPassword)) {
        throw new OMSSecurityPasswordException(
            "user[" + descriptor.getUserName() + "] new password equals old password",
            OMSSecurityPasswordException.ErrorType.NEW_PASSWORD_EQUALS_CURRENT_PASSWORD);
      }
      final UsersExporter usersExporter = usersExporterProvider.getUsersExporter();
      if (!usersExporter.canExportUsers()) {
        throw new OperationNotSupportedException(
            "operation is not supported by users-exporter implementation " + usersExporter);
      }
      // The exporter gets every enumerated user, with only the entry whose locator matches
      // replaced by a clone that carries the new hash. Example: with users A, B and C, changing B
      // exports A, the clone of B, and C, in DAO order.
      final List<UserDescriptor> oldUsers = (List) dao.enumerateDescriptors();
      final List<UserDescriptor> newUsers = new ArrayList();
      final UserDescriptor cloned = descriptor.clone();
      cloned.setUserPassword(newHashedPassword);
      for (final UserDescriptor user : oldUsers) {
        newUsers.add(user.getLocator().equals(cloned.getLocator()) ? cloned : user);
      }
      usersExporter.exportUsers(newUsers);
      // The DAO descriptor is changed only after the export succeeds, so the DAO never holds a
      // hash that the exported list lacks.
      descriptor.setUserPassword(newHashedPassword);
      dao.update(descriptor);
    }
    firePasswordUpdated(descriptor);
    return descriptor;
  }

  /**
   * Compares the SHA-256 hex of the old password with the config hash and rejects a new password
   * with the same hash. The complexity check comes after these two tests, so re-entering the
   * current password reports the equals-current error rather than a complexity failure. The new
   * hash is set and saved under the config's monitor, and no listener event fires.
   */
  public void changeAdminPassword(String aOldPassword, String aNewPassword) throws Exception {
    final Config config = Spooler.getSpoolerInstance().getConfig();
    final String oldPasswordHash = config.getPasswordHash();
    if (!oldPasswordHash.equals(HashUtil.sha256Hex(aOldPassword))) {
      throw new OMSSecurityPasswordException("admin passwords doesn't match",
          OMSSecurityPasswordException.ErrorType.PASSWORD_INCORRECT);
    }
    final String newPasswordHash = HashUtil.sha256Hex(aNewPassword);
    if (oldPasswordHash.equals(newPasswordHash)) {
      throw new OMSSecurityPasswordException("admin new password equals old password",
          OMSSecurityPasswordException.ErrorType.NEW_PASSWORD_EQUALS_CURRENT_PASSWORD);
    }
	passwordComplexityCheckService.checkPassword(aNewPassword);
    synchronized (config) {
      config.setPasswordHash(newPasswordHash);
      config.save();
    }
  }
  
  /**
   * Turns the complexity check into a boolean: an OMSSecurityExcepton gives false, and any runtime
   * exception still propagates.
   */
  public boolean checkPasswordComplexity(String aPassword) {
	  try {
		passwordComplexityCheckService.checkPassword(aPassword);
		return true;
	  } catch(OMSSecurityExcepton ex) {
		  return false;
      }
  }

  public UserDescriptor findByLocator(ObjectLocator aLocator) throws Exception {
    if (aLocator == null) {
      throw new IllegalArgumentException("locator can't be NULL");
    }
    UserDescriptor descriptor = null;
    synchronized (this) {
      descriptor = dao.findByLocator(aLocator);
    }
    return descriptor;
  }

  public UserDescriptor findByName(String aName) throws Exception {
    if (aName == null) {
      throw new IllegalArgumentException("name can't be NULL");
    }
    UserDescriptor descriptor = null;
    synchronized (this) {
      descriptor = dao.findByName(aName);
    }
    return descriptor;
  }

  /**
   * The lock covers only the DAO call; the caller iterates the returned collection after the lock
   * is released.
   */
  public Collection enumerateUsers() throws Exception {
    Collection collection = null;
    synchronized (this) {
      collection = dao.enumerateDescriptors();
    }
    return collection;
  }

  public Collection enumerateLocators() throws Exception {
    Collection collection = null;
    synchronized (this) {
      collection = dao.enumerateLocators();
    }
    return collection;
  }

  private String getUserFileName(String aNameOrIP) {
    final String fileName = configDir + aNameOrIP.replace('.', '_') + ".xml";
    final Path base = Paths.get(configDir + "user.xml").toAbsolutePath().normalize().getParent();
    final Path file = Paths.get(fileName).toAbsolutePath().normalize();
    if (base == null || !base.equals(file.getParent())) {
      throw new IllegalArgumentException("invalid user name[" + aNameOrIP + "]");
    }
    return fileName;
  }

  /**
   * Loads the user's column file. If loading fails, it adds five default columns from the resource
   * bundle and saves them. It then copies element 1 of each column array into the connection's
   * cNames and element 2 into StandardValue, index for index.
   */
  public User getUser(String aIP, Connection aConnection) {
    String fileName = getUserFileName(aIP);
    User user = new User(fileName);
    if (!user.load(spooler, configDir)) {
      user.addColumn(resource.getString("UserManager_JobID_Columnname"),
          resource.getString("UserManager_JobID_Columnvalue"), "", null);
      user.addColumn(resource.getString("UserManager_Size_Columnname"),
          resource.getString("UserManager_value_Columnvalue"), "", null);
      user.addColumn(resource.getString("UserManager_Page_Columnname"),
          resource.getString("UserManager_Page_Columnvalue"), "", null);
      user.addColumn(resource.getString("UserManager_sent_Columnname"),
          resource.getString("UserManager_sent_Columnvalue"), "", null);
      user.addColumn(resource.getString("UserManager_state_Columnname"),
          resource.getString("UserManager_state_Columnvalue"), "", null);
      user.save();
    }
    Vector columns = user.getColumns();
    String[] ColVars = new String[columns.size()];
    String[] StdStrings = new String[user.getColumns().size()];
    for (int i = 0; i < columns.size(); i++) {
      String[] arr = (String[]) (String[]) columns.get(i);
      ColVars[i] = arr[1];
      StdStrings[i] = arr[2];
    }
    aConnection.cNames = ColVars;
    aConnection.StandardValue = StdStrings;
    return user;
  }

  /**
   * Does the same load-or-create-defaults as the connection variant, but no connection is updated.
   */
  public User getUser(String aName) {
    String fileName = getUserFileName(aName);
    User user = new User(fileName);
    if (!user.load(spooler, configDir)) {
      user.addColumn(resource.getString("UserManager_JobID_Columnname"),
          resource.getString("UserManager_JobID_Columnvalue"), "", null);
      user.addColumn(resource.getString("UserManager_Size_Columnname"),
          resource.getString("UserManager_value_Columnvalue"), "", null);
      user.addColumn(resource.getString("UserManager_Page_Columnname"),
          resource.getString("UserManager_Page_Columnvalue"), "", null);
      user.addColumn(resource.getString("UserManager_sent_Columnname"),
          resource.getString("UserManager_sent_Columnvalue"), "", null);
      user.addColumn(resource.getString("UserManager_state_Columnname"),
          resource.getString("UserManager_state_Columnvalue"), "", null);
      user.save();
    }
    Vector columns = user.getColumns();
    String[] ColVars = new String[columns.size()];
    String[] StdStrings = new String[user.getColumns().size()];
    for (int i = 0; i < columns.size(); i++) {
      String[] arr = (String[]) (String[]) columns.get(i);
      ColVars[i] = arr[1];
      StdStrings[i] = arr[2];
    }
    return user;
  }

  /**
   * Saves the given DOM document as the user's file without loading the old one, then refreshes
   * the connection's column names and default values from it. It fires userXMLUpdated with the raw
   * name or IP, not the file name.
   */
  public User setUser(String aNameOrIP, Document aDocument, Connection aConnection) {
    String fileName = getUserFileName(aNameOrIP);
    User user = new User(fileName);
    user.setUserDocument(aDocument);
    user.save();
    Vector columns = user.getColumns();
    String[] VarStrings = new String[columns.size()];
    String[] StdStrings = new String[columns.size()];
    for (int i = 0; i < columns.size(); i++) {
      String[] arr = (String[]) (String[]) user.getColumns().get(i);
      VarStrings[i] = arr[1];
      StdStrings[i] = arr[2];
    }
    aConnection.cNames = VarStrings;
    aConnection.StandardValue = StdStrings;
    fireUserXMLUpdated(aNameOrIP);
    return user;
  }

  public void start() throws Exception {
    loadUsers();
    startWatcher();
    log.info("started");
  }

  public void stop() {
    stopWatcher();
    log.info("stopped");
  }

  private void loadUsers() throws Exception {}

  private void startWatcher() throws Exception {}

  private void stopWatcher() {}

  private void createDefaultUsers() throws Exception {
    final UserDescriptor descriptor = new UserDescriptor();
    descriptor.grant("all");
    descriptor.setUserName("oms");
    descriptor.setUserPassword(UserUtils.hashPassword("oms"));
    addUser(descriptor);
  }

  /**
   * Each fire method calls listeners in the order they were registered. A listener that throws
   * ends the round, and the exception reaches the caller of the public method after the DAO change
   * has already been made.
   */
  private void fireUserAdded(UserDescriptor aDescriptor) {
    synchronized (listeners) {
      for (final Iterator it = listeners.iterator(); it.hasNext();) {
        ((UserServiceListenerInt) it.next()).userAdded(aDescriptor);
      }
    }
  }

  private void fireUserUpdated(UserDescriptor aDescriptor) {
    synchronized (listeners) {
      for (final Iterator it = listeners.iterator(); it.hasNext();) {
        ((UserServiceListenerInt) it.next()).userUpdated(aDescriptor);
      }
    }
  }

  private void firePasswordUpdated(UserDescriptor aDescriptor) {
    synchronized (listeners) {
      for (final Iterator it = listeners.iterator(); it.hasNext();) {
        ((UserServiceListenerInt) it.next()).userPasswordUpdated(aDescriptor);
      }
    }
  }

  private void fireUserXMLUpdated(String aName) {
    synchronized (listeners) {
      for (final Iterator it = listeners.iterator(); it.hasNext();) {
        ((UserServiceListenerInt) it.next()).userXMLUpdated(aName);
      }
    }
  }

  private void fireUserDeleted(UserDescriptor aDescriptor) {
    synchronized (listeners) {
      for (final Iterator it = listeners.iterator(); it.hasNext();) {
        ((UserServiceListenerInt) it.next()).userDeleted(aDescriptor);
      }
    }
  }

  public void addListener(UserServiceListenerInt aListener) {
    synchronized (listeners) {
      listeners.add(aListener);
    }
  }

  /**
   * List.remove drops only the first equal entry, so a listener added twice stays registered once.
   */
  public void removeListner(UserServiceListenerInt aListner) {
    synchronized (listeners) {
      listeners.remove(aListner);
    }
  }

}
