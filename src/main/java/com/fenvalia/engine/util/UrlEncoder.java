/*
 * Percent-escapes each character that is not a letter, a digit, or one of the listed reserved or
 * unreserved marks, so slashes and query marks stay as they are.
 */
package com.fenvalia.engine.util;

public class UrlEncoder {
	
	public static String encode(String s) {
		final String reserved = ";/?:@&=+$,";
		final String unreserved = "-_.!~*'()";
		StringBuilder encodedString = new StringBuilder();
		
		for (char c : s.toCharArray()) {
			if ((c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || unreserved.indexOf(c) != -1 || reserved.indexOf(c) != -1) {
				encodedString.append(c);
			} else {
				appendEscaped(encodedString, c);
			}
		}
		return encodedString.toString();
	}
	
	private static void appendEscaped(StringBuilder sb, int i) {
		// Characters up to 255 become %xx, for example a space becomes %20. Larger ones use the
		// %uXXXX form, so the euro sign becomes %u20ac.
		if (i <= 255) {
			sb.append(String.format("%%%02x", i));
		} else {
			sb.append(String.format("%%u%04x", i));
		}
	}

}
