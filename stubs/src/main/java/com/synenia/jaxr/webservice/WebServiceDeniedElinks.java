/* Part of the stand-in registry server (stubs/): external links denied during purges. */
package com.synenia.jaxr.webservice;

import java.util.Collection;
import java.util.LinkedHashSet;

import javax.xml.registry.BusinessQueryManager;
import javax.xml.registry.JAXRException;
import javax.xml.registry.infomodel.ExternalLink;

/**
 * Holds external links in insertion order without repeats; toString lists their count and URIs.
 */
public class WebServiceDeniedElinks {
	final Collection<ExternalLink> links = new LinkedHashSet<ExternalLink>();

	public WebServiceDeniedElinks(BusinessQueryManager q) {
	}

	public void addAll(Collection<ExternalLink> denied) throws JAXRException {
		links.addAll(denied);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("denied external links: " + links.size());
		for (ExternalLink el : links) {
			try {
				sb.append("\n  ").append(el.getExternalURI());
			} catch (JAXRException e) {
				sb.append("\n  ?");
			}
		}
		return sb.toString();
	}
}
