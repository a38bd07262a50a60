/* Part of the stand-in registry server (stubs/): a classification scheme (taxonomy) and its top concepts. */
package com.synenia.jaxr.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.registry.JAXRException;
import javax.xml.registry.UnsupportedCapabilityException;
import javax.xml.registry.infomodel.ClassificationScheme;
import javax.xml.registry.infomodel.Concept;
import javax.xml.registry.infomodel.RegistryObject;

/**
 * getDescendantConcepts walks the childConcepts tree depth-first; the child-concept operations,
 * the value type and isExternal throw UnsupportedCapabilityException in this stub, unlike a JAXR
 * provider.
 */
public class ClassificationSchemeImpl extends RegistryEntryImpl implements ClassificationScheme {
	public Collection getDescendantConcepts() {
		return descendants(this);
	}

	private static List<Concept> descendants(RegistryObjectImpl o) {
		List<Concept> l = new ArrayList<Concept>();
		for (RegistryObject c : o.owned("childConcepts")) {
			l.add((Concept) c);
			l.addAll(descendants((RegistryObjectImpl) c));
		}
		return l;
	}

	public boolean isExternal() throws JAXRException { throw new UnsupportedCapabilityException(); }
	public int getValueType() throws JAXRException { throw new UnsupportedCapabilityException(); }
	public void setValueType(int t) throws JAXRException { throw new UnsupportedCapabilityException(); }
	public void addChildConcepts(Collection c) throws JAXRException { throw new UnsupportedCapabilityException(); }
	public void removeChildConcepts(Collection c) throws JAXRException { throw new UnsupportedCapabilityException(); }
	public int getChildConceptCount() throws JAXRException { throw new UnsupportedCapabilityException(); }
}
