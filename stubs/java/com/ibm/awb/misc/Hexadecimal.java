/*
 * Stand-in for com.ibm.awb.misc.Hexadecimal from an old agent toolkit, which no Maven registry
 * serves. It holds only the two members that myHexFileParser.calcAndInsLineChecksum calls and
 * hands the work on to java.util.HexFormat.
 */
package com.ibm.awb.misc;

import java.util.HexFormat;

public class Hexadecimal {

	/**
	 * Gives the bytes of a string of hex digits, two digits a byte.
	 */
	public static byte[] parseSeq(String digits) {
		return HexFormat.of().parseHex(digits);
	}

	/**
	 * Gives a byte's two hex digits.
	 */
	public static String valueOf(byte b) {
		return HexFormat.of().toHexDigits(b);
	}
}
