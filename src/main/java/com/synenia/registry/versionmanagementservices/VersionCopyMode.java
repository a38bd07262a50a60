package com.synenia.registry.versionmanagementservices;

/**
 * VersionCopyMode represents the available copy modes, used for version copy operations.
 * NONE       => no copy operation will be executed.
 * SHALLOW    => copy only root object.
 * DEEP       => copy target object deeper.
 * REMOVE     => do a new version, but remove the association
 */

public final class VersionCopyMode {

    /**
     * Only these four instances exist, since the constructor is private.
     */
    public static final VersionCopyMode NONE = new VersionCopyMode(0);
    public static final VersionCopyMode SHALLOW = new VersionCopyMode(1);
    public static final VersionCopyMode DEEP = new VersionCopyMode(2);
    public static final VersionCopyMode REMOVE = new VersionCopyMode(3);

    // current mode
    private int copyMode;

    private VersionCopyMode(int copyMode) {
        this.copyMode = copyMode;
    }

    /**
     * Returns internal value.
     */
    private int get() {
        return copyMode;
    }

    /**
     * Standard object class method.
     */
    public boolean equals(Object versionCopyMode) {
        if (!(versionCopyMode instanceof VersionCopyMode)) return false;

        VersionCopyMode copyMode = (VersionCopyMode) versionCopyMode;
        // Equality is by internal value, and hashCode returns that same value, so the two stay
        // consistent.
        return copyMode.get() == this.copyMode;
    }

    /**
     * Standard object class method.
     */
    public int hashCode() {
        return copyMode;
    }

    /**
     * Standard object class method.
     */
    public String toString() {
        return "mode: " + (copyMode == NONE.get() ? "NONE" :
            copyMode == SHALLOW.get() ? "SHALLOW" :
            copyMode == DEEP.get() ? "DEEP" :
            copyMode == REMOVE.get() ? "REMOVE" : "???");
    }
}
