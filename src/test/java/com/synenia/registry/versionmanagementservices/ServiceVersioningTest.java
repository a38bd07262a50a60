/*
 * Exercises service versioning end to end: `service(dir)` builds and saves a SOAP-style service
 * with component objects, WebDAV files, a specification link and related objects, and each test
 * versions or purges it and checks keys, major versions, links and files on disk. `newest` and
 * `target` find the versioned copies by following version chains from the originals. Association
 * and object type concepts stay in the registry between fixture calls, so `assocType` and the
 * type-level setup reuse them rather than recreate them. Versioning calls on
 * `VersionAdministrator` save their results themselves, while `VersionManager.createVersion`
 * returns objects that the test must save.
 */
package com.synenia.registry.versionmanagementservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.synenia.jaxr.impl.ConnectionImpl;
import com.synenia.jaxr.infomodel.SyneNiaRegistryObject;
import com.synenia.registry.RegistryTestSupport;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.registry.infomodel.Association;
import javax.xml.registry.infomodel.Concept;
import javax.xml.registry.infomodel.ExternalLink;
import javax.xml.registry.infomodel.ExtrinsicObject;
import javax.xml.registry.infomodel.Organization;
import javax.xml.registry.infomodel.RegistryEntry;
import javax.xml.registry.infomodel.RegistryObject;
import javax.xml.registry.infomodel.Service;
import javax.xml.registry.infomodel.ServiceBinding;
import javax.xml.registry.infomodel.SpecificationLink;

import org.junit.Test;

public class ServiceVersioningTest extends RegistryTestSupport {

    /** S ("Soap Service": binding, spec link to PortType, WSDL link) -Uses-> I -Uses-> O, S -Uses-> X (schema, XSD link), S -Mentions-> R, S -Refers-> S2. */
    static class Svc {
        /**
         * These fields keep the original objects so tests can pass them to `target` and `newest`
         * and compare them with their versions.
         */
        Service s, s2;
        Concept spec;
        ExtrinsicObject iface, op, schema, other;
        ExternalLink wsdl, xsd;
    }

    /**
     * `dir` names the WebDAV folder for this fixture, so each test writes its files apart from the
     * others. Object keys are read before saving to build file paths, so every file sits in a
     * folder named by its owner's key.
     */
    static Svc service(String dir) throws Exception {
        Svc v = new Svc();
        // `assocType` classifies a concept with modes only when it first creates it, so "Uses"
        // carries both deep-copy modes and "Refers" only the source mode from the first fixture
        // on.
        Concept art = assocType("Uses", "SourceDeepCopy", "TargetDeepCopy"), refers = assocType("Refers", "SourceDeepCopy");
        Concept svcType = objectType("Soap Service"), ifType = objectType("Interface"), opType = objectType("Operation");
        Concept xsdType = objectType("XML Schema");
        // The type-level associations are added only while the service type has none, so later
        // fixture calls in the same registry do not duplicate them.
        if (svcType.getAssociations().isEmpty()) {
            svcType.addAssociation(lcm().createAssociation(ifType, art));
            svcType.addAssociation(lcm().createAssociation(xsdType, art));
            ifType.addAssociation(lcm().createAssociation(opType, art));
            save(svcType, ifType);
        }
        v.s = classify(lcm().createService("S"), svcType);
        // The PortType concept belongs to no scheme and is reachable only through the binding's
        // specification link, which the deep test expects to be copied as a new concept with the
        // same value.
        v.spec = lcm().createConcept(null, "PortType", "PortType");
        ServiceBinding b = lcm().createServiceBinding();
        SpecificationLink sl = lcm().createSpecificationLink();
        sl.setSpecificationObject(v.spec);
        b.addSpecificationLink(sl);
        v.s.addServiceBinding(b);
        v.iface = classify(lcm().createExtrinsicObject(null), ifType);
        v.op = classify(lcm().createExtrinsicObject(null), opType);
        v.schema = classify(lcm().createExtrinsicObject(null), xsdType);
        // `other` has no object type and is reached only through "Mentions", a type created
        // without copy modes.
        v.other = lcm().createExtrinsicObject(null);
        v.s2 = lcm().createService("S2");
        v.s.addAssociation(lcm().createAssociation(v.iface, art));
        v.s.addAssociation(lcm().createAssociation(v.schema, art));
        v.iface.addAssociation(lcm().createAssociation(v.op, art));
        v.s.addAssociation(lcm().createAssociation(v.other, assocType("Mentions")));
        v.s.addAssociation(lcm().createAssociation(v.s2, refers));
        // Both paths put a file under its owner's key. The WSDL imports the schema by the relative
        // path `../<schemaKey>/types.xsd`, which the deep test expects to be rewritten to the new
        // schema's key.
        String xsdPath = "/projects/" + dir + "/" + v.schema.getKey().getId() + "/types.xsd";
        String wsdlPath = "/projects/" + dir + "/" + v.s.getKey().getId() + "/svc.wsdl";
        write(xsdPath, "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\"/>");
        write(wsdlPath, "<definitions xmlns=\"http://schemas.xmlsoap.org/wsdl/\"><import location=\"../"
                + v.schema.getKey().getId() + "/types.xsd\"/></definitions>");
        v.wsdl = lcm().createExternalLink(base() + wsdlPath, "wsdl");
        v.xsd = lcm().createExternalLink(base() + xsdPath, "xsd");
        v.s.addExternalLink(v.wsdl);
        v.schema.addExternalLink(v.xsd);
        // Everything the service points to is listed ahead of the service itself in this save.
        save(v.spec, v.op, v.iface, v.schema, v.other, v.s2, v.s);
        return v;
    }

    /**
     * Looks up the concept by value in the AssociationType scheme. Only if none exists does it
     * create one and classify it with each named SyneNiaVersioning mode, so the `modes` passed to
     * later calls are ignored.
     */
    static Concept assocType(String value, String... modes) throws Exception {
        Concept c = concept("AssociationType", value);
        if (c == null) {
            c = lcm().createConcept(qm().findClassificationSchemeByName(null, "AssociationType"), value, value);
            for (String m : modes) {
                classify(c, concept("SyneNiaVersioning", m));
            }
            save(c);
        }
        return c;
    }

    /**
     * Returns the store's WebDAV base as a "file:" URI. Link URIs are built from it, and `file`
     * and `write` strip the prefix to reach the local disk.
     */
    static String base() throws Exception {
        return ((ConnectionImpl) jaxr.getConnection()).getStore().getWebdavBase();
    }

    /**
     * Drops the five-character "file:" prefix, so a link URI built from `base()` becomes a local
     * file.
     */
    static File file(String uri) {
        return new File(uri.substring("file:".length()));
    }

    /**
     * Creates any missing parent folders first, because each path contains a per-key folder that
     * does not exist yet. `Files.writeString` then replaces any existing file.
     */
    static void write(String path, String text) throws Exception {
        File f = new File(base().substring("file:".length()) + path);
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), text);
    }

    static RegistryObject newest(RegistryObject ro) throws Exception {
        return VersionManagerFactory.getInstance(jaxr).getMaxVersionObject(ro);
    }

    /** The target of src's association that is oldTarget or a version of it. */
    static RegistryObject target(RegistryObject src, RegistryObject oldTarget) throws Exception {
        // Associations are tried in the order `getAssociations` returns them, and the first match
        // wins. The result is null when no association leads to a version of `oldTarget`.
        for (Object o : src.getAssociations()) {
            RegistryObject t = ((Association) o).getTargetObject();
            // Supersedes associations are skipped because they lead from a version to its
            // predecessor, which would also pass the version-chain check.
            if (!((Association) o).getAssociationType().getValue().equals("Supersedes")
                    && VersionManagerFactory.getInstance(jaxr).getVersionObjects(t).contains(oldTarget)) {
                return t;
            }
        }
        return null;
    }

    /** An object submitted by another organization. */
    static ExtrinsicObject foreign() throws Exception {
        // Giving the object its own newly created submitting organization makes it belong to
        // another organization, so the collector test can expect it among the denied objects.
        ExtrinsicObject o = lcm().createExtrinsicObject(null);
        Organization org = lcm().createOrganization("Other Org");
        ((SyneNiaRegistryObject) o).setSubmittingOrganization(org);
        save(org, o);
        return o;
    }

    static String key(RegistryObject ro) throws Exception {
        return ro.getKey().getId();
    }

    static int major(RegistryObject ro) throws Exception {
        return ((RegistryEntry) ro).getMajorVersion();
    }

    static ExternalLink link(RegistryObject ro) throws Exception {
        return (ExternalLink) ro.getExternalLinks().iterator().next();
    }

    // deep service version with components, spec links, WebDAV files, related services
    @Test
    public void deepServiceVersionCopiesComponentsAndRewritesWsdlImports() throws Exception {
        Svc v = service("deep");
        String wsdlText = Files.readString(file(v.wsdl.getExternalURI()).toPath());
        // A single deep service version; `createServiceVersion` stores its results itself, with no
        // `save` call here.
        new VersionAdministrator(jaxr).createServiceVersion(v.s, VersionCopyMode.DEEP);
        Service s1 = (Service) newest(v.s);
        assertEquals(2, major(s1));
        // Each component is found by following the new service's associations to the version of
        // the original component.
        RegistryObject i1 = target(s1, v.iface), o1 = target(i1, v.op), x1 = target(s1, v.schema);
        // Components are copied under new keys rather than shared with the original service.
        assertNotEquals(key(v.iface), key(i1));
        assertNotEquals(key(v.op), key(o1));
        assertEquals(2, major(o1));
        // Objects reached only by "Mentions" and "Refers" are versioned as well, and the new
        // service's "Refers" association points at the newest S2.
        assertEquals(2, major(newest(v.other)));
        assertEquals(2, major(newest(v.s2)));
        assertEquals(key(newest(v.s2)), key(target(s1, v.s2)));
        String xsd1 = base() + "/projects/deep/" + key(x1) + "/types.xsd";
        assertEquals(1, x1.getExternalLinks().size());
        assertEquals(xsd1, link(x1).getExternalURI());
        // The new schema's only link supersedes the original XSD link, and its file sits under the
        // new schema's key.
        assertEquals(v.xsd, VersionCreateTest.older(link(x1)));
        assertTrue(file(xsd1).isFile());
        String wsdl1 = link(s1).getExternalURI();
        assertEquals(base() + "/projects/deep/" + key(s1) + "/svc.wsdl", wsdl1);
        // The copied WSDL's import now names the new schema key, while the original WSDL text
        // stays as it was before versioning.
        assertTrue(Files.readString(file(wsdl1).toPath()).contains("location=\"../" + key(x1) + "/types.xsd\""));
        assertEquals(wsdlText, Files.readString(file(v.wsdl.getExternalURI()).toPath()));
        ServiceBinding b = (ServiceBinding) s1.getServiceBindings().iterator().next();
        RegistryObject spec1 = ((SpecificationLink) b.getSpecificationLinks().iterator().next()).getSpecificationObject();
        // The specification object behind the binding is a new concept that keeps the value
        // "PortType".
        assertNotEquals(key(v.spec), key(spec1));
        assertEquals("PortType", ((Concept) spec1).getValue());
    }

    // propagation off versions only components
    @Test
    public void componentOnlyVersionSkipsOtherObjects() throws Exception {
        Svc v = service("comp");
        VersionManager vm = VersionManagerFactory.getInstance(jaxr);
        // With only component objects enabled, `createVersion` returns unsaved objects, which are
        // saved explicitly in the next step.
        vm.setOnlyComponentObjects();
        save(vm.createVersion(v.s, VersionCopyMode.DEEP, null).toArray());
        Service s1 = (Service) newest(v.s);
        // The operation under the new interface reaches major 2, while `other`, which is no
        // component, stays at 1.
        assertEquals(2, major(target(target(s1, v.iface), v.op)));
        assertEquals(1, major(newest(v.other)));
    }

    // shallow version keeps every link but the WSDL link shared; with schemas all links are copied
    @Test
    public void shallowVersionSharesNonWsdlLinksWhileSchemaVersionCopiesThem() throws Exception {
        Svc v = service("shallow");
        String readme = "/projects/shallow/" + key(v.s) + "/readme.txt";
        write(readme, "read me");
        // An extra readme link is added to the service before the shallow version is made.
        v.s.addExternalLink(lcm().createExternalLink(base() + readme, "readme"));
        save(v.s);
        // Creates a shallow version with user version "1.1" and returns the objects to save.
        Collection<RegistryObject> list = new VersionAdministrator(jaxr).getAndCreateServiceShallowVersion(v.s, "1.1");
        save(list.toArray());
        Service s1 = (Service) newest(v.s);
        assertEquals("1.1", ((RegistryEntry) s1).getUserVersion());
        // The shallow version ends up with exactly one link: the WSDL, under the new service's
        // key.
        assertEquals(1, s1.getExternalLinks().size());
        assertEquals(base() + "/projects/shallow/" + key(s1) + "/svc.wsdl", link(s1).getExternalURI());
        // The schema is not versioned and still carries the original XSD link.
        assertEquals(1, major(newest(v.schema)));
        assertEquals(key(v.xsd), key(link(newest(v.schema))));
        // Versioning `s1` with schemas gives the service major 3 and the schema major 2, with its
        // file under the new schema key.
        new VersionAdministrator(jaxr).createServiceWithSchemasVersion(s1);
        Service s2 = (Service) newest(v.s);
        assertEquals(3, major(s2));
        RegistryObject x1 = newest(v.schema);
        assertEquals(2, major(x1));
        assertEquals(base() + "/projects/shallow/" + key(x1) + "/types.xsd", link(x1).getExternalURI());
    }

    // OData service links are copied under the new service's key, files not rewritten
    @Test
    public void odataServiceLinksAreCopiedUnderTheNewServiceKey() throws Exception {
        Concept odata = lcm().createConcept(null, "OData", "OData");
        // The concept is given a fixed key before saving; the link classified with it makes the
        // service's model file travel with the version.
        odata.setKey(lcm().createKey("uddi:9778fa05-fd64-11e4-9418-a0d0e33e47af"));
        Service s = classify(lcm().createService("OD"), objectType("OData Service"));
        String path = "/projects/od/" + key(s) + "/model.edmx";
        // The file holds a `location` attribute, so the check after versioning shows that this
        // text is copied unchanged, unlike the WSDL import.
        write(path, "<edmx location=\"model.edmx\"/>");
        ExternalLink el = classify(lcm().createExternalLink(base() + path, "model"), odata);
        s.addExternalLink(el);
        save(odata, s);
        new VersionAdministrator(jaxr).createServiceVersion(s, VersionCopyMode.DEEP);
        Service s1 = (Service) newest(s);
        String uri = base() + "/projects/od/" + key(s1) + "/model.edmx";
        assertEquals(uri, link(s1).getExternalURI());
        assertEquals("<edmx location=\"model.edmx\"/>", Files.readString(file(uri).toPath()));
    }

    // collector over given specification objects, with associations and denied objects
    @Test
    public void objectsCollectorReturnsObjectsAssociationsAndDenied() throws Exception {
        Svc v = service("coll");
        ExtrinsicObject foreign = foreign();
        // The interface also mentions an object owned by another organization, so the collector
        // must report it as denied.
        v.iface.addAssociation(lcm().createAssociation(foreign, assocType("Mentions")));
        save(v.iface);
        List<Collection<Association>> assocs = new ArrayList<>();
        // The instance initializer of the anonymous subclass runs after the superclass constructor
        // finishes, so it captures the association list the constructor built.
        VersionServiceObjectsCollector c = new VersionServiceObjectsCollector(qm(), List.of(v.iface)) {
            {
                assocs.add(getAssocList());
            }
        };
        // The collected objects are the interface followed by its operation; the foreign object
        // appears only in the denied list.
        assertEquals(List.of(v.iface, v.op), new ArrayList<>(c.getObjectList()));
        assertEquals(List.of(foreign), new ArrayList<>(c.getDeniedObjects()));
        assertEquals(new ArrayList<>(v.iface.getAssociations()), new ArrayList<>(assocs.get(0)));
    }

    // purge removes the older version's components, associations and files, keeps shared objects and links
    @Test
    public void purgeServiceVersionRemovesOldComponentsAndFilesButKeepsShared() throws Exception {
        Svc v = service("purge");
        String docPath = "/projects/purge/" + key(v.s) + "/doc.txt";
        write(docPath, "doc");
        ExternalLink doc = lcm().createExternalLink(base() + docPath, "doc");
        v.s.addExternalLink(doc);
        // The doc link is shared with S2, so purging the old service must keep it and its file.
        v.s2.addExternalLink(doc);
        save(v.s, v.s2);
        new VersionAdministrator(jaxr).createServiceVersion(v.s, VersionCopyMode.DEEP);
        Service s1 = (Service) newest(v.s);
        RegistryObject x1 = target(s1, v.schema), i1 = target(s1, v.iface);
        // The new interface also uses the original operation, which keeps `v.op` alive through the
        // purge.
        i1.addAssociation(lcm().createAssociation(v.op, assocType("Uses")));
        save(i1);
        // Purges `s1`'s older versions; afterwards `s1` is the only object left in its version
        // chain, as the count check confirms.
        new VersionAdministrator(jaxr).purgeServiceVersion(s1, 1);
        for (RegistryObject gone : List.of(v.s, v.iface, v.schema, v.spec, v.wsdl, v.xsd)) {
            assertNull(qm().getRegistryObject(key(gone)));
        }
        for (RegistryObject kept : List.of(s1, i1, x1, v.op, v.other, v.s2, doc)) {
            assertNotNull(kept.toString(), qm().getRegistryObject(key(kept)));
        }
        assertEquals(1, VersionManagerFactory.getInstance(jaxr).getVersionObjects(s1).size());
        assertFalse(file(v.wsdl.getExternalURI()).exists());
        // The whole folder named by the old schema key is removed, not just the XSD file.
        assertFalse(file(v.xsd.getExternalURI()).getParentFile().exists());
        assertTrue(file(base() + docPath).exists());
        // The new schema's file stays, because its link belongs to a surviving version.
        assertTrue(file(link(x1).getExternalURI()).exists());
    }

    // purging several versions at once also removes what only those versions use
    @Test
    public void purgeOfSeveralVersionsRemovesWhatOnlyTheyUse() throws Exception {
        Svc v = service("purge2");
        new VersionAdministrator(jaxr).createServiceVersion(v.s, VersionCopyMode.DEEP);
        Service s1 = (Service) newest(v.s);
        // A second deep version gives the chain S (1), `s1` (2) and a newest service (3).
        new VersionAdministrator(jaxr).createServiceVersion(s1, VersionCopyMode.DEEP);
        RegistryObject i1 = target(s1, v.iface);
        ExtrinsicObject old = lcm().createExtrinsicObject(null);
        // `old` is used only by the interfaces of the two versions about to be purged.
        v.iface.addAssociation(lcm().createAssociation(old, assocType("Uses")));
        i1.addAssociation(lcm().createAssociation(old, assocType("Uses")));
        save(old, v.iface, i1);
        // Purging from the newest service with 1 removes both older versions, and with them `i1`
        // and `old`, which nothing else uses.
        new VersionAdministrator(jaxr).purgeServiceVersion((Service) newest(v.s), 1);
        assertNull(qm().getRegistryObject(key(i1)));
        assertNull(qm().getRegistryObject(key(old)));
    }
}
