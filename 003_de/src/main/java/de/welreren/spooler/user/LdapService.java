/*
 * Reads users and group-based policies from an LDAP directory over JNDI, and checks passwords by
 * binding as the user. Each public operation opens a context with the manager DN through connect,
 * searches below the configured bases, and closes every context it opened in a finally block.
 * importPolicies reuses findUsers to turn the member DNs of each group into user names, so only
 * members that the user search also finds receive policies. authenticate first looks up the user's
 * single DN with the manager context, then opens a second context bound with that DN and the given
 * password.
 */
package de.welreren.spooler.user;

import de.welreren.user.UserDescriptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.apache.log4j.Logger;

/**
 * Users, policies and credentials from an LDAP directory (JNDI), set up as bean "ldapService" in
 * de/welreren/spooler/spring/ldap.xml.
 * <pre>
 * users:    entries below userSearchBase matching userSearchFilter, named by userNameAttribute
 * policies: entries below groupSearchBase matching groupSearchFilter; the group's
 *           groupNameAttribute is the policy key granted to every member (groupMemberAttribute
 *           holds the members' DNs)
 * login:    a bind with the user's DN and password
 * </pre>
 * Passwords stay in the directory: users carry the marker LDAP_PASSWORD instead, and users
 * can't be exported (a password change is refused).
 */
public class LdapService implements UsersImportExportHandler, PoliciesImportHandler {

	public static final Logger log = Logger.getLogger("spooler.ldap-service");

	/**
	 * stored password of ldap users (never a valid hash, so a local password check fails)
	 */
	public static final String LDAP_PASSWORD = "{ldap}";

	/**
	 * Must be set before any connect: a Hashtable refuses null values, so a null url fails in
	 * env.put.
	 */
	private String url;
	private String managerDn;
	private String managerPassword;
	/**
	 * An empty search base means the searches start at the entry named by url itself.
	 */
	private String userSearchBase = "";
	private String userSearchFilter = "(objectClass=person)";
	private String userNameAttribute = "uid";
	private String groupSearchBase = "";
	private String groupSearchFilter = "(objectClass=groupOfNames)";
	private String groupNameAttribute = "cn";
	private String groupMemberAttribute = "member";

	public void setUrl(String aUrl) {
		url = aUrl;
	}

	public void setManagerDn(String aManagerDn) {
		managerDn = aManagerDn;
	}

	public void setManagerPassword(String aManagerPassword) {
		managerPassword = aManagerPassword;
	}

	public void setUserSearchBase(String aUserSearchBase) {
		userSearchBase = aUserSearchBase;
	}

	public void setUserSearchFilter(String aUserSearchFilter) {
		userSearchFilter = aUserSearchFilter;
	}

	public void setUserNameAttribute(String aUserNameAttribute) {
		userNameAttribute = aUserNameAttribute;
	}

	public void setGroupSearchBase(String aGroupSearchBase) {
		groupSearchBase = aGroupSearchBase;
	}

	public void setGroupSearchFilter(String aGroupSearchFilter) {
		groupSearchFilter = aGroupSearchFilter;
	}

	public void setGroupNameAttribute(String aGroupNameAttribute) {
		groupNameAttribute = aGroupNameAttribute;
	}

	public void setGroupMemberAttribute(String aGroupMemberAttribute) {
		groupMemberAttribute = aGroupMemberAttribute;
	}

	private DirContext connect(String aDn, String aPassword) throws NamingException {
		final Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, url);
		// A null or empty DN gives an anonymous bind ("none"); a null password becomes "" because
		// the Hashtable can't hold null.
		if (aDn != null && aDn.length() > 0) {
			env.put(Context.SECURITY_AUTHENTICATION, "simple");
			env.put(Context.SECURITY_PRINCIPAL, aDn);
			env.put(Context.SECURITY_CREDENTIALS, aPassword == null ? "" : aPassword);
		} else {
			env.put(Context.SECURITY_AUTHENTICATION, "none");
		}
		return new InitialDirContext(env);
	}

	private static void close(DirContext aContext) {
		if (aContext != null) {
			try {
				aContext.close();
			} catch (NamingException e) {
				// ignore
			}
		}
	}

	/**
	 * Only the attribute's first value is used; a missing attribute or a null first value gives
	 * null.
	 */
	private static String getValue(Attributes aAttributes, String aName) throws NamingException {
		final Attribute a = aAttributes.get(aName);
		return a == null || a.get() == null ? null : a.get().toString();
	}

	/**
	 * @return user name by DN of all users below the user search base
	 */
	private Map<String, String> findUsers(DirContext aContext) throws NamingException {
		// Keys are normalized DNs, so importPolicies can match group member values against them;
		// entries without a user name are left out.
		final Map<String, String> users = new HashMap<String, String>();
		final SearchControls controls = new SearchControls();
		controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		controls.setReturningAttributes(new String[] { userNameAttribute });
		final NamingEnumeration<SearchResult> results = aContext.search(userSearchBase, userSearchFilter, controls);
		try {
			while (results.hasMore()) {
				final SearchResult result = results.next();
				final String name = getValue(result.getAttributes(), userNameAttribute);
				if (name != null && name.length() > 0) {
					users.put(normalize(result.getNameInNamespace()), name);
				}
			}
		} finally {
			results.close();
		}
		return users;
	}

	/**
	 * For example, "uid=Ann , ou=People" becomes "uid=ann,ou=people", so member DNs still match
	 * when spacing or case differ.
	 */
	private static String normalize(String aDn) {
		return aDn.replaceAll("\\s*,\\s*", ",").toLowerCase();
	}

	/**
	 * @return DN of the user or null, if no or more than one entry has the name
	 */
	private String findUserDn(DirContext aContext, String aUserName) throws NamingException {
		final SearchControls controls = new SearchControls();
		controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		controls.setReturningAttributes(new String[0]);
		// The user name is passed as filter argument {0}, so JNDI escapes it rather than splicing
		// it into the filter text; with the defaults the filter reads
		// (&(objectClass=person)(uid={0})).
		final NamingEnumeration<SearchResult> results = aContext.search(userSearchBase,
			"(&" + userSearchFilter + "(" + userNameAttribute + "={0}))", new Object[] { aUserName }, controls);
		try {
			String dn = null;
			// No match gives null, and a second match also gives null, so a name shared by several
			// entries can never log in.
			while (results.hasMore()) {
				if (dn != null) {
					log.warn("more than one ldap entry for user[" + aUserName + "]");
					return null;
				}
				dn = results.next().getNameInNamespace();
			}
			return dn;
		} finally {
			results.close();
		}
	}

	/**
	 * checks the password of a user by a bind with its DN; an empty password is refused (it would
	 * be an unauthenticated bind)
	 */
	public boolean authenticate(String aUserName, String aPassword) {
		if (aUserName == null || aPassword == null || aPassword.length() == 0) {
			return false;
		}
		DirContext context = null;
		DirContext userContext = null;
		try {
			context = connect(managerDn, managerPassword);
			final String dn = findUserDn(context, aUserName);
			if (dn == null) {
				log.info("ldap user[" + aUserName + "] not found");
				return false;
			}
			// The InitialDirContext constructor performs the bind; a wrong password throws a
			// NamingException, which the catch below turns into false.
			userContext = connect(dn, aPassword);
			return true;
		} catch (NamingException e) {
			log.info("ldap authentication of user[" + aUserName + "] failed: " + e.getMessage());
			return false;
		} finally {
			// The user context is closed before the manager context, and either may still be null
			// if an earlier step failed.
			close(userContext);
			close(context);
		}
	}

	/**
	 * The directory is read on each synchronization; unchanged users are left as they are by the
	 * merge.
	 */
	@Override
	public boolean isUsersUpdateNeeded() throws Exception {
		return true;
	}

	@Override
	public boolean isPoliciesUpdateNeeded() throws Exception {
		// Policies are read again on each synchronization as well.
		return true;
	}

	@Override
	public List<UserDescriptor> importUsers() throws Exception {
		DirContext context = null;
		try {
			context = connect(managerDn, managerPassword);
			final List<UserDescriptor> result = new ArrayList<UserDescriptor>();
			// Only the names are kept; the DNs serve just as keys for matching group members.
			for (String name : findUsers(context).values()) {
				final UserDescriptor descriptor = new UserDescriptor();
				descriptor.setUserName(name);
				// The marker takes the place of a password hash, so a local password check for
				// these users fails and logins go through authenticate.
				descriptor.setUserPassword(LDAP_PASSWORD);
				result.add(descriptor);
			}
			return result;
		} finally {
			close(context);
		}
	}

	@Override
	public Map<String, Map<String, Boolean>> importPolicies() throws Exception {
		DirContext context = null;
		try {
			context = connect(managerDn, managerPassword);
			final Map<String, String> users = findUsers(context);
			final Map<String, Map<String, Boolean>> result = new HashMap<String, Map<String, Boolean>>();
			final SearchControls controls = new SearchControls();
			controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			controls.setReturningAttributes(new String[] { groupNameAttribute, groupMemberAttribute });
			// The group search returns only the name and member attributes, which are all the loop
			// below reads.
			final NamingEnumeration<SearchResult> results = context.search(groupSearchBase, groupSearchFilter, controls);
			try {
				while (results.hasMore()) {
					final Attributes attributes = results.next().getAttributes();
					final String key = getValue(attributes, groupNameAttribute);
					final Attribute members = attributes.get(groupMemberAttribute);
					// A group with no name or no member attribute grants nothing.
					if (key == null || members == null) {
						continue;
					}
					for (NamingEnumeration<?> it = members.getAll(); it.hasMore();) {
						// Members that the user search didn't find, such as other groups or
						// entries outside userSearchBase, are skipped.
						final String name = users.get(normalize(String.valueOf(it.next())));
						if (name == null) {
							continue;
						}
						Map<String, Boolean> rules = result.get(name);
						if (rules == null) {
							result.put(name, rules = new HashMap<String, Boolean>());
						}
						// Entries are only ever granted: a user in two groups gets both keys set
						// to TRUE, and the directory never produces a denied key.
						rules.put(key, Boolean.TRUE);
					}
				}
			} finally {
				results.close();
			}
			return result;
		} finally {
			close(context);
		}
	}

	@Override
	public boolean canExportUsers() {
		// Exporting is refused, so users with the LDAP marker are never written back to the
		// directory.
		return false;
	}

	@Override
	public void exportUsers(List<UserDescriptor> aUsers) throws Exception {
		throw new UnsupportedOperationException("users can't be exported to ldap");
	}

	@Override
	public String toString() {
		return "[LdapService " + url + "]";
	}
}
