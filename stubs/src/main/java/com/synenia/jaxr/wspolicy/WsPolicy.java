/* Part of the stand-in registry server (stubs/): WS-Policy objects. */
package com.synenia.jaxr.wspolicy;

import javax.xml.registry.JAXRException;
import javax.xml.registry.infomodel.RegistryObject;

import com.synenia.jaxr.impl.WebSupport;

public final class WsPolicy {
	private WsPolicy() {
	}

	/** Rule: object-type value "WS-Policy". */
	public static boolean isWsPolicyObject(RegistryObject ro) throws JAXRException {
		return "WS-Policy".equals(WebSupport.typeValue(ro));
	}
}
