/*
 * Orders user descriptors by user name. A null descriptor sorts before any non-null one, and a
 * null name counts as an empty name.
 */
package de.welreren.spooler.user;

import de.welreren.user.UserDescriptor;

import java.util.Comparator;

/**
 * compares user descriptors by user name
 */
public class UserDescriptorNameComparator implements Comparator<UserDescriptor> {
	@Override
	public int compare(UserDescriptor aLeft, UserDescriptor aRight) {
		// Two null descriptors compare as equal. With a null left side and a right side named "a",
		// the result is -1.
		if (aLeft == null) {
			return (aRight == null ? 0 : -1);
		}
		if (aRight == null) {
			return (aLeft == null ? 0 : 1);
		}
		String left = aLeft.getUserName();
		left = (left == null ? "" : left);
		String right = aRight.getUserName();
		right = (right == null ? "" : right);
		// Plain String.compareTo, so the order is case-sensitive: "B" sorts before "a".
		return left.compareTo(right);
	}
}
