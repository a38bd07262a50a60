/*
 * Checks ClusterUpdate's batching on the shared registry: with a cluster size of 2 an object stays
 * unsaved until a second one is put, a leftover third one is written only by close, and with size
 * 0 a single put is stored at once. stored asks the query manager by key whether an object has
 * been persisted.
 */
package com.synenia.registry.common;

import static org.junit.Assert.*;

import com.synenia.registry.RegistryTestSupport;

import javax.xml.registry.JAXRException;
import javax.xml.registry.infomodel.RegistryObject;

import org.junit.Test;

public class ClusterUpdateTest extends RegistryTestSupport {

    static boolean stored(RegistryObject ro) throws JAXRException {
        return qm().getRegistryObject(ro.getKey().getId()) != null;
    }

    // ClusterUpdate: saves a batch when the cluster size is reached, the rest at close()
    @Test
    public void savesInClusters() throws Exception {
        RegistryObject a = lcm().createOrganization("A"), b = lcm().createOrganization("B"), c = lcm().createOrganization("C");
        ClusterUpdate cu = new ClusterUpdate(lcm(), 2);
        cu.put(a);
        assertFalse(stored(a));
        cu.put(b);
        assertTrue(stored(a) && stored(b));
        cu.put(c);
        assertFalse(stored(c));
        cu.close();
        assertTrue(stored(c));

        RegistryObject d = lcm().createOrganization("D");
        // With size 0 the put itself writes d, so no close is needed before the check.
        new ClusterUpdate(lcm(), 0).put(d);
        assertTrue(stored(d));
    }
}
