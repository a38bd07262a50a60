package com.synenia.registry.revision;

import java.util.Collection;

import javax.xml.registry.infomodel.RegistryObject;

/**
 * Revision access interface
 * 
 */
public interface RevisionManager {

    /**
     * Get all revisions and the current object for the given key (UDDI key or
     * name)
     * 
     * @param classType
     *            defines the object class
     * @param key
     *            may be the UDDI name or key
     * @return a collection of all revisions of the current object
     * @throws RevisionException
     */
    public Collection<RegistryObject> getObjects(String classType, String key) throws RevisionException;

    /**
     * Get all revisions and the current object for the given object
     * 
     * @param regObj
     *            registry object
     * @return a collection of all revisions of the current object
     * @throws RevisionException
     */
    public Collection<RegistryObject> getObjects(RegistryObject regObj) throws RevisionException;

    /**
     * Get all matching objects for the given classifications
     * 
     * @param classifications
     *            a collection of classifications
     * @param regObj
     *            registry object
     * @return a collection of all matching objects
     * @throws RevisionException
     */
    public Collection<RegistryObject> findObjects(Collection classifications, RegistryObject regObj) throws RevisionException;

    /**
     * Get all matching objects for the given arguments
     * 
     * @param classType
     *            defines the registry object type
     * @param pattern
     *            the search pattern
     * @param classifications
     *            a collection of classifications (may be null)
     * @param qualifiers
     *            a collection of qualifiers (may be null)
     * @return a collection of all matching objects
     * @throws RevisionException
     */
    public Collection<RegistryObject> findObjects(Collection objects, String classType, Collection classifications, Collection qualifiers)
            throws RevisionException;

    /**
     * Restore objects to the values of the given revisions. The current objects
     * will still be archived as new minor version.
     * 
     * @param regObjs
     *            the objects to be restored
     * @throws RevisionException
     */
    public void restoreObjects(Collection<RegistryObject> regObjs) throws RevisionException;

    /**
     * A label to identify the given objects as check point. If label is null,
     * no action will be performed.
     * 
     * @param regObjs
     *            should be checkpointed
     * @param label
     *            used for the checkpoint
     */
    public void setCheckpointLabel(Collection<RegistryObject> regObjs, String label) throws RevisionException;

    /**
     * Gets objects for the label of all checkpoints with the given label or all
     * checkpoints where the label is null. The minor version will identify the
     * requested objects unambiguously
     * 
     * @param regObjs
     *            for which the minor versions of the requested checkpoint are
     *            needed
     * @param label
     *            of the requested checkpoint; if null all versions will be
     *            returned
     * @return objects linked to correct checkpoint
     * @throws RevisionException
     */
    public Collection<RegistryObject> getCheckpointObjects(Collection<RegistryObject> regObjs, String label) throws RevisionException;

    /**
     * Gets all objects with the given label or if label is null all check
     * points
     * 
     * @param label
     *            the checkpoint's label
     * @return objects linked to correct checkpoints
     * @throws RevisionException
     */
    public Collection<RegistryObject> getCheckpointObjects(String label) throws RevisionException;

    /**
     * Returns a list of all CheckpointLabels and Timestamps in the repository
     * 
     * @return collection of all CheckpointLabels
     * @throws RevisionException
     */
    public Collection<String> getCheckpointLabels() throws RevisionException;

    /**
     * Deletes all CheckpointLabels (all objects linked with the given
     * CheckpointLabel) and returns the number of entries that have been
     * deleted.
     * 
     * @param label
     *            CheckpointLabel that should be deleted
     * @throws RevisionException
     */
    public int deleteCheckpointLabels(String label) throws RevisionException;

    /**
     * Remove revisions in the repository. No impact on current version. See the
     * allowed parameter range for certain pre-defined constants.
     * 
     * @param regObj
     *            whose revisions will be deleted
     * @param keepVersions
     *            -1 all revisions will be deleted.<br>
     *            -2 all revisions the are not linked to a CheckpointLabel will
     *            be deleted.<br>
     *            >= 0 all but the keepVersions latest revisions will be deleted
     *            (a value of 0 means: keep the current object only).<br>
     *            any other negative value raises an exception
     * @return the number of deleted revisions
     */
    public int purge(RegistryObject regObj, int keepVersions) throws RevisionException;

    /**
     * Remove revisions in the repository. No impact on current version. See the
     * allowed parameter range for certain pre-defined constants.
     * 
     * @param keys
     *            collection of keys whose revisions will be deleted
     * @param keepVersions
     *            -1 all revisions will be deleted.<br>
     *            -2 all revisions the are not linked to a CheckpointLabel will
     *            be deleted.<br>
     *            >= 0 all but the keepVersions latest revisions will be deleted
     *            (a value of 0 means: keep the current object only).<br>
     *            any other negative value raises an exception
     * @return the number of deleted revisions
     */
    public int purge(Collection<String> keys, int keepVersions) throws RevisionException;

    /**
     * Get the minor version of the given object.
     * 
     * @param regObj
     *            registry object
     * @return minor version (also the sum of all major versions and the minor
     *         version degrades the same sum from the current object)
     */
    public int getMinorVersion(RegistryObject regObj) throws RevisionException;

    /**
     * Get the checkpoint label of the given object.
     * 
     * @param regObj
     *            registry object
     * @return checkpoint label or null
     */
    public String getCheckpointLabel(RegistryObject regObj) throws RevisionException;
}
