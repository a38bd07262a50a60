/*
 * OSGi bundle activator whose start and stop do nothing, so bundle start and stop run no setup or
 * teardown.
 */
package com.synenia.registry.versionmanagementservices;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {
	public Activator() {
	}

	public void start(BundleContext bundleContext) throws Exception {
	}

	public void stop(BundleContext bundleContext) throws Exception {
	}
}
