/* Part of the stand-in registry server (stubs/): kinds of REST / OData services, read from their data. */
package com.synenia.jaxr.xmlservice;

import javax.xml.registry.JAXRException;
import javax.xml.registry.infomodel.RegistryObject;
import javax.xml.registry.infomodel.Service;

import com.synenia.jaxr.impl.WebSupport;
import com.synenia.jaxr.infomodel.SyneNiaRegistryObject;

public final class XMLServiceUtil {
	private XMLServiceUtil() {
	}

	/** Rule: object-type value ends with "OData Service" ("OData Service", "Virtual OData Service"); null is none. */
	public static boolean isAnyODataService(RegistryObject ro) throws JAXRException {
		String type = WebSupport.typeValue(ro);
		return type != null && type.endsWith("OData Service");
	}

	/** Rule: object-type value "XML REST Service". */
	public static boolean isXmlRestService(RegistryObject ro) throws JAXRException {
		return "XML REST Service".equals(WebSupport.typeValue(ro));
	}

	/** Rule: classified with either virtual XML REST concept (the two keys the module itself uses). */
	public static boolean isVirtualXmlRestService(RegistryObject ro) throws JAXRException {
		SyneNiaRegistryObject o = (SyneNiaRegistryObject) ro;
		return o.isClassifiedWith("uddi:3eb6eb55-1bad-11df-9255-974a9cdeaacf")
				|| o.isClassifiedWith("uddi:23df1bc6-5748-11df-8f93-97814ee36e05");
	}

	/** Rule: object-type value "REST Service". */
	public static boolean isRESTService(Service s) throws JAXRException {
		return "REST Service".equals(WebSupport.typeValue(s));
	}

	/** Rule: object-type value "Virtual REST Service". */
	public static boolean isVirtualRESTService(Service s) throws JAXRException {
		return "Virtual REST Service".equals(WebSupport.typeValue(s));
	}
}
