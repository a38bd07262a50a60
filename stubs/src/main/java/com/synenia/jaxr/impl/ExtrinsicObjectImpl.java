/* Part of the stand-in registry server (stubs/): an extrinsic object (content kept outside, e.g. in WebDAV). */
package com.synenia.jaxr.impl;

import java.util.ArrayList;
import java.util.List;

import javax.activation.DataHandler;
import javax.xml.registry.JAXRException;
import javax.xml.registry.UnsupportedCapabilityException;
import javax.xml.registry.infomodel.ExtrinsicObject;
import javax.xml.registry.infomodel.RegistryObject;

import com.softwareag.cst.util.BidirectionalMap;
import com.synenia.jaxr.schema.SchemaClassification;

public class ExtrinsicObjectImpl extends RegistryEntryImpl implements ExtrinsicObject {
	/**
	 * Links whose URI names this object's id hold its own content: the copy gets copies of them. An XML schema's
	 * links are not its content: the schema and service collectors version them with it.
	 */
	@Override
	RegistryObjectImpl copy(BidirectionalMap m) throws JAXRException {
		RegistryObjectImpl c = super.copy(m);
		if (p.get("externalLinks") != null && !SchemaClassification.isXMLSchemaObject(null, this)) {
			String id = id().substring(id().indexOf(':') + 1);
			List<Object> links = new ArrayList<Object>();
			for (KeyImpl k : keys("externalLinks")) {
				RegistryObject l = con.resolve(k.getId());
				boolean own = l instanceof ExternalLinkImpl && String.valueOf(((ExternalLinkImpl) l).getExternalURI()).contains(id);
				links.add(own ? new KeyImpl(((ExternalLinkImpl) l).copy(m).id()) : k);
			}
			c.p.put("externalLinks", links);
		}
		return c;
	}

	public DataHandler getRepositoryItem() throws JAXRException { throw new UnsupportedCapabilityException(); }
	public void setRepositoryItem(DataHandler h) throws JAXRException { throw new UnsupportedCapabilityException(); }
	public String getMimeType() throws JAXRException { throw new UnsupportedCapabilityException(); }
	public void setMimeType(String t) throws JAXRException { throw new UnsupportedCapabilityException(); }
	public boolean isOpaque() throws JAXRException { throw new UnsupportedCapabilityException(); }
	public void setOpaque(boolean b) throws JAXRException { throw new UnsupportedCapabilityException(); }
}
