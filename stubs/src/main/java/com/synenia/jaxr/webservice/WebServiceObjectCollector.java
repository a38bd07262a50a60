/* Part of the stand-in registry server (stubs/): the component objects of a service. */
package com.synenia.jaxr.webservice;

import java.util.Collection;

import javax.xml.registry.BusinessQueryManager;
import javax.xml.registry.JAXRException;
import javax.xml.registry.infomodel.RegistryObject;
import javax.xml.registry.infomodel.Service;

/** The service and its components (with links as the mode says), shared ones included, unchecked. */
public class WebServiceObjectCollector extends WebServiceAbstractCollector {
	public WebServiceObjectCollector(BusinessQueryManager q, Service s, int includeExternalLinks,
			boolean includeTargetAssocs) throws JAXRException {
		super(q, s, new WebServiceCollectorParameters(includeExternalLinks, includeTargetAssocs, false));
	}

	@Override
	public Collection<RegistryObject> getObjectList() {
		return getComponentObjects();
	}

	@Override
	public boolean permitSharedObjects() {
		return true;
	}
}
