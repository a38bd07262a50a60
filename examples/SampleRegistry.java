/*
 * Builds a service description in memory through the JAXR life-cycle manager, writes a one-element
 * WSDL file into the registry's WebDAV area and links it, saves the objects in one bulk call, then
 * creates a service version and prints the ids. The service's key is read before the save, so ids
 * exist as soon as the objects are created. The accessor is closed in the finally block even when
 * a step throws.
 */
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;

import javax.xml.registry.BusinessLifeCycleManager;
import javax.xml.registry.infomodel.Concept;
import javax.xml.registry.infomodel.ExternalLink;
import javax.xml.registry.infomodel.Organization;
import javax.xml.registry.infomodel.Service;
import javax.xml.registry.infomodel.ServiceBinding;
import javax.xml.registry.infomodel.SpecificationLink;

import com.synenia.jaxr.JAXRAccessor;
import com.synenia.jaxr.common.JAXRBasics;
import com.synenia.jaxr.impl.ConnectionImpl;
import com.synenia.registry.versionmanagementservices.VersionAdministrator;

/**
 * Does the host's part: opens a registry directory, registers an organization with a web service
 * (binding, specification concept, WSDL link whose WebDAV file it writes), versions the service
 * and prints the object ids. Argument: the registry directory.
 */
public class SampleRegistry {
	public static void main(String[] args) throws Exception {
		// args[0] is the registry directory and the credentials are fixed; with no argument the
		// array access throws before anything is opened.
		JAXRAccessor jaxr = new JAXRAccessor(args[0], "admin", "admin");
		try {
			BusinessLifeCycleManager lcm = jaxr.getLCMgr();
			Organization org = lcm.createOrganization("Sample Organization");
			Service service = lcm.createService("Weather Service");
			service.setProvidingOrganization(org);
			ServiceBinding binding = lcm.createServiceBinding();
			binding.setAccessURI("http://localhost:8080/weather");
			service.addServiceBinding(binding);
			Concept portType = lcm.createConcept(null, "WeatherPortType", "WeatherPortType");
			SpecificationLink specLink = lcm.createSpecificationLink();
			specLink.setSpecificationObject(portType);
			binding.addSpecificationLink(specLink);

			// The cast to ConnectionImpl is what exposes the store's WebDAV base, a file: URI. The
			// next lines strip that scheme to get a local path, e.g. base "file:/reg/dav" gives
			// the file /reg/dav/projects/sample/<id>/weather.wsdl.
			String webdav = ((ConnectionImpl) jaxr.getConnection()).getStore().getWebdavBase();
			String wsdlPath = "/projects/sample/" + service.getKey().getId() + "/weather.wsdl";
			File wsdl = new File(webdav.substring("file:".length()) + wsdlPath);
			// mkdirs creates the per-service folder; without it writeString fails because the
			// parent directory does not exist.
			wsdl.getParentFile().mkdirs();
			Files.writeString(wsdl.toPath(), "<definitions xmlns=\"http://schemas.xmlsoap.org/wsdl/\" name=\"Weather\"/>\n");
			// The link keeps the full file: URI rather than the stripped path, so it names the
			// same file inside the WebDAV base.
			ExternalLink link = lcm.createExternalLink(webdav + wsdlPath, "WSDL of the weather service");
			service.addExternalLink(link);

			Collection<Object> objects = new ArrayList<Object>();
			objects.add(org);
			objects.add(portType);
			objects.add(service);
			// Only the organization, concept and service are listed; the binding, specification
			// link and external link are attached to the service in memory rather than listed.
			JAXRBasics.analyseBulkResponse(lcm.saveObjects(objects));

			// Versioning comes after the save, so the service is already stored when
			// createServiceVersion runs.
			new VersionAdministrator(jaxr).createServiceVersion(service);
			System.out.println("organization: " + org.getKey().getId());
			System.out.println("service:      " + service.getKey().getId());
			System.out.println("concept:      " + portType.getKey().getId());
			System.out.println("wsdl link:    " + link.getKey().getId());
		} finally {
			jaxr.close();
		}
	}
}
