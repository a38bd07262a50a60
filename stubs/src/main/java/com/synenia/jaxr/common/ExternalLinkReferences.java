/* Part of the stand-in registry server (stubs/): finds the services holding an external link. */
package com.synenia.jaxr.common;

import java.util.ArrayList;
import java.util.Collection;

import javax.xml.registry.JAXRException;
import javax.xml.registry.infomodel.ExternalLink;
import javax.xml.registry.infomodel.Service;

public class ExternalLinkReferences {
	public ExternalLinkReferences() throws JAXRException {
	}

	public Collection<Service> getServiceReferencers(ExternalLink el) throws JAXRException {
		Collection<Service> services = new ArrayList<Service>();
		for (Object holder : el.getLinkedObjects()) {
			if (holder instanceof Service) {
				services.add((Service) holder);
			}
		}
		return services;
	}
}
