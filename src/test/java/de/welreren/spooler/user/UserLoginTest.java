/*
 * Builds the server's user-side services by hand around a TestSpooler registered as the global
 * spooler instance: a RAM-backed system service, a user service, and a security service with a
 * chosen ban and credentials service. A synchronizer loads users and policies either from files in
 * a temporary etc/users folder or from an in-memory LDAP directory. Tests write the users file
 * with CreateUser and the policy file with writePolicies, start the services, then log in through
 * checkAccessByKey or the Spring authentication service. setUp saves the global Config properties,
 * config dir and spooler instance that tests change, and tearDown puts them back.
 */
package de.welreren.spooler.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.net.InetAddress;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.security.access.AccessDecisionManager;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.access.SecurityConfig;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;

import com.lh.spooler.Config;
import com.lh.spooler.Spooler;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import de.welreren.spooler.SpoolerFactoryStatic;
import de.welreren.spooler.bcxom.APIKeyVerificationService;
import de.welreren.spooler.dao.user.ram.RAMUserDAO;
import de.welreren.spooler.security.BanService;
import de.welreren.spooler.security.BanServiceImpl;
import de.welreren.spooler.security.BanServiceStub;
import de.welreren.spooler.security.CredentialsService;
import de.welreren.spooler.security.LdapCredentialsService;
import de.welreren.spooler.security.LocalCredentialsService;
import de.welreren.spooler.security.OMSSecurityExcepton;
import de.welreren.spooler.security.OMSSecurityPasswordComplexityException;
import de.welreren.spooler.security.OMSSecurityPasswordException;
import de.welreren.spooler.security.OMSSecurityPasswordLengthException;
import de.welreren.spooler.security.SecurityService;
import de.welreren.spooler.ws.security.OMSSpoolerAuthenticationService;
import de.welreren.spooler.ws.security.OMSSpoolerSessionToken;
import de.welreren.spooler.ws.security.OMSSpoolerSessionTokenService;
import de.welreren.spooler.ws.system.SystemService;
import de.welreren.spooler.ws.system.SystemServiceImpl;
import de.welreren.spooler.ws.system.dao.ram.RAMSystemDAO;
import de.welreren.user.UserDescriptor;

/**
 * Users from the local files (written by CreateUser) or LDAP, joined into the user service by the
 * user-service synchronizer as the server does, logging in through the security service and the
 * authentication service of security.xml; password changes, bans and API keys.
 */
public class UserLoginTest {

	/**
	 * Holds etc/users and its files; JUnit deletes the folder after each test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** the server's services this test creates directly */
	private static class TestSpooler extends Spooler {
		/**
		 * Set by setUp and startUserServices; the getters below hand these objects to any code
		 * that asks the global spooler for them.
		 */
		SystemService systemService;
		UserService userService;
		SecurityService securityService;
		/**
		 * Runs on a daemon thread, so it cannot keep the JVM alive; tearDown cancels it after each
		 * test.
		 */
		final Timer timer = new Timer(true);

		@Override
		public SystemService getSystemService() {
			return systemService;
		}

		@Override
		public UserService getUserService() {
			return userService;
		}

		@Override
		public SecurityService getSecurityService() {
			return securityService;
		}

		@Override
		public Timer getSystemTimer() {
			return timer;
		}

		@Override
		public Config getConfig() {
			// Returns a new Config on each call, so nothing set on one is kept for the next
			// caller.
			return new Config();
		}

		@Override
		public InetAddress getLocalAddress() {
			return InetAddress.getLoopbackAddress();
		}
	}

	private TestSpooler spooler;
	private File etc;
	private File usersFile;
	private File policyFile;
	private UserServiceSynchronizerImpl synchronizer;
	private ClassPathXmlApplicationContext context;
	/**
	 * Copies of global state that setUp replaces and tests may change; tearDown restores them so
	 * nothing leaks into the next test.
	 */
	private final Properties savedProperties = new Properties();
	private String savedConfigDir;
	private com.lh.spooler.SpoolerInt savedSpooler;

	@Before
	public void setUp() throws Exception {
		// Copies the entries rather than keeping the map itself, since tearDown clears the live
		// map and refills it from this copy.
		savedProperties.putAll(Config.getProperties());
		savedConfigDir = Config.ConfigDir;
		savedSpooler = Spooler.getSpoolerInstance();
		spooler = new TestSpooler();
		// From here on, code that looks up the global spooler instance gets this TestSpooler.
		Spooler.setSpoolerInstance(spooler);
		SystemServiceImpl systemService = new SystemServiceImpl();
		systemService.setSystemDAO(new RAMSystemDAO());
		systemService.start();
		spooler.systemService = systemService;

		etc = folder.newFolder("etc");
		usersFile = new File(etc, "users/spooler.users");
		policyFile = new File(etc, "users/spooler.policy");
		usersFile.getParentFile().mkdirs();
		// CreateUser needs an existing users file
		usersFile.createNewFile();
	}

	@After
	public void tearDown() {
		// context is only set when a test called authenticationService.
		if (context != null) {
			context.close();
		}
		spooler.timer.cancel();
		// The map is cleared first so that properties a test added are removed, not just
		// overwritten.
		Config.getProperties().clear();
		Config.getProperties().putAll(savedProperties);
		Config.ConfigDir = savedConfigDir;
		Spooler.setSpoolerInstance(savedSpooler);
	}

	private void writePolicies(String... aLines) throws Exception {
		try (FileWriter w = new FileWriter(policyFile)) {
			for (String line : aLines) {
				// Each argument becomes one line; tests also pass comment lines starting with //.
				w.write(line + "\n");
			}
		}
	}

	/** user service, security service and synchronizer as the server starts them, on etc/users */
	private void startUserServices(BanService aBanService, CredentialsService aCredentials, UsersImportExportHandler aUsers,
			PoliciesImportHandler aPolicies) throws Exception {
		spooler.userService = new UserService(spooler, folder.getRoot().getAbsolutePath() + File.separator, null, new RAMUserDAO());
		// The lambda reads the synchronizer field when it is called, not now, so it works even
		// though the synchronizer is created two lines below.
		spooler.userService.setUsersExporterProvider(() -> synchronizer.getUsersExporter());
		spooler.securityService = new SecurityService(spooler, aBanService, aCredentials);
		synchronizer = new UserServiceSynchronizerImpl(aUsers, aPolicies, spooler.userService);
		// Each test writes its users and policy files before calling this; later file changes
		// reach the user service through syncUsers.
		synchronizer.start();
	}

	private void startLocalUserServices(BanService aBanService) throws Exception {
		// The same handler serves as both the users source and the policies source, built on the
		// etc folder whose users subfolder holds both files.
		FileSystemUsersPoliciesHandler handler = new FileSystemUsersPoliciesHandler(etc);
		startUserServices(aBanService, LocalCredentialsService.DEFAULT_PASSWORD_HASH_SERVICE, handler, handler);
	}

	private OMSSpoolerAuthenticationService authenticationService() {
		// Kept in the field so tearDown can close it; security-test.xml is loaded together with
		// security.xml.
		context = new ClassPathXmlApplicationContext("de/welreren/spooler/spring/security.xml", "de/welreren/spooler/user/security-test.xml");
		return (OMSSpoolerAuthenticationService) context.getBean("authenticationService");
	}

	private UserDescriptor login(String aUser, String aPassword) throws Exception {
		// Checks the ban state, the password and the user-login policy for a request from the
		// loopback address, returning the user or throwing OMSSecurityExcepton.
		return spooler.securityService.checkAccessByKey(aUser, aPassword, "127.0.0.1", "user-login");
	}

	/**
	 * Passes only if the call throws OMSSecurityExcepton; any other exception propagates and fails
	 * the test.
	 */
	private static void assertRefused(Callable aCall) throws Exception {
		try {
			aCall.call();
			fail("not refused");
		} catch (OMSSecurityExcepton expected) {
		}
	}

	/**
	 * Takes no arguments and returns no result, so a lambda wrapping login can be passed and its
	 * return value is ignored.
	 */
	private interface Callable {
		void call() throws Exception;
	}

	@Test
	public void createdUserLogsInThroughTheAuthenticationService() throws Exception {
		new CreateUser(usersFile.getAbsolutePath()).createUserOrUpdatePassword("alice", "Alice-2024");
		writePolicies("// alice may log in", "alice user-login granted");
		Properties stored = new Properties();
		try (FileInputStream in = new FileInputStream(usersFile)) {
			stored.load(in);
		}
		// The users file is a properties file keyed by user name, with the hashed password as the
		// value.
		assertEquals(UserUtils.hashPassword("Alice-2024"), stored.getProperty("alice"));

		startLocalUserServices(new BanServiceStub());
		OMSSpoolerAuthenticationService auth = authenticationService();
		OMSSpoolerSessionToken session = auth.authenticate(new UsernamePasswordAuthenticationToken("alice", "Alice-2024"));
		assertEquals("alice", session.getPrincipal());
		OMSSpoolerSessionTokenService tokens = (OMSSpoolerSessionTokenService) context.getBean("sessionTokenService");
		// The session token service keeps the very same session object under its token.
		assertSame(session, tokens.find(session.getToken()));
		try {
			// This password differs only in the case of its first letter, so the test expects a
			// case-sensitive check.
			auth.authenticate(new UsernamePasswordAuthenticationToken("alice", "alice-2024"));
			fail("wrong password accepted");
		} catch (BadCredentialsException expected) {
		}
		try {
			auth.authenticate(new UsernamePasswordAuthenticationToken("mallory", "Alice-2024"));
			fail("unknown user accepted");
		} catch (BadCredentialsException expected) {
		}
		// After unauthenticate, the token no longer finds the session.
		auth.unauthenticate(session);
		assertEquals(null, tokens.find(session.getToken()));

		// a session that is not protracted expires
		OMSSpoolerSessionToken second = auth.authenticate(new UsernamePasswordAuthenticationToken("alice", "Alice-2024"));
		// Right after protract, a collector run keeps the session; once its expire time is set 1
		// ms in the past, the next run drops it.
		auth.protract(second);
		((Runnable) context.getBean("expiredTokenCollector")).run();
		assertSame(second, tokens.find(second.getToken()));
		second.setExpireTime(System.currentTimeMillis() - 1);
		((Runnable) context.getBean("expiredTokenCollector")).run();
		assertEquals(null, tokens.find(second.getToken()));
	}

	@Test
	public void policiesDecideAndFollowTheFile() throws Exception {
		CreateUser create = new CreateUser(usersFile.getAbsolutePath());
		create.createUserOrUpdatePassword("alice", "a-password");
		create.createUserOrUpdatePassword("bob", "b-password");
		// The test expects the single denial to win over all granted for delete-printer, while
		// policies not named, such as control-printer, stay granted.
		writePolicies("alice all granted", "alice delete-printer denied", "bob user-login denied");
		startLocalUserServices(new BanServiceStub());

		UserDescriptor alice = login("alice", "a-password");
		assertTrue(alice.isGranted("control-printer"));
		assertFalse(alice.isGranted("delete-printer"));
		// Refused for three different reasons: bob is denied user-login, the next line gives alice
		// a wrong password, and nobody has no entry in the users file.
		assertRefused(() -> login("bob", "b-password"));
		assertRefused(() -> login("alice", "b-password"));
		assertRefused(() -> login("nobody", "a-password"));

		// a changed policy file and a user removed from the users file reach the user service
		writePolicies("alice all granted", "alice delete-printer denied", "bob user-login granted");
		// Rewrites the users file with only bob in it, so alice is gone from the file.
		Properties users = new Properties();
		users.setProperty("bob", UserUtils.hashPassword("b-password"));
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(usersFile)) {
			users.store(out, null);
		}
		// After the reload, bob's new grant takes effect, and alice, no longer in the users file,
		// is refused even with her right password.
		synchronizer.syncUsers();
		assertNotNull(login("bob", "b-password"));
		assertRefused(() -> login("alice", "a-password"));
	}

	@Test
	public void roleVoterGrantsThePoliciesAsRoles() throws Exception {
		new CreateUser(usersFile.getAbsolutePath()).createUserOrUpdatePassword("alice", "a-password");
		writePolicies("alice user-login granted", "alice control-printer granted");
		startLocalUserServices(new BanServiceStub());
		OMSSpoolerSessionToken session = authenticationService().authenticate(new UsernamePasswordAuthenticationToken("alice", "a-password"));
		AccessDecisionManager decisions = (AccessDecisionManager) context.getBean("accessDecisionManager");
		// The three decisions show that user-login appears as ROLE_USER and that other granted
		// policies appear as ROLE_ followed by the policy name in upper case.
		decisions.decide(session, null, SecurityConfig.createList("ROLE_USER"));
		decisions.decide(session, null, SecurityConfig.createList("ROLE_CONTROL-PRINTER"));
		try {
			decisions.decide(session, null, SecurityConfig.createList("ROLE_DELETE-PRINTER"));
			fail("policy not granted, but role granted");
		} catch (AccessDeniedException expected) {
		}
	}

	@Test
	public void loginLimitBansAfterFailedAttempts() throws Exception {
		new CreateUser(usersFile.getAbsolutePath()).createUserOrUpdatePassword("alice", "a-password");
		writePolicies("alice user-login granted");
		BanServiceImpl bans = new BanServiceImpl();
		// A throttle of zero keeps attempts from being slowed down; three failed queries lead to a
		// lockout.
		bans.setThrottleDuration(0);
		bans.setQueriesBeforeLockout(3);
		bans.setTimePeriod(60);
		bans.setLockoutDuration(60);
		startLocalUserServices(bans);

		// a successful login resets the counter
		assertRefused(() -> login("alice", "wrong"));
		assertRefused(() -> login("alice", "wrong"));
		assertNotNull(login("alice", "a-password"));
		assertRefused(() -> login("alice", "wrong"));
		assertRefused(() -> login("alice", "wrong"));
		// Two failures, then a success that resets the count, then this is the third failure in a
		// row, which reaches the limit of three set above.
		assertRefused(() -> login("alice", "wrong"));
		// banned: the right password is refused too
		try {
			login("alice", "a-password");
			fail("banned user logged in");
		} catch (OMSSecurityExcepton e) {
			assertTrue(e.getMessage(), e.getMessage().contains("temporarily banned"));
		}
	}

	@Test
	public void passwordChangeFollowsTheComplexityRules() throws Exception {
		// The complexity rules are read from the global Config properties, which tearDown
		// restores.
		Config.getProperties().setProperty("spooler.password-complexity.check-enabled", "true");
		Config.getProperties().setProperty("spooler.password-complexity.character-groups", "uppercase, digits");
		Config.getProperties().setProperty("spooler.password-complexity.min-length", "8");
		new CreateUser(usersFile.getAbsolutePath()).createUserOrUpdatePassword("alice", "Alice-2024");
		writePolicies("alice user-login granted");
		startLocalUserServices(new BanServiceStub());
		UserDescriptor alice = login("alice", "Alice-2024");

		try {
			// Three characters against a min-length of 8; it has an upper-case letter and a digit,
			// so only the length rule fails.
			synchronizer.changeUserPassword(alice.getLocator(), "Alice-2024", "Ab1");
			fail("short password accepted");
		} catch (OMSSecurityPasswordLengthException e) {
			assertEquals(8, e.getMinLength());
		}
		try {
			// Long enough and has digits, but no upper-case letter; the exception names the
			// missing group in upper case.
			synchronizer.changeUserPassword(alice.getLocator(), "Alice-2024", "alice-2025");
			fail("password without upper case accepted");
		} catch (OMSSecurityPasswordComplexityException e) {
			assertEquals("UPPERCASE", e.getRequiredGroup());
		}
		try {
			// A valid new password paired with a wrong current password is refused as
			// PASSWORD_INCORRECT.
			synchronizer.changeUserPassword(alice.getLocator(), "Wrong-2024", "Alice-2025");
			fail("wrong current password accepted");
		} catch (OMSSecurityPasswordException e) {
			assertEquals(OMSSecurityPasswordException.ErrorType.PASSWORD_INCORRECT, e.getType());
		}
		try {
			// Reusing the current password as the new one is refused with an error type of its
			// own.
			synchronizer.changeUserPassword(alice.getLocator(), "Alice-2024", "Alice-2024");
			fail("unchanged password accepted");
		} catch (OMSSecurityPasswordException e) {
			assertEquals(OMSSecurityPasswordException.ErrorType.NEW_PASSWORD_EQUALS_CURRENT_PASSWORD, e.getType());
		}
		// Checked without any current password: lower case plus digits lacks UPPERCASE, while
		// upper case plus digits (9 characters) passes because no lower-case group is required.
		assertFalse(spooler.userService.checkPasswordComplexity("alice-2025"));
		assertTrue(spooler.userService.checkPasswordComplexity("ALICE2025"));

		// The successful change writes the new hash back to the users file, and the user service
		// accepts the new password at once.
		synchronizer.changeUserPassword(alice.getLocator(), "Alice-2024", "Alice-2025");
		Properties stored = new Properties();
		try (FileInputStream in = new FileInputStream(usersFile)) {
			stored.load(in);
		}
		assertEquals(UserUtils.hashPassword("Alice-2025"), stored.getProperty("alice"));
		assertNotNull(login("alice", "Alice-2025"));
		assertRefused(() -> login("alice", "Alice-2024"));
	}

	@Test
	public void ldapUserLogsIn() throws Exception {
		// A second, smaller directory; the service below gets no manager DN or password, only the
		// URL, the bases and the user filter.
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=org");
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("local", InetAddress.getLoopbackAddress(), 0, null));
		InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
		try {
			server.add("dn: dc=example,dc=org", "objectClass: domain", "dc: example");
			server.add("dn: uid=carol,dc=example,dc=org", "objectClass: inetOrgPerson", "uid: carol", "cn: Carol", "sn: C",
					"userPassword: carol-secret");
			server.add("dn: cn=user-login,dc=example,dc=org", "objectClass: groupOfNames", "cn: user-login",
					"member: uid=carol,dc=example,dc=org");
			server.startListening();
			LdapService ldap = new LdapService();
			ldap.setUrl("ldap://127.0.0.1:" + server.getListenPort());
			ldap.setUserSearchBase("dc=example,dc=org");
			ldap.setUserSearchFilter("(objectClass=inetOrgPerson)");
			ldap.setGroupSearchBase("dc=example,dc=org");
			// LdapService serves as both the users and the policies source, and
			// LdapCredentialsService checks passwords against the directory.
			startUserServices(new BanServiceStub(), new LdapCredentialsService(ldap), ldap, ldap);

			UserDescriptor carol = login("carol", "carol-secret");
			assertEquals("carol", carol.getUserName());
			assertRefused(() -> login("carol", "wrong"));
			// the stored marker is no password
			assertRefused(() -> login("carol", LdapService.LDAP_PASSWORD));
			// passwords stay in the directory: the stored marker never matches the current password
			try {
				synchronizer.changeUserPassword(carol.getLocator(), "carol-secret", "Carol-2025");
				fail("password of an ldap user changed");
			} catch (OMSSecurityPasswordException e) {
				assertEquals(OMSSecurityPasswordException.ErrorType.PASSWORD_INCORRECT, e.getType());
			}
		} finally {
			// Shut down in finally because this directory is not covered by tearDown.
			server.shutDown(true);
		}
	}

	@Test
	public void apiKeysFromTheKeysFile() throws Exception {
		// Points the global config dir at etc, where the keys file is written; tearDown restores
		// the old value.
		Config.ConfigDir = etc.getAbsolutePath() + File.separator;
		try (FileWriter w = new FileWriter(new File(etc, "users/api_keys.txt"))) {
			// A comment line, a key of nine characters, and a longer key padded with blanks.
			w.write("# keys of the test\nshort-key\n  key-0123456789-abcdef  \n");
		}
		APIKeyVerificationService keys = new APIKeyVerificationService();
		keys.setSpoolerFactory(new SpoolerFactoryStatic());
		keys.start();
		assertTrue(keys.isApiKeyValid("key-0123456789-abcdef"));
		// Blanks around the stored key and around the queried key are both ignored.
		assertTrue(keys.isApiKeyValid(" key-0123456789-abcdef"));
		assertFalse(keys.isApiKeyValid("key-0123456789-abcdeX"));
		// shorter than 10 characters: ignored
		assertFalse(keys.isApiKeyValid("short-key"));
		assertFalse(keys.isApiKeyValid("# keys of the test"));
		// A null key is refused rather than throwing.
		assertFalse(keys.isApiKeyValid(null));
	}

	@Test
	public void apiKeysComeBackWithTheirFile() throws Exception {
		Config.ConfigDir = etc.getAbsolutePath() + File.separator;
		File file = new File(etc, "users/api_keys.txt");
		try (FileWriter w = new FileWriter(file)) {
			w.write("key-0123456789-abcdef\n");
		}
		APIKeyVerificationService keys = new APIKeyVerificationService();
		keys.setSpoolerFactory(new SpoolerFactoryStatic());
		keys.start();
		// the timer's first check, due at once, is over before the file moves
		CountDownLatch checked = new CountDownLatch(1);
		// A Timer runs its tasks one at a time on a single thread, so this task scheduled 100 ms
		// later runs only after the earlier check; the latch therefore shows that check is over.
		spooler.timer.schedule(new TimerTask() {
			@Override
			public void run() {
				checked.countDown();
			}
		}, 100);
		assertTrue(checked.await(10, TimeUnit.SECONDS));
		// the file is moved away for a moment and back, unchanged
		File moved = new File(etc, "users/api_keys.txt.moved");
		assertTrue(file.renameTo(moved));
		// Syncing while the file is missing drops the keys it held.
		keys.syncApiKeys(file);
		assertFalse(keys.isApiKeyValid("key-0123456789-abcdef"));
		assertTrue(moved.renameTo(file));
		// Syncing again once the file is back restores the key, even though the file's contents
		// never changed.
		keys.syncApiKeys(file);
		assertTrue(keys.isApiKeyValid("key-0123456789-abcdef"));
	}
}
