/* Part of the stand-in registry server (stubs/): a typed association from its source to a target. */
package com.synenia.jaxr.impl;

import javax.xml.registry.JAXRException;
import javax.xml.registry.UnsupportedCapabilityException;
import javax.xml.registry.infomodel.Concept;
import javax.xml.registry.infomodel.Key;
import javax.xml.registry.infomodel.RegistryObject;

import com.synenia.jaxr.infomodel.SyneNiaAssociation;

/**
 * isExtramural and the three confirmation queries throw UnsupportedCapabilityException in this
 * stub, where a JAXR provider returns the association's actual state.
 */
public class AssociationImpl extends RegistryObjectImpl implements SyneNiaAssociation {
	public RegistryObject getSourceObject() {
		return ref("sourceObject");
	}

	/** The association becomes one of source's associations. */
	public void setSourceObject(RegistryObject source) {
		setOwner("associations", source);
	}

	public RegistryObject getTargetObject() {
		return ref("targetObject");
	}

	public void setTargetObject(RegistryObject target) {
		setRef("targetObject", target);
	}

	public Key getTargetObjectKey() {
		return (Key) p.get("targetObject");
	}

	public Concept getAssociationType() {
		return (Concept) ref("associationType");
	}

	public void setAssociationType(Concept c) {
		setRef("associationType", c);
	}

	public boolean isExtramural() throws JAXRException { throw new UnsupportedCapabilityException(); }
	public boolean isConfirmedBySourceOwner() throws JAXRException { throw new UnsupportedCapabilityException(); }
	public boolean isConfirmedByTargetOwner() throws JAXRException { throw new UnsupportedCapabilityException(); }
	public boolean isConfirmed() throws JAXRException { throw new UnsupportedCapabilityException(); }
}
