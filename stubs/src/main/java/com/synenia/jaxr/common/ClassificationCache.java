/* Part of the stand-in registry server (stubs/): concepts looked up by scheme name and value, cached per query manager. */
package com.synenia.jaxr.common;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import javax.xml.registry.BusinessQueryManager;
import javax.xml.registry.JAXRException;
import javax.xml.registry.infomodel.ClassificationScheme;
import javax.xml.registry.infomodel.Concept;

public final class ClassificationCache {
	private static final Map<BusinessQueryManager, Map<String, Concept>> CACHE = new WeakHashMap<BusinessQueryManager, Map<String, Concept>>();

	private ClassificationCache() {
	}

	/** The concept of that value in the scheme of that name, null if absent. */
	public static synchronized Concept getConcept(BusinessQueryManager q, String scheme, String concept) throws JAXRException {
		Map<String, Concept> m = CACHE.get(q);
		if (m == null) {
			m = new HashMap<String, Concept>();
			CACHE.put(q, m);
		}
		String key = scheme + "/" + concept;
		if (!m.containsKey(key)) {
			ClassificationScheme s = q.findClassificationSchemeByName(null, scheme);
			Concept found = null;
			for (Object o : s == null ? java.util.Collections.emptyList() : s.getDescendantConcepts()) {
				if (concept.equals(((Concept) o).getValue())) {
					found = (Concept) o;
					break;
				}
			}
			if (found == null) {
				return null;
			}
			m.put(key, found);
		}
		return m.get(key);
	}
}
