/*
 * Tests how VersionAdministrator and VersionManager carry typed assets and their associated
 * objects into new major versions, using static helpers from ServiceVersioningTest for keys,
 * versions, links and WebDAV files. object makes an unsaved ExtrinsicObject classified with the
 * given concepts, keyed saves a concept under a fixed key, and assoc adds an unsaved association
 * to its source. Each test builds its graph in memory, saves targets before sources, creates
 * versions, then compares keys: where a target's key is expected unchanged the new version refers
 * to the existing object, where major 2 is expected the target was versioned too.
 */
package com.synenia.registry.versionmanagementservices;

import static com.synenia.registry.versionmanagementservices.ServiceVersioningTest.assocType;
import static com.synenia.registry.versionmanagementservices.ServiceVersioningTest.base;
import static com.synenia.registry.versionmanagementservices.ServiceVersioningTest.file;
import static com.synenia.registry.versionmanagementservices.ServiceVersioningTest.key;
import static com.synenia.registry.versionmanagementservices.ServiceVersioningTest.link;
import static com.synenia.registry.versionmanagementservices.ServiceVersioningTest.major;
import static com.synenia.registry.versionmanagementservices.ServiceVersioningTest.newest;
import static com.synenia.registry.versionmanagementservices.ServiceVersioningTest.target;
import static com.synenia.registry.versionmanagementservices.ServiceVersioningTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.synenia.registry.RegistryTestSupport;

import java.nio.file.Files;
import java.util.List;

import javax.xml.registry.infomodel.Concept;
import javax.xml.registry.infomodel.ExternalLink;
import javax.xml.registry.infomodel.ExtrinsicObject;
import javax.xml.registry.infomodel.RegistryObject;
import javax.xml.registry.infomodel.Service;

import org.junit.Test;

public class SchemaAssetVersioningTest extends RegistryTestSupport {

    static ExtrinsicObject object(Concept... classes) throws Exception {
        ExtrinsicObject o = lcm().createExtrinsicObject(null);
        for (Concept c : classes) {
            classify(o, c);
        }
        return o;
    }

    static Concept keyed(String key) throws Exception {
        Concept c = lcm().createConcept(null, key, key);
        // setKey replaces the generated key before the save, so lookups by that fixed id find this
        // concept.
        c.setKey(lcm().createKey(key));
        save(c);
        return c;
    }

    static void assoc(RegistryObject src, RegistryObject target, Concept type) throws Exception {
        // The association lives only on src in memory and is stored when src is saved.
        src.addAssociation(lcm().createAssociation(target, type));
    }

    // XML schema versioned with the schema it imports, files copied and import rewritten; then purged
    @Test
    public void schemaVersionCopiesImportedSchemasAndPurgeRemovesOldFiles() throws Exception {
        Concept xsdType = objectType("XML Schema");
        // The XML Schema type gets an Imports association to itself; with it in place the test
        // expects versioning x to bring the imported y along.
        assoc(xsdType, xsdType, assocType("Imports"));
        save(xsdType);
        ExtrinsicObject x = object(xsdType), y = object(xsdType);
        assoc(x, y, assocType("Imports"));
        String xPath = "/projects/sch/" + key(x) + "/a.xsd", yPath = "/projects/sch/" + key(y) + "/b.xsd";
        // x's file imports y's through a relative path into the sibling folder named by y's key,
        // e.g. "../<y key>/b.xsd".
        write(xPath, "<schema><import schemaLocation=\"../" + key(y) + "/b.xsd\"/></schema>");
        write(yPath, "<schema/>");
        ExternalLink xl = lcm().createExternalLink(base() + xPath, "a"), yl = lcm().createExternalLink(base() + yPath, "b");
        x.addExternalLink(xl);
        y.addExternalLink(yl);
        // y is saved before x because x's association targets y.
        save(y, x);
        new VersionAdministrator(jaxr).createVersions(List.of(x), VersionCopyMode.DEEP, (String) null, true);
        RegistryObject x1 = newest(x), y1 = target(x1, y);
        assertEquals(2, major(x1));
        assertEquals(key(newest(y)), key(y1));
        String x1Uri = base() + "/projects/sch/" + key(x1) + "/a.xsd", y1Uri = base() + "/projects/sch/" + key(y1) + "/b.xsd";
        assertEquals(x1Uri, link(x1).getExternalURI());
        assertEquals(y1Uri, link(y1).getExternalURI());
        // The new files sit in folders named by the new keys, and x1's import path is rewritten
        // from y's folder to y1's.
        assertTrue(Files.readString(file(x1Uri).toPath()).contains("schemaLocation=\"../" + key(y1) + "/b.xsd\""));
        // Keeping 1 version from x1 removes the old x and y objects and their links, x's old file
        // and y's old folder, while y1's file stays.
        new VersionAdministrator(jaxr).purgeVersions(List.of(x1), 1);
        for (RegistryObject gone : List.of(x, y, xl, yl)) {
            assertNull(qm().getRegistryObject(key(gone)));
        }
        assertFalse(file(xl.getExternalURI()).exists());
        assertFalse(file(yl.getExternalURI()).getParentFile().exists());
        assertTrue(file(y1Uri).exists());
    }

    // composite asset versioned with its Contains components
    @Test
    public void compositeAssetIsVersionedWithItsComponents() throws Exception {
        // The Composite type is classified with two predefined concepts fetched by id; with those
        // classifications the test expects objects of this type to be versioned along their
        // Contains associations.
        Concept asset = (Concept) qm().getRegistryObject("uddi:0890ce6f-eab5-11dc-97f4-a62991caebeb");
        Concept type = objectType("Composite");
        save(classify(classify(type, asset), (Concept) qm().getRegistryObject("uddi:8f185bdf-0cac-11de-a1ea-fb2f4f2e2149")));
        Concept contains = concept("AssociationType", "Contains");
        ExtrinsicObject a = object(type), b = object(type), c = object();
        assoc(a, b, contains);
        assoc(b, c, contains);
        save(c, b, a);
        // Versioning a alone gives major 2 to a, b and c, so the Contains chain is followed two
        // levels deep.
        new VersionAdministrator(jaxr).createShallowVersions(List.of(a));
        RegistryObject a1 = newest(a), b1 = target(a1, b), c1 = target(b1, c);
        assertEquals(2, major(a1));
        assertEquals(2, major(b1));
        assertEquals(2, major(c1));
        assertEquals(key(newest(c)), key(c1));
        // one manager: a component marked in an earlier call is versioned with its own components later
        VersionManager vm = VersionManagerFactory.getInstance(jaxr);
        vm.createVersion(a1, VersionCopyMode.SHALLOW);
        // The count of 2 covers the new version of b1 and of its component c1.
        assertEquals(2, vm.createVersion(b1, VersionCopyMode.SHALLOW).stream().filter(o -> o instanceof ExtrinsicObject).count());
    }

    // policies, policy parameters, consumer applications and virtual services get their copy rules
    @Test
    public void typeSpecificCopyRulesApply() throws Exception {
        Concept template = concept("AssociationType", "PolicyTemplate"), paramDoc = concept("AssociationType", "PolicyParameterDocument");
        Concept assetDoc = concept("AssociationType", "AssetDocument"), implTarget = concept("AssociationType", "ImplementationTarget");
        ExtrinsicObject policy = object(keyed("uddi:50573c17-6f6f-11dd-9440-82f677867411"));
        ExtrinsicObject param = object(keyed("uddi:2a75b387-6f7b-11dd-9440-b42f99d4f7fb"));
        ExtrinsicObject consumer = object(keyed("uddi:66719c77-ec2c-11dc-ae08-fff47bb18770"));
        ExtrinsicObject tmpl = object(), value = object(), doc = object(), lifecycle = object(), pol2 = object();
        assoc(policy, tmpl, template);
        assoc(policy, param, paramDoc);
        assoc(param, value, paramDoc);
        assoc(param, doc, assetDoc);
        assoc(consumer, lifecycle, implTarget);
        Service virtual = classify(lcm().createService("V"), keyed("uddi:f903f1d2-378b-11dd-8c54-edf116ef8252"));
        virtual.addServiceBinding(lcm().createServiceBinding());
        assoc(virtual, pol2, concept("AssociationType", "UsesPolicy"));
        Service rest = classify(lcm().createService("R"), objectType("XML REST Service"));
        ExtrinsicObject operation = object();
        assoc(rest, operation, concept("AssociationType", "HasOperation"));
        save(tmpl, value, doc, lifecycle, pol2, param, policy, consumer, virtual, operation, rest);
        // One DEEP call versions all four sources; the checks below show which association targets
        // are shared and which get new versions.
        new VersionAdministrator(jaxr).createVersions(List.of(policy, consumer, virtual, rest), VersionCopyMode.DEEP, (String) null, true);
        RegistryObject policy1 = newest(policy), param1 = target(policy1, param);
        // The PolicyTemplate target keeps its key: the new policy refers to the same template.
        assertEquals(key(tmpl), key(target(policy1, tmpl)));
        assertEquals(2, major(param1));
        assertEquals(key(value), key(target(param1, value)));
        // The parameter document is versioned with the policy, its own PolicyParameterDocument
        // target is shared, and its AssetDocument target is versioned too.
        assertEquals(2, major(target(param1, doc)));
        assertEquals(key(lifecycle), key(target(newest(consumer), lifecycle)));
        Service virtual1 = (Service) newest(virtual);
        assertEquals(2, major(target(virtual1, pol2)));
        // The virtual service's UsesPolicy target gets a new version, while its service binding is
        // not carried into the new service version.
        assertTrue(virtual1.getServiceBindings().isEmpty());
        assertEquals(key(operation), key(target(newest(rest), operation)));
    }

    // an ExtrinsicObject's WebDAV content under its own id is copied under the new id
    @Test
    public void extrinsicObjectContentIsCopiedUnderTheNewId() throws Exception {
        ExtrinsicObject e = object();
        // substring(5) drops the key's first five characters and the folder is named by the rest,
        // e.g. key "uddi:abc" gives folder "abc".
        String path = "/projects/ext/" + key(e).substring(5) + "/doc.xml";
        write(path, "<doc/>");
        e.addExternalLink(lcm().createExternalLink(base() + path, "doc"));
        save(e);
        new VersionAdministrator(jaxr).createVersions(List.of(e), VersionCopyMode.DEEP);
        RegistryObject e1 = newest(e);
        // The new version's file is expected under a folder named by its own key with the same
        // five characters dropped.
        String uri = base() + "/projects/ext/" + key(e1).substring(5) + "/doc.xml";
        assertEquals(uri, link(e1).getExternalURI());
        assertEquals("<doc/>", Files.readString(file(uri).toPath()));
        // The original file stays in place; the content is copied, not moved.
        assertTrue(file(base() + path).exists());
    }
}
