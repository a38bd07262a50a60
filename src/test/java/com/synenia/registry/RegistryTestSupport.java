/*
 * Shared base for the registry tests. A class rule makes a temporary folder, openRegistry opens a
 * JAXRAccessor on its "registry" subfolder before a subclass's first test and closeRegistry closes
 * it after the last, so every test in one class shares the static jaxr and the data earlier tests
 * saved. The static helpers all go through that accessor and need openRegistry to have run, since
 * jaxr is null until then. save bulk-saves, concept and objectType look up or create
 * classification concepts, runMain captures standard output and assertFails compares an exception
 * with a catalog message.
 */
package com.synenia.registry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.softwareag.util.messages.I18NString;
import com.synenia.jaxr.JAXRAccessor;
import com.synenia.jaxr.common.JAXRBasics;
import com.synenia.registry.revision.RevisionException;
import com.synenia.registry.versionmanagementservices.VersionException;

import java.util.Arrays;

import javax.xml.registry.BusinessLifeCycleManager;
import javax.xml.registry.BusinessQueryManager;
import javax.xml.registry.JAXRException;
import javax.xml.registry.infomodel.ClassificationScheme;
import javax.xml.registry.infomodel.Concept;
import javax.xml.registry.infomodel.RegistryObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.rules.TemporaryFolder;

/**
 * A new registry directory per test class, opened as the user "admin", with helpers to create
 * and save test data.
 */
public abstract class RegistryTestSupport {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    protected static JAXRAccessor jaxr;

    @BeforeClass
    public static void openRegistry() throws Exception {
        jaxr = new JAXRAccessor(folder.newFolder("registry").getPath(), "admin", "admin");
    }

    @AfterClass
    public static void closeRegistry() throws Exception {
        jaxr.close();
    }

    /**
     * Rebuilds the path openRegistry used without creating the folder again, so tests can read
     * registry files or run command-line programs on the same directory.
     */
    protected static String registryDir() {
        return new java.io.File(folder.getRoot(), "registry").getPath();
    }

    protected static BusinessLifeCycleManager lcm() {
        return jaxr.getLCMgr();
    }

    protected static BusinessQueryManager qm() {
        return jaxr.getQMgr();
    }

    /**
     * Arrays.asList keeps argument order, which tests use to save association targets before the
     * objects that point at them, as in save(c, b, a).
     */
    protected static void save(Object... objects) throws JAXRException {
        JAXRBasics.analyseBulkResponse(lcm().saveObjects(Arrays.asList(objects)));
    }

    /** Runs a command-line program's main and returns what it printed. */
    protected static String runMain(MainProgram program, String... args) throws Exception {
        // The real stream is kept so the finally block restores it even when main throws; the
        // exception then propagates and nothing is returned.
        java.io.PrintStream out = System.out;
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        // Autoflush makes each println reach the buffer; bytes.toString decodes with the platform
        // default charset.
        System.setOut(new java.io.PrintStream(bytes, true));
        try {
            program.main(args);
        } finally {
            System.setOut(out);
        }
        return bytes.toString();
    }

    /**
     * Lets lambdas and method references such as RevisionAdministrator::main be passed even though
     * they throw checked exceptions.
     */
    protected interface MainProgram {
        void main(String[] args) throws Exception;
    }

    /** Runs job, which must fail with the catalog message id, its argument arg (null: any argument). */
    protected static void assertFails(String id, String arg, Job job) throws Exception {
        try {
            job.run();
            // fail throws an AssertionError, which the catch below does not match, so a job that
            // completes fails the test.
            fail("no " + id);
        } catch (VersionException | RevisionException | IllegalArgumentException e) {
            // The catalog text is rendered with "@" as its one argument so the expected message
            // can be built around it: for a text rendered as "A @ B", arg "x" expects exactly "A x
            // B", and a null arg only checks that the message starts with "A ".
            String text = new I18NString(id, new Object[] {"@"}).getMessage();
            if (arg == null)
                assertTrue(e.getMessage(), e.getMessage().startsWith(text.split("@")[0]));
            else
                assertEquals(text.replace("@", arg), e.getMessage());
        }
    }

    protected interface Job {
        void run() throws Exception;
    }

    /** A predefined concept, e.g. concept("AssociationType", "Contains"). */
    protected static Concept concept(String scheme, String value) throws JAXRException {
        // The path is "/" + scheme + "/" + value, e.g. "/AssociationType/Contains"; objectType
        // treats a null result as a type not yet defined.
        return qm().findConceptByPath("/" + scheme + "/" + value);
    }

    /** A user-defined object type (a saved child concept of the ObjectType scheme). */
    protected static Concept objectType(String value) throws JAXRException {
        // The first call in a class creates and saves the concept under the ObjectType scheme;
        // later calls find it by path, because the registry lives for the whole class.
        Concept type = concept("ObjectType", value);
        if (type == null) {
            ClassificationScheme scheme = qm().findClassificationSchemeByName(null, "ObjectType");
            type = lcm().createConcept(scheme, value, value);
            save(type);
        }
        return type;
    }

    /** Classifies ro with the concept (not saved). */
    protected static <T extends RegistryObject> T classify(T ro, Concept concept) throws JAXRException {
        // The classification is added in memory only; the caller still has to save ro.
        ro.addClassification(lcm().createClassification(concept));
        return ro;
    }
}
