/*
 * Tests how versions are navigated and purged through the version manager and the version
 * administrator, on a registry opened by the test support. The helpers build a saved chain of
 * versions, find the Supersedes association that a newer version holds, and turn keys or objects
 * into sets of key ids so that purge results are compared without regard to order. A further
 * helper re-reads an object by its key to tell whether it is still stored. Each test builds its
 * own chain before checking results.
 */
package com.synenia.registry.versionmanagementservices;

import static com.synenia.registry.versionmanagementservices.VersionCreateTest.*;
import static org.junit.Assert.*;

import com.synenia.registry.RegistryTestSupport;

import java.io.File;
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
import javax.xml.registry.infomodel.Key;
import javax.xml.registry.infomodel.Organization;
import javax.xml.registry.infomodel.RegistryObject;

import org.junit.Test;

public class VersionPurgeTest extends RegistryTestSupport {

    /**
     * Builds a chain oldest first by versioning the last element again and again with copy mode
     * NONE, saving what createVersion produced and resolving the new version from it. For count 3
     * this gives [v1, v2, v3]. v1 is added before the loop, so a count of 1 or less still returns
     * [v1].
     */
    static List<RegistryObject> chain(RegistryObject v1, int count) throws Exception {
        save(v1);
        List<RegistryObject> l = new ArrayList<RegistryObject>();
        l.add(v1);
        VersionManager vm = VersionManagerFactory.getInstance(jaxr);
        while (l.size() < count) {
            RegistryObject last = l.get(l.size() - 1);
            l.add(vm.getNewVersionObject(last, saveAll(vm.createVersion(last, VersionCopyMode.NONE))));
        }
        return l;
    }

    /**
     * Gives the first association of newer whose type value is Supersedes, or null when newer has
     * none.
     */
    static Association versionAssoc(RegistryObject newer) throws JAXRException {
        for (Object o : newer.getAssociations())
            if ("Supersedes".equals(((Association) o).getAssociationType().getValue()))
                return (Association) o;
        return null;
    }

    /**
     * Accepts Keys and RegistryObjects mixed in one collection; any other element type fails the
     * cast. The result is a set, so order and duplicates do not matter.
     */
    static Set<String> ids(Collection<?> keysOrObjects) throws JAXRException {
        Set<String> s = new HashSet<String>();
        for (Object o : keysOrObjects)
            s.add(o instanceof Key ? ((Key) o).getId() : ((RegistryObject) o).getKey().getId());
        return s;
    }

    static Set<String> ids(RegistryObject... objects) throws JAXRException {
        return ids(Arrays.asList(objects));
    }

    /**
     * Looks the object up again by its key id, so only a stored copy counts, not the object in
     * memory.
     */
    static boolean stored(RegistryObject ro) throws JAXRException {
        return qm().getRegistryObject(ro.getKey().getId()) != null;
    }

    // getVersionObjects, older/newer with classification filter, max version, version numbers, ignored objects
    @Test
    public void navigate() throws Exception {
        List<RegistryObject> c = chain(entry("Nav"), 3);
        RegistryObject v1 = c.get(0), v2 = c.get(1), v3 = c.get(2);
        ClassificationScheme stage = lcm().createClassificationScheme("Stage", "stage");
        Concept released = lcm().createConcept(stage, "Released", "released");
        Concept draft = lcm().createConcept(stage, "Draft", "draft");
        save(stage, released, draft);
        // v2 is classified Released and v1 Draft, so the filter built below selects only v2.
        classify(v2, released);
        classify(v1, draft);
        save(v1, v2);
        List<Classification> filter = Arrays.asList(lcm().createClassification(released));
        VersionManager vm = VersionManagerFactory.getInstance(jaxr);

        // Expects the object asked about first, then the older versions nearest first, then the
        // newer ones.
        assertEquals(Arrays.asList(v2, v1, v3), vm.getVersionObjects(v2));
        assertEquals(Arrays.asList(v2, v1), vm.getOlderVersionObjects(v3, null));
        assertEquals(Arrays.asList(v2), vm.getOlderVersionObjects(v3, filter));
        // An empty filter list is expected to select as much as no filter: both newer versions.
        assertEquals(Arrays.asList(v2, v3), vm.getNewerVersionObjects(v1, new ArrayList<Classification>()));
        assertEquals(Arrays.asList(v2), vm.getNewerVersionObjects(v1, filter));
        assertEquals(Arrays.asList(), vm.getNewerVersionObjects(v2, filter));
        assertEquals(v3, vm.getMaxVersionObject(v1));
        assertTrue(vm.isMaxVersionObject(v3));
        assertFalse(vm.isMaxVersionObject(v2));

        VersionAdministrator va = new VersionAdministrator(jaxr);
        assertEquals(v2, va.getVersionObject(v3, 2));
        // Version 4 is past the end of a three-version chain, so the lookup gives null.
        assertNull(va.getVersionObject(v1, 4));

        List<RegistryObject> orgs = chain(lcm().createOrganization("Versioned Org"), 2);
        new VersionRegistryObject(jaxr).setUserVersion(orgs.get(1), "org-2");
        save(orgs.get(1));
        assertEquals(1, va.getMajorVersion(orgs.get(0)));
        assertEquals(0, va.getMinorVersion(orgs.get(0)));
        assertEquals("", va.getUserVersion(orgs.get(0)));
        assertEquals(2, va.getMajorVersion(orgs.get(1)));
        assertEquals("org-2", va.getUserVersion(qm().getRegistryObject(orgs.get(1).getKey().getId())));
        assertEquals(orgs.get(1), va.getVersionObject(orgs.get(0), 2));

        // the links related to an ignored link are the files it imports, not its folder's other files
        ExternalLink a = webdavLink("/projects/ign/a.xsd", "<schema><include schemaLocation=\"../inc/b.xsd\"/></schema>");
        ExternalLink b = webdavLink("/projects/inc/b.xsd", "<schema/>"), readme = webdavLink("/projects/ign/readme.txt", "a");
        ExtrinsicObject holder = entry("Ignoring");
        holder.addExternalLink(a);
        holder.addExternalLink(b);
        holder.addExternalLink(readme);
        save(a, b, readme, holder);
        // The result holds the ignored link a itself as well as the file it imports.
        assertEquals(ids(a, b), ids(vm.getAllIgnoredObjects(Arrays.asList(a))));
        assertNull(vm.getAllIgnoredObjects(null));
    }

    // purge(obj), purge(obj, keepCount) with 0, positive, negative counts, force target purge, purge(collection, n)
    @Test
    public void purgeKeys() throws Exception {
        List<RegistryObject> c = chain(entry("Purged"), 4);
        RegistryObject v1 = c.get(0), v2 = c.get(1), v3 = c.get(2), v4 = c.get(3);
        Association a43 = versionAssoc(v4), a32 = versionAssoc(v3), a21 = versionAssoc(v2);
        ExtrinsicObject user = entry("User");
        Association ref = assoc(user, v2, concept("AssociationType", "Contains"));
        save(user);
        List<RegistryObject> d = chain(lcm().createOrganization("Purged Org"), 2);
        VersionManager vm = VersionManagerFactory.getInstance(jaxr);

        Set<String> older = ids(v3, v2, v1, a43, a32, a21);
        vm.setForceTargetPurge(false);
        assertEquals(older, ids(vm.purge(v4)));
        // Keeping 2 keeps v4 and v3. a32 goes too, because the version it points at, v2, is
        // purged.
        assertEquals(ids(v2, v1, a32, a21), ids(vm.purge(v4, 2)));
        Set<String> all = ids(v4, v3, v2, v1, a43, a32, a21);
        assertEquals(all, ids(vm.purge(v4, 0)));
        // A negative count is expected to purge that many of the oldest versions: -1 purges only
        // v1 and the association a21 that points at it.
        assertEquals(ids(v1, a21), ids(vm.purge(v4, -1)));
        // -9 is more than the chain holds, yet v4 stays, the same as a plain purge(v4).
        assertEquals(older, ids(vm.purge(v4, -9)));
        vm.setForceTargetPurge(true);
        older.add(ref.getKey().getId());
        assertEquals(older, ids(vm.purge(v4, 1)));
        // d keeps only d1, so d0 and the Supersedes association from d1 to d0 join the expected
        // set.
        older.addAll(ids(d.get(0), versionAssoc(d.get(1))));
        assertEquals(older, ids(vm.purge(Arrays.asList(v4, d.get(1)), 1)));

        new VersionAdministrator(jaxr).purgeVersions(Arrays.asList(v4, d.get(1)), 1);
        for (RegistryObject ro : Arrays.asList(v3, v2, v1, d.get(0), ref))
            assertFalse(stored(ro));
        assertTrue(stored(v4) && stored(d.get(1)) && stored(user));
        // v4 stays stored but loses a43, because v3, which a43 pointed at, was purged.
        assertNull(versionAssoc(qm().getRegistryObject(v4.getKey().getId())));
        assertTrue(qm().getRegistryObject(user.getKey().getId()).getAssociations().isEmpty());
    }

    // purge removes the WebDAV files of purged links that no other link uses
    @Test
    public void purgeRemovesRepositoryResources() throws Exception {
        ExternalLink own = webdavLink("/projects/purge/own.txt", "own"), shared = webdavLink("/projects/purge/shared.txt", "s");
        // A second link to the same WebDAV file, held by keeper, so that file is still in use
        // after v1's links are purged.
        ExternalLink sharedToo = lcm().createExternalLink(shared.getExternalURI(), "same file");
        ExtrinsicObject v1 = entry("Linked"), keeper = entry("Keeper");
        v1.addExternalLink(own);
        v1.addExternalLink(shared);
        keeper.addExternalLink(sharedToo);
        save(own, shared, sharedToo, keeper);
        save(v1);
        VersionManager vm = VersionManagerFactory.getInstance(jaxr);
        // With SHALLOW the new version gets external links of its own, and their files are
        // gathered below.
        RegistryObject v2 = vm.getNewVersionObject(v1, saveAll(vm.createVersion(v1, VersionCopyMode.SHALLOW)));
        List<File> copies = new ArrayList<File>();
        for (Object o : v2.getExternalLinks())
            copies.add(file((ExternalLink) o));
        assertEquals(2, copies.size());

        new VersionAdministrator(jaxr).purgeVersions(Arrays.asList(v2), 1);
        assertFalse(stored(v1) || stored(own) || stored(shared));
        assertFalse(file(own).exists());
        // shared's file survives because sharedToo still points at it, while own's file, used by
        // no other link, is deleted.
        assertTrue(file(shared).exists());
        for (File f : copies)
            assertTrue(f.exists());
    }
}
