/* Part of the stand-in registry server (stubs/): follows version (Supersedes) associations. */
package com.synenia.jaxr.common;

import java.util.HashSet;
import java.util.Set;

import javax.xml.registry.BusinessQueryManager;
import javax.xml.registry.JAXRException;
import javax.xml.registry.infomodel.Association;
import javax.xml.registry.infomodel.Concept;
import javax.xml.registry.infomodel.RegistryObject;

public class VersioningAdapter {
	private final BusinessQueryManager q;

	public VersioningAdapter(BusinessQueryManager q) {
		this.q = q;
	}

	public boolean isVersionAssociation(Association a) throws JAXRException {
		Concept supersedes = ClassificationCache.getConcept(q, "AssociationType", "Supersedes");
		return supersedes != null && supersedes.equals(a.getAssociationType());
	}

	/** The newer version: source of a version association whose target is ro; null if ro is the newest. */
	public RegistryObject getSourceVersionObject(RegistryObject ro) throws JAXRException {
		for (Association a : JAXRBasics.findSourceAssociations(q, ro)) {
			if (isVersionAssociation(a) && a.getSourceObject() != null) {
				return a.getSourceObject();
			}
		}
		return null;
	}

	/** The newest version reachable from ro through newer versions. */
	public RegistryObject getMaxVersionObject(RegistryObject ro) throws JAXRException {
		Set<RegistryObject> seen = new HashSet<RegistryObject>();
		for (RegistryObject next = ro; next != null && seen.add(next); next = getSourceVersionObject(next)) {
			ro = next;
		}
		return ro;
	}
}
