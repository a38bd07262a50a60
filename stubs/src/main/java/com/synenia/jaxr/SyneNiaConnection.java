/* Part of the stand-in registry server (stubs/): a connection to a registry, with its XQuery connections. */
package com.synenia.jaxr;

import java.util.Properties;

import javax.xml.registry.Connection;
import javax.xml.registry.JAXRException;
import javax.xml.xquery.XQConnection;

public interface SyneNiaConnection extends Connection {
	XQConnection getReadonlyXQConnection() throws JAXRException;

	XQConnection getXQUpdateConnection() throws JAXRException;

	XQConnection getXQConnection() throws JAXRException;

	String getQueryManagerURL() throws JAXRException;

	Properties getSSLProperties() throws JAXRException;
}
