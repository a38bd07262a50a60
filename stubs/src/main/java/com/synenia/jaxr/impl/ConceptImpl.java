/* Part of the stand-in registry server (stubs/): a concept of a taxonomy (parent: scheme or concept). */
package com.synenia.jaxr.impl;

import java.util.Collection;

import javax.xml.registry.JAXRException;
import javax.xml.registry.UnsupportedCapabilityException;
import javax.xml.registry.infomodel.ClassificationScheme;
import javax.xml.registry.infomodel.Concept;
import javax.xml.registry.infomodel.RegistryObject;

/**
 * The scheme is found by climbing parents; path, parent concept, descendants and the child-concept
 * operations throw UnsupportedCapabilityException in this stub, unlike a JAXR provider.
 */
public class ConceptImpl extends RegistryObjectImpl implements Concept {
	public String getValue() {
		return str("value");
	}

	public void setValue(String v) {
		set("value", v);
	}

	public RegistryObject getParent() {
		return ref("parent");
	}

	/** The scheme at the top of the parent chain. */
	public ClassificationScheme getClassificationScheme() throws JAXRException {
		RegistryObject p = getParent();
		return p instanceof Concept ? ((Concept) p).getClassificationScheme() : (ClassificationScheme) p;
	}

	public void addChildConcepts(Collection c) throws JAXRException { throw new UnsupportedCapabilityException(); }
	public void removeChildConcepts(Collection c) throws JAXRException { throw new UnsupportedCapabilityException(); }
	public int getChildConceptCount() throws JAXRException { throw new UnsupportedCapabilityException(); }
	public Collection getDescendantConcepts() throws JAXRException { throw new UnsupportedCapabilityException(); }
	public Concept getParentConcept() throws JAXRException { throw new UnsupportedCapabilityException(); }
	public String getPath() throws JAXRException { throw new UnsupportedCapabilityException(); }
}
