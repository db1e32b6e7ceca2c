package de.welreren.user;

import de.welreren.spooler.ObjectLocator;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A spooler user: name, stored (hashed) password, locator and the policies granted or denied to
 * the user. Name, password and policies are held in one property map; a policy is a key with the
 * value Boolean.TRUE (granted) or Boolean.FALSE (denied). The policy "all" stands for every key
 * that is not set on its own.
 */
public class UserDescriptor implements Serializable, Cloneable, Comparable<UserDescriptor> {

	private static final long serialVersionUID = 1L;

	public static final String USER_NAME = "userName";

	public static final String PASSWORD = "password";

	public static final String ALL = "all";

	private static final String MASKED_PASSWORD = "********";

	private ObjectLocator locator;

	/**
	 * Name, password and policies share this map, so a policy key of "userName" or "password"
	 * would replace the String value the getters cast.
	 */
	private HashMap<Object, Object> properties = new HashMap<Object, Object>();

	public UserDescriptor() {
	}

	public ObjectLocator getLocator() {
		return locator;
	}

	public void setLocator(ObjectLocator aLocator) {
		locator = aLocator;
	}

	public String getUserName() {
		return (String) properties.get(USER_NAME);
	}

	public void setUserName(String aUserName) {
		properties.put(USER_NAME, aUserName);
	}

	public String getPassword() {
		return (String) properties.get(PASSWORD);
	}

	public void setUserPassword(String aPassword) {
		properties.put(PASSWORD, aPassword);
	}

	/**
	 * grant a policy key (e.g. "all", "user-login")
	 */
	public void grant(String aKey) {
		properties.put(aKey, Boolean.TRUE);
	}

	/**
	 * deny a policy key
	 */
	public void deny(String aKey) {
		properties.put(aKey, Boolean.FALSE);
	}

	/**
	 * A key set on its own decides; otherwise the key "all" decides; otherwise denied.
	 */
	public boolean isGranted(String aKey) {
		// A null key is always denied.
		if (aKey == null) {
			return false;
		}
		Object value = properties.get(aKey);
		// Only a Boolean counts as set on its own; any other value, e.g. the user name under
		// "userName", falls through to "all".
		if (value instanceof Boolean) {
			return ((Boolean) value).booleanValue();
		}
		// Example: after grant("all") and deny("x"), isGranted("x") is false and isGranted("y") is
		// true.
		return Boolean.TRUE.equals(properties.get(ALL));
	}

	/**
	 * @return a copy of name, password and policies; changing it leaves the descriptor as it is
	 */
	public Map<Object, Object> getProperties() {
		return new HashMap<Object, Object>(properties);
	}

	/**
	 * replaces the password by a mask (used before a descriptor is sent to a client)
	 * 
	 * @return this descriptor
	 */
	public UserDescriptor maskPassword() {
		// Changes this descriptor in place; clone first to keep the stored password. A null
		// password stays null.
		if (getPassword() != null) {
			setUserPassword(MASKED_PASSWORD);
		}
		return this;
	}

	@SuppressWarnings("unchecked")
	@Override
	public UserDescriptor clone() {
		try {
			UserDescriptor d = (UserDescriptor) super.clone();
			// The property map is copied, so grants on the clone don't reach the original; the
			// locator and the map values are shared.
			d.properties = (HashMap<Object, Object>) properties.clone();
			return d;
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * natural order: by locator (descriptors without a locator first), as the DAOs hold them
	 */
	@Override
	public int compareTo(UserDescriptor aOther) {
		// Null locators sort first; two null locators compare equal.
		if (locator == null || aOther.locator == null) {
			return locator == null ? (aOther.locator == null ? 0 : -1) : 1;
		}
		return locator.compareTo(aOther.locator);
	}

	@Override
	public String toString() {
		return "user[" + getUserName() + "] locator[" + locator + "]";
	}
}
