/* Part of the stand-in registry server (stubs/): a package referencing its member objects. */
package com.synenia.jaxr.impl;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.xml.registry.JAXRException;
import javax.xml.registry.UnsupportedCapabilityException;
import javax.xml.registry.infomodel.RegistryObject;
import javax.xml.registry.infomodel.RegistryPackage;

public class RegistryPackageImpl extends RegistryEntryImpl implements RegistryPackage {
	public void addRegistryObject(RegistryObject o) {
		addRef("registryObjects", o);
	}

	public void removeRegistryObject(RegistryObject o) {
		removeRef("registryObjects", o);
	}

	public void removeRegistryObjects(Collection c) {
		for (Object o : c) {
			removeRef("registryObjects", o);
		}
	}

	public Set getRegistryObjects() {
		return new LinkedHashSet<RegistryObject>(refs("registryObjects"));
	}

	/**
	 * JAXR adds every object in the collection as a member. This stub throws instead, so members
	 * can only be added one at a time.
	 */
	public void addRegistryObjects(Collection c) throws JAXRException { throw new UnsupportedCapabilityException(); }
}
