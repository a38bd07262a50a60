/* Part of the stand-in registry server (stubs/): finds registry objects in the current documents. */
package com.synenia.jaxr.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import javax.xml.registry.BulkResponse;
import javax.xml.registry.JAXRException;
import javax.xml.registry.UnsupportedCapabilityException;
import javax.xml.registry.infomodel.Association;
import javax.xml.registry.infomodel.ClassificationScheme;
import javax.xml.registry.infomodel.Concept;
import javax.xml.registry.infomodel.Key;
import javax.xml.registry.infomodel.RegistryEntry;
import javax.xml.registry.infomodel.RegistryObject;

import com.synenia.jaxr.SyneNiaQueryManager;

/**
 * Answers queries by taking object ids from the connection and filtering the objects in memory. In
 * this stub, findObjects accepts only an object type and name patterns and throws
 * UnsupportedCapabilityException for any classification, specification, external identifier or
 * external link criteria. Find qualifiers are ignored by every method here, and the
 * getRegistryObjects, caller-association and typed find methods all throw.
 */
public class QueryManagerImpl implements SyneNiaQueryManager {
	private final ConnectionImpl con;

	QueryManagerImpl(ConnectionImpl con) {
		this.con = con;
	}

	public RegistryServiceImpl getRegistryService() {
		return con.getRegistryService();
	}

	public RegistryObject getRegistryObject(String id) {
		return con.getObject(id);
	}

	/** The object if it is of that type (a JAXR interface name), else null. */
	public RegistryObject getRegistryObject(String id, String type) {
		RegistryObject o = con.getObject(id);
		return o == null || type == null || type.equalsIgnoreCase(((RegistryObjectImpl) o).type()) || type.equals("RegistryObject")
				|| type.equals("RegistryEntry") && o instanceof RegistryEntry ? o : null;
	}

	/** All objects of objectType ("{ns}Local" or "Local") whose name matches a pattern (% any, _ one). */
	public BulkResponse findObjects(Collection findQualifiers, String objectType, Collection namePatterns,
			Collection classifications, Collection specifications, Collection externalIdentifiers,
			Collection externalLinks) throws JAXRException {
		if (!isEmpty(classifications) || !isEmpty(specifications) || !isEmpty(externalIdentifiers) || !isEmpty(externalLinks)) {
			throw new UnsupportedCapabilityException("findObjects: only object type and name patterns");
		}
		BulkResponseImpl r = new BulkResponseImpl();
		r.collection.addAll(named(objectType.substring(objectType.indexOf('}') + 1), namePatterns));
		return r;
	}

	private List<RegistryObject> named(String type, Collection patterns) {
		List<RegistryObject> l = new ArrayList<RegistryObject>();
		for (String id : con.keysOf(type, null, null)) {
			RegistryObject o = con.getObject(id);
			String name = String.valueOf(((RegistryObjectImpl) o).getName().getValue());
			boolean match = isEmpty(patterns);
			for (Object p : isEmpty(patterns) ? new ArrayList<Object>() : patterns) {
				match |= like(p.toString()).matcher(name).matches();
			}
			if (match) {
				l.add(o);
			}
		}
		return l;
	}

	private static Pattern like(String pattern) {
		StringBuilder b = new StringBuilder();
		for (String part : pattern.split("(?=[%_])|(?<=[%_])")) {
			b.append(part.equals("%") ? ".*" : part.equals("_") ? "." : Pattern.quote(part));
		}
		return Pattern.compile(b.toString(), Pattern.DOTALL);
	}

	private static boolean isEmpty(Collection c) {
		return c == null || c.isEmpty();
	}

	/** Stored associations matching the given source id, target id and types (null: any). */
	public BulkResponse findAssociations(Collection findQualifiers, String sourceObjectId, String targetObjectId,
			Collection associationTypes) throws JAXRException {
		Set<RegistryObject> cand = new LinkedHashSet<RegistryObject>();
		for (String id : con.keysOf("Association", targetObjectId == null ? null : "targetObject", targetObjectId)) {
			cand.add(con.getObject(id));
		}
		BulkResponseImpl r = new BulkResponseImpl();
		for (RegistryObject o : cand) {
			Association a = (Association) o;
			if (matches(a.getSourceObject(), sourceObjectId) && matches(a.getTargetObject(), targetObjectId)
					&& (isEmpty(associationTypes) || a.getAssociationType() != null && isType(a.getAssociationType(), associationTypes))) {
				r.collection.add(a);
			}
		}
		return r;
	}

	private static boolean matches(RegistryObject o, String id) throws JAXRException {
		return id == null || o != null && id.equals(o.getKey().getId());
	}

	private static boolean isType(Concept type, Collection types) throws JAXRException {
		for (Object t : types) {
			if (t instanceof Concept ? type.equals(t) : type.getKey().getId().equals(t.toString())) {
				return true;
			}
		}
		return false;
	}

	/** The first scheme whose name matches namePattern. */
	public ClassificationScheme findClassificationSchemeByName(Collection findQualifiers, String namePattern) {
		List<String> p = new ArrayList<String>();
		p.add(namePattern);
		List<RegistryObject> l = named("ClassificationScheme", p);
		return l.isEmpty() ? null : (ClassificationScheme) l.get(0);
	}

	/** path: "/" + scheme key id (or name) + "/" + concept values down to the concept. */
	public Concept findConceptByPath(String path) throws JAXRException {
		String[] parts = path.replaceFirst("^/", "").split("/");
		RegistryObject o = con.getObject(parts[0]);
		if (!(o instanceof ClassificationScheme)) {
			o = findClassificationSchemeByName(null, parts[0]);
		}
		for (int i = 1; i < parts.length && o != null; i++) {
			RegistryObject next = null;
			for (RegistryObject c : ((RegistryObjectImpl) o).owned("childConcepts")) {
				if (parts[i].equals(((Concept) c).getValue())) {
					next = c;
				}
			}
			o = next;
		}
		return o instanceof Concept ? (Concept) o : null;
	}

	public BulkResponse getRegistryObjects(Collection keys) throws JAXRException { throw new UnsupportedCapabilityException(); }
	public BulkResponse getRegistryObjects(Collection keys, String type) throws JAXRException { throw new UnsupportedCapabilityException(); }
	public BulkResponse getRegistryObjects() throws JAXRException { throw new UnsupportedCapabilityException(); }
	public BulkResponse getRegistryObjects(String type) throws JAXRException { throw new UnsupportedCapabilityException(); }
	public BulkResponse findCallerAssociations(Collection q, Boolean a, Boolean b, Collection t) throws JAXRException { throw new UnsupportedCapabilityException(); }
	public BulkResponse findOrganizations(Collection q, Collection n, Collection c, Collection s, Collection i, Collection l) throws JAXRException { throw new UnsupportedCapabilityException(); }
	public BulkResponse findServices(Key org, Collection q, Collection n, Collection c, Collection s) throws JAXRException { throw new UnsupportedCapabilityException(); }
	public BulkResponse findServiceBindings(Key service, Collection q, Collection c, Collection s) throws JAXRException { throw new UnsupportedCapabilityException(); }
	public BulkResponse findClassificationSchemes(Collection q, Collection n, Collection c, Collection l) throws JAXRException { throw new UnsupportedCapabilityException(); }
	public BulkResponse findConcepts(Collection q, Collection n, Collection c, Collection i, Collection l) throws JAXRException { throw new UnsupportedCapabilityException(); }
	public BulkResponse findRegistryPackages(Collection q, Collection n, Collection c, Collection l) throws JAXRException { throw new UnsupportedCapabilityException(); }
}
