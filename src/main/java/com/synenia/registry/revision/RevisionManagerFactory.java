/*
 * Creates a RevisionManager backed by RevisionManagerImpl, from either a JAXRAccessor or a
 * Connection; each call builds a new instance.
 */
package com.synenia.registry.revision;

import com.synenia.jaxr.JAXRAccessor;

import javax.xml.registry.Connection;
import javax.xml.registry.JAXRException;

public final class RevisionManagerFactory {

    public static RevisionManager getInstance(JAXRAccessor jaxr) throws JAXRException {
        return new RevisionManagerImpl(jaxr);
    }

    public static RevisionManager getInstance(Connection connection) throws JAXRException {
        return new RevisionManagerImpl(connection);
    }
}
