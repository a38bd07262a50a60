/*
 * Tests the RevisionAdministrator API directly. NAME_ASCENDING ordering runs a_ before b_, so b_
 * starts from a registry where a_ has enabled and then disabled revisions. versionedDoctypes
 * prints the verbose status and parses the number after "Number of versionable items : ", and
 * defineSchema sends a schema definition command over the connection's XQuery connection to add a
 * user schema with one doctype named Thing.
 */
package com.synenia.registry.revision.admin;

import static org.junit.Assert.*;

import com.synenia.jaxr.SyneNiaConnection;
import com.synenia.registry.RegistryTestSupport;
import com.synenia.registry.revision.RevisionManager;
import com.synenia.registry.revision.RevisionManagerFactory;
import com.synenia.registry.revision.admin.RevisionAdministrator.SchemaType;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.xml.registry.infomodel.Organization;
import javax.xml.registry.infomodel.RegistryObject;
import javax.xml.registry.infomodel.Service;
import javax.xml.xquery.XQConnection;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RevisionAdministratorTest extends RegistryTestSupport {

    static final String MINOR = "{http://namespaces.SyneNia.com/Schema/jaxr/versioning}MinorVersion";

    /**
     * Reads a registry file as text; a_ compares the collection file before enable and after
     * disable.
     */
    static String file(String path) throws Exception {
        return Files.readString(new File(registryDir(), path).toPath());
    }

    static int versionedDoctypes(RevisionAdministrator admin) throws Exception {
        String out = runMain(a -> admin.printStatus(true));
        // Only the captured digits are kept; if the label is missing, replaceAll returns the text
        // unchanged and parseInt throws NumberFormatException.
        return Integer.parseInt(out.replaceAll("(?s).*Number of versionable items : (\\d+).*", "$1"));
    }

    static void defineSchema(String name, String namespace) throws Exception {
        XQConnection xq = ((SyneNiaConnection) jaxr.getConnection()).getXQConnection();
        xq.createExpression().executeCommand("_define=<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\""
                + " xmlns:tsd=\"http://namespaces.softwareag.com/tamino/TaminoSchemaDefinition\" targetNamespace=\"" + namespace
                + "\"><xs:annotation><xs:appinfo><tsd:schemaInfo name=\"" + name + "\"><tsd:collection name=\"SyneNia\"/>"
                + "<tsd:doctype name=\"Thing\"/></tsd:schemaInfo></xs:appinfo></xs:annotation></xs:schema>&_mode=validate");
    }

    // enable gives every object minor version 0 and revisions; disable removes them
    @Test
    public void a_enablesAndDisablesRevisions() throws Exception {
        RevisionAdministrator admin = new RevisionAdministrator(jaxr);
        RevisionManager rm = RevisionManagerFactory.getInstance(jaxr);
        String collection = file("ino:collection/SyneNia.xml");
        Service s = lcm().createService("svc");
        // Minor version 5 is set before saving; enable resets it, as the check for 0 after enable
        // shows.
        s.setMinorVersion(5);
        Organization org = lcm().createOrganization("org");
        save(s, org);
        assertFalse(admin.isEnabled());
        assertEquals("false", runMain(a -> admin.printStatus(false)).trim());

        admin.enable();
        assertTrue(admin.isEnabled());
        String status = runMain(a -> admin.printStatus(true));
        assertTrue(status, status.startsWith("Revision Collection present : true\nBase Collection prepared    : true\n"));
        assertEquals(12, versionedDoctypes(admin));
        assertEquals(0, ((Service) qm().getRegistryObject(s.getKey().getId())).getMinorVersion());
        RegistryObject o = qm().getRegistryObject(org.getKey().getId());
        // The organization holds its minor version as the slot MINOR, with the single string value
        // "0".
        assertEquals(Arrays.asList("0"), o.getSlot(MINOR).getValues());
        org.setName(lcm().createInternationalString("org2"));
        save(org);
        // One save after enable gives two states, the enabled one kept as a revision and the new
        // one.
        assertEquals(2, rm.getObjects(org).size());

        admin.disable();
        assertFalse(admin.isEnabled());
        assertEquals(collection, file("ino:collection/SyneNia.xml"));
        // list() returns null for a missing directory, so this check needs v.SyneNia to exist and
        // be empty after disable.
        assertEquals(0, new File(registryDir(), "v.SyneNia").list().length);
        assertEquals(0, rm.getObjects(org).size());
        for (Job job : new Job[] {() -> rm.setCheckpointLabel(Arrays.asList(org), "x"), () -> rm.purge(org, 1),
                () -> rm.restoreObjects(Arrays.asList(org)), () -> rm.deleteCheckpointLabels("x")}) {
            // With revisions off, each of these operations fails with INMVSE0019.
            assertFails("INMVSE0019", "", job);
        }
    }

    // user schemas and the main schemas are (re)defined in the revision collection
    @Test
    public void b_definesSchemasForRevisions() throws Exception {
        RevisionAdministrator admin = new RevisionAdministrator(jaxr);
        admin.enable();
        // The count right after enable is the reference for the schema changes below.
        int base = versionedDoctypes(admin);
        defineSchema("uddi:one", "urn:one");
        defineSchema("other", "urn:other");
        // Of the two schemas defined after enable, only "uddi:one" adds a versionable doctype; the
        // one named "other" leaves the count unchanged.
        admin.enableNewTypes();
        assertEquals(base + 1, versionedDoctypes(admin));
        admin.undefineUserSchema("uddi:one");
        assertEquals(base, versionedDoctypes(admin));
        admin.defineUserSchema("uddi:one");
        assertEquals(base + 1, versionedDoctypes(admin));

        // Undefining the main objects schema leaves one versionable doctype; updating the base
        // types leaves that count at 1, and updating the objects schema brings it back to base +
        // 1.
        admin.undefineUserSchema("SyneNiaObjects");
        assertEquals(1, versionedDoctypes(admin));
        admin.update(SchemaType.SYNENIA_BASE_TYPES);
        assertEquals(1, versionedDoctypes(admin));
        admin.update(SchemaType.SYNENIA_OBJECTS);
        assertEquals(base + 1, versionedDoctypes(admin));
    }
}
