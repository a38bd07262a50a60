/* Part of the stand-in registry server (stubs/): shared helpers of the WebDAV, web-service and policy stand-ins. */
package com.synenia.jaxr.impl;

import java.io.File;

import javax.xml.registry.JAXRException;
import javax.xml.registry.infomodel.Association;
import javax.xml.registry.infomodel.Concept;
import javax.xml.registry.infomodel.RegistryObject;

import com.synenia.jaxr.JAXRAccessor;

public final class WebSupport {
	/** Marker of a WebDAV address inside a URI. */
	public static final String DAV = "/ino:dav/ino:dav";

	private WebSupport() {
	}

	/** Value of the object's object-type concept ("Operation", "XML Schema", ...), null if none. */
	public static String typeValue(RegistryObject ro) throws JAXRException {
		Concept type = ro == null ? null : ro.getObjectType();
		return type == null ? null : type.getValue();
	}

	/** True when the association's type concept has that value (e.g. "Supersedes", "Contains"). */
	public static boolean isAssocType(Association a, String value) throws JAXRException {
		Concept type = a.getAssociationType();
		return type != null && value.equals(type.getValue());
	}

	public static boolean isVersionAssociation(Association a) throws JAXRException {
		return isAssocType(a, "Supersedes");
	}

	/** The file a file: URI (or plain path) names. */
	public static File file(String uri) {
		return new File(uri.startsWith("file:") ? uri.substring("file:".length()) : uri);
	}

	/** Absolute WebDAV base URI of the accessor's registry directory. */
	public static String webdavBase(JAXRAccessor jaxr) {
		try {
			return ((ConnectionImpl) jaxr.getConnection()).getStore().getWebdavBase();
		} catch (JAXRException e) {
			throw new IllegalStateException(e);
		}
	}
}
