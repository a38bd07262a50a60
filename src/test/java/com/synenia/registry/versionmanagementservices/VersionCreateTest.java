/*
 * Tests `VersionManager` and `VersionAdministrator` on single registry objects. It covers version
 * numbers, user versions and submitting organizations; the copy modes for associations and
 * external links; packages and classification schemes; refusal codes; listeners; external link
 * versioning with WebDAV files; and plain copies. Most calls return unsaved objects that `saveAll`
 * stores before `getNewVersionObject` picks the version out of them. Helpers read version chains
 * by following "Supersedes" associations from a version to its predecessor.
 */
package com.synenia.registry.versionmanagementservices;

import static org.junit.Assert.*;

import com.synenia.jaxr.SyneNiaQueryManager;
import com.synenia.jaxr.common.JAXRBasics;
import com.synenia.jaxr.common.VersioningContext;
import com.synenia.jaxr.impl.ConnectionImpl;
import com.synenia.registry.RegistryTestSupport;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.registry.JAXRException;
import javax.xml.registry.infomodel.Association;
import javax.xml.registry.infomodel.Classification;
import javax.xml.registry.infomodel.ClassificationScheme;
import javax.xml.registry.infomodel.Concept;
import javax.xml.registry.infomodel.ExternalLink;
import javax.xml.registry.infomodel.ExtrinsicObject;
import javax.xml.registry.infomodel.Organization;
import javax.xml.registry.infomodel.RegistryEntry;
import javax.xml.registry.infomodel.RegistryObject;
import javax.xml.registry.infomodel.RegistryPackage;

import org.junit.Test;

public class VersionCreateTest extends RegistryTestSupport {

    static ExtrinsicObject entry(String name) throws JAXRException {
        ExtrinsicObject eo = lcm().createExtrinsicObject(null);
        eo.setName(lcm().createInternationalString(name));
        return eo;
    }

    /**
     * The association is created toward `target` and added to `source`, so `source` owns it and
     * saves it.
     */
    static Association assoc(RegistryObject source, RegistryObject target, Concept type) throws JAXRException {
        Association a = lcm().createAssociation(target, type);
        source.addAssociation(a);
        return a;
    }

    /**
     * Creates a new concept on every call; with a null `copyMode` it carries no versioning
     * classification.
     */
    static Concept assocType(String value, String copyMode) throws JAXRException {
        Concept t = lcm().createConcept(qm().findClassificationSchemeByName(null, "AssociationType"), value, value);
        if (copyMode != null)
            classify(t, concept("SyneNiaVersioning", copyMode));
        save(t);
        return t;
    }

    /**
     * Raises any failure reported in the bulk response, then returns the same collection so it can
     * go straight to `getNewVersionObject`.
     */
    static Collection<RegistryObject> saveAll(Collection c) throws JAXRException {
        JAXRBasics.analyseBulkResponse(lcm().saveObjects(c));
        return c;
    }

    /**
     * Lists the object's non-version associations as sorted "Type->TargetName" strings, for
     * example "DeepRef->T1", so order-independent checks can compare plain lists.
     */
    static List<String> links(RegistryObject ro) throws JAXRException {
        List<String> l = new ArrayList<String>();
        for (Object o : ro.getAssociations()) {
            Association a = (Association) o;
            if (!"Supersedes".equals(a.getAssociationType().getValue()))
                l.add(a.getAssociationType().getValue() + "->" + a.getTargetObject().getName().getValue());
        }
        java.util.Collections.sort(l);
        return l;
    }

    /**
     * Returns the object this one supersedes, or null when it is no version of anything.
     */
    static RegistryObject older(RegistryObject ro) throws JAXRException {
        return target(ro, "Supersedes");
    }

    /**
     * Returns the target of the first association whose type value matches, or null.
     */
    static RegistryObject target(RegistryObject ro, String type) throws JAXRException {
        for (Object o : ro.getAssociations()) {
            Association a = (Association) o;
            if (type.equals(a.getAssociationType().getValue()))
                return a.getTargetObject();
        }
        return null;
    }

    /**
     * Writes the file under the WebDAV base, creating its folders, and returns an unsaved link
     * whose name is the relative path.
     */
    static ExternalLink webdavLink(String path, String content) throws Exception {
        String base = ((ConnectionImpl) jaxr.getConnection()).getStore().getWebdavBase();
        File f = new File(base.substring("file:".length()) + path);
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), content);
        return lcm().createExternalLink(base + path, path);
    }

    static File file(ExternalLink l) throws JAXRException {
        return new File(l.getExternalURI().substring("file:".length()));
    }

    // createVersion / createVersions / createShallowVersions: numbers, user version, organization, version association
    @Test
    public void createVersionOfEntryAndObject() throws Exception {
        Organization org = lcm().createOrganization("Other Org");
        ExtrinsicObject doc = entry("Doc");
        // Starting at 2.3, the new version is expected to be 3.0: the major number goes up by one
        // and the minor number is reset.
        doc.setMajorVersion(2);
        doc.setMinorVersion(3);
        Organization plain = lcm().createOrganization("Plain");
        save(org, doc, plain);

        VersionManager vm = VersionManagerFactory.getInstance(jaxr);
        // The user version and organization set on the manager are applied to the next version it
        // creates.
        vm.setUserVersion("2.0-beta");
        vm.setOrganization(org);
        Collection<RegistryObject> result = saveAll(vm.createVersion(doc));
        RegistryEntry v3 = (RegistryEntry) vm.getNewVersionObject(doc, result);
        assertNotEquals(doc, v3);
        assertEquals(3, v3.getMajorVersion());
        assertEquals(0, v3.getMinorVersion());
        assertEquals("2.0-beta", v3.getUserVersion());
        assertEquals(org, v3.getSubmittingOrganization());
        assertEquals(doc, older(v3));
        // The original is read again from the registry, and its chain's maximum is the new
        // version.
        assertEquals(v3, vm.getMaxVersionObject(qm().getRegistryObject(doc.getKey().getId())));

        VersioningContext vc = new VersioningContext("u-1", org);
        // A versioning context supplies user version "u-1" and organization `org` to both objects,
        // with copy mode NONE.
        new VersionAdministrator(jaxr).createVersions(Arrays.asList(v3, plain), VersionCopyMode.NONE, vc, true);
        RegistryEntry v4 = (RegistryEntry) vm.getMaxVersionObject(v3);
        assertEquals(4, v4.getMajorVersion());
        assertEquals("u-1", v4.getUserVersion());
        // a version of a version returns its new version association, not the copied one
        int supersedes = 0;
        for (Object o : vm.createVersion(v4))
            if (o instanceof Association && "Supersedes".equals(((Association) o).getAssociationType().getValue()))
                supersedes++;
        assertEquals(1, supersedes);
        // The organization was versioned in the same call; it keeps its name and takes the
        // context's organization as submitter.
        Organization plain2 = (Organization) vm.getMaxVersionObject(plain);
        assertEquals(plain, older(plain2));
        assertEquals("Plain", plain2.getName().getValue());
        assertEquals(org, plain2.getSubmittingOrganization());
        VersionRegistryObject vro = new VersionRegistryObject(jaxr);

        // A shallow version with no context: the third version's submitter is the organization
        // named "admin", not the earlier `org`.
        new VersionAdministrator(jaxr).createShallowVersions(Arrays.asList(plain2), "s");
        Organization plain3 = (Organization) vm.getMaxVersionObject(plain);
        assertEquals(plain2, older(plain3));
        assertEquals(3, vro.getMajorVersion(plain3));
        assertEquals("admin", plain3.getSubmittingOrganization().getName().getValue());
        // The first organization version still exists after the later versions were made.
        assertNotNull(qm().getRegistryObject(plain.getKey().getId()));
        // versions of versions leave no classification of a dropped version association behind
        for (Object o : ((SyneNiaQueryManager) qm()).findObjects(null, "Classification", null, null, null, null, null).getCollection())
            assertNotNull(qm().getRegistryObject(((Classification) o).getClassifiedObject().getKey().getId()));
    }

    // copy modes NONE, REMOVE, SHALLOW, DEEP (copy rules, overwriteCopyRule) of an entry's associations and links
    @Test
    public void copyModes() throws Exception {
        // Types under test: DeepRef is SourceDeepCopy, PlainRef has no mode, Contains is the
        // built-in type, BackRef is TargetShallowCopy and OwnerRef is TargetDeepCopy.
        Concept deep = assocType("DeepRef", "SourceDeepCopy");
        Concept plain = assocType("PlainRef", null);
        Concept contains = concept("AssociationType", "Contains");
        Concept back = assocType("BackRef", "TargetShallowCopy"), owner = assocType("OwnerRef", "TargetDeepCopy");
        // The null entry stands for DEEP with the PlainRef copy rule overwritten so that plain
        // references are copied deeply too.
        for (VersionCopyMode mode : new VersionCopyMode[] {VersionCopyMode.NONE, VersionCopyMode.REMOVE,
                VersionCopyMode.SHALLOW, VersionCopyMode.DEEP, null}) {
            // New objects are created on every pass, so no mode sees versions made by an earlier
            // one.
            ExtrinsicObject src = entry("Src"), t1 = entry("T1"), t2 = entry("T2"), t3 = entry("T3"), t4 = entry("T4"), t5 = entry("T5");
            ExternalLink link = lcm().createExternalLink("http://example.org/doc", "doc");
            src.addExternalLink(link);
            assoc(src, t1, deep);
            assoc(src, t2, plain);
            assoc(src, t3, contains);
            assoc(t4, src, back);
            assoc(t5, src, owner);
            // The targets are saved ahead of `src`, and `t4` and `t5`, which point at `src`, last.
            save(t1, t2, t3, src, t4, t5);
            VersionManager vm = VersionManagerFactory.getInstance(jaxr);
            if (mode == null)
                vm.overwriteCopyRule(new CopyRule(plain.getKey().getId(), VersionCopyMode.DEEP, VersionCopyMode.NONE));
            RegistryObject copy = vm.getNewVersionObject(src, saveAll(vm.createVersion(src, mode == null ? VersionCopyMode.DEEP : mode)));
            // The copy is read back from the registry so its associations and links are the stored
            // ones.
            copy = qm().getRegistryObject(copy.getKey().getId());
            assertEquals(src, older(copy));
            Collection<ExternalLink> elinks = copy.getExternalLinks();
            List<String> refs = links(copy);
            Set<RegistryObject> backTargets = new HashSet<RegistryObject>();
            // Collects everything `t4` points at after versioning; in deep modes the BackRef
            // source also points at the copy.
            for (Object o : qm().getRegistryObject(t4.getKey().getId()).getAssociations())
                backTargets.add(((Association) o).getTargetObject());
            boolean deepMode = mode == VersionCopyMode.DEEP || mode == null;
            assertEquals(new HashSet<>(deepMode ? Arrays.asList(src, copy) : Arrays.asList(src)), backTargets);
            // In deep modes the OwnerRef source `t5` is itself versioned, and its new version
            // points at the copy; otherwise `t5` is unchanged and still points at `src`.
            RegistryObject t5new = vm.getMaxVersionObject(t5);
            assertEquals(deepMode, !t5.equals(t5new));
            assertEquals(deepMode ? copy : src, target(t5new, "OwnerRef"));
            // NONE keeps the same link object and copies no associations; REMOVE drops both.
            if (mode == VersionCopyMode.NONE) {
                assertEquals(Arrays.asList(link), new ArrayList<>(elinks));
                assertTrue(refs.isEmpty());
            } else if (mode == VersionCopyMode.REMOVE) {
                assertTrue(elinks.isEmpty());
                assertTrue(refs.isEmpty());
            } else {
                // The other modes version the link: a new object that supersedes the old one and
                // keeps its URI.
                ExternalLink newLink = elinks.iterator().next();
                assertEquals(1, elinks.size());
                assertNotEquals(link, newLink);
                assertEquals(link, older(newLink));
                assertEquals(link.getExternalURI(), newLink.getExternalURI());
                // Only SHALLOW keeps the Contains association; the deep modes drop it.
                if (mode == VersionCopyMode.SHALLOW)
                    assertEquals(Arrays.asList("Contains->T3", "DeepRef->T1", "PlainRef->T2"), refs);
                else
                    assertEquals(Arrays.asList("DeepRef->T1", "PlainRef->T2"), refs);
                for (Object o : copy.getAssociations()) {
                    Association a = (Association) o;
                    RegistryObject target = a.getTargetObject();
                    // `&&` binds tighter than `||`, so a target counts as copied when either a
                    // non-shallow mode meets a DeepRef, or the overwritten rule applies to a
                    // PlainRef.
                    boolean copied = mode != VersionCopyMode.SHALLOW && a.getAssociationType().equals(deep) || mode == null && a.getAssociationType().equals(plain);
                    if (copied) {
                        assertEquals(2, ((RegistryEntry) target).getMajorVersion());
                        assertNotNull(older(target));
                    } else
                        assertTrue(target.equals(src) || target.equals(t1) || target.equals(t2) || target.equals(t3));
                }
            }
        }
    }

    // a package is copied with its members, a classification scheme with its concept tree; refusals
    @Test
    public void packagesSchemesAndRefusals() throws Exception {
        RegistryPackage pkg = lcm().createRegistryPackage("Pkg");
        ExtrinsicObject member = entry("Member");
        pkg.addRegistryObject(member);
        ClassificationScheme scheme = lcm().createClassificationScheme("Colors", "colors");
        Concept red = lcm().createConcept(scheme, "Red", "red");
        Concept dark = lcm().createConcept(red, "DarkRed", "darkred");
        save(member, pkg, scheme, red, dark);
        VersionManager vm = VersionManagerFactory.getInstance(jaxr);
        // A package cannot be versioned with copy mode NONE; the call is refused with INMVSE0015.
        assertFails("INMVSE0015", null, () -> vm.createVersion(pkg, VersionCopyMode.NONE));

        // A deep package version holds one new member version, while the original package keeps
        // the original member.
        RegistryPackage pkg2 = (RegistryPackage) vm.getNewVersionObject(pkg, saveAll(vm.createVersion(pkg, VersionCopyMode.DEEP)));
        RegistryEntry member2 = (RegistryEntry) pkg2.getRegistryObjects().iterator().next();
        assertEquals(1, pkg2.getRegistryObjects().size());
        assertEquals(member, older(member2));
        assertEquals(2, member2.getMajorVersion());
        assertEquals(Arrays.asList(member), new ArrayList<>(pkg.getRegistryObjects()));

        // A deep scheme version copies the concept tree two levels down, and each new concept
        // supersedes its original.
        ClassificationScheme scheme2 = (ClassificationScheme) vm.getNewVersionObject(scheme, saveAll(vm.createVersion(scheme, VersionCopyMode.DEEP)));
        scheme2 = (ClassificationScheme) qm().getRegistryObject(scheme2.getKey().getId());
        Concept red2 = (Concept) scheme2.getChildrenConcepts().iterator().next();
        assertEquals("red", red2.getValue());
        assertEquals(red, older(red2));
        Concept dark2 = (Concept) red2.getChildrenConcepts().iterator().next();
        assertEquals("darkred", dark2.getValue());
        assertEquals(dark, older(dark2));
        assertEquals(Arrays.asList(red), new ArrayList<>(scheme.getChildrenConcepts()));

        // `member` already has a newer version, `member2`, from the package copy, and this call is
        // refused.
        assertFails("INMVSE0008", null, () -> vm.createVersion(member, VersionCopyMode.NONE));
        ExtrinsicObject free = entry("Free");
        save(free);
        VersionAdministrator va = new VersionAdministrator(jaxr);
        // A null entry in the batch is refused with INMVSE0006. The checks after it show that
        // `free` got no new version and is still alone in its chain.
        assertFails("INMVSE0006", "NULL", () -> va.createVersions(Arrays.asList(free, null), VersionCopyMode.NONE));
        assertNull(vm.getNewVersionObject(free, new ArrayList<RegistryObject>(vm.getVersionObjects(free))));
        assertEquals(1, vm.getVersionObjects(free).size());

        Concept type = objectType("NotVersionableAsset");
        // The object type is classified with a concept fetched by a fixed key, which makes objects
        // of this type refused with INMVSE0034, naming the type.
        classify(type, (Concept) qm().getRegistryObject("uddi:0890ce6f-eab5-11dc-97f4-a62991caebeb"));
        save(type);
        ExtrinsicObject asset = classify(entry("Asset"), type);
        save(asset);
        assertFails("INMVSE0034", "NotVersionableAsset", () -> vm.createVersion(asset));
    }

    // listeners: a refusing listener stops the version; VersionObjectListenerImpl sets user version and description
    @Test
    public void listeners() throws Exception {
        ExtrinsicObject doc = entry("Listened");
        Organization org = lcm().createOrganization("Linked Org");
        org.addExternalLink(lcm().createExternalLink("http://example.org/org", "org"));
        save(doc, org);
        VersionManager vm = VersionManagerFactory.getInstance(jaxr);
        // A listener that denies every object makes `createVersion` fail with INMVSE0009; it is
        // removed before the next step.
        VersionObjectListener refusing = new VersionObjectListenerImpl(jaxr, null, null) {
            public boolean grantVersionedObject(RegistryObject ro) {
                return false;
            }
        };
        vm.addVersionObjectListener(refusing);
        assertFails("INMVSE0009", null, () -> vm.createVersion(doc));
        vm.removeVersionObjectListener(refusing);

        // Registered with description "second" and user version "1.1", this listener stays in
        // place for both the entry and the organization below.
        vm.addVersionObjectListener(new VersionObjectListenerImpl(jaxr, lcm().createInternationalString("second"), "1.1"));
        RegistryEntry doc2 = (RegistryEntry) vm.getNewVersionObject(doc, saveAll(vm.createVersion(doc)));
        assertEquals("1.1", doc2.getUserVersion());
        assertEquals("second", doc2.getDescription().getValue());
        RegistryObject org2 = vm.getNewVersionObject(org, saveAll(vm.createVersion(org, VersionCopyMode.SHALLOW)));
        assertEquals("1.1", new VersionRegistryObject(jaxr).getUserVersion(org2));
        assertEquals("second", org2.getDescription().getValue());
    }

    // createVersion(ExternalLink): SHALLOW adds the version association, DEEP copies the WebDAV file, REMOVE detaches
    @Test
    public void versionExternalLink() throws Exception {
        ExternalLink link = webdavLink("/projects/t3/a.txt", "content a");
        ExternalLink other = lcm().createExternalLink("http://example.org/x", "x");
        ExtrinsicObject holder = entry("Holder");
        holder.addExternalLink(link);
        holder.addExternalLink(other);
        save(link, other, holder);
        VersionManager vm = VersionManagerFactory.getInstance(jaxr);

        // A shallow link version keeps the URI and gets major version 2.
        ExternalLink link2 = (ExternalLink) vm.getNewVersionObject(link, saveAll(vm.createVersion(link, VersionCopyMode.SHALLOW)));
        assertEquals(link.getExternalURI(), link2.getExternalURI());
        assertEquals(2, new VersionRegistryObject(jaxr).getMajorVersion(link2));

        // A deep version of `link2` copies the file into a folder named by the new link's key,
        // between the original folder and the file name. The original file stays in place.
        ExternalLink link3 = (ExternalLink) vm.getNewVersionObject(link2, saveAll(vm.createVersion(link2, VersionCopyMode.DEEP)));
        String base = ((ConnectionImpl) jaxr.getConnection()).getStore().getWebdavBase();
        assertEquals(base + "/projects/t3/" + link3.getKey().getId() + "/a.txt", link3.getExternalURI());
        assertEquals("content a", Files.readString(file(link3).toPath()));
        assertTrue(file(link).exists());
        // `link` already has the newer version `link2`, so it cannot be versioned again.
        assertFails("INMVSE0008", null, () -> vm.createVersion(link, VersionCopyMode.SHALLOW));

        // REMOVE on a link returns the modified holder, which keeps only the WebDAV link; the
        // removed link still exists in the registry.
        Collection<RegistryObject> result = saveAll(vm.createVersion(other, VersionCopyMode.REMOVE));
        assertTrue(result.contains(holder));
        assertEquals(Arrays.asList(link), new ArrayList<>(qm().getRegistryObject(holder.getKey().getId()).getExternalLinks()));
        assertTrue(qm().getRegistryObject(other.getKey().getId()) != null);
    }

    // copy: version 1.0, no version association, listeners get objectCopied
    @Test
    public void copy() throws Exception {
        ExtrinsicObject doc = entry("Original");
        // The original is at major 5 with user version "five", so the checks below show that a
        // copy starts over at 1.0.
        doc.setMajorVersion(5);
        doc.setUserVersion("five");
        save(doc);
        final List<RegistryObject> copied = new ArrayList<RegistryObject>();
        VersionManager vm = VersionManagerFactory.getInstance(jaxr);
        vm.addVersionObjectListener(new VersionObjectListenerImpl(jaxr, null, null) {
            public void objectCopied(RegistryObject ro) {
                copied.add(ro);
            }
        });
        // A copy is no version: `getNewVersionObject` finds nothing and the copy has no Supersedes
        // association. The listener's `objectCopied` is told exactly once, and the original
        // remains the maximum of its own chain.
        Collection<RegistryObject> result = saveAll(vm.copy(doc));
        assertNull(vm.getNewVersionObject(doc, result));
        RegistryEntry copy = (RegistryEntry) copied.get(0);
        assertEquals(1, copied.size());
        assertTrue(result.contains(copy));
        assertEquals(1, copy.getMajorVersion());
        assertEquals(0, copy.getMinorVersion());
        assertEquals("Original", copy.getName().getValue());
        assertNull(older(copy));
        assertEquals(doc, vm.getMaxVersionObject(doc));
    }
}
