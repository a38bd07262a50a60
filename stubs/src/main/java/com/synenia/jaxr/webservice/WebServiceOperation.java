/* Part of the stand-in registry server (stubs/): relations a service type declares. */
package com.synenia.jaxr.webservice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.registry.JAXRException;
import javax.xml.registry.infomodel.Association;
import javax.xml.registry.infomodel.Concept;
import javax.xml.registry.infomodel.RegistryObject;

import com.synenia.jaxr.common.ObjectRelation;
import com.synenia.jaxr.impl.WebSupport;

public final class WebServiceOperation {
	private WebServiceOperation() {
	}

	/**
	 * Declaration convention: an association OWNED by an object-type concept S whose target is an
	 * object-type concept T declares ObjectRelation(S.getValue(), key id of the association's type,
	 * T.getValue()): objects of type T are reached from objects of type S through that association
	 * type. The service type's own declarations are read, then those of the concepts they reach,
	 * transitively (so the "Interface" type concept can declare Interface -> Operation).
	 * Null for a null type.
	 */
	public static Collection<ObjectRelation> getObjectRelation(Concept serviceType) throws JAXRException {
		if (serviceType == null) {
			return null;
		}
		Collection<ObjectRelation> rels = new ArrayList<ObjectRelation>();
		List<Concept> types = new ArrayList<Concept>();
		types.add(serviceType);
		for (int i = 0; i < types.size(); i++) {
			Concept s = types.get(i);
			for (Object o : s.getAssociations()) {
				Association a = (Association) o;
				RegistryObject t = a.getTargetObject();
				if (t instanceof Concept && a.getAssociationType() != null && !WebSupport.isVersionAssociation(a)) {
					rels.add(new ObjectRelation(s.getValue(), a.getAssociationType().getKey().getId(),
							((Concept) t).getValue()));
					if (!types.contains(t)) {
						types.add((Concept) t);
					}
				}
			}
		}
		return rels;
	}
}
