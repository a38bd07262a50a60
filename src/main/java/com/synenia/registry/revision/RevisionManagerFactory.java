package com.synenia.registry.revision;

import com.synenia.jaxr.JAXRAccessor;

import javax.xml.registry.Connection;
import javax.xml.registry.JAXRException;

public final class RevisionManagerFactory {

    /**
     * Every call creates a new RevisionManagerImpl. Instances are neither cached nor shared
     * between callers.
     */
    public static RevisionManager getInstance(JAXRAccessor jaxr) throws JAXRException {
        RevisionManagerImpl revisionManager = new RevisionManagerImpl(jaxr);
        return revisionManager;
    }

    public static RevisionManager getInstance(Connection connection) throws JAXRException {
        RevisionManagerImpl revisionManager = new RevisionManagerImpl(connection);
        return revisionManager;
    }
}
