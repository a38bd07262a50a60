/* Part of the stand-in registry server (stubs/): base of the versioned registry entries. */
package com.synenia.jaxr.impl;

import java.util.Date;

import javax.xml.registry.JAXRException;
import javax.xml.registry.UnsupportedCapabilityException;
import javax.xml.registry.infomodel.RegistryEntry;

public abstract class RegistryEntryImpl extends RegistryObjectImpl implements RegistryEntry {
	public int getMajorVersion() {
		return (Integer) p.get("majorVersion");
	}

	public void setMajorVersion(int v) {
		p.put("majorVersion", v);
	}

	public int getMinorVersion() {
		return (Integer) p.get("minorVersion");
	}

	/** Also the minor version the next save keeps. */
	public void setMinorVersion(int v) {
		setExplicitMinorVersion(v);
	}

	public String getUserVersion() {
		return str("userVersion");
	}

	public void setUserVersion(String v) {
		set("userVersion", v);
	}

	/**
	 * JAXR lets a registry entry read its status and read or set its stability and expiration.
	 * This stub throws UnsupportedCapabilityException for all five of these methods.
	 */
	public int getStatus() throws JAXRException { throw new UnsupportedCapabilityException(); }
	public int getStability() throws JAXRException { throw new UnsupportedCapabilityException(); }
	public void setStability(int s) throws JAXRException { throw new UnsupportedCapabilityException(); }
	public Date getExpiration() throws JAXRException { throw new UnsupportedCapabilityException(); }
	public void setExpiration(Date d) throws JAXRException { throw new UnsupportedCapabilityException(); }
}
