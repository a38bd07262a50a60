package com.synenia.registry.revision;

import javax.xml.registry.FindQualifier;

/**
 * additional find qualifiers
 * 
 */
public interface RevisionFindQualifiers extends FindQualifier {
    // specify the sort order depending on version attribute;
    // the expected value is ascending
    public static final String VERSION_ASCENDING = "versionAscending";
    // specify the sort order depending on version attribute;
    // the expected value is descending
    public static final String VERSION_DESCENDING = "versionDescending";
    // only checkpoints will be returned
    public static final String CHECKPOINTS_ONLY = "checkpointsOnly";
}
