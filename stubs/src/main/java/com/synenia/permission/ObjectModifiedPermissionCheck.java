/* Part of the stand-in registry server (stubs/): "the caller may modify the object" check. */
package com.synenia.permission;

import javax.xml.registry.BusinessQueryManager;
import javax.xml.registry.JAXRException;
import javax.xml.registry.infomodel.Organization;
import javax.xml.registry.infomodel.RegistryObject;

import com.synenia.jaxr.user.UserUtils;

/** Permits an object only when the caller's organization submitted it. */
public class ObjectModifiedPermissionCheck {
	private Organization callerOrg;

	public ObjectModifiedPermissionCheck() throws JAXRException {
	}

	public boolean isPermitted(BusinessQueryManager q, RegistryObject ro) throws JAXRException {
		if (callerOrg == null) {
			UserUtils users = new UserUtils(q);
			callerOrg = users.getUsersOrg(users.getCaller());
		}
		Organization submitter = ro.getSubmittingOrganization();
		return callerOrg != null && submitter != null && callerOrg.getKey().getId().equals(submitter.getKey().getId());
	}
}
