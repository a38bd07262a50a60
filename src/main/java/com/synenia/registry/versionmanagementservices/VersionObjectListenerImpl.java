/*
 * Grants every versioning and purge request and stamps the user version and description given to
 * the constructor onto versioned objects. RegistryEntry objects get both values in objectVersioned
 * through the entry setters; other objects get them in handleExternalLink, where the user version
 * goes into a slot through VersionRegistryObject. handleExternalLink returns null on both paths,
 * and any exception is rethrown unchecked.
 */
package com.synenia.registry.versionmanagementservices;

import com.synenia.jaxr.JAXRAccessor;

import javax.xml.registry.infomodel.ExternalLink;
import javax.xml.registry.infomodel.InternationalString;
import javax.xml.registry.infomodel.RegistryEntry;
import javax.xml.registry.infomodel.RegistryObject;

import org.apache.log4j.Logger;

public class VersionObjectListenerImpl implements VersionObjectListener {
        private static final Logger logger = Logger.getLogger(VersionObjectListenerImpl.class);
        InternationalString newDescription_;
        String newUserVersion_;
        JAXRAccessor jaxr_;

        public VersionObjectListenerImpl(JAXRAccessor jaxr, InternationalString newDescription, String newUserVersion) {
            jaxr_ = jaxr;
            newDescription_ = newDescription;
            newUserVersion_ = newUserVersion;
            logger.debug("VersionObjectListenerImpl: newUserVersion [" +
                newUserVersion +"]");

        }

        /**
         * Implementation of VersionObjectListener
         */
        public boolean grantVersionedObject(RegistryObject registryObject) {
            // Unconditional, so no object is ever excluded from versioning.
            return true;
        }

        /**
         * Implementation of VersionObjectListener
         */
        public boolean grantPurgeObject(RegistryObject registryObject) {
            // Unconditional, so every object offered for purging may be deleted permanently.
            return true;
        }

        /**
         * Implementation of VersionObjectListener
         */
        public void objectVersioned(RegistryObject registryObject) {
            try {

               // Only entries are handled here, because VersionRegistryObject.setUserVersion
               // throws IllegalArgumentException for a RegistryEntry.
               if (registryObject instanceof RegistryEntry) {
                   RegistryEntry registryEntry = (RegistryEntry) registryObject;
                   registryEntry.setUserVersion(newUserVersion_);
                   registryEntry.setDescription(newDescription_);
               }
            }
            catch (Exception e) {
                // The interface methods declare no checked exceptions, so failures are wrapped
                // with the original as cause.
                throw new RuntimeException(e.getMessage(),e);
            }
        }
        /**
         * Implementation of VersionObjectListener
         */
        public void objectCopied(RegistryObject registryObject) {
        }

        /**
         * Implementation of VersionObjectListener
         */
        public VersionCopyMode handleExternalLink(RegistryObject registryObject, ExternalLink elink) {
            try {
               // Entries already received both values in objectVersioned.
               if (registryObject instanceof RegistryEntry) {
                   // ok => treat as usual
                   return null;
               }
               else {
                   // set the user version slot
                   VersionRegistryObject vro = new VersionRegistryObject(jaxr_);

                   // A null or empty newUserVersion_ removes the UserVersion slot instead of
                   // writing an empty value.
                   vro.setUserVersion(registryObject,newUserVersion_);

                   registryObject.setDescription(newDescription_);
                   return null;
               }
            }
            catch (Exception e) {
                throw new RuntimeException(e.getMessage(),e);
            }
        }

}
