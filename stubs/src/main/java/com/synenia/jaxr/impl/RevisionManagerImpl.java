/* Part of the stand-in registry server (stubs/): the revisions of a connection's objects (archived documents in v.SyneNia). */
package com.synenia.jaxr.impl;

import com.synenia.jaxr.SyneNiaRevisionManager;
import com.synenia.jaxr.common.JAXRBasics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.registry.JAXRException;
import javax.xml.registry.infomodel.RegistryEntry;
import javax.xml.registry.infomodel.RegistryObject;
import javax.xml.registry.infomodel.Slot;
import javax.xml.xquery.XQException;
import javax.xml.xquery.XQResultSequence;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RevisionManagerImpl implements SyneNiaRevisionManager {
	private final ConnectionImpl con;

	public RevisionManagerImpl(ConnectionImpl con) {
		this.con = con;
	}

	public boolean isEnabled() {
		return con.getStore().revisionsOn();
	}

	public boolean getRevisionStatus() {
		return isEnabled();
	}

	public QName getDoctypeName(String classType) {
		return QName.valueOf(classType);
	}

	public QName getObjectTypeQName(RegistryObject ro) throws JAXRException {
		return QName.valueOf(getObjectTypeName(ro));
	}

	public String getObjectTypeName(RegistryObject ro) throws JAXRException {
		return con.getObjectTypeName(ro);
	}

	/** Runs the query; each resulting element (a stored document's root) becomes a new object. */
	public Collection<RegistryObject> getObjectsFromQuery(String xquery) throws JAXRException {
		Collection<RegistryObject> result = new ArrayList<RegistryObject>();
		try {
			XQResultSequence items = con.getReadonlyXQConnection().createExpression().executeQuery(xquery);
			while (items.next()) {
				result.add(con.materialize((Element) items.getNode()));
			}
		} catch (XQException e) {
			throw new JAXRException(e.getMessage(), e);
		}
		return result;
	}

	/** Saves each revision's state as the current object (the current document is archived as usual). */
	public void restoreObjects(Collection regObjs) throws JAXRException {
		JAXRBasics.analyseBulkResponse(con.getRegistryService().getBusinessLifeCycleManager().saveObjects(regObjs));
		con.clearCache();
	}

	public void setMinorVersion(RegistryObject ro, int v) {
		((RegistryObjectImpl) ro).setExplicitMinorVersion(v);
	}

	public int getMinorVersion(RegistryObject ro) throws JAXRException {
		return ro instanceof RegistryEntry ? ((RegistryEntry) ro).getMinorVersion() : slot(ro, "MinorVersion", 0);
	}

	/** Of an object that is not a RegistryEntry: its MajorVersion slot, 1 if absent (as the store writes it). */
	public int getMajorVersion(RegistryObject ro) throws JAXRException {
		return ro instanceof RegistryEntry ? ((RegistryEntry) ro).getMajorVersion() : slot(ro, "MajorVersion", 1);
	}

	/** Value of a versioning slot, dflt if absent. */
	private static int slot(RegistryObject ro, String name, int dflt) throws JAXRException {
		Slot s = ro.getSlot("{" + Store.VERSIONING_NS + "}" + name);
		return s == null || s.getValues().isEmpty() ? dflt : Integer.parseInt(s.getValues().iterator().next().toString().trim());
	}

	/** Label of the document the object was read from ("" if none); of a current object the stored label, or null. */
	public String getCheckpointName(RegistryObject ro) throws JAXRException {
		Element src = ((RegistryObjectImpl) ro).getSourceElement();
		if (src != null) {
			return src.getAttribute(Store.CHECKPOINT);
		}
		Document current = con.getStore().documents(Store.CURRENT).get(ro.getKey().getId());
		src = current == null ? null : current.getDocumentElement();
		return src == null || !src.hasAttribute(Store.CHECKPOINT) ? null : src.getAttribute(Store.CHECKPOINT);
	}

	/** Highest minor version among the current document and the revisions of the object. */
	public int getMaximumVersionNumber(RegistryObject ro) throws JAXRException {
		String key = ro.getKey().getId();
		Document current = con.getStore().documents(Store.CURRENT).get(key);
		int max = current == null ? 0 : Store.getMinorVersion(current.getDocumentElement());
		for (Map.Entry<String, Document> e : con.getStore().documents(Store.REVISIONS).entrySet()) {
			if (e.getKey().startsWith(key + ".")) {
				max = Math.max(max, Store.getMinorVersion(e.getValue().getDocumentElement()));
			}
		}
		return max;
	}

	public void commitUpdates() {
		con.getStore().commit();
	}

	public void rollbackUpdates() {
		con.getStore().rollback();
		con.clearCache();
	}
}
