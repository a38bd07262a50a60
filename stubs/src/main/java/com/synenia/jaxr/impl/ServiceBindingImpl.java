/* Part of the stand-in registry server (stubs/): a binding of a service with its specification links. */
package com.synenia.jaxr.impl;

import java.util.Collection;

import javax.xml.registry.JAXRException;
import javax.xml.registry.UnsupportedCapabilityException;
import javax.xml.registry.infomodel.Service;
import javax.xml.registry.infomodel.ServiceBinding;
import javax.xml.registry.infomodel.SpecificationLink;

public class ServiceBindingImpl extends RegistryObjectImpl implements ServiceBinding {
	public void setAccessURI(String uri) {
		set("accessURI", uri);
	}

	public Service getService() {
		return (Service) ref("service");
	}

	public void addSpecificationLink(SpecificationLink l) {
		((RegistryObjectImpl) l).setOwner("specificationLinks", this);
	}

	public Collection getSpecificationLinks() {
		return ownedCopy("specificationLinks");
	}

	public ServiceBinding getTargetBinding() throws JAXRException { throw new UnsupportedCapabilityException(); }
	public void setTargetBinding(ServiceBinding b) throws JAXRException { throw new UnsupportedCapabilityException(); }
	/**
	 * JAXR returns the binding's access URI here. This stub throws UnsupportedCapabilityException,
	 * so a URI stored by setAccessURI cannot be read back through this method.
	 */
	public String getAccessURI() throws JAXRException { throw new UnsupportedCapabilityException(); }
	public void addSpecificationLinks(Collection c) throws JAXRException { throw new UnsupportedCapabilityException(); }
	/**
	 * Specification links can be added but not removed in this stub, whereas JAXR's ServiceBinding
	 * removes them.
	 */
	public void removeSpecificationLink(SpecificationLink l) throws JAXRException { throw new UnsupportedCapabilityException(); }
	public void removeSpecificationLinks(Collection c) throws JAXRException { throw new UnsupportedCapabilityException(); }
	public void setValidateURI(boolean b) throws JAXRException { throw new UnsupportedCapabilityException(); }
	public boolean getValidateURI() throws JAXRException { throw new UnsupportedCapabilityException(); }
}
