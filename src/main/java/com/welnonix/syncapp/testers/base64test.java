/*
 * Decodes one fixed Base64 literal and prints the resulting bytes as a string built with the
 * platform's default charset.
 */
package com.welnonix.syncapp.testers;

import java.util.Base64;

public class base64test {
	public static void main(String[] str) {
		byte[] bytes = Base64.getDecoder()
			      .decode("QwA6AFwAVQBzAGUAcgBzAFwASgBvAG4AYQB0AGgAYQBuAFwATQB1AHMAaQBjAFwAaQBUAHUAbgBlAHMAXABpAFQAdQBuAGUAcwAgAE0AdQBzAGkAYwAgAEwAaQBiAHIAYQByAHkALgB4AG0AbAA=");
		String s = new String(bytes);
		System.out.println(s);
	}
}
