/* Part of the stand-in registry server (stubs/): creates, saves, deletes and deep-copies registry objects. */
package com.synenia.jaxr.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.activation.DataHandler;
import javax.xml.registry.BulkResponse;
import javax.xml.registry.DeleteException;
import javax.xml.registry.JAXRException;
import javax.xml.registry.RegistryService;
import javax.xml.registry.SaveException;
import javax.xml.registry.UnsupportedCapabilityException;
import javax.xml.registry.infomodel.Association;
import javax.xml.registry.infomodel.Classification;
import javax.xml.registry.infomodel.ClassificationScheme;
import javax.xml.registry.infomodel.Concept;
import javax.xml.registry.infomodel.EmailAddress;
import javax.xml.registry.infomodel.ExternalIdentifier;
import javax.xml.registry.infomodel.ExternalLink;
import javax.xml.registry.infomodel.ExtrinsicObject;
import javax.xml.registry.infomodel.InternationalString;
import javax.xml.registry.infomodel.Key;
import javax.xml.registry.infomodel.LocalizedString;
import javax.xml.registry.infomodel.Organization;
import javax.xml.registry.infomodel.PersonName;
import javax.xml.registry.infomodel.PostalAddress;
import javax.xml.registry.infomodel.RegistryObject;
import javax.xml.registry.infomodel.RegistryPackage;
import javax.xml.registry.infomodel.Service;
import javax.xml.registry.infomodel.ServiceBinding;
import javax.xml.registry.infomodel.Slot;
import javax.xml.registry.infomodel.SpecificationLink;
import javax.xml.registry.infomodel.TelephoneNumber;
import javax.xml.registry.infomodel.User;

import org.w3c.dom.Document;

import com.softwareag.cst.util.BidirectionalMap;
import com.synenia.jaxr.SyneNiaLifeCycleManager;

/**
 * Creates objects through the connection, saves them as documents in the store's current set, and
 * deletes them together with the objects they own. In this stub, many JAXR calls throw
 * UnsupportedCapabilityException: the typed save and delete methods, deprecation, association
 * confirmation, the email, address, person name and telephone factories, localized strings,
 * classification by scheme, external identifiers and multi-value slots. saveObjects and
 * deleteObjects are the paths that work.
 */
public class LifeCycleManagerImpl implements SyneNiaLifeCycleManager {
	private final ConnectionImpl con;

	LifeCycleManagerImpl(ConnectionImpl con) {
		this.con = con;
	}

	private RegistryObjectImpl named(String type, InternationalString name) {
		RegistryObjectImpl o = con.create(type);
		o.setName(name);
		return o;
	}

	// ---- create
	public Association createAssociation(RegistryObject target, Concept type) {
		AssociationImpl a = (AssociationImpl) con.create("Association");
		a.setTargetObject(target);
		a.setAssociationType(type);
		return a;
	}

	public Classification createClassification(Concept c) {
		ClassificationImpl cl = (ClassificationImpl) con.create("Classification");
		cl.setConcept(c);
		return cl;
	}

	public ClassificationScheme createClassificationScheme(String name, String description) {
		return createClassificationScheme(createInternationalString(name), createInternationalString(description));
	}

	public ClassificationScheme createClassificationScheme(InternationalString name, InternationalString description) {
		RegistryObjectImpl s = named("ClassificationScheme", name);
		s.setDescription(description);
		return (ClassificationScheme) s;
	}

	/** A concept, made a child of parent (scheme or concept) if given. */
	public Concept createConcept(RegistryObject parent, String name, String value) {
		return createConcept(parent, createInternationalString(name), value);
	}

	public Concept createConcept(RegistryObject parent, InternationalString name, String value) {
		ConceptImpl c = (ConceptImpl) named("Concept", name);
		c.setValue(value);
		if (parent != null) {
			c.setOwner("childConcepts", parent);
		}
		return c;
	}

	public ExternalLink createExternalLink(String uri, String description) {
		return createExternalLink(uri, createInternationalString(description));
	}

	public ExternalLink createExternalLink(String uri, InternationalString description) {
		ExternalLinkImpl l = (ExternalLinkImpl) con.create("ExternalLink");
		l.setExternalURI(uri);
		l.setDescription(description);
		return l;
	}

	/**
	 * Unlike JAXR, a repository item cannot be attached here: a non-null handler is refused with
	 * UnsupportedCapabilityException, so only an extrinsic object without content is made.
	 */
	public ExtrinsicObject createExtrinsicObject(DataHandler h) throws JAXRException {
		if (h != null) {
			throw new UnsupportedCapabilityException("repository items are not kept");
		}
		return (ExtrinsicObject) con.create("ExtrinsicObject");
	}

	public InternationalString createInternationalString(String s) {
		return new InternationalStringImpl(s);
	}

	public Key createKey(String id) {
		return new KeyImpl(id);
	}

	public Organization createOrganization(String name) {
		return createOrganization(createInternationalString(name));
	}

	public Organization createOrganization(InternationalString name) {
		return (Organization) named("Organization", name);
	}

	public RegistryPackage createRegistryPackage(String name) {
		return createRegistryPackage(createInternationalString(name));
	}

	public RegistryPackage createRegistryPackage(InternationalString name) {
		return (RegistryPackage) named("RegistryPackage", name);
	}

	public Service createService(String name) {
		return createService(createInternationalString(name));
	}

	public Service createService(InternationalString name) {
		return (Service) named("Service", name);
	}

	public ServiceBinding createServiceBinding() {
		return (ServiceBinding) con.create("ServiceBinding");
	}

	public SpecificationLink createSpecificationLink() {
		return (SpecificationLink) con.create("SpecificationLink");
	}

	public User createUser() {
		return (User) con.create("User");
	}

	public Slot createSlot(String name, String value, String slotType) {
		List<String> v = new ArrayList<String>();
		v.add(value);
		return new SlotImpl(name, v, slotType);
	}

	public BidirectionalMap deepCopy(RegistryObject ro) throws JAXRException {
		BidirectionalMap m = new BidirectionalMap();
		((RegistryObjectImpl) ro).copy(m);
		return m;
	}

	// ---- save
	/** Saves each object with its composed objects; the response holds the keys of the given objects. */
	public BulkResponse saveObjects(Collection objects) {
		BulkResponseImpl r = new BulkResponseImpl();
		Set<String> done = new HashSet<String>();
		for (Object o : objects) {
			try {
				if (!(o instanceof RegistryObjectImpl)) {
					throw new SaveException("not an object of this registry: " + o);
				}
				save((RegistryObjectImpl) o, true, done);
				r.collection.add(((RegistryObjectImpl) o).getKey());
			} catch (JAXRException e) {
				r.exceptions.add(e);
			} catch (RuntimeException e) {
				r.exceptions.add(new SaveException("cannot save " + o + ": " + e, e));
			}
		}
		return r;
	}

	/** force: write even when the stored document is the same. */
	private void save(RegistryObjectImpl o, boolean force, Set<String> done) throws JAXRException {
		if (!done.add(o.id())) {
			return;
		}
		if (o.isDetached()) {
			delete(o.id(), new HashSet<String>());
			return;
		}
		User caller = con.getCaller();
		if (o.p.get("submittingOrganization") == null && o.p.get("predefined") == null && caller != null) {
			o.setSubmittingOrganization(caller.getOrganization());
		}
		Store store = con.getStore();
		Document doc = o.toDocument();
		Document old = store.documents(Store.CURRENT).get(o.id());
		if (force || old == null || o.explicitMinor != null || !((RegistryObjectImpl) con.materialize(old.getDocumentElement()))
				.toDocument().getDocumentElement().isEqualNode(doc.getDocumentElement())) {
			store.saveCurrent(o.id(), doc, o.explicitMinor);
			o.explicitMinor = null;
			o.readMinor(doc.getDocumentElement());
			con.remember(o);
		}
		for (String list : o.ownedLists()) {
			List<RegistryObject> l = o.owned.get(list);
			if (l == null) {
				continue;
			}
			for (RegistryObject c : new ArrayList<RegistryObject>(l)) {
				save((RegistryObjectImpl) c, false, done);
			}
			String[] spec = RegistryObjectImpl.owning(list);
			for (String id : con.keysOf(spec[1], spec[2], o.id())) {
				if (!l.contains(con.resolve(id))) {
					delete(id, new HashSet<String>());
				}
			}
		}
		for (Object v : new ArrayList<Object>(o.p.values())) {
			for (Object k : v instanceof List ? (List<?>) v : v instanceof KeyImpl ? List.of(v) : List.of()) {
				RegistryObjectImpl ref = con.cached(k.toString());
				if (ref != null && store.documents(Store.CURRENT).get(ref.id()) == null) {
					save(ref, false, done);
				}
			}
		}
	}

	// ---- delete
	/** Removes the documents of the keyed objects and their composed objects; unknown keys are no error. */
	public BulkResponse deleteObjects(Collection keys) {
		BulkResponseImpl r = new BulkResponseImpl();
		Set<String> done = new HashSet<String>();
		for (Object k : keys) {
			if (k instanceof KeyImpl) {
				delete(((KeyImpl) k).getId(), done);
				r.collection.add(k);
			} else {
				r.exceptions.add(new DeleteException("not a key: " + k));
			}
		}
		return r;
	}

	private void delete(String id, Set<String> done) {
		RegistryObjectImpl o = done.add(id) ? (RegistryObjectImpl) con.getObject(id) : null;
		if (o == null) {
			return;
		}
		for (String list : o.ownedLists()) {
			for (RegistryObject c : o.ownedCopy(list)) {
				delete(((RegistryObjectImpl) c).id(), done);
			}
		}
		con.getStore().documents(Store.CURRENT).remove(id);
		con.forget(id);
		for (String[] spec : RegistryObjectImpl.OWNED) {
			KeyImpl k = spec[1].equals(o.type()) ? (KeyImpl) o.p.get(spec[2]) : null;
			RegistryObjectImpl owner = k == null ? null : con.cached(k.getId());
			if (owner != null && owner.owned.get(spec[0]) != null) {
				owner.owned.get(spec[0]).remove(o);
			}
		}
	}

	public BulkResponse deleteObjects(Collection keys, String objectType) throws JAXRException { throw new UnsupportedCapabilityException(); }
	public Object createObject(String type) throws JAXRException { throw new UnsupportedCapabilityException(); }
	public ClassificationScheme createClassificationScheme(Concept c) throws JAXRException { throw new UnsupportedCapabilityException(); }
	public EmailAddress createEmailAddress(String a) throws JAXRException { throw new UnsupportedCapabilityException(); }
	public EmailAddress createEmailAddress(String a, String t) throws JAXRException { throw new UnsupportedCapabilityException(); }
	public LocalizedString createLocalizedString(Locale l, String s) throws JAXRException { throw new UnsupportedCapabilityException(); }
	public LocalizedString createLocalizedString(Locale l, String s, String c) throws JAXRException { throw new UnsupportedCapabilityException(); }
	public PersonName createPersonName(String f, String m, String l) throws JAXRException { throw new UnsupportedCapabilityException(); }
	public PersonName createPersonName(String n) throws JAXRException { throw new UnsupportedCapabilityException(); }
	public PostalAddress createPostalAddress(String a, String b, String c, String d, String e, String f, String g) throws JAXRException { throw new UnsupportedCapabilityException(); }
	public TelephoneNumber createTelephoneNumber() throws JAXRException { throw new UnsupportedCapabilityException(); }
	public BulkResponse deprecateObjects(Collection c) throws JAXRException { throw new UnsupportedCapabilityException(); }
	public BulkResponse unDeprecateObjects(Collection c) throws JAXRException { throw new UnsupportedCapabilityException(); }
	public BulkResponse saveOrganizations(Collection c) throws JAXRException { throw new UnsupportedCapabilityException(); }
	public BulkResponse saveServices(Collection c) throws JAXRException { throw new UnsupportedCapabilityException(); }
	public BulkResponse saveServiceBindings(Collection c) throws JAXRException { throw new UnsupportedCapabilityException(); }
	public BulkResponse saveConcepts(Collection c) throws JAXRException { throw new UnsupportedCapabilityException(); }
	public BulkResponse saveClassificationSchemes(Collection c) throws JAXRException { throw new UnsupportedCapabilityException(); }
	public BulkResponse saveAssociations(Collection c, boolean b) throws JAXRException { throw new UnsupportedCapabilityException(); }
	public BulkResponse deleteOrganizations(Collection c) throws JAXRException { throw new UnsupportedCapabilityException(); }
	public BulkResponse deleteServices(Collection c) throws JAXRException { throw new UnsupportedCapabilityException(); }
	public BulkResponse deleteServiceBindings(Collection c) throws JAXRException { throw new UnsupportedCapabilityException(); }
	public BulkResponse deleteConcepts(Collection c) throws JAXRException { throw new UnsupportedCapabilityException(); }
	public BulkResponse deleteClassificationSchemes(Collection c) throws JAXRException { throw new UnsupportedCapabilityException(); }
	public BulkResponse deleteAssociations(Collection c) throws JAXRException { throw new UnsupportedCapabilityException(); }
	public void confirmAssociation(Association a) throws JAXRException { throw new UnsupportedCapabilityException(); }
	public void unConfirmAssociation(Association a) throws JAXRException { throw new UnsupportedCapabilityException(); }
	public RegistryService getRegistryService() throws JAXRException { throw new UnsupportedCapabilityException(); }
	public Classification createClassification(ClassificationScheme s, String name, String value) throws JAXRException { throw new UnsupportedCapabilityException(); }
	public Classification createClassification(ClassificationScheme s, InternationalString name, String value) throws JAXRException { throw new UnsupportedCapabilityException(); }
	public ExternalIdentifier createExternalIdentifier(ClassificationScheme s, String name, String value) throws JAXRException { throw new UnsupportedCapabilityException(); }
	public ExternalIdentifier createExternalIdentifier(ClassificationScheme s, InternationalString name, String value) throws JAXRException { throw new UnsupportedCapabilityException(); }
	public InternationalString createInternationalString() throws JAXRException { throw new UnsupportedCapabilityException(); }
	public InternationalString createInternationalString(Locale l, String s) throws JAXRException { throw new UnsupportedCapabilityException(); }
	public Slot createSlot(String name, Collection values, String slotType) throws JAXRException { throw new UnsupportedCapabilityException(); }
}
