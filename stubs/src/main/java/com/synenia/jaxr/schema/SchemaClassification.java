/* Part of the stand-in registry server (stubs/): XML schema objects. */
package com.synenia.jaxr.schema;

import javax.xml.registry.BusinessQueryManager;
import javax.xml.registry.JAXRException;
import javax.xml.registry.infomodel.RegistryEntry;
import javax.xml.registry.infomodel.RegistryObject;

import com.synenia.jaxr.impl.WebSupport;

public final class SchemaClassification {
	private SchemaClassification() {
	}

	/** Rule: a RegistryEntry whose object-type value is "XML Schema". */
	public static boolean isXMLSchemaObject(BusinessQueryManager q, RegistryObject ro) throws JAXRException {
		return ro instanceof RegistryEntry && "XML Schema".equals(WebSupport.typeValue(ro));
	}
}
