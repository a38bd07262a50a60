/* Part of the stand-in registry server (stubs/): a service with its bindings. */
package com.synenia.jaxr.impl;

import java.util.Collection;

import javax.xml.registry.infomodel.Organization;
import javax.xml.registry.infomodel.Service;
import javax.xml.registry.infomodel.ServiceBinding;

public class ServiceImpl extends RegistryEntryImpl implements Service {
	public Organization getProvidingOrganization() {
		return (Organization) ref("providingOrganization");
	}

	public void setProvidingOrganization(Organization o) {
		setRef("providingOrganization", o);
	}

	public void addServiceBinding(ServiceBinding b) {
		((RegistryObjectImpl) b).setOwner("serviceBindings", this);
	}

	public void addServiceBindings(Collection c) {
		for (Object o : c) {
			addServiceBinding((ServiceBinding) o);
		}
	}

	public void removeServiceBinding(ServiceBinding b) {
		owned("serviceBindings").remove(b);
	}

	public void removeServiceBindings(Collection c) {
		owned("serviceBindings").removeAll(c);
	}

	public Collection getServiceBindings() {
		return ownedCopy("serviceBindings");
	}
}
