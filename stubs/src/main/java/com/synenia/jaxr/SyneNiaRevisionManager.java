/* Part of the stand-in registry server (stubs/): revisions (archived states) of registry objects. */
package com.synenia.jaxr;

import java.util.Collection;

import javax.xml.namespace.QName;
import javax.xml.registry.JAXRException;
import javax.xml.registry.infomodel.RegistryObject;

public interface SyneNiaRevisionManager {
	boolean isEnabled();

	boolean getRevisionStatus() throws JAXRException;

	QName getDoctypeName(String classType) throws JAXRException;

	QName getObjectTypeQName(RegistryObject ro) throws JAXRException;

	String getObjectTypeName(RegistryObject ro) throws JAXRException;

	Collection<RegistryObject> getObjectsFromQuery(String xquery) throws JAXRException;

	void restoreObjects(Collection regObjs) throws JAXRException;

	void setMinorVersion(RegistryObject ro, int v) throws JAXRException;

	int getMinorVersion(RegistryObject ro) throws JAXRException;

	int getMajorVersion(RegistryObject ro) throws JAXRException;

	String getCheckpointName(RegistryObject ro) throws JAXRException;

	int getMaximumVersionNumber(RegistryObject ro) throws JAXRException;

	void commitUpdates() throws JAXRException;

	void rollbackUpdates();
}
