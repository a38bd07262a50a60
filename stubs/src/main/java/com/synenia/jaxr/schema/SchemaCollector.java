/* Part of the stand-in registry server (stubs/): collects an XML schema and the schemas it imports. */
package com.synenia.jaxr.schema;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

import javax.xml.registry.BusinessQueryManager;
import javax.xml.registry.JAXRException;
import javax.xml.registry.infomodel.Association;
import javax.xml.registry.infomodel.ExternalLink;
import javax.xml.registry.infomodel.RegistryEntry;
import javax.xml.registry.infomodel.RegistryObject;

import com.synenia.jaxr.impl.WebSupport;
import com.synenia.jaxr.webservice.WebServiceCollectorParameters;

/**
 * The schema plus every XML schema reached from it, transitively, through its associations
 * (version associations excluded), and the schemas' external links unless the parameters' mode
 * excludes links (mode below 2).
 */
public class SchemaCollector {
	private final List<RegistryEntry> schemas = new ArrayList<RegistryEntry>();
	private final Collection<ExternalLink> links = new LinkedHashSet<ExternalLink>();

	public SchemaCollector(BusinessQueryManager q, RegistryEntry schema) throws JAXRException {
		this(q, schema, new WebServiceCollectorParameters(3));
	}

	public SchemaCollector(BusinessQueryManager q, RegistryEntry schema, WebServiceCollectorParameters params)
			throws JAXRException {
		schemas.add(schema);
		for (int i = 0; i < schemas.size(); i++) {
			for (Object o : schemas.get(i).getAssociations()) {
				Association a = (Association) o;
				RegistryObject t = a.getTargetObject();
				if (!WebSupport.isVersionAssociation(a) && SchemaClassification.isXMLSchemaObject(q, t)
						&& !schemas.contains(t)) {
					schemas.add((RegistryEntry) t);
				}
			}
		}
		if (params.getIncludeExternalLinks() >= 2) {
			for (RegistryEntry s : schemas) {
				for (Object o : s.getExternalLinks()) {
					links.add((ExternalLink) o);
				}
			}
		}
	}

	/** Schemas followed by their links; a fresh, modifiable list. */
	public Collection<RegistryObject> getObjectList() throws JAXRException {
		Collection<RegistryObject> list = new ArrayList<RegistryObject>(schemas);
		list.addAll(links);
		return list;
	}

	public Collection<RegistryEntry> getSchemaObjects() throws JAXRException {
		return new ArrayList<RegistryEntry>(schemas);
	}

	public Collection<ExternalLink> getAllExternalLinks() throws JAXRException {
		return new ArrayList<ExternalLink>(links);
	}
}
