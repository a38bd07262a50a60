package com.synenia.registry.versionmanagementservices;

import java.util.Collection;

import javax.xml.registry.JAXRException;
import javax.xml.registry.infomodel.Key;
import javax.xml.registry.infomodel.RegistryObject;

/**
 * Versions and purges whole collections of registry objects; purge keeps at most keepCount
 * versions of each object and returns keys.
 */
public interface ICollectorVersioning {

    /**
     * Create versions.
     *
     * @param registryObjects
     *        Objects to be versioned
     * @param copyMode
     *        Mode for associated objects.
     */
    public void createVersion(Collection<RegistryObject> registryObjects,
                              VersionCopyMode copyMode)
            throws JAXRException, VersionException;

    /**
     * Purge versions.
     *
     * @param keepCount
     *        Maximum numbers of versions for each versioned object.
     */
    public Collection<Key> purge(int keepCount)
            throws JAXRException;

    /**
     * Returns the objects which should be purged
     *
     */
    public Collection<RegistryObject> getPurgeTopObjects()
            throws JAXRException;

}
