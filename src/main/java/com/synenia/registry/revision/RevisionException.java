package com.synenia.registry.revision;

/**
 * Failure of a revision (XML database versioning) operation.
 */
public class RevisionException extends Exception {

	public RevisionException(String msg) {
		super(msg);
	}

	public RevisionException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
