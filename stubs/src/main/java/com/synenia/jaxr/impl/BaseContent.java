/* Part of the stand-in registry server (stubs/): the predefined objects of a new registry. */
package com.synenia.jaxr.impl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.registry.JAXRException;
import javax.xml.registry.infomodel.RegistryObject;

import com.synenia.jaxr.common.JAXRBasics;

/**
 * Builds the predefined schemes and concepts of an empty registry and saves them all in one
 * saveObjects call, throwing its first failure. Each concept hangs under its scheme through
 * childConcepts and takes its name as its value. The Service object-type concept is classified as
 * Asset and Versionable. Only objects given a key here keep the same key in every registry; the
 * rest get random keys from con.create.
 */
final class BaseContent {
	static final String VERSIONABLE = "uddi:8f185bdf-0cac-11de-a1ea-fb2f4f2e2149";
	/** The doctypes: the JAXR interface names of the objects a registry stores. */
	static final String[] TYPES = { "Service", "ServiceBinding", "SpecificationLink", "Organization", "User",
			"Association", "Classification", "Concept", "ClassificationScheme", "ExternalLink", "RegistryPackage",
			"ExtrinsicObject" };
	/** Association types: value, key (null: a new one). */
	private static final String[][] ASSOCIATION_TYPES = { { "Supersedes", null }, { "Contains", null },
			{ "Gateway", "uddi:7dc955c0-0f80-11dd-9334-d5944079e387" },
			{ "HasOperation", "uddi:75b0d9c4-c241-11dd-a7a4-9c990b882237" },
			{ "HasResponse", "uddi:79d33344-c241-11dd-a7a4-be75dca90116" },
			{ "HasAvailability", "uddi:4f67c5ea-1ac7-3d38-c2ee-b31a2467afbb" },
			{ "ImplementationTarget", "uddi:0beb7510-ef73-11dc-9c78-d34e61e9dd5d" },
			{ "ImplementationArtifact", "uddi:b221c749-84a3-f4d8-a679-a2fadf6c45ff" },
			{ "PortTypeDocument", "uddi:9d603f99-257d-8909-86f2-bbe9f3396ea8" },
			{ "PolicyBundle", "uddi:c3558cb9-574b-352b-77ca-de4390edd2e8" },
			{ "UsesPolicy", "uddi:081fbd1d-fcd2-11dc-94c6-8922dde1f463" },
			{ "MessageNotification", "uddi:80c0070f-095a-179f-134e-852c12ec8b8f" },
			{ "SystemNotification", "uddi:73398310-7fc7-11db-81b0-c332959f2796" },
			{ "PolicyParameterDocument", "uddi:6a003c8f-9c16-f387-c674-0ea93a99dc87" },
			{ "PolicyTemplate", "uddi:750a686a-015f-11dd-9919-bdfe2f7c72a1" },
			{ "IssuingAuthority", "uddi:7ee3c03f-fa8d-11dc-bd54-a1de63a8eaa9" },
			{ "ApplicabilitySpecification", "uddi:7ee3c03f-fa8d-11dc-bd54-fc715ec22a24" },
			{ "AssetDocument", "uddi:a539e23d-f04c-bdc8-4fd2-57017679d0b5" } };
	private static final String[] COPY_MODES = { "Versioning", "SourceDeepCopy", "SourceShallowCopy", "SourceRemove",
			"TargetDeepCopy", "TargetShallowCopy", "TargetRemove" };

	private final ConnectionImpl con;
	private final List<RegistryObject> all = new ArrayList<RegistryObject>();

	private BaseContent(ConnectionImpl con) {
		this.con = con;
	}

	static void create(ConnectionImpl con) throws JAXRException {
		BaseContent b = new BaseContent(con);
		RegistryObjectImpl objectType = b.object("ClassificationScheme", RegistryObjectImpl.OBJECT_TYPE_SCHEME, "ObjectType", null);
		RegistryObjectImpl properties = b.object("ClassificationScheme", null, "ObjectTypeProperties", null);
		RegistryObjectImpl asset = b.object("Concept", JAXRBasics.ASSET, "Asset", properties);
		RegistryObjectImpl versionable = b.object("Concept", VERSIONABLE, "Versionable", properties);
		for (String t : TYPES) {
			RegistryObjectImpl c = b.object("Concept", null, t, objectType);
			if (t.equals("Service")) {
				c.addClassification(con.getRegistryService().getBusinessLifeCycleManager().createClassification((ConceptImpl) asset));
				c.addClassification(con.getRegistryService().getBusinessLifeCycleManager().createClassification((ConceptImpl) versionable));
			}
		}
		RegistryObjectImpl associationType = b.object("ClassificationScheme", null, "AssociationType", null);
		for (String[] a : ASSOCIATION_TYPES) {
			b.object("Concept", a[1], a[0], associationType);
		}
		RegistryObjectImpl versioning = b.object("ClassificationScheme", null, "SyneNiaVersioning", null);
		for (String m : COPY_MODES) {
			b.object("Concept", null, m, versioning);
		}
		JAXRBasics.analyseBulkResponse(con.getRegistryService().getBusinessLifeCycleManager().saveObjects(b.all));
	}

	/** A predefined scheme or concept (value = name) with that key (null: a new one) under parent. */
	private RegistryObjectImpl object(String type, String key, String name, RegistryObjectImpl parent) throws JAXRException {
		RegistryObjectImpl o = con.create(type);
		if (key != null) {
			o.setKey(new KeyImpl(key));
		}
		o.setName(new InternationalStringImpl(name));
		o.p.put("predefined", Boolean.TRUE);
		if (parent != null) {
			o.p.put("value", name);
			o.setOwner("childConcepts", parent);
		}
		all.add(o);
		return o;
	}
}
