/* Part of the stand-in registry server (stubs/): loads classes that the registry would serve in jars. */
package com.softwareag.synenia.dynloader;

import java.util.Set;

public final class DynamicJarHandler {
	private DynamicJarHandler() {
	}

	/** Loads the class by name from the class path (no jars are served here). */
	public static Class<?> obtainClass(String className, String kind, String url, Set<?> credentials, Object ssl)
			throws ClassNotFoundException {
		return Class.forName(className);
	}
}
