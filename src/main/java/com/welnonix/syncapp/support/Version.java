package com.welnonix.syncapp.support;

import java.util.Arrays;

/**
 * A dotted version such as "10.14.4" or "6.4.20220607.0". Parts are compared one by one, and a
 * missing part counts as 0, so "10.15" equals "10.15.0".
 */
public class Version implements Comparable<Version> {
	private int[] parts;

	public Version(int... parts) {
		this.parts = parts == null ? new int[0] : parts;
	}

	/**
	 * Never throws: each dotted part gives its leading digits, and a part without any gives 0, so
	 * "6.1.0-18-amd64" is 6.1.0 and null is 0.
	 */
	public static Version parseFromString(String value) {
		if (value == null) {
			return new Version(0);
		}

		String[] pieces = value.trim().split("\\.");
		int[] parts = new int[pieces.length];
		for (int i = 0; i < pieces.length; i++) {
			String digits = pieces[i].replaceAll("^(\\d*).*$", "$1");
			try {
				parts[i] = digits.isEmpty() ? 0 : Integer.parseInt(digits);
			} catch (NumberFormatException e) {
				parts[i] = 0;
			}
		}
		return new Version(parts);
	}

	public boolean isEmpty() {
		return Arrays.stream(parts).allMatch(part -> part == 0);
	}

	public boolean isGreaterThan(Version other) {
		return compareTo(other) > 0;
	}

	@Override
	public int compareTo(Version other) {
		if (other == null) {
			return 1;
		}

		for (int i = 0; i < Math.max(parts.length, other.parts.length); i++) {
			int mine = i < parts.length ? parts[i] : 0;
			int theirs = i < other.parts.length ? other.parts[i] : 0;
			if (mine != theirs) {
				return Integer.compare(mine, theirs);
			}
		}
		return 0;
	}

	@Override
	public String toString() {
		StringBuilder retVal = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			retVal.append(i == 0 ? "" : ".").append(parts[i]);
		}
		return retVal.toString();
	}
}
