/* Part of the stand-in registry server (stubs/): the managers of one connection. */
package com.synenia.jaxr.impl;

import javax.xml.registry.BulkResponse;
import javax.xml.registry.CapabilityProfile;
import javax.xml.registry.DeclarativeQueryManager;
import javax.xml.registry.JAXRException;
import javax.xml.registry.UnsupportedCapabilityException;
import javax.xml.registry.infomodel.ClassificationScheme;

import com.synenia.jaxr.SyneNiaRegistryService;
import com.synenia.jaxr.SyneNiaRevisionManager;

public class RegistryServiceImpl implements SyneNiaRegistryService {
	private final ConnectionImpl con;
	private final LifeCycleManagerImpl lcm;
	private final QueryManagerImpl qm;
	private SyneNiaRevisionManager revisions;

	RegistryServiceImpl(ConnectionImpl con) {
		this.con = con;
		this.lcm = new LifeCycleManagerImpl(con);
		this.qm = new QueryManagerImpl(con);
	}

	public ConnectionImpl getConnection() {
		return con;
	}

	public LifeCycleManagerImpl getBusinessLifeCycleManager() {
		return lcm;
	}

	public QueryManagerImpl getBusinessQueryManager() {
		return qm;
	}

	public synchronized SyneNiaRevisionManager getRevisionManager() throws JAXRException {
		if (revisions == null) {
			revisions = new RevisionManagerImpl(con);
		}
		return revisions;
	}

	/**
	 * JAXR's RegistryService returns a capability profile, a declarative query manager, bulk
	 * responses, a default postal scheme and registry-specific replies. This stub throws
	 * UnsupportedCapabilityException for all five of these methods.
	 */
	public CapabilityProfile getCapabilityProfile() throws JAXRException { throw new UnsupportedCapabilityException(); }
	public DeclarativeQueryManager getDeclarativeQueryManager() throws JAXRException { throw new UnsupportedCapabilityException(); }
	public BulkResponse getBulkResponse(String requestId) throws JAXRException { throw new UnsupportedCapabilityException(); }
	public ClassificationScheme getDefaultPostalScheme() throws JAXRException { throw new UnsupportedCapabilityException(); }
	public String makeRegistrySpecificRequest(String request) throws JAXRException { throw new UnsupportedCapabilityException(); }
}
