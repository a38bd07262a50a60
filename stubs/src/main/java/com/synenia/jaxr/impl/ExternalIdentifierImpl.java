/* Part of the stand-in registry server (stubs/): an identifier of an object within an identification scheme. */
package com.synenia.jaxr.impl;

import javax.xml.registry.infomodel.ClassificationScheme;
import javax.xml.registry.infomodel.ExternalIdentifier;
import javax.xml.registry.infomodel.RegistryObject;

public class ExternalIdentifierImpl extends RegistryObjectImpl implements ExternalIdentifier {
	public RegistryObject getRegistryObject() {
		return ref("registryObject");
	}

	public String getValue() {
		return str("value");
	}

	public void setValue(String v) {
		set("value", v);
	}

	public ClassificationScheme getIdentificationScheme() {
		return (ClassificationScheme) ref("identificationScheme");
	}

	public void setIdentificationScheme(ClassificationScheme s) {
		setRef("identificationScheme", s);
	}
}
