/*
 * Checks that the version management bundle runs in an OSGi framework. It builds a jar in memory
 * from the build's MANIFEST.MF and the compiled Activator class, starts whatever framework
 * ServiceLoader finds with storage in a per-test temporary folder, installs the jar from a stream
 * and expects ACTIVE after start and RESOLVED after stop. The framework is stopped in finally so a
 * failed assertion does not leave it running.
 */
package com.synenia.registry.versionmanagementservices;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

public class ActivatorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void bundleStartsInAnOsgiFramework() throws Exception {
        // the bundle as the jar packs it: the shipped manifest and the activator class
        File classes = new File(Activator.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // Turns the class name into its jar entry path, e.g. a.b.Activator becomes
        // a/b/Activator.class.
        String activator = Activator.class.getName().replace('.', '/') + ".class";
        ByteArrayOutputStream jar = new ByteArrayOutputStream();
        // Closing the JarOutputStream at the end of the try block writes the archive's central
        // directory, so jar.toByteArray is read only after it is complete.
        try (FileInputStream manifest = new FileInputStream(new File(classes, "META-INF/MANIFEST.MF"));
                JarOutputStream out = new JarOutputStream(jar, new Manifest(manifest))) {
            out.putNextEntry(new JarEntry(activator));
            out.write(Files.readAllBytes(new File(classes, activator).toPath()));
        }

        Map<String, String> config = new HashMap<String, String>();
        config.put("org.osgi.framework.storage", folder.getRoot().getPath());
        // next() throws NoSuchElementException when no framework implementation is on the test
        // class path.
        Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
        framework.start();
        try {
            // "vms" is only the bundle location string; the content comes from the in-memory jar.
            Bundle bundle = framework.getBundleContext().installBundle("vms", new ByteArrayInputStream(jar.toByteArray()));
            bundle.start();
            assertEquals(Bundle.ACTIVE, bundle.getState());
            bundle.stop();
            assertEquals(Bundle.RESOLVED, bundle.getState());
        } finally {
            framework.stop();
            // Waits up to 10 seconds for the framework to finish stopping.
            framework.waitForStop(10000);
        }
    }
}
