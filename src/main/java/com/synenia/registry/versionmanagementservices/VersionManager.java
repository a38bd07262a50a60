package com.synenia.registry.versionmanagementservices;

import java.util.Collection;
import java.util.List;

import javax.xml.registry.infomodel.Classification;
import javax.xml.registry.infomodel.ExternalLink;
import javax.xml.registry.infomodel.Organization;
import javax.xml.registry.infomodel.RegistryObject;
import javax.xml.registry.infomodel.Service;

/**
 * Generic version management interface.
 */
public interface VersionManager {

    // Version operations

    /**
     * Creates a new version of the given registry object.
     * Throws VersionException, if unable to version.
     */
    public Collection createVersion(RegistryObject regObj)
        throws VersionException;

    /**
     * Creates a new version of the given registry object.
     * Throws VersionException, if unable to version.
     * @param regObj The object to be versioned.
     * @param sourceCopyMode Copy mode for source objects.
     */
    public Collection createVersion(RegistryObject regObj, VersionCopyMode sourceCopyMode)
        throws VersionException;

    /**
     * Creates a new version of the given registry object.
     * Throws VersionException, if unable to version.
     * @param regObj The object to be versioned.
     * @param sourceCopyMode Copy mode for source objects.
     * @param ignoredObjectIDs Collection of ignored object IDs.
     */
    public Collection createVersion(RegistryObject regObj, VersionCopyMode sourceCopyMode, Collection ignoredObjectIDs)
        throws VersionException;

    /**
     * Creates a new version of the given service.
     * Throws VersionException, if unable to version.
     * @param service Versionable Service.
     * @param ignoredObjectIDs Collection of ignored object IDs for versioning.
     */
    public Collection createVersion(Service service, Collection ignoredObjectIDs)
        throws VersionException;

    /**
     * Creates a new version of the given service.
     * Throws VersionException, if unable to version.
     * @param service Versionable Service.
     * @param sourceCopyMode Copy mode for source objects.
     * @param ignoredObjectIDs Collection of ignored object IDs for versioning.
     */
    public Collection createVersion(Service service, VersionCopyMode sourceCopyMode, Collection ignoredObjectIDs)
        throws VersionException;

    /**
     * Creates a new version of the given external link.
     * Throws VersionException, if unable to version.
     * @param elink The external link to be versioned.
     */
    public Collection createVersion(ExternalLink elink)
        throws VersionException;

    /**
     * Creates a new version of the given external link.
     * Throws VersionException, if unable to version.
     * @param elink The external link to be versioned.
     * @param versionCopyMode Version copy mode.
     */
    public Collection createVersion(ExternalLink elink, VersionCopyMode versionCopyMode)
        throws VersionException;

    /**
     * Copies the given registry object.
     * @param regObj The object to be copied.
     */
    public Collection copy(RegistryObject regObj)
        throws VersionException;

    /**
     * Copies the given registry object.
     * @param regObj The object to be copied.
     * @param sourceCopyMode Copy mode for source objects.
     */
    public Collection copy(RegistryObject regObj, VersionCopyMode sourceCopyMode)
        throws VersionException;

    /**
     * Copies the given registry object.
     * @param regObj The object to be copied.
     * @param sourceCopyMode Copy mode for source objects.
     * @param ignoredObjectIDs Collection of ignored object IDs.
     */
    public Collection copy(RegistryObject regObj, VersionCopyMode sourceCopyMode, Collection ignoredObjectIDs)
        throws VersionException;

    /**
     * Inserts a copy rule for the given assocID.
     */
    public void overwriteCopyRule(CopyRule copyRule);

    /**
     * Adds a Listener, implementing VersionObjectListener.
     */
    public void addVersionObjectListener(VersionObjectListener listener);

    /**
     * Removes a Listener, implementing VersionObjectListener.
     */
    public void removeVersionObjectListener(VersionObjectListener listener);

    /**
     * Purges older versions of the given regObj.
     */
    public Collection purge(RegistryObject regObj)
        throws VersionException;

    /**
     * Purges older versions of the given regObj, up to the maxDepth.
     */
    public Collection purge(RegistryObject regObj, int maxDepth)
        throws VersionException;

    /**
     * Purges older versions of the collection of regObjs, up to the maxDepth.
     */
    public Collection purge(Collection regObjs, int maxDepth)
        throws VersionException;

    /**
     * Removes repository resources.
     */
    public void removeRepositoryResources();

    // Version management methods

    /**
     * @return collection of all version objects.
     */
    public Collection getVersionObjects(RegistryObject currObject)
        throws VersionException;

    /**
     * @return list of older version objects.
     */
    public List getOlderVersionObjects(RegistryObject currObject, Collection<Classification> classifications)
        throws VersionException;

    /**
     * @return list of newer version objects.
     */
    public List getNewerVersionObjects(RegistryObject currObject, Collection<Classification> classifications)
        throws VersionException;

    /**
     * @return new version object of the given object.
     */
    public RegistryObject getNewVersionObject(RegistryObject currObject, Collection<RegistryObject> regObjs)
        throws VersionException;

    /**
     * @return max-version object starting from the given object.
     */
    public RegistryObject getMaxVersionObject(RegistryObject currObject)
        throws VersionException;

    /**
     * @return true if given object is a max-version object.
     */
    public boolean isMaxVersionObject(RegistryObject currObject)
        throws VersionException;

    /**
     * @return collection of objects to be ignored for versioning.
     */
    public Collection getAllIgnoredObjects(Collection ignoredObjectIDs)
        throws VersionException;

    /**
     * Set purge operation (delete old target objects permanently).
     */
    public void setForceTargetPurge(boolean forceTargetPurge);


    /**
     * Sets user version for new root object.
     */
    public void setUserVersion(String userVersion);

    /**
     * Sets new Organization for new objects.
     */
    public void setOrganization(Organization organization);

    /**
     * @return Structure of added, modified, deleted and added external link(s) RegistryObjects
     * while versioning.
     */
    public VersionResult getVersionResult();

    /**
     * Set version management to perform only on component objects.
     */
    public void setOnlyComponentObjects(boolean onlyComponentObjects);

    /**
     * Set (to default) version management to perform only on component objects.
     */
    public void setOnlyComponentObjects();
}
