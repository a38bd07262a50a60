/* Part of the stand-in registry server (stubs/): failure of the policy engine. */
package com.softwareag.synenia.policy;

public class PolicyException extends Exception {
	private static final long serialVersionUID = 1L;

	public PolicyException(String msg) {
		super(msg);
	}
}
