/* Part of the stand-in registry server (stubs/): one open connection to a registry and its managers. */
package com.synenia.jaxr;

import java.net.PasswordAuthentication;

import javax.xml.registry.BusinessLifeCycleManager;
import javax.xml.registry.BusinessQueryManager;
import javax.xml.registry.Connection;
import javax.xml.registry.JAXRException;
import javax.xml.registry.RegistryService;

import com.synenia.jaxr.impl.ConnectionImpl;

public class JAXRAccessor {
	private final SyneNiaConnection con;
	private final BusinessQueryManager qm;
	private final BusinessLifeCycleManager lcm;
	private String user;
	private String password;

	/** Opens the registry at dbURL ("file:/dir" or a path); credentials are recorded, not checked. */
	public JAXRAccessor(String dbURL, String user, String password) throws JAXRException {
		this(new ConnectionImpl(dbURL, user, password));
	}

	/** Wraps an open connection. */
	public JAXRAccessor(SyneNiaConnection con) throws JAXRException {
		this.con = con;
		RegistryService rs = con.getRegistryService();
		qm = rs.getBusinessQueryManager();
		lcm = rs.getBusinessLifeCycleManager();
		for (Object o : con.getCredentials()) {
			user = ((PasswordAuthentication) o).getUserName();
			password = new String(((PasswordAuthentication) o).getPassword());
		}
	}

	public Connection getConnection() throws JAXRException {
		return con;
	}

	public BusinessQueryManager getQMgr() {
		return qm;
	}

	public BusinessLifeCycleManager getLCMgr() {
		return lcm;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	/** Writes the pending changes and closes the connection. */
	public void close() throws JAXRException {
		con.close();
	}
}
