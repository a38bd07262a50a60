/* Part of the stand-in registry server (stubs/): the life cycle manager, with deep copies. */
package com.synenia.jaxr;

import javax.xml.registry.BusinessLifeCycleManager;
import javax.xml.registry.JAXRException;
import javax.xml.registry.infomodel.RegistryObject;

import com.softwareag.cst.util.BidirectionalMap;

public interface SyneNiaLifeCycleManager extends BusinessLifeCycleManager {
	/** Original -> unsaved copy (new key) for ro and each object it is composed of. */
	BidirectionalMap deepCopy(RegistryObject ro) throws JAXRException;
}
