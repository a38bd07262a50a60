/*
 * Collects the registry objects that belong to a service for versioning, with an
 * ObjectModifiedPermissionCheck added to the collector parameters. Depending on onlyComponents,
 * every accessor reads either the base collector's component objects or its full object list
 * through getCollectedObjects. getObjectList sorts those objects into groups by kind and returns
 * the groups in a fixed order, while the other accessors each filter out one kind. Additional
 * services come from the base collector only when root-service versioning is on.
 */
package com.synenia.registry.versionmanagementservices;

import com.synenia.jaxr.webservice.WebServiceAbstractCollector;
import com.synenia.jaxr.webservice.WebServiceCollectorParameters;
import com.synenia.jaxr.webservice.WebServiceRegistrator;
import com.synenia.permission.ObjectModifiedPermissionCheck;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import javax.xml.registry.BusinessQueryManager;
import javax.xml.registry.JAXRException;
import javax.xml.registry.infomodel.Concept;
import javax.xml.registry.infomodel.ExternalLink;
import javax.xml.registry.infomodel.RegistryObject;
import javax.xml.registry.infomodel.Service;
import javax.xml.registry.infomodel.ServiceBinding;
import javax.xml.registry.infomodel.SpecificationLink;

public class VersionServiceCollector extends WebServiceAbstractCollector {

	private Service service = null;
	/**
	 * When true, getCollectedObjects reads only the base collector's component objects instead of
	 * its whole object list.
	 */
	private boolean onlyComponents = false;

	/**
	 * Gates getAdditionalServices: when false it returns an empty list.
	 */
	private boolean rootServiceVersioning;

	public VersionServiceCollector(BusinessQueryManager qMgr, Service service,
			boolean onlyComponents, boolean rootServiceVersioning) throws JAXRException {
		
		// The parameters come from a static method because nothing can run before super; the
		// fields are set only after it returns.
		super(qMgr, service, getCollectorParams(onlyComponents));
		
		this.service = service;
		this.onlyComponents = onlyComponents;
		
		this.rootServiceVersioning = rootServiceVersioning;
	}

	/**
	 * returns the collected objects sorted by kind: concepts, operations,
	 * interfaces, others and sub services. The service itself, specification
	 * links and service bindings are left out.
	 * 
	 * @return sorted collection of registry objects.
	 */
	@SuppressWarnings("unchecked")
	public Collection getObjectList() {
		Collection<RegistryObject> objectList = getCollectedObjects();
		Iterator<RegistryObject> iter = objectList.iterator();

		Collection<RegistryObject> concepts = new ArrayList<RegistryObject>();
		Collection<RegistryObject> inters = new ArrayList<RegistryObject>();
		Collection<RegistryObject> opers = new ArrayList<RegistryObject>();
		Collection<RegistryObject> others = new ArrayList<RegistryObject>();
		Collection<Service> subServices = new ArrayList<Service>();

		while (iter.hasNext()) {
			RegistryObject regObj = iter.next();
			// The target service is matched with equals, so any object equal to it is left out as
			// well.
			if (regObj.equals(service))
				// the service is the target object
				continue;
			// Specification links and service bindings are dropped before the kind is tested, so
			// they end up in no group.
			if (regObj instanceof SpecificationLink
					|| regObj instanceof ServiceBinding) {
				continue;
			}
			// The order of the tests matters: concepts and services are grouped before the
			// interface and operation checks run, and an object that passes both of those checks
			// goes only to interfaces.
			if (regObj instanceof Concept) {
				concepts.add(regObj);
			} else if (regObj instanceof Service) {
				subServices.add((Service) regObj);
			} else if (isInterface(regObj)) {
				inters.add(regObj);
			} else if (isOperation(regObj)) {
				opers.add(regObj);
			} else {
				others.add(regObj);
			}
		}

		// Example: collected [operation, concept, sub service, other] comes out as [concept,
		// operation, other, sub service].
		Collection<RegistryObject> sortedObjectList = new ArrayList<RegistryObject>();

		sortedObjectList
				.addAll(concepts);
		sortedObjectList.addAll(opers);
		sortedObjectList.addAll(inters);
		sortedObjectList.addAll(others);
		sortedObjectList.addAll(subServices);

		return sortedObjectList;
	}

	/**
	 * returns all external links of the collected objects.
	 */
	@SuppressWarnings("unchecked")
	public Collection<ExternalLink> getAllExternalLinks() {
		// A HashSet drops duplicate links, so each equal link appears once and the result has no
		// fixed order.
		Collection<ExternalLink> elinkObjects = new HashSet<ExternalLink>();
		Iterator<RegistryObject> iterator = getCollectedObjects().iterator();
		while (iterator.hasNext()) {
			RegistryObject regObj = iterator.next();
			if (regObj instanceof ExternalLink) {
				elinkObjects.add((ExternalLink) regObj);
			}
		}
		return elinkObjects;
	}

	@SuppressWarnings("unchecked")
	public Collection<RegistryObject> getInterfaceObjects() {
		// Unlike getObjectList, this keeps every object that isInterface accepts, without skipping
		// the service, specification links or bindings.
		Collection<RegistryObject> interfaceObjects = new ArrayList<RegistryObject>();
		Iterator<RegistryObject> iterator = getCollectedObjects().iterator();
		while (iterator.hasNext()) {
			RegistryObject regObj = iterator.next();
			if (isInterface(regObj)) {
				interfaceObjects.add(regObj);
			}
		}
		return interfaceObjects;
	}

	@SuppressWarnings("unchecked")
	public Collection<RegistryObject> getOperationObjects() {
		// Same filter pattern as getInterfaceObjects, using isOperation.
		Collection<RegistryObject> operationObjects = new ArrayList<RegistryObject>();
		Iterator<RegistryObject> iterator = getCollectedObjects().iterator();
		while (iterator.hasNext()) {
			RegistryObject regObj = iterator.next();
			if (isOperation(regObj)) {
				operationObjects.add(regObj);
			}
		}
		return operationObjects;
	}

	protected Service getService() {
		return service;
	}

	/**
	 * Every accessor in this class reads through here, so onlyComponents decides the source for
	 * all of them.
	 */
	protected Collection<RegistryObject> getCollectedObjects() {
		return (onlyComponents ? super.getComponentObjects() : super
				.getObjectList());
	}

	/**
	 * checks if the jaxr of the registry object is an interface object.
	 * 
	 * @param regObj
	 *            the registry object.
	 * @return true if interface object
	 */
	private boolean isInterface(RegistryObject regObj) {
		try {
			return WebServiceRegistrator.isInterfaceObject(regObj);
		} catch (JAXRException e) {
			return false;
		}
	}

	/**
	 * checks if the jaxr of the registry object is an operation object.
	 * 
	 * @param regObj
	 *            the registry object.
	 * @return true if operation object.
	 */
	private boolean isOperation(RegistryObject regObj) {
		try {
			return WebServiceRegistrator.isOperationObject(regObj);
		} catch (JAXRException e) {
			return false;
		}
	}

	@Override
	public boolean permitSharedObjects() {
		return true;
	}

	protected boolean isCollectAdditionalServices() {
		return true;
	}

	protected boolean isCollectAuditTrail() {
		return false;
	}

	@SuppressWarnings("unchecked")
	public Collection getAdditionalServices() {
		// Returns a new empty list rather than null when root-service versioning is off.
		return (rootServiceVersioning ? super.getAdditionalServices() : new ArrayList());
	}

	private static WebServiceCollectorParameters getCollectorParams(
			boolean onlyComponents) throws JAXRException {

		// The constructor argument is 2 for component-only collection and 3 otherwise; the same
		// permission check is added in both cases.
		WebServiceCollectorParameters params = (onlyComponents ? new WebServiceCollectorParameters(
				2)
				: new WebServiceCollectorParameters(
						3));

		params.add(new ObjectModifiedPermissionCheck());
		return params;
	}
}
