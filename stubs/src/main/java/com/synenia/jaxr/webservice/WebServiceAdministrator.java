/* Part of the stand-in registry server (stubs/): external-link administration of web services. */
package com.synenia.jaxr.webservice;

import java.util.ArrayList;
import java.util.Collection;

import javax.xml.registry.JAXRException;
import javax.xml.registry.infomodel.ExternalLink;
import javax.xml.registry.infomodel.RegistryObject;
import javax.xml.registry.infomodel.Service;

import org.apache.log4j.Logger;

import com.synenia.jaxr.JAXRAccessor;
import com.synenia.jaxr.common.WebDAVFolderBasics;

public class WebServiceAdministrator {
	private static final Logger logger = Logger.getLogger(WebServiceAdministrator.class);
	private final JAXRAccessor jaxr;

	public WebServiceAdministrator(JAXRAccessor jaxr) {
		this.jaxr = jaxr;
	}

	/** The links of the service and of its components. */
	public Collection<ExternalLink> getAllExternalLinks(Service s) throws JAXRException {
		Collection<ExternalLink> links = new ArrayList<ExternalLink>();
		for (RegistryObject ro : new WebServiceObjectCollector(jaxr.getQMgr(), s, 2, false).getObjectList()) {
			if (ro instanceof ExternalLink) {
				links.add((ExternalLink) ro);
			}
		}
		return links;
	}

	/** The link's group: el and the other links of its holders whose WebDAV file is in el's folder. */
	public Collection<ExternalLink> getAllExternalLinks(ExternalLink el) throws JAXRException {
		Collection<ExternalLink> links = new ArrayList<ExternalLink>();
		links.add(el);
		String folder = folder(el);
		if (folder == null) {
			return links;
		}
		for (Object holder : el.getLinkedObjects()) {
			for (Object o : ((RegistryObject) holder).getExternalLinks()) {
				if (!links.contains(o) && folder.equals(folder((ExternalLink) o))) {
					links.add((ExternalLink) o);
				}
			}
		}
		return links;
	}

	/** After a purge: reports denied links left without any holder, then forgets the denied links. */
	public void removeExtlinkPostProcessing(WebServiceDeniedElinks denied) {
		for (ExternalLink el : denied.links) {
			try {
				if (el.getLinkedObjects().isEmpty()) {
					logger.warn("denied external link without holder kept: " + el.getExternalURI());
				}
			} catch (JAXRException e) {
				logger.warn("denied external link not checked: " + e);
			}
		}
		denied.links.clear();
	}

	private static String folder(ExternalLink el) throws JAXRException {
		String uri = el.getExternalURI();
		return WebDAVFolderBasics.isWebDAVAddress(uri) ? uri.substring(0, uri.lastIndexOf('/')) : null;
	}
}
