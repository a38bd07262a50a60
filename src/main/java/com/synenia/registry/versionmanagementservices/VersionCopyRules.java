package com.synenia.registry.versionmanagementservices;

import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * This class represents the copy mode rules of a version management session.
 *
 * VersionCopyRules provides three different handling operations with different priorities:
 *
 * 1. overwrite with externaly defined rules
 * 2. classifications found for Supersedes-associations in the repository
 * 3. default modes of VersionAssociation, if no classification is found
 */
public class VersionCopyRules {

    // Debugging facilities.
    private static final Logger logger = Logger.getLogger(VersionAssociation.class);
    private static final boolean logDebug = logger.isDebugEnabled();

    // Externaly inserted rules.
    // The key of the HashMap is the assocID.
    private HashMap<String,CopyRule> userRules;

    // Rules derived from association classifications.
    // They are dynamically inserted into associationRules when asked for.
    // The key of the HashMap is the assocID.
    private HashMap<String,CopyRule> associationRules;

    private VersionAssociation versionAssoc;

    /**
     * Constructor.
     */
    public VersionCopyRules(VersionAssociation versionAssoc) {
        this.versionAssoc = versionAssoc;

        userRules = new HashMap<>();
        associationRules = new HashMap<>();
    }

    /**
     * Overwrites an existing CopyRule with a new one.
     * @param target Copy mode for target objects.
     */
    public void overwrite(String assocID, VersionCopyMode source, VersionCopyMode target) {
        if (logDebug) logger.debug("overwrite: assocID [" + assocID + "] source " +
            source + ", target " + target);

        // A user rule shadows any cached association rule for the same assocID for the rest of
        // this object's life. A later overwrite replaces an earlier one.
        userRules.put(assocID,new CopyRule(assocID,source,target));
    }

    /**
     * Overwrites an existing CopyRule with a new one.
     */
    public void overwrite(CopyRule copyRule) {
        overwrite(copyRule.getAssocID(),copyRule.getSourceMode(),copyRule.getTargetMode());
    }

    /**
     * @return source copy mode for the given assocID.
     */
    public VersionCopyMode getSourceMode(String assocID) {
        if (logDebug) logger.debug("getSourceMode: " + assocID);

        // Lookup order is user rule, then cached repository rule, then a repository query.
        CopyRule copyRule = userRules.get(assocID);
        if (copyRule != null) {
            return copyRule.getSourceMode();
        }
        else {
            copyRule = associationRules.get(assocID);
            if (copyRule != null) {
                return copyRule.getSourceMode();
            }
            else {
                // Query the association classifications.
                VersionCopyMode sourceCopyMode = versionAssoc.getSourceCopyMode(assocID);
                VersionCopyMode targetCopyMode = versionAssoc.getTargetCopyMode(assocID);
                associationRules.put(assocID,new CopyRule(assocID,sourceCopyMode,targetCopyMode));
                return sourceCopyMode;
            }
        }
    }

    /**
     * @return target copy mode for the given assocID.
     */
    public VersionCopyMode getTargetMode(String assocID) {
        if (logDebug) logger.debug("getTargetMode: " + assocID);

        CopyRule copyRule = userRules.get(assocID);
        if (copyRule != null) {
            return copyRule.getTargetMode();
        }
        else {
            copyRule = associationRules.get(assocID);
            if (copyRule != null) {
                return copyRule.getTargetMode();
            }
            else {
                // Query the association classifications.
                VersionCopyMode sourceCopyMode = versionAssoc.getSourceCopyMode(assocID);
                VersionCopyMode targetCopyMode = versionAssoc.getTargetCopyMode(assocID);
                associationRules.put(assocID,new CopyRule(assocID,sourceCopyMode,targetCopyMode));
                return targetCopyMode;
            }
        }
    }
}
