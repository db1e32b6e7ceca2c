/*
 * Enforces a configurable password policy: a minimum length plus a set of required character
 * groups. The constructor turns a comma-separated list of group names into a set of enum
 * constants, and checkPassword applies the length rule first and then each group's regular
 * expression. The first rule that fails throws, so only one failure is reported per call. When the
 * check is disabled, every password passes.
 */
package de.welreren.spooler.security;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;

public class PasswordComplexityCheckService {

    /**
     * Each constant holds a regex wrapped in ".*" on both sides, so String.matches, which must
     * match the whole string, in effect tests whether the password contains at least one character
     * of that group.
     */
    private enum CharacterGroupType {
        UPPERCASE(".*[A-Z].*"),
        LOWERCASE(".*[a-z].*"),
        DIGITS(".*[0-9].*"),
        SPECIAL_CHARS(".*[!\"\\\\#$()*+,/:;=?@\\[\\]\\^_.-].*"); // !"\#$()*+,/:;=?@[\]^_.- //NON-NLS

        private final String pattern;

        CharacterGroupType(String aPattern) {
            pattern = aPattern;
        }

        private void check(String aPassword) throws OMSSecurityExcepton {
            if (!aPassword.matches(pattern)) {
                // The constant itself goes into the exception, so the caller can see which group
                // was missing.
                throw new OMSSecurityPasswordComplexityException("password should contain " + " " + this, this.toString());
            }
        }

    }

    private final boolean checkEnabled;
    private final Set<CharacterGroupType> characterGroups;
    private final int minLength;

    public PasswordComplexityCheckService(boolean aCheckEnabled, @Nonnull String aCharacterGroups, int aMinLength) {
        checkEnabled = aCheckEnabled;
        characterGroups = parseCharacterGroups(aCharacterGroups);
        minLength = aMinLength;
    }

    public void checkPassword(@Nonnull String aPassword) throws OMSSecurityExcepton {

        if (!checkEnabled) {
            return;
        }

        // A minimum length of -1 turns off the length rule. Any other value, including 0, is
        // compared directly.
        if (minLength != -1 && aPassword.length() < minLength) {
            throw new OMSSecurityPasswordLengthException(
                    "password length [" + aPassword.length() + "] is less then minimal length [" + minLength + "]", minLength);
        }

        // A HashSet has no defined iteration order, so which missing group is reported first is
        // not fixed.
        for (CharacterGroupType characterGroup: characterGroups) {
            characterGroup.check(aPassword);
        }

    }

    /**
     * Names are trimmed and upper-cased before Enum.valueOf, so " lowercase, DIGITS ," gives
     * {LOWERCASE, DIGITS}. Empty tokens are skipped, so an empty string means no group is
     * required. Repeated names collapse in the set, and an unknown name makes valueOf throw
     * IllegalArgumentException from the constructor.
     */
    private static Set<CharacterGroupType> parseCharacterGroups(@Nonnull String aCharacterGroups) {
        String[] tokens = aCharacterGroups.trim().split(",");
        Set<CharacterGroupType> groups = new HashSet<>();
        for (String token : tokens) {
            String t = token.trim().toUpperCase();
            if (t.length() > 0) {
                CharacterGroupType characterGroup = CharacterGroupType.valueOf(t);
                groups.add(characterGroup);
            }
        }
        return groups;
    }

}
