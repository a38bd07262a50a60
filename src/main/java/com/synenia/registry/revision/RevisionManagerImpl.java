/*
 * Reads and maintains the stored revisions of registry objects by filling XQuery templates loaded
 * through RevisionQuery and running them, either through the revision manager or directly on the
 * read-only or update XQuery connections. Templates hold placeholders such as __WHERE__, __KEY__
 * and __CHECKPOINT__ that are filled with replaceAll, so inserted keys and labels pass through
 * quoteValue and the hand-written clauses write $ as \\$. getObjects, getCheckpointObjects and
 * getCheckpointLabels return empty collections when revisioning is disabled, while restoreObjects,
 * setCheckpointLabel, deleteCheckpointLabels and the purge methods throw instead. Changes made on
 * the update connection become permanent through commitUpdates on the revision manager, and
 * setCheckpointLabel and the public purge methods roll back on failure.
 */
package com.synenia.registry.revision;

import com.synenia.jaxr.SyneNiaConnection;
import com.synenia.jaxr.SyneNiaRegistryService;
import com.synenia.jaxr.SyneNiaRevisionManager;
import com.synenia.jaxr.JAXRAccessor;
import com.synenia.jaxr.common.JAXRBasics;
import com.synenia.jaxr.message.MessageUtil;
import com.synenia.jaxr.xml.XMLDocumentAnalyzer;
import com.synenia.registry.common.VersionUtils;
import com.synenia.registry.revision.admin.RevisionAdministrator;
import com.synenia.registry.revision.query.RevisionQuery;
import com.softwareag.xqj.extension.TXQConnection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.regex.Matcher;

import javax.xml.registry.BulkResponse;
import javax.xml.registry.Connection;
import javax.xml.registry.JAXRException;
import javax.xml.registry.infomodel.RegistryEntry;
import javax.xml.registry.infomodel.RegistryObject;
import javax.xml.xquery.XQExpression;
import javax.xml.xquery.XQResultSequence;

import org.apache.log4j.Logger;

public class RevisionManagerImpl implements RevisionManager {

	private static final Logger logger;

	/**
	 * Read once when the class loads, so a debug level switched on later does not enable these
	 * messages.
	 */
	private static final boolean logDebug;
	static {
		logger = Logger.getLogger(RevisionManagerImpl.class);
		logDebug = logger.isDebugEnabled();
	}
	
	public static final String CS_TYPE_NAMESPACE =
		"http://namespaces.SyneNia.com/Schema";
	
	private SyneNiaRegistryService regSrv;
	private TXQConnection txqConnection;
	private TXQConnection txqUpdateConnection;
	private SyneNiaRevisionManager revManager;
	private RevisionQuery revQuery;
	private MessageUtil messageUtil;
	
	/**
	 * Delegates to the Connection constructor with the accessor's connection.
	 */
	RevisionManagerImpl(JAXRAccessor jaxr) throws JAXRException {
		this(jaxr.getConnection());
	}
	/**
	 * The connection must be a SyneNiaConnection whose registry service is a
	 * SyneNiaRegistryService, otherwise the casts throw ClassCastException. Lookups run on the
	 * read-only XQuery connection, while label, delete and purge statements run on the update
	 * connection.
	 */
	RevisionManagerImpl(Connection connection) throws JAXRException {
		this.regSrv = (SyneNiaRegistryService) connection.getRegistryService();
		this.txqConnection = (TXQConnection) ((SyneNiaConnection) connection).getReadonlyXQConnection();
		this.txqUpdateConnection = (TXQConnection) ((SyneNiaConnection) connection).getXQUpdateConnection();
		this.revManager = regSrv.getRevisionManager();
		this.revQuery = new RevisionQuery(connection);
		this.messageUtil = new MessageUtil(connection);
	}
	private TXQConnection getTxqConnection() throws JAXRException {
		return this.txqConnection;
	}
	private TXQConnection getTxqUpdateConnection() throws JAXRException {
		return this.txqUpdateConnection;
	}
	//
	// escapes a value for a double-quoted XQuery string literal, usable as replaceAll replacement:
	private static String quoteValue(String value) {
		// Escapes for a double-quoted XQuery literal (" doubled, & as an entity), then for use as
		// a replaceAll replacement ($ and \ quoted). For example, a"b&c becomes a""b&amp;c. A null
		// value becomes the text "null".
		return Matcher.quoteReplacement(String.valueOf(value).replace("&", "&amp;").replace("\"", "\"\""));
	}
	@Override
	public Collection<RegistryObject> getObjects(String objectType, String objectId) throws RevisionException {
		if (logDebug)
			logger.debug("getObjects(): type ["+objectType+"], id: ["+objectId+"]");
		// Stays empty when revisioning is disabled, in which case no query runs.
		ArrayList<RegistryObject> result = new ArrayList<RegistryObject>();
		if (this.revManager.isEnabled()) {
			try {
				RevisionDoctypeQuery revDQ = new RevisionDoctypeQuery(this.revManager, objectType);
				String query = this.revQuery.getQueryFromFile("FindObjects.xquery");
				query = this.revQuery.replaceDoctypeInQuery(query, revDQ);
				// \\$ in the source is \$, which replaceAll turns into a literal $; for id
				// uddi:abc the template receives $x/cs:key="uddi:abc".
				String whereClause = "\\$x/cs:key=\""+quoteValue(objectId)+"\"";
				query = query.replaceAll("__WHERE__", whereClause);
				Collection checkpointObjects = this.revManager.getObjectsFromQuery(query);
				Iterator iter = checkpointObjects.iterator();
				while (iter.hasNext()) {
					RegistryObject cpObj = (RegistryObject) iter.next();
					result.add(cpObj);
				}
			}
			catch (Exception e) {
				// Any failure, including an IOException from loading the template, is wrapped with
				// the object id.
				throw new RevisionException (
					this.messageUtil.getLocalizedMsg("INMVSE0016", objectId), e);
			}
		}
		if (logDebug)
			logger.debug("getObjects(): number of objects: "+result.size());
		return result;
	}
	@Override
	public Collection<RegistryObject> getObjects(RegistryObject regObj) throws RevisionException {
		// Declared outside the try so the error message can name the id; if getKey fails, the
		// message names the empty string.
		String objectId = "";
		try {
			objectId = regObj.getKey().getId();
			String objectType = this.revManager.getObjectTypeName(regObj);
			return getObjects(objectType, objectId);
		}
		catch (JAXRException e) {
			throw new RevisionException (
				this.messageUtil.getLocalizedMsg("INMVSE0016", objectId), e);
		}
	}
	@Override
	public Collection<RegistryObject> findObjects(Collection findQualifiers, RegistryObject regObj)
		throws RevisionException {
		if (logDebug)
			logger.debug("findObjects(): findQualifiers: "+findQualifiers+", regObj: "+regObj);
		// The full revision list is always loaded first; the qualifiers only filter and reorder it
		// afterwards.
		Collection<RegistryObject> revisionObjects = getObjects(regObj);
		if (findQualifiers != null) {
			boolean checkpointsOnly = false;
			boolean sortAsc = false;
			boolean sortDsc = false;
			Iterator iterQualifier = findQualifiers.iterator();
			while (iterQualifier.hasNext()) {
				// Unknown qualifiers are ignored. If both sort qualifiers are given, ascending
				// wins below.
				String findQualifier = (String) iterQualifier.next();
				if (findQualifier.equals(RevisionFindQualifiers.CHECKPOINTS_ONLY)) 
					checkpointsOnly = true;
				if (findQualifier.equals(RevisionFindQualifiers.VERSION_ASCENDING)) 
					sortAsc = true;
				if (findQualifier.equals(RevisionFindQualifiers.VERSION_DESCENDING)) 
					sortDsc = true;
			}
			if (logDebug)
				logger.debug("findObjects(): qualifiers: checkpointsOnly: "+checkpointsOnly+", sortAsc: "+sortAsc+", sortDsc: "+sortDsc);
			if (checkpointsOnly) {
				Collection<RegistryObject> checkpointOnlyObjects = new ArrayList<RegistryObject>();
				Iterator<RegistryObject> iRO = revisionObjects.iterator();
				while (iRO.hasNext()) {
					RegistryObject revisionObject = iRO.next();
					// getCheckpointLabel may run another query for a revision without its own
					// label, so this filter can cost one query per revision.
					if (!getCheckpointLabel(revisionObject).equals(""))
						checkpointOnlyObjects.add(revisionObject);
				}
				if (logDebug)
					logger.debug("findObjects(): checkpoints selected, count: "+checkpointOnlyObjects.size());
				revisionObjects = checkpointOnlyObjects;
			}

			Comparator<RegistryObject> comparatorClass = null;
			if (sortAsc)
				comparatorClass = new ObjectsAscendingComparator();
			else if (sortDsc)
				comparatorClass = new ObjectsDescendingComparator();
			
			if (comparatorClass != null) {
				// The comparators never return 0, so the TreeSet keeps every object even when
				// minor versions are equal; the returned collection is then this TreeSet.
				TreeSet sortedSet = new TreeSet(comparatorClass);
				sortedSet.addAll(revisionObjects);
				revisionObjects = sortedSet;
			}
		}
		if (logDebug)
			logger.debug("findObjects(): number of objects given: "+revisionObjects.size());
		return revisionObjects;
	}
	@Override
	public Collection<RegistryObject> findObjects(Collection findQualifiers, String objectType,
			Collection checkpointLabels, Collection classifications) throws RevisionException {
		if (logDebug)
			logger.debug("findObjects(): findQualifiers: "+findQualifiers+", objectType: "+objectType+" checkpointLabels: "+checkpointLabels+", cls: "+classifications);

		// Only CHECKPOINTS_ONLY matters here; this overload applies no sort qualifiers.
		boolean checkpointsOnly = false;
		if (findQualifiers != null) {
			Iterator iterQualifier = findQualifiers.iterator();
			while (iterQualifier.hasNext()) {
				String findQualifier = (String) iterQualifier.next();
				if (findQualifier.equals(RevisionFindQualifiers.CHECKPOINTS_ONLY)) 
					checkpointsOnly = true;
			}
		}

		// Unlike the other lookups, this one does not check whether revisioning is enabled.
		try {
			RevisionDoctypeQuery revDQ = new RevisionDoctypeQuery(this.revManager, objectType);
			String query = this.revQuery.getQueryFromFile("FindObjects.xquery");
			query = this.revQuery.replaceDoctypeInQuery(query, revDQ);
			// Default clause is the bare key path, which is true for each entry that has a cs:key
			// element, so all revisions of the type match.
			String whereClause = "\\$x/cs:key";
			// Requested labels take precedence over CHECKPOINTS_ONLY. For labels A and B the
			// clause becomes $cp = "A" or $cp = "B"; the counter keeps the last label free of a
			// trailing or.
			if (checkpointLabels != null && !checkpointLabels.isEmpty()) {
				StringBuffer sb = new StringBuffer();
				int cnt = 0;
				Iterator iter = checkpointLabels.iterator();
				while (iter.hasNext()) {
					String requestedLabel = (String) iter.next();
					sb.append("\\$cp = \""+quoteValue(requestedLabel)+"\"");
					cnt++;
					if (cnt < checkpointLabels.size())
						sb.append(" or ");
				}
				whereClause = sb.toString();
			}
			else if (checkpointsOnly)
				whereClause = "\\$cp != \"\"";
			query = query.replaceAll("__WHERE__", whereClause);
			Collection<RegistryObject> objects = this.revManager.getObjectsFromQuery(query);
			// Classification filtering happens in memory after the query, one
			// VersionUtils.checkMatch call per object.
			if (classifications != null && !classifications.isEmpty()) {
				// check for classifications:
				Collection filteredObjects = new ArrayList();
				Iterator<RegistryObject> i = objects.iterator();
				while (i.hasNext()) {
					RegistryObject revisionObject = i.next();
					if (VersionUtils.checkMatch(revisionObject, classifications))
						filteredObjects.add(revisionObject);
				}
				objects = filteredObjects;
			}
			if (logDebug)
				logger.debug("findObjects(): return objects: "+objects.size());
			return objects;
		} catch (JAXRException e) {
			throw new RevisionException (
				this.messageUtil.getLocalizedMsg("INMVSE0017"), e);
		} catch (IOException e) {
			throw new RevisionException (
				this.messageUtil.getLocalizedMsg("INMVSE0017"), e);
		}
	}
	@Override
	@SuppressWarnings("unchecked")
	public void restoreObjects(Collection objects) throws RevisionException {
		if (logDebug)
			logger.debug("restoreObjects(): number of objects: "+objects.size());
		// Restoring requires revisioning to be on; otherwise INMVSE0019 is thrown before anything
		// changes.
		if (!this.revManager.isEnabled())
			throw new RevisionException (this.messageUtil.getLocalizedMsg("INMVSE0019"));
		try {
			this.revManager.restoreObjects(objects);
		}
		catch (Exception e) {
			throw new RevisionException (
				this.messageUtil.getLocalizedMsg("INMVSE0018"), e);
		}
	}
	//
	// set the label in the revisions of all the given objects:
	@Override
	public void setCheckpointLabel(Collection<RegistryObject> objects, String checkpointLabel)
		throws RevisionException {
		if (logDebug)
			logger.debug("setCheckpoints(): number of objects: "+objects.size());
		if (!this.revManager.isEnabled())
			throw new RevisionException (this.messageUtil.getLocalizedMsg("INMVSE0019"));
		// An empty collection does nothing: no label check, save or query takes place.
		if (!objects.isEmpty()) {
			// A label is accepted only if no stored revision carries it yet; reusing one throws
			// INMVSE0020 before anything is saved.
			if (this.getCheckpointLabelCount(checkpointLabel) > 0)
				throw new RevisionException (
					this.messageUtil.getLocalizedMsg("INMVSE0020", checkpointLabel));
			try {
				// just to be sure: the list may contain the same object multiple times:
				HashMap<String, RegistryObject> checkpointObjectMap = new HashMap<String, RegistryObject>();
				Iterator<RegistryObject> iRegObj = objects.iterator();
				while (iRegObj.hasNext()) {
					RegistryObject regObj = iRegObj.next();
					String id = regObj.getKey().getId();
					if (checkpointObjectMap.get(id) == null) {
						// re-set the current minor version before saving:
						this.revManager.setMinorVersion(regObj, this.revManager.getMinorVersion(regObj));
						checkpointObjectMap.put(id, regObj);
					}
				}
				// From here on only one object per id is processed, the first one met in the
				// input.
				objects = checkpointObjectMap.values();
				String query;
				// Saving comes before labelling; the bulk response is analysed and the number of
				// updated objects is only logged.
				BulkResponse br = this.regSrv.getBusinessLifeCycleManager().saveObjects(objects);
				Collection updated = JAXRBasics.analyseBulkResponse(br);
				if (logDebug)
					logger.debug("setCheckpoints(): updated objects: "+updated.size());
				// One expression on the update connection serves every object and is closed in the
				// finally block, before the commit.
				XQExpression xqExpr = getTxqUpdateConnection().createExpression();
				try {
					String setLabelQuery = this.revQuery.getQueryFromFile("SetSingleCheckpoint.xquery");
					String delRevQuery = this.revQuery.getQueryFromFile("DeleteSpecificRevision.xquery");
					iRegObj = objects.iterator();
					while (iRegObj.hasNext()) {
						RegistryObject regObj = iRegObj.next();
						String objectId = regObj.getKey().getId();
						String objectType = this.revManager.getObjectTypeName(regObj);
						int major = this.revManager.getMajorVersion(regObj);
						// Goes through this class's wrapper, so a failure arrives as
						// RevisionException and is rethrown by the first catch after the rollback.
						int minor = this.getMinorVersion(regObj);
						if (logDebug)
							logger.debug("setCheckpoints(): next object ["+objectId+"] version: "+major+"."+minor);
						// FIRST: set the checkpoint:
						RevisionDoctypeQuery revDQ = new RevisionDoctypeQuery(this.revManager, objectType);
						query = this.revQuery.replaceDoctypeInQuery(setLabelQuery, revDQ);
						query = query.replaceAll("__KEY__", quoteValue(objectId));
						query = query.replaceAll("__CHECKPOINT__", quoteValue(checkpointLabel));
						XQResultSequence res = xqExpr.executeQuery(query);
						// The delete runs only when the label query yields a result; otherwise the
						// object is skipped.
						if (res.next()) {
							// SECOND: delete prior revisions w. checkpoint:
							query = this.revQuery.replaceDoctypeInQuery(delRevQuery, revDQ);
							query = query.replaceAll("__KEY__", quoteValue(objectId));
							boolean versionable = regObj instanceof RegistryEntry;
							String majorVersExpr = RevisionQuery.getMajorElement(versionable);
							String minorVersExpr = RevisionQuery.getMinorElement(versionable);
							// Selects the revision whose versions equal the object's current ones,
							// e.g. major 1 and minor 4 give <major> = 1 and <minor> = 4, with
							// element expressions chosen by whether the object is a RegistryEntry.
							String where = majorVersExpr+" = "+major+" and "+minorVersExpr+" = "+minor;
							query = query.replaceAll("__WHERE__", where);
							res = xqExpr.executeQuery(query);
						}
					}
				}
				finally {
					xqExpr.close();
				}
				// One commit covers all label and delete statements of the loop.
				this.revManager.commitUpdates();
			}
			catch (RevisionException e) {
				logger.warn("RevisionException occured: "+e);
				this.revManager.rollbackUpdates();
				throw e;
			}
			catch (Exception e) {
				this.revManager.rollbackUpdates();
				throw new RevisionException (
					this.messageUtil.getLocalizedMsg("INMVSE0021", checkpointLabel), e);
			}
		}
	}
	@Override
	public Collection<RegistryObject> getCheckpointObjects(Collection<RegistryObject> objects, String checkpointLabel)
		throws RevisionException {
		// Results of all given objects are appended in input order.
		ArrayList result = new ArrayList();
		if (!this.revManager.isEnabled())
			return result;
		try {
			String query;
			Iterator<RegistryObject> iRegObj = objects.iterator();
			while (iRegObj.hasNext()) {
				RegistryObject regObj = iRegObj.next();
				String objectId = regObj.getKey().getId();
				// The doctype is derived from the object itself rather than from a type name.
				RevisionDoctypeQuery revDQ = new RevisionDoctypeQuery(this.revManager, regObj);
				query = this.revQuery.getQueryFromFile("FindObjects.xquery");
				query = this.revQuery.replaceDoctypeInQuery(query, revDQ);
				// Matches revisions carrying both this key and this label, e.g. $x/cs:key = "k1"
				// and $cp = "R1".
				String whereClause = "\\$x/cs:key = \""+quoteValue(objectId)+"\" and \\$cp = \""+quoteValue(checkpointLabel)+"\"";
				query = query.replaceAll("__WHERE__", whereClause);
				Collection checkpointObjects = this.revManager.getObjectsFromQuery(query);
				Iterator iterRev = checkpointObjects.iterator();
				while (iterRev.hasNext()) {
					RegistryObject cpObj = (RegistryObject) iterRev.next();
					result.add(cpObj);
				}
			}
		}
		catch (Exception e) {
			throw new RevisionException (
				this.messageUtil.getLocalizedMsg("INMVSE0022", checkpointLabel), e);
		}
		return result;
	}

	@Override
	public Collection<RegistryObject> getCheckpointObjects(String checkpointLabel)
		throws RevisionException {
		if (logDebug)
			logger.debug("getCheckpointObjects(): checkpoint ["+checkpointLabel+"]");
		ArrayList<RegistryObject> result = new ArrayList<RegistryObject>();
		if (this.revManager.isEnabled()) {
			try {
				String query = this.revQuery.getQueryFromFile("FindObjects.xquery");
				// The no-argument doctype query is the one purge(Collection, int) uses when no
				// types are given, so the search is not limited to one object type.
				query = this.revQuery.replaceDoctypeInQuery(query, new RevisionDoctypeQuery());
				String whereClause = "\\$cp = \""+quoteValue(checkpointLabel)+"\"";
				query = query.replaceAll("__WHERE__", whereClause);
				Collection checkpointObjects = this.revManager.getObjectsFromQuery(query);
				Iterator iter = checkpointObjects.iterator();
				while (iter.hasNext()) {
					RegistryObject cpObj = (RegistryObject) iter.next();
					result.add(cpObj);
				}
			}
			catch (Exception e) {
				throw new RevisionException (
					this.messageUtil.getLocalizedMsg("INMVSE0022", checkpointLabel), e);
			}
		}
		if (logDebug)
			logger.debug("getCheckpointObjects(): number of object: "+result.size());
		return result;
	}
	@Override
	public Collection<String> getCheckpointLabels() throws RevisionException {
		if (logDebug)
			logger.debug("getCheckpointLabels():");
		// use hashmap, so that multiple occurrences of labels will only show up once:
		HashMap<String, String> result = new HashMap<String, String>();
		if (this.revManager.isEnabled()) {
			try {
				String query = this.revQuery.getQueryFromFile("FindCheckpointNames.xquery");
				query = this.revQuery.replaceDoctypeInQuery(query, new RevisionDoctypeQuery());
				XQExpression xqExpr = getTxqConnection().createExpression();
				XQResultSequence res = xqExpr.executeQuery(query);
				while (res.next()) {
					// Each result item is parsed as an XML document, and the label attribute of
					// its checkpoint element is read.
					XMLDocumentAnalyzer da = new XMLDocumentAnalyzer(res.getAtomicValue());
					String checkpointDoc = da.getAttributeValue("checkpoint", "label");
					result.put(checkpointDoc, checkpointDoc);
				}
				xqExpr.close();
			}
			catch (Exception e) {
				throw new RevisionException (this.messageUtil.getLocalizedMsg("INMVSE0023"), e);
			}
		}
		if (logDebug)
			logger.debug("getCheckpointLabels(): number of names: "+result.size());
		// The order of the labels is that of the HashMap and is not defined.
		return result.values();
	}
	//
	// we delete all given labels, even if they have multiple occurrrences:
	@Override
	public int deleteCheckpointLabels(String checkpointLabel) throws RevisionException {
		if (logDebug)
			logger.debug("deleteCheckpointLabels(): checkpoint: "+checkpointLabel);
		if (!this.revManager.isEnabled())
			throw new RevisionException (this.messageUtil.getLocalizedMsg("INMVSE0019"));
		try {
			String query = this.revQuery.getQueryFromFile("DeleteCheckpoints.xquery");
			query = this.revQuery.replaceDoctypeInQuery(query, new RevisionDoctypeQuery());
			query = query.replaceAll("__CHECKPOINT__", quoteValue(checkpointLabel));
			XQExpression xqExpr = getTxqUpdateConnection().createExpression();
			// Each item returned by the delete query counts as one deletion; the commit runs only
			// when at least one item came back.
			XQResultSequence res = xqExpr.executeQuery(query);
			int count = 0;
			while (res.next())
				count++;
			xqExpr.close();
			if (count > 0)
				this.revManager.commitUpdates();
			if (logDebug)
				logger.debug("deleteCheckpointLabels(): delete count: "+count);
			// Returns 0 without committing when no revision carried the label.
			return count;
		}
		catch (Exception e) {
			throw new RevisionException (
				this.messageUtil.getLocalizedMsg("INMVSE0024", checkpointLabel), e);
		}
	}
	//
	// get the number of occurrences of a specific label in the registry:
	private int getCheckpointLabelCount(String checkpointLabel) throws RevisionException {
		if (logDebug)
			logger.debug("getCheckpointLabelCount() for: "+checkpointLabel);
		try {
			String query = this.revQuery.getQueryFromFile("FindCheckpointNameCount.xquery");
			// No doctype replacement is applied to this template, only the label.
			query = query.replaceAll("__CHECKPOINT__", quoteValue(checkpointLabel));
			XQExpression xqExpr = getTxqConnection().createExpression();
			try {
				XQResultSequence res = xqExpr.executeQuery(query);
				if (res.next()) {
					String countValue = res.getAtomicValue();
					if (logDebug)
						logger.debug("getCheckpointLabelCount(): ["+countValue+"]");
					// The first atomic value must be a decimal integer; a non-numeric value throws
					// NumberFormatException, which the outer catch wraps.
					return Integer.parseInt(countValue);
				}
				// Getting no result at all is also a failure; this exception is caught below and
				// rewrapped as INMVSE0022.
				throw new RevisionException (this.messageUtil.getLocalizedMsg("INMVSE0025"));
			}
			finally {
				xqExpr.close();
			}
		}
		catch (Exception e) {
			throw new RevisionException (
				this.messageUtil.getLocalizedMsg("INMVSE0022", checkpointLabel), e);
		}
	}

	@Override
	public int getMinorVersion(RegistryObject regObj) throws RevisionException {
		try {
			// Converts the revision manager's JAXRException into a RevisionException that names
			// the object.
			return this.revManager.getMinorVersion(regObj);
		}
		catch (JAXRException e) {
			throw new RevisionException (
				this.messageUtil.getLocalizedMsg("INMVSE0026", regObj.toString()), e);
		}
	}
	@Override
	public String getCheckpointLabel(RegistryObject regObj) throws RevisionException {
		try {
			String checkpointLabel = this.revManager.getCheckpointName(regObj);
			// With no label on the object itself, the label of its highest minor version revision
			// is used instead. If there are no revisions, or that one has no label either, the
			// result is the empty string.
			if (checkpointLabel == null) {
				checkpointLabel = "";
				Collection findQualifiers = new ArrayList();
				findQualifiers.add(RevisionFindQualifiers.VERSION_DESCENDING);
				Collection<RegistryObject> objects = findObjects(findQualifiers, regObj);
				if (!objects.isEmpty()) {
					RegistryObject maxVersionObject = objects.iterator().next();
					checkpointLabel = this.revManager.getCheckpointName(maxVersionObject);
					if (checkpointLabel == null)
						checkpointLabel = "";
				}
			}
			if (logDebug)
				logger.debug("getCheckpointLabel: ["+checkpointLabel+"]");
			return checkpointLabel;
		}
		catch (JAXRException e) {
			throw new RevisionException (
				this.messageUtil.getLocalizedMsg("INMVSE0027", regObj.toString()), e);
		}
	}

	//
	// purge with specific object:
	@Override
	public int purge(RegistryObject regObj, int keepCount) throws RevisionException {
		if (logDebug)
			logger.debug("purge(): regObj: "+regObj+", keepCount: "+keepCount);
		if (!this.revManager.isEnabled())
			throw new RevisionException (this.messageUtil.getLocalizedMsg("INMVSE0019"));
		// keepCount must be at least 1; 0 or a negative value throws IllegalArgumentException
		// before the registry is touched.
		if (keepCount <= 0)
			throw new IllegalArgumentException (this.messageUtil.getLocalizedMsg("INMVSE0028"));
		try {
			String objectId = regObj.getKey().getId();
			String objectType = this.revManager.getObjectTypeName(regObj);
			int maximumVersion = this.revManager.getMaximumVersionNumber(regObj);
			// we do not check the minimum version, but delete all up to the max NumToKeep:
			int deleteVersionStart = maximumVersion-keepCount;
			int deleteCount = purge(objectId, objectType, deleteVersionStart, regObj instanceof RegistryEntry);
			// Commits only when something was deleted; any exception inside the try rolls back
			// pending updates.
			if (deleteCount > 0)
				this.revManager.commitUpdates();
			if (logDebug)
				logger.debug("purge(): delete count: "+deleteCount);
			return deleteCount;
		}
		catch (Exception e) {
			this.revManager.rollbackUpdates();
			throw new RevisionException (
				this.messageUtil.getLocalizedMsg("INMVSE0029", regObj.toString()), e);
		}
	}
	//
	// purge a registry: all objects of the given types (or of all types) are purged:
	@Override
	public int purge(Collection<String> objectTypes, int keepCount) throws RevisionException {
		if (logDebug) {
			logger.debug("purge(): registry, keepCount: "+keepCount+", objectTypes: "+objectTypes);			
		}
		if (!this.revManager.isEnabled())
			throw new RevisionException (this.messageUtil.getLocalizedMsg("INMVSE0019"));
		if (keepCount <= 0)
			throw new IllegalArgumentException (this.messageUtil.getLocalizedMsg("INMVSE0028"));
		int deleteCount = 0;
		try {
			Collection<RevisionDoctypeQuery> doctypes = new ArrayList<RevisionDoctypeQuery>();
			// Null or empty types mean one doctype query covering all types; otherwise there is
			// one per given type name.
			if (objectTypes == null || objectTypes.isEmpty())
				doctypes.add(new RevisionDoctypeQuery());
			else {
				for (String ot : objectTypes) {
					doctypes.add(new RevisionDoctypeQuery(this.revManager, ot));
				}
			}
			for (RevisionDoctypeQuery revDQ : doctypes) {
				String query = this.revQuery.getQueryFromFile("FindRevisionKeys.xquery");
				query = this.revQuery.replaceDoctypeInQuery(query, revDQ);
				XQExpression xqExpr = getTxqConnection().createExpression();
				// Records are grouped by key only while equal keys arrive one after another; a key
				// that reappears after another key starts a new group and is purged separately.
				XQResultSequence res = xqExpr.executeQuery(query);
				// A fresh counter for each doctype, starting with an empty key and occurrence 0.
				KeyCounter keyCounter = new KeyCounter();
				while (res.next()) {
					XMLDocumentAnalyzer da = new XMLDocumentAnalyzer(res.getAtomicValue());
					String uddiKey = da.getTextValue("key");
					String mRE = da.getTextValue("minRE");
					String mRO = da.getTextValue("minRO");
					String namespace = da.getTextValue("namespace");
					String type = da.getTextValue("type");
					String objectType = RevisionAdministrator.createObjectType(namespace, type);
					if (logDebug)
						logger.debug("  next purge object of type ["+objectType+"] key ["+uddiKey+"] minVers: "+mRE+" / "+mRO);
					// The minor version comes from minRE for registry entries, else from minRO; if
					// both are empty the version is 0 and the object is not treated as a
					// RegistryEntry. A non-numeric value throws and rolls back the whole purge.
					int version = 0;
					boolean regEnt = false;
					if (mRE.length() > 0) {
						version = Integer.parseInt(mRE);
						regEnt = true;
					}
					else if (mRO.length() > 0) {
						version = Integer.parseInt(mRO);
						regEnt = false;
					}
					// On a key change the finished group is purged and the counter restarts. For
					// the first record the empty starting counter has occurrence 0, so
					// purgeKeyCounter returns 0 without a query. Example: k1 v3, k1 v5, k1 v4,
					// then k2 closes k1 with occurrence 3 and max 5.
					if (!keyCounter.check(uddiKey, version)) {
						deleteCount += purgeKeyCounter(keyCounter, keepCount);
						keyCounter.init(uddiKey, version, objectType, regEnt);
					}
				}
				// Purges the last group, which the loop never closes.
				deleteCount += purgeKeyCounter(keyCounter, keepCount);
				xqExpr.close();
			} // for-loop over all doctypes
			if (deleteCount > 0)
				this.revManager.commitUpdates();
			if (logDebug)
				logger.debug("purge(): delete count: "+deleteCount);
			return deleteCount;
		}
		catch (Exception e) {
			// Rolls back whatever deletions are pending, also those of a delete query that ran
			// before the failure was counted, then reports the failure.
			this.revManager.rollbackUpdates();
			throw new RevisionException (
				this.messageUtil.getLocalizedMsg("INMVSE0029", ""), e);
		}
	}
	//
	// purge the old versions of the counted key:
	private int purgeKeyCounter(KeyCounter keyCounter, int keepCount)
		throws Exception {
		if (logDebug)
			logger.debug("purgeKeyCounter(): ["+keyCounter+"]");
		int occ = keyCounter.getOccurrence();
		// A key with no more revisions than keepCount is left alone. With occurrence 3, max 5 and
		// keepCount 2 the start is 3, so minor versions 3 and below are deleted and 4 and 5
		// remain.
		if (occ <= keepCount)
			return 0;
		String objectId = keyCounter.getKey();
		String objectType = keyCounter.getObjectType();
		if (logDebug)
			logger.debug("purgeKeyCounter(): versions to remove for ["+keyCounter+"]");
		// again...we do not look at the startVersion of each object, but leave NumToKeep from the max version:
		int deleteVersionStart = keyCounter.getMaxVersion()-keepCount;
		return purge(objectId, objectType, deleteVersionStart, keyCounter.isRegEnt());
	}
	//
	// actually removes versions for given object:
	private int purge(String objectId, String objectType, int deleteVersionStart, boolean regEnt) throws Exception {
		int deleteCount = 0;
		if (logDebug)
			logger.debug("purge(): deleteVersionStart: "+deleteVersionStart);
		// Minor versions start at 0, so a negative start means nothing lies below the kept range.
		// No query runs, and 0 is returned.
		if (deleteVersionStart >= 0) {
			RevisionDoctypeQuery revDQ = new RevisionDoctypeQuery(this.revManager, objectType);
			String query = this.revQuery.getQueryFromFile("DeleteRevisions.xquery");
			query = this.revQuery.replaceDoctypeInQuery(query, revDQ);
			query = query.replaceAll("__KEY__", quoteValue(objectId));
			String minorVersExpr = RevisionQuery.getMinorElement(regEnt);
			// Deletes every revision of the key whose minor version is at most the start, e.g.
			// <minor> <= 7, with the element expression chosen by regEnt.
			String where = minorVersExpr+" <= "+deleteVersionStart;
			query = query.replaceAll("__WHERE__", where);
			XQExpression xqExpr = getTxqUpdateConnection().createExpression();
			XQResultSequence res = xqExpr.executeQuery(query);
			// Each returned item counts as one deleted revision. Nothing is committed here; the
			// public callers commit or roll back.
			while (res.next()) {
				deleteCount++;
			}
			if (logDebug)
				logger.debug("purge(): deleted objects: "+deleteCount);
			xqExpr.close();				
		}
		return deleteCount;
	}
	/**
	 * Writes every revision's minor version and label to standard output; the label lookup may
	 * issue a query per revision.
	 */
	public void printRevisions(RegistryObject regObj) throws RevisionException {
		Collection<RegistryObject> revisions = getObjects(regObj);
		System.out.println("Object ["+regObj+"], revisions: "+revisions.size());
		Iterator<RegistryObject> i = revisions.iterator();
		while (i.hasNext()) {
			RegistryObject revObj = i.next();
			int minor = getMinorVersion(revObj);
			String checkpointName = getCheckpointLabel(revObj);
			System.out.println("  Revision: "+minor+", Label ["+checkpointName+"]");
		}
	}
	/**
	 * Orders by minor version, smallest first. compare never returns 0: equal versions give 1, and
	 * a RevisionException also leaves the default of 1.
	 */
	class ObjectsAscendingComparator implements Comparator<RegistryObject> {
		@Override
		public int compare(RegistryObject regObj1, RegistryObject regObj2) {
			int result = 1;
			try {
				if (getMinorVersion(regObj1) < getMinorVersion(regObj2))
						result = -1;
			}
			catch (RevisionException e) {
				;
			}
			return result;
		}
	}
	/**
	 * Larger minor versions come first; equal versions and a RevisionException both give -1.
	 */
	class ObjectsDescendingComparator implements Comparator<RegistryObject> {
		@Override
		public int compare(RegistryObject regObj1, RegistryObject regObj2) {
			int result = -1;
			try {
				if (getMinorVersion(regObj1) < getMinorVersion(regObj2))
					result = 1;
			}
			catch (RevisionException e) {
				;
			}
			return result;
		}
	}
	//
	// counter class for a revision:
	static class KeyCounter {
		private String key;
		private int occurrence;
		/**
		 * Highest minor version seen for the key; purging removes versions up to this value minus
		 * keepCount.
		 */
		private int maxVersion;
		private String objectType;
		private boolean regEnt;
		/**
		 * Starts with an empty key, so the first check call with a real key returns false and
		 * leads to init.
		 */
		public KeyCounter() {
			this.key = "";
			this.occurrence = 0;
			this.maxVersion = 0;
			this.objectType = "";
			this.regEnt = false;
		}
		/**
		 * Starts a new group with the given record counted once.
		 */
		public void init (String key, int version, String objectType, boolean regEnt) {
			this.key = key;
			this.occurrence = 1;
			this.maxVersion = version;
			this.objectType = objectType;
			this.regEnt = regEnt;
		}
		/**
		 * Counts a record of the same key and raises maxVersion if needed; a different key leaves
		 * the counter unchanged and returns false.
		 */
		public boolean check(String key, int version) {
			if (!this.key.equals(key))
				return false;
			if (version > this.maxVersion)
				this.maxVersion = version;
			this.occurrence++;
			return true;
		}
		public String getKey() {
			return this.key;
		}
		public int getOccurrence() {
			return this.occurrence;
		}
		public int getMaxVersion() {
			return this.maxVersion;
		}
		public String getObjectType() {
			return this.objectType;
		}
		public boolean isRegEnt() {
			return this.regEnt;
		}
		@Override
		public String toString() {
			return this.key+": objectType: "+this.objectType+", occ: "+this.occurrence+", maxVersion: "+this.maxVersion;
		}
	}
}
