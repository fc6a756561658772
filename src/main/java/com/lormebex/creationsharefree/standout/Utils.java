/*
 * Checks that every bit of flag is also set in flags.
 */
package com.lormebex.creationsharefree.standout;

public class Utils {

	public static boolean isSet(int flags, int flag) {
		return (flags & flag) == flag;
	}

}
