/*
 * Collects from a given set of specification objects using a fixed parameter value of 3 plus an
 * ObjectModifiedPermissionCheck, and returns each collected object and association exactly as it
 * was passed in, without converting it.
 */
package com.synenia.registry.versionmanagementservices;

import com.synenia.jaxr.webservice.WebServiceAbstractCollector;
import com.synenia.jaxr.webservice.WebServiceCollectorParameters;
import com.synenia.permission.ObjectModifiedPermissionCheck;

import java.util.Collection;

import javax.xml.registry.BusinessQueryManager;
import javax.xml.registry.JAXRException;
import javax.xml.registry.infomodel.Association;
import javax.xml.registry.infomodel.RegistryObject;

/**
 * WebService collector for the given specification objects; checks the
 * modify permission of the collected objects and returns the objects and
 * associations themselves.
 */
public class VersionServiceObjectsCollector extends WebServiceAbstractCollector {

	public VersionServiceObjectsCollector(BusinessQueryManager qMgr,
			Collection specificationObjects) throws JAXRException {

		// The parameters come from a static method because nothing can run before super.
		super(qMgr, specificationObjects, getCollectorParams());
	}

	public Object getObject(RegistryObject regObj) throws JAXRException {
		// Returns the argument itself, unchanged.
		return regObj;
	}

	public Object getAssocObject(Association assoc) throws JAXRException {
		return assoc;
	}

	@Override
	public boolean permitSharedObjects() {
		return true;
	}

	private static WebServiceCollectorParameters getCollectorParams()
			throws JAXRException {

		WebServiceCollectorParameters params = new WebServiceCollectorParameters(
				3);
		params.add(new ObjectModifiedPermissionCheck());
		return params;
	}
}
