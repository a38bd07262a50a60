/* Part of the stand-in registry server (stubs/): collection helpers. */
package com.softwareag.synenia.commons.util;

import java.util.Collection;

public final class RegistryUtil {
	private RegistryUtil() {
	}

	public static boolean isNotEmpty(Collection<?> c) {
		return c != null && !c.isEmpty();
	}
}
