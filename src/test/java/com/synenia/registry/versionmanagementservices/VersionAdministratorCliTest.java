/*
 * Drives `VersionAdministrator.main` through `runMain` against the test registry: it versions a
 * service, versions it again shallowly with a user version, and then purges it. Output lines and
 * results are checked through separate `JAXRAccessor` connections that the test opens and closes.
 * A second test checks that a purge with no object id fails with the usage text.
 */
package com.synenia.registry.versionmanagementservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.synenia.jaxr.JAXRAccessor;
import com.synenia.registry.RegistryTestSupport;

import javax.xml.registry.infomodel.RegistryEntry;
import javax.xml.registry.infomodel.Service;

import org.junit.Test;

public class VersionAdministratorCliTest extends RegistryTestSupport {

    @Test
    public void versionsAndPurgesThroughTheCommandLine() throws Exception {
        Service service = lcm().createService("Cli Service");
        save(service);
        String id = service.getKey().getId();

        assertEquals("New version of object created: Cli Service",
                runMain(VersionAdministrator::main, "-dburl", registryDir(), id).trim());
        assertEquals(2, newest(id).getMajorVersion());

        // a second run versions the newest version
        runMain(VersionAdministrator::main, "-dburl", registryDir(), "-shallow", "-userversion", "2.1", id);
        RegistryEntry newest = newest(id);
        assertEquals(3, newest.getMajorVersion());
        assertEquals("2.1", newest.getUserVersion());

        assertEquals("Object purged: Cli Service",
                runMain(VersionAdministrator::main, "-dburl", registryDir(), "-purge", id).trim());
        // A fresh admin connection reads what the command-line runs stored; it is closed after the
        // checks.
        JAXRAccessor check = new JAXRAccessor(registryDir(), "admin", "admin");
        assertNull(check.getQMgr().getRegistryObject(id));
        assertEquals(1, VersionManagerFactory.getInstance(check).getVersionObjects(
                check.getQMgr().getRegistryObject(newest.getKey().getId())).size());
        check.close();
    }

    @Test
    public void missingObjectIdPrintsTheUsage() throws Exception {
        try {
            runMain(VersionAdministrator::main, "-dburl", registryDir(), "-purge");
            // Reached only if the missing id does not raise an `IllegalArgumentException`.
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().startsWith("usage: VersionAdministrator"));
        }
    }

    /**
     * Opens its own admin connection for each lookup and closes it in `finally`, so the connection
     * is released even if the lookup throws.
     */
    private static RegistryEntry newest(String id) throws Exception {
        JAXRAccessor check = new JAXRAccessor(registryDir(), "admin", "admin");
        try {
            return (RegistryEntry) VersionManagerFactory.getInstance(check).getMaxVersionObject(
                    check.getQMgr().getRegistryObject(id));
        } finally {
            check.close();
        }
    }
}
