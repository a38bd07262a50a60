/* Part of the stand-in registry server (stubs/): collects the objects of a web service or asset. */
package com.synenia.jaxr.webservice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.xml.registry.BusinessQueryManager;
import javax.xml.registry.JAXRException;
import javax.xml.registry.infomodel.Association;
import javax.xml.registry.infomodel.ExternalLink;
import javax.xml.registry.infomodel.Organization;
import javax.xml.registry.infomodel.RegistryEntry;
import javax.xml.registry.infomodel.RegistryObject;
import javax.xml.registry.infomodel.Service;
import javax.xml.registry.infomodel.ServiceBinding;
import javax.xml.registry.infomodel.SpecificationLink;

import com.synenia.jaxr.common.JAXRBasics;
import com.synenia.jaxr.common.ObjectRelation;
import com.synenia.jaxr.common.WebDAVFolderBasics;
import com.synenia.jaxr.impl.WebSupport;
import com.synenia.permission.ObjectModifiedPermissionCheck;

/**
 * Components: the roots, a service's bindings with their specification links and specification
 * objects, and every object reached from a component through an association whose type the
 * roots' object types declare (WebServiceOperation.getObjectRelation). The object list adds the
 * other objects the components' associations reach (version associations are never followed).
 * External links: mode 2 the components' links, mode 3 the links of all collected objects.
 * Each non-root object (bindings and specification links excepted) must pass the permission
 * checks (else denied), must not be foreign unless isCollectForeignObjects(), and if shared
 * follows permitSharedObjects() / isSharedAssetsConsidered(). Services reached are kept apart as
 * additional services when isCollectAdditionalServices().
 */
public abstract class WebServiceAbstractCollector {
	private final BusinessQueryManager qMgr;
	private final WebServiceCollectorParameters params;
	private final List<RegistryObject> roots = new ArrayList<RegistryObject>();
	private final Set<RegistryObject> seen = new HashSet<RegistryObject>();
	private final List<RegistryObject> components = new ArrayList<RegistryObject>();
	private final List<RegistryObject> componentOut = new ArrayList<RegistryObject>();
	private final List<RegistryObject> otherOut = new ArrayList<RegistryObject>();
	private final Collection<Association> assocs = new LinkedHashSet<Association>();
	private final Collection<Service> additionalServices = new ArrayList<Service>();
	private final Collection<RegistryObject> denied = new ArrayList<RegistryObject>();
	private final Collection<ExternalLink> deniedElinks = new ArrayList<ExternalLink>();
	private final Collection<String> webdavURIs = new LinkedHashSet<String>();
	private Set<RegistryObject> history;

	public WebServiceAbstractCollector(BusinessQueryManager q, Collection<?> specificationObjects,
			WebServiceCollectorParameters params) throws JAXRException {
		this.qMgr = q;
		this.params = params;
		for (Object o : specificationObjects) {
			roots.add((RegistryObject) o);
		}
		collect();
	}

	public WebServiceAbstractCollector(BusinessQueryManager q, RegistryEntry root, WebServiceCollectorParameters params)
			throws JAXRException {
		this.qMgr = q;
		this.params = params;
		roots.add(root);
		collect();
	}

	private void collect() throws JAXRException {
		Set<String> declared = new HashSet<String>();
		for (RegistryObject root : roots) {
			Collection<ObjectRelation> rels = WebServiceOperation.getObjectRelation(root.getObjectType());
			if (rels != null) {
				for (ObjectRelation r : rels) {
					declared.add(r.getAssociationType());
				}
			}
		}
		for (RegistryObject root : roots) {
			addComponent(root);
			if (root instanceof Service) {
				for (Object b : ((Service) root).getServiceBindings()) {
					addComponent((ServiceBinding) b);
					for (Object sl : ((ServiceBinding) b).getSpecificationLinks()) {
						addComponent((SpecificationLink) sl);
						RegistryObject spec = ((SpecificationLink) sl).getSpecificationObject();
						if (spec != null && accept(spec)) {
							addComponent(spec);
						}
					}
				}
			}
		}
		for (int i = 0; i < components.size(); i++) {
			for (Object o : components.get(i).getAssociations()) {
				Association a = (Association) o;
				RegistryObject t = a.getTargetObject();
				if (t != null && !WebSupport.isVersionAssociation(a)
						&& declared.contains(a.getAssociationType().getKey().getId()) && accept(t)) {
					addComponent(t);
				}
			}
		}
		List<RegistryObject> others = new ArrayList<RegistryObject>();
		for (RegistryObject c : components) {
			for (Object o : c.getAssociations()) {
				Association a = (Association) o;
				addAssoc(a);
				RegistryObject t = a.getTargetObject();
				if (t != null && !WebSupport.isVersionAssociation(a) && accept(t)) {
					others.add(t);
					add(otherOut, t);
				}
			}
			if (params.isIncludeTargetAssocs()) {
				for (Object o : JAXRBasics.findSourceAssociations(qMgr, c)) {
					addAssoc((Association) o);
				}
			}
		}
		int mode = params.getIncludeExternalLinks();
		if (mode == 2 || mode == 3) {
			addLinks(components, componentOut);
		}
		if (mode == 3) {
			addLinks(others, otherOut);
		}
	}

	/** Decides a non-root object once; true when it is to be collected (and not yet placed). */
	private boolean accept(RegistryObject ro) throws JAXRException {
		if (!seen.add(ro)) {
			return false;
		}
		for (ObjectModifiedPermissionCheck check : params.getChecks()) {
			if (!check.isPermitted(qMgr, ro)) {
				if (ro instanceof ExternalLink) {
					deniedElinks.add((ExternalLink) ro);
				} else {
					denied.add(ro);
				}
				return false;
			}
		}
		if (!isCollectForeignObjects() && isForeign(ro)) {
			return false;
		}
		boolean permit = permitSharedObjects();
		if ((!permit || !isSharedAssetsConsidered()) && isShared(ro) && (!permit || JAXRBasics.isAsset(ro))) {
			return false;
		}
		if (ro instanceof Service && isCollectAdditionalServices()) {
			additionalServices.add((Service) ro);
			return false;
		}
		return true;
	}

	/** Foreign: submitted by an organization other than the (first) root's. */
	private boolean isForeign(RegistryObject ro) throws JAXRException {
		Organization rootOrg = roots.get(0).getSubmittingOrganization();
		Organization org = ro.getSubmittingOrganization();
		return rootOrg != null && org != null && !rootOrg.getKey().getId().equals(org.getKey().getId());
	}

	/**
	 * Shared: also held by, or the target of an association (not a version association) from, an
	 * object not collected. The components of the roots' older versions do not count: a purge,
	 * the one caller that excludes shared objects, deletes those versions as well.
	 */
	private boolean isShared(RegistryObject ro) throws JAXRException {
		Collection<RegistryObject> users = new ArrayList<RegistryObject>();
		if (ro instanceof ExternalLink) {
			for (Object o : ((ExternalLink) ro).getLinkedObjects()) {
				users.add((RegistryObject) o);
			}
		} else {
			for (Object o : JAXRBasics.findSourceAssociations(qMgr, ro)) {
				if (!WebSupport.isVersionAssociation((Association) o)) {
					users.add(((Association) o).getSourceObject());
				}
			}
		}
		for (RegistryObject u : users) {
			if (!components.contains(u) && !history().contains(u)) {
				return true;
			}
		}
		return false;
	}

	private Set<RegistryObject> history() throws JAXRException {
		if (history == null) {
			history = new HashSet<RegistryObject>();
			for (RegistryObject v : roots) {
				while ((v = predecessor(v)) != null) {
					WebServiceAbstractCollector older = new WebServiceAbstractCollector(qMgr, List.of(v), params) {
						public boolean permitSharedObjects() {
							return true;
						}
					};
					history.addAll(older.components);
				}
			}
		}
		return history;
	}

	private static RegistryObject predecessor(RegistryObject ro) throws JAXRException {
		for (Object o : ro.getAssociations()) {
			if (WebSupport.isVersionAssociation((Association) o)) {
				return ((Association) o).getTargetObject();
			}
		}
		return null;
	}

	private void addComponent(RegistryObject ro) throws JAXRException {
		seen.add(ro);
		components.add(ro);
		add(componentOut, ro);
	}

	private void add(List<RegistryObject> out, RegistryObject ro) throws JAXRException {
		Object o = getObject(ro);
		if (o != null) {
			out.add((RegistryObject) o);
		}
	}

	private void addAssoc(Association a) throws JAXRException {
		Object o = getAssocObject(a);
		if (o != null) {
			assocs.add((Association) o);
		}
	}

	private void addLinks(List<RegistryObject> holders, List<RegistryObject> out) throws JAXRException {
		for (RegistryObject h : holders) {
			for (Object o : h.getExternalLinks()) {
				ExternalLink el = (ExternalLink) o;
				if (accept(el)) {
					add(out, el);
					if (WebDAVFolderBasics.isWebDAVAddress(el.getExternalURI())) {
						webdavURIs.add(el.getExternalURI());
					}
				}
			}
		}
	}

	/** All collected objects: components and their links, then the other objects and their links. */
	public Collection<RegistryObject> getObjectList() {
		Collection<RegistryObject> list = new ArrayList<RegistryObject>(componentOut);
		list.addAll(otherOut);
		return list;
	}

	protected Collection<RegistryObject> getComponentObjects() {
		return new ArrayList<RegistryObject>(componentOut);
	}

	protected Collection<Association> getAssocList() {
		return new ArrayList<Association>(assocs);
	}

	protected Collection<Service> getAdditionalServices() {
		return new ArrayList<Service>(additionalServices);
	}

	protected BusinessQueryManager getQMgr() throws JAXRException {
		return qMgr;
	}

	public Collection<RegistryObject> getDeniedObjects() throws JAXRException {
		return new ArrayList<RegistryObject>(denied);
	}

	/** Number of objects and links the permission checks denied. */
	public int getUnprivilegedAccesses() throws JAXRException {
		return denied.size() + deniedElinks.size();
	}

	public Collection<ExternalLink> getDeniedElinks() throws JAXRException {
		return new ArrayList<ExternalLink>(deniedElinks);
	}

	/** WebDAV URIs of the collected links. */
	public Collection<String> getWebdavURIs() throws JAXRException {
		return new ArrayList<String>(webdavURIs);
	}

	public abstract boolean permitSharedObjects();

	protected boolean isCollectForeignObjects() {
		return false;
	}

	protected boolean isSharedAssetsConsidered() {
		return true;
	}

	protected boolean isCollectAdditionalServices() {
		return false;
	}

	/** Per-object hook: what goes into the lists for a collected object (null = nothing). */
	protected Object getObject(RegistryObject ro) throws JAXRException {
		return ro;
	}

	/** Per-association hook, like getObject. */
	protected Object getAssocObject(Association a) throws JAXRException {
		return a;
	}
}
