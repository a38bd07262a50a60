/* Part of the stand-in registry server (stubs/): a link to an external (e.g. WebDAV) resource. */
package com.synenia.jaxr.impl;

import java.util.Collection;

import javax.xml.registry.JAXRException;
import javax.xml.registry.UnsupportedCapabilityException;

import com.synenia.jaxr.infomodel.SyneNiaExternalLink;

public class ExternalLinkImpl extends RegistryObjectImpl implements SyneNiaExternalLink {
	/** The objects holding this link. */
	public Collection getLinkedObjects() {
		return con.holders("externalLinks", id());
	}

	public String getExternalURI() {
		return str("externalURI");
	}

	public void setExternalURI(String uri) {
		set("externalURI", uri);
	}

	public void setValidateURI(boolean b) throws JAXRException { throw new UnsupportedCapabilityException(); }
	public boolean getValidateURI() throws JAXRException { throw new UnsupportedCapabilityException(); }
}
