/* Part of the stand-in registry server (stubs/): creates version associations. */
package com.synenia.jaxr.common;

import javax.xml.registry.BusinessLifeCycleManager;
import javax.xml.registry.BusinessQueryManager;
import javax.xml.registry.JAXRException;
import javax.xml.registry.infomodel.Association;
import javax.xml.registry.infomodel.Concept;
import javax.xml.registry.infomodel.RegistryObject;

public class AssociationSetter {
	private final BusinessQueryManager q;
	private final BusinessLifeCycleManager l;

	public AssociationSetter(BusinessQueryManager q, BusinessLifeCycleManager l) {
		this.q = q;
		this.l = l;
	}

	/** Unsaved "Supersedes" association from successor (newer) to predecessor (older), added to successor. */
	public Association setSupersedesAssociation(RegistryObject successor, RegistryObject predecessor) throws JAXRException {
		Association a = l.createAssociation(predecessor, getAssocConcept("Supersedes"));
		successor.addAssociation(a);
		return a;
	}

	/** The association type concept of that value. */
	public Concept getAssocConcept(String name) throws JAXRException {
		return ClassificationCache.getConcept(q, "AssociationType", name);
	}
}
