package com.synenia.registry.versionmanagementservices;

import javax.xml.registry.infomodel.ExternalLink;
import javax.xml.registry.infomodel.RegistryObject;

/**
 * Interface to observe versioning operations and postProcess the given RegistryObject.
 */
public interface VersionObjectListener {

    /**
     * Callback if new VersionObject is verified to be a candidate
     * for version management operation.
     * @return false if no versioning operation has to be executed on this registry object.
     */
    public boolean grantVersionedObject(RegistryObject registryObject);

    /**
     * Callback if new VersionObject is verified to be purged out of the system.
     * @return false if purge-operation will not permanently delete the object.
     */
    public boolean grantPurgeObject(RegistryObject registryObject);

    /**
     * Callback after RegistryObject has been versioned.
     */
    public void objectVersioned(RegistryObject registryObject);

    /**
     * Callback after RegistryObject has been copied.
     */
    public void objectCopied(RegistryObject registryObject);

    /**
     * Callback if a RegistryObject contains ExternalLinks.
     */
   public VersionCopyMode handleExternalLink(RegistryObject registryObject, ExternalLink elink);

}
