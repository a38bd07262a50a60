/* Part of the stand-in registry server (stubs/): client of the policy engine. */
package com.softwareag.synenia.policy.api;

import javax.xml.registry.JAXRException;
import javax.xml.registry.infomodel.RegistryObject;

public interface IPolicyClient {
	void setParameterContext(String name, Object value);

	/** Computes the context entries named by the "collectQualifiers" entry (all when unset) for ro. */
	void onCollect(RegistryObject ro) throws JAXRException;

	Object getContextObjects(String name);

	void resetParameterContext(String name);
}
