/* Part of the stand-in registry server (stubs/): a concept of a taxonomy (parent: scheme or concept). */
package com.synenia.jaxr.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.registry.JAXRException;
import javax.xml.registry.infomodel.ClassificationScheme;
import javax.xml.registry.infomodel.Concept;
import javax.xml.registry.infomodel.RegistryObject;

public class ConceptImpl extends RegistryObjectImpl implements Concept {
	public String getValue() {
		return str("value");
	}

	public void setValue(String v) {
		set("value", v);
	}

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
		return descendants(this);
	}

	static List<Concept> descendants(RegistryObjectImpl o) {
		List<Concept> l = new ArrayList<Concept>();
		for (RegistryObject c : o.owned("childConcepts")) {
			l.add((Concept) c);
			l.addAll(descendants((RegistryObjectImpl) c));
		}
		return l;
	}

	public RegistryObject getParent() {
		return ref("parent");
	}

	public Concept getParentConcept() {
		RegistryObject p = getParent();
		return p instanceof Concept ? (Concept) p : null;
	}

	/** The scheme at the top of the parent chain. */
	public ClassificationScheme getClassificationScheme() throws JAXRException {
		RegistryObject p = getParent();
		return p instanceof Concept ? ((Concept) p).getClassificationScheme() : (ClassificationScheme) p;
	}

	/** "/" + scheme key id + "/" + the values from the top concept down to this one. */
	public String getPath() throws JAXRException {
		RegistryObject p = getParent();
		return (p instanceof Concept ? ((Concept) p).getPath() : "/" + (p == null ? "" : p.getKey().getId())) + "/" + getValue();
	}
}
