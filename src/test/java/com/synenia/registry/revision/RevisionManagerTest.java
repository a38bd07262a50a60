/*
 * Exercises the revision manager on a registry whose revisions are enabled once for the class in
 * enableRevisions. service creates a service with description d0 and re-saves it once per extra
 * description, so service("d1", "d2") yields three stored states with minor versions 0, 1 and 2.
 * states renders each object as "minor:description" in the collection's order, and sorted sorts
 * those strings so results compare regardless of retrieval order; findObjects results go through
 * states when a sort qualifier fixes their order.
 */
package com.synenia.registry.revision;

import static org.junit.Assert.*;

import com.synenia.registry.RegistryTestSupport;
import com.synenia.registry.revision.admin.RevisionAdministrator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.xml.registry.infomodel.Concept;
import javax.xml.registry.infomodel.Organization;
import javax.xml.registry.infomodel.RegistryObject;
import javax.xml.registry.infomodel.Service;

import org.junit.BeforeClass;
import org.junit.Test;

public class RevisionManagerTest extends RegistryTestSupport {

    /**
     * Qualified type name in {namespace}local form, for the calls that take a type instead of an
     * object.
     */
    static final String SERVICE = "{http://namespaces.SyneNia.com/Schema/jaxr}Service";
    static RevisionManager rm;

    @BeforeClass
    public static void enableRevisions() throws Exception {
        new RevisionAdministrator(jaxr).enable();
        rm = RevisionManagerFactory.getInstance(jaxr);
    }

    static Service service(String... descriptions) throws Exception {
        Service s = lcm().createService("svc");
        s.setDescription(lcm().createInternationalString("d0"));
        save(s);
        for (String d : descriptions) {
            s.setDescription(lcm().createInternationalString(d));
            save(s);
        }
        return s;
    }

    static List<String> states(Collection<RegistryObject> objects) throws Exception {
        List<String> l = new ArrayList<String>();
        for (RegistryObject o : objects)
            l.add(rm.getMinorVersion(o) + ":" + o.getDescription().getValue());
        return l;
    }

    static List<String> sorted(Collection<RegistryObject> objects) throws Exception {
        List<String> l = states(objects);
        l.sort(null);
        return l;
    }

    // each save keeps the earlier state as a revision; reads, order, minor versions
    @Test
    public void savesKeepEarlierStatesAsRevisions() throws Exception {
        Service s = service("d1", "d2");
        assertEquals(2, rm.getMinorVersion(s));
        assertEquals(Arrays.asList("0:d0", "1:d1", "2:d2"), sorted(rm.getObjects(s)));
        assertEquals(Arrays.asList("0:d0", "1:d1", "2:d2"), sorted(rm.getObjects(SERVICE, s.getKey().getId())));
        assertEquals(Arrays.asList("0:d0", "1:d1", "2:d2"),
                states(rm.findObjects(Arrays.asList(RevisionFindQualifiers.VERSION_ASCENDING), s)));
        assertEquals(Arrays.asList("2:d2", "1:d1", "0:d0"),
                states(rm.findObjects(Arrays.asList(RevisionFindQualifiers.VERSION_DESCENDING), s)));
        // runMain captures what printRevisions writes to System.out; the lambda ignores its
        // arguments.
        String out = runMain(a -> ((RevisionManagerImpl) rm).printRevisions(s));
        assertTrue(out, out.contains("revisions: 3") && out.contains("  Revision: 1, Label []"));
        // A second service with the same name but no classification; the query below passes s's
        // classifications, so only s's states are expected.
        service("u1"); // unclassified: its revisions are filtered out
        classify(s, concept("AssociationType", "Contains"));
        // Classifying and saving again is one more save: a fourth state, minor 3, with the
        // unchanged description, hence "3:d2".
        save(s);
        assertEquals(Arrays.asList("0:d0", "1:d1", "2:d2", "3:d2"),
                sorted(rm.findObjects(null, SERVICE, null, s.getClassifications())));

        Organization org = lcm().createOrganization("org");
        save(org);
        org.setName(lcm().createInternationalString("org2"));
        save(org);
        // Two saves of the organization give minor version 1 and two states, the same counting as
        // for services.
        assertEquals(1, rm.getMinorVersion(org));
        assertEquals(2, rm.getObjects(org).size());
    }

    // labels the current state of each object, once per label; reads and deletes labels
    @Test
    public void checkpointsLabelCurrentStates() throws Exception {
        Service s = service("d1");
        Organization org = lcm().createOrganization("org");
        save(org);
        // Quotes, an ampersand and a dollar sign check that such characters are stored and read
        // back unchanged.
        String label = "cp \"1\" & $2";
        // s is listed twice, yet the label ends up on two states in all, as the count of 2 below
        // shows.
        rm.setCheckpointLabel(Arrays.asList(s, org, s), label);
        assertEquals(label, rm.getCheckpointLabel(s));
        // Labelling adds no state: s still has only d0 and d1.
        assertEquals(Arrays.asList("0:d0", "1:d1"), sorted(rm.getObjects(s)));
        assertEquals(1, rm.getObjects(org).size());
        // Putting an existing label on another object fails with INMVSE0020 with the label as
        // argument.
        assertFails("INMVSE0020", label, () -> rm.setCheckpointLabel(Arrays.asList(org), label));

        s.setDescription(lcm().createInternationalString("d2"));
        save(s);
        // After a new save the current state has no label (empty string); the label stays on
        // revision 1, which is what getCheckpointObjects returns.
        assertEquals("", rm.getCheckpointLabel(s));
        assertEquals(Arrays.asList("1:d1"), states(rm.getCheckpointObjects(Arrays.asList(s), label)));
        assertEquals(2, rm.getCheckpointObjects(label).size());
        assertTrue(rm.getCheckpointLabels().contains(label));
        List<String> qualifiers = Arrays.asList(RevisionFindQualifiers.CHECKPOINTS_ONLY);
        assertEquals(Arrays.asList("1:d1"), states(rm.findObjects(qualifiers, s)));
        assertEquals(Arrays.asList("1:d1"), states(rm.findObjects(qualifiers, SERVICE, null, null)));
        assertEquals(Arrays.asList("1:d1"), states(rm.findObjects(null, SERVICE, Arrays.asList(label), null)));

        // The return value counts the labelled states removed: s's revision 1 and the
        // organization.
        assertEquals(2, rm.deleteCheckpointLabels(label));
        assertFalse(rm.getCheckpointLabels().contains(label));
        assertEquals(0, rm.getCheckpointObjects(label).size());
    }

    // a revision's state becomes current again, the replaced state kept
    @Test
    public void restoreMakesRevisionCurrent() throws Exception {
        Service s = service("d1");
        List<RegistryObject> first = new ArrayList<RegistryObject>();
        // Picks the state with minor version 0, the d0 state, to restore.
        for (RegistryObject o : rm.getObjects(s))
            if (rm.getMinorVersion(o) == 0)
                first.add(o);
        rm.restoreObjects(first);
        RegistryObject current = qm().getRegistryObject(s.getKey().getId());
        assertEquals("d0", current.getDescription().getValue());
        // The restore counts as a save: the current object gets minor version 2 with d0's content,
        // and the d1 state stays as revision 1.
        assertEquals(2, rm.getMinorVersion(current));
        assertEquals(Arrays.asList("0:d0", "1:d1", "2:d0"), sorted(rm.getObjects(s)));
    }

    // revisions beyond the keep newest are deleted, by object and by type
    @Test
    public void purgeKeepsNewestStates() throws Exception {
        // Keeping 0 states is rejected with INMVSE0028; the empty arg means the catalog text with
        // its "@" removed.
        assertFails("INMVSE0028", "", () -> rm.purge(service(), 0));
        Service s = service("d1", "d2");
        // Keeping 2 of three states removes one, the oldest, d0.
        assertEquals(1, rm.purge(s, 2));
        assertEquals(Arrays.asList("1:d1", "2:d2"), sorted(rm.getObjects(s)));

        Concept c = lcm().createConcept(null, "c0", "c0");
        // The loop saves c under the names c0, c1 and c2 and the save after it stores c3, four
        // states with minor versions 0 to 3.
        for (String n : new String[] {"c1", "c2", "c3"}) {
            save(c);
            c.setName(lcm().createInternationalString(n));
        }
        save(c);
        // Purging by the Concept type with keep 1 cuts c to its newest state, minor 3, as the next
        // two checks show.
        assertEquals(3, rm.purge(Arrays.asList("{http://namespaces.SyneNia.com/Schema/jaxr}Concept"), 1));
        assertEquals(3, rm.getMinorVersion(rm.getObjects(c).iterator().next()));
        assertEquals(1, rm.getObjects(c).size());
        Service t = service("d1", "d2", "d3", "d4", "d5");
        // A null type list purges across all types; t has six states, d0 to d5, so keeping four
        // removes d0 and d1.
        assertEquals(2, rm.purge((Collection<String>) null, 4));
        assertEquals(Arrays.asList("2:d2", "3:d3", "4:d4", "5:d5"), sorted(rm.getObjects(t)));
    }
}
