/* Part of the stand-in registry server (stubs/): base of every registry object, its properties in one map. */
package com.synenia.jaxr.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.registry.JAXRException;
import javax.xml.registry.LifeCycleManager;
import javax.xml.registry.UnsupportedCapabilityException;
import javax.xml.registry.infomodel.Association;
import javax.xml.registry.infomodel.ClassificationScheme;
import javax.xml.registry.infomodel.Classification;
import javax.xml.registry.infomodel.Concept;
import javax.xml.registry.infomodel.ExternalIdentifier;
import javax.xml.registry.infomodel.ExternalLink;
import javax.xml.registry.infomodel.InternationalString;
import javax.xml.registry.infomodel.Key;
import javax.xml.registry.infomodel.Organization;
import javax.xml.registry.infomodel.RegistryEntry;
import javax.xml.registry.infomodel.RegistryObject;
import javax.xml.registry.infomodel.Slot;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.softwareag.cst.util.BidirectionalMap;
import com.synenia.jaxr.infomodel.SyneNiaRegistryObject;

/**
 * Properties live in one map (String, Integer, Boolean, InternationalStringImpl, KeyImpl = reference,
 * List of KeyImpl = references), written to and read from a document by one generic serializer.
 * Composed objects (OWNED) hold a reference to their owner; the owner's list is found from them.
 */
public abstract class RegistryObjectImpl implements SyneNiaRegistryObject {
	public static final String OBJECT_TYPE_SCHEME = "uddi:474e1904-69ad-9a6b-11c2-fc8e41c64350";
	static final String VMINOR = "{" + Store.VERSIONING_NS + "}MinorVersion";
	/** Composed objects: list name, the child's doctype, the child's reference to its owner. */
	static final String[][] OWNED = { { "associations", "Association", "sourceObject" },
			{ "classifications", "Classification", "classifiedObject" },
			{ "serviceBindings", "ServiceBinding", "service" },
			{ "specificationLinks", "SpecificationLink", "serviceBinding" },
			{ "childConcepts", "Concept", "parent" } };
	private static final Pattern QNAME = Pattern.compile("\\{([^}]+)\\}([A-Za-z_][\\w.-]*)");

	ConnectionImpl con;
	final Map<String, Object> p = new LinkedHashMap<String, Object>();
	final Map<String, SlotImpl> slots = new LinkedHashMap<String, SlotImpl>();
	final Map<String, List<RegistryObject>> owned = new HashMap<String, List<RegistryObject>>();
	Integer explicitMinor;
	Element source;

	/** The JAXR interface name, which is also the document's root element name. */
	public String type() {
		String n = getClass().getSimpleName();
		return n.substring(0, n.length() - "Impl".length());
	}

	/** The document element this object was materialized from, else null. */
	public Element getSourceElement() {
		return source;
	}

	/** Minor version the next save keeps (instead of the store raising it). */
	public void setExplicitMinorVersion(int minor) {
		explicitMinor = minor;
		if (this instanceof RegistryEntry) {
			p.put("minorVersion", minor);
		} else {
			setSlotValue(VMINOR, String.valueOf(minor));
		}
	}

	void setSlotValue(String name, String value) {
		List<String> v = new ArrayList<String>();
		v.add(value);
		if (slots.containsKey(name)) {
			slots.get(name).setValues(v);
		} else {
			slots.put(name, new SlotImpl(name, v, ""));
		}
	}

	// ---- property access
	String str(String n) {
		return (String) p.get(n);
	}

	void set(String n, Object v) {
		if (v == null) {
			p.remove(n);
		} else {
			p.put(n, v);
		}
	}

	RegistryObject ref(String n) {
		KeyImpl k = (KeyImpl) p.get(n);
		return k == null ? null : con.resolve(k.getId());
	}

	void setRef(String n, RegistryObject o) {
		set(n, o == null ? null : new KeyImpl(((RegistryObjectImpl) o).id()));
	}

	InternationalStringImpl istr(String n) {
		InternationalStringImpl s = (InternationalStringImpl) p.get(n);
		if (s == null) {
			s = new InternationalStringImpl(null);
			p.put(n, s);
		}
		return s;
	}

	@SuppressWarnings("unchecked")
	List<KeyImpl> keys(String n) {
		List<KeyImpl> l = (List<KeyImpl>) p.get(n);
		if (l == null) {
			l = new ArrayList<KeyImpl>();
			p.put(n, l);
		}
		return l;
	}

	List<RegistryObject> refs(String n) {
		List<RegistryObject> r = new ArrayList<RegistryObject>();
		for (KeyImpl k : keys(n)) {
			RegistryObject o = con.resolve(k.getId());
			if (o != null) {
				r.add(o);
			}
		}
		return r;
	}

	void addRef(String n, Object o) {
		KeyImpl k = new KeyImpl(((RegistryObjectImpl) o).id());
		if (!keys(n).contains(k)) {
			keys(n).add(k);
		}
	}

	void removeRef(String n, Object o) {
		keys(n).remove(((RegistryObjectImpl) o).getKey());
	}

	String id() {
		return ((KeyImpl) p.get("key")).getId();
	}

	// ---- composed objects
	static String[] owning(String list) {
		for (String[] o : OWNED) {
			if (o[0].equals(list)) {
				return o;
			}
		}
		throw new IllegalArgumentException(list);
	}

	/** Names of the composed-object lists this kind of object has. */
	List<String> ownedLists() {
		List<String> l = new ArrayList<String>();
		l.add("associations");
		l.add("classifications");
		if (this instanceof ServiceImpl) {
			l.add("serviceBindings");
		} else if (this instanceof ServiceBindingImpl) {
			l.add("specificationLinks");
		} else if (this instanceof Concept || this instanceof ClassificationScheme) {
			l.add("childConcepts");
		}
		return l;
	}

	/** The live list; found from the stored children on first use. */
	List<RegistryObject> owned(String list) {
		List<RegistryObject> l = owned.get(list);
		if (l == null) {
			String[] o = owning(list);
			l = con.findOwned(o[1], o[2], id());
			owned.put(list, l);
		}
		return l;
	}

	List<RegistryObject> ownedCopy(String list) {
		return new ArrayList<RegistryObject>(owned(list));
	}

	/** Makes this object a composed part of owner (or of nothing) in that list. */
	void setOwner(String list, RegistryObject owner) {
		String back = owning(list)[2];
		KeyImpl old = (KeyImpl) p.get(back);
		RegistryObjectImpl prev = old == null ? null : con.cached(old.getId());
		if (prev != null && prev.owned.get(list) != null) {
			prev.owned.get(list).remove(this);
		}
		setRef(back, owner);
		if (owner != null && !((RegistryObjectImpl) owner).owned(list).contains(this)) {
			((RegistryObjectImpl) owner).owned(list).add(this);
		}
	}

	/** True when a known owner's list no longer holds this object (it was removed from it), or the owner is detached. */
	boolean isDetached() {
		for (String[] o : OWNED) {
			KeyImpl k = (KeyImpl) p.get(o[2]);
			RegistryObjectImpl owner = k == null || !o[1].equals(type()) ? null : con.cached(k.getId());
			if (owner != null && (owner.owned.get(o[0]) != null && !owner.owned.get(o[0]).contains(this) || owner.isDetached())) {
				return true;
			}
		}
		return false;
	}

	/** Copies this object and its composed objects (new keys, unsaved) into m; references are kept. */
	RegistryObjectImpl copy(BidirectionalMap m) throws JAXRException {
		RegistryObjectImpl c = con.create(type());
		for (Map.Entry<String, Object> e : p.entrySet()) {
			Object v = e.getValue();
			if (!e.getKey().equals("key") && !e.getKey().equals("predefined")) {
				c.p.put(e.getKey(), v instanceof InternationalStringImpl ? ((InternationalStringImpl) v).copy()
						: v instanceof List ? new ArrayList<Object>((List<?>) v) : v);
			}
		}
		for (SlotImpl s : slots.values()) {
			c.slots.put(s.getName(), s.copy());
		}
		m.put(this, c);
		for (String list : ownedLists()) {
			if (!list.equals("childConcepts")) {
				for (RegistryObject child : owned(list)) {
					RegistryObjectImpl cc = ((RegistryObjectImpl) child).copy(m);
					cc.p.put(owning(list)[2], new KeyImpl(c.id()));
					c.owned(list).add(cc);
				}
			}
		}
		return c;
	}

	// ---- documents
	Document toDocument() {
		Document d = Store.newDocument();
		Element root = d.createElementNS(Store.JAXR_NS, "cs:" + type());
		d.appendChild(root);
		for (Map.Entry<String, Object> e : p.entrySet()) {
			Object v = e.getValue();
			if (v instanceof InternationalStringImpl && ((InternationalStringImpl) v).values.isEmpty()
					|| v instanceof List && ((List<?>) v).isEmpty()) {
				continue;
			}
			Element el = add(root, Store.JAXR_NS, "cs:" + e.getKey(), null);
			if (v instanceof InternationalStringImpl) {
				el.setAttribute("t", "s");
				for (Map.Entry<Locale, String> s : ((InternationalStringImpl) v).values.entrySet()) {
					add(el, Store.JAXR_NS, "cs:ls", s.getValue()).setAttribute("l", s.getKey().toLanguageTag());
				}
			} else if (v instanceof List) {
				el.setAttribute("t", "l");
				for (Object k : (List<?>) v) {
					add(el, Store.JAXR_NS, "cs:r", k.toString());
				}
			} else {
				if (!(v instanceof String)) {
					el.setAttribute("t", v instanceof KeyImpl ? "r" : v instanceof Integer ? "i" : "b");
				}
				el.setTextContent(v.toString());
			}
		}
		if (!slots.isEmpty()) {
			Element ss = add(root, Store.JAXR_NS, "cs:instanceSlots", null);
			for (SlotImpl s : slots.values()) {
				Matcher m = QNAME.matcher(s.getName());
				boolean q = m.matches();
				Element el = q ? add(ss, m.group(1), (m.group(1).equals(Store.VERSIONING_NS) ? "v:" : "s:") + m.group(2), null)
						: add(ss, Store.JAXR_NS, "cs:slot", null);
				if (!q) {
					el.setAttribute("name", s.getName());
				}
				if (s.getSlotType() != null && s.getSlotType().length() > 0) {
					el.setAttribute("slotType", s.getSlotType());
				}
				Collection<?> vals = s.getValues();
				if (vals.size() == 1) {
					el.setTextContent(vals.iterator().next().toString());
				} else {
					el.setAttribute("multi", "true");
					for (Object v : vals) {
						add(el, Store.JAXR_NS, "cs:value", v.toString());
					}
				}
			}
		}
		return d;
	}

	void read(Element root) {
		for (Element e : elements(root)) {
			String n = e.getLocalName();
			if (n.equals("instanceSlots") && Store.JAXR_NS.equals(e.getNamespaceURI())) {
				for (Element s : elements(e)) {
					String name = s.hasAttribute("name") ? s.getAttribute("name") : "{" + s.getNamespaceURI() + "}" + s.getLocalName();
					List<String> vals = new ArrayList<String>();
					if (s.hasAttribute("multi")) {
						for (Element v : elements(s)) {
							vals.add(v.getTextContent());
						}
					} else {
						vals.add(s.getTextContent().trim());
					}
					slots.put(name, new SlotImpl(name, vals, s.getAttribute("slotType")));
				}
				continue;
			}
			String t = e.getAttribute("t");
			String text = e.getTextContent();
			Object v = text;
			if (t.equals("r")) {
				v = new KeyImpl(text.trim());
			} else if (t.equals("i")) {
				v = Integer.valueOf(text.trim());
			} else if (t.equals("b")) {
				v = Boolean.valueOf(text.trim());
			} else if (t.equals("l")) {
				List<KeyImpl> l = new ArrayList<KeyImpl>();
				for (Element r : elements(e)) {
					l.add(new KeyImpl(r.getTextContent().trim()));
				}
				v = l;
			} else if (t.equals("s")) {
				InternationalStringImpl s = new InternationalStringImpl(null);
				for (Element ls : elements(e)) {
					s.values.put(Locale.forLanguageTag(ls.getAttribute("l")), ls.getTextContent());
				}
				v = s;
			}
			p.put(n, v);
		}
	}

	/** After a save: the minor (and major) version the store gave the document. */
	void readMinor(Element root) {
		if (this instanceof RegistryEntry) {
			p.put("minorVersion", Store.getMinorVersion(root));
		} else {
			Element ss = Store.child(root, Store.JAXR_NS, "instanceSlots");
			for (String n : new String[] { "MinorVersion", "MajorVersion" }) {
				Element m = ss == null ? null : Store.child(ss, Store.VERSIONING_NS, n);
				if (m != null) {
					setSlotValue("{" + Store.VERSIONING_NS + "}" + n, m.getTextContent().trim());
				}
			}
		}
	}

	static List<Element> elements(Element parent) {
		List<Element> l = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				l.add((Element) n);
			}
		}
		return l;
	}

	private static Element add(Element parent, String ns, String qname, String text) {
		Element e = parent.getOwnerDocument().createElementNS(ns, qname);
		if (text != null) {
			e.setTextContent(text);
		}
		parent.appendChild(e);
		return e;
	}

	/** Part of the base content. */
	public boolean isPredefined() {
		return p.get("predefined") != null;
	}

	// ---- identity
	public boolean equals(Object o) {
		return o instanceof RegistryObjectImpl && id().equals(((RegistryObjectImpl) o).id());
	}

	public int hashCode() {
		return id().hashCode();
	}

	public String toString() {
		InternationalStringImpl n = (InternationalStringImpl) p.get("name");
		return type() + "[" + id() + (n == null ? "" : ", " + n.getValue()) + "]";
	}

	// ---- RegistryObject
	public Key getKey() {
		return (Key) p.get("key");
	}

	/** Gives an unsaved object the key k. */
	public void setKey(Key k) throws JAXRException {
		con.forget(id());
		p.put("key", new KeyImpl(k.getId()));
		con.remember(this);
	}

	public InternationalStringImpl getName() {
		return istr("name");
	}

	public void setName(InternationalString s) {
		set("name", s);
	}

	public InternationalStringImpl getDescription() {
		return istr("description");
	}

	public void setDescription(InternationalString s) {
		set("description", s);
	}

	public Concept getObjectType() throws JAXRException {
		for (RegistryObject c : owned("classifications")) {
			Concept k = ((Classification) c).getConcept();
			ClassificationScheme s = k == null ? null : k.getClassificationScheme();
			if (s != null && OBJECT_TYPE_SCHEME.equals(s.getKey().getId())) {
				return k;
			}
		}
		return con.baseType(type());
	}

	public boolean isClassifiedWith(String conceptKey) throws JAXRException {
		for (RegistryObject c : owned("classifications")) {
			Concept k = ((Classification) c).getConcept();
			if (k != null && k.getKey().getId().equals(conceptKey)) {
				return true;
			}
		}
		return false;
	}

	public Organization getSubmittingOrganization() {
		return (Organization) ref("submittingOrganization");
	}

	public void setSubmittingOrganization(Organization org) {
		setRef("submittingOrganization", org);
	}

	public void addClassification(Classification c) {
		((RegistryObjectImpl) c).setOwner("classifications", this);
	}

	public void removeClassification(Classification c) {
		owned("classifications").remove(c);
	}

	public Collection getClassifications() {
		return ownedCopy("classifications");
	}

	public void addAssociation(Association a) {
		((RegistryObjectImpl) a).setOwner("associations", this);
	}

	public void removeAssociation(Association a) {
		owned("associations").remove(a);
	}

	public void removeAssociations(Collection c) {
		owned("associations").removeAll(c);
	}

	/** The associations this object is the source of. */
	public Collection getAssociations() {
		return ownedCopy("associations");
	}

	public void addExternalLink(ExternalLink l) {
		addRef("externalLinks", l);
	}

	public void removeExternalLink(ExternalLink l) {
		removeRef("externalLinks", l);
	}

	public void removeExternalLinks(Collection c) {
		for (Object o : c) {
			removeRef("externalLinks", o);
		}
	}

	public Collection getExternalLinks() {
		return refs("externalLinks");
	}

	public void addSlot(Slot s) throws JAXRException {
		slots.put(s.getName(), (SlotImpl) s);
	}

	public void removeSlot(String name) {
		slots.remove(name);
	}

	public Slot getSlot(String name) {
		return slots.get(name);
	}

	public Collection getSlots() {
		return new ArrayList<Slot>(slots.values());
	}

	// ---- child concepts of a Concept or ClassificationScheme
	public void addChildConcept(Concept c) {
		((RegistryObjectImpl) c).setOwner("childConcepts", this);
	}

	public void removeChildConcept(Concept c) {
		owned("childConcepts").remove(c);
	}

	public Collection getChildrenConcepts() {
		return ownedCopy("childConcepts");
	}

	public String toXML() throws JAXRException { throw new UnsupportedCapabilityException(); }
	/**
	 * JAXR's RegistryObject accepts whole collections in its set, add and remove methods for
	 * classifications, associations, external links and slots. This stub throws
	 * UnsupportedCapabilityException for those bulk forms. The single-item methods above still
	 * work, as do removeAssociations and removeExternalLinks.
	 */
	public void setClassifications(Collection c) throws JAXRException { throw new UnsupportedCapabilityException(); }
	public Collection getAuditTrail() throws JAXRException { throw new UnsupportedCapabilityException(); }
	public void setAssociations(Collection c) throws JAXRException { throw new UnsupportedCapabilityException(); }
	public Collection getAssociatedObjects() throws JAXRException { throw new UnsupportedCapabilityException(); }
	/**
	 * JAXR lets any registry object add, remove, set and list external identifiers. This stub
	 * keeps none: all six of their methods, here and below, throw UnsupportedCapabilityException.
	 */
	public void addExternalIdentifiers(Collection c) throws JAXRException { throw new UnsupportedCapabilityException(); }
	public void removeExternalIdentifiers(Collection c) throws JAXRException { throw new UnsupportedCapabilityException(); }
	public void setExternalIdentifiers(Collection c) throws JAXRException { throw new UnsupportedCapabilityException(); }
	public void setExternalLinks(Collection c) throws JAXRException { throw new UnsupportedCapabilityException(); }
	public Collection getRegistryPackages() throws JAXRException { throw new UnsupportedCapabilityException(); }
	/**
	 * JAXR returns the LifeCycleManager that created the object. This stub throws instead, even
	 * though the object holds its connection in con.
	 */
	public LifeCycleManager getLifeCycleManager() throws JAXRException { throw new UnsupportedCapabilityException(); }
	public void addClassifications(Collection c) throws JAXRException { throw new UnsupportedCapabilityException(); }
	public void removeClassifications(Collection c) throws JAXRException { throw new UnsupportedCapabilityException(); }
	public void addAssociations(Collection c) throws JAXRException { throw new UnsupportedCapabilityException(); }
	public void addExternalIdentifier(ExternalIdentifier e) throws JAXRException { throw new UnsupportedCapabilityException(); }
	public void removeExternalIdentifier(ExternalIdentifier e) throws JAXRException { throw new UnsupportedCapabilityException(); }
	public Collection getExternalIdentifiers() throws JAXRException { throw new UnsupportedCapabilityException(); }
	public void addExternalLinks(Collection c) throws JAXRException { throw new UnsupportedCapabilityException(); }
	public void addSlots(Collection c) throws JAXRException { throw new UnsupportedCapabilityException(); }
	public void removeSlots(Collection names) throws JAXRException { throw new UnsupportedCapabilityException(); }
}
