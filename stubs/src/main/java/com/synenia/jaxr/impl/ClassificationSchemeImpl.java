/* Part of the stand-in registry server (stubs/): a classification scheme (taxonomy) and its top concepts. */
package com.synenia.jaxr.impl;

import java.util.Collection;

import javax.xml.registry.JAXRException;
import javax.xml.registry.UnsupportedCapabilityException;
import javax.xml.registry.infomodel.ClassificationScheme;
import javax.xml.registry.infomodel.Concept;

public class ClassificationSchemeImpl extends RegistryEntryImpl implements ClassificationScheme {
	public void addChildConcept(Concept c) {
		((RegistryObjectImpl) c).setOwner("childConcepts", this);
	}

	public void addChildConcepts(Collection c) {
		for (Object o : c) {
			addChildConcept((Concept) o);
		}
	}

	public void removeChildConcept(Concept c) {
		owned("childConcepts").remove(c);
	}

	public void removeChildConcepts(Collection c) {
		owned("childConcepts").removeAll(c);
	}

	public int getChildConceptCount() {
		return owned("childConcepts").size();
	}

	public Collection getChildrenConcepts() {
		return ownedCopy("childConcepts");
	}

	public Collection getDescendantConcepts() {
		return ConceptImpl.descendants(this);
	}

	public boolean isExternal() throws JAXRException { throw new UnsupportedCapabilityException(); }
	public int getValueType() throws JAXRException { throw new UnsupportedCapabilityException(); }
	public void setValueType(int t) throws JAXRException { throw new UnsupportedCapabilityException(); }
}
