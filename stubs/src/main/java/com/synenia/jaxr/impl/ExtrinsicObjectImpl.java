/* Part of the stand-in registry server (stubs/): an extrinsic object (content kept outside, e.g. in WebDAV). */
package com.synenia.jaxr.impl;

import javax.activation.DataHandler;
import javax.xml.registry.JAXRException;
import javax.xml.registry.UnsupportedCapabilityException;
import javax.xml.registry.infomodel.ExtrinsicObject;

public class ExtrinsicObjectImpl extends RegistryEntryImpl implements ExtrinsicObject {
	public String getMimeType() {
		return str("mimeType");
	}

	public void setMimeType(String t) {
		set("mimeType", t);
	}

	public boolean isOpaque() {
		return Boolean.TRUE.equals(p.get("opaque"));
	}

	public void setOpaque(boolean b) {
		p.put("opaque", b);
	}

	public DataHandler getRepositoryItem() throws JAXRException { throw new UnsupportedCapabilityException(); }
	public void setRepositoryItem(DataHandler h) throws JAXRException { throw new UnsupportedCapabilityException(); }
}
