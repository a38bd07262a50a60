/* Part of the stand-in registry server (stubs/): a registry object's key, equal by id. */
package com.synenia.jaxr.impl;

import javax.xml.registry.JAXRException;
import javax.xml.registry.UnsupportedCapabilityException;
import javax.xml.registry.infomodel.Key;

public class KeyImpl implements Key {
	private String id;

	public KeyImpl(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) throws JAXRException { throw new UnsupportedCapabilityException(); }

	public boolean equals(Object o) {
		return o instanceof KeyImpl && id != null && id.equals(((KeyImpl) o).id);
	}

	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}

	public String toString() {
		return id;
	}
}
