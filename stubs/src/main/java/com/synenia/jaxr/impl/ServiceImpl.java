/* Part of the stand-in registry server (stubs/): a service with its bindings. */
package com.synenia.jaxr.impl;

import java.util.Collection;

import javax.xml.registry.JAXRException;
import javax.xml.registry.UnsupportedCapabilityException;
import javax.xml.registry.infomodel.Organization;
import javax.xml.registry.infomodel.Service;
import javax.xml.registry.infomodel.ServiceBinding;

public class ServiceImpl extends RegistryEntryImpl implements Service {
	public void setProvidingOrganization(Organization o) {
		setRef("providingOrganization", o);
	}

	public void addServiceBinding(ServiceBinding b) {
		((RegistryObjectImpl) b).setOwner("serviceBindings", this);
	}

	public void removeServiceBinding(ServiceBinding b) {
		owned("serviceBindings").remove(b);
	}

	public Collection getServiceBindings() {
		return ownedCopy("serviceBindings");
	}

	/**
	 * JAXR returns the providing organization here. This stub throws, although
	 * setProvidingOrganization stores it.
	 */
	public Organization getProvidingOrganization() throws JAXRException { throw new UnsupportedCapabilityException(); }
	public void addServiceBindings(Collection c) throws JAXRException { throw new UnsupportedCapabilityException(); }
	public void removeServiceBindings(Collection c) throws JAXRException { throw new UnsupportedCapabilityException(); }
}
