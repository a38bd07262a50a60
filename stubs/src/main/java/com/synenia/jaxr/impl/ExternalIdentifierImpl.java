/* Part of the stand-in registry server (stubs/): an identifier of an object within an identification scheme. */
package com.synenia.jaxr.impl;

import javax.xml.registry.JAXRException;
import javax.xml.registry.UnsupportedCapabilityException;
import javax.xml.registry.infomodel.ClassificationScheme;
import javax.xml.registry.infomodel.ExternalIdentifier;
import javax.xml.registry.infomodel.RegistryObject;

public class ExternalIdentifierImpl extends RegistryObjectImpl implements ExternalIdentifier {
	public RegistryObject getRegistryObject() throws JAXRException { throw new UnsupportedCapabilityException(); }
	public String getValue() throws JAXRException { throw new UnsupportedCapabilityException(); }
	public void setValue(String v) throws JAXRException { throw new UnsupportedCapabilityException(); }
	public ClassificationScheme getIdentificationScheme() throws JAXRException { throw new UnsupportedCapabilityException(); }
	public void setIdentificationScheme(ClassificationScheme s) throws JAXRException { throw new UnsupportedCapabilityException(); }
}
