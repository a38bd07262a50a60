package com.synenia.registry.versionmanagementservices;

import com.synenia.jaxr.JAXRAccessor;
import com.synenia.jaxr.JAXRBrowserModeAccessor;
import com.synenia.jaxr.common.CommandLineParameters;
import com.synenia.jaxr.common.JAXRBasics;
import com.synenia.jaxr.common.VersioningContext;
import com.synenia.jaxr.message.MessageUtil;
import com.synenia.jaxr.user.UserUtils;
import com.synenia.jaxr.webservice.WebServiceAdministrator;
import com.synenia.jaxr.webservice.WebServiceRegistrator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.xml.registry.BulkResponse;
import javax.xml.registry.BusinessLifeCycleManager;
import javax.xml.registry.JAXRException;
import javax.xml.registry.infomodel.ExternalLink;
import javax.xml.registry.infomodel.Organization;
import javax.xml.registry.infomodel.RegistryEntry;
import javax.xml.registry.infomodel.RegistryObject;
import javax.xml.registry.infomodel.Service;
import javax.xml.registry.infomodel.User;

/**
 * Each create or purge method builds a list with a VersionManager, then persists it in one
 * saveObjects or deleteObjects call and checks the BulkResponse.
 */
public class VersionAdministrator {

    private JAXRAccessor jaxr;

    public VersionAdministrator(JAXRAccessor jaxr) {
        this.jaxr = jaxr;
    }

    /**
     * Create version of a given JAXR Service.
     */
    public void createServiceVersion(Service jaxrService)
            throws VersionException, JAXRException {

        // No copying of associated objects and no ignore list.
        createServiceVersion(jaxrService, VersionCopyMode.NONE, null);
    }

    /**
     * Create version of a given JAXR Service.
     */
    public void createServiceVersion(Service jaxrService, VersionCopyMode copyMode)
            throws VersionException, JAXRException {

        createServiceVersion(jaxrService, copyMode, null);
    }

    /**
     * Create version of a given JAXR Service.
     */
    public void createServiceVersion(Service jaxrService, VersionCopyMode copyMode, Collection ignoreCopyObjects)
            throws VersionException, JAXRException {

        // This overload sets no user version, organization or component-only flag on the manager.
        VersionManager vm = VersionManagerFactory.getInstance(jaxr);
        Collection updList = vm.createVersion(jaxrService, copyMode, ignoreCopyObjects);

        BusinessLifeCycleManager lcMgr = jaxr.getLCMgr();
        // Every object created for the new version is stored in this single call.
        BulkResponse br = lcMgr.saveObjects(updList);
        JAXRBasics.analyseBulkResponse(br);
    }

    /**
     * Create version of a given JAXR Service.
     */
    public void createServiceVersion(Service jaxrService, VersionCopyMode copyMode, Collection ignoreCopyObjects, boolean propagateVersioning)
            throws VersionException, JAXRException {

        String userVersion = null;
        // A null user version is passed on to the manager.
        createServiceVersion(jaxrService, copyMode, ignoreCopyObjects, propagateVersioning, userVersion);
    }

    /**
     * Create version of a given JAXR Service.
     */
    public void createServiceVersion(Service jaxrService, VersionCopyMode copyMode, Collection ignoreCopyObjects,
                                     boolean propagateVersioning, String userVersion)
            throws VersionException, JAXRException {

        createServiceVersion(jaxrService, copyMode, ignoreCopyObjects, propagateVersioning, new VersioningContext(userVersion));
    }

    /**
     * Create version of a given JAXR Service.
     */
    public void createServiceVersion(Service jaxrService, VersionCopyMode copyMode, Collection ignoreCopyObjects,
                                     boolean propagateVersioning, VersioningContext versionContext)
            throws VersionException, JAXRException {

        // The manager is configured before createVersion is called.
        VersionManager vm = VersionManagerFactory.getInstance(jaxr);

        // set propagateVersioning false if propagateVersioning = false
        if (!propagateVersioning)
            vm.setOnlyComponentObjects();

        // set organization and user version
        if (versionContext.getOrganization() != null)
            vm.setOrganization(versionContext.getOrganization());
        vm.setUserVersion(versionContext.getUserVersion());

        // create version
        Collection updList = vm.createVersion(jaxrService, copyMode, ignoreCopyObjects);

        BusinessLifeCycleManager lcMgr = jaxr.getLCMgr();
        BulkResponse br = lcMgr.saveObjects(updList);
        JAXRBasics.analyseBulkResponse(br);

        // get new version object
        RegistryObject newObj = vm.getNewVersionObject(jaxrService, updList);
        versionContext.addCreatedNewVersion(newObj);
    }

    /**
     * Create version of a given JAXR Service, return all created objects in transaction update list.
     */
    public Collection<RegistryObject> getAndCreateServiceVersion(Service jaxrService, VersionCopyMode copyMode, 
            Collection ignoreCopyObjects, boolean propagateVersioning, String userVersion)
            throws VersionException, JAXRException {

        // Nothing is saved here: the caller must store the returned list. Unlike the
        // VersioningContext overload, no organization is set.
        VersionManager vm = VersionManagerFactory.getInstance(jaxr);

        // set propagateVersioning false if propagateVersioning = false
        if (!propagateVersioning)
            vm.setOnlyComponentObjects();

        // set user version
        vm.setUserVersion(userVersion);

        // create version
        return vm.createVersion(jaxrService, copyMode, ignoreCopyObjects);
    }

    /**
     * Create Shallow version of a given JAXR Service. All external links of the service except
     * the WSDL link are excluded from copying.
     */
    public void createServiceShallowVersion(Service jaxrService)
            throws VersionException, JAXRException {

        String userVersion = null;
        createServiceShallowVersion(jaxrService, userVersion);
    }

    /**
     * Create Shallow version of a given JAXR Service - with usersversion given. All external links
     * of the service except the WSDL link are excluded from copying.
     */
    public void createServiceShallowVersion(Service jaxrService, String userVersion)
            throws VersionException, JAXRException {

        createServiceShallowVersion(jaxrService, new VersioningContext(userVersion));
    }

    /**
     * Create Shallow version of a given JAXR Service. All external links of the service except
     * the WSDL link are excluded from copying.
     */
    public void createServiceShallowVersion(Service jaxrService, VersioningContext versionContext)
            throws VersionException, JAXRException {

        // calculate ignorecopy objects
        Collection ignoreObjects = new ArrayList();
        // Every external link except the WSDL link is ignored. If getServiceEL returns null,
        // equals never matches, so all links are ignored.
        ExternalLink wsdlElink = WebServiceRegistrator.getServiceEL(jaxrService);
        WebServiceAdministrator wa = new WebServiceAdministrator(jaxr);
        Collection<ExternalLink> allServiceElinks = wa.getAllExternalLinks(jaxrService);
        for (ExternalLink elink: allServiceElinks) {
            // add all elinks to ignore except for the wsdl elink
            if (!elink.equals(wsdlElink)) {
                ignoreObjects.add(elink);
            }
        }

        // create version (disable  component versioning)
        createServiceVersion(jaxrService, VersionCopyMode.SHALLOW, ignoreObjects, false, versionContext);
    }

    /**
     * Create Shallow version of a given JAXR Service, return all newly created objects in transaction update list.
     */
    public Collection<RegistryObject> getAndCreateServiceShallowVersion(Service jaxrService, String userVersion)
            throws VersionException, JAXRException {

        // calculate ignorecopy objects
        Collection ignoreObjects = new ArrayList();
        // Same ignore-list rule as createServiceShallowVersion; the two must stay in step.
        ExternalLink wsdlElink = WebServiceRegistrator.getServiceEL(jaxrService);
        WebServiceAdministrator wa = new WebServiceAdministrator(jaxr);
        Collection<ExternalLink> allServiceElinks = wa.getAllExternalLinks(jaxrService);
        for (ExternalLink elink: allServiceElinks) {
            // add all elinks to ignore except for the wsdl elink
            if (!elink.equals(wsdlElink)) {
                ignoreObjects.add(elink);
            }
        }

        // create version (disable  component versioning)
        return getAndCreateServiceVersion(jaxrService, VersionCopyMode.SHALLOW, ignoreObjects, false, userVersion);
    }

    /**
     * Create Version of a Service including the referenced or imported SchemaDoc-ExternalLinks.
     */
    public void createServiceWithSchemasVersion(Service jaxrService)
            throws VersionException, JAXRException {

        // SHALLOW with no ignore list, so every external link of the service is copied.
        createServiceVersion(jaxrService, VersionCopyMode.SHALLOW, null);
    }

    /**
     * Create Version of a Service including the referenced or imported SchemaDoc-ExternalLinks - with userversion given
     */
    public void createServiceWithSchemasVersion(Service jaxrService, String userVersion)
            throws VersionException, JAXRException {

        // Unlike the one-argument overload, this path goes through the VersioningContext overload
        // with propagation on.
        createServiceVersion(jaxrService, VersionCopyMode.SHALLOW, null, true, userVersion);
    }

    /**
     * Create version of a given collection of JAXR objects.
     */
    public void createVersions(Collection registryObjects, VersionCopyMode copyMode, String userVersion, boolean propagateVersioning)
            throws VersionException, JAXRException {

        createVersions(registryObjects, copyMode, new VersioningContext(userVersion), propagateVersioning);
    }

    /**
     * Create version of a given collection of JAXR objects.
     */
    public void createVersions(Collection registryObjects,
                               VersionCopyMode copyMode,
                               VersioningContext versionContext,
                               boolean propagateVersioning)
            throws VersionException, JAXRException {

        // One manager serves all objects. The update lists are collected and saved in one call
        // after the loop, so an exception inside the loop stores nothing.
        VersionManager vm = VersionManagerFactory.getInstance(jaxr);
        // set user version
        vm.setUserVersion(versionContext.getUserVersion());

        // set propagateVersioning false if propagateVersioning = false
        if (!propagateVersioning)
            vm.setOnlyComponentObjects();

        ArrayList entireUpdList = new ArrayList();
        Iterator iter = registryObjects.iterator();
        while (iter.hasNext()) {
            Object obj = iter.next();

            // set organization
            Organization org = versionContext.getOrganization();
            // Without an organization in the context, the caller's organization is looked up again
            // for each object.
            if (org == null) {
                UserUtils userUtils = new UserUtils(jaxr.getQMgr());
                User objUser = userUtils.getCaller();
                org = userUtils.getUsersOrg(objUser);
            }
            // If no organization is found, the manager keeps whatever organization it already has,
            // possibly the one set for an earlier object.
            if (org != null) {
                vm.setOrganization(org);
            }

            Collection updList;
            // ExternalLink is a RegistryObject subtype, so it must be tested first to reach its
            // own createVersion overload.
            if (obj instanceof ExternalLink) {
                ExternalLink elink = (ExternalLink)obj;
                updList = vm.createVersion(elink, copyMode);
            } else if (obj instanceof RegistryObject) {
                RegistryObject regObj = (RegistryObject)obj;
                updList = vm.createVersion(regObj, copyMode);
            } else {
                // A null or non-registry element aborts the whole batch before anything is saved;
                // a null element is reported as "NULL".
                String objType = (obj == null ? "NULL" : obj.getClass().toString());
                throw new VersionException(MessageUtil.getLocalizedMsg(jaxr, "INMVSE0006",objType));
            }

            // get new version object
            RegistryObject newObj = vm.getNewVersionObject((RegistryObject)obj, updList);
            versionContext.addCreatedNewVersion(newObj);

            // add to entire list
            entireUpdList.addAll(updList);
        }

        BusinessLifeCycleManager lcMgr = jaxr.getLCMgr();
        BulkResponse br = lcMgr.saveObjects(entireUpdList);
        JAXRBasics.analyseBulkResponse(br);
    }

    /**
     * Create version of a given collection of JAXR objects.
     */
    public void createVersions(Collection registryObjects, VersionCopyMode copyMode, String userVersion)
            throws VersionException, JAXRException {

        // Propagation is off by default.
        boolean propagateVersioning = false;
        createVersions(registryObjects, copyMode, userVersion, propagateVersioning);
    }

    /**
     * Create version of a given collection of JAXR objects.
     */
    public void createVersions(Collection registryObjects, VersionCopyMode copyMode)
            throws VersionException, JAXRException {

        String userVersion = null;
        createVersions(registryObjects, copyMode, userVersion);
    }

    /**
     * Create shallow version of a given collection of JAXR objects.
     */
    public void createShallowVersions(Collection registryObjects)
            throws VersionException, JAXRException {

        String userVersion = null;
        boolean propagateVersioning = false;
        createVersions(registryObjects, VersionCopyMode.SHALLOW, userVersion, propagateVersioning);
    }

    /**
     * Create shallow version of a given collection of JAXR objects.
     */
    public void createShallowVersions(Collection registryObjects, String userVersion)
            throws VersionException, JAXRException {

        boolean propagateVersioning = false;
        createVersions(registryObjects, VersionCopyMode.SHALLOW, userVersion, propagateVersioning);
    }

    /**
     * Create shallow version of a given collection of JAXR objects.
     */
    public void createShallowVersions(Collection registryObjects, VersioningContext versionContext)
            throws VersionException, JAXRException {

        boolean propagateVersioning = false;
        createVersions(registryObjects, VersionCopyMode.SHALLOW, versionContext, propagateVersioning);
    }

    /**
     * Purge Service version.
     */
    public void purgeServiceVersion(Service jaxrService, int keepCount)
            throws VersionException, JAXRException {

        // removeRepositoryResources runs only after the delete call returns and its response has
        // been analysed.
        VersionManager vm = VersionManagerFactory.getInstance(jaxr);
        Collection delList = vm.purge(jaxrService, keepCount);

        BusinessLifeCycleManager lcMgr = jaxr.getLCMgr();
        BulkResponse br = lcMgr.deleteObjects(delList);
        JAXRBasics.analyseBulkResponse(br);
        vm.removeRepositoryResources();
    }

    /**
     * Purge version of a given collection of JAXR objects
     */
    public void purgeVersions(Collection registryObjects, int keepCount)
            throws VersionException, JAXRException {

        VersionManager vm = VersionManagerFactory.getInstance(jaxr);
        ArrayList entireDelList = new ArrayList();
        Iterator iter = registryObjects.iterator();
        while (iter.hasNext()) {
            Object obj = iter.next();
            // A null or non-registry element aborts the batch before any deletion.
            if (!(obj instanceof RegistryObject)) {
                String objType = (obj == null ? "NULL" : obj.getClass().toString());
                throw new VersionException(MessageUtil.getLocalizedMsg(jaxr, "INMVSE0006",objType));
            }

            RegistryObject regObj = (RegistryObject)obj;
            Collection updList = vm.purge(regObj, keepCount);
            entireDelList.addAll(updList);
        }

        BusinessLifeCycleManager lcMgr = jaxr.getLCMgr();
        BulkResponse br = lcMgr.deleteObjects(entireDelList);
        JAXRBasics.analyseBulkResponse(br);
        vm.removeRepositoryResources();
    }

    /**
     * Copy registry object.
     */
    public void copy(RegistryObject registryObject)
            throws VersionException, JAXRException {

        copy(registryObject, VersionCopyMode.NONE);
    }

    /**
     * Copy registry object.
     */
    public void copy(RegistryObject registryObject, VersionCopyMode copyMode)
            throws VersionException, JAXRException {

        VersionManager vm = VersionManagerFactory.getInstance(jaxr);
        Collection updList = vm.copy(registryObject, copyMode);

        BusinessLifeCycleManager lcMgr = jaxr.getLCMgr();
        BulkResponse br = lcMgr.saveObjects(updList);
        JAXRBasics.analyseBulkResponse(br);
    }

    /**
     * Get major version of registry entry.
     */
    public int getMajorVersion(RegistryObject regObj)
            throws VersionException {

        // A RegistryEntry carries its own version numbers. For other objects the value comes from
        // VersionRegistryObject, and a negative value is reported as 0.
        try {
            if (regObj instanceof RegistryEntry) {
                RegistryEntry regEnt = (RegistryEntry)regObj;
                return regEnt.getMajorVersion();
            }else{
                VersionRegistryObject vo = new VersionRegistryObject(jaxr);
                int majVers = vo.getMajorVersion(regObj);
                return (majVers<0? 0 : majVers);
            }

        } catch (JAXRException e) {
            // The cause is kept, but the message is always the generic INMVSE0001 text.
            throw new VersionException(getJAXRErrorMessage(),e);
        }
    }

    /**
     * Get minor version of registry entry.
     */
    public int getMinorVersion(RegistryObject regObj)
            throws VersionException {

        try {
            if (regObj instanceof RegistryEntry) {
                RegistryEntry regEnt = (RegistryEntry)regObj;
                return regEnt.getMinorVersion();
            } else {
                VersionRegistryObject vo = new VersionRegistryObject(jaxr);
                int minVers = vo.getMinorVersion(regObj);
                return (minVers<0? 0 : minVers);
            }

        } catch (JAXRException e) {
            throw new VersionException(getJAXRErrorMessage(),e);
        }
    }

    /**
     * Get user version of a registry entry.
     */
    public String getUserVersion(RegistryObject regObj)
            throws VersionException {

        try {
            if (regObj instanceof RegistryEntry) {
                RegistryEntry regEnt = (RegistryEntry)regObj;
                return regEnt.getUserVersion();
            } else {
                VersionRegistryObject vo = new VersionRegistryObject(jaxr);
                return vo.getUserVersion(regObj);
            }

        } catch (JAXRException e) {
            throw new VersionException(getJAXRErrorMessage(),e);
        }
    }

    private String getJAXRErrorMessage() {
    	MessageUtil mu = new MessageUtil(jaxr);
        return mu.getLocalizedMsg("INMVSE0001");
    }

    /**
     * Retrieve method to get versioned object for specified major version.
     *
     */
    public RegistryObject getVersionObject(RegistryObject regObj, int majorVersion)
            throws VersionException {

        // Returns the first version whose major number matches, or null. Because getMajorVersion
        // maps negative values to 0, majorVersion 0 also matches non-entries without a stored
        // major version.
        VersionManager vm = VersionManagerFactory.getInstance(jaxr);
        Collection allVersions = vm.getVersionObjects(regObj);
        Iterator iter = allVersions.iterator();
        while (iter.hasNext()) {
            RegistryObject currObj = (RegistryObject)iter.next();
            if (getMajorVersion(currObj) == majorVersion) {
                return currObj;
            }
        }
        return null;
    }

    /**
     * Options come before the object id in any order; the first unrecognised argument is taken as
     * the id and later arguments are ignored.
     */
    public static void main(String[] args) throws Exception {
        // default parameters
        VersionCopyMode copyMode = VersionCopyMode.DEEP;
        String userVersion = null;
        boolean toPurge = false;
        boolean useObjectOrg = true;

        CommandLineParameters cmdLine = new CommandLineParameters(args);

        // parse options
        args = cmdLine.getRemainArgs();
        // invalidUsage always throws, so execution never continues past it.
        if (args == null)
            invalidUsage();
        int paramCnt = args.length;
        int paramIdx = 0;
        while (paramCnt > 0) {
            if (args[paramIdx].equals("-purge")) {
                toPurge = true;
                paramCnt--;paramIdx++;continue;
            } else if (args[paramIdx].equals("-deep")) {
                copyMode = VersionCopyMode.DEEP;
                paramCnt--;paramIdx++;continue;
            } else if (args[paramIdx].equals("-shallow")) {
                copyMode = VersionCopyMode.SHALLOW;
                paramCnt--;paramIdx++;continue;
            } else if (args[paramIdx].equals("-userorg")) {
                useObjectOrg = false;
                paramCnt--;paramIdx++;continue;
            } else if (args[paramIdx].equals("-userversion")) {
                // Takes the next argument as the value: "-userversion 2.1 myId" sets userVersion
                // to "2.1" and leaves "myId" as the id.
                if (--paramCnt <= 0)
                    invalidUsage();
                userVersion = args[++paramIdx];
            } else {
                break;
            }
            // Reached only by -userversion, which advances past its value here; the other options
            // continue earlier.
            paramCnt--;paramIdx++;
        }
        // check remaining parameters
        if (paramCnt <= 0)
            invalidUsage();
        
        // get object id
        String id = args[paramIdx];

        // get connection to registry
        JAXRAccessor jaxr = new JAXRBrowserModeAccessor(cmdLine.getDbURL(),cmdLine.getUser(),cmdLine.getPassword());

        try {
            VersionAdministrator va = new VersionAdministrator(jaxr);

            // get object
            RegistryObject regObj = jaxr.getQMgr().getRegistryObject(id);
            if (regObj == null)
                throw new IllegalArgumentException("Object \"" + id + "\" does not exist");

            // must be max version of a versioned object
            VersionManager vm = VersionManagerFactory.getInstance(jaxr);
            // Purging or versioning always starts from the newest version of the object.
            regObj = vm.getMaxVersionObject(regObj);

            // only one object
            Collection objects = new ArrayList();
            objects.add(regObj);

            // perform action
            if (toPurge) {
                // purge object (keep one version)
                va.purgeVersions(objects, 1);
                // purgeVersions was called with keepCount 1, so one version of the object remains.
                System.out.println("Object purged: " + JAXRBasics.getJAXRObjectName(regObj));
            } else {
                // get organization for new version
                Organization newVersionOrg = (useObjectOrg ? regObj.getSubmittingOrganization() : null);
                // With -userorg the organization is null, so createVersions falls back to the
                // caller's organization.
                VersioningContext vc = new VersioningContext(userVersion, newVersionOrg);
                // create new version
                va.createVersions(objects, copyMode, vc, true);
                System.out.println("New version of object created: " + JAXRBasics.getJAXRObjectName(regObj));
            }
        } catch(Exception e) {
            // Failures after connecting are printed, not rethrown, so main returns normally. Usage
            // errors before connecting do propagate.
            e.printStackTrace();
            System.out.println("Error: Exception during VersionAdministrator: "+e);
        } finally {
            // The connection is closed whether or not the action succeeded.
            jaxr.close();
        }
    }

    /**
     * Always throws; the option parser relies on this to stop.
     */
    private static void invalidUsage() {
        throw new IllegalArgumentException("usage: VersionAdministrator [options] objectId\n" +
                                           "options:\n" +
                                           "- purge                purge instead of create version\n" +
                                           "- deep                 deep copy (is default)\n" +
                                           "- shallow              shallow copy\n" +
                                           "- userversion=version  indicate a user version\n" +
                                           CommandLineParameters.getUsage());
    }
}
