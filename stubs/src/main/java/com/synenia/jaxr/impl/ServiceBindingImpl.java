/* Part of the stand-in registry server (stubs/): a binding of a service with its specification links. */
package com.synenia.jaxr.impl;

import java.util.Collection;

import javax.xml.registry.JAXRException;
import javax.xml.registry.UnsupportedCapabilityException;
import javax.xml.registry.infomodel.Service;
import javax.xml.registry.infomodel.ServiceBinding;
import javax.xml.registry.infomodel.SpecificationLink;

public class ServiceBindingImpl extends RegistryObjectImpl implements ServiceBinding {
	public String getAccessURI() {
		return str("accessURI");
	}

	public void setAccessURI(String uri) {
		set("accessURI", uri);
	}

	public Service getService() {
		return (Service) ref("service");
	}

	public void addSpecificationLink(SpecificationLink l) {
		((RegistryObjectImpl) l).setOwner("specificationLinks", this);
	}

	public void addSpecificationLinks(Collection c) {
		for (Object o : c) {
			addSpecificationLink((SpecificationLink) o);
		}
	}

	public void removeSpecificationLink(SpecificationLink l) {
		owned("specificationLinks").remove(l);
	}

	public void removeSpecificationLinks(Collection c) {
		owned("specificationLinks").removeAll(c);
	}

	public Collection getSpecificationLinks() {
		return ownedCopy("specificationLinks");
	}

	/** URIs are never validated. */
	public void setValidateURI(boolean b) {
	}

	public boolean getValidateURI() {
		return false;
	}

	public ServiceBinding getTargetBinding() throws JAXRException { throw new UnsupportedCapabilityException(); }
	public void setTargetBinding(ServiceBinding b) throws JAXRException { throw new UnsupportedCapabilityException(); }
}
