/* Part of the stand-in registry server (stubs/): path name helpers. */
package com.synenia.jaxr.common;

public final class PathnameUtils {
	private PathnameUtils() {
	}

	/** The path without its leading slashes. */
	public static String cutPrefixSlash(String s) {
		int i = 0;
		while (i < s.length() && s.charAt(i) == '/') {
			i++;
		}
		return s.substring(i);
	}
}
