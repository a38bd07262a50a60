/*
 * Versioning's deny result; both constructors pass straight to DenyResult, one with the denied
 * objects and an unprivileged-object count, one empty.
 */
package com.synenia.registry.versionmanagementservices;

import com.synenia.jaxr.common.DenyResult;

import java.util.Collection;

import javax.xml.registry.infomodel.RegistryObject;

public class VersionResult extends DenyResult {

	public VersionResult(Collection<RegistryObject> deniedObjects,
			int unprivilegedObjects) {
		super(deniedObjects, unprivilegedObjects);
	}

	public VersionResult() {
		super();
	}
	
}
