/* Part of the stand-in registry server (stubs/). */
package com.synenia.jaxr.infomodel;

import javax.xml.registry.JAXRException;
import javax.xml.registry.infomodel.Association;
import javax.xml.registry.infomodel.Key;

public interface SyneNiaAssociation extends Association, SyneNiaRegistryObject {
	/** Key of the target object, without loading it; null if there is no target. */
	Key getTargetObjectKey() throws JAXRException;
}
