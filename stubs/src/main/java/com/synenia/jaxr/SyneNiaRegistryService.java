/* Part of the stand-in registry server (stubs/): the registry service of a connection. */
package com.synenia.jaxr;

import javax.xml.registry.Connection;
import javax.xml.registry.JAXRException;
import javax.xml.registry.RegistryService;

public interface SyneNiaRegistryService extends RegistryService {
	SyneNiaRevisionManager getRevisionManager() throws JAXRException;

	Connection getConnection() throws JAXRException;
}
