/*
 * Runs an in-memory UnboundID directory for each test, with two people, two groups and a manager
 * bind account, listening on the loopback address. A LdapService is pointed at it through its
 * setters. The tests check password binds, the import of users, and the import of group
 * memberships as policies. They also check that LdapCredentialsService accepts the directory
 * password for a user whose stored password is the LDAP marker.
 */
package de.welreren.spooler.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import de.welreren.spooler.security.LdapCredentialsService;
import de.welreren.spooler.security.OMSSecurityExcepton;
import de.welreren.user.UserDescriptor;

/**
 * Users, policies and logins from LDAP (an in-memory directory on a free local port), through
 * LdapService as ldap.xml sets it up and LdapCredentialsService as the security service uses it.
 */
public class LdapServiceTest {

	/**
	 * Created in startDirectory and shut down in stopDirectory for each test, so directory
	 * contents never carry over from one test to the next.
	 */
	private InMemoryDirectoryServer server;
	private LdapService ldap;

	@Before
	public void startDirectory() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=org");
		config.addAdditionalBindCredentials("cn=manager", "manager-secret");
		// Port 0 lets the listener take any free port, and the URL below reads the real port back
		// with getListenPort.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("local", java.net.InetAddress.getLoopbackAddress(), 0, null));
		server = new InMemoryDirectoryServer(config);
		server.add("dn: dc=example,dc=org", "objectClass: top", "objectClass: domain", "dc: example");
		server.add("dn: ou=people,dc=example,dc=org", "objectClass: organizationalUnit", "ou: people");
		server.add("dn: ou=groups,dc=example,dc=org", "objectClass: organizationalUnit", "ou: groups");
		server.add("dn: uid=alice,ou=people,dc=example,dc=org", "objectClass: inetOrgPerson", "uid: alice", "cn: Alice", "sn: A",
				"userPassword: alice-secret");
		server.add("dn: uid=bob,ou=people,dc=example,dc=org", "objectClass: inetOrgPerson", "uid: bob", "cn: Bob", "sn: B",
				"userPassword: bob-secret");
		server.add("dn: cn=user-login,ou=groups,dc=example,dc=org", "objectClass: groupOfNames", "cn: user-login",
				"member: uid=alice,ou=people,dc=example,dc=org", "member: uid=bob, ou=people, dc=example, dc=org");
		server.add("dn: cn=delete-printer,ou=groups,dc=example,dc=org", "objectClass: groupOfNames", "cn: delete-printer",
				"member: uid=alice,ou=people,dc=example,dc=org", "member: uid=nobody,ou=people,dc=example,dc=org");
		// Listening starts only after all entries are added, so the service never sees a
		// half-filled directory.
		server.startListening();

		ldap = new LdapService();
		ldap.setUrl("ldap://127.0.0.1:" + server.getListenPort());
		// The manager DN and password match the bind credentials added to the server config above.
		ldap.setManagerDn("cn=manager");
		ldap.setManagerPassword("manager-secret");
		ldap.setUserSearchBase("ou=people,dc=example,dc=org");
		ldap.setUserSearchFilter("(objectClass=inetOrgPerson)");
		ldap.setUserNameAttribute("uid");
		ldap.setGroupSearchBase("ou=groups,dc=example,dc=org");
		ldap.setGroupSearchFilter("(objectClass=groupOfNames)");
		ldap.setGroupNameAttribute("cn");
		ldap.setGroupMemberAttribute("member");
	}

	@After
	public void stopDirectory() {
		server.shutDown(true);
	}

	@Test
	public void ldapUserLogsInWithItsDirectoryPassword() throws Exception {
		LdapCredentialsService credentials = new LdapCredentialsService(ldap);
		UserDescriptor alice = new UserDescriptor();
		alice.setUserName("alice");
		// Giving the user the marker as its stored password is what sends the credentials check to
		// the directory.
		alice.setUserPassword(LdapService.LDAP_PASSWORD);
		credentials.checkCredentials(alice, "alice-secret");
		try {
			credentials.checkCredentials(alice, "wrong");
			fail("wrong password accepted");
		} catch (OMSSecurityExcepton expected) {
		}
	}

	@Test
	public void emptyWrongAndUnknownAreRefused() {
		assertTrue(ldap.authenticate("bob", "bob-secret"));
		assertFalse(ldap.authenticate("bob", "alice-secret"));
		// an empty password would be an unauthenticated bind, which the directory accepts
		assertFalse(ldap.authenticate("bob", ""));
		// There is no entry for this name, so there is no DN to bind with.
		assertFalse(ldap.authenticate("nobody", "bob-secret"));
		// a filter character in the name is a value, not a filter
		assertFalse(ldap.authenticate("*", "bob-secret"));
	}

	@Test
	public void usersAndGroupPoliciesAreImported() throws Exception {
		List<UserDescriptor> users = ldap.importUsers();
		Map<String, UserDescriptor> byName = new HashMap<>();
		for (UserDescriptor u : users) {
			byName.put(u.getUserName(), u);
		}
		// The map is keyed by user name, so duplicate names would collapse into one entry; exactly
		// the two people entries are expected.
		assertEquals(2, byName.size());
		assertEquals(LdapService.LDAP_PASSWORD, byName.get("alice").getPassword());

		Map<String, Map<String, Boolean>> policies = ldap.importPolicies();
		assertEquals(Boolean.TRUE, policies.get("alice").get("user-login"));
		assertEquals(Boolean.TRUE, policies.get("alice").get("delete-printer"));
		// member DNs are compared without the blanks after the commas
		assertEquals(Boolean.TRUE, policies.get("bob").get("user-login"));
		// The user is not in delete-printer, so that key is missing (null) rather than false.
		assertNull(policies.get("bob").get("delete-printer"));
		// A name that appears only as a member DN, without an entry of its own, gets no policy map
		// at all.
		assertNull(policies.get("nobody"));
		// LdapService reports that it cannot export users.
		assertFalse(ldap.canExportUsers());
	}
}
