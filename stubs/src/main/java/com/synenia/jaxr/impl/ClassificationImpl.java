/* Part of the stand-in registry server (stubs/): a classification of an object by a concept. */
package com.synenia.jaxr.impl;

import javax.xml.registry.JAXRException;
import javax.xml.registry.UnsupportedCapabilityException;
import javax.xml.registry.infomodel.Classification;
import javax.xml.registry.infomodel.ClassificationScheme;
import javax.xml.registry.infomodel.Concept;
import javax.xml.registry.infomodel.RegistryObject;

/**
 * Covers only concept-based classifications; setting scheme, value or classified object, and
 * isExternal, throw UnsupportedCapabilityException in this stub.
 */
public class ClassificationImpl extends RegistryObjectImpl implements Classification {
	public Concept getConcept() {
		return (Concept) ref("concept");
	}

	public void setConcept(Concept c) {
		setRef("concept", c);
	}

	public ClassificationScheme getClassificationScheme() throws JAXRException {
		return getConcept().getClassificationScheme();
	}

	public String getValue() throws JAXRException {
		return getConcept().getValue();
	}

	public RegistryObject getClassifiedObject() {
		return ref("classifiedObject");
	}

	public void setClassificationScheme(ClassificationScheme s) throws JAXRException { throw new UnsupportedCapabilityException(); }
	public void setValue(String v) throws JAXRException { throw new UnsupportedCapabilityException(); }
	public void setClassifiedObject(RegistryObject o) throws JAXRException { throw new UnsupportedCapabilityException(); }
	public boolean isExternal() throws JAXRException { throw new UnsupportedCapabilityException(); }
}
