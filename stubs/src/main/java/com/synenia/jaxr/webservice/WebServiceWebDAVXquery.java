/* Part of the stand-in registry server (stubs/): WebDAV query helper handed to the folder locator. */
package com.synenia.jaxr.webservice;

import com.synenia.jaxr.JAXRAccessor;

/** The stand-in's locator reads folders directly, so this helper carries no state. */
public class WebServiceWebDAVXquery {
	public WebServiceWebDAVXquery(JAXRAccessor jaxr) {
	}
}
