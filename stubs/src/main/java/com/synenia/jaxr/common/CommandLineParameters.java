/* Part of the stand-in registry server (stubs/): the connection options of the command-line programs. */
package com.synenia.jaxr.common;

import java.util.ArrayList;
import java.util.List;

public class CommandLineParameters {
	private String dbURL;
	private String user = "admin";
	private String password = "admin";
	private String[] remainArgs;

	/** Takes -dburl, -user and -password (each with a value) out of args; the rest stays in order. */
	public CommandLineParameters(String[] args) {
		List<String> rest = new ArrayList<>();
		for (int i = 0; i < args.length; i++) {
			String a = args[i];
			boolean option = a.equals("-dburl") || a.equals("-user") || a.equals("-password");
			if (!option) {
				rest.add(a);
				continue;
			}
			if (++i == args.length) return; // option without value: invalid usage
			if (a.equals("-dburl")) dbURL = args[i];
			else if (a.equals("-user")) user = args[i];
			else password = args[i];
		}
		if (dbURL != null) remainArgs = rest.toArray(new String[0]);
	}

	/** The arguments other than the connection options, or null if the options are invalid. */
	public String[] getRemainArgs() {
		return remainArgs;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	public String getDbURL() {
		return dbURL;
	}

	public static String getUsage() {
		return "-dburl <url|dir>   registry directory (file: URL or path), required\n"
				+ "-user <name>       user name (default admin)\n"
				+ "-password <pw>     password (default admin)\n";
	}
}
