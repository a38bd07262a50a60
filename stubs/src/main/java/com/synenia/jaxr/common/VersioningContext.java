/* Part of the stand-in registry server (stubs/): settings and results of one versioning call. */
package com.synenia.jaxr.common;

import java.util.ArrayList;
import java.util.List;

import javax.xml.registry.infomodel.Organization;
import javax.xml.registry.infomodel.RegistryObject;

public class VersioningContext {
	private final String userVersion;
	private final Organization organization;
	private final List<RegistryObject> createdNewVersions = new ArrayList<>();

	public VersioningContext(String userVersion) {
		this(userVersion, null);
	}

	public VersioningContext(String userVersion, Organization org) {
		this.userVersion = userVersion;
		this.organization = org;
	}

	/** The organization of the new versions; null means the caller's. */
	public Organization getOrganization() {
		return organization;
	}

	public String getUserVersion() {
		return userVersion;
	}

	public void addCreatedNewVersion(RegistryObject newObj) {
		createdNewVersions.add(newObj);
	}
}
