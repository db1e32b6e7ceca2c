/*
 * Enforces configurable password rules: a minimum length and a set of required character groups,
 * each checked by a regular expression. The rules can come from the constructor, the setters or
 * the spooler configuration. checkPassword does nothing until checking is enabled. Otherwise it
 * throws on the first rule the password breaks.
 */
package de.welreren.spooler.security;

import com.lh.spooler.Config;

import java.util.HashSet;
import java.util.Set;

public class PasswordComplexityCheckService
{

	private enum CharacterGroupType {

		/**
		 * String.matches must match the whole string, so the leading and trailing .* let one such
		 * character anywhere satisfy the group.
		 */
		UPPERCASE(".*[A-Z].*"),
		LOWERCASE(".*[a-z].*"),
		DIGITS(".*[0-9].*"),
		SPECIAL_CHARS(".*[!\"\\\\#$()*+,/:;=?@\\[\\]\\^_.-].*");

		private String pattern;

		CharacterGroupType(String aPattern)
		{
			this.pattern = aPattern;
		}

		private void check(String aPassword) throws OMSSecurityExcepton
		{
			if (!aPassword.matches(pattern))
			{
				// The enum constant name, for example DIGITS, is passed as the second argument.
				throw new OMSSecurityPasswordComplexityException("password should contain  " + this, this.toString());
			}

		}

	}

	private boolean checkEnabled = false;
	private Set<CharacterGroupType> characterGroups = new HashSet<CharacterGroupType>();
	/**
	 * -1 turns the length check off. The configuration default of 0 lets any length pass.
	 */
	private int minLength = -1;

	public PasswordComplexityCheckService()
	{
	}

	public PasswordComplexityCheckService(boolean aCheckEnabled, String aCharacterGroups, int aMinLength)
	{
		setCheckEnabled(aCheckEnabled);
		setCharacterGroups(aCharacterGroups);
		setMinLength(aMinLength);
	}

	public void checkPassword(String aPassword) throws OMSSecurityExcepton
	{
		// When disabled, every input, null included, is accepted.
		if (!checkEnabled) 	return;

		if (aPassword == null)
		{
			throw new IllegalArgumentException("password can't be null");
		}

		if (minLength != -1 && aPassword.length() < minLength)
		{
			throw new OMSSecurityPasswordLengthException("password length [" + aPassword.length() + "] is less then minimal length [" + minLength + "]",
					minLength);
		}

		// The set is a HashSet, so when several groups are missing, the one reported first is not
		// fixed.
		for (CharacterGroupType characterGroup : characterGroups) {
			characterGroup.check(aPassword);
		}
	}


	// getter and setter methods

	public boolean isCheckEnabled() {
		return checkEnabled;
	}

	public void setCheckEnabled(boolean aCheckEnabled) {
		this.checkEnabled = aCheckEnabled;
	}

	/**
	 * Returns the live set, so changes by callers affect later checks until setCharacterGroups
	 * replaces it.
	 */
	public Set<CharacterGroupType> getCharacterGroups() {
		return characterGroups;
	}


	public void setCharacterGroups(String aCharacterGroups) {
		// "".split(",") gives one empty token, which is skipped, so an empty setting requires no
		// groups. "digits, uppercase" gives {DIGITS, UPPERCASE}. An unknown name makes valueOf
		// throw IllegalArgumentException. A null argument throws NullPointerException at trim.
		String[] tokens= aCharacterGroups.trim().split(",");

		this.characterGroups = new HashSet<CharacterGroupType>();

		for (String token : tokens) {
			String t = token.trim().toUpperCase();
			if (t.length()>0) {
				CharacterGroupType characterGroup =CharacterGroupType.valueOf(t);
				this.characterGroups.add(characterGroup);
			}
		}

	}

	public int getMinLength() {
		return minLength;
	}

	public void setMinLength(int aMinLength) {
		this.minLength = aMinLength;
	}

	/** Initializes the service from the spooler configuration. */
	public void initWithSpoolerConfig()
	{
		setCheckEnabled(Config.getBooleanProperty("spooler.password-complexity.check-enabled", false));
		setCharacterGroups(Config.getProperty("spooler.password-complexity.character-groups", ""));
		setMinLength(Config.getIntProperty("spooler.password-complexity.min-length", 0));
	}

}
