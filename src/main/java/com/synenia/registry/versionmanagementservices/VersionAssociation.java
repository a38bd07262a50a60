package com.synenia.registry.versionmanagementservices;

import com.synenia.jaxr.JAXRAccessor;
import com.synenia.jaxr.common.AssociationSetter;
import com.synenia.jaxr.common.ClassificationCache;
import com.synenia.jaxr.common.JAXRBasics;
import com.synenia.jaxr.common.VersioningAdapter;

import javax.xml.registry.BusinessLifeCycleManager;
import javax.xml.registry.BusinessQueryManager;
import javax.xml.registry.JAXRException;
import javax.xml.registry.infomodel.Association;
import javax.xml.registry.infomodel.Classification;
import javax.xml.registry.infomodel.Concept;
import javax.xml.registry.infomodel.RegistryObject;

import org.apache.log4j.Logger;

/**
 * Propagates information for association between versions.
 */
public class VersionAssociation {

    // Debugging facilities.
    private static final Logger logger = Logger.getLogger(VersionAssociation.class);
    /**
     * Read once at class load, so changing the log level at runtime does not switch debug output
     * on or off for this class.
     */
    private static final boolean logDebug = logger.isDebugEnabled();

    // Copy modes for association targets.
    private final VersionAssociationTranslator[] targetClassifications = {
        new VersionAssociationTranslator("TargetDeepCopy",VersionCopyMode.DEEP),
        new VersionAssociationTranslator("TargetShallowCopy",VersionCopyMode.SHALLOW),
        new VersionAssociationTranslator("TargetRemove",VersionCopyMode.REMOVE)
    };

    // Copy modes for association sources.
    private final VersionAssociationTranslator[] sourceClassifications = {
        new VersionAssociationTranslator("SourceDeepCopy",VersionCopyMode.DEEP),
        new VersionAssociationTranslator("SourceShallowCopy",VersionCopyMode.SHALLOW),
        new VersionAssociationTranslator("SourceRemove",VersionCopyMode.REMOVE)
    };

    // JAXR managers.
    private BusinessQueryManager qMgr;
    private BusinessLifeCycleManager lcMgr;

    private AssociationSetter assocSetter;

    /**
     * Constructor.
     */
    public VersionAssociation(JAXRAccessor jaxr) {
        qMgr = jaxr.getQMgr();
        lcMgr = jaxr.getLCMgr();
        // The setter works on the same query and life cycle managers as this class.
        assocSetter = new AssociationSetter(qMgr,lcMgr);
    }

    /**
     * Creates an association of type Supersedes between 2 source objects.
     * @param successor Successor registry object (serves as source object for the Supersedes association).
     * @param predecessor Predecessor registry object (serves as target object for the Supersedes association).
     * @return Created association.
     */
    public Association createVersionAssociation(RegistryObject successor, RegistryObject predecessor)
        throws JAXRException {
        if (logDebug) logger.debug("createVersionAssociation()");
        // The successor becomes the source and the predecessor the target of the Supersedes
        // association.
        Association association = assocSetter.setSupersedesAssociation(successor,predecessor);

        // Classify the association with the versioning concept, if available.
        Classification versionClassification = getVersionClassification();
        // Without the versioning concept the association is still returned, only unclassified.
        if (versionClassification != null) {
            association.addClassification(versionClassification);
        }

        return association;
    }

    /**
     * Returns true, if the given association is a version association.
     */
    public boolean isVersionAssociation(Association assoc)
        throws JAXRException {

        VersioningAdapter va = new VersioningAdapter(qMgr);
        return va.isVersionAssociation(assoc);
    }

    /**
     * Returns the assocation concept for version associations.
     */
    public Concept getAssociationConcept()
        throws JAXRException {

        return assocSetter.getAssocConcept("Supersedes");
    }

    /**
     * Returns the source object of a version association of a given registry object.
     * @param regObj Any registry object part of a version association.
     * @return the source object of the version association.
     */
    public RegistryObject getSourceVersionObject(RegistryObject regObj)
        throws JAXRException {

        VersioningAdapter va = new VersioningAdapter(qMgr);
        return va.getSourceVersionObject(regObj);
    }

    /**
     * @return version copy mode as classified for an association concept
     * (default for non-predefined concepts: SHALLOW)
     */
    public VersionCopyMode getSourceCopyMode(String assocID) {
        return getCopyMode(assocID, sourceClassifications, VersionCopyMode.SHALLOW);
    }

    /**
     * @return version copy mode as classified for an association concept
     * (default for non-predefined concepts: NONE)
     */
    public VersionCopyMode getTargetCopyMode(String assocID) {
        return getCopyMode(assocID, targetClassifications, VersionCopyMode.NONE);
    }

    /**
     * Resolves the copy mode from the "SyneNiaVersioning" classifications on the association
     * concept. A matching classification gives its own mode. No match on a non-predefined concept
     * gives defaultMode. No match on a predefined concept, an unknown assocID or a JAXRException
     * all give NONE.
     */
    private VersionCopyMode getCopyMode(String assocID, VersionAssociationTranslator[] classificationList, VersionCopyMode defaultMode) {
        VersionCopyMode copyMode = VersionCopyMode.NONE;
        try {
            RegistryObject assocConcept = qMgr.getRegistryObject(assocID,"Concept");
            if (assocConcept != null) {

                boolean found = false;
                // The first matching classification wins, so the array order (Deep, Shallow,
                // Remove) decides when a concept carries more than one of them.
                for (int i=0; i<classificationList.length; i++) {
                    if (JAXRBasics.isInternalClassified(assocConcept,"SyneNiaVersioning",
                        classificationList[i].getClassificationName())) {
                        copyMode = classificationList[i].getCopyMode();
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    if (!JAXRBasics.isPredefined(assocConcept)) copyMode = defaultMode;
                }
            }
        }
        catch (JAXRException e) {
            // Failures are logged and swallowed, and the caller gets NONE instead of an exception.
            logger.warn("getSourceCopyMode: exception " + e);
        }
        if (logDebug) logger.debug("getCopyMode: " + copyMode);
        return copyMode;
    }

    /**
     * @return Classification with the versioning concept, or null if the concept is not found.
     */
    private Classification getVersionClassification()
        throws JAXRException {

        Classification cl = null;

        // Gives null instead of throwing when the versioning concept is missing, which
        // createVersionAssociation treats as optional.
        Concept versionConcept = ClassificationCache.getConcept(qMgr,"SyneNiaVersioning",
            "Versioning");
        if (versionConcept != null) {
            cl = lcMgr.createClassification(versionConcept);
        }

        return cl;
    }
    /**
     * Internal helper class, wrapping VersionAssociation informations for each classification.
     */
    static class VersionAssociationTranslator {

        // The classification name.
        private String classificationName;
        // CopyMode for this classification.
        private VersionCopyMode copyMode;

        public VersionAssociationTranslator(String classificationName, VersionCopyMode copyMode) {
            this.classificationName = classificationName;
            this.copyMode = copyMode;
        }
        /**
         * @return the classification name.
         */
        public String getClassificationName() {
            return classificationName;
        }
        /**
         * @return the CopyMode.
         */
        public VersionCopyMode getCopyMode() {
            return copyMode;
        }
    }
}
