/* Part of the stand-in registry server (stubs/): parameters of a web-service collector. */
package com.synenia.jaxr.webservice;

import java.util.ArrayList;
import java.util.Collection;

import javax.xml.registry.JAXRException;

import com.synenia.permission.ObjectModifiedPermissionCheck;

public class WebServiceCollectorParameters {
	private final int includeExternalLinks;
	private final boolean includeTargetAssocs;
	private final Collection<ObjectModifiedPermissionCheck> checks = new ArrayList<ObjectModifiedPermissionCheck>();

	/** includeExternalLinks: 2 = links of the components, 3 = links of all collected objects, else none. */
	public WebServiceCollectorParameters(int includeExternalLinks) throws JAXRException {
		this(includeExternalLinks, false, false);
	}

	/** includeTargetAssocs: also collect the associations whose target is a component. */
	public WebServiceCollectorParameters(int includeExternalLinks, boolean includeTargetAssocs, boolean unused)
			throws JAXRException {
		this.includeExternalLinks = includeExternalLinks;
		this.includeTargetAssocs = includeTargetAssocs;
	}

	public void add(ObjectModifiedPermissionCheck check) throws JAXRException {
		checks.add(check);
	}

	public int getIncludeExternalLinks() {
		return includeExternalLinks;
	}

	boolean isIncludeTargetAssocs() {
		return includeTargetAssocs;
	}

	Collection<ObjectModifiedPermissionCheck> getChecks() {
		return checks;
	}
}
