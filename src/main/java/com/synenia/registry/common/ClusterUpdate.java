package com.synenia.registry.common;

import com.synenia.jaxr.common.JAXRBasics;

import java.util.ArrayList;
import java.util.Collection;

import javax.xml.registry.BulkResponse;
import javax.xml.registry.BusinessLifeCycleManager;
import javax.xml.registry.JAXRException;
import javax.xml.registry.infomodel.RegistryObject;

import org.apache.log4j.Logger;

/**
 * This class adds objects to a collection and saves this collection to the
 * database when the number of objects matches a given cluster size.
 *
 */
public class ClusterUpdate {

    /**
     * The debug flag is read once when the class loads, so a later change of log level does not
     * affect these messages.
     */
    private static final Logger logger = Logger.getLogger(ClusterUpdate.class);
    private static final boolean logDebug = logger.isDebugEnabled();
    
    private BusinessLifeCycleManager lcMgr;
    private Collection<RegistryObject> updateList;
    private int cluster;
    private int objectCount;

    /**
     * constructor
     * @param lcMgr - the life cycle manager used to save the objects
     * @param cluster - number of objects allowed to be stored in collection
     */
    public ClusterUpdate(BusinessLifeCycleManager lcMgr, int cluster) {
        this.lcMgr = lcMgr;
        this.updateList = new ArrayList<RegistryObject>();
        this.cluster = cluster;
        this.objectCount = 0;
    }

    /**
     * With cluster 3, the third put saves three objects and resets the count. A cluster of 0 or
     * less saves on every put.
     */
    public void put(RegistryObject ro) throws JAXRException {
        updateList.add(ro);
        if (++objectCount >= cluster) {
            save();
        }
    }

    /**
     * Must be called to save the remainder. It makes no save call when nothing is queued.
     */
    public void close() throws JAXRException {
        if (!updateList.isEmpty()) {
            save();
        }
    }

    private void save() throws JAXRException {
        if (logDebug) logger.debug("ClusterUpdate save(): objects to be saved: " + updateList.size());
        BulkResponse br = lcMgr.saveObjects(updateList);
        Collection updated = JAXRBasics.analyseBulkResponse(br);
        if (logDebug) logger.debug("ClusterUpdate save(): updated objects: " + updated.size());
        // Reset happens only after the save and the analysis return. If either throws, the objects
        // stay queued and the count stays at or above cluster, so the next put tries the save
        // again.
        updateList = new ArrayList<RegistryObject>();
        objectCount = 0;
    }
}
