/* Part of the stand-in registry server (stubs/): helpers of the JAXR client library. */
package com.synenia.jaxr.common;

import java.util.ArrayList;
import java.util.Collection;

import javax.xml.registry.BulkResponse;
import javax.xml.registry.BusinessQueryManager;
import javax.xml.registry.JAXRException;
import javax.xml.registry.infomodel.Association;
import javax.xml.registry.infomodel.Classification;
import javax.xml.registry.infomodel.ClassificationScheme;
import javax.xml.registry.infomodel.Concept;
import javax.xml.registry.infomodel.ExternalLink;
import javax.xml.registry.infomodel.RegistryEntry;
import javax.xml.registry.infomodel.RegistryObject;
import javax.xml.registry.infomodel.Slot;

import com.synenia.jaxr.SyneNiaQueryManager;
import com.synenia.jaxr.impl.RegistryObjectImpl;
import com.synenia.jaxr.impl.Store;
import com.synenia.jaxr.infomodel.SyneNiaRegistryObject;

public final class JAXRBasics {
	public static final String ASSET = "uddi:0890ce6f-eab5-11dc-97f4-a62991caebeb";

	private JAXRBasics() {
	}

	/** Throws the first exception of br, else returns its collection. */
	public static Collection analyseBulkResponse(BulkResponse br) throws JAXRException {
		Collection<?> ex = br.getExceptions();
		if (ex != null && !ex.isEmpty()) {
			throw (JAXRException) ex.iterator().next();
		}
		return br.getCollection();
	}

	/** The object's name ("" if it has none or is null). */
	public static String getJAXRObjectName(RegistryObject ro) {
		try {
			String n = ro == null || ro.getName() == null ? null : ro.getName().getValue();
			return n == null ? "" : n;
		} catch (JAXRException e) {
			return "";
		}
	}

	public static Collection<String> getDefaultFindQualifier() {
		return new ArrayList<String>();
	}

	/** Kind, key and name, for diagnostics. */
	public static String getObjectInfo(RegistryObject ro) {
		return String.valueOf(ro);
	}

	/** Kind, key, name and version, for diagnostics; b: with the user version. */
	public static String getObjectInfoWithVersion(RegistryObject ro, boolean b) {
		if (ro == null) {
			return "null";
		}
		try {
			StringBuilder s = new StringBuilder(String.valueOf(ro));
			if (ro instanceof RegistryEntry) {
				RegistryEntry re = (RegistryEntry) ro;
				s.append(" v").append(re.getMajorVersion()).append('.').append(re.getMinorVersion());
				if (b && re.getUserVersion() != null) {
					s.append(" (").append(re.getUserVersion()).append(')');
				}
			} else {
				for (Object o : ro.getSlots()) {
					Slot slot = (Slot) o;
					if (slot.getName().startsWith("{" + Store.VERSIONING_NS + "}") && (b || !slot.getName().endsWith("UserVersion"))) {
						s.append(' ').append(slot.getName().substring(Store.VERSIONING_NS.length() + 2)).append('=').append(slot.getValues());
					}
				}
			}
			return s.toString();
		} catch (JAXRException e) {
			return ro + " (" + e + ")";
		}
	}

	/** Associations whose target is target. */
	public static Collection<Association> findSourceAssociations(BusinessQueryManager q, RegistryObject target)
			throws JAXRException {
		return analyseBulkResponse(q.findAssociations(null, null, target.getKey().getId(), null));
	}

	/** Same, limited to sources of that object type (concept value) and that association type (key or value). */
	public static Collection<Association> findSourceAssociations(BusinessQueryManager q, RegistryObject target,
			String sourceObjectType, String assocType) throws JAXRException {
		Collection<Association> l = new ArrayList<Association>();
		for (Association a : findSourceAssociations(q, target)) {
			Concept t = a.getAssociationType();
			RegistryObject src = a.getSourceObject();
			Concept st = src == null ? null : src.getObjectType();
			if ((assocType == null || t != null && (assocType.equals(t.getKey().getId()) || assocType.equals(t.getValue())))
					&& (sourceObjectType == null || st != null
							&& (sourceObjectType.equals(st.getValue()) || sourceObjectType.equals(st.getKey().getId())))) {
				l.add(a);
			}
		}
		return l;
	}

	/** A link pointing at that WebDAV file (path relative to the WebDAV base), else null. */
	public static ExternalLink findExternalLink(BusinessQueryManager q, String relativeWebdavName) throws JAXRException {
		String rel = "/ino:dav/ino:dav/" + relativeWebdavName.replaceFirst("^/+", "");
		for (Object o : analyseBulkResponse(((SyneNiaQueryManager) q).findObjects(null, "ExternalLink", null, null, null, null, null))) {
			ExternalLink l = (ExternalLink) o;
			if (l.getExternalURI() != null && l.getExternalURI().endsWith(rel)) {
				return l;
			}
		}
		return null;
	}

	/** Classified with the concept of that value in the scheme of that name. */
	public static boolean isInternalClassified(RegistryObject ro, String scheme, String concept) throws JAXRException {
		for (Object o : ro.getClassifications()) {
			Concept c = ((Classification) o).getConcept();
			ClassificationScheme s = c == null ? null : c.getClassificationScheme();
			if (s != null && concept.equals(c.getValue()) && scheme.equals(getJAXRObjectName(s))) {
				return true;
			}
		}
		return false;
	}

	/** Part of the base content of the registry. */
	public static boolean isPredefined(RegistryObject ro) {
		return ((RegistryObjectImpl) ro).isPredefined();
	}

	/** Its object type is classified as an asset. */
	public static boolean isAsset(RegistryObject ro) throws JAXRException {
		Concept t = ro.getObjectType();
		return t != null && ((SyneNiaRegistryObject) t).isClassifiedWith(ASSET);
	}
}
