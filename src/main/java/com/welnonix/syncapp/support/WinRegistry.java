package com.welnonix.syncapp.support;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

import java.lang.reflect.InvocationTargetException;

/**
 * Reads and deletes Windows registry values through JNA. The roots are the raw HKEY handles, so
 * callers may pass either the constants below or the numbers themselves.
 */
public class WinRegistry {
	public static final int HKEY_CURRENT_USER = 0x80000001;
	public static final int HKEY_LOCAL_MACHINE = 0x80000002;

	/**
	 * @return the string value, or null when the key or the value is absent
	 */
	public static String readString(int hkey, String key, String valueName)
			throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		WinReg.HKEY root = new WinReg.HKEY(hkey);
		if (!Advapi32Util.registryValueExists(root, key, valueName)) {
			return null;
		}
		return Advapi32Util.registryGetStringValue(root, key, valueName);
	}

	/**
	 * Deleting an absent value does nothing.
	 */
	public static void deleteValue(int hkey, String key, String valueName)
			throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		WinReg.HKEY root = new WinReg.HKEY(hkey);
		if (Advapi32Util.registryValueExists(root, key, valueName)) {
			Advapi32Util.registryDeleteValue(root, key, valueName);
		}
	}
}
