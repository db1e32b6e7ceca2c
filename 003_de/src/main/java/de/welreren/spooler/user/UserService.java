/*
 * Manages user accounts through a DAO. Each DAO access is guarded by this service's own lock, and
 * listeners are notified only after that lock is released. New passwords pass a complexity check
 * whose settings come from configuration properties. changePassword writes the whole user list
 * through an exporter before it persists the new hash. The service also keeps a per-user XML
 * column layout as files under configDir and copies column names and default values into a
 * Connection. start and stop call loading and watcher hooks whose bodies are empty here.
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

import javax.annotation.Nonnull;
import javax.naming.OperationNotSupportedException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

/**
 * <p>Description: default user-service implementation</p>
 */
public class UserService {
	/**
	 * log facility
	 */
	public static final Logger log = Logger.getLogger("spooler.user-service");
	/**
	 * Prefix for per-user XML files. It is joined to the file name by plain string concatenation,
	 * with no separator added.
	 */
	private final String configDir;
	private final UserDAOInt dao;
	/**
	 * Guarded by its own monitor, not by this service's lock, so notification never waits on a DAO
	 * operation.
	 */
	private final List<UserServiceListenerInt> listeners;
	private final ResourceBundleWrapper resource;
	private final SpoolerInt spooler;
	private final PasswordComplexityCheckService passwordComplexityCheckService;
	
	/**
	 * Not set by the constructor. changePassword dereferences it, so setUsersExporterProvider must
	 * be called before any password change.
	 */
	private UsersExporterProvider usersExporterProvider;
	
	/**
	 * create user-service
	 * 
	 * @param aSpooler spooler instance
	 * @param aPath path to user-files
	 * @param aResource resource-bundle instance
	 * @param aDao user dao implementation
	 */
	public UserService(@Nonnull Spooler aSpooler, @Nonnull String aPath, @Nonnull ResourceBundleWrapper aResource, @Nonnull UserDAOInt aDao) {
		spooler = aSpooler;
		configDir = aPath;
		resource = aResource;
		dao = aDao;
		listeners = new ArrayList<>();
		// Complexity settings are read once here, so later property changes do not reach this
		// instance.
		passwordComplexityCheckService = createPasswordComplexityCheckService();
	}
	
	public void setUsersExporterProvider(UsersExporterProvider aUsersExporterProvider) {
		usersExporterProvider = aUsersExporterProvider;
	}
	
	public ObjectLocator addUser(UserDescriptor aDescriptor) throws Exception {
		// check argument
		if (aDescriptor == null) {
			throw new IllegalArgumentException("user-descriptor can't be NULL");
		}
		if (aDescriptor.getUserName() == null) {
			throw new IllegalArgumentException("user-name can't be NULL");
		}
		if (aDescriptor.getPassword() == null) {
			throw new IllegalArgumentException("password can't be null");
		}
		// create locator
		ObjectLocator locator = new ObjectLocator(spooler.getSystemService().getNext());
		aDescriptor.setLocator(locator);
		// forward request to dao
		synchronized (this) {
			// Checking the name and adding under the same lock stops two concurrent calls through
			// this service from both adding the same name.
			if (dao.findByName(aDescriptor.getUserName()) != null) {
				throw new RuntimeException("user name already in use: " + aDescriptor.getUserName());
			}
			dao.add(aDescriptor);
		}
		// inform listens...
		fireUserAdded(aDescriptor);
		return locator;
	}
	
	public void deleteUser(ObjectLocator aLocator) throws Exception {
		if (aLocator == null) {
			throw new IllegalArgumentException("locator can't be NULL");
		}
		// check if user exists
		UserDescriptor descriptor = null;
		synchronized (this) {
			// An unknown locator is ignored: there is no exception and no event.
			if ((descriptor = dao.findByLocator(aLocator)) != null) {
				dao.delete(aLocator);
			}
		}
		// if exists fire...
		if (descriptor != null) {
			fireUserDeleted(descriptor);
		}
	}
	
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
	
		// Userdescriptor aktualisieren
		UserDescriptor loaded = null;
		synchronized (this) {
			// As with delete, an unknown locator leads to no update, no event and no exception.
			if ((loaded = dao.findByLocator(aDescriptor.getLocator())) != null) {
				// The password is checked only when it differs from the stored value.
				if (!password.equals(loaded.getPassword())) {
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
	 * a valid user can change his own password
	 * 
	 * @param aLocator user locator
	 * @param aPassword current password
	 * @param aNewPassword new password
	 * @return updated UserDescriptor
	 * @throws Exception
	 */
	public UserDescriptor changePassword(ObjectLocator aLocator, String aPassword, String aNewPassword) throws Exception {
		if (aPassword == null) {
			throw new IllegalArgumentException("old password can't be null");
		}

		if (aNewPassword == null) {
			throw new IllegalArgumentException("new password can't be null");
		}

		if (aLocator == null) {
			throw new IllegalArgumentException("locator can't be NULL");
		}
		
		// This check comes before the lookup, so a weak new password is rejected even for an
		// unknown locator.
		passwordComplexityCheckService.checkPassword(aNewPassword);
		
		UserDescriptor descriptor;
		synchronized (this) {
			// load UserDescriptor
			descriptor = dao.findByLocator(aLocator);
			if (descriptor == null)
				throw new UserServiceException("can't find user by locator[" + aLocator.getID() + "]", 100);

			String currentPassword = descriptor.getPassword();
			// The stored value is a hash, so the supplied old password is hashed before it is
			// compared.
			if (! currentPassword.equals(UserUtils.hashPassword(aPassword)))
				throw new OMSSecurityPasswordException("user[" + descriptor.getUserName() + "] passwords doesn't match", OMSSecurityPasswordException.ErrorType.PASSWORD_INCORRECT);
			
			String newHashedPassword = UserUtils.hashPassword(aNewPassword);
			if (currentPassword.equals(newHashedPassword)) {
				throw new OMSSecurityPasswordException("user[" + descriptor.getUserName() + "] new password equals old password", OMSSecurityPasswordException.ErrorType.NEW_PASSWORD_EQUALS_CURRENT_PASSWORD);
			}
			
			// The export runs before dao.update. If the exporter cannot export or throws, the DAO
			// record and the descriptor stay unchanged.
			UsersExporter usersExporter = usersExporterProvider.getUsersExporter();
			if (! usersExporter.canExportUsers()) {
				throw new OperationNotSupportedException("operation is not supported by users-exporter implementation " + usersExporter);
			}
			List<UserDescriptor> oldUsers = (List)dao.enumerateDescriptors();
			List<UserDescriptor> newUsers = new ArrayList<>();
			// Only the clone carries the new hash during the export. The export list is every
			// stored user in DAO order, with the target user replaced by this clone.
			UserDescriptor cloned = descriptor.clone();
			cloned.setUserPassword(newHashedPassword);
			for (UserDescriptor user : oldUsers) {
				newUsers.add(user.getLocator().equals(cloned.getLocator()) ? cloned : user);
			}
			usersExporter.exportUsers(newUsers);
			
			// Password setzen und persistieren
			descriptor.setUserPassword(newHashedPassword);
			dao.update(descriptor);
		}
		
		// inform...
		firePasswordUpdated(descriptor);
		
		return descriptor;
	}
	

	/**
	 * The admin password is kept in Config as a SHA-256 hex hash. The old password is verified and
	 * reuse is rejected before the complexity check, which is the reverse of changePassword's
	 * order. No listeners are notified.
	 */
	public void changeAdminPassword(String aOldPassword, String aNewPassword) throws Exception {
		// first get the password hash from the config
		Config config = Spooler.getSpoolerInstance().getConfig();
		String oldPasswordHash = config.getPasswordHash();
		
		if (! oldPasswordHash.equals(HashUtil.sha256Hex(aOldPassword)))
			throw new OMSSecurityPasswordException("admin passwords doesn't match", OMSSecurityPasswordException.ErrorType.PASSWORD_INCORRECT);
		
		String newPasswordHash = HashUtil.sha256Hex(aNewPassword);
		if (oldPasswordHash.equals(newPasswordHash)) {
			throw new OMSSecurityPasswordException("admin new password equals old password", OMSSecurityPasswordException.ErrorType.NEW_PASSWORD_EQUALS_CURRENT_PASSWORD);
		}
		
		passwordComplexityCheckService.checkPassword(aNewPassword);
		
		// ok, now let's set the new-hashed password to the config
		synchronized (config) {
			config.setPasswordHash(newPasswordHash);
			config.save();
		}
	}
	
	/**
	 * Only OMSSecurityExcepton is turned into false, and any other exception propagates.
	 */
	public boolean checkPasswordComplexity(String aPassword) {
		try {
			passwordComplexityCheckService.checkPassword(aPassword);
			return true;
		}
		catch (OMSSecurityExcepton e) {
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
	 * Returns the DAO's collection as given. The lock covers only the fetch, not the caller's
	 * later iteration.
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
	
	/**
	 * Loads the layout file for this name or IP. If loading fails, it adds five default columns
	 * from the resource bundle and saves them. Then it copies element 1 and element 2 of each
	 * column array into the connection's names and standard values.
	 */
	public User getUser(String aIP, Connection aConnection) {
		User user;
		String xmlFile = userXmlFile(aIP);
		user = new User(xmlFile);
		//load user if exist, if not save default user document
		if (!user.load(spooler, configDir)) {
			user.addColumn(resource.getString("UserManager_JobID_Columnname"), resource.getString("UserManager_JobID_Columnvalue"), "", null);
			user.addColumn(resource.getString("UserManager_Size_Columnname"), resource.getString("UserManager_value_Columnvalue"), "", null);
			user.addColumn(resource.getString("UserManager_Page_Columnname"), resource.getString("UserManager_Page_Columnvalue"), "", null);
			user.addColumn(resource.getString("UserManager_sent_Columnname"), resource.getString("UserManager_sent_Columnvalue"), "", null);
			user.addColumn(resource.getString("UserManager_state_Columnname"), resource.getString("UserManager_state_Columnvalue"), "", null);
			user.save();
		}
		//get columnnames & StandardValues, set them in to the aConnection instance
		Vector columns = user.getColumns();
		String[] ColVars = new String[columns.size()];
		String[] StdStrings = new String[user.getColumns().size()];
		for (int i = 0; i < columns.size(); i++) {
			String[] arr = (String[]) columns.get(i);
			ColVars[i] = arr[1];
			StdStrings[i] = arr[2];
		}
		aConnection.cNames = ColVars;
		aConnection.StandardValue = StdStrings;
		return user;
	}
	
	/**
	 * Same load-or-create behaviour as the Connection overload, but no Connection is updated.
	 */
	public User getUser(String aName) {
		User user;
		String xmlFile = userXmlFile(aName);
		user = new User(xmlFile);
		if (!user.load(spooler, configDir)) {
			user.addColumn(resource.getString("UserManager_JobID_Columnname"), resource.getString("UserManager_JobID_Columnvalue"), "", null);
			user.addColumn(resource.getString("UserManager_Size_Columnname"), resource.getString("UserManager_value_Columnvalue"), "", null);
			user.addColumn(resource.getString("UserManager_Page_Columnname"), resource.getString("UserManager_Page_Columnvalue"), "", null);
			user.addColumn(resource.getString("UserManager_sent_Columnname"), resource.getString("UserManager_sent_Columnvalue"), "", null);
			user.addColumn(resource.getString("UserManager_state_Columnname"), resource.getString("UserManager_state_Columnvalue"), "", null);
			user.save();
		}
		Vector columns = user.getColumns();
		String[] ColVars = new String[columns.size()];
		String[] StdStrings = new String[user.getColumns().size()];
		for (int i = 0; i < columns.size(); i++) {
			String[] arr = (String[]) columns.get(i);
			ColVars[i] = arr[1];
			StdStrings[i] = arr[2];
		}
		return user;
	}

	/**
	 * Replaces and saves the stored layout document. It then copies element 1 and element 2 of
	 * each column into the connection and notifies listeners with the raw name or IP.
	 */
	public User setUser(String aNameOrIP, Document aDocument, Connection aConnection) {
		User user;
		// set the Document in Variable user: Document - >"userxml"
		String xmlFile = userXmlFile(aNameOrIP);
		user = new User(xmlFile);
		user.setUserDocument(aDocument);
		user.save();
		// read out the values again
		Vector columns = user.getColumns();
		String[] VarStrings = new String[columns.size()];
		String[] StdStrings = new String[columns.size()];
		for (int i = 0; i < columns.size(); i++) {
			String[] arr = (String[]) user.getColumns().get(i);
			VarStrings[i] = arr[1];
			StdStrings[i] = arr[2];
		}
		// set the Values in aConnection
		aConnection.cNames = VarStrings;
		aConnection.StandardValue = StdStrings;
		fireUserXMLUpdated(aNameOrIP);
		return user;
	}
	
	public void start() throws Exception {
		// load existing users
		loadUsers();
		// start watcher
		startWatcher();
		log.info("started");
	}
	
	public void stop() {
		// stop watcher
		stopWatcher();
		log.info("stopped");
	}
	
	private void loadUsers() throws Exception {
	}
	
	private String userXmlFile(String aName) {
		String xmlFile = configDir + aName.replace('.', '_') + ".xml";
		// Appending "x" and taking the parent yields the right directory whether configDir ends in
		// a separator ("/cfg/users/x" gives /cfg/users) or not ("/cfg/usersx" gives /cfg, which
		// matches "/cfg/usersname.xml").
		Path dir = Paths.get(configDir + "x").toAbsolutePath().normalize().getParent();
		Path file = Paths.get(xmlFile).toAbsolutePath().normalize();
		if (dir == null || !dir.equals(file.getParent())) {
			throw new IllegalArgumentException("invalid user name: " + aName);
		}
		return xmlFile;
	}
	
	private void startWatcher() throws Exception {
	}
	
	private void stopWatcher() {
	}
	
	/**
	 * Creates an account granted "all", with its password stored as a hash. It goes through
	 * addUser, so it throws if the name already exists.
	 */
	private void createDefaultUsers() throws Exception {
		UserDescriptor descriptor = new UserDescriptor();
		descriptor.grant("all");
		descriptor.setUserName("oms");
		descriptor.setUserPassword(UserUtils.hashPassword("oms"));
		addUser(descriptor);
	}
	
	/**
	 * Listeners are called in registration order while the listeners lock is held, so addListener
	 * and removeListner on other threads wait until notification ends.
	 */
	private void fireUserAdded(UserDescriptor aDescriptor) {
		synchronized (listeners) {
			for (Iterator it = listeners.iterator(); it.hasNext();) {
				((UserServiceListenerInt)it.next()).userAdded(aDescriptor);
			}
		}
	}
	
	private void fireUserUpdated(UserDescriptor aDescriptor) {
		synchronized (listeners) {
			for (Iterator it = listeners.iterator(); it.hasNext();) {
				((UserServiceListenerInt)it.next()).userUpdated(aDescriptor);
			}
		}
	}
	
	private void firePasswordUpdated(UserDescriptor aDescriptor) {
		synchronized (listeners) {
			for (Iterator it = listeners.iterator(); it.hasNext();) {
				((UserServiceListenerInt)it.next()).userPasswordUpdated(aDescriptor);
			}
		}
	}
	private void fireUserXMLUpdated(String aName) {
		synchronized (listeners) {
			for (Iterator it = listeners.iterator(); it.hasNext();) {
				((UserServiceListenerInt) it.next()).userXMLUpdated(aName);
			}
		}
	}
	
	private void fireUserDeleted(UserDescriptor aDescriptor) {
		synchronized (listeners) {
			for (Iterator it = listeners.iterator(); it.hasNext();) {
				((UserServiceListenerInt)it.next()).userDeleted(aDescriptor);
			}
		}
	}
	
	public void addListener(UserServiceListenerInt aListener) {
		synchronized (listeners) {
			listeners.add(aListener);
		}
	}
	
	/**
	 * List.remove removes only the first equal entry. A listener added twice stays registered
	 * once.
	 */
	public void removeListner(UserServiceListenerInt aListner) {
		synchronized (listeners) {
			listeners.remove(aListner);
		}
	}

	/**
	 * Static, so it can be used without a service instance. Absent properties mean checks
	 * disabled, an empty group list and a minimum length of 0.
	 */
	public static PasswordComplexityCheckService createPasswordComplexityCheckService() {
		return new PasswordComplexityCheckService(
				Config.getBooleanProperty("spooler.password-complexity.check-enabled", false),
				Config.getProperty("spooler.password-complexity.character-groups", ""), 
				Config.getIntProperty("spooler.password-complexity.min-length", 0));
	}

}
