package com.synenia.registry.versionmanagementservices;

import com.synenia.jaxr.JAXRAccessor;

/**
 * Factory for versioning interfaces.
 */
public final class VersionManagerFactory {

    /**
     * @return a VersionManager implementation.
     */
    public static VersionManager getInstance(JAXRAccessor jaxr) {
        // Each call returns a new, separate VersionManagerImpl.
        return new VersionManagerImpl(jaxr);
    }
}
