/* Part of the stand-in registry server (stubs/): external-link administration of web services. */
package com.synenia.jaxr.webservice;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.registry.JAXRException;
import javax.xml.registry.infomodel.ExternalLink;
import javax.xml.registry.infomodel.RegistryObject;
import javax.xml.registry.infomodel.Service;

import org.apache.log4j.Logger;

import com.synenia.jaxr.JAXRAccessor;
import com.synenia.jaxr.common.JAXRBasics;
import com.synenia.jaxr.common.WebDAVFolderBasics;
import com.synenia.jaxr.impl.WebSupport;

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

	/** The link's group: el and the links of the WebDAV files its content references (imports, includes), transitively. */
	public Collection<ExternalLink> getAllExternalLinks(ExternalLink el) throws JAXRException {
		List<ExternalLink> links = new ArrayList<ExternalLink>();
		links.add(el);
		for (int i = 0; i < links.size(); i++) {
			String uri = links.get(i).getExternalURI();
			for (String location : WebDAVFolderBasics.isWebDAVAddress(uri) ? locations(uri) : new ArrayList<String>()) {
				String file = new File(WebSupport.file(uri).getParentFile(), location).toPath().normalize().toString();
				ExternalLink ref = WebDAVFolderBasics.isWebDAVAddress(file)
						? JAXRBasics.findExternalLink(jaxr.getQMgr(), WebDAVFolderBasics.getRelativeWebDAVName(file)) : null;
				if (ref != null && !links.contains(ref)) {
					links.add(ref);
				}
			}
		}
		return links;
	}

	/** The location / schemaLocation references of the document at uri; none when it is not XML. */
	private static List<String> locations(String uri) {
		List<String> locations = new ArrayList<String>();
		try {
			new WebServiceWebDAVLocationUpdate(null) {
				protected String getAbsoluteWebdavPath() {
					return uri;
				}

				protected InputStream getInputStream() throws IOException {
					return new FileInputStream(WebSupport.file(uri));
				}

				protected String getNewLocationPath(String name) {
					locations.add(name);
					return null;
				}
			}.updateLocations();
		} catch (Exception e) {
			logger.debug("no references read from " + uri + ": " + e);
		}
		return locations;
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
}
