/*
 * Pairs an association id with a source and a target copy mode; all three are set only by the
 * constructor and read back through getters.
 */
package com.synenia.registry.versionmanagementservices;

public class CopyRule {

    private String assocID;
    private VersionCopyMode sourceMode;
    private VersionCopyMode targetMode;

    public CopyRule(String assocIDVal,
                    VersionCopyMode sourceModeVal,
                    VersionCopyMode targetModeVal) {
        assocID = assocIDVal;
        sourceMode = sourceModeVal;
        targetMode = targetModeVal;
    }

    public String getAssocID() {
        return assocID;
    }
    public VersionCopyMode getSourceMode() {
        return sourceMode;
    }
    public VersionCopyMode getTargetMode() {
        return targetMode;
    }

    /**
     * Null fields print as the text null through string concatenation.
     */
    public String toString() {
        return "CopyRule [" + assocID + "] source [" + sourceMode + "] target [" + targetMode + "]";
    }

}
