/*
 * Checks that Version parses release strings without throwing and orders them part by part, using
 * assertions on parsed and printed values.
 */
package com.welnonix.syncapp.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VersionTest {

	@Test
	public void parsesLinuxKernelVersionsAndGarbageWithoutThrowing() {
		assertEquals("6.1.0", Version.parseFromString("6.1.0-18-amd64").toString());
		// A part with no leading digits is expected to become 0, so "abc.x" prints as two zero
		// parts.
		assertEquals("0.0", Version.parseFromString("abc.x").toString());
		assertTrue(Version.parseFromString(null).isEmpty());
		assertFalse(Version.parseFromString("0.0.1").isEmpty());
	}

	@Test
	public void comparesPartByPartWithMissingPartsAsZero() {
		Version min = Version.parseFromString("10.15");
		assertTrue(Version.parseFromString("10.16").compareTo(min) > 0);
		assertEquals(0, Version.parseFromString("10.15.0").compareTo(min));
		assertTrue(Version.parseFromString("10.14.6").compareTo(min) < 0);
		// Parts compare as numbers rather than as text, so 9 comes before 10.
		assertTrue(Version.parseFromString("10.9").compareTo(Version.parseFromString("10.10")) < 0);
		assertTrue(min.compareTo(null) > 0);
		assertTrue(Version.parseFromString("6.4.1").isGreaterThan(Version.parseFromString("6.4")));
		// Missing parts count as zero, so 6.4 equals 6.4.0 and isGreaterThan must be strict.
		assertFalse(Version.parseFromString("6.4").isGreaterThan(Version.parseFromString("6.4.0")));
	}
}
