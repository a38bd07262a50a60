/* Part of the stand-in registry server (stubs/): the object owning an external link's WebDAV file. */
package com.synenia.jaxr.webservice;

import javax.xml.registry.BusinessQueryManager;
import javax.xml.registry.JAXRException;
import javax.xml.registry.infomodel.ExternalLink;
import javax.xml.registry.infomodel.RegistryObject;
import javax.xml.registry.infomodel.Service;

/** Top object: the first service holding the link, else its first holder, else the link itself. */
public class WebServiceWebDAVFileObject {
	private final ExternalLink el;

	public WebServiceWebDAVFileObject(BusinessQueryManager q, ExternalLink el) throws JAXRException {
		this.el = el;
	}

	public RegistryObject getTopObject() throws JAXRException {
		RegistryObject top = el;
		for (Object o : el.getLinkedObjects()) {
			if (o instanceof Service) {
				return (Service) o;
			}
			if (top == el) {
				top = (RegistryObject) o;
			}
		}
		return top;
	}
}
