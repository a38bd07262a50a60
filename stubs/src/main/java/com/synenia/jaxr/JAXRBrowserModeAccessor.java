/* Part of the stand-in registry server (stubs/): the accessor the command line tools open. */
package com.synenia.jaxr;

import javax.xml.registry.JAXRException;

public class JAXRBrowserModeAccessor extends JAXRAccessor {
	public JAXRBrowserModeAccessor(String dbURL, String user, String password) throws JAXRException {
		super(dbURL, user, password);
	}
}
