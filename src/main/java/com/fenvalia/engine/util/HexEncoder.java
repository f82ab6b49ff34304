/*
 * Converts bytes to lowercase hexadecimal, two characters per byte, in input order.
 */
package com.fenvalia.engine.util;

public final class HexEncoder {

	protected final static char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

	public static String toHex(byte[] data) {
		int dataLength = data.length;
		char[] hexChars = new char[dataLength * 2];
		final int mask = 0xF0;
		int charIndex = 0;
		
		for (int byteIndex = 0; byteIndex < dataLength; ++byteIndex) {
			// Masking before the shift removes sign extension: byte -1 (0xFF) gives index 15 for
			// both digits, so the result is "ff".
			hexChars[charIndex++] = HEX_DIGITS[(data[byteIndex] & mask) >>> 4];
			hexChars[charIndex++] = HEX_DIGITS[data[byteIndex] & 0x0F];
		}
		return new String(hexChars);
	}

}
