/* Part of the stand-in registry server (stubs/): a connection to a registry directory and its object cache. */
package com.synenia.jaxr.impl;

import java.net.PasswordAuthentication;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import javax.xml.registry.JAXRException;
import javax.xml.registry.UnsupportedCapabilityException;
import javax.xml.registry.infomodel.Concept;
import javax.xml.registry.infomodel.RegistryObject;
import javax.xml.registry.infomodel.User;
import javax.xml.xquery.XQConnection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.synenia.jaxr.SyneNiaConnection;

public class ConnectionImpl implements SyneNiaConnection {
	private final Store store;
	private final String user;
	private final String password;
	/** Every instance this connection handed out (saved or not), by key id. */
	private final Map<String, RegistryObjectImpl> known = new HashMap<String, RegistryObjectImpl>();
	private final RegistryServiceImpl service = new RegistryServiceImpl(this);
	private User caller;
	private boolean closed;

	/** Opens the registry at url; a new registry gets its base content, a new user name its User. */
	public ConnectionImpl(String url, String user, String password) throws JAXRException {
		this.store = Store.open(url);
		this.user = user;
		this.password = password;
		synchronized (store) {
			if (store.documents(Store.CURRENT).isEmpty()) {
				BaseContent.create(this);
				XQConnectionImpl.defineBaseSchemas(store);
				store.commit();
			}
			if (user != null) {
				caller = findOrCreateCaller();
			}
		}
	}

	private User findOrCreateCaller() throws JAXRException {
		for (String id : keysOf("User", null, null)) {
			User u = (User) resolve(id);
			if (user.equals(u.getName().getValue())) {
				return u;
			}
		}
		LifeCycleManagerImpl lcm = service.getBusinessLifeCycleManager();
		OrganizationImpl org = (OrganizationImpl) lcm.createOrganization(user);
		UserImpl u = (UserImpl) lcm.createUser();
		u.setName(lcm.createInternationalString(user));
		u.setOrganization(org);
		u.setSubmittingOrganization(org);
		org.setSubmittingOrganization(org);
		List<RegistryObject> l = new ArrayList<RegistryObject>();
		l.add(org);
		l.add(u);
		com.synenia.jaxr.common.JAXRBasics.analyseBulkResponse(lcm.saveObjects(l));
		return u;
	}

	public Store getStore() {
		return store;
	}

	/** The logged-in user (null when no user name was given). */
	public User getCaller() {
		return caller;
	}

	/** The object stored under that key (one instance per connection), null if there is no document. */
	public RegistryObject getObject(String keyId) {
		Document d = store.documents(Store.CURRENT).get(keyId);
		if (d == null) {
			return null;
		}
		RegistryObjectImpl o = known.get(keyId);
		if (o == null) {
			o = load(d.getDocumentElement());
			known.put(keyId, o);
		}
		return o;
	}

	/** A new, uncached object read from a document element (e.g. a revision). */
	public RegistryObject materialize(Element root) {
		RegistryObjectImpl o = load(root);
		o.source = root;
		return o;
	}

	private RegistryObjectImpl load(Element root) {
		RegistryObjectImpl o = newInstance(root.getLocalName());
		o.con = this;
		o.read(root);
		return o;
	}

	/** "{ns}Local" of the object's document root. */
	public String getObjectTypeName(RegistryObject ro) {
		return "{" + Store.JAXR_NS + "}" + ((RegistryObjectImpl) ro).type();
	}

	/** Forgets the instances read so far (after the store changed underneath). */
	public void clearCache() {
		known.clear();
	}

	public XQConnection getXQConnection() {
		return new XQConnectionImpl(store, false);
	}

	public XQConnection getXQUpdateConnection() {
		return new XQConnectionImpl(store, false);
	}

	public XQConnection getReadonlyXQConnection() {
		return new XQConnectionImpl(store, true);
	}

	public String getQueryManagerURL() {
		return store.getDir().toURI().toString();
	}

	/** No SSL: empty properties. */
	public Properties getSSLProperties() {
		return new Properties();
	}

	public RegistryServiceImpl getRegistryService() {
		return service;
	}

	/** Writes the pending changes. */
	public void close() {
		if (!closed) {
			store.commit();
			closed = true;
		}
	}

	public Set getCredentials() {
		return user == null ? Collections.emptySet() : Collections.singleton(new PasswordAuthentication(user,
				password == null ? new char[0] : password.toCharArray()));
	}

	public void setSynchronous(boolean b) throws JAXRException { throw new UnsupportedCapabilityException(); }
	public void setCredentials(Set s) throws JAXRException { throw new UnsupportedCapabilityException(); }
	public boolean isClosed() throws JAXRException { throw new UnsupportedCapabilityException(); }
	public boolean isSynchronous() throws JAXRException { throw new UnsupportedCapabilityException(); }

	// ---- for the infomodel and the managers
	RegistryObjectImpl create(String type) {
		RegistryObjectImpl o = newInstance(type);
		o.con = this;
		o.p.put("key", new KeyImpl("uddi:" + UUID.randomUUID()));
		if (o instanceof RegistryEntryImpl) {
			o.p.put("majorVersion", 1);
			o.p.put("minorVersion", 0);
		}
		known.put(o.id(), o);
		return o;
	}

	/** A new instance of the class <type>Impl, for each doctype of BaseContent.TYPES. */
	private static RegistryObjectImpl newInstance(String type) {
		if (!Arrays.asList(BaseContent.TYPES).contains(type)) {
			throw new IllegalArgumentException("unknown object type " + type);
		}
		try {
			return (RegistryObjectImpl) Class.forName(ConnectionImpl.class.getPackageName() + "." + type + "Impl")
					.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A known instance, else the stored object, else null. */
	RegistryObject resolve(String id) {
		RegistryObjectImpl o = known.get(id);
		return o != null ? o : getObject(id);
	}

	RegistryObjectImpl cached(String id) {
		return known.get(id);
	}

	void forget(String id) {
		known.remove(id);
	}

	void remember(RegistryObjectImpl o) {
		known.put(o.id(), o);
	}

	/** Keys of the current documents of that doctype (null: any) whose property prop holds value. */
	List<String> keysOf(String type, String prop, String value) {
		List<String> l = new ArrayList<String>();
		for (Map.Entry<String, Document> e : store.documents(Store.CURRENT).entrySet()) {
			Element root = e.getValue().getDocumentElement();
			if ((type == null || type.equals(root.getLocalName())) && (prop == null || holds(root, prop, value))) {
				l.add(e.getKey());
			}
		}
		return l;
	}

	private static boolean holds(Element root, String prop, String value) {
		Element e = Store.child(root, Store.JAXR_NS, prop);
		if (e == null) {
			return false;
		}
		if (!"l".equals(e.getAttribute("t"))) {
			return value.equals(e.getTextContent().trim());
		}
		for (Element r : RegistryObjectImpl.elements(e)) {
			if (value.equals(r.getTextContent().trim())) {
				return true;
			}
		}
		return false;
	}

	/** The objects of that doctype whose owner reference back currently names ownerId. */
	List<RegistryObject> findOwned(String type, String back, String ownerId) {
		List<RegistryObject> l = new ArrayList<RegistryObject>();
		for (String id : keysOf(type, back, ownerId)) {
			RegistryObjectImpl o = (RegistryObjectImpl) resolve(id);
			KeyImpl k = (KeyImpl) o.p.get(back);
			if (k != null && k.getId().equals(ownerId)) {
				l.add(o);
			}
		}
		return l;
	}

	/** The stored objects (in their known state) whose reference list prop currently holds id. */
	List<RegistryObject> holders(String prop, String id) {
		Set<RegistryObjectImpl> cand = new LinkedHashSet<RegistryObjectImpl>();
		for (String k : keysOf(null, prop, id)) {
			cand.add((RegistryObjectImpl) resolve(k));
		}
		for (RegistryObjectImpl o : known.values()) {
			if (store.documents(Store.CURRENT).containsKey(o.id())) {
				cand.add(o); // unsaved new objects hold nothing yet in the registry
			}
		}
		List<RegistryObject> l = new ArrayList<RegistryObject>();
		for (RegistryObjectImpl o : cand) {
			if (o.p.get(prop) != null && o.keys(prop).contains(new KeyImpl(id))) {
				l.add(o);
			}
		}
		return l;
	}

	/** The base object-type concept whose value is that JAXR interface name. */
	Concept baseType(String typeName) throws JAXRException {
		RegistryObject scheme = getObject(RegistryObjectImpl.OBJECT_TYPE_SCHEME);
		for (RegistryObject c : scheme == null ? new ArrayList<RegistryObject>()
				: ((RegistryObjectImpl) scheme).owned("childConcepts")) {
			if (typeName.equals(((Concept) c).getValue())) {
				return (Concept) c;
			}
		}
		return null;
	}
}
