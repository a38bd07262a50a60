/* Part of the stand-in registry server (stubs/): a user of the registry, member of one organization. */
package com.synenia.jaxr.impl;

import java.net.URL;
import java.util.Collection;

import javax.xml.registry.JAXRException;
import javax.xml.registry.UnsupportedCapabilityException;
import javax.xml.registry.infomodel.Organization;
import javax.xml.registry.infomodel.PersonName;
import javax.xml.registry.infomodel.User;

public class UserImpl extends RegistryObjectImpl implements User {
	public Organization getOrganization() {
		return (Organization) ref("organization");
	}

	void setOrganization(Organization o) {
		setRef("organization", o);
	}

	/**
	 * Each of these accessors throws UnsupportedCapabilityException in this stub, whereas JAXR's
	 * User declares them as ordinary properties, so person name, addresses, URL, phones, emails
	 * and type cannot be kept.
	 */
	public PersonName getPersonName() throws JAXRException { throw new UnsupportedCapabilityException(); }
	public void setPersonName(PersonName n) throws JAXRException { throw new UnsupportedCapabilityException(); }
	public Collection getPostalAddresses() throws JAXRException { throw new UnsupportedCapabilityException(); }
	public void setPostalAddresses(Collection c) throws JAXRException { throw new UnsupportedCapabilityException(); }
	public URL getUrl() throws JAXRException { throw new UnsupportedCapabilityException(); }
	public void setUrl(URL u) throws JAXRException { throw new UnsupportedCapabilityException(); }
	public Collection getTelephoneNumbers(String t) throws JAXRException { throw new UnsupportedCapabilityException(); }
	public void setTelephoneNumbers(Collection c) throws JAXRException { throw new UnsupportedCapabilityException(); }
	public Collection getEmailAddresses() throws JAXRException { throw new UnsupportedCapabilityException(); }
	public void setEmailAddresses(Collection c) throws JAXRException { throw new UnsupportedCapabilityException(); }
	public String getType() throws JAXRException { throw new UnsupportedCapabilityException(); }
	public void setType(String t) throws JAXRException { throw new UnsupportedCapabilityException(); }
}
