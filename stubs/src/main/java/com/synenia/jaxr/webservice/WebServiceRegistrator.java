/* Part of the stand-in registry server (stubs/): what a web-service object is, read from its data. */
package com.synenia.jaxr.webservice;

import javax.xml.registry.JAXRException;
import javax.xml.registry.infomodel.ExternalLink;
import javax.xml.registry.infomodel.RegistryObject;
import javax.xml.registry.infomodel.Service;

import com.synenia.jaxr.impl.WebSupport;
import com.synenia.jaxr.infomodel.SyneNiaRegistryObject;

public final class WebServiceRegistrator {
	private WebServiceRegistrator() {
	}

	/** Rule: object-type value starts with "Virtual " or classified with the virtual-service concept. */
	public static boolean isVirtualService(Service s) throws JAXRException {
		String type = WebSupport.typeValue(s);
		return (type != null && type.startsWith("Virtual "))
				|| ((SyneNiaRegistryObject) s).isClassifiedWith("uddi:f903f1d2-378b-11dd-8c54-edf116ef8252");
	}

	/** Rule: object-type value "Interface". */
	public static boolean isInterfaceObject(RegistryObject ro) throws JAXRException {
		return "Interface".equals(WebSupport.typeValue(ro));
	}

	/** Rule: object-type value "Operation". */
	public static boolean isOperationObject(RegistryObject ro) throws JAXRException {
		return "Operation".equals(WebSupport.typeValue(ro));
	}

	/** Rule: the link's URI ends with ".wsdl" (any case). */
	public static boolean isWsdlExternalLink(ExternalLink el) throws JAXRException {
		String uri = el.getExternalURI();
		return uri != null && uri.toLowerCase().endsWith(".wsdl");
	}

	/** The service's first own WSDL link, or null. */
	public static ExternalLink getServiceEL(Service s) throws JAXRException {
		for (Object o : s.getExternalLinks()) {
			if (isWsdlExternalLink((ExternalLink) o)) {
				return (ExternalLink) o;
			}
		}
		return null;
	}
}
