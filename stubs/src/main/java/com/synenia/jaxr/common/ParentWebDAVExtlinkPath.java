/* Part of the stand-in registry server (stubs/): WebDAV link path whose key folder is a parent's key. */
package com.synenia.jaxr.common;

import javax.xml.registry.JAXRException;
import javax.xml.registry.infomodel.ExternalLink;
import javax.xml.registry.infomodel.RegistryObject;

public class ParentWebDAVExtlinkPath extends WebDAVExtlinkPath {
	public ParentWebDAVExtlinkPath(ExternalLink el, RegistryObject parent) throws JAXRException {
		super(el.getExternalURI(), parent.getKey().getId());
	}
}
