/* Part of the stand-in registry server (stubs/): an organization (submitter of objects). */
package com.synenia.jaxr.impl;

import java.util.Collection;

import javax.xml.registry.JAXRException;
import javax.xml.registry.UnsupportedCapabilityException;
import javax.xml.registry.infomodel.Organization;
import javax.xml.registry.infomodel.PostalAddress;
import javax.xml.registry.infomodel.Service;
import javax.xml.registry.infomodel.User;

/**
 * Each Organization method declared here throws UnsupportedCapabilityException in this stub, so
 * postal address, primary contact, users, telephone numbers, services and child or parent
 * organizations can be neither read nor changed.
 */
public class OrganizationImpl extends RegistryObjectImpl implements Organization {
	public PostalAddress getPostalAddress() throws JAXRException { throw new UnsupportedCapabilityException(); }
	public void setPostalAddress(PostalAddress a) throws JAXRException { throw new UnsupportedCapabilityException(); }
	public User getPrimaryContact() throws JAXRException { throw new UnsupportedCapabilityException(); }
	public void setPrimaryContact(User u) throws JAXRException { throw new UnsupportedCapabilityException(); }
	public void addUser(User u) throws JAXRException { throw new UnsupportedCapabilityException(); }
	public void addUsers(Collection c) throws JAXRException { throw new UnsupportedCapabilityException(); }
	public void removeUser(User u) throws JAXRException { throw new UnsupportedCapabilityException(); }
	public void removeUsers(Collection c) throws JAXRException { throw new UnsupportedCapabilityException(); }
	public Collection getUsers() throws JAXRException { throw new UnsupportedCapabilityException(); }
	public Collection getTelephoneNumbers(String t) throws JAXRException { throw new UnsupportedCapabilityException(); }
	public void setTelephoneNumbers(Collection c) throws JAXRException { throw new UnsupportedCapabilityException(); }
	public void addService(Service s) throws JAXRException { throw new UnsupportedCapabilityException(); }
	public void addServices(Collection c) throws JAXRException { throw new UnsupportedCapabilityException(); }
	public void removeService(Service s) throws JAXRException { throw new UnsupportedCapabilityException(); }
	public void removeServices(Collection c) throws JAXRException { throw new UnsupportedCapabilityException(); }
	public Collection getServices() throws JAXRException { throw new UnsupportedCapabilityException(); }
	public void addChildOrganization(Organization o) throws JAXRException { throw new UnsupportedCapabilityException(); }
	public void addChildOrganizations(Collection c) throws JAXRException { throw new UnsupportedCapabilityException(); }
	public void removeChildOrganization(Organization o) throws JAXRException { throw new UnsupportedCapabilityException(); }
	public void removeChildOrganizations(Collection c) throws JAXRException { throw new UnsupportedCapabilityException(); }
	public int getChildOrganizationCount() throws JAXRException { throw new UnsupportedCapabilityException(); }
	public Collection getChildOrganizations() throws JAXRException { throw new UnsupportedCapabilityException(); }
	public Collection getDescendantOrganizations() throws JAXRException { throw new UnsupportedCapabilityException(); }
	public Organization getParentOrganization() throws JAXRException { throw new UnsupportedCapabilityException(); }
	public Organization getRootOrganization() throws JAXRException { throw new UnsupportedCapabilityException(); }
}
