/* Part of the stand-in registry server (stubs/): result of a save, delete or find. */
package com.synenia.jaxr.impl;

import java.util.ArrayList;
import java.util.Collection;

import javax.xml.registry.BulkResponse;
import javax.xml.registry.JAXRException;
import javax.xml.registry.UnsupportedCapabilityException;

/**
 * The status, request-id, availability and partial-response queries throw
 * UnsupportedCapabilityException in this stub, where a JAXR provider answers them.
 */
public class BulkResponseImpl implements BulkResponse {
	final ArrayList<Object> collection = new ArrayList<Object>();
	final ArrayList<JAXRException> exceptions = new ArrayList<JAXRException>();

	public Collection getCollection() {
		return new ArrayList<Object>(collection);
	}

	/** null when nothing failed. */
	public Collection getExceptions() {
		return exceptions.isEmpty() ? null : new ArrayList<JAXRException>(exceptions);
	}

	public boolean isPartialResponse() throws JAXRException { throw new UnsupportedCapabilityException(); }
	public String getRequestId() throws JAXRException { throw new UnsupportedCapabilityException(); }
	public boolean isAvailable() throws JAXRException { throw new UnsupportedCapabilityException(); }
	public int getStatus() throws JAXRException { throw new UnsupportedCapabilityException(); }
}
