/* Part of the stand-in registry server (stubs/): a binding's link to its specification object. */
package com.synenia.jaxr.impl;

import java.util.Collection;

import javax.xml.registry.JAXRException;
import javax.xml.registry.UnsupportedCapabilityException;
import javax.xml.registry.infomodel.InternationalString;
import javax.xml.registry.infomodel.RegistryObject;
import javax.xml.registry.infomodel.ServiceBinding;
import javax.xml.registry.infomodel.SpecificationLink;

public class SpecificationLinkImpl extends RegistryObjectImpl implements SpecificationLink {
	public RegistryObject getSpecificationObject() {
		return ref("specificationObject");
	}

	public void setSpecificationObject(RegistryObject o) {
		setRef("specificationObject", o);
	}

	/**
	 * These five throw UnsupportedCapabilityException in this stub, whereas JAXR's
	 * SpecificationLink declares them as plain properties; only the specification object is kept.
	 */
	public InternationalString getUsageDescription() throws JAXRException { throw new UnsupportedCapabilityException(); }
	public void setUsageDescription(InternationalString s) throws JAXRException { throw new UnsupportedCapabilityException(); }
	public Collection getUsageParameters() throws JAXRException { throw new UnsupportedCapabilityException(); }
	public void setUsageParameters(Collection c) throws JAXRException { throw new UnsupportedCapabilityException(); }
	public ServiceBinding getServiceBinding() throws JAXRException { throw new UnsupportedCapabilityException(); }
}
