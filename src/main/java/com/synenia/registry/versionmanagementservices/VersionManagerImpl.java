/*
 * Builds new versions or plain copies of registry objects, returning the objects the caller must
 * save, and purges version chains, returning the keys the caller must delete. A public
 * createVersion or copy call sets _versionInProgress; createNewVersion then resets the per-call
 * fields through init and deep-copies the object with duplRegistryEntry or duplRegistryObject.
 * Every original-to-copy pair goes into duplicationMap, and a copy mode walks associations,
 * external links, package members and taxonomies under the copy rules on top of copyRulesStack.
 * Services and XML schemas are expanded by the inner collector classes. All working state lives in
 * instance fields, so calls on one instance must not overlap.
 */
package com.synenia.registry.versionmanagementservices;

import com.synenia.jaxr.SyneNiaLifeCycleManager;
import com.synenia.jaxr.JAXRAccessor;
import com.synenia.jaxr.common.ExternalLinkReferences;
import com.synenia.jaxr.common.JAXRBasics;
import com.synenia.jaxr.common.ObjectRelation;
import com.synenia.jaxr.common.VersioningAdapter;
import com.synenia.jaxr.common.WebDAVFolderBasics;
import com.synenia.jaxr.infomodel.SyneNiaAssociation;
import com.synenia.jaxr.infomodel.SyneNiaInternationalString;
import com.synenia.jaxr.infomodel.SyneNiaRegistryObject;
import com.synenia.jaxr.message.MessageUtil;
import com.synenia.jaxr.schema.SchemaClassification;
import com.synenia.jaxr.schema.SchemaCollector;
import com.synenia.jaxr.webservice.WebServiceAdministrator;
import com.synenia.jaxr.webservice.WebServiceCollectorParameters;
import com.synenia.jaxr.webservice.WebServiceDeniedElinks;
import com.synenia.jaxr.webservice.WebServiceObjectCollector;
import com.synenia.jaxr.webservice.WebServiceOperation;
import com.synenia.jaxr.webservice.WebServiceRegistrator;
import com.synenia.jaxr.webservice.WebServiceWebDAVFileObject;
import com.synenia.jaxr.wspolicy.WsPolicy;
import com.synenia.jaxr.xmlservice.XMLServiceUtil;
import com.synenia.registry.common.VersionUtils;
import com.softwareag.synenia.commons.util.RegistryUtil;
import com.softwareag.synenia.policy.PolicyClientFactory;
import com.softwareag.synenia.policy.PolicyException;
import com.softwareag.synenia.policy.api.IPolicyClient;
import com.softwareag.cst.util.BidirectionalMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.xml.registry.BusinessQueryManager;
import javax.xml.registry.JAXRException;
import javax.xml.registry.infomodel.Association;
import javax.xml.registry.infomodel.AuditableEvent;
import javax.xml.registry.infomodel.Classification;
import javax.xml.registry.infomodel.ClassificationScheme;
import javax.xml.registry.infomodel.Concept;
import javax.xml.registry.infomodel.ExternalLink;
import javax.xml.registry.infomodel.ExtrinsicObject;
import javax.xml.registry.infomodel.Key;
import javax.xml.registry.infomodel.Organization;
import javax.xml.registry.infomodel.RegistryEntry;
import javax.xml.registry.infomodel.RegistryObject;
import javax.xml.registry.infomodel.RegistryPackage;
import javax.xml.registry.infomodel.Service;
import javax.xml.registry.infomodel.ServiceBinding;
import javax.xml.registry.infomodel.SpecificationLink;

import org.apache.log4j.Logger;

/**
 * Each version, copy and purge entry point calls init(), which replaces the save and delete lists
 * with new ones, so a collection returned by one call is not touched by later calls on the same
 * instance. The WebDAV purge records, versionResult, the listeners and the default copy-rule
 * overrides carry over from call to call.
 */
public class VersionManagerImpl implements VersionManager
{
    /**
     * Both flags are read once when the class loads, so changing the log level later does not
     * switch this class's debug and trace output on or off.
     */
    private static final Logger logger = Logger.getLogger(VersionManagerImpl.class);
    private static final boolean logDebug = logger.isDebugEnabled();
    private static final boolean traceInfo = logger.isTraceEnabled();
    /**
     * Action codes that callListenersGrant maps to grantVersionedObject and grantPurgeObject;
     * purge(RegistryObject) also passes VERSION_PURGE, value 1, as its keep count.
     */
    private static final int VERSION_CREATE = 0;
    private static final int VERSION_PURGE = 1;

    /**
     * Message keys resolved by getLocalizedMsg: the first wraps a JAXRException, the second
     * reports a null or invalid argument.
     */
    private static final String MSG_JAXR_EXCP               = "INMVSE0001";
    private static final String MSG_JAXR_INVP               = "INMVSE0002";

    private JAXRAccessor jaxr;
    private BusinessQueryManager qMgr;
    /**
     * Default rules, consulted whenever copyRulesStack is empty; overwriteCopyRule changes them
     * and the change survives init().
     */
    private VersionCopyRules versionCopyRules;
    /**
     * The top entry is the active rule set (see getActiveCopyRules). setDeepCopyRules,
     * createCustomVersionCopyRules and activateServiceCollection push; removeDeepCopyRules pops.
     */
    private Stack<VersionCopyRules> copyRulesStack;
    private TargetHandler targetHandler;
    private List<VersionObjectListener> versionObjectListeners;

    /**
     * When true, addToDeleteList also schedules every association that targets a deleted object,
     * and the purge collectors are told to include target associations; when false,
     * collectWebDAVObjects still adds the version associations that point at a deleted link.
     */
    private boolean forceTargetPurge;
    /**
     * True for createVersion, false for copy. It decides whether version associations are created,
     * how version numbers are set, whether type permissions and newer versions are checked, and
     * which listener callback runs.
     */
    private boolean _versionInProgress;
    /**
     * Written to every new RegistryEntry by duplRegistryEntry, null included, and kept across
     * calls until changed.
     */
    private String userVersion;
    /**
     * When set, duplicate() makes it the submitting organization of every copy and the providing
     * organization of copied services; when null, each copy keeps its original's submitting
     * organization.
     */
    private Organization versionOrg;
    private VersionAssociation versionAssoc;
    private MessageUtil messageUtil;
    /**
     * Set only by createNewVersion. ServiceCollectorVersioning compares its service with it to
     * tell the top-level service from nested ones, and handleServiceElinksAndSchemas reads it to
     * skip the WebDAV update for REST and OData roots.
     */
    private RegistryObject rootVersionObject;
    /**
     * Original object as key, its copy as value, for everything duplicated in the current call.
     * getNewVersion reads it forward to find an existing copy; getOldEntry reads it backward to
     * tell whether an object is itself a fresh copy.
     */
    private BidirectionalMap duplicationMap;
    /**
     * Filled by verifyVersioning when an object that already has a newer version is replaced by
     * its highest version: the requested object maps to that highest object, so getNewVersion
     * finds the copy made for it.
     */
    private Map<RegistryObject, RegistryObject> intermediateVersionMap;
    /**
     * Everything the caller must save: filtered copies, version associations, external-link copies
     * and older objects whose version data changed.
     */
    private Collection<RegistryObject> saveObjectList;
    private Collection<Key> deleteObjectList;
    /**
     * null means nothing is ignored. Starts as the caller's list expanded by processIgnoredObjects
     * and can grow during deep copies through setDeepCopyRules and ignoreROParameterValues.
     */
    private Collection<RegistryObject> ignoreCopyObjects;
    /**
     * Object-type concept key ids; isIgnoredObject skips any object whose type key is listed.
     * Cleared only by init().
     */
    private Collection<String> ignoreCopyTypes;
    /**
     * Switched off by activateServiceCollection so duplExternalLinks leaves service component
     * links alone; those links are versioned later by handleServiceElinksAndSchemas or swapped by
     * exchangeExternalLinks.
     */
    private boolean externalLinkVersioning;
    /**
     * Services whose collector has run in this call; getExternalLinkVersion matches a WSDL link
     * against their service links to choose ServiceExternalLinkVersioning.
     */
    private Collection<Service> visitedServices;
    /**
     * WebDAV URIs of links scheduled for deletion. init() does not touch it, so several purge
     * calls accumulate here until removeRepositoryResources processes and replaces the set.
     */
    private Collection<String> purgedWebDAVResources;
    /**
     * Denied external links gathered by service purges, handed to WebServiceAdministrator in
     * removeRepositoryResources and replaced together with the URI set.
     */
    private WebServiceDeniedElinks deniedElinks;
    /**
     * Replaced by ServiceCollectorVersioning.createVersion with the collector's denied objects and
     * unprivileged accesses; init() does not reset it, so it reflects the last service collection
     * on this instance.
     */
    private VersionResult versionResult;
    /**
     * Restricts the service collectors to component objects, turns off the schema collector in
     * getVersionCollector, selects external-link inclusion mode 2 instead of 3 and makes service
     * versioning use OperationInterfaceVerifyTarget.
     */
    private boolean onlyComponentObjects;
    /**
     * Filled while versioning and reset by init(), so the marks of one call do not reach later
     * calls on this instance.
     */
    private Collection<RegistryObject> compositeObjectsAppliedForVersion;
    
    /**
     * versionAssoc is built before VersionCopyRules because the rules take it, and init() plus
     * initWebdavSavings() must run before any entry point so every collection field is non-null.
     * Defaults: target purge forced, external-link versioning on, no user version, no
     * organization.
     */
    public VersionManagerImpl(JAXRAccessor jaxr)
    {
        this.jaxr = jaxr;		
        this.qMgr = jaxr.getQMgr();
        // Created lazily by getMessageUtil on the first error or check that needs a message.
        this.messageUtil = null;
        this.versionObjectListeners = new ArrayList<VersionObjectListener>();
        this.targetHandler = new TargetHandler();
        this.versionAssoc = new VersionAssociation(jaxr);
        this.externalLinkVersioning = true;
        this.rootVersionObject = null;
        this.versionResult = new VersionResult();
        this.onlyComponentObjects = false;

        setForceTargetPurge(true);
        this.versionCopyRules = new VersionCopyRules(versionAssoc);
        setUserVersion(null);
        setOrganization(null);
        init();
        initWebdavSavings();
    }

    // callback interfaces
    public void overwriteCopyRule(CopyRule copyRule)
    {
        // Changes only the default rule set; while a pushed rule set is on copyRulesStack, that
        // set is consulted instead.
        this.versionCopyRules.overwrite(copyRule);
    }

    public void addVersionObjectListener(VersionObjectListener versionObjectListener)
    {
        // Listeners are called in the order added: for grants the first refusal aborts the call,
        // for external links the first non-null copy mode wins.
        versionObjectListeners.add(versionObjectListener);
    }

    public void removeVersionObjectListener(VersionObjectListener versionObjectListener)
    {
        versionObjectListeners.remove(versionObjectListener);
    }

    public final void setUserVersion(String userVersion)
    {
        this.userVersion = userVersion;
    }

    public final void setOrganization(Organization versionOrg)
    {
        this.versionOrg = versionOrg;
    }

    public VersionResult getVersionResult()
    {
        return versionResult;
    }

    /**
     *  set flag to only component objects
     */
    public void setOnlyComponentObjects()
    {
        // The flag stays set for later calls on this instance until setOnlyComponentObjects(false)
        // is called.
        setOnlyComponentObjects(true);
    }

    public void setOnlyComponentObjects(boolean onlyComponentObjects)
    {
        this.onlyComponentObjects = onlyComponentObjects;
    }

    public boolean isOnlyComponentObjects()
    {
        return onlyComponentObjects;
    }
    
    private MessageUtil getMessageUtil()
    {
        if ( messageUtil == null )
            messageUtil = new MessageUtil(jaxr);
        return messageUtil;		
    }

    private BusinessQueryManager getQMgr()
    {
        return qMgr;
    }

    /**
     *  Create a new version of the given object.
     *  @param registryObject The already existing registry object to be versioned
     *  @return A collection of <code>RegistryObject</code> which have to be added (saved) to the repository
     *          triggered by customer. This collection contains at least one <code>RegistryObject</code> (the new version object)
     */
    public Collection createVersion(RegistryObject registryObject)
    throws VersionException
    {
        // With NONE, handleCopyMode strips every association from the copy; the version
        // association is produced separately by createVersionAssociation.
        _versionInProgress = true;
        return createVersion(registryObject, VersionCopyMode.NONE);
    }

    /**
     *  Create a new version of the given object.
     *  @param registryObject The already existing registry object to be versioned
     *  @param copyMode Specify how extended objects are copied 
     *  @return A collection of <code>RegistryObject</code> which have to be added (saved) to the repository
     *          triggered by customer. This collection contains at least one <code>RegistryObject</code> (the new version object)
     */
    public Collection createVersion(RegistryObject registryObject, VersionCopyMode copyMode)
    throws VersionException
    {
        _versionInProgress = true;
        return createNewVersion(registryObject, copyMode, null);
    }

    /**
     *  Create a new version of the given object.
     *  @param registryObject The already existing registry object to be versioned
     *  @param copyMode Specify how extended objects are copied 
     *  @param ignoreCopyObjects A collection of <code>RegistryObject</code> which should not be copied
     *  @return A collection of <code>RegistryObject</code> which have to be added (saved) to the repository
     *          triggered by customer. This collection contains at least one <code>RegistryObject</code> (the new version object)
     */
    public Collection createVersion(RegistryObject registryObject, VersionCopyMode copyMode, Collection ignoreCopyObjects)
    throws VersionException
    {
        _versionInProgress = true;
        return createNewVersion(registryObject, copyMode, ignoreCopyObjects);
    }

    /**
     *  Create a new version of the given service object.
     *  @param serviceObject The already existing service object to be versioned
     *  @param ignoreCopyObjects A collection of <code>RegistryObject</code> which should not be copied
     *  @return A collection of <code>RegistryObject</code> which have to be added (saved) to the repository
     *          triggered by customer. This collection contains at least one <code>RegistryObject</code> (the new version object)
     */    
    public Collection createVersion(Service serviceObject, Collection ignoreCopyObjects)
    throws VersionException
    {
        // A Service takes the same path as any registry object; getVersionCollector picks the
        // service collector from the runtime type, so this overload differs only in its default
        // copy mode.
        _versionInProgress = true;
        return createNewVersion(serviceObject, VersionCopyMode.NONE, ignoreCopyObjects);
    }

    /**
     *  Create a new version of the given service object.
     *  @param serviceObject The already existing service object to be versioned
     *  @param copyMode Specify how extended objects are copied 
     *  @param ignoreCopyObjects A collection of <code>RegistryObject</code> which should not be copied
     *  @return A collection of <code>RegistryObject</code> which have to be added (saved) to the repository
     *          triggered by customer. This collection contains at least one <code>RegistryObject</code> (the new version object)
     */    
    public Collection createVersion(Service serviceObject, VersionCopyMode copyMode, Collection ignoreCopyObjects)
    throws VersionException
    {
        _versionInProgress = true;
        return createNewVersion(serviceObject, copyMode, ignoreCopyObjects);
    }

    // -------------------------------------------------

    private Collection createNewVersion(RegistryObject registryObject, VersionCopyMode copyMode, Collection ignoreCopyObjects)
    throws VersionException
    {
        // Raised before init(), so a rejected call leaves the previous call's state untouched.
        if (registryObject == null || copyMode == null)
            throw new VersionException(getMessageUtil().getLocalizedMsg(MSG_JAXR_INVP));
        // Packages accept only SHALLOW or DEEP copy modes; NONE and REMOVE are rejected with
        // INMVSE0015.
        if ( registryObject instanceof RegistryPackage && !copyMode.equals(VersionCopyMode.SHALLOW) && !copyMode.equals(VersionCopyMode.DEEP))
            throw new VersionException(getMessageUtil().getLocalizedMsg("INMVSE0015"));
        // Runs before init() and reads _versionInProgress, which the public caller has already
        // set; copies skip the type check.
        checkVersionPermitted(registryObject);
        // Fresh maps and lists for this call; from here on the fields describe only this object's
        // versioning.
        init();
        rootVersionObject = registryObject;
        if ( traceInfo )
            logger.trace("--- createVersion (" + objName(registryObject) + ", " + copyMode + ") ---");
        if ( logDebug )
        {
            logger.debug("Parameters:");
            logger.debug("  - Organization          : " + JAXRBasics.getJAXRObjectName(versionOrg) + " - " + versionOrg);
            logger.debug("  - User version          : [" + userVersion + "]");
            logger.debug("  - OnlyComponentObjects  : [" + onlyComponentObjects);
        }

        long ts = System.currentTimeMillis();
        try
        {
            // The ignore list is expanded before any copying because isIgnoredObject consults it
            // throughout the recursive walk.
            this.ignoreCopyObjects = processIgnoredObjects(ignoreCopyObjects);

            // Entries get version numbers, collectors and composite handling in duplRegistryEntry;
            // other objects such as concepts, associations and links go through
            // duplRegistryObject, whose version data comes from VersionRegistryObject.
            if ( registryObject instanceof RegistryEntry ) 
                duplRegistryEntry((RegistryEntry)registryObject, copyMode);				
            else
                duplRegistryObject(registryObject, copyMode);
        }
        catch (JAXRException e)
        {
            // Only JAXRException is wrapped; VersionException and unchecked errors such as the
            // IllegalArgumentException from getCopiedEntry pass through unchanged.
            throw new VersionException(getMessageUtil().getLocalizedMsg(MSG_JAXR_EXCP), e);
        }
        logTime(ts, "CreateVersion(collect)", saveObjectList.size());
        if ( logDebug )
        {
            logger.debug(getSaveObjects());
            logger.debug("--- createVersion end ---");
        }
        // The field itself is returned; the next call's init() replaces the field instead of
        // clearing it, so the caller's reference keeps its contents.
        return saveObjectList;
    }

    /**
     *  Create a new version of the given ExternalLink.
     *  @param elink The already existing ExternalLink to be versioned
     *  @return A collection of <code>RegistryObject</code> which have to be added (saved) to the repository
     *          triggered by customer. This collection contains at least one <code>RegistryObject</code> (the new version object)
     */
    public Collection createVersion(ExternalLink elink)
    throws VersionException
    {
        _versionInProgress = true;
        return createVersion(elink, VersionCopyMode.NONE);
    }

    /**
     *  Create a new version of the given ExternalLink.
     *  @param elink The already existing ExternalLink to be versioned
     *  @param copyMode The way to handle dependent objects
     *  @return A collection of <code>RegistryObject</code> which have to be added (saved) to the repository
     *          triggered by customer. This collection contains at least one <code>RegistryObject</code> (the new version object)
     */
    public Collection createVersion(ExternalLink elink, VersionCopyMode copyMode)
    throws VersionException
    {
        _versionInProgress = true;
        // Resets per-call state but leaves rootVersionObject unset and ignoreCopyObjects null, so
        // the link is versioned on its own.
        init();
        try
        {
            // While versioning, a link that already has a newer version is rejected with
            // INMVSE0008 (no switch to the highest), and the listeners must grant it.
            verifyVersioning(elink);
            ExternalLinkVersioning elinkVersioning = new ExternalLinkVersioning(elink);
            // The returned list is built by ExternalLinkVersioning itself and is not
            // saveObjectList.
            return elinkVersioning.createVersion(copyMode);
        }
        catch (JAXRException e)
        {
            throw new VersionException(getMessageUtil().getLocalizedMsg(MSG_JAXR_EXCP), e);
        }
    }

    // -------------------------------------------------

    /**
     *  Create a copy of the given object.
     *  @param registryObject The already existing registry object to be copied
     *  @return A collection of <code>RegistryObject</code> which have to be added (saved) to the repository
     *          triggered by customer. This collection contains at least one <code>RegistryObject</code> (the new version object)
     */
    public Collection copy(RegistryObject registryObject)
    throws VersionException
    {
        _versionInProgress = false;
        return copy(registryObject, VersionCopyMode.NONE);
    }

    /**
     *  Create a copy of the given object.
     *  @param registryObject The already existing registry object to be copied
     *  @param copyMode Specify how extended objects are copied 
     *  @return A collection of <code>RegistryObject</code> which have to be added (saved) to the repository
     *          triggered by customer. This collection contains at least one <code>RegistryObject</code> (the new version object)
     */
    public Collection copy(RegistryObject registryObject, VersionCopyMode copyMode)
    throws VersionException
    {
        // Delegates to the three-argument copy, which sets _versionInProgress to false.
        return copy(registryObject, copyMode, null);
    }

    /**
     *  Create a copy of the given object.
     *  @param registryObject The already existing registry object to be versioned
     *  @param copyMode Specify how extended objects are copied 
     *  @param ignoreCopyObjects A collection of <code>RegistryObject</code> which should not be copied
     *  @return A collection of <code>RegistryObject</code> which have to be added (saved) to the repository
     *          triggered by customer. This collection contains at least one <code>RegistryObject</code> (the new version object)
     */    
    public Collection copy(RegistryObject registryObject, VersionCopyMode copyMode, Collection ignoreCopyObjects)
    throws VersionException
    {
        _versionInProgress = false;
        return createNewVersion(registryObject, copyMode, ignoreCopyObjects);
    }

    // -------------------------------------------------

    /**
     *  Purge the given collection of objects, which contain version objects.
     *  <p>Note:
     *  <ul>
     *      <li>This method is only allowed for initial objects in the version chain (objects which are not the target of a version association).</li>
     *      <li>A call of this method keeps the latest version.</li>
     *  </ul>
     *  </p>
     *  @param registryObjects The registry objects to be purged
     *  @param keepCount Number of versions to be kept
     *  @return A collection of <code>Key</code> which have to be deleted from the repository
     */
    public Collection purge(Collection registryObjects, int keepCount) 
    throws VersionException
    {
        // Each single purge starts with init() and returns the deleteObjectList field, so its keys
        // are copied here before the next object's init() replaces that field. Keys reached from
        // several chains can appear more than once.
        ArrayList allDeletedObjects = new ArrayList();
        Iterator iter = registryObjects.iterator();
        while ( iter.hasNext() )
        {
            RegistryObject purgeObject = (RegistryObject)iter.next();
            Collection purgeObjects = purge(purgeObject, keepCount); 
            allDeletedObjects.addAll(purgeObjects);
        }
        return allDeletedObjects;
    }

    /**
     *  Purge the given registry object, which is the starter object for a list of versions.
     *  <p>Note:
     *  <ul>
     *      <li>This method is only allowed for initial objects in the version chain (objects which are not the target of a version association).</li>
     *      <li>A call of this method keeps the latest version.</li>
     *  </ul>
     *  </p>
     *  @param registryObject The initial version object of version object list
     *  @return A collection of <code>Key</code> which have to be deleted from the repository
     */
    public Collection purge(RegistryObject registryObject) 
    throws VersionException
    {
        // Passes VERSION_PURGE, value 1, as keepCount: the start object is kept and every older
        // version reached through its version associations is purged.
        return purge(registryObject, VERSION_PURGE);
    }

    /**
     *  Purge the given registry object, which is the starter object for a list of versions.
     *  <p>Note:
     *  <ul>
     *      <li>This method is also allowed for objects which are the target of a version association.</li>
     *  </ul>
     *  </p>
     *  @param purgeObject The object to be purged
     *  @param keepCount Number of versions to be kept
     *  @return A collection of <code>Key</code> which have to be deleted from the repository
     */
    public Collection purge(RegistryObject purgeObject, int keepCount) 
    throws VersionException
    {
        if ( purgeObject == null )
            throw new VersionException(getMessageUtil().getLocalizedMsg(MSG_JAXR_INVP));

        // Clears the save and delete lists but not the WebDAV records, which
        // removeRepositoryResources consumes later.
        init();
        if ( logDebug ) 
            logger.debug("--- purge (" + objName(purgeObject) + ", " + keepCount + ") ---");
        try
        {
            // Holds only the start object, so the walk can notice when it comes back round to
            // where it began.
            ArrayList cycleCheckObjects = new ArrayList();
            Collection<RegistryObject> purgedObjects = new ArrayList<RegistryObject>();
            Collection<Association> purgedAssocs = new ArrayList<Association>();
            // Head of the purged part: the start object when keepCount is 0, otherwise the source
            // of the first purged version association, i.e. the last kept version. Stays null when
            // nothing is purged.
            RegistryObject initialPurgeObject = null;

            cycleCheckObjects.add(purgeObject);
            int currentKeepCount = 0;
            // Only the start object is offered to the listeners; a refusal throws before anything
            // is collected.
            callListenersGrant(purgeObject, VERSION_PURGE);
            // keepCount 0 purges the start object too, together with the association
            // getParentAssociation returns for it.
            if ( keepCount == 0 )
            {
            	purgedObjects.add(purgeObject);
                initialPurgeObject = purgeObject;
                VersionAssocCollection assocColl = new VersionAssocCollection(versionAssoc);
                Association parentAssoc = assocColl.getParentAssociation(purgeObject);
                if (parentAssoc != null )
                    purgedAssocs.add(parentAssoc);
            }                
            else if ( keepCount < 0 )
            {
                Collection allVersionObjects = getVersionObjects(purgeObject);
                if ( logDebug ) 
                    logger.debug("purge: allVersionObjects: " + allVersionObjects.size());
                keepCount = (allVersionObjects.size() + keepCount);
                if ( keepCount <= 0 )
                    keepCount = 1; // always keep initial object
            }                

            // Version associations run from a newer object to an older one, so each pass steps one
            // version older. Trace for keepCount 2 from X in X->Y->Z: reaching Y gives count 1, so
            // Y is kept; reaching Z gives 2, so Z and the Y->Z association are purged and
            // initialPurgeObject becomes Y.
            do 
            {
                if ( logDebug ) 
                    logger.debug("Check object for version-associations: " + objName(purgeObject));
                Collection<Association> assocs = purgeObject.getAssociations();
                // Cleared before the scan so the loop ends at the oldest version, where no version
                // association is found.
                purgeObject = null;
                for ( Association assoc : assocs ) 
                {
                    if ( logDebug ) 
                        logger.debug("  next assoc: " + assoc.getAssociationType().getValue());
                    if ( !versionAssoc.isVersionAssociation(assoc) )
                        continue;

                    RegistryObject targetObject = assoc.getTargetObject();
                    if ( logDebug ) 
                        logger.debug("Next version-assoc target: " + objName(targetObject));
                    purgeObject = targetObject;
                    if ( ++currentKeepCount >= keepCount )
                    {
                        if ( initialPurgeObject == null )
                            initialPurgeObject = assoc.getSourceObject();
                        purgedAssocs.add(assoc);
                        purgedObjects.add(purgeObject);
                    }
                    // Stops scanning the current list once the walk has reached the start object
                    // again.
                    if ( cycleCheckObjects.contains(purgeObject) )
                        break;
                }
            } while ( purgeObject != null );

            if ( logDebug ) 
                logger.debug("after collection: number of objects to purge: " + purgedObjects.size());

            // Dispatch per purged object: services and schemas go to their collector, packages are
            // deleted with their members detached, assets by their composite set, anything else
            // with its single-owner external links.
            for ( RegistryObject purgeObj : purgedObjects ) 
            {
                if ( logDebug ) 
                    logger.debug("  next purged object: " + objName(purgeObj));

                // recursiveCall false lets schemas get a collector unless onlyComponentObjects is
                // set.
                ICollectorVersioning versioningCollector = getVersionCollector(purgeObj, false);
                if ( versioningCollector != null )
                {
                    // The collector also gets keepCount; at 0 the service collector adds the
                    // version associations of every collected object.
                    Collection<Key> purgeKeys = versioningCollector.purge(keepCount);
                    if ( purgeKeys != null )
                        deleteObjectList.addAll(purgeKeys);
                }
                else if ( purgeObj instanceof RegistryPackage )
                {
                    // The package key is scheduled and its members are removed from the in-memory
                    // package; the member objects themselves are not added to the delete list
                    // here.
                    addToDeleteList(purgeObj);
                    RegistryPackage pkg = (RegistryPackage)purgeObj;
                    Collection members = pkg.getRegistryObjects();
                    pkg.removeRegistryObjects(members);
                }
                else if ( purgeObj instanceof RegistryEntry && isAsset((RegistryEntry)purgeObj))
                    {
                        // Assets without a collector are purged as their policy-defined composite
                        // set.
                        handlePurgeOfCompositeObjects(purgeObj, keepCount);
                    }
                    else
                    {
                        // Links shared by more than one object survive; see collectWebDAVObjects.
                        addToDeleteList(purgeObj);
                        collectWebDAVObjects(purgeObj);
                    }
            }

            // Version associations leaving the head object, or its collector's top objects, are
            // deleted so the remaining chain no longer leads into purged versions.
            Collection<Key> initialAssocs = collectInitialObjectAssocs(initialPurgeObject);
            if ( logDebug ) 
                logger.debug("purge: collectInitialObjectAssocs count: " + initialAssocs.size());
            deleteObjectList.addAll(initialAssocs);
            // Also deletes the version associations passed by the walk, including the one joining
            // the last kept version to the first purged one.
            for ( Association assoc : purgedAssocs )
            {
                deleteObjectList.add(assoc.getKey());
            }

            if ( logDebug ) 
                logger.debug("purge: number of objects to be deleted: " + deleteObjectList.size());
            return deleteObjectList;
        }
        catch (JAXRException e)
        {
            throw new VersionException(getMessageUtil().getLocalizedMsg(MSG_JAXR_EXCP), e);
        }
    }

    /**
     *  In case of asset-policy objects and composite relationships are combined
     *  all this object are purged.
     *
     *  @param purgeObject
     *  @param keepCount
     *  @throws VersionException
     */        
    private void handlePurgeOfCompositeObjects(RegistryObject purgeObject, int keepCount) throws VersionException
    {
    	// Reached from purge only for asset entries that have no collector.
    	try
    	{
            // An XML schema lands here only when onlyComponentObjects turned the schema collector
            // off; nothing is scheduled for it then.
            if ( SchemaClassification.isXMLSchemaObject(qMgr, purgeObject) )
                // ignore this case since this object is not from schemacollector
        	    return;

    	    Collection<Key> purgeKeys = new ArrayList<Key>();

            Collection<RegistryObject> compositeAssets = collectCompositeAssets(purgeObject);
            if ( RegistryUtil.isNotEmpty(compositeAssets) )
            {
                for ( RegistryObject registryObject : compositeAssets )
                {
                    // Each composite's key plus its single-owner links and their WebDAV resources
                    // are scheduled.
                    purgeKeys.add(registryObject.getKey());
                    collectWebDAVObjects(registryObject);
                }
            }
            
            // For keepCount 0 the version associations of each composite are removed as well; the
            // HashSet keeps an association found from two composites from being added twice.
            if ( keepCount == 0 )
            {
                Collection<Key> purgeAssocs = new HashSet<Key>();
            	for ( Key compositeObjectKey : purgeKeys ) 
                {
                	// Each composite is reloaded by key before its associations are read.
                	RegistryObject ro = qMgr.getRegistryObject(compositeObjectKey.getId());
                    if ( logDebug )
                        logger.debug("purge: remove object itself (check version-assoc): " + objName(ro));

                    VersionAssocCollection assocColl = new VersionAssocCollection(versionAssoc);
                    assocColl.collectParentAssoc(ro, purgeAssocs);
                }
                purgeKeys.addAll(purgeAssocs);
            }
            
            deleteObjectList.addAll(purgeKeys);
    	}
    	catch (Exception ex)
    	{
    		// Any failure, policy errors included, becomes a VersionException carrying the
    		// original message.
    		throw new VersionException(ex.getMessage(), ex);
    	}
    }
    
    /**
     * Debug-only listing: each key is resolved through the query manager, and a lookup failure is
     * logged at info level and skipped.
     */
    private void logPurgeObjs(Collection<Key> purgeKeys)
    {
        logger.debug("Purge objects: " + purgeKeys.size());
        for ( Key k : purgeKeys ) 
        {
            try
            {
                RegistryObject ro = jaxr.getQMgr().getRegistryObject(k.getId());
                logger.debug("   purge obj: " + objName(ro));
            }
            catch (JAXRException e)
            {
                logger.info("logPurgeObjs: unexpected exception: ", e);
            }
        }
    }
    
    /**
     *  Remove all WebDAV resources which were removed via purge.
     */
    public void removeRepositoryResources()
    {
        // Meant to run after the keys from purge have been deleted: a resource is removed only if
        // no external link with its relative WebDAV name can still be found, so running it earlier
        // removes nothing that is still linked.
        VersionWebDAVAccess vw = new VersionWebDAVAccess(jaxr);
        if ( logDebug )
            logger.debug("removeRepositoryResources: nr. of webdav resources: " + purgedWebDAVResources.size());
        for ( String webdavURI : purgedWebDAVResources )
        {
            if ( logDebug )
                logger.debug("removeRepositoryResources: next webdavURI: " + webdavURI);
            try
            {
                String relWebdavURI = WebDAVFolderBasics.getRelativeWebDAVName(webdavURI);
                ExternalLink chkLink = JAXRBasics.findExternalLink(qMgr, relWebdavURI);
                if ( chkLink == null )
                    vw.remove(webdavURI);
            }
            catch (Exception e)
            {
                // A failure on one resource is logged and the loop continues with the next URI.
                logger.warn("exception during remove occurred: " + e);
            }
        }
        WebServiceAdministrator wadmin = new WebServiceAdministrator(jaxr);
        wadmin.removeExtlinkPostProcessing(deniedElinks);
        // Starts a fresh URI set and denied-link holder for the next purge.
        initWebdavSavings();
    }

    /**
     *  Return all version objects for the given object including the given object itself.
     *  @param registryObject
     *  @return Collection of <code>RegistryObject</code>
     */
    public Collection getVersionObjects(RegistryObject registryObject)
    throws VersionException
    {
        // Result order is the given object, then older versions nearest first, then newer versions
        // nearest first. For a chain v1<-v2<-v3 with v3 newest and v2 given, the list is v2, v1,
        // v3.
        List versionObjects = new ArrayList();
        boolean found = false;

        if ( logDebug ) 
            logger.debug("getVersionObjects: " + objName(registryObject));
        if ( registryObject == null )
            throw new VersionException(getMessageUtil().getLocalizedMsg(MSG_JAXR_INVP));

        versionObjects.add(registryObject);
        RegistryObject regObj = registryObject;
        try 
        {
            do 
            {
                // Only the first version association of each object is followed; the break below
                // leaves the scan after it.
                found = false;
                Collection<Association> sourceAssociations = regObj.getAssociations();
                for (Association sourceAssoc : sourceAssociations) 
                {
                    if ( !versionAssoc.isVersionAssociation(sourceAssoc) )
                        continue;

                    regObj = sourceAssoc.getTargetObject();
                    // An object already in the list sets no found flag, so the walk ends there
                    // instead of going round a cycle.
                    if ( regObj != null && !versionObjects.contains(regObj) )
                    {
                        versionObjects.add(regObj);
                        found = true;
                    }
                    break;
                }
            } while ( found );

            regObj = registryObject;
            // Walks upward through getSourceVersionObject, the object whose version association
            // targets the current one.
            while ((regObj = versionAssoc.getSourceVersionObject(regObj)) != null && !versionObjects.contains(regObj))
                versionObjects.add(regObj);

            return versionObjects; 
        }
        catch (JAXRException e)
        {
            throw new VersionException(getMessageUtil().getLocalizedMsg(MSG_JAXR_EXCP), e);
        }
    }

    /**
     *  Given a collection of new objects, which come from a version process, this method returns
     *  the new object for a given origin object.
     * 
     *  @param registryObject The original object.
     *  @param newObjects The Collection of <code>RegistryObject</code> which is the result of the creation of a new version.
     *  @return The new object for the given origin object.
     */
    public RegistryObject getNewVersionObject(RegistryObject registryObject, Collection<RegistryObject> newObjects)
    throws VersionException
    {
        if ( logDebug ) 
            logger.debug("getNewVersionObject: " + registryObject);
        try 
        {
            // Linear search: the copy is recognised by a version association aimed at the
            // original. copy() creates no version associations, so for copies the result is null.
            for ( RegistryObject newObject : newObjects ) 
            {
                Collection<Association> assocs = newObject.getAssociations();
                for ( Association assoc : assocs ) 
                {
                    if ( versionAssoc.isVersionAssociation(assoc) && registryObject.equals(assoc.getTargetObject()) )
                    {
                        if ( logDebug ) 
                            logger.debug("getNewVersionObject: found: " + newObject);
                        return newObject;
                    }
                }
            }
        }
        catch (JAXRException e)
        {
            throw new VersionException(getMessageUtil().getLocalizedMsg(MSG_JAXR_EXCP), e);
        }
        if ( logDebug ) 
            logger.debug("getNewVersionObject: not found");
        return null;
    }

    /**
     *  Return all objects, which are newer version objects to the given object.
     *  @param registryObject
     *  @param classifications A collection of <code>Classification</code> used to make a match.
     *  @return Collection
     */
    public List getNewerVersionObjects(RegistryObject registryObject, Collection<Classification> classifications)
    throws VersionException
    {
        RegistryObject regObj;
        ArrayList versionObjects = new ArrayList();

        try 
        {
            regObj = registryObject;
            // Walks newer versions from the given object upward; non-matching objects are left out
            // but the walk continues past them, and the given object itself is not included.
            while ((regObj = versionAssoc.getSourceVersionObject(regObj)) != null && !versionObjects.contains(regObj))
            {
                if ( VersionUtils.checkMatch(regObj, classifications) )
                    versionObjects.add(regObj);
            }
            
            return versionObjects; 
        }
        catch (JAXRException e)
        {
            throw new VersionException(getMessageUtil().getLocalizedMsg(MSG_JAXR_EXCP), e);
        }
    }

    /**
     *  Return all objects, which are older version objects to the given object.
     *  @param registryObject
     *  @param classifications A collection of <code>Classification</code> used to make a match.
     *  @return Collection
     */
    public List getOlderVersionObjects(RegistryObject registryObject, Collection<Classification> classifications)
    throws VersionException
    {
        RegistryObject regObj;
        List versionObjects = new ArrayList();
        boolean found = false;

        if ( logDebug ) 
            logger.debug("getOlderVersionObjects(): " + objName(registryObject) + ", classifications: " + classifications);
        if ( registryObject == null )
            throw new VersionException(getMessageUtil().getLocalizedMsg(MSG_JAXR_INVP));

        try 
        {
            regObj = registryObject;

            // Same walk as the first phase of getVersionObjects, but the given object is excluded
            // and objects failing the classification match are skipped without ending the walk.
            do 
            {
                found = false;
                Collection<Association> sourceAssociations = regObj.getAssociations();
                for (Association sourceAssoc : sourceAssociations) 
                {
                    if ( !versionAssoc.isVersionAssociation(sourceAssoc) )
                        continue;

                    regObj = sourceAssoc.getTargetObject();
                    if ( regObj != null && !versionObjects.contains(regObj) )
                    {
                        if ( VersionUtils.checkMatch(regObj, classifications) )
                        {
                            if ( logDebug ) 
                                logger.debug("getOlderVersionObjects(): add object: " + objName(regObj));
                            versionObjects.add(regObj);
                        }
                        found = true;
                    }
                    break;
                }
            } while ( found );

            return versionObjects; 
        }
        catch (JAXRException e)
        {
            throw new VersionException(getMessageUtil().getLocalizedMsg(MSG_JAXR_EXCP), e);
        }
    }    

    public RegistryObject getMaxVersionObject(RegistryObject regObj)
    throws VersionException
    {
        try
        {
            // Delegates the search for the highest version to VersioningAdapter on the query
            // manager.
            VersioningAdapter va = new VersioningAdapter(qMgr);
            return va.getMaxVersionObject(regObj);
        }
        catch (JAXRException e)
        {
            throw new VersionException(getMessageUtil().getLocalizedMsg(MSG_JAXR_EXCP), e);
        }
    }

    public boolean isMaxVersionObject(RegistryObject regObj)
    throws VersionException
    {
        try
        {
            // An object is the newest version when no version association targets it.
            return !isIntermediateVersioned(regObj);
        }
        catch (JAXRException e)
        {
            throw new VersionException(getMessageUtil().getLocalizedMsg(MSG_JAXR_EXCP), e);
        }
    }

    /**
     *  Get all ignored objects. For all detected external links add the related external links by using authorization check.
     *  @param ignoredObjects
     *  @return all ignored objects (same or extended).
     */
    public Collection getAllIgnoredObjects(Collection ignoredObjects)
    throws VersionException
    {
        try
        {
            // Same expansion createNewVersion applies, without touching this instance's state.
            return processIgnoredObjects(ignoredObjects);
        }
        catch (JAXRException e)
        {
            throw new VersionException(getMessageUtil().getLocalizedMsg(MSG_JAXR_EXCP), e);
        }
    }
    
    /**
     *  This method returns all purged WebDAV resources, after a purge or removeRepositoryResources operation. 
     *  @return 
     */
    public Collection getPurgedWebDAVResources()
    {
        return purgedWebDAVResources;
    }

    
    public final void setForceTargetPurge(boolean forceTargetPurge)
    {
        this.forceTargetPurge = forceTargetPurge;
    }

    public boolean isForceTargetPurge()
    {
        return forceTargetPurge;
    }

    private void checkVersionPermitted(RegistryObject regObj)
    throws VersionException
    {
        // Only versioning of non-package entries is checked; copies and non-entry objects pass.
        if ( _versionInProgress && regObj instanceof RegistryEntry && !(regObj instanceof RegistryPackage))
        {
            try
            {
                Concept type = regObj.getObjectType();
                if ( !isObjectTypePermitted(type) )
                    throw new VersionException(getMessageUtil().getLocalizedMsg("INMVSE0034", type.getValue()));
            }
            catch (JAXRException e)
            {
                throw new VersionException(getMessageUtil().getLocalizedMsg(MSG_JAXR_EXCP), e);
            }
        }
    }

    private boolean isObjectTypePermitted(Concept type)
    throws JAXRException
    {
        // An untyped object may be versioned.
        if ( type == null )
            return true;

        // The concept must be a SyneNiaRegistryObject for the classification checks below.
        SyneNiaRegistryObject csRegObj = (SyneNiaRegistryObject) type;
        if ( logDebug ) 
            logger.debug("checkObjectTypePermitted: type " + type + ", value: " + type.getValue() + ", asset: " + csRegObj.isClassifiedWith("uddi:0890ce6f-eab5-11dc-97f4-a62991caebeb") + ", Versionable classified: " + csRegObj.isClassifiedWith("uddi:8f185bdf-0cac-11de-a1ea-fb2f4f2e2149"));

        // A type passes when it lacks the first classification, or has it together with the
        // second; the debug line above labels these asset and versionable.
        return !csRegObj.isClassifiedWith("uddi:0890ce6f-eab5-11dc-97f4-a62991caebeb") ||
        csRegObj.isClassifiedWith("uddi:8f185bdf-0cac-11de-a1ea-fb2f4f2e2149");
    }

    private void init()
    {
        // Resets the per-call state. The WebDAV purge state, versionResult, the listeners and the
        // TargetHandler cache survive it.
        duplicationMap = new BidirectionalMap();
        compositeObjectsAppliedForVersion = new ArrayList<RegistryObject>();
        intermediateVersionMap = new HashMap<RegistryObject, RegistryObject>();
        saveObjectList = new ArrayList<RegistryObject>();
        deleteObjectList = new ArrayList<Key>();
        visitedServices = new ArrayList<Service>();
        // A new stack drops any rule set still pushed by an earlier call, so the defaults are
        // active again.
        copyRulesStack = new Stack<VersionCopyRules>();
        ignoreCopyObjects = null;
        ignoreCopyTypes = new HashSet<String>();
    }

    private void initWebdavSavings()
    {
        purgedWebDAVResources = new HashSet<String>();
        deniedElinks = new WebServiceDeniedElinks(qMgr);
    }
        
    // -------------------------------------------------

    private void addToDeleteList(RegistryObject regObj)
    throws JAXRException
    {
        // Besides the object's key, with forceTargetPurge on every association pointing at the
        // object is scheduled, so no association is left aimed at a deleted target.
        if ( logDebug ) 
            logger.debug("addToDeleteList(): " + JAXRBasics.getObjectInfoWithVersion(regObj, true));
        deleteObjectList.add(regObj.getKey());
        if ( isForceTargetPurge() )
            addSourceAssociations(regObj, false);
    }
    
    private void addSourceAssociations(RegistryObject regObj, boolean onlyVersionAssoc)
    throws JAXRException
    {            
        // Associations whose target is regObj; their sources are other objects.
        Collection<Association> sourceAssociations = JAXRBasics.findSourceAssociations(qMgr, regObj);
        if ( logDebug )
            logger.debug("addSourceAssociations: object: " + objName(regObj) + ", source assoc count: " + sourceAssociations.size());
        for ( Association assoc : sourceAssociations )
        {
            // With onlyVersionAssoc, only version associations are taken.
            if ( onlyVersionAssoc && !versionAssoc.isVersionAssociation(assoc) )
                continue;
            deleteObjectList.add(assoc.getKey());
        }
    }
    
    private void addVisitedServices(Service service)
    {
        visitedServices.add(service);
    }
        
    private void collectWebDAVObjects(RegistryObject delRegObj)
    throws JAXRException
    {
        // A link passed in is checked itself; for any other object its attached links are checked.
        Collection<ExternalLink> externalLinks = new ArrayList<ExternalLink>();
        if ( delRegObj instanceof ExternalLink )
            externalLinks.add((ExternalLink) delRegObj);
        else                
            externalLinks = delRegObj.getExternalLinks();
        if ( logDebug ) 
            logger.debug("collectWebDAVObjects: " + delRegObj + ", extLinks: " + externalLinks.size());
        for ( ExternalLink elink : externalLinks ) 
        {
            if ( logDebug ) 
                logger.debug("collectWebDAVObjects: next elink: " + elink.getExternalURI());
    
            int referenceObjectCount = elink.getLinkedObjects().size();
    
            // Only links attached to at most one object are deleted, so links that other objects
            // also hold are kept.
            if ( referenceObjectCount <= 1)
            {
                addToDeleteList(elink);
                // Without forced target purge, version associations pointing at the link are still
                // scheduled, so no newer link version keeps pointing at the deleted one.
                if ( !isForceTargetPurge() )
                    addSourceAssociations(elink, true);
    
                // Only WebDAV links record their URI for removeRepositoryResources.
                if ( VersionWebDAVAccess.isWebDAVElink(elink) )
                    purgedWebDAVResources.add(elink.getExternalURI());
            }
        }
    }
    
    private Collection<Key> collectInitialObjectAssocs(RegistryObject initialPurgeObject) 
    throws JAXRException, VersionException
    {
        Collection<Key> assocs = new ArrayList<Key>();
        Collection<RegistryObject> primaryObjects = new ArrayList<RegistryObject>();
        
        if ( logDebug ) 
            logger.debug("collectInitialObjectAssocs: " + objName(initialPurgeObject));
        // null when the walk purged nothing, e.g. a chain of two versions with keepCount 3; then
        // no association is collected.
        if ( initialPurgeObject != null )
        {
            // The set whose outgoing version associations are cut: a collector's top objects, an
            // asset's composites, or the object alone.
            ICollectorVersioning versioningCollector = getVersionCollector(initialPurgeObject, false);
            if ( versioningCollector != null )
                primaryObjects = versioningCollector.getPurgeTopObjects();
            //If asset-policy objects and composite relationships are combined only do deal with existing objects with asset and policies 
            else if ( initialPurgeObject instanceof RegistryEntry && isAsset((RegistryEntry)initialPurgeObject) )
            {
            	Collection<RegistryObject> compositeAssets = collectCompositeAssets(initialPurgeObject);
                if ( RegistryUtil.isNotEmpty(compositeAssets) )
                    primaryObjects.addAll(compositeAssets);
            }
            else
                primaryObjects.add(initialPurgeObject);
            
        
            for ( RegistryObject regObj : primaryObjects ) 
            {
                if ( logDebug ) 
                    logger.debug("  next regObj: " + objName(regObj));
                Collection<Association> associations = regObj.getAssociations();
                for ( Association assoc : associations ) 
                {
                    if ( logDebug ) 
                        logger.debug("  next assoc: " + assoc.getAssociationType().getValue());
                    // Only version associations are collected; other associations of the kept
                    // objects stay.
                    if ( versionAssoc.isVersionAssociation(assoc) )
                        assocs.add(assoc.getKey());
                }
            }
        }
        if ( logDebug ) 
            logger.debug("number of assocs collected: " + assocs.size());
        return assocs;
    }

    /**
     *  Collect composite objects 
     *
     *  @param registryObject
     *  @return the collected composite objects
     *  @throws VersionException
     */
    private Collection<RegistryObject> collectCompositeAssets(RegistryObject registryObject) 
    throws VersionException
    { 
    	try
    	{
            // Schema objects have no composite set here, so an empty list is returned.
            if ( SchemaClassification.isXMLSchemaObject(qMgr, registryObject) )
                // ignore this case since this object is not from schemacollector
            	return new ArrayList<RegistryObject>();

    		// The policy client's parameter context is an in/out channel: the qualifier list asks
    		// onCollect for composite components, the result is read back from the same context,
    		// and both entries are reset afterwards so the next onCollect starts clean.
    		IPolicyClient policyClient = getPolicyClient();
    		
    		Collection<String> collectQualifiers = new ArrayList<String>(3);
    		collectQualifiers.add("compositionComponents");
    		
    		policyClient.setParameterContext("collectQualifiers", collectQualifiers);
            policyClient.onCollect(registryObject);
            Collection<RegistryObject> compositeAssets = (Collection<RegistryObject>) policyClient
                    .getContextObjects("compositionComponents");
              
            policyClient.resetParameterContext("collectQualifiers");
            policyClient.resetParameterContext("compositionComponents");

            return compositeAssets;
    	}
    	catch (Exception ex)
    	{
    		// Wraps any failure with an empty message; the cause carries the detail.
    		throw new VersionException("", ex);
    	}
    }    

    // -------------------------------------------------

    private void createVersionAssociation(RegistryObject newObj, RegistryObject oldObj)
    throws JAXRException
    {
        createVersionAssociation(newObj, oldObj, saveObjectList);
    }
    
    private void createVersionAssociation(RegistryObject newObj, RegistryObject oldObj, Collection<RegistryObject> list)
    throws JAXRException
    {
        // Copies get no version association, so a copy stands outside its original's version
        // chain.
        if( _versionInProgress )
        {
            Association association = versionAssoc.createVersionAssociation(newObj, oldObj);
            // list is saveObjectList except during external-link versioning, which collects into
            // its own result list.
            list.add(association);
        }
    }

    private RegistryEntry duplRegistryEntry(RegistryEntry registryEntry, VersionCopyMode copyMode)
    throws JAXRException, VersionException
    {
        return duplRegistryEntry(registryEntry, copyMode, false, false);
    }

    /**
     * Core of entry versioning. Trace for an entry at version 2.3: verifyVersioning checks it, the
     * deep copy is merged into duplicationMap and filtered into saveObjectList, the copy becomes
     * 3.0 with the user version, the collector or composite pass runs, the copy mode is applied,
     * the version association is added and the listeners are told. recursiveCall marks nested
     * copies.
     */
    private RegistryEntry duplRegistryEntry(RegistryEntry registryEntry, VersionCopyMode copyMode, boolean switchToHighest, boolean recursiveCall)
    throws JAXRException, VersionException
    {
        if ( logDebug ) 
            logger.debug("duplRegistryEntry: start: " + objName(registryEntry) + ", copyMode: " + copyMode + ", recursive: " + recursiveCall);
        // May replace the entry by its highest version when switchToHighest is set, or throw
        // INMVSE0008; from here on the replacement is what gets copied.
        registryEntry = (RegistryEntry) verifyVersioning(registryEntry, switchToHighest);
        BidirectionalMap map = duplicate(registryEntry);
        // Merged before anything reads getNewVersion or getOldEntry, so nested steps recognise
        // these copies.
        duplicationMap.putAll(map);
        if ( logDebug ) 
            logger.debug("duplRegistryEntry: objects in duplicationMap: " + duplicationMap.size());
        Collection<RegistryObject> newObjects = filterObjects(map.values());

        // Needs duplicationMap already merged, since handleExtrinsicObject looks the copy up
        // there; it also copies WebDAV content right away.
        if (registryEntry instanceof ExtrinsicObject)
            handleExtrinsicObject((ExtrinsicObject) registryEntry, newObjects);

        saveObjectList.addAll(newObjects);

        RegistryEntry newRegistryEntry = (RegistryEntry) getCopiedEntry(registryEntry, map);
        // Versioning bumps the major number and resets the minor: 2.3 becomes 3.0. A copy starts a
        // new line at 1.0.
        if (_versionInProgress)
        {
            newRegistryEntry.setMajorVersion(registryEntry.getMajorVersion() + 1);
            newRegistryEntry.setMinorVersion(0);
        }
        else
        {
            newRegistryEntry.setMajorVersion(1);
            newRegistryEntry.setMinorVersion(0);
        }
        newRegistryEntry.setUserVersion(userVersion);

        // Nested calls get a collector only for services; at top level schemas get one too.
        ICollectorVersioning versionCollector = getVersionCollector(registryEntry, recursiveCall);
        // A collector adds the component copies itself. Without one, assets get the composite pass
        // unless they were already reached as composites of another object, which keeps them from
        // being expanded twice.
        if ( versionCollector != null )
            versionCollector.createVersion(newObjects, copyMode); 
        else if (isAsset(registryEntry) && !compositeObjectsAppliedForVersion.contains(registryEntry) )
            // ignore assets which have already been handled as composite objects
           	handleVersionOfCompositeObjects(registryEntry, newRegistryEntry, copyMode);

        handleCopyMode(registryEntry, newRegistryEntry, copyMode);
        createVersionAssociation(newRegistryEntry, registryEntry);
        processListeners(newRegistryEntry);
        if ( logDebug ) 
            logger.debug("duplRegistryEntry: end: " + objName(registryEntry) + ", new obj: " + objName(newRegistryEntry));
        return newRegistryEntry;
    }
    
    /**
     * Is service a OData service
     * 
     * @param regObj
     * @return true or false
     * @throws JAXRException
     */
    private boolean isODataService(RegistryObject regObj) throws JAXRException
    {
        return XMLServiceUtil.isAnyODataService(regObj);
    }

    /**
     * Is service a REST or virtual REST service but no OData service
     * 
     * @param regObj
     * @return true or false
     * @throws JAXRException
     */
    private boolean isAnyXMLRestService(RegistryObject regObj) throws JAXRException
    {
        return (    XMLServiceUtil.isXmlRestService(regObj) || 
                    XMLServiceUtil.isVirtualXmlRestService(regObj) 
                ) && !XMLServiceUtil.isAnyODataService(regObj);
    }

    /**
     * Each listener hears about the finished copy: objectVersioned while versioning, objectCopied
     * otherwise.
     */
    private void processListeners(RegistryEntry newRegistryEntry) 
    {
        for (VersionObjectListener listener : versionObjectListeners) {
            if ( logDebug )
                logger.debug("processing VersionObjectListener: " + listener );
            
            if ( _versionInProgress )
                listener.objectVersioned(newRegistryEntry);
            else
                listener.objectCopied(newRegistryEntry);
        }
    }

    /**
     *  In case of asset-policy objects and composite relationships are combined
     *  all this object are versioned too.
     *
     *  @param oldRegistryEntry
     *  @param newRegistryEntry
     *  @param copyMode
     *  @throws VersionException
     */   
    private void handleVersionOfCompositeObjects(RegistryEntry oldRegistryEntry, RegistryEntry newRegistryEntry, VersionCopyMode copyMode)
    throws VersionException
    {
        try
        {
        	// With NONE or no copy mode, and for schema objects, composites stay uncopied.
        	if ( copyMode == null || copyMode.equals(VersionCopyMode.NONE) || SchemaClassification.isXMLSchemaObject(qMgr, oldRegistryEntry) )
        		// ignore the following steps in some cases 
        		return;
        		
        	if ( logDebug ) 
        		logger.debug("handleVersionOfCompositeObjects: start: " + objName(oldRegistryEntry));
        	IPolicyClient policyClient = getPolicyClient();
            Collection<RegistryObject> compositeObjects;
            Collection<String> assoTypeIds;

            Collection<String> collectQualifiers = new ArrayList<String>(3);
            collectQualifiers.add("compositionComponents");
            collectQualifiers.add("associationTypesForVersionHandling");
            
            policyClient.setParameterContext("collectQualifiers", collectQualifiers);
            // Same context protocol as collectCompositeAssets, asking also for the association
            // types that the custom copy rules must treat as DEEP.
            policyClient.onCollect(oldRegistryEntry);
            compositeObjects = (Collection<RegistryObject>) policyClient
                    .getContextObjects("compositionComponents");
            assoTypeIds = (Collection<String>) policyClient
            		.getContextObjects("associationTypesForVersionHandling");
              
            policyClient.resetParameterContext("collectQualifiers");
            policyClient.resetParameterContext("compositionComponents");
            policyClient.resetParameterContext("associationTypesForVersionHandling");
            
            // The rules pushed here govern the association handling of the composites below and
            // the copy mode step that follows in duplRegistryEntry.
            createCustomVersionCopyRules(assoTypeIds);
            
            for ( RegistryObject regObj : compositeObjects ) 
            {
            	// the input object itself is handled at the end of this method
             	if ( oldRegistryEntry.equals(regObj) )
                    continue;
             	// Marked before duplicating so the nested duplRegistryEntry for this composite
             	// skips its own composite pass.
             	compositeObjectsAppliedForVersion.add(regObj);
            	RegistryObject newRegObj = getNewVersion(regObj);
            	// A composite that already has a copy, or is ignored, is left as it is.
            	if ( newRegObj == null && !isIgnoredObject(regObj))
            	{
            		// Copied with NONE and switchToHighest, so a composite with newer versions is
            		// replaced by its highest version instead of failing.
            		if ( regObj instanceof RegistryEntry )
            			// composite objects must copied also !!!
                		newRegObj = duplRegistryEntry((RegistryEntry)regObj, VersionCopyMode.NONE, true, true);
                	else
                		newRegObj = duplRegistryObject(regObj);
            		
            		// Associations from and to the composite are then rebuilt around its copy
            		// under the custom rules, switching to highest versions as well.
            		VerifyTarget vfyTarget = new VerifyTarget();
                    vfyTarget.setSwitchToHighest(true);
                    handleSourceAssociations(regObj, newRegObj, vfyTarget);
                    handleTargetAssociations(regObj, newRegObj, vfyTarget);
            	}
            }
            // createMissingTarget false: sources pointing at the entry are reconnected only if
            // they were already copied above.
            handleTargetAssociations(oldRegistryEntry, newRegistryEntry, false, new VerifyTarget());
            if ( logDebug ) 
                logger.debug("handleVersionOfCompositeObjects: end: " + objName(oldRegistryEntry));
            return;
        }
        catch (JAXRException | PolicyException ex)
        {
            throw new VersionException(ex.getMessage(), ex);
        }
		catch (Exception ex)
		{
			throw new VersionException(ex.getMessage(), ex);
		}

    }

    /**
     *  Push new copy-rules (takes away in any cases serious association targets), which can be used for
     *  asset objects.
     *
     *  @param assoTypeIds
     *  @throws JAXRException
     */
    private void createCustomVersionCopyRules(Collection<String> assoTypeIds) throws JAXRException
    {
    	// Starts from a fresh default rule set and makes every listed association type DEEP both
    	// ways; the set is pushed even when the list is empty or null.
    	VersionCopyRules copyRules = new VersionCopyRules(versionAssoc);
    	
    	if ( RegistryUtil.isNotEmpty(assoTypeIds))
    	{
    	    for ( String assoTypeId : assoTypeIds )
            {
                copyRules.overwrite(assoTypeId, VersionCopyMode.DEEP, VersionCopyMode.DEEP);
            }        
    	}    	
        copyRulesStack.push(copyRules);
    }
    
    /**
     * Plain duplication used for nested objects and associations: no version check, no version
     * data, no copy mode and no version association.
     */
    private RegistryObject duplRegistryObject(RegistryObject registryObject)
    throws JAXRException
    {
        if ( logDebug ) 
            logger.debug("duplRegistryObject: start: " + objName(registryObject));
        BidirectionalMap map = duplicate(registryObject);
        duplicationMap.putAll(map);
        if ( logDebug )
            logger.debug("objects in duplicationMap: " + duplicationMap.size());
        Collection<RegistryObject> newObjects = filterObjects(map.values());
        saveObjectList.addAll(newObjects);
        RegistryObject newRegistryObj = getCopiedEntry(registryObject, map);
        if ( logDebug ) 
            logger.debug("duplRegistryObject: end: " + objName(registryObject) + ", new obj: " + objName(newRegistryObj));
        return newRegistryObj;
    }

    /**
     * Top-level path for non-entries: after the copy, VersionRegistryObject sets version data and
     * the original is saved again if it changed.
     */
    private RegistryObject duplRegistryObject(RegistryObject registryObject, VersionCopyMode copyMode)
    throws JAXRException, VersionException
    {
        if ( logDebug ) 
            logger.debug("duplRegistryObject: for: " + objName(registryObject));
        verifyVersioning(registryObject);
        RegistryObject newRegistryObject = duplRegistryObject(registryObject);
        setNonRegistryEntryVersion(registryObject, newRegistryObject, saveObjectList);
        handleCopyMode(registryObject, newRegistryObject, copyMode);
        createVersionAssociation(newRegistryObject, registryObject);
        return newRegistryObject;
    }

    private void duplExternalLinks(RegistryObject newRegistryObject)
    throws JAXRException, VersionException
    {
        // Off while a service collection runs; see externalLinkVersioning.
        if ( !externalLinkVersioning )
            return;

        if ( newRegistryObject instanceof RegistryPackage )
            // no handling of external links for packages
        	return;

        Collection<ExternalLink> externalLinks = newRegistryObject.getExternalLinks();
        if ( logDebug ) 
            logger.debug("duplExternalLinks: object: " + objName(newRegistryObject) + ", extLinks: " + externalLinks.size());
        for ( ExternalLink oldElink : externalLinks ) 
        {
            if ( logDebug ) 
                logger.debug("Old External Link: " + objName(oldElink) + ": " + oldElink);
            // Links that are themselves fresh copies, or that already have a newer version, stay
            // on the copy unchanged.
            if (getOldEntry(oldElink) == null && !isIntermediateVersioned(oldElink) )
            {
                // An ignored link is dropped from the copy instead of being versioned.
                if ( isIgnoredObject(oldElink) )
                {
                    newRegistryObject.removeExternalLink(oldElink);
                    continue;
                }

                VersionCopyMode elinkCopyMode = getElinkCopyMode(newRegistryObject, oldElink);
                // The original of the copy is the link's parent, which decides between service,
                // parent and plain link versioning.
                RegistryObject elinkParent = getOldEntry(newRegistryObject);
                ExternalLinkVersioning elinkVersioning = getExternalLinkVersion(oldElink, elinkParent);
                Collection<RegistryObject> newElinkObjects = elinkVersioning.createVersion(elinkCopyMode);
                ExternalLink newElink = getNewExternalLink(oldElink);
                saveObjectList.addAll(newElinkObjects);
				if ( logDebug ) 
				{
					logger.debug("Old External Link [" + objName(oldElink) + "]: " + oldElink);
					logger.debug("New External Link [" + objName(newElink) + "]: " + newElink);
				}                
				// The copy's link list is switched from the original link to its copy.
				newRegistryObject.removeExternalLink(oldElink);
                newRegistryObject.addExternalLink(newElink);
            }
        }
        if ( logDebug ) 
            logger.debug("duplExternalLinks: resulting elinks: " + newRegistryObject.getExternalLinks().size());
    }    

    /**
     * Order of checks: an SDL link gets SHALLOW, a WebDAV link DEEP so its resource is copied, any
     * other the listener's answer or SHALLOW. A listener's choice therefore only counts for links
     * that are neither.
     */
    private VersionCopyMode getElinkCopyMode(RegistryObject regObj, ExternalLink elink)
    throws JAXRException
    {
        VersionCopyMode elinkCopyMode = callListenersExtLink(regObj, elink);

        if ( VersionWebDAVAccess.isSDLElink(elink) )
            elinkCopyMode = VersionCopyMode.SHALLOW;
        else if ( VersionWebDAVAccess.isWebDAVElink(elink) )
            elinkCopyMode = VersionCopyMode.DEEP;
        else if ( elinkCopyMode == null )
            elinkCopyMode = VersionCopyMode.SHALLOW;

        return elinkCopyMode;
    }

    /**
     * Services get a collector at any depth, OData services the OData variant. Nested calls stop
     * there; at top level a schema gets SchemaCollectorVersioning unless onlyComponentObjects is
     * set. null means the generic entry handling applies.
     */
    public ICollectorVersioning getVersionCollector(RegistryObject oldRegistryObj, boolean recursiveCall)
    throws JAXRException, VersionException
    {
        if ( oldRegistryObj instanceof Service ) 
        {
            if ( isODataService(oldRegistryObj) )
                return new ODataServiceCollectorVersioning((Service) oldRegistryObj);
            else
                return new ServiceCollectorVersioning((Service) oldRegistryObj);
        }

        if ( recursiveCall )
            return null;
        
        if ( !isOnlyComponentObjects() && SchemaClassification.isXMLSchemaObject(qMgr, oldRegistryObj) )
            return new SchemaCollectorVersioning((RegistryEntry)oldRegistryObj);
        return null;
    }
            
    /**
     * For each old link, ElinkDuplication picks the link to use and whether it may be copied.
     * Duplicable WebDAV links are versioned DEEP with their URI pair queued; other links are
     * versioned SHALLOW (SDL) or NONE. The queued update then runs unless the root is REST or
     * OData, association targets of the new links move to copies, and the holders switch to the
     * new links.
     */
    private void handleServiceElinksAndSchemas(Collection<ExternalLink> oldElinks, Collection<? extends RegistryObject> elinkHolders)
    throws JAXRException, VersionException
    {
        ArrayList<ExternalLink> newElinkList = new ArrayList<ExternalLink>();
        VersionWebDAVUpdate webdavUpdate = new VersionWebDAVUpdate(new VersionWebDAVAccess(jaxr));
        
        if ( logDebug )
        {
            logger.debug("handleServiceElinksAndSchemas: handle ExternalLinks, count: " + oldElinks.size() + ", elinkHolders: " + elinkHolders.size());
            for ( ExternalLink e : oldElinks )
                logger.debug("  oldElink: " + e);
            for ( RegistryObject r : elinkHolders )
                logger.debug("  holder  : " + objName(r));
        }
                
        for ( ExternalLink elink : oldElinks )
        {
            ElinkDuplication dupl = new ElinkDuplication(elink);
            // May be the link's highest version when the given link has newer versions.
            elink = dupl.getEffectiveElink();
            
            if ( logDebug )
                logger.debug("handleServiceElinksAndSchemas: next elink: " + objName(elink) +
                             ", noCopy: " + dupl.isNoCopy() + ", duplElink: " + dupl.isDuplElinkAndWebdav());

            // Links marked no-copy are not versioned; if they are duplicable WebDAV links they are
            // still queued for the update with identical old and new URI and no reference flag.
            if ( !dupl.isNoCopy() )    
            {
                Collection<RegistryObject> newElinkObjects;
                if ( dupl.isDuplElinkAndWebdav() )
                {
                    String originalWebdavUri = elink.getExternalURI();
                    // The object whose non-version associations decide below whether the copied
                    // resource is still referenced.
                    RegistryObject refCheckObj = getReferenceParent(elink);
                    ExternalLinkVersioning elinkVersioning = getExternalLinkVersion(elink, refCheckObj);
                    newElinkObjects = elinkVersioning.createVersion(VersionCopyMode.DEEP);
                    ExternalLink newElink = getNewExternalLink(elink);
                    newElinkList.add(newElink);

                    // Counts the parent's non-version associations; only whether the count is
                    // above zero reaches the update.
                    int referenceCount = 0;
                    Collection<Association> assocs = refCheckObj.getAssociations();
                    for ( Association assoc : assocs )
                    {
                        if ( !versionAssoc.isVersionAssociation(assoc) )
                            referenceCount++;
                    }

                    String copiedWebdavUri = newElink.getExternalURI();
                    String copiedElinkKey = newElink.getKey().getId();
                    // If versioning left the URI unchanged, the original link's key is recorded
                    // for that URI instead of the copy's.
                    if ( copiedWebdavUri.equals(originalWebdavUri) )
                    {
                        copiedWebdavUri = elink.getExternalURI();
                        copiedElinkKey = elink.getKey().getId();
                    }
                    webdavUpdate.add(originalWebdavUri, copiedWebdavUri, copiedElinkKey, referenceCount > 0);
                }
                else
                {
                    VersionCopyMode elinkCopyMode = dupl.isDuplOnlyElink() ? VersionCopyMode.SHALLOW : VersionCopyMode.NONE;
                    ExternalLinkVersioning elinkVersioning = new ExternalLinkVersioning(elink);
                    newElinkObjects = elinkVersioning.createVersion(elinkCopyMode);
    
                    ExternalLink newElink = getNewExternalLink(elink);
                    newElinkList.add(newElink);
                }
                saveObjectList.addAll(newElinkObjects);
            }
            else if ( dupl.isDuplElinkAndWebdav() ) // NO COPY !!!!!!
                webdavUpdate.add(elink.getExternalURI(), elink.getExternalURI(), elink.getKey().getId(), false);        
        }
         
        // REST and OData roots skip the WebDAV update.
        if ( !isAnyXMLRestService(rootVersionObject) && !isODataService(rootVersionObject))
        {
            webdavUpdate.update();    
        }

        // Done after all links are copied so each association can be aimed at the latest copies.
        for ( ExternalLink newElink : newElinkList )
            replaceAssociations(newElink);

        exchangeExternalLinks(elinkHolders);
    }

    /**
     * For an OData link, the referencing OData service (the last one found if several); otherwise
     * the top object of the WebDAV file object. Stays the link itself when no OData service
     * references it.
     */
    private RegistryObject getReferenceParent(ExternalLink elink) throws JAXRException
    {
        RegistryObject referenceParent = elink;

        if ( VersionODataServiceCollector.isODataElink(elink))
        {
            ExternalLinkReferences elinkrefs = new ExternalLinkReferences();
            Collection<Service> services = elinkrefs.getServiceReferencers(elink);
            for (Service service : services)
            {
                if ( isODataService(service) )
                    referenceParent = service;
            }
        }
        else
        {
            WebServiceWebDAVFileObject wfo = new WebServiceWebDAVFileObject(jaxr.getQMgr(), elink);
            referenceParent = wfo.getTopObject();
        }
        return referenceParent;
    }

    /**
     * For each holder that has a copy, every link on the copy that has a copy of its own is
     * swapped for it; schema holders also have their associations aimed at copies.
     */
    private void exchangeExternalLinks(Collection<? extends RegistryObject> elinkHolders)
    throws JAXRException
    {
        if ( logDebug )
            logger.debug("exchangeExternalLinks: holders: " + elinkHolders.size());
        for ( RegistryObject oldElinkHolderObj : elinkHolders )
        {
            RegistryObject newElinkHolderObj = getNewVersion(oldElinkHolderObj);
            if ( logDebug )
                logger.debug("exchangeExternalLinks: exchange external link for holder \n   old [" + objName(oldElinkHolderObj) + "]\n   new " + objName(newElinkHolderObj));
            if ( newElinkHolderObj != null )
            {
                // replace elinks to other versions, if newer versions are available
                for (Iterator iterElink = newElinkHolderObj.getExternalLinks().iterator(); iterElink.hasNext();)
                {
                    ExternalLink elink = (ExternalLink) iterElink.next();
                    ExternalLink newElink = (ExternalLink) getNewVersion(elink);
                    if ( logDebug )
                        logger.debug("exchangeExternalLinks: exchange external link \n   old " + objName(elink) + "\n   new " + objName(newElink));
                    if ( newElink != null )
                    {
                        newElinkHolderObj.removeExternalLink(elink);
                        newElinkHolderObj.addExternalLink(newElink);
                    }
                }
                
                if ( SchemaClassification.isXMLSchemaObject(jaxr.getQMgr(), newElinkHolderObj) )
                {
                    // replace schema associations by their new versions
                    Collection<Association> schemaAssocs = newElinkHolderObj.getAssociations();
                    for ( Association assoc : schemaAssocs )
                    {
                        // Version associations are left alone; others move to the target's copy
                        // when one exists.
                        replaceAssociation(assoc);
                    }
                }                
            }
        }
        if ( logDebug )
            logger.debug("exchangeExternalLinks: end");
    }

    /**
     * Members without a copy are deep-copied as nested entries without switchToHighest, so while
     * versioning a member that already has a newer version stops the call with INMVSE0008. Each
     * member is then swapped for its copy in the new package.
     */
    private void duplPackageMembers(RegistryPackage newPkg)
    throws JAXRException, VersionException
    {
        Collection<RegistryObject> members = newPkg.getRegistryObjects();

        for ( RegistryObject member : members ) 
        {
            RegistryObject newMember = getNewVersion(member);
            if ( logDebug )
                logger.debug("Next package member: [" + objName(member) + "] newmember [" + objName(newMember) + "]");
            if ( newMember == null )
            {
                if ( member instanceof RegistryEntry )
                    newMember = duplRegistryEntry((RegistryEntry) member, VersionCopyMode.DEEP, false, true);
                else
                    newMember = duplRegistryObject(member);
            }
            newPkg.removeRegistryObject(member);
            newPkg.addRegistryObject(newMember);
        }
    }

    private BidirectionalMap duplicate(RegistryObject regObj)
    throws JAXRException
    {
        // Relies on the life cycle manager being the SyneNia implementation, which offers
        // deepCopy.
        SyneNiaLifeCycleManager lcImpl = (SyneNiaLifeCycleManager) jaxr.getLCMgr();

        long ts = System.currentTimeMillis();
        // Map from each original, the object and its dependents, to its copy.
        BidirectionalMap map = lcImpl.deepCopy(regObj);
        // Every copy, dependents included, gets the same submitting organization; services also
        // get it as providing organization.
        Organization submittingOrg = (versionOrg != null) ? versionOrg : regObj.getSubmittingOrganization();
        for (Iterator iter = map.values().iterator(); iter.hasNext();)
        {
            SyneNiaRegistryObject duplObj = (SyneNiaRegistryObject) iter.next();
            duplObj.setSubmittingOrganization(submittingOrg);
            if ( duplObj instanceof Service )
                ((Service)duplObj).setProvidingOrganization(submittingOrg);
        }
        if ( logDebug )
        {
            ts = System.currentTimeMillis() - ts;
            logger.debug("deepCopy COMPLETED (" + ts + " msec)");
            logger.debug("duplicate " + objName(regObj) + ", copied count: " + map.size());
        }
        return map;
    }

    /**
     * Example: A has a newer version, was switched to its highest version C, and C was copied to
     * C'; the intermediate map sends A to C and the duplication map returns C'. Without a copy the
     * result is null.
     */
    private RegistryObject getNewVersion(RegistryObject regObj)
    {
        // first check intermediate versions
        RegistryObject versionSwitch = intermediateVersionMap.get(regObj);
        if ( versionSwitch != null )
            regObj = versionSwitch;
        
        return (RegistryObject) duplicationMap.getValueForKey(regObj);
    }

    private void handleCopyMode(RegistryObject oldObject, RegistryObject newObject, VersionCopyMode copyMode)
    throws JAXRException, VersionException
    {
        if ( logDebug ) 
            logger.debug("handleCopyMode: start with copyMode: " + copyMode);

        // null copies the object with no further handling, as duplicateObject does for schemas.
        if ( copyMode == null )
            return;

        if ( copyMode.equals(VersionCopyMode.SHALLOW) )
        {
            duplExternalLinks(newObject);
        }
        else if ( copyMode.equals(VersionCopyMode.DEEP) )
        {
            // Replace all Objects which are pointed from associations, copying the referenced
            // objects.
            boolean isRulesSet = setDeepCopyRules(newObject);
            if ( newObject instanceof RegistryPackage )
                duplPackageMembers((RegistryPackage) newObject);
            duplExternalLinks(newObject);
            // Outgoing associations of the copy are handled first, then associations that point at
            // the original.
            handleSourceAssociations(oldObject, newObject, new VerifyTarget());
            handleTargetAssociations(oldObject, newObject, new VerifyTarget());
            handleTaxonomy(oldObject, newObject);
            removeDeepCopyRules(isRulesSet);
        }
        else if ( copyMode.equals(VersionCopyMode.NONE) )
        {
            // NONE strips every association from the copy.
            Collection associations = newObject.getAssociations();
            newObject.removeAssociations(associations);
        }
        else if ( copyMode.equals(VersionCopyMode.REMOVE) )
        {
            // remove external links and associations
            Collection associations = newObject.getAssociations();
            newObject.removeAssociations(associations);
            Collection externalLinks = newObject.getExternalLinks();
            newObject.removeExternalLinks(externalLinks);
        }

        if ( logDebug ) 
            logger.debug("handleCopyMode: end");
    }
    
    /**
     * Picks a rule set from the new object's type, checking service, policy, policy parameter, one
     * classification and consumer application in that order; only the first match applies. A
     * service can combine REST and virtual-service overrides in one pushed set. Returns whether a
     * set was pushed, which the caller hands back to removeDeepCopyRules.
     */
    private boolean setDeepCopyRules(RegistryObject newObject)
    throws JAXRException
    {
        if ( logDebug ) 
            logger.debug("setDeepCopyRules: start " + objName(newObject));        
        boolean activated = false;
        if ( newObject instanceof Service )
        {
        	VersionCopyRules copyRules = new VersionCopyRules(versionAssoc);
            // REST and virtual REST services override the two association types labelled operation
            // and response.
            if ( XMLServiceUtil.isXmlRestService(newObject) || XMLServiceUtil.isVirtualXmlRestService(newObject) )
            {
                copyRules.overwrite("uddi:75b0d9c4-c241-11dd-a7a4-9c990b882237", VersionCopyMode.SHALLOW, VersionCopyMode.SHALLOW); // operation
                copyRules.overwrite("uddi:79d33344-c241-11dd-a7a4-be75dca90116", VersionCopyMode.SHALLOW, VersionCopyMode.SHALLOW); // response
                activated = true;
            }

            if ( VersionUtils.isAnyVirtualService(newObject) )
            {
                copyRules.overwrite("uddi:4f67c5ea-1ac7-3d38-c2ee-b31a2467afbb", VersionCopyMode.SHALLOW, VersionCopyMode.REMOVE); // availability
                copyRules.overwrite("uddi:0beb7510-ef73-11dc-9c78-d34e61e9dd5d", VersionCopyMode.SHALLOW, VersionCopyMode.SHALLOW); // impl-target lifecycle
                copyRules.overwrite("uddi:b221c749-84a3-f4d8-a679-a2fadf6c45ff", VersionCopyMode.DEEP, VersionCopyMode.DEEP); // asset-document
                copyRules.overwrite("uddi:c3558cb9-574b-352b-77ca-de4390edd2e8", VersionCopyMode.DEEP, VersionCopyMode.DEEP); // policy-bundle
                copyRules.overwrite("uddi:081fbd1d-fcd2-11dc-94c6-8922dde1f463", VersionCopyMode.DEEP, VersionCopyMode.DEEP);
                copyRules.overwrite("uddi:80c0070f-095a-179f-134e-852c12ec8b8f", VersionCopyMode.REMOVE, VersionCopyMode.SHALLOW); // message notification
                copyRules.overwrite("uddi:73398310-7fc7-11db-81b0-c332959f2796", VersionCopyMode.REMOVE, VersionCopyMode.SHALLOW); // system notification
                activated = true;

                // Created here because null means that nothing is ignored.
                if ( ignoreCopyObjects == null )
                    ignoreCopyObjects = new ArrayList<RegistryObject>();
                // children of the approval mode and e-mail format taxonomies are excluded from copying
                Concept approvalModeConcept = (Concept) qMgr.getRegistryObject("uddi:08a8819b-6ac7-11de-8d2c-cdbaa6c99bc5");
                // A missing concept is skipped; otherwise its child concepts stay ignored for the
                // rest of this call.
                if ( approvalModeConcept != null )
                    ignoreCopyObjects.addAll(approvalModeConcept.getChildrenConcepts());

                Concept emailFormatConcept = (Concept) qMgr.getRegistryObject("uddi:01b95eba-d93a-11e0-9465-dc38785023aa");
                if ( emailFormatConcept != null )
                    ignoreCopyObjects.addAll(emailFormatConcept.getChildrenConcepts());
            }

            if ( activated )
                copyRulesStack.push(copyRules);
        }
        else if (VersionUtils.isPolicy(newObject))
        {
            VersionCopyRules copyRules = new VersionCopyRules(versionAssoc);
            copyRules.overwrite("uddi:6a003c8f-9c16-f387-c674-0ea93a99dc87", VersionCopyMode.DEEP, VersionCopyMode.DEEP); // asset-document(PolicyParameter)
            copyRules.overwrite("uddi:750a686a-015f-11dd-9919-bdfe2f7c72a1", VersionCopyMode.SHALLOW, VersionCopyMode.SHALLOW); // policy template
            copyRules.overwrite("uddi:7ee3c03f-fa8d-11dc-bd54-a1de63a8eaa9", VersionCopyMode.SHALLOW, VersionCopyMode.SHALLOW); // issuing authority
            copyRules.overwrite("uddi:7ee3c03f-fa8d-11dc-bd54-fc715ec22a24", VersionCopyMode.SHALLOW, VersionCopyMode.SHALLOW); // applicability specification
            copyRules.overwrite("uddi:c3558cb9-574b-352b-77ca-de4390edd2e8", VersionCopyMode.DEEP, VersionCopyMode.DEEP); // policy-bundle
            copyRulesStack.push(copyRules);
            // Objects of this type are ignored for the rest of the call; the type list is cleared
            // only by init().
            ignoreCopyTypes.add("uddi:a60e5be7-6f6d-11dd-9440-d18be582f12b");
            activated = true;
        }
        else if (VersionUtils.isPolicyParameter(newObject))
        {
            VersionCopyRules copyRules = new VersionCopyRules(versionAssoc);
            copyRules.overwrite("uddi:6a003c8f-9c16-f387-c674-0ea93a99dc87", VersionCopyMode.DEEP, VersionCopyMode.DEEP); // asset-document(PolicyParameter)
            copyRules.overwrite("uddi:c3558cb9-574b-352b-77ca-de4390edd2e8", VersionCopyMode.SHALLOW, VersionCopyMode.SHALLOW); // policy-bundle
            // parameter association should not point to any RO
            ignoreROParameterValues(newObject);
            copyRules.overwrite("uddi:a539e23d-f04c-bdc8-4fd2-57017679d0b5", VersionCopyMode.DEEP, VersionCopyMode.DEEP); // asset-document
            copyRulesStack.push(copyRules);
            activated = true;
        }
        else if (((SyneNiaRegistryObject) newObject).isClassifiedWith("uddi:3d04a810-866d-9b48-0307-6b60d89fb0e1"))
        { // Social controller
          // Copy 0..n association to Social controller
            VersionCopyRules copyRules = new VersionCopyRules(versionAssoc);
            copyRules.overwrite("uddi:6a003c8f-9c16-f387-c674-0ea93a99dc87", VersionCopyMode.SHALLOW, VersionCopyMode.SHALLOW); // asset
                                                                                                                                 // document
            copyRulesStack.push(copyRules);
            activated = true;
        } 
        else if (VersionUtils.isConsumerApplication(newObject))
        {
            VersionCopyRules copyRules = new VersionCopyRules(versionAssoc);
            copyRules.overwrite("uddi:0beb7510-ef73-11dc-9c78-d34e61e9dd5d", VersionCopyMode.SHALLOW, VersionCopyMode.SHALLOW); // source mapping associations
            copyRulesStack.push(copyRules);
            activated = true;
        }

        if ( logDebug ) 
            logger.debug("setDeepCopyRules: end: " + activated);
        return activated;
    }

    /**
     * Ignored targets are neither copied nor removed by handleSourceAssociations, so these
     * associations keep pointing at the original objects.
     */
    private void ignoreROParameterValues(RegistryObject policyParameterRO) throws JAXRException
    {
        Collection associations = policyParameterRO.getAssociations();
        for (Iterator iterator = associations.iterator(); iterator.hasNext();)
        {
            SyneNiaAssociation assoc = (SyneNiaAssociation) iterator.next();
            if ("uddi:6a003c8f-9c16-f387-c674-0ea93a99dc87".equals(assoc.getAssociationType().getKey().getId()))
            {
                RegistryObject targetObject = assoc.getTargetObject();
                if ( ignoreCopyObjects == null )
                    ignoreCopyObjects = new ArrayList<RegistryObject>();
                ignoreCopyObjects.add(targetObject);
            }
        }
    }
    
    private void removeDeepCopyRules(boolean isRulesSet)
    {
        // Pops only when the matching push happened; the empty check guards against popping an
        // empty stack.
        if ( isRulesSet && !copyRulesStack.isEmpty())
            copyRulesStack.pop();
    }

    /**
     * Moves WebDAV resources named after the entry's id to the new id. Example: old key uddi:a1,
     * new key uddi:b2; a copied link .../a1/doc becomes .../b2/doc and the resource is copied to
     * the new relative name at once, before anything is saved.
     */
    private void handleExtrinsicObject(ExtrinsicObject oldExtObj,
            Collection<RegistryObject> newObjects) throws JAXRException, VersionException
    {
        String oldResourceId = oldExtObj.getKey().getId();
        ExtrinsicObject newExtObj = (ExtrinsicObject) getCopiedEntry(oldExtObj, duplicationMap);
        String newResourceId = newExtObj.getKey().getId();
        oldResourceId = oldResourceId.replaceAll("uddi:", "");
        newResourceId = newResourceId.replaceAll("uddi:", "");
        
        if ( logDebug )
            logger.debug("handleExtrinsicObject: oldId: " + oldResourceId + ", new: " + newResourceId);

        for (Iterator iterator = newObjects.iterator(); iterator.hasNext();)
        {
            RegistryObject regObj = (RegistryObject) iterator.next();
            if (regObj instanceof ExternalLink)
            {
                ExternalLink newExtrElink = (ExternalLink) regObj;
                String uri = newExtrElink.getExternalURI();
                if ( logDebug )
                    logger.debug("Elink of extrinsic object, uri: " + uri + ", id: " + newResourceId);
                int off = uri.indexOf(oldResourceId);
                if ( off >= 0 && WebDAVFolderBasics.isWebDAVAddress(uri) )
                { // Update URI with the new resource-id
                    // replaceAll treats the old id as a regular expression and replaces every
                    // occurrence in the URI.
                    String newUri = uri.replaceAll(oldResourceId, newResourceId);
                    newExtrElink.setExternalURI(newUri);

                    VersionWebDAVCopy vw = new VersionWebDAVCopy(jaxr);
                    String newRelUri = WebDAVFolderBasics.getRelativeWebDAVName(newUri);
                    vw.copy(uri, newRelUri);
                }
            }
        }
        if ( logDebug )
            logger.debug("handleExtrinsicObject: end");
    }

    /**
     * For each non-version association leaving the copy, the source-side mode of its type decides:
     * DEEP aims it at the target's copy, copying the target if needed; SHALLOW keeps the original
     * target; NONE and REMOVE drop it from the copy. Missing, ignored or vfyTarget-refused targets
     * leave the association unchanged.
     */
    private void handleSourceAssociations(RegistryObject oldSourceObj, RegistryObject newSourceObj,
            VerifyTarget vfyTarget)
    throws JAXRException, VersionException
    {
        Collection<Association> associations = newSourceObj.getAssociations();
        // The cast assumes the SyneNia string type; the value is only used for the debug line.
        SyneNiaInternationalString csintString = (SyneNiaInternationalString)newSourceObj.getName();
        
        if ( logDebug )
        {
            logger.debug("handleSourceAssociations: start " + objName(oldSourceObj) + ", assoc count: " + associations.size() + " for object: " + csintString.getLocalStringValue(null) + "[ " + newSourceObj +  "], oldObject associations: " + oldSourceObj.getAssociations().size());
        }
        
        for ( Association assoc : associations ) 
        {
            Concept assocConcept = assoc.getAssociationType();
            RegistryObject targetObj = assoc.getTargetObject();
            String assocID = assocConcept.getKey().getId();
            VersionCopyMode copyMode = getActiveCopyRules().getSourceMode(assocID);
            
            if ( logDebug )
                logger.debug("handleSourceAssociations: Having assoc \"" + assocConcept.getValue() + "\", Copy mode: " + copyMode + ", targetObj: " + objName(targetObj));
            
            if ( !versionAssoc.isVersionAssociation(assoc) )
            {
                if ( targetObj != null && !isIgnoredObject(targetObj) && vfyTarget.isTargetToBeUsed(newSourceObj, targetObj))
                {
                    if ( copyMode.equals(VersionCopyMode.DEEP)) 
                    {
                        // Object has to be deep copied
                        RegistryObject newTargetObj = getNewVersion(targetObj);
                        if ( logDebug )
                            logger.debug("DEEP: Having target object: " + objName(targetObj) + ", present: " + newTargetObj);
                        if ( newTargetObj == null )
                        {
                            // check whether target object is part of the duplication result and a new object
                            RegistryObject checkTargetObj = getOldEntry(targetObj);
                            if ( logDebug )
                                logger.debug("DEEP: Check target object if new: " + objName(checkTargetObj));
                            if ( checkTargetObj != null )
                                // switch back to the same object, in order the 'replaceAssociation-method' will work !!!
                                newTargetObj = targetObj;
                            else
                            {
                                // Copied as a nested DEEP entry, switching to the highest version
                                // only if vfyTarget asks for it.
                                if ( targetObj instanceof RegistryEntry )
                                    newTargetObj = duplRegistryEntry((RegistryEntry) targetObj, VersionCopyMode.DEEP, vfyTarget.isSwitchToHighest(), true);
                                else
                                    newTargetObj = duplRegistryObject(targetObj);
                            }
                        }
                        assoc.setTargetObject(newTargetObj);
                    }
                    else if ( copyMode.equals(VersionCopyMode.SHALLOW))
                    {
                        // Just keep the association pointing to the existing copied
                        logger.debug("SHALLOW: just keep the association");
                    }
                    else if ( copyMode.equals(VersionCopyMode.NONE) || copyMode.equals(VersionCopyMode.REMOVE) )
                    {
                        // 3: None - Do not propagate the relationship (association) to the copy/version of the object. 
                        // 4: Remove - Remove the relationship from the copy/version of the object.
                        newSourceObj.removeAssociation(assoc);
                    }
                }
                // Also recurses into the associations that hang on the association itself, with
                // the association as both old and new object.
                handleSourceAssociations(assoc, assoc, vfyTarget);
            }
        }
        
        if ( logDebug ) 
            logger.debug("handleSourceAssociations: end " + objName(oldSourceObj));
    }

    /**
     * Associations pointing at the original come from targetHandler. For DEEP types the source's
     * copy, made here if needed and allowed, gets an association to the new object through
     * replaceAssociation; for SHALLOW types a copy of the association joins the original source to
     * the new object. Returns the sources copied here.
     */
    private Collection handleTargetAssociations(RegistryObject oldTargetObj, RegistryObject newTargetObj, boolean createMissingTarget, VerifyTarget vfyTarget)
    throws JAXRException, VersionException
    {
        // Replace all Objects pointing to the origin object.
        // Exception: the object implements a version-association then these target objects
        //            are handled by the generally version handling !!!
        ArrayList duplicatedObjects = new ArrayList();
        long ts = System.currentTimeMillis();

        Collection<Association> associations = targetHandler.getSourceAssociations(oldTargetObj);

        if ( logDebug )
            logger.debug("handleTargetAssociations: start " + objName(oldTargetObj) + ", assoc count: " + associations.size() );
        for ( Association assoc : associations ) 
        {
            Concept assocConcept = assoc.getAssociationType();
            RegistryObject sourceObj = assoc.getSourceObject();
            String assocID = assocConcept.getKey().getId();
            // The target-side mode of the association type applies here.
            VersionCopyMode copyMode = getActiveCopyRules().getTargetMode(assocID);

            if ( logDebug )
                logger.debug("handleTargetAssociations: Having assoc " + assocConcept.getValue() + ", Target Copy mode: " + copyMode);
            if ( !versionAssoc.isVersionAssociation(assoc) && !isIgnoredObject(sourceObj) && vfyTarget.isSourceToBeUsed(sourceObj, oldTargetObj) )
            {
                if ( copyMode.equals(VersionCopyMode.DEEP)) 
                {
                    // Object has to be deep copied
                    RegistryObject newSourceObj = getNewVersion(sourceObj);
                    if ( logDebug )
                        logger.debug("handleTargetAssociations: DEEP: Having source object: " + objName(sourceObj) + ", new present " + newSourceObj);
                    if ( newSourceObj == null )
                    {
                        // Without createMissingTarget, a source that has no copy yet is skipped
                        // and its association is not rebuilt.
                        if ( !createMissingTarget )
                            continue;

                        // check whether target object is part of the duplication result and a new object
                        RegistryObject checkTargetObj = getOldEntry(sourceObj);
                        if ( logDebug )
                            logger.debug("handleTargetAssociations: DEEP: Check target object if new: " + objName(checkTargetObj));
                        if ( checkTargetObj != null )
                            // switch back to the same object, in order the 'replaceAssociation-method' will work !!!
                            newSourceObj = sourceObj;
                        else
                        {
                            if ( sourceObj instanceof RegistryEntry )
                                newSourceObj = duplRegistryEntry((RegistryEntry) sourceObj, VersionCopyMode.DEEP, vfyTarget.isSwitchToHighest(), true);
                            else
                                newSourceObj = duplRegistryObject(sourceObj);
                            duplicatedObjects.add(newSourceObj);
                        }
                    }
                    replaceAssociation(newSourceObj, newTargetObj, assoc);
                }
                else if ( copyMode.equals(VersionCopyMode.SHALLOW))
                {
                    // Just copy the association and redirect the target to the new object
                    Association newAssoc = (Association)duplRegistryObject(assoc);
                    // The original source thus ends up with associations to both the old and the
                    // new version.
                    newAssoc.setSourceObject(assoc.getSourceObject());
                    newAssoc.setTargetObject(newTargetObj);
                    if ( logDebug )
                        logger.debug("handleTargetAssociations: new association: from: " + objName(newAssoc.getSourceObject()) + " to: " + objName(newAssoc.getTargetObject()));
                }
            }
        }
        if ( logDebug ) 
            logger.debug("handleTargetAssociations: end " + objName(oldTargetObj));
        
        logTime(ts, "HandleTargetAssocs", duplicatedObjects.size());
        return duplicatedObjects;
    }

    private Collection handleTargetAssociations(RegistryObject oldTargetObj, RegistryObject newTargetObj, VerifyTarget vfyTarget)
    throws JAXRException, VersionException
    {
        return handleTargetAssociations(oldTargetObj, newTargetObj, true, vfyTarget);
    }
    
    /**
     * Only classification schemes have their concept tree copied; the children are read from the
     * old scheme.
     */
    private void handleTaxonomy(RegistryObject oldObj, RegistryObject newObj)
    throws JAXRException, VersionException
    {
        if (newObj instanceof ClassificationScheme )  
        {
            ClassificationScheme newScheme = (ClassificationScheme)newObj; 
            ClassificationScheme oldScheme = (ClassificationScheme)oldObj; 

            if ( logDebug )
                logger.debug(getTaxonomyTrace(oldScheme, "Old"));
            duplConceptObjects(newScheme, oldScheme.getChildrenConcepts());
            if ( logDebug )
                logger.debug(getTaxonomyTrace(newScheme, "New"));
        }
    }

    /**
     * Depth-first: each concept without a copy is copied, swapped into its new parent, given a
     * version association while versioning, and its own children are processed under the copy. A
     * concept already copied is left and its subtree is not visited.
     */
    private void duplConceptObjects(RegistryObject newParent, Collection<Concept> concepts)
    throws JAXRException, VersionException
    {
        if ( logDebug ) 
            logger.debug("duplConceptObjects: newParent " + objName(newParent) + ", childConcepts: " + concepts.size());
        for ( Concept concept : concepts ) 
        {
            if ( logDebug ) 
                logger.debug("  duplConceptObjects: next concept: " + objName(concept));
            Concept newConcept = (Concept) getNewVersion(concept);
            if ( newConcept == null )
            {
                newConcept = (Concept) duplRegistryObject(concept);
                // Only scheme or concept parents take the copy; any other parent leaves it out and
                // its children are not visited.
                if ( newParent instanceof ClassificationScheme )
                {
                    ClassificationScheme parentScheme = (ClassificationScheme)newParent;
                    parentScheme.removeChildConcept(concept);
                    parentScheme.addChildConcept(newConcept);
                }
                else if ( newParent instanceof Concept )
                {
                    Concept parentConcept = (Concept) newParent;
                    parentConcept.removeChildConcept(concept);
                    parentConcept.addChildConcept(newConcept);
                }
                else
                    continue;
                createVersionAssociation(newConcept, concept);
                duplConceptObjects(newConcept, concept.getChildrenConcepts());
            }
        }
    }

    /**
     * Makes sure the source copy has an association of the old association's kind to the new
     * target. Scanning the source's associations: one already aimed at the new target with the
     * same type ends the work; one aimed at the old target is redirected; otherwise a copy of the
     * old association is added.
     */
    private void replaceAssociation(RegistryObject newSourceObject,
            RegistryObject newTargetObject, Association oldAssoc)
    throws JAXRException
    {
        if ( logDebug ) 
            logger.debug("replaceAssociation: for sourceObject: " + objName(newSourceObject) + ", target: " + objName(newTargetObject) + ", assoc: " + oldAssoc.getAssociationType().getValue());
        RegistryObject oldTargetObject = oldAssoc.getTargetObject();
        Collection sourceAssociations = newSourceObject.getAssociations();
        if ( logDebug ) 
            logger.debug("replaceAssociation: number of sources assocs: " + sourceAssociations.size());
        for (Iterator iterAssoc = sourceAssociations.iterator(); iterAssoc.hasNext();)
        {
            Association assoc = (Association) iterAssoc.next();

            RegistryObject assocTarget = assoc.getTargetObject();
            if ( logDebug ) 
                logger.debug("replaceAssociation: next assoc: " + assoc.getAssociationType().getValue() + " to target: " + objName(assocTarget));
            if ( assocTarget != null )
            {
                // The first match in list order wins; the redirect branch below does not compare
                // association types.
                if (newTargetObject.getKey().equals(assocTarget.getKey())
                        && assoc.getAssociationType().equals(oldAssoc.getAssociationType()))
                {
                    if ( logDebug ) 
                        logger.debug("replaceAssociation: assoc alrady set");
                    return;
                }
                else if (oldTargetObject.getKey().equals(assocTarget.getKey()))
                {
                    assoc.setTargetObject(newTargetObject);
                    if ( logDebug ) 
                        logger.debug("replaceAssociation: redirected: source " + objName(assoc.getSourceObject()) + " --> target " + objName(assoc.getTargetObject()));
                    return;
                }
            }
        }
        // duplRegistryObject also puts the copied association into saveObjectList.
        Association newAssoc = (Association) duplRegistryObject(oldAssoc);
        newAssoc.setSourceObject(newSourceObject);
        newAssoc.setTargetObject(newTargetObject);
        if ( logDebug ) 
            logger.debug("replaceAssociation: new assoc set from: " + objName(newSourceObject) + " to: " + objName(newTargetObject));
    }

    private void replaceAssociations(ExternalLink newExtLink) 
    throws JAXRException
    {
        Collection<Association> associations = newExtLink.getAssociations();
        if ( logDebug )
            logger.debug("handleSourceAssociations (elink: " + objName(newExtLink) + "): assoc count: " + associations.size());
        for ( Association assoc : associations )
        {
            // ASSOC will be changed by method
            replaceAssociation(assoc);
        }
    }

    /**
     * Version associations are never moved; other associations move to the target's copy only if
     * one exists.
     */
    private void replaceAssociation(Association assoc)
    throws JAXRException
    {
        if ( logDebug ) 
            logger.debug("replaceAssociation: assoc: " + assoc.getAssociationType().getValue());
        if ( !versionAssoc.isVersionAssociation(assoc) )
        {
            RegistryObject target = assoc.getTargetObject();
            if ( target != null )
            {
                RegistryObject newTarget = getNewVersion(target);
                if ( logDebug ) 
                    logger.debug("Having target: " + objName(target) + ", newTarget: " + objName(newTarget));
                if ( newTarget != null )
                    assoc.setTargetObject(newTarget);
            }
        }
    }

    /**
     * Only while versioning: VersionRegistryObject sets the version data and reports whether the
     * original changed too, in which case the original is saved as well.
     */
    private void setNonRegistryEntryVersion(RegistryObject oldObj, RegistryObject newObj, Collection<RegistryObject> savedObjects)
    throws JAXRException
    {
        if ( _versionInProgress )
        {
            VersionRegistryObject vro = new VersionRegistryObject(jaxr);
            boolean oldUpdated = vro.setVersion(oldObj, newObj);
            if ( oldUpdated )
                savedObjects.add(oldObj);
        }
    }

    private Collection<RegistryObject> filterObjects(Collection<RegistryObject> newObjectList)
    throws JAXRException
    {
        ArrayList<RegistryObject> newObjects = new ArrayList<RegistryObject>();
        if ( logDebug ) 
            logger.debug("filterObjects: cnt: " + newObjectList.size());
        for ( RegistryObject regObj : newObjectList ) 
        {
            if ( logDebug ) 
                logger.debug("  copied object: " + JAXRBasics.getObjectInfo(regObj));
            // Version and gateway associations, classifications and bindings that are filtered out
            // are removed from their holder and left out of the result.
            if ( regObj instanceof Association )
            {
                if ( filterAssociation((Association) regObj))
                    continue;
            }
            else if ( regObj instanceof Classification)
            {
                if ( filterClassification((Classification)regObj))
                    continue;
            }
            else if ( regObj instanceof ServiceBinding)
            {
                if ( filterServiceBinding((ServiceBinding)regObj))
                    continue;
            }
            newObjects.add(regObj);
        }
        if ( logDebug ) 
            logger.debug("filterObjects: resulting cnt: " + newObjects.size());
        return newObjects;
    }

    /**
     * Version and gateway associations copied from the original are detached from the copied
     * source, so the copy does not inherit the original's place in the chain or its gateway
     * associations.
     */
    private boolean filterAssociation(Association assoc) 
    throws JAXRException
    {
        if ( logDebug ) 
            logger.debug("    association found: " + assoc.getAssociationType().getValue());
        if ( versionAssoc.isVersionAssociation(assoc) || VersionUtils.isGatewayAssociation(assoc) )
        {
            // Remove the object from the sourceObject!
            RegistryObject sourceObject = assoc.getSourceObject();
            sourceObject.removeAssociation(assoc);
            return true;
        }
        return false;
    }

    private boolean filterClassification(Classification cl)
    throws JAXRException
    {
        RegistryObject holder = cl.getClassifiedObject();
        // Target classifications are dropped only on virtual services.
        if ( VersionUtils.isAnyVirtualService(holder) && VersionUtils.isTargetClassification(cl) )
        {
            holder.removeClassification(cl);
            return true;
        }
        return false;
    }    

    private boolean filterServiceBinding(ServiceBinding binding)
    throws JAXRException
    {
        Service holder = binding.getService();
        // For virtual XML REST services only bindings with this classification survive; for other
        // virtual services no binding is kept.
        if ( VersionUtils.isVirtualXMLRESTService(holder) )
        {
            // only Virtual XML REST Service allowed !!!
            if ( !((SyneNiaRegistryObject)binding).isClassifiedWith("uddi:1c9851f4-06d8-11dd-9ad8-fc068bf7458f") )
            {
                // only clone down-stream services
                holder.removeServiceBinding(binding);
                return true;
            }
        }
        else if ( VersionUtils.isVirtualService(holder) )
        {
            holder.removeServiceBinding(binding);
            return true;
        }            
        return false;
    }    

    private RegistryObject getCopiedEntry(RegistryObject regObj, BidirectionalMap map)
    {
        Object obj = map.getValueForKey(regObj);
        // null raises INMVSE0014 and any other non-RegistryObject INMVSE0007, both as unchecked
        // IllegalArgumentException.
        if ( !(obj instanceof RegistryObject) )
        {
            String errMsg = (obj == null) 
                ? getMessageUtil().getLocalizedMsg("INMVSE0014")
                : getMessageUtil().getLocalizedMsg("INMVSE0007", regObj.getClass().getName());
            throw new IllegalArgumentException(errMsg);
        }
        return (RegistryObject)obj;
    }
    
    private RegistryObject getOldEntry(RegistryObject newObj)
    {
        // null for objects that are not copies made in this call.
        return (RegistryObject) duplicationMap.getKeyForValue(newObj);
    }

    private VersionCopyRules getActiveCopyRules()
    {
        // The most recently pushed set wins outright; sets are not merged.
        if ( copyRulesStack.isEmpty() )
            return versionCopyRules;
        else
            return copyRulesStack.peek();
    }

    private ExternalLink getNewExternalLink(ExternalLink oldElink)
    throws VersionException
    {
        // Raises INMVSE0007 when the link was not copied.
        ExternalLink newElink = (ExternalLink) getNewVersion(oldElink);
        if ( newElink == null )
            throw new VersionException(getMessageUtil().getLocalizedMsg("INMVSE0007"));
        return newElink;
    }

    /**
     * Must be paired with deactivateServiceCollection: it turns off external-link versioning,
     * pushes the service rule set and, for non-REST services, restricts targetHandler to the
     * object relations of the service type.
     */
    private void activateServiceCollection(Service jaxrService, Collection<String> compositeRelAssoTypeIdsForCopyRule)
    throws JAXRException
    {
         this.externalLinkVersioning = false;
        VersionCopyRules copyRules = new VersionCopyRules(versionAssoc);
        copyRules.overwrite("uddi:b221c749-84a3-f4d8-a679-a2fadf6c45ff", VersionCopyMode.DEEP, VersionCopyMode.DEEP); // asset-document -> implementation artifact
        copyRules.overwrite("uddi:9d603f99-257d-8909-86f2-bbe9f3396ea8", VersionCopyMode.DEEP, VersionCopyMode.DEEP); // asset-document -> WSDL PortType
        copyRules.overwrite("uddi:0beb7510-ef73-11dc-9c78-d34e61e9dd5d", VersionCopyMode.SHALLOW, VersionCopyMode.SHALLOW); // implementation -> lifecycle model
        copyRules.overwrite("uddi:75b0d9c4-c241-11dd-a7a4-9c990b882237", VersionCopyMode.SHALLOW, VersionCopyMode.SHALLOW); // operation
        copyRules.overwrite("uddi:79d33344-c241-11dd-a7a4-be75dca90116", VersionCopyMode.SHALLOW, VersionCopyMode.SHALLOW); // Reponse
       	
    	// Composite association types from the policy become DEEP both ways, except the two
    	// already set above, whose rules stay as they are.
    	if (RegistryUtil.isNotEmpty(compositeRelAssoTypeIdsForCopyRule))
    	{
    	    for ( String assoTypeId : compositeRelAssoTypeIdsForCopyRule )
            {
               if ( assoTypeId.equals("uddi:b221c749-84a3-f4d8-a679-a2fadf6c45ff") || 
                    assoTypeId.equals("uddi:9d603f99-257d-8909-86f2-bbe9f3396ea8") ) 
                   // these associations have been handled already (see above)
                   continue;
               
               copyRules.overwrite(assoTypeId, VersionCopyMode.DEEP, VersionCopyMode.DEEP); 
            }        
    	}
    	
        copyRulesStack.push(copyRules);
        if (!isAnyXMLRestService(jaxrService))
        {
        	Concept serviceType = jaxrService.getObjectType();
        	targetHandler.setSourceTargetRelations(WebServiceOperation.getObjectRelation(serviceType));
        }
    }

    /**
     * Undoes activateServiceCollection and pops whichever rule set is on top of the stack.
     */
    private void deactivateServiceCollection()
    {
        externalLinkVersioning = true;
        targetHandler.resetSourceTargetRelations();
        removeDeepCopyRules(true);
    }

    private void verifyVersioning(RegistryObject registryObject)
    throws VersionException, JAXRException
    {
        verifyVersioning(registryObject, false);
    }
        
    private RegistryObject verifyVersioning(RegistryObject registryObject, boolean switchToHighest)
    throws VersionException, JAXRException
    {
        // Copies are not checked here and come back unchanged.
        if ( _versionInProgress )
        {
            String objectName = JAXRBasics.getObjectInfoWithVersion(registryObject, true);
            if ( logDebug ) 
                logger.debug("verifyVersioning: " + objectName + ", switchToHighest: " + switchToHighest);
            // An object that a newer version points to cannot be versioned again unless the caller
            // allows switching to the highest version.
            if ( isIntermediateVersioned(registryObject) ) 
            {
                if ( !switchToHighest )
                {
                    throw new VersionException(getMessageUtil().getLocalizedMsg("INMVSE0008", objectName));
                }
                RegistryObject registryObjectHighVersion = getMaxVersionObject(registryObject);
                if ( logDebug ) 
                    logger.debug("verifyVersioning: switched to: " + objName(registryObjectHighVersion));
                // Recorded so getNewVersion maps later lookups of the requested object to the
                // highest version's copy.
                intermediateVersionMap.put(registryObject, registryObjectHighVersion);
                registryObject = registryObjectHighVersion;
            }
            // Listeners are asked about the object actually versioned, which may be the
            // replacement.
            callListenersGrant(registryObject, VERSION_CREATE);
        }
        return registryObject;
    }

    private void callListenersGrant(RegistryObject registryObject, int action)
    throws VersionException 
    {
        // Without listeners everything is granted; an unknown action code counts as refused by any
        // listener present.
        for (VersionObjectListener listener : versionObjectListeners) {
			boolean isGranted;

			switch (action) {
				case VERSION_CREATE:
					isGranted = listener.grantVersionedObject(registryObject);
					break;
				case VERSION_PURGE:
					isGranted = listener.grantPurgeObject(registryObject);
					break;
				default:
					isGranted = false;
					break;
			}

			if (!isGranted)
			{
				throw new VersionException(getMessageUtil().getLocalizedMsg(
						"INMVSE0009",
						JAXRBasics.getObjectInfoWithVersion(registryObject, true)));
			}
        }
    }    

    private VersionCopyMode callListenersExtLink(RegistryObject registryObject, ExternalLink elink)
    {
        // The first listener returning a mode decides; null means no listener chose one.
        for (VersionObjectListener listener : versionObjectListeners)
        {
            VersionCopyMode listenerCopyMode = listener.handleExternalLink(registryObject, elink);
            if ( listenerCopyMode != null )
                return listenerCopyMode;
        }
        return null;
    }    

    private boolean isIntermediateVersioned(RegistryObject regObj)
    throws JAXRException
    {
        if ( logDebug ) 
            logger.debug("isIntermediateVersioned: " + objName(regObj));
        return (versionAssoc.getSourceVersionObject(regObj) != null);
    }    

    private boolean isIgnoredObject(RegistryObject regObj)
    throws JAXRException
    {
        boolean toBeIgnored = false;
        // Checked against the object list first, then by object-type key.
        if ( ignoreCopyObjects != null )
            toBeIgnored = ignoreCopyObjects.contains(regObj);
        if ( !toBeIgnored && !ignoreCopyTypes.isEmpty() )
            // typelist contains Concept keys
            toBeIgnored = ignoreCopyTypes.contains(regObj.getObjectType().getKey().getId());
        if ( logDebug ) 
            logger.debug("isIgnoredObject: " + toBeIgnored + " for: " + regObj);
        return toBeIgnored;
    }

    /**
     * null stays null. For each ignored external link, every link WebServiceAdministrator relates
     * to it is added once; the caller's collection is returned as is when nothing is added,
     * otherwise a new list with the originals first. Example: ignoring L1 whose related links are
     * L1 and L2 yields L1, L2.
     */
    private Collection<RegistryObject> processIgnoredObjects(Collection<RegistryObject> ignoredObjects)
    throws JAXRException
    {
        if ( ignoredObjects != null )
        {
            WebServiceAdministrator wadmin = new WebServiceAdministrator(jaxr);
            Collection toBeIgnoredElinks = new ArrayList();
            if ( logDebug )
                logger.debug("processIgnoredObjects: nr. of objects: " + ignoredObjects.size());
            for (RegistryObject ignObj : ignoredObjects)
            {
                if ( logDebug )
                    logger.debug("processIgnoredObjects: next: " + objName(ignObj));
                if ( ignObj instanceof ExternalLink )
                {
                    ExternalLink elink = (ExternalLink)ignObj;
                    Collection<ExternalLink> associatedElinks = wadmin.getAllExternalLinks(elink);
                    for ( ExternalLink associatedElink : associatedElinks )
                    {
                        if ( !ignoredObjects.contains(associatedElink) && !toBeIgnoredElinks.contains(associatedElink))
                        {
                            toBeIgnoredElinks.add(associatedElink);
                            if ( logDebug )
                                logger.debug("processIgnoredObjects: add: " + objName(associatedElink));
                        }
                    }
                }
            }
            if ( !toBeIgnoredElinks.isEmpty() )
            {
                Collection allIgnoredObjects = new ArrayList();
                allIgnoredObjects.addAll(ignoredObjects);
                allIgnoredObjects.addAll(toBeIgnoredElinks);
                ignoredObjects = allIgnoredObjects;
            }
            if ( logDebug )
                logger.debug("processIgnoredObjects: nr. of final objects: " + ignoredObjects.size());
        }
        return ignoredObjects;
    }

    /**
     * Bracketed object info with version, used only in log text.
     */
    private static String objName(RegistryObject regObj) 
    {
        return "[" + JAXRBasics.getObjectInfoWithVersion(regObj, true) + "]";
    }

    /**
     * Debug text listing saved objects with their outgoing associations and specification objects;
     * classifications and auditable events are left out, and association lookup failures are only
     * logged.
     */
    private String getSaveObjects() 
    {
        StringBuffer sb = new StringBuffer("SaveObjectList (");
        sb.append(saveObjectList.size());
        sb.append("):");

        boolean withAssocObjects = true; // TODO: Remove after debug-phase
        int objCnt = 0;
        for (RegistryObject regObj : saveObjectList) 
        {
            if ( regObj instanceof Classification || regObj instanceof AuditableEvent )
                continue;

            String name = objName(regObj);
            if ( name.length() > 0 )
            {
                sb.append("\n   ");
                objCnt++;
                sb.append(objCnt);
                sb.append(". obj \"");
                sb.append(objName(regObj));
                sb.append('\"');
            }
            
            try 
            {
                if (withAssocObjects) 
                {
                    Collection<Association> assocs = regObj.getAssociations();
                    for ( Association assoc : assocs ) 
                    {
                        sb.append("\n      --- " + assoc.getAssociationType().getValue() + " ---> ");
                        sb.append(objName(assoc.getTargetObject()));
                    }
                    
                    if ( regObj instanceof SpecificationLink )
                    {
                        SpecificationLink slink = (SpecificationLink) regObj;
                        sb.append("\n      --- specobj ---> ");
                        sb.append(objName(slink.getSpecificationObject()));
                    }
                }
            }
            catch (JAXRException e)
            {
                logger.warn("getSaveObjects: exception: " + e);
            }
        }
        return sb.toString();
    }

    /**
     * Lists two levels only: the scheme's concepts and their direct children.
     */
    private String getTaxonomyTrace(ClassificationScheme scheme, String txt) 
    throws JAXRException
    {
        StringBuffer sb = new StringBuffer(150);

        sb.append(txt);
        sb.append(" Taxonomy: ");
        sb.append(objName(scheme));
        sb.append('\n');

        for (Iterator iter = scheme.getChildrenConcepts().iterator(); iter.hasNext();) 
        {
            Concept c = (Concept) iter.next();
            sb.append("  ");
            sb.append(txt);
            sb.append(" Scheme\'s concept: ");
            sb.append(objName(c));
            sb.append('\n');

            for (Iterator iter2 = c.getChildrenConcepts().iterator(); iter2.hasNext();) 
            {
                sb.append("    ");
                sb.append(txt);
                sb.append(" Concept\'s concept: ");
                sb.append(objName((RegistryObject) iter2.next()));
                sb.append('\n');
            }
        }

        return sb.toString();
    }

    /**
     * A WSDL link owned by a service visited in this call is versioned against that service. A
     * link under an OData service or a different XML schema parent is versioned against the
     * parent, so the WebDAV copy can use the parent's keys. A WSDL link with no visited owner, and
     * everything else, gets plain versioning.
     */
    private ExternalLinkVersioning getExternalLinkVersion(ExternalLink oldElink, RegistryObject parent)
    throws VersionException, JAXRException
    {
        if ( WebServiceRegistrator.isWsdlExternalLink(oldElink) )
        {
            // Version of external links which belong to copied services
            for (Service oldService : visitedServices)
            {
                ExternalLink el = WebServiceRegistrator.getServiceEL(oldService);
                if ( oldElink.equals(el) )
                {
                    return new ServiceExternalLinkVersioning(oldService, oldElink);
                }
            }
        }
        else if ( isODataService(parent) )
        {
            return new ParentExternalLinkVersioning(parent, oldElink);
        }
        else if ( parent != null && !parent.equals(oldElink) && SchemaClassification.isXMLSchemaObject(jaxr.getQMgr(), parent) )
        {
            return new ParentExternalLinkVersioning(parent, oldElink);
        }
        return new ExternalLinkVersioning(oldElink);
    }
        
    private IPolicyClient getPolicyClient()
    throws PolicyException, JAXRException
    {
        // A client is obtained from the factory on each use, bound to the current connection.
        return PolicyClientFactory.getPolicyClient(jaxr.getConnection());
    }
    
    /**
     * Needs a non-package entry whose type belongs to the given classification scheme and carries
     * the classification the inline comment marks as Asset; an untyped entry is not an asset.
     */
    private boolean isAsset(RegistryEntry registryEntry)
    throws JAXRException
    {
    	Concept objectType = registryEntry.getObjectType();
    	
    	if ( !(registryEntry instanceof RegistryPackage) &&
    			objectType != null &&
    			objectType.getClassificationScheme().getKey().getId().equals("uddi:474e1904-69ad-9a6b-11c2-fc8e41c64350") &&
    			( (SyneNiaRegistryObject) objectType ).isClassifiedWith("uddi:0890ce6f-eab5-11dc-97f4-a62991caebeb") /* Asset */ )
    		return true;
    	else
    		return false;
    }
    
    /**
     * Trace only; a negative count leaves the object count out of the message.
     */
    private static void logTime(long ts, String txt, int objectCount)
    {
        if ( traceInfo )
        {
            ts = System.currentTimeMillis() - ts;
            String addInfo = objectCount >= 0 ? ":     " + objectCount + " objects" : "";
            logger.trace("VERSION-TRACE:    " + txt + addInfo);
            logger.trace("VERSION-TRACE:    duration: " + ts + " msec (" + txt + ")");
        }
    }    

    // ------------------- inner classes -----------------

    class ExternalLinkVersioning
    {
        /**
         * The link being versioned; the constructor rejects null.
         */
        private ExternalLink elink;
        
        public ExternalLinkVersioning(ExternalLink elink)
        throws VersionException
        {
            if ( elink == null )
                throw new VersionException(getMessageUtil().getLocalizedMsg(MSG_JAXR_INVP));
            this.elink = elink;
        }
        
        /**
         * No parent in the base class, so copyWebdav registers only the link's own key.
         */
        protected RegistryObject getOldElinkParent()
        {
            return null;
        }
        
        /**
         * Duplicates the link into duplicationMap and its own result list, then applies the mode:
         * REMOVE detaches the original link from every object holding it and returns those holders
         * for saving; NONE adds nothing; SHALLOW adds a version association; DEEP first copies the
         * WebDAV resource, then adds the association. A null mode counts as NONE.
         */
        public Collection<RegistryObject> createVersion(VersionCopyMode copyMode)
        throws JAXRException, VersionException
        {
            if ( copyMode == null )
                copyMode = VersionCopyMode.NONE;
            
            if ( logDebug ) 
                logger.debug("createVersion (ExternalLink): uri: " + elink.getExternalURI() + ", copyMode: " + copyMode + ", oldObjForKey: " + getOldElinkParent());
            BidirectionalMap map = duplicate(elink);
            duplicationMap.putAll(map);
            Collection<RegistryObject> newObjects = filterObjects(map.values());
            ExternalLink newElink = (ExternalLink)getCopiedEntry(elink, map);
            // Version data is set only while versioning; an updated original goes into this list.
            setNonRegistryEntryVersion(elink, newElink, newObjects);
            
            if ( copyMode.equals(VersionCopyMode.REMOVE) )
            {
                Collection linkedObjects = elink.getLinkedObjects();
                for (Iterator iter = linkedObjects.iterator(); iter.hasNext();) 
                {
                    RegistryObject regObj = (RegistryObject) iter.next();
                    regObj.removeExternalLink(elink);
                    newObjects.add(regObj);
                }
            }
            else if ( copyMode.equals(VersionCopyMode.NONE) )
            {
                if ( logDebug ) 
                    logger.debug("copyMode == NONE: nothing to do");
            }
            else if ( copyMode.equals(VersionCopyMode.SHALLOW) )
            {
                createVersionAssociation(newElink, elink, newObjects);
            }
            else if ( copyMode.equals(VersionCopyMode.DEEP) )
            {
                // TODO: needs exception handler by calling method!
                copyWebdav(newElink);
                createVersionAssociation(newElink, elink, newObjects);
            }
            
            if ( logDebug ) 
                logger.debug("createVersion (ExternalLink): number of new objects: " + newObjects.size());
            return newObjects;
        }
        
        /**
         * Only WebDAV links can be copied, INMVSE0004 otherwise. The old keys of link and parent
         * are registered; the new key object is the parent's copy, or the new link itself for REST
         * parents. A null copied URI raises INMVSE0005; otherwise the copy takes the new URI.
         */
        private void copyWebdav(ExternalLink newElink)
        throws JAXRException, VersionException
        {
            if ( !VersionWebDAVAccess.isWebDAVElink(elink) )
            {
                String msg = getMessageUtil().getLocalizedMsg("INMVSE0004", elink.getExternalURI());
                throw new VersionException(msg);
            }
            VersionWebDAVAccess vw = new VersionWebDAVAccess(jaxr);
            vw.addOldKey(elink);
            SyneNiaRegistryObject oldObjForKey = (SyneNiaRegistryObject)getOldElinkParent();
            if ( oldObjForKey != null )
            {
                vw.addOldKey(oldObjForKey);
                // getCopiedEntry throws when the parent has not been copied yet, so the parent
                // must be duplicated before its links.
                RegistryObject newObjForKey = getCopiedEntry(oldObjForKey, duplicationMap);
                if ( newObjForKey != null )
					// note:
					// in case of REST-services the webdav-copy is annotated with 
					// the new relationships by using the external webdav link
					// (and not by using the service itself).
                    if ( isAnyXMLRestService(oldObjForKey) )
                        vw.setObjectForKey(newElink);
                    else
                        vw.setObjectForKey(newObjForKey);
            }
            
            String copiedURI = vw.copyWithReplacedKey(elink.getExternalURI(), newElink);
            if ( copiedURI != null )
                newElink.setExternalURI(copiedURI);
            else
				throw new VersionException(getMessageUtil().getLocalizedMsg("INMVSE0005", elink.getExternalURI()));
        }
    }
    
    class ParentExternalLinkVersioning extends ExternalLinkVersioning
    {
        /**
         * Parent whose keys annotate the WebDAV copy; see copyWebdav.
         */
        private RegistryObject parent;
        
        public ParentExternalLinkVersioning(RegistryObject parent, ExternalLink elink)
        throws VersionException
        {
            super(elink);
            this.parent = parent;            
        }

        public RegistryObject getParent()
        {
            return parent;
        }
        
        protected RegistryObject getOldElinkParent()
        {
            return parent;
        }
    }

    class ServiceExternalLinkVersioning extends ParentExternalLinkVersioning
    {
        /**
         * Adds no behaviour; the service becomes the parent.
         */
        public ServiceExternalLinkVersioning(Service service, ExternalLink elink)
        throws VersionException
        {
            super(service, elink);            
        }
    }

    class VerifyTarget
    {
        /**
         * Passed on to the duplRegistryEntry calls made for targets and sources.
         */
        private boolean switchToHighest;

        public VerifyTarget()
        {
            setSwitchToHighest(false);
        }

        public final void setSwitchToHighest(boolean switchToHighest)
        {
            this.switchToHighest = switchToHighest;
        }
        public boolean isSwitchToHighest()
        {
            return switchToHighest;
        }
        
        /**
         *  "Interceptor" method for executing an object copy or not (per default allowed).
         */
        public boolean isTargetToBeUsed(RegistryObject source, RegistryObject target)
        throws JAXRException
        {
            // The base class accepts every object.
            return true;
        }

        /**
         *  "Interceptor" method for executing an object copy or not (per default allowed).
         */
        public boolean isSourceToBeUsed(RegistryObject source, RegistryObject target)
        throws JAXRException
        {
            return true;
        }
    }
    
    class OperationInterfaceVerifyTarget extends VerifyTarget
    {
        /**
         * Operation objects and external links gathered by the service collector; they limit which
         * operation-related objects are copied.
         */
        private Collection<RegistryObject> operationObjects;
        private Collection<ExternalLink> elinkObjects;
        
        public OperationInterfaceVerifyTarget(Collection<RegistryObject> operationObjects, Collection<ExternalLink> elinkObjects)
        {
            super();
            this.operationObjects = operationObjects;
            this.elinkObjects = elinkObjects;
        }
        
        /**
         *  This method allows operation objects and interfaces belonging to operation and copies them.
         */        
        public boolean isTargetToBeUsed(RegistryObject source, RegistryObject target)
        throws JAXRException
        {
            // A concept may lead to an operation object only if that operation was collected.
            if ( source instanceof Concept && WebServiceRegistrator.isOperationObject(target) )
                if ( !operationObjects.contains(target) )
                    return false;
            return super.isTargetToBeUsed(source, target);
        }

        /**
         *  Operation objects: allow copy only if there is a reference to an operation EL.
         */        
        public boolean isSourceToBeUsed(RegistryObject source, RegistryObject target)
        throws JAXRException
        {
            // A concept source counts only when one of its links is among the collected links.
            if ( source instanceof Concept )
            {
                Collection<ExternalLink> conceptElinks = source.getExternalLinks();
                for ( ExternalLink conceptElink : conceptElinks )
                    if ( elinkObjects.contains(conceptElink) )
                        return super.isTargetToBeUsed(source, target);
                return false;
            }
            return super.isTargetToBeUsed(source, target);
        }
    }

    /**
     *  This class does the decision, if an elink can be duplicated or not.
     *  External links can promoted to high version elinks.
     *  External links pointing to non-WSDL, non-OData elinks cannot be duplicated.
     *  External links belonging to the Version Ignore Rule, cannot be duplicated.
     */
    class ElinkDuplication
    {
        private ExternalLink elink;
        private ExternalLink highVersionElink;
        private boolean noCopy;
        
        public ElinkDuplication(ExternalLink elink)
        throws JAXRException, VersionException
        {
            // Starts as no-copy when the link is ignored. A link with a newer version is switched
            // to its highest version if it is WSDL or OData, otherwise it is not copied at all;
            // the switch happens only while versioning, since verifyVersioning returns the link
            // unchanged for copies.
            this.elink = elink;
            highVersionElink = null;
            noCopy = isIgnoredObject(elink);
            if ( isIntermediateVersioned(elink))
            {
                if ( isDuplicateableElink() )
                    highVersionElink = (ExternalLink)verifyVersioning(elink, true);
                else
                    noCopy = true;
            }
        }

        private boolean isDuplicateableElink()
        throws JAXRException
        {
            // only Wsdl or OData Elinks of any non-Wsdl/non-OData services, which can belong to an intermediate version-chain, can be duplicated 
            return WebServiceRegistrator.isWsdlExternalLink(elink) || VersionODataServiceCollector.isODataElink(elink);
        }
        
        public ExternalLink getEffectiveElink()
        {
            return (highVersionElink == null) ? elink : highVersionElink;
        }

        public boolean isNoCopy()
        {
            return noCopy;
        }
        
        public boolean isDuplOnlyElink()
        throws JAXRException
        {
            return VersionWebDAVAccess.isSDLElink(elink);
        }
        
        /**
         * WebDAV links qualify unless they are SDL links; OData and WSDL links qualify even then.
         */
        public boolean isDuplElinkAndWebdav()
        throws JAXRException
        {
            return isWebdavElink() && isSDLDuplicatePermitted();
        }

        public final boolean isWebdavElink()
        throws JAXRException
        {
            return VersionWebDAVAccess.isWebDAVElink(elink);
        }

        private boolean isSDLDuplicatePermitted()
        throws JAXRException
        {
            if ( VersionODataServiceCollector.isODataElink(elink) || WebServiceRegistrator.isWsdlExternalLink(elink) )
                // members of OData external links are always copied
                return true;
            else
                // especially SDL elinks are never copied
                return !VersionWebDAVAccess.isSDLElink(elink);
        }
    }

    // -------------------------------------------------------

    abstract class AbstractCollectorVersioning implements ICollectorVersioning
    {
        abstract VerifyTarget getVerifyTarget();

        protected abstract boolean isSelectCompositeAggregation(RegistryObject regObj) throws JAXRException;
        protected abstract VersionCopyMode getCopyModeOfTargetType(RegistryObject regObj) throws JAXRException ;

        protected int getIncludeExternalLinks()
        {
            // external link inclusion mode for the collectors, depending on the component-only flag
            return (isOnlyComponentObjects()) ? 2 : 3;
        }

        /**
         * External links in the list are skipped; they are versioned later through the link
         * handling. An object already copied, one holding an ignored link, or a schema with links
         * that already has a newer version is not duplicated.
         */
        protected void duplicateObjectList(Collection<RegistryObject> objectList)
        throws JAXRException, VersionException
        {
            if ( logDebug )
                logger.debug("duplicateObjectList: start with " + objectList.size() + " objects");
               
            // versioning mechanism is supporty:
            //     - attachments objects (exclude elink itself) with OData service object
            //     - attachments objects (exclude elink itself) with WSDL assets
            //     - everything common with non-OData/ODate, non-WSDL assets for external-links are copied too
            for ( RegistryObject regObj : objectList )
            {
                RegistryObject newRegObj = getNewVersion(regObj);
                if ( ! (regObj instanceof ExternalLink) )
                {
                    boolean duplElem = true;
                    Collection<ExternalLink> objectElinks = regObj.getExternalLinks();
                    
                    if ( !objectElinks.isEmpty() ) // asset has a elink
                    {
                        for ( ExternalLink elink : objectElinks )
                            if ( isIgnoredObject(elink) )
                                duplElem = false;
                        if ( SchemaClassification.isXMLSchemaObject(qMgr, regObj) )
                            if ( isIntermediateVersioned(regObj) )
                                duplElem = false;
                    }
                    
                    // if elink is not ignored, the elink is duplicated and does not appear again in the objectList !
                    if ( newRegObj == null && duplElem )
                        duplicateObject(regObj);
                }
            }
            
            if ( logDebug )
                logger.debug("duplicateObjectList: end");
        }

        /**
         * Schemas are copied with a null mode, so they get no copy-mode step and no association
         * passes; other objects get the collector's mode and then both association passes under
         * the collector's VerifyTarget, switching to highest versions.
         */
        private void duplicateObject(RegistryObject regObj)
        throws JAXRException, VersionException
        {
            if ( logDebug )
                logger.debug("duplicateObject: next regObj from List: " + objName(regObj));
            
            boolean switchToHighest = true;
            if ( SchemaClassification.isXMLSchemaObject(qMgr, regObj) )
                // no renaming (do not copy schema-resource by using DEEP mode)
                duplRegistryEntry((RegistryEntry) regObj, null, switchToHighest, true);                
            else
            {
                RegistryObject newRegObj;
                if ( regObj instanceof RegistryEntry )
                {
                    VersionCopyMode mode = getCopyModeOfTargetType(regObj);
                    newRegObj = duplRegistryEntry((RegistryEntry) regObj, mode, switchToHighest, true);
                }
                else
                    newRegObj = duplRegistryObject(regObj);
                
                VerifyTarget vfyTarget = getVerifyTarget();
                vfyTarget.setSwitchToHighest(switchToHighest);
                // Replace all source target associations, copying the referenced
                // objects.							
                handleSourceAssociations(regObj, newRegObj, vfyTarget);
                // Replace all Objects pointing to the origin object.
                // TODO: apply ONLY business association-types
                handleTargetAssociations(regObj, newRegObj, vfyTarget);
            }
        }
    
        protected void addPurgeWebdav(Collection<String> webdavURIs)
        {
            purgedWebDAVResources.addAll(webdavURIs);
        }

        /**
         * Adds to objectList in place the policy's composites that are not yet listed, are not the
         * object itself and pass isSelectCompositeAggregation; returns the association types the
         * policy marks for version handling.
         */
        protected Collection<String> getCompositionAndAggregationObjects(RegistryObject registryObject, Collection<RegistryObject> objectList)
        throws VersionException
        {
            Collection<String> compositeRelAssoTypeIdsForCopyRule;
            
            if ( logDebug )
                logger.debug("getCompositionAndAggregationObjects for object: " + objName(registryObject));
            try
            {
                IPolicyClient policyClient = getPolicyClient();
                
                Collection<String> collectQualifiers = new ArrayList<String>(5);
                collectQualifiers.add("compositionComponents");
                collectQualifiers.add("associationTypesForVersionHandling");
                
                policyClient.setParameterContext("collectQualifiers", collectQualifiers);
                policyClient.onCollect(registryObject);
                Collection<RegistryObject> compositeObjects = (Collection<RegistryObject>) policyClient
                        .getContextObjects("compositionComponents");
                for (RegistryObject ro : compositeObjects)
                {
                    if ( !objectList.contains(ro) && !ro.equals(registryObject) && isSelectCompositeAggregation(ro) )
                        objectList.add(ro);
                }
                compositeRelAssoTypeIdsForCopyRule = (Collection<String>) policyClient
                        .getContextObjects("associationTypesForVersionHandling");
                
                policyClient.resetParameterContext("collectQualifiers");
                policyClient.resetParameterContext("compositionComponents");	            
                policyClient.resetParameterContext("associationTypesForVersionHandling");
                if ( logDebug )
                    logger.debug("getCompositionAndAggregationObjects end with: " + compositeRelAssoTypeIdsForCopyRule);
                return compositeRelAssoTypeIdsForCopyRule;
            }
            catch (Exception ex)
            {
                throw new VersionException("", ex);
            }
        }
    }

    // --------------------------------------------------------

    class ServiceCollectorVersioning extends AbstractCollectorVersioning
    {
        /**
         * allOldElinks and allOperations stay empty until createVersion reads them from the
         * collector; getVerifyTarget depends on them.
         */
        private Service oldService;
        private Service newService;
        private Collection<ExternalLink> allOldElinks;
        private Collection<RegistryObject> allOperations;
        
        ServiceCollectorVersioning(Service oldService)
        {
            super();
            this.oldService = oldService;
            newService = null;
            allOldElinks = new ArrayList<ExternalLink>();
            allOperations = new ArrayList<RegistryObject>();
        }
        
        /**
         * Order matters: the collector runs on the original service, composites are added, the
         * service rules are activated, holders are chosen from the originals, every collected
         * object is marked and duplicated, the rules are removed and specification links
         * retargeted. Only the root service versions its links and additional services; nested
         * ones swap links. Last, already-copied sources pointing at the old service are
         * reconnected.
         */
        public void createVersion(Collection<RegistryObject> newObjects, VersionCopyMode copyMode)
        throws JAXRException, VersionException
        {
            boolean rootServiceVersioning = oldService.equals(rootVersionObject);
            addVisitedServices(oldService);
            if ( logDebug )
                logger.debug("********** createVersion(SERVICE): new service: " + objName(getNewService()) + ", rootService: " + rootServiceVersioning);

            // REMOVE only strips bindings and specification links from the new service; nothing is
            // collected.
            if ( copyMode.equals(VersionCopyMode.REMOVE) )
            {
                removeServiceObjects(newObjects);
                return;
            }
            	
            // Spec objects belonging to publication build
            Collection<SpecificationLink> specLinks = getSpecLinks(newObjects);

            long ts = System.currentTimeMillis();
            VersionServiceCollector serviceCollector = getCollector(rootServiceVersioning);
            Collection<RegistryObject> objectList = serviceCollector.getObjectList();
            if ( logDebug ) 
            {
                logger.debug("createVersion(service): number of collected objects: " + objectList.size());
                for ( RegistryObject ro : objectList )
                    logger.debug("   collected service obj: " + JAXRBasics.getObjectInfo(ro));
            }
            Collection<String> compositeRelAssoTypeIdsForCopyRule = getCompositionAndAggregationObjects(oldService, objectList);
            if ( logDebug ) 
            {
                logger.debug("createVersion(service): number of collected/composite objects: " + objectList.size());
                for ( RegistryObject ro : objectList )
                    logger.debug("   collected service obj: " + JAXRBasics.getObjectInfo(ro));
            }
            logTime(ts, "VersionServiceCollector(collect)", objectList.size());
            ts = System.currentTimeMillis();

            // Replaced for every service collector, nested ones included, so the last one wins.
            versionResult = new VersionResult(serviceCollector.getDeniedObjects(), serviceCollector.getUnprivilegedAccesses());
            allOldElinks = serviceCollector.getAllExternalLinks();
            allOperations = serviceCollector.getOperationObjects();

            // operations, ports, attachments, WSDL with its attachments, schemas with its schema elinks are created
            activateServiceCollection(getNewService(), compositeRelAssoTypeIdsForCopyRule);
            
            Collection<RegistryObject> elinkHolders = getServiceElinkHolders(objectList);
            
            // Marked so duplRegistryEntry does not run a composite pass on objects this collector
            // already handles.
            compositeObjectsAppliedForVersion.addAll(objectList);            
            duplicateObjectList(objectList);

            deactivateServiceCollection();
            logTime(ts, "VersionServiceCollector(duplicate)", objectList.size());
            ts = System.currentTimeMillis();

            // handle of duplicated publications !!
            for ( SpecificationLink sLink : specLinks )
            {
                // The association to the specification must point to
                // the latest specification version !
                RegistryObject specObj = sLink.getSpecificationObject();
                RegistryObject newSpecObj = getNewVersion(specObj);
                if ( logDebug ) 
                    logger.debug("createVersion(service): upd speclink: " + objName(sLink) + " specObj " + objName(specObj) + " newSpecObj " + objName(newSpecObj));
                // A specification object without a copy leaves the link aimed at the original.
                if ( newSpecObj != null )
                    sLink.setSpecificationObject(newSpecObj);
            }

            if( rootServiceVersioning )
            {
                Collection<ExternalLink> oldElinks = serviceCollector.getAllExternalLinks();
                // all WSDL external links are duplicated
                // all SDL external links are copied (if allowed has high versions) and are created
                handleServiceElinksAndSchemas(oldElinks, elinkHolders);

                handleAdditionalServices(serviceCollector.getAdditionalServices(), copyMode);
            }
            else
                exchangeExternalLinks(elinkHolders);
			
            handleTargetAssociations(oldService, getNewService(), false, new VerifyTarget());

            if ( logDebug )
                logger.debug("********** createVersion(SERVICE): end");
            logTime(ts, "VersionServiceCollector(handleassocs)", objectList.size());
        }

        protected Service getOldService()
        {
            return oldService;
        }

        /**
         * NONE makes handleCopyMode strip every association from the copied component before
         * duplicateObject's association passes run.
         */
        protected VersionCopyMode getCopyModeOfTargetType(RegistryObject regObj) throws JAXRException 
        {
            // REST and virtual REST services handle their targets in SHALLOW mode

            if (  XMLServiceUtil.isRESTService(oldService) || XMLServiceUtil.isVirtualRESTService(oldService) ) 
                // TODO: differ between VirtualServices and Virtual XML Services !
                return VersionCopyMode.SHALLOW;

            return VersionCopyMode.NONE;         
        }

        protected VersionServiceCollector getCollector(boolean rootServiceVersioning)
        throws JAXRException
        {
            return new VersionServiceCollector(qMgr, getOldService(), isOnlyComponentObjects(), rootServiceVersioning);
        }
        
        /**
         * Collects the keys of the service's objects through the purge collector; keepCount 0 adds
         * each object's version associations. Denied links and WebDAV URIs are kept on the manager
         * for removeRepositoryResources.
         */
        public Collection<Key> purge(int keepCount)
        throws JAXRException
        {
            boolean includeTargetAssocs = isForceTargetPurge();
            if ( logDebug ) 
                logger.debug("Purge Service: " + objName(oldService));

            int includeExternalLinks = getIncludeExternalLinks();

            WebServiceCollectorParameters params = new WebServiceCollectorParameters(includeExternalLinks, includeTargetAssocs, false);
            VersionServicePurgeCollector purgeColl = new VersionServicePurgeCollector(qMgr, oldService, params);                
            Collection<Key> purgeKeys = purgeColl.getAllKeys();

            if ( logDebug ) 
                logPurgeObjs(purgeKeys);
            if ( keepCount == 0 )
            {
                Collection<Key> purgeAssocs = new HashSet<Key>();
            	for ( Key srvRegKey : purgeKeys ) 
                {
                	RegistryObject srvRegObj = qMgr.getRegistryObject(srvRegKey.getId());
                    if ( logDebug ) 
                        logger.debug("purge: remove object itself (check version-assoc): " + objName(srvRegObj));

                    VersionAssocCollection assocColl = new VersionAssocCollection(versionAssoc);
                    assocColl.collectParentAssoc(srvRegObj, purgeAssocs);
                }
                purgeKeys.addAll(purgeAssocs);
            }
                    
            deniedElinks.addAll(purgeColl.getDeniedElinks());
            if ( logDebug ) 
                logger.debug("purge: denied external links: " + deniedElinks);
            
            addPurgeWebdav(purgeColl.getWebdavURIs());
            return purgeKeys;
        }

        public Collection<RegistryObject> getPurgeTopObjects()
        throws JAXRException
        {
            int includeExternalLinks = getIncludeExternalLinks();
            boolean includeTargetAssocs = false;  // target associations are never collected here
            // Objects whose version associations collectInitialObjectAssocs removes.
            WebServiceObjectCollector collector = 
                new WebServiceObjectCollector(qMgr, oldService, includeExternalLinks, includeTargetAssocs);
            return collector.getObjectList();
        }

        /**
         *  During version/create new publications must be handled.
         */
        private Collection<SpecificationLink> getSpecLinks(Collection<RegistryObject> newServiceObjects)
        throws JAXRException
        {
            Collection<SpecificationLink> specLinks = new ArrayList<SpecificationLink>();
            
            // Specification links among the service's new objects.
            for ( RegistryObject insideServiceObj : newServiceObjects )
                if ( insideServiceObj instanceof SpecificationLink )
                {
                    SpecificationLink sLink = (SpecificationLink)insideServiceObj;
                    RegistryObject specObj = sLink.getSpecificationObject();
                    if ( logDebug ) 
                        logger.debug("getSpecLinks(): specLink found: " + objName(sLink) + " object " + objName(specObj));
                    specLinks.add(sLink);
                }
            
            return specLinks;
        }

        protected VerifyTarget getVerifyTarget()
        {
            // Component-only versioning restricts operations to those collected; the collections
            // are filled in createVersion, so this is meaningful only after collection.
            return (isOnlyComponentObjects()) ? new OperationInterfaceVerifyTarget(allOperations, allOldElinks) : new VerifyTarget();
        }
        
        /**
         * Bindings are taken off the new service and out of the save list; specification links
         * only out of the save list.
         */
        private void removeServiceObjects(Collection<RegistryObject> newServiceObjects)
        throws JAXRException
        {
            if ( logDebug ) 
                logger.debug("removeServiceObjects, before saveObject count = " + saveObjectList.size() );
            for ( RegistryObject serviceObject : newServiceObjects )
            {
                if ( serviceObject instanceof ServiceBinding )
                {
                    getNewService().removeServiceBinding((ServiceBinding)serviceObject);
                    saveObjectList.remove(serviceObject);
                }
                else if ( serviceObject instanceof SpecificationLink )
                    saveObjectList.remove(serviceObject);
            }            
            if ( logDebug ) 
                logger.debug("removeServiceObjects, after saveObject count = " + saveObjectList.size() );
        }
        
        private Collection<RegistryObject> getServiceElinkHolders(Collection<RegistryObject> serviceObjects)
        throws JAXRException
        {
            if ( logDebug )
                logger.debug("getServiceElinkHolders() service: " + oldService);
            Collection<RegistryObject> elinkHolders = new ArrayList<RegistryObject>();
            // The service always leads the holder list.
            elinkHolders.add(oldService);
            for ( RegistryObject regObj : serviceObjects )
            {
                Collection<ExternalLink> elinks = regObj.getExternalLinks();
                if ( !elinks.isEmpty() )
                {
                    boolean toSelect = true;
                    // A holder with any ignored link is left out entirely.
                    for ( ExternalLink elink : elinks ) 
                        if ( isIgnoredObject(elink) )
                            toSelect = false;
                    if ( toSelect )
                        elinkHolders.add(regObj);
                }
            }
            if ( logDebug )
                logger.debug("getServiceElinkHolders() count: " + elinkHolders.size());
            return elinkHolders;
        }
        
        private void handleAdditionalServices(Collection<Service> additionalServices, VersionCopyMode copyMode)
        throws JAXRException, VersionException
        {
            if ( logDebug ) 
                logger.debug("handleAdditionalServices(): " + additionalServices.size());
            // Additional services are versioned with component-only collection and the previous
            // flag is restored afterwards; services already in this service's version chain are
            // skipped.
            boolean origOnlyComponentObjects = isOnlyComponentObjects();
            setOnlyComponentObjects();
            
            // processing additional services assigned to any of the versioned services
            for ( Service additionalService : additionalServices )
                if ( !isInVersionChain(additionalService) )
                    // service versions are independent in contrast to service components
                    duplRegistryEntry(additionalService, copyMode, true, true);

            setOnlyComponentObjects(origOnlyComponentObjects);
            if ( logDebug ) 
                logger.debug("handleAdditionalServices(): end");
        }

        private boolean isInVersionChain(Service service) throws VersionException
        {
            // Recomputes the whole chain for every check.
            return getVersionObjects(oldService).contains(service);
        }

        private Service getNewService()
        {
            if ( newService == null )
            {
                // Fails with IllegalArgumentException if the service has not been copied yet.
                newService = (Service)getCopiedEntry(oldService, duplicationMap);
            }
            return newService;
        }

    	protected boolean isSelectCompositeAggregation(RegistryObject regObj) throws JAXRException
    	{
    		// Composite assets are added unless they are WS-Policy objects or consumer
    		// applications.
    		return JAXRBasics.isAsset(regObj) && !WsPolicy.isWsPolicyObject(regObj) && !VersionUtils.isConsumerApplication(regObj);
    	}
 	}

    // --------------------------------------------------------

    class ODataServiceCollectorVersioning extends ServiceCollectorVersioning
    {
        ODataServiceCollectorVersioning(Service oldService)
        {
            super(oldService);
        }

        protected VersionServiceCollector getCollector(boolean rootServiceVersioning) throws JAXRException
        {
            // OData services collect with the OData collector; everything else is inherited.
            return new VersionODataServiceCollector(qMgr, getOldService(), isOnlyComponentObjects(), rootServiceVersioning);
        }

        protected VersionCopyMode getCopyModeOfTargetType(RegistryObject regObj) throws JAXRException
        {
            // Objects of the type named in the inline comment are copied SHALLOW so their links
            // are versioned; all others get NONE.
            VersionCopyMode mode = VersionCopyMode.NONE;

            // we want to copy the associated external links
            // of the status to protect the content
            // of this labels/URIs to be deleted
            if (regObj.getObjectType().getKey().getId().equals("uddi:7eb01967-5e3e-11e3-b7c4-927bd5383497") /* odata:status */ )
                mode = VersionCopyMode.SHALLOW;

            return mode;            
        }
    }

    // --------------------------------------------------------

    class SchemaCollectorVersioning extends AbstractCollectorVersioning
    {
        private RegistryEntry oldSchema;

        SchemaCollectorVersioning(RegistryEntry oldSchema)
        {
            super();
            this.oldSchema = oldSchema;
        }

        /**
         * copyMode plays no part here. All schemas the collector finds plus accepted composites
         * are marked and duplicated under custom rules pushed for the policy's association types,
         * then the schemas' links are versioned and swapped on the holders.
         */
        public void createVersion(Collection<RegistryObject> newObjects, VersionCopyMode copyMode)
        throws JAXRException, VersionException
        {
            if ( logDebug )
                logger.debug("********** createVersion(SCHEMA): start, copyMode: " + copyMode);

            SchemaCollector schemaColl = new SchemaCollector(qMgr, oldSchema);
            Collection<RegistryObject> allSchemas = schemaColl.getObjectList();
        	Collection<String> compositeRelAssoTypeIdsForCopyRule = getCompositionAndAggregationObjects(oldSchema, allSchemas);
        	
	        createCustomVersionCopyRules(compositeRelAssoTypeIdsForCopyRule);

	        compositeObjectsAppliedForVersion.addAll(allSchemas);  
            duplicateObjectList(allSchemas);

            Collection<RegistryEntry> elinkHolders = schemaColl.getSchemaObjects();
            // all associated external links are handled, versioned or ignored
            Collection<ExternalLink> oldElinks = schemaColl.getAllExternalLinks();
            handleServiceElinksAndSchemas(oldElinks, elinkHolders);

            if ( logDebug )
                logger.debug("********** createVersion(SCHEMA): end");
        }

        protected VerifyTarget getVerifyTarget()
        {
            return new VerifyTarget();
        }
        
        protected VersionCopyMode getCopyModeOfTargetType(RegistryObject regObj) throws JAXRException 
        {
            return VersionCopyMode.NONE;         
        }

        /**
         * keepCount plays no part here; the keys come from the same purge collector with the
         * schema as root, and the WebDAV URIs are recorded.
         */
        public Collection<Key> purge(int keepCount)
        throws JAXRException
        {
            boolean includeTargetAssocs = isForceTargetPurge();
            int includeExternalLinks = getIncludeExternalLinks();

            WebServiceCollectorParameters params = new WebServiceCollectorParameters(includeExternalLinks, includeTargetAssocs, false);
            VersionServicePurgeCollector purgeColl = new VersionServicePurgeCollector(qMgr, oldSchema, params);                
            Collection<Key> purgeKeys = purgeColl.getAllKeys();

            addPurgeWebdav(purgeColl.getWebdavURIs());
            return purgeKeys;
        }
        
        public Collection<RegistryObject> getPurgeTopObjects()
        throws JAXRException
        {
            int includeExternalLinks = getIncludeExternalLinks();
            // Target associations are not included.
            WebServiceCollectorParameters params = new WebServiceCollectorParameters(includeExternalLinks, false, false);
            SchemaCollector schemaColl = new SchemaCollector(qMgr, oldSchema, params);                
            
            return schemaColl.getObjectList();
        }

    	protected boolean isSelectCompositeAggregation(RegistryObject regObj) throws JAXRException
    	{
    		// Every composite is accepted for schemas.
    		return true;
    	}

    }

    // --------------------------------------------------------

    class TargetHandler
    {
        /**
         * Restricts incoming-association lookups while a service collection is active; an empty
         * list means no restriction.
         */
        private Collection<ObjectRelation> sourceTargetRelations;
        /**
         * Target object id to the association reaching it, filled from operation objects; nothing
         * here clears it, so it survives init() and later calls.
         */
        private Map<String, Association> sourceTargetCache;
        
        TargetHandler()
        {
            resetSourceTargetRelations();
            sourceTargetCache = new HashMap<String, Association>();
        }
        
        final void setSourceTargetRelations(Collection<ObjectRelation> sourceTargetRelations)
        {
            // null becomes an empty list so the lookup can test isEmpty without a null check.
            this.sourceTargetRelations = (sourceTargetRelations == null) ? new ArrayList<ObjectRelation>() : sourceTargetRelations;
        }

        final void resetSourceTargetRelations()
        {
            setSourceTargetRelations(null);
        }

        private boolean isCacheToUse(RegistryObject target) throws JAXRException
        {
            return WebServiceRegistrator.isOperationObject(target);
        }
        
        /**
         * Cache first. With relations set, the first relation whose target type equals the
         * object's type decides: no association type means no associations at all, otherwise only
         * associations of that type from that source type. Without a matching relation all
         * incoming associations are returned.
         */
        public Collection getSourceAssociations(RegistryObject targetObject) throws JAXRException
        {
            Collection<Association> cacheAssocs = getCachedSources(targetObject);
            if ( cacheAssocs != null )
                return cacheAssocs;
            
            if ( !sourceTargetRelations.isEmpty() )
            {
                String targetObjectType = targetObject.getObjectType().getValue();
                if ( logDebug )
                    logger.debug("getSourceAssociations with sourceTargetRelation, type: " + targetObjectType);
                for ( ObjectRelation sr : sourceTargetRelations )
                {
                    String currentObjectType = sr.getTargetObjectType();
                    if ( currentObjectType.equals(targetObjectType) )
                    {
                        String assocType = sr.getAssociationType();
                        String sourceObjectType = sr.getSourceObjectType();
                        if ( logDebug )
                            logger.debug("check assoc [" + assocType + "] and source [" + sourceObjectType + "]");
                        if ( assocType == null )
                            return new ArrayList();
                        Collection sourceAssocs = 
                            JAXRBasics.findSourceAssociations(getQMgr(), targetObject, sourceObjectType, assocType);
                        applyToCache(sourceAssocs, targetObject);
                        return sourceAssocs;
                    }
                }
            }
            Collection associations = JAXRBasics.findSourceAssociations(getQMgr(), targetObject);
            applyToCache(associations, targetObject);
            return associations;
        }
        
        private void applyToCache(Collection<Association> assocs, RegistryObject targetObject)
        throws JAXRException
        {
            // When an operation object has exactly one incoming association, every association of
            // its source is indexed by its target id, so sibling targets of the same source are
            // later answered from the cache without a query.
            if ( isCacheToUse(targetObject) && assocs.size() == 1 )
            {
                Association assoc = assocs.iterator().next();
                RegistryObject source = assoc.getSourceObject();
                Collection<SyneNiaAssociation> sourceAssocs = source.getAssociations();
                for ( SyneNiaAssociation sourceAssoc : sourceAssocs )
                {
                    Key k = sourceAssoc.getTargetObjectKey();
                    if ( k != null )
                        sourceTargetCache.put(k.getId(), sourceAssoc);
                }
            }
        }

        private Collection<Association> getCachedSources(RegistryObject targetObject) throws JAXRException
        {
            // A hit is returned as a one-element list.
            Association sourceAssoc = sourceTargetCache.get(targetObject.getKey().getId());
            if ( sourceAssoc == null )
                return null;
            Collection<Association> sources = new ArrayList<Association>();
            sources.add(sourceAssoc);
            return sources;
        }
    }
    
}
