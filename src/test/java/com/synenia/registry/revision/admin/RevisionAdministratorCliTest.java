/*
 * Drives RevisionAdministrator's command-line main through runMain on the class's registry
 * directory. -check prints "true" or "false", -enable with -v prints a trace ending in "Successful
 * completion", -check with -v prints a status report with counts, and -disable switches revisions
 * off again. A call with -dburl and -v but no function throws IllegalArgumentException carrying
 * the usage text.
 */
package com.synenia.registry.revision.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.synenia.registry.RegistryTestSupport;

import org.junit.Test;

public class RevisionAdministratorCliTest extends RegistryTestSupport {

    @Test
    public void enablesChecksAndDisablesThroughTheCommandLine() throws Exception {
        String dir = registryDir();
        // The registry was opened without revisions, so the first check prints false.
        assertEquals("false", runMain(RevisionAdministrator::main, "-dburl", dir, "-check").trim());

        String trace = runMain(RevisionAdministrator::main, "-dburl", dir, "-enable", "-v");
        assertTrue(trace, trace.contains("Revision: Define version collection"));
        assertTrue(trace, trace.trim().endsWith("Successful completion"));
        assertEquals("true", runMain(RevisionAdministrator::main, "-dburl", dir, "-check").trim());
        String status = runMain(RevisionAdministrator::main, "-dburl", dir, "-check", "-v");
        assertTrue(status, status.contains("Revision Collection present : true"));
        assertTrue(status, status.contains("Base Collection prepared    : true"));
        // (?s) lets .* cross line breaks; the count must be a positive integer at the end of the
        // output.
        assertTrue(status, status.matches("(?s).*Number of versionable items : [1-9][0-9]*\\s*"));

        runMain(RevisionAdministrator::main, "-dburl", dir, "-disable");
        assertEquals("false", runMain(RevisionAdministrator::main, "-dburl", dir, "-check").trim());
    }

    @Test
    public void noFunctionPrintsTheUsage() throws Exception {
        try {
            runMain(RevisionAdministrator::main, "-dburl", registryDir(), "-v");
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().startsWith("usage: RevisionAdministrator"));
        }
    }
}
