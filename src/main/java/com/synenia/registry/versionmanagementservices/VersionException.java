package com.synenia.registry.versionmanagementservices;

/**
 * Failure of a version management operation.
 */
public class VersionException extends Exception {

	public VersionException(String msg) {
		super(msg);
	}

	public VersionException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
