/* Part of the stand-in registry server (stubs/): objects denied to the caller. */
package com.synenia.jaxr.common;

import java.util.ArrayList;
import java.util.Collection;

import javax.xml.registry.infomodel.RegistryObject;

public class DenyResult {
	protected final Collection<RegistryObject> deniedObjects;

	public DenyResult(Collection<RegistryObject> deniedObjects, int unprivilegedObjects) {
		this.deniedObjects = deniedObjects;
	}

	public DenyResult() {
		this(new ArrayList<RegistryObject>(), 0);
	}

	/** The objects the permission check denied. */
	public Collection<RegistryObject> getDeniedObjects() {
		return deniedObjects;
	}
}
