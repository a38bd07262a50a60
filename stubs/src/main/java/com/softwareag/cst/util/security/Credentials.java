/* Part of the stand-in registry server (stubs/): user name and password for the WebDAV repository. */
package com.softwareag.cst.util.security;

/** Recorded, not checked: the stand-in's WebDAV files need no sign-in. */
public class Credentials {
	private final String user;

	public Credentials(String user, String password) {
		this.user = user;
	}

	@Override
	public String toString() {
		return "Credentials[" + user + "]";
	}
}
