package de.welreren.spooler.user;

import de.welreren.util.HashUtil;

/**
 * User helpers.
 */
public class UserUtils {

	private UserUtils() {
	}

	/**
	 * The form in which a user's password is stored in the users file and compared at login:
	 * PBKDF2 (HashUtil) as hex, without salt.
	 */
	public static String hashPassword(String aPassword) throws Exception {
		// With a null salt the result depends on the password only: the same password always gives
		// the same stored text.
		return HashUtil.pbkdf2Hex(aPassword, null);
	}
}
