/*
 * Finds the association that links a registry object to its source version: a VersionAssociation
 * supplies the source object, whose associations are scanned for one targeting the given object,
 * and that association's key can be added to a caller's collection.
 */
package com.synenia.registry.versionmanagementservices;

import java.util.Collection;
import java.util.Iterator;

import javax.xml.registry.JAXRException;
import javax.xml.registry.infomodel.Association;
import javax.xml.registry.infomodel.Key;
import javax.xml.registry.infomodel.RegistryObject;

public class VersionAssocCollection {

    private VersionAssociation versionAssociation;

    /**
     * Creates the object.
     */
    public VersionAssocCollection(VersionAssociation versionAssociation) {
        this.versionAssociation = versionAssociation;
    }

    /**
     * Adds the key of the parent association of a registry object, if there is one.
     */
    public void collectParentAssoc(RegistryObject regObj, Collection<Key> assocKeys)
            throws JAXRException {

        // A null or parentless object adds nothing; assocKeys must be writable when a parent is
        // found.
        Association parentAssoc = getParentAssociation(regObj);
        if (parentAssoc != null)
            assocKeys.add(parentAssoc.getKey());
    }

    /**
     * Returns the parent association of a registry object.
     */
    public Association getParentAssociation(RegistryObject regObj)
            throws JAXRException {

        // Null input returns null without reaching the source-version lookup.
        if (regObj != null)
            return getVersionParentAssoc(regObj);
        return null;
    }

    private Association getVersionParentAssoc(RegistryObject regObj)
            throws JAXRException {

        // No source version means no parent association, so the result is null.
        RegistryObject parentObj = versionAssociation.getSourceVersionObject(regObj);
        if (parentObj != null) {
            Iterator iter = parentObj.getAssociations().iterator();
            while (iter.hasNext()) {
                Association parentAssoc = (Association)iter.next();
                // The first association whose target equals regObj wins, in the order
                // getAssociations returns them.
                if (regObj.equals(parentAssoc.getTargetObject()))
                    return parentAssoc;
            }
        }
        return null;
    }
}
