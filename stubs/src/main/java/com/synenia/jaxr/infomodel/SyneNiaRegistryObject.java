/* Part of the stand-in registry server (stubs/). */
package com.synenia.jaxr.infomodel;

import javax.xml.registry.JAXRException;
import javax.xml.registry.infomodel.Organization;
import javax.xml.registry.infomodel.RegistryObject;

/** What every registry object of the server offers beyond JAXR. */
public interface SyneNiaRegistryObject extends RegistryObject {
	/** True when one of the object's classifications has a concept with that key id. */
	boolean isClassifiedWith(String conceptKey) throws JAXRException;

	void setSubmittingOrganization(Organization org) throws JAXRException;
}
