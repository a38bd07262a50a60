import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

import org.osgi.framework.Bundle;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * Starts an OSGi framework (any on the class path, e.g. Apache Felix), installs and starts the
 * bundle jar given as argument, prints its state and stops the framework.
 */
public class StartBundle {
	public static void main(String[] args) throws Exception {
		Map<String, String> config = new HashMap<String, String>();
		config.put("org.osgi.framework.storage", new File("target/felix-cache").getAbsolutePath());
		config.put("org.osgi.framework.storage.clean", "onFirstInit");
		Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
		framework.start();
		Bundle bundle = framework.getBundleContext().installBundle(new File(args[0]).toURI().toString());
		bundle.start();
		System.out.println(bundle.getSymbolicName() + " " + bundle.getVersion() + ": "
				+ (bundle.getState() == Bundle.ACTIVE ? "ACTIVE" : "state " + bundle.getState()));
		framework.stop();
		framework.waitForStop(10000);
	}
}
