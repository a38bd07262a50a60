package com.synenia.registry.versionmanagementservices;

import com.synenia.jaxr.SyneNiaConnection;
import com.synenia.jaxr.SyneNiaRegistryService;
import com.synenia.jaxr.JAXRAccessor;
import com.synenia.jaxr.common.JAXRBasics;
import com.synenia.jaxr.infomodel.SyneNiaRegistryObject;
import com.synenia.jaxr.webservice.WebServiceAbstractCollector;
import com.synenia.jaxr.webservice.WebServiceCollectorParameters;
import com.synenia.jaxr.webservice.WebServiceRegistrator;
import com.softwareag.synenia.dynloader.DynamicJarHandler;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;

import javax.xml.registry.BusinessQueryManager;
import javax.xml.registry.Connection;
import javax.xml.registry.JAXRException;
import javax.xml.registry.infomodel.Key;
import javax.xml.registry.infomodel.RegistryEntry;
import javax.xml.registry.infomodel.RegistryObject;
import javax.xml.registry.infomodel.Service;

import org.apache.log4j.Logger;

/**
 * This collector collects all objects for deletion of a Web service or another
 * component (asset). For a virtual service the objects of the virtual service
 * collector are added as well.
 */

public class VersionServicePurgeCollector extends WebServiceAbstractCollector {

	private static final Logger logger = Logger
			.getLogger(VersionServicePurgeCollector.class);

	/**
	 * Read once when the class loads, so later log level changes do not affect the debug output
	 * here.
	 */
	private static final boolean logDebug = logger.isDebugEnabled();

	// jaxr objects collected from a virtual service
	private Collection<RegistryObject> virtualServiceObjects = new ArrayList<RegistryObject>();

	// webdav uris collected from a virtual service
	private Collection<String> virtualServiceWebdav = new ArrayList<String>();

	// used to collect assoc and parent-objects for collecting the keys
	private VersionAssocCollection versionAssocCollection = null;

	public VersionServicePurgeCollector(BusinessQueryManager qMgr,
			Service jaxrService, WebServiceCollectorParameters params)
			throws JAXRException {

		super(qMgr, jaxrService, params);
		// Only this constructor collects virtual service objects. With the schemaHolder
		// constructor both lists stay empty and getAllKeys returns only the collected keys.
		collectVirtual(jaxrService);
	}

	public VersionServicePurgeCollector(BusinessQueryManager qMgr,
			RegistryEntry schemaHolder, WebServiceCollectorParameters params)
			throws JAXRException {

		super(qMgr, schemaHolder, params);
	}

	/**
	 * gets the cached VersionAssocCollection instance used to collect assocs on
	 * parent objects.
	 */
	private VersionAssocCollection getVersionAssocCollection()
			throws JAXRException {

		// Created on first use and reused for the lifetime of this collector.
		if (versionAssocCollection == null) {
			JAXRAccessor jaxr = new JAXRAccessor(
					(SyneNiaConnection) getConnection());
			versionAssocCollection = new VersionAssocCollection(
					new VersionAssociation(jaxr));
		}
		return versionAssocCollection;
	}

	/**
	 * returns a JAXR connection of this collector's
	 * JAXRService/QueryManager/Connection
	 */
	private Connection getConnection() throws JAXRException {
		SyneNiaRegistryService rs = (SyneNiaRegistryService) getQMgr()
				.getRegistryService();
		return rs.getConnection();
	}

	/**
	 * collects the registry objects and WebDAV uris of a virtual service
	 * 
	 * @param jaxrService
	 *            is the virtual Service
	 */
	private void collectVirtual(Service jaxrService) throws JAXRException {
		if (logDebug) {
			logger.debug("VersionServicePurgeCollector.collectVirtual: "
					+ jaxrService + ": "
					+ WebServiceRegistrator.isVirtualService(jaxrService));
		}
		if (WebServiceRegistrator.isVirtualService(jaxrService)) {
			Collection<?> objectCollection = getPolicyObjects(jaxrService);
			if (logDebug) {
				logger.debug("VersionServicePurgeCollector collection: "
						+ objectCollection.size());
			}

			for (Object obj : objectCollection) {
				if (logDebug) {
					logger.debug("VersionServicePurgeCollector next object: "
							+ obj);
				}
				// Entries that are neither registry objects nor strings are ignored.
				if (obj instanceof RegistryObject) {
					virtualServiceObjects.add((RegistryObject) obj);
				}
				if (obj instanceof String) {
					virtualServiceWebdav.add((String) obj);
				}
			}
		}
	}

	/**
	 * creates a virtual service collector class with dynamic class loading and
	 * returns its registry objects and WebDAV uris. If loading fails, this
	 * method returns an empty collection
	 */
	@SuppressWarnings("unchecked")
	private Collection<?> getPolicyObjects(Service jaxrService) {
		if (logDebug) {
			logger.debug("VersionServicePurgeCollector.getPolicyObjects: "
					+ JAXRBasics.getObjectInfo(jaxrService));
		}

		Collection result = new ArrayList();

		try {
			SyneNiaConnection conn = (SyneNiaConnection) getConnection();

			// The class is loaded by name at runtime through this connection's URL, credentials
			// and SSL properties. Any failure here or below is logged as a warning, and the
			// objects collected so far are returned.
			Class clazz = DynamicJarHandler
					.obtainClass(
							"com.softwareag.synenia.assetmanagement.impl.VirtualServiceCollector",
							"JAXR", conn.getQueryManagerURL(),
							conn.getCredentials(), conn.getSSLProperties());

			Constructor constructor = clazz.getConstructor(new Class[] {
					Connection.class, Service.class });
			// creates a new instance
			Object collInstance = constructor.newInstance(new Object[] { conn,
					jaxrService });

			Method registryObjectsMethod = clazz
					.getMethod("getComponentRegistryObjects");
			Method webdavUrisMethod = clazz.getMethod("getComponentWebdavURIs");
			// Class.getMethod throws instead of returning null, so this condition always holds
			// when reached.
			if (registryObjectsMethod != null && webdavUrisMethod != null) {
				Collection<SyneNiaRegistryObject> assetObjects = (Collection<SyneNiaRegistryObject>) registryObjectsMethod
						.invoke(collInstance);
				Collection<String> webdavObjects = (Collection<String>) webdavUrisMethod
						.invoke(collInstance);
				// If the second invoke returns null, the second addAll fails and the result keeps
				// only the registry objects.
				result.addAll(assetObjects);
				result.addAll(webdavObjects);
			}
		} catch (Exception e) {
			logger.warn("virtual service collector loading error: " + e);
		}

		return result;
	}

	@SuppressWarnings("unchecked")
	public Collection getObjectList() {
		// Associations come first, then the component objects.
		Collection objects = new ArrayList();
		objects.addAll(getAssocList());
		objects.addAll(super.getComponentObjects());
		return objects;
	}

	/**
	 * Collects all keys of objects which are to be deleted. For the objects of
	 * a virtual service this method also collects the keys of the parent
	 * associations.
	 * 
	 * @return collection of the keys to be deleted.
	 */
	public Collection<Key> getAllKeys() throws JAXRException {

		Collection<Key> purgeKeys = new ArrayList<Key>();
		// Keys follow list order: associations, components, then each virtual object followed by
		// its parent association keys. Duplicate keys are not removed.
		Collection<RegistryObject> objects = getObjectList();
		for (RegistryObject obj : objects) {
			purgeKeys.add(obj.getKey());
		}
		for (RegistryObject obj : virtualServiceObjects) {
			purgeKeys.add(obj.getKey());
			// purgeKeys is passed in so the parent association keys are appended to the same list.
			getVersionAssocCollection().collectParentAssoc(obj, purgeKeys);
		}
		return purgeKeys;
	}

	/**
	 * Deletion excludes shared objects and shared assets but includes foreign objects.
	 */
	@Override
	public boolean permitSharedObjects() {
		return false;
	}

	@Override
	protected boolean isCollectForeignObjects() {
		return true;
	}

	@Override
	protected boolean isSharedAssetsConsidered() {
		return false;
	}

}
