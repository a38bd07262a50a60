/* Part of the stand-in registry server (stubs/): the logged-in user and its organization. */
package com.synenia.jaxr.user;

import javax.xml.registry.BusinessQueryManager;
import javax.xml.registry.JAXRException;
import javax.xml.registry.infomodel.Organization;
import javax.xml.registry.infomodel.User;

import com.synenia.jaxr.SyneNiaRegistryService;
import com.synenia.jaxr.impl.ConnectionImpl;

public class UserUtils {
	private final BusinessQueryManager q;

	public UserUtils(BusinessQueryManager q) {
		this.q = q;
	}

	/** The user the connection was opened for (null when none was named). */
	public User getCaller() throws JAXRException {
		return ((ConnectionImpl) ((SyneNiaRegistryService) q.getRegistryService()).getConnection()).getCaller();
	}

	public Organization getUsersOrg(User u) throws JAXRException {
		return u == null ? null : u.getOrganization();
	}
}
