package com.synenia.registry.revision.admin;

import com.synenia.jaxr.SyneNiaConnection;
import com.synenia.jaxr.SyneNiaQueryManager;
import com.synenia.jaxr.SyneNiaRegistryService;
import com.synenia.jaxr.SyneNiaRevisionManager;
import com.synenia.jaxr.JAXRAccessor;
import com.synenia.jaxr.common.CommandLineParameters;
import com.synenia.jaxr.common.JAXRBasics;
import com.synenia.jaxr.message.MessageUtil;
import com.synenia.jaxr.xml.XMLDocumentAnalyzer;
import com.synenia.registry.common.ClusterUpdate;
import com.synenia.registry.revision.RevisionDoctypeQuery;
import com.synenia.registry.revision.RevisionException;
import com.synenia.registry.revision.query.RevisionQuery;
import com.softwareag.xqj.extension.TXQConnection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.regex.Matcher;

import javax.xml.namespace.QName;
import javax.xml.registry.BulkResponse;
import javax.xml.registry.BusinessLifeCycleManager;
import javax.xml.registry.Connection;
import javax.xml.registry.JAXRException;
import javax.xml.registry.infomodel.RegistryObject;
import javax.xml.xquery.XQException;
import javax.xml.xquery.XQExpression;
import javax.xml.xquery.XQResultSequence;

import org.apache.log4j.Logger;

/**
 * Create the revision collection to define the SyneNia revision feature.
 * This class uses jaxr and xquery APIs.
 */
public class RevisionAdministrator {

    /**
     * logDebug is read once, when the class loads, so a later change to the logger level does not
     * switch these debug messages on or off.
     */
    private static final Logger logger = Logger.getLogger (RevisionAdministrator.class);
    private static final boolean logDebug = logger.isDebugEnabled();

    /** Minor version set on objects when they get their first version */  
    private static final int INITIAL_MINOR_VERSION = 0;

    /**
     * Selects which of the two schemas returned by ConvertMainSchema.xquery get defined: the first
     * is the base types, the second the objects.
     */
    public enum SchemaType { SYNENIA_BASE_TYPES, SYNENIA_OBJECTS, BOTH };

    /** JAXR connection */
    private Connection connection;

    /** XQJ connection */
    private TXQConnection txqConnection;

    private RevisionQuery revQuery;

    private SyneNiaRevisionManager revManager;

    /** do logging at the console */
    private boolean logging;

    /** don't initialize objects with the initial version */
    private boolean suppressInitialVersion;

    private MessageUtil messageUtil;

    private int schemaDefineCount;

    /**
     * initialize class variable for exucute revision admin functions
     * @param jaxr - accessor object with open connection
     * @throws JAXRException 
     */
    public RevisionAdministrator(JAXRAccessor jaxr) throws JAXRException {
        this(jaxr.getConnection());
    }

    /**
     * initialize class variable for exucute revision admin functions
     * @param connection - open connection to the registry
     * @throws JAXRException
     */
    public RevisionAdministrator(Connection connection) throws JAXRException {
        this.connection = connection;
        // The connection must be a SyneNiaConnection whose registry service is a
        // SyneNiaRegistryService; any other JAXR connection fails here with a
        // ClassCastException.
        this.txqConnection = (TXQConnection) ((SyneNiaConnection) connection).getXQConnection();
        this.revQuery = new RevisionQuery(this.connection);
        this.revManager = ((SyneNiaRegistryService) this.connection.getRegistryService()).getRevisionManager();
        this.logging = false;
        this.suppressInitialVersion = false;
        this.messageUtil = new MessageUtil(connection);
        this.schemaDefineCount = 0;
    }

    /**
     * define console log for revision admin functions
     * @param logging true: log on console; false: no logging
     */
    public void setLogging(boolean logging) {
        this.logging = logging;
    }

    /**
     * When set, updateAllDoctypes returns at once, so enable() activates revisions without giving
     * existing objects their first version.
     */
    void setSuppressInitialVersion(boolean suppressInitialVersion) {
        this.suppressInitialVersion = suppressInitialVersion;
    }

    /**
     * Enables the revision feature. If revision is already enabled, nothing is performed.
     * @throws RevisionException
     */
    public void enable() throws RevisionException {
        boolean enabled = isEnabled(); 
        log("enabled: " + enabled);
        if (!enabled) {
            if (logDebug) {
                logger.debug("RevisionAdministrator:enable() start");
            }
            // Decides how a failure is undone: before the commit below, a rollback of pending
            // updates is enough; after it, the whole revision setup must be removed with
            // undefine().
            boolean schemasDefined = false;
            try {
                //create revision collection
                defineVersionCollection();
                // The v.SyneNia collection is committed before the schemas that belong to it
                // are converted and defined.
                revManager.commitUpdates();
                
                //convert main schema to multi-version schema: SyneNia
                defineCommonObjectSchema(SchemaType.BOTH);      

                //convert system and user defined schemas
                // to multiversion schema
                defineJAXRDoctypes();
                // set 'autoVersionControl' in SyneNia collection, activating the revision feature
                changeCollection(true);
                revManager.commitUpdates();
                schemasDefined = true;

                //initialize objects with first version
                updateAllDoctypes(null);
                revManager.commitUpdates();
            } catch (Exception e) {
                log("Exception: " + e);
                try {
                    // After the commit, the collection and schemas already exist, so a rollback
                    // alone would leave a half-enabled feature behind.
                    if (schemasDefined) {
                        //after revisions collection is initilized, exceptions here are corrected by undefine the revision feature
                        undefine();
                    } else {
                        revManager.rollbackUpdates();
                    }
                } catch (Exception e2) {
                    // A failure during cleanup is only logged, so the caller always gets the
                    // RevisionException that wraps the original cause.
                    logger.error("exception during rollback", e2);
                }
                throw new RevisionException (messageUtil.getLocalizedMsg("INMVSE0030"), e);
            }
            log("successful completion");
            if (logDebug) {
                logger.debug("RevisionAdministrator:enable() end");
            }
        }
    }

    /**
     * Disables the revision feature
     * @throws RevisionException
     */
    public void disable() throws RevisionException {
        if (logDebug) {
            logger.debug("RevisionAdministrator:undefine() start");
        }
        
        if (isEnabled()) {
            try {
                undefine();
                revManager.commitUpdates();
            } catch (Exception e) {
                revManager.rollbackUpdates();
                throw new RevisionException (messageUtil.getLocalizedMsg("INMVSE0031"), e);
            }
            log("successful completion");
        }
        
        if (logDebug) {
            logger.debug("RevisionAdministrator:undefine() end");
        }
    }

    /**
     * Define new business type for object type "uddi:*"
     * @throws Exception
     */
    public void enableNewTypes() throws Exception {
        if (logDebug) {
            logger.debug("RevisionAdministrator:enableNewTypes() start");
        }
        if (isEnabled()) {
            String query = revQuery.getQueryFromFile("ConvertUserSchema.xquery");
            // Selects uddi schemas that have no counterpart yet in v.SyneNia, so only newly
            // added types are converted. "\\$" keeps replaceAll from reading "$" as a group
            // reference.
            String whereExpression =    "substring(\\$schemaName, 1, 4) = \"uddi\"\n" + 
                    "and not (for \\$v in collection(\"ino:collection\")/xs:schema\n" + 
                    "         let \\$si := \\$v/xs:annotation/xs:appinfo/tsd:schemaInfo\n" + 
                    "         where \\$si/tsd:collection/@name=\"v.SyneNia\"\n" + 
                    "           and \\$si/@name = \\$schemaName\n" + 
                    "         return \\$v)\n";
            
            query = query.replaceAll("__WHERE__", whereExpression);

            XQExpression xqExpr = txqConnection.createExpression();
            try {
                XQResultSequence res = xqExpr.executeQuery(query);
                
                while (res.next()) {
                    convertAndDefineUserSchema(res.getAtomicValue());
                }
            } finally {
                xqExpr.close();
            }
            revManager.commitUpdates();
        }
        if (logDebug) {
            logger.debug("RevisionAdministrator:enableNewTypes() end");
        }
    }

    /**
     * Update SyneNia or/and JAXR base objects
     * @param schemaType SYNENIA_BASE_TYPES, SYNENIA_OBJECTS or BOTH
     * @throws Exception
     */
    public void update(SchemaType schemaType) throws Exception {
        if (logDebug) {
            logger.debug("RevisionAdministrator:update() start");
        }
        if (isEnabled()) {
            defineCommonObjectSchema(schemaType);
            revManager.commitUpdates();
        }
        if (logDebug) {
            logger.debug("RevisionAdministrator:update() end");
        }
    }

    private void undefine() throws Exception {
        // Order matters: auto versioning is switched off in SyneNia before version data is
        // reset, then v.SyneNia is dropped and defined again empty.
        changeCollection(false);
        deleteAllVersions();
        
        log("Undefine v.SyneNia");
        undefine(null);
        log("Undefine v.SyneNia completed");

        //now the version collection can be redefine (without 'autoVersionControl')
        defineVersionCollection();
    }

    /**
     * A null schemaName drops the whole v.SyneNia collection; otherwise only
     * "v.SyneNia/<schemaName>" is dropped.
     */
    private void undefine(String schemaName) {
        StringBuffer undefineString = new StringBuffer("_undefine=");
        undefineString.append("v.SyneNia");
        
        if (schemaName != null) {
            undefineString.append('/');
            undefineString.append(schemaName);
        }
        
        if (logDebug) {
            logger.debug("undefine(): undefineString [" + undefineString.toString() + "]");
        }
        
        try {
            XQExpression xqExpr = txqConnection.createExpression();
            xqExpr.executeCommand(undefineString.toString());
            xqExpr.close();
        } catch (Exception e) {
            // Any failure is logged and swallowed, so undefining something that is not there does
            // not stop disable() or undefineUserSchema().
            logger.warn("undefine(): version collection is already away", e);
        }
    }

    /**
     * Check the revision status of the repository (alive connection required).
     * @return true: revision is enabled; false: otherwise
     */
    public boolean isEnabled() {
        try {
            SyneNiaRevisionManager rv = ((SyneNiaRegistryService) this.connection.getRegistryService()).getRevisionManager();
            // A JAXRException means "not enabled", so every public operation guarded by
            // isEnabled() silently does nothing when the status cannot be read.
            return rv.getRevisionStatus();
        } catch (JAXRException e) {
            return false;
        }
    }

    /*
     * Define the revision collection (v.SyneNia) using the base collection.
     */
    private void defineVersionCollection() throws Exception {
        log("Define version collection");
        String schema = getSyneNiaSchema();
        // Copies the SyneNia collection schema under the name v.SyneNia. Required attributes
        // become optional there, for example use="required" turns into use="optional".
        schema = schema.replaceAll("name=\"SyneNia\"", "name=\"v.SyneNia\"");
        schema = schema.replaceAll("use=\"required\"", "use=\"optional\"");
        defineSchema(schema);
        log("Define version collection completed");
    }

    private String getSyneNiaSchema() throws Exception {
        String query = revQuery.getQueryFromFile("GetSyneNiaCollection.xquery");
        XQExpression xqExpr = txqConnection.createExpression();
        try {
            XQResultSequence res = xqExpr.executeQuery(query);
            // Only the first result is used; an empty result means the SyneNia collection could not
            // be found and aborts the caller.
            if (!res.next()) {
                throw new RevisionException (messageUtil.getLocalizedMsg("INMVSE0032"));
            }
            String schema = res.getAtomicValue();
        
            if (logDebug) {
                logger.debug("SyneNia schema: \n" + schema);
            }
            
            return schema;
        } finally {
            xqExpr.close();
        }
    }

    /**
     * Convert the base object types SyneNia to versiontype objects.
     * @param schemaType SYNENIA_BASE_TYPES, SYNENIA_OBJECTS or BOTH
     * @throws Exception
     */
    private void defineCommonObjectSchema(SchemaType schemaType) throws Exception {
        log("Define common schema");
        String query = revQuery.getQueryFromFile("ConvertMainSchema.xquery");
        XQExpression xqExpr = txqConnection.createExpression();
        try {
            XQResultSequence res = xqExpr.executeQuery(query);
        
            // Both results are required in this order whatever schemaType says; a missing one aborts
            // even if only the other was asked for.
            if (!res.next()) {
                throw new RevisionException (messageUtil.getLocalizedMsg("INMVSE0033"));
            }
        
            if (schemaType == SchemaType.BOTH || schemaType == SchemaType.SYNENIA_BASE_TYPES) {
                String schema = res.getAtomicValue();
                defineSchema(schema);    
            }

            if (!res.next()) {
                throw new RevisionException (messageUtil.getLocalizedMsg("INMVSE0033"));
            }
        
            if (schemaType == SchemaType.BOTH || schemaType == SchemaType.SYNENIA_OBJECTS) {
                String schema = res.getAtomicValue();
                defineSchema(schema);
            }
        } finally {
            xqExpr.close();
        }
    }

    /**
     * Convert system (jaxr) object types to version type objects.
     * @throws Exception
     */
    private void defineJAXRDoctypes() throws Exception {
        String query;
        XQExpression xqExpr = txqConnection.createExpression();
        try {
            // System schemas
            String namespaces[] = {"http://namespaces.SyneNia.com/Schema/jaxr",
                    "http://namespaces.SyneNia.com/Schema" };
        
            log("Define system schemas");
            // The query file is reloaded on each pass because the __NAMESPACE__ placeholder is
            // replaced in place.
            for (int i = 0;  i < namespaces.length;  i++) {
                query = revQuery.getQueryFromFile("ConvertSystemSchema.xquery");
                query = query.replaceAll("__NAMESPACE__", namespaces[i]);
                XQResultSequence res = xqExpr.executeQuery(query);
                while (res.next()) {
                    String schema = res.getAtomicValue();
                    defineSchema(schema);
                }
            }

            //UDDI schemas 
            log("Define user defined schemas");
            query = revQuery.getQueryFromFile("ConvertUserSchema.xquery");
            // "\\$" keeps replaceAll from reading "$" as a group reference; the query receives
            // "$schemaName".
            String whereExpression = "substring(\\$schemaName, 1, 4) = \"uddi\"";
        
            query = query.replaceAll("__WHERE__", whereExpression);
            XQResultSequence res = xqExpr.executeQuery(query);
            while (res.next()) {
                convertAndDefineUserSchema(res.getAtomicValue());
            }
        } finally {
            xqExpr.close();
        }
        log("Define schemas completed");
    }

    /**
     * Add a new schema to the versioned collection.
     * If the revision is disabled, then nothing is performed.
     * @param schemaName
     */
    public void defineUserSchema(String schemaName) {
        if (logDebug) {
            logger.debug("defineUserSchema(): " + schemaName);
        }
        if (isEnabled()) {
            try {
                String query = revQuery.getQueryFromFile("ConvertUserSchema.xquery");
                // escape quotes for the XQuery string literal and '$'/'\' for replaceAll
                String quotedName = Matcher.quoteReplacement(String.valueOf(schemaName).replace("\"", "\"\""));
                // "\\$" survives replaceAll as a literal "$schemaName" in the XQuery.
                String whereExpression = "\\$schemaName = \"" + quotedName + "\"";
                
                query = query.replaceAll("__WHERE__", whereExpression);
                
                if (logDebug) {
                    logger.debug("defineUserSchema(): get original schema with xquery:\n" + query);
                }
                XQExpression xqExpr = txqConnection.createExpression();
                XQResultSequence res = xqExpr.executeQuery(query);
                if (res.next()) {
                    convertAndDefineUserSchema(res.getAtomicValue());
                } else {
                    // A missing schema is only logged; callers get no exception from this method.
                    logger.error("defineUserSchema(): schema " + schemaName + " not found");
                }
                xqExpr.close();
            } catch (Exception e) {
                logger.error("defineUserSchema(): schema: " + schemaName + ", unexpected exception", e);
            }
        }
        if (logDebug) {
            logger.debug("defineUserSchema(): end");
        }
    }

    /**
     * Remove the schema from the versioned collection.
     * If the revision is disabled, then nothing is performed.
     * @param schemaName
     */
    public void undefineUserSchema(String schemaName) {
        if (logDebug) {
            logger.debug("undefineUserSchema(): " + schemaName);
        }
        if (isEnabled()) {
            undefine(schemaName);
        }
        if (logDebug) {
            logger.debug("undefineUserSchema() end");
        }
    }

    /*
     * Convert the base user schema to the versioned schema and define it.
     */
    private void convertAndDefineUserSchema(String schemaContent) throws XQException {
        final String PREFIX_PLACEHOLDER = "__PREFIX__";
        
        //extract uddiName and namespace from metadata info
        XMLDocumentAnalyzer da = new XMLDocumentAnalyzer(schemaContent);
        
        String uddiName = da.getAttributeValue("tsd:schemaInfo", "name");
        // __PREFIX__ is replaced by the name attribute of tsd:schemaInfo and __NAMESPACE__ by the
        // schema's targetNamespace, both taken before any text is changed.
        schemaContent = schemaContent.replaceAll(PREFIX_PLACEHOLDER, uddiName);

        String namespace = da.getAttributeValue("xs:schema", "targetNamespace");
        if (logDebug) {
            logger.debug("convertAndDefineUserSchema(): uddiName [" + uddiName + "] namespace [" + namespace + "]");
        }

        //define the converted schema
        String schema = schemaContent.replaceAll ("__NAMESPACE__", namespace);
        defineSchema(schema);
    }

    /*
     * Enable / disable the element "autoVersionControl" in the SyneNia collection.
     */
    private void changeCollection (boolean toNew) throws Exception {
        log ((toNew ? "Enable" : "Disable") + " AutoVersionControl in the SyneNia collection");
        
        String schema = getSyneNiaSchema();
        String versionElemName = "tsd:autoVersionControl";
        
        if (toNew) {
            // Already present means nothing to do. A match at position 0 is not counted, which is
            // harmless because the schema text starts with other markup.
            if (schema.indexOf("<" + versionElemName) > 0) {
                return;
            }
            
            String addElementNode = "<" + versionElemName + " type=\"checkout-checkin\"/>";
            // Only the first closing tsd:collection tag gets the new element, right before it.
            schema = schema.replaceFirst("</tsd:collection>", addElementNode + "</tsd:collection>");
        }
        else {
            int i = schema.indexOf("<" + versionElemName);
            if (i < 0) {
                return;
            }
            int j = schema.indexOf(versionElemName + ">", i + 1);
            if (j < 0) {
                j = schema.indexOf(">", i + 1) + 1;
            }
            else {
                // Moves j past the closing tag: "tsd:autoVersionControl" has 22 characters, so j
                // advances 23, which takes in the ">".
                j += versionElemName.length() + 1;
            }
            schema = schema.substring(0, i) + schema.substring(j);
        }
        defineSchema(schema);
        log ("AutoVersionControl " + (toNew ? "enabled" : "disabled"));
    }

    //check if the collection element "autoVersionControl" is present
    private boolean isAutoVersionControlEnabled() throws Exception {
        String schema = getSyneNiaSchema();
        // The base collection counts as prepared when its schema text holds the autoVersionControl
        // element.
        return schema.indexOf("<tsd:autoVersionControl") > 0;
    }

    /**
     * Return the number of versioned document types
     * @return number of doctypes in the v.SyneNia collection
     */
    private int getVersionedDoctypeCount() throws Exception {
        String query = revQuery.getQueryFromFile("GetAllDoctypes.xquery");
        query = query.replaceAll("__COLLECTION__", "v.SyneNia");
        XQExpression xqExpr = txqConnection.createExpression();
        XQResultSequence res = xqExpr.executeQuery(query);
        
        int doctypeCnt = 0;
        while (res.next()) {
            doctypeCnt++;
        }
        xqExpr.close();
        return doctypeCnt;
    }

    void updateAllDoctypes(String restartDoctype) throws Exception {
        if (suppressInitialVersion) {
            return;
        }

        BusinessLifeCycleManager lcMgr = this.connection.getRegistryService().getBusinessLifeCycleManager();
        SyneNiaRevisionManager crm = ((SyneNiaRegistryService) this.connection.getRegistryService()).getRevisionManager();
        
        log("Update objects to initialize first version");
        if (logDebug) {
            logger.debug("updateAllDoctypes: start");
        }
        
        Collection<QName> doctypes = getAllDoctypes();
        for (QName doctypeQname : doctypes) {
            String doctypeName = doctypeQname.getLocalPart();
            String nameSpace = doctypeQname.getNamespaceURI();
            if (restartDoctype != null) {
                // Restart mode skips every doctype up to and including the first one whose name
                // contains restartDoctype. Processing resumes with the doctype after that match.
                if (doctypeName.indexOf(restartDoctype) >= 0) {
                    restartDoctype = null; 
                }
                log ("Skip doctype " + doctypeName);
                continue;
            }
            
            // The object type has the form "{namespace}localName", with any prefix stripped from
            // the doctype name.
            String objectType = createObjectType (nameSpace, getDoctypeForQuery (doctypeName));
            Collection<RegistryObject> doctypeObjects = getAllObjects(objectType);
            
            ClusterUpdate clu = new ClusterUpdate(lcMgr, 100);
            log("Update doctype " + doctypeName + ", object count: " + doctypeObjects.size());
            
            for (RegistryObject ro : doctypeObjects) {
                if (logDebug) {
                    logger.debug("  object name: " + JAXRBasics.getJAXRObjectName(ro));
                }
                
                // Every existing object of the doctype gets minor version INITIAL_MINOR_VERSION and
                // is handed to the ClusterUpdate, which is closed once per doctype.
                crm.setMinorVersion(ro, INITIAL_MINOR_VERSION);
                clu.put(ro);
            }
            clu.close();
        }
        log("Update objects to initialize first version completed");
        if (logDebug) {
            logger.debug("updateAllDoctypes: end");
        }
    }

    private Collection<RegistryObject> getAllObjects(String objectType) throws JAXRException {

        SyneNiaQueryManager qMgr = (SyneNiaQueryManager) this.connection.getRegistryService().getBusinessQueryManager();
        Collection<String> namePatterns = new ArrayList<String>();
        
        // "%" is the JAXR wildcard that matches every name, so all objects of the type are
        // returned.
        namePatterns.add("%");
        Collection<String> findQualifiers = JAXRBasics.getDefaultFindQualifier();
        BulkResponse br = qMgr.findObjects(findQualifiers,
                objectType, namePatterns, null, null, null, null);

        Collection<RegistryObject> result = JAXRBasics.analyseBulkResponse(br);
        
        if (logDebug) {
            logger.debug("getAllObjects: object type: " + objectType + ", objects: " + result.size());
        }
        return result;
    }

    private Collection<QName> getAllDoctypes() throws Exception {

        // Doctypes whose names end with "auditableEvent" or ":Profile" are left out. They neither
        // get a first version nor have their versions reset.
        Collection<String> ignoringDoctypes = new ArrayList<String>();
        ignoringDoctypes.add("auditableEvent");
        ignoringDoctypes.add(":Profile");
        Collection<QName> doctypes = new ArrayList<QName>();
        String query = revQuery.getQueryFromFile("GetAllDoctypes.xquery");
        query = query.replaceAll("__COLLECTION__", "SyneNia");
        String rootElement = "doctype"; 

        XQExpression xqExpr = txqConnection.createExpression();
        XQResultSequence res = xqExpr.executeQuery(query);
        
        while (res.next()) {
            XMLDocumentAnalyzer da = new XMLDocumentAnalyzer(res.getAtomicValue());
            // Name and namespace are read as attributes of the "doctype" root element of each
            // result.
            String doctypeName = da.getAttributeValue(rootElement, "name");
            String nameSpace = da.getAttributeValue(rootElement, "targetNamespace");
            if (logDebug) {
                logger.debug("next doctype [" + doctypeName + "] namespace [" + nameSpace + "]");
            }

            
            boolean ignore = false;
            for (String ign : ignoringDoctypes) {
                if (doctypeName.endsWith(ign)) {
                    if (logDebug) {
                        logger.debug("ignore doctype [" + doctypeName + "]);");
                    }
                    ignore = true;
                }
            }
            if (!ignore) {
                doctypes.add(new QName(nameSpace, doctypeName));
            }
        }
        xqExpr.close();
        if (logDebug) {
            logger.debug("getAllDoctypes: number of doctypes: " + doctypes.size());
        }
        return doctypes;
    }

    /**
     * Delete the version information of all base objects.
     * @throws Exception
     */
    private void deleteAllVersions() throws Exception {
        if (logDebug) {
            logger.debug("RevisionAdministrator:deleteAllVersions() start");
        }
        
        log("Reset Version Status");
        Collection<QName> doctypes = getAllDoctypes();
        String query = revQuery.getQueryFromFile("DeleteAllVersions.xquery");
        
        for (QName doctypeQname : doctypes) {
            if (logDebug) {
                logger.debug("doctype qname: " + doctypeQname);
            }
            
            // The prefix is stripped here as in updateAllDoctypes, so both passes address the same
            // object type. QName.toString() yields the same "{namespace}localName" form as
            // createObjectType.
            QName effectiveDoctypeQname = new QName(doctypeQname.getNamespaceURI(), getDoctypeForQuery(doctypeQname.getLocalPart()));
            String objectType = effectiveDoctypeQname.toString();
            RevisionDoctypeQuery revDQ = new RevisionDoctypeQuery(revManager, objectType);

            String doctypeQuery = revQuery.replaceDoctypeInQuery(query, revDQ);
            
            log("Reset versions for: " + objectType);
            
            XQExpression xqExpr = txqConnection.createExpression();
            xqExpr.executeQuery(doctypeQuery);
            xqExpr.close();
        }
        log("Reset Version Status completed");
        if (logDebug) {
            logger.debug("RevisionAdministrator:deleteAllVersions() end");
        }
    }

    /*
     * Defines a new schema through the xquery command. After more than ten
     * definitions the pending updates are committed.
     */
    private void defineSchema(String schema) throws XQException {
        if (logDebug) {
            logger.debug("DEFINE SCHEMA\n" + schema + "\nEND DEFINE SCHEMA");
        }
        // Command form "_define=<schema>&_mode=validate".
        String defineString = "_define=" + schema + "&_mode=validate";
        XQExpression xqExpr = txqConnection.createExpression();
        try {
            xqExpr.executeCommand(defineString);
        } finally {
            xqExpr.close();
        }
        schemaDefineCount++;
        // Commits on every 11th definition. The counter is per instance and is not reset by the
        // explicit commits elsewhere. A later rollback in enable() therefore only has the
        // definitions since the last such commit to undo.
        if (schemaDefineCount > 10) {
            schemaDefineCount = 0;
            try {
                revManager.commitUpdates();
            } catch (Exception e) {
                // A failed intermediate commit is only logged; the definitions stay pending for
                // the caller's next commit or rollback.
                logger.error("defineSchema: commit failed with: " + e);
            }
        }
    }

    /*
     * Write a logging text to the console. Only written if option logging enabled.
     */
    private void log(String msg) {
        if (logDebug) {
            logger.debug("log: " + msg);
        }
        // Debug logging and console output are independent. Console output appears only after
        // setLogging(true).
        if (logging) {
            System.out.println("Revision: " + msg);
        }
    }

    public void printStatus(boolean extended) throws Exception {
        boolean enabled = isEnabled();
        if (extended) {
            System.out.println("Revision Collection present : " + enabled);
            System.out.println("Base Collection prepared    : " + isAutoVersionControlEnabled());
            // The versioned doctype count is only queried when revision is enabled; otherwise 0 is
            // printed.
            int dtCount = enabled ? getVersionedDoctypeCount() : 0;
            System.out.println("Number of versionable items : " + dtCount );
        } else {
            System.out.println(enabled);
        }
    }

    public static String createObjectType(String namespace, String type) {
        // Example: namespace "urn:x" and type "Service" give "{urn:x}Service".
        return "{" + namespace + "}" + type;
    }

    // strip a prefix ("prefix:name") from the doctype name
    private static String getDoctypeForQuery(String doctypeName) {
        int off = doctypeName.indexOf(':');
        // "off > 0" leaves a name that starts with ':' unchanged; "ns:Foo" becomes "Foo".
        if (off > 0) {
            return doctypeName.substring(off + 1);
        }
        return doctypeName;
    }

    /**
     * enables or disables the revision feature
     * @param args
     * @throws Exception
     */
    public static void main(String[] args) throws Exception {
        boolean enable = false;
        boolean disable = false;
        boolean verbose = false;
        boolean check = false;
        CommandLineParameters cmdLine = new CommandLineParameters(args);

        args = cmdLine.getRemainArgs();
        // invalidUsage() always throws, so none of these calls returns.
        if (args == null) {
            invalidUsage();
        }

        int paramCnt = args.length;
        int paramIdx = 0;

        // Each recognised flag consumes one argument; any unknown argument ends the program
        // through invalidUsage().
        while (paramCnt > 0) {
            if (args[paramIdx].equals("-enable")) {
                enable = true;
                --paramCnt;
                ++paramIdx;
                continue;
            }
            if (args[paramIdx].equals("-disable")) {
                disable = true;
                --paramCnt;
                ++paramIdx;
                continue;
            }
            if (args[paramIdx].equals("-check")) {
                check = true;
                --paramCnt;
                ++paramIdx;
                continue;
            }
            if (args[paramIdx].equals("-v")) {
                verbose = true;
                --paramCnt;
                ++paramIdx;
                continue;
            }
            invalidUsage();
        }

        if (!enable && !disable && ! check) {
            invalidUsage();
        }

        String user = cmdLine.getUser();
        String password = cmdLine.getPassword();
        String dbURL = cmdLine.getDbURL();

        JAXRAccessor jaxr = new JAXRAccessor(dbURL, user, password);
        try {
            RevisionAdministrator admin = new RevisionAdministrator(jaxr);
            // -check takes precedence over -enable and -disable. If both of those are given,
            // enable wins.
            if (check) {
                admin.printStatus(verbose);
                // The finally block still closes the accessor, but "Successful completion" is not
                // printed after a check.
                return;
            }
            System.out.println ("\n-------------------------------------------------------------------------------");
            System.out.println (" " + (enable ? "En" : "Dis") + "able Revision at [" + dbURL + "]");    
            System.out.println ("-------------------------------------------------------------------------------\n");
            admin.setLogging(verbose);
            if (enable) {
                admin.enable();
            } else if (disable) {
                admin.disable();
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println ("Error: Exception during RevisionAdministrator: " + e);
            // The stack trace and message are printed, then the exception is rethrown so the
            // process ends with an error.
            throw e;
        } finally{
            jaxr.close();
        }
        System.out.println("Successful completion");
    }

    private static void invalidUsage() {
        throw new IllegalArgumentException("usage: RevisionAdministrator function [options]\n"
                + "function:\n"
                + "-enable     enable the revision feature at SyneNia\n"
                + "-disable    disable the revision feature at SyneNia\n"
                + "-check      checks if revision is enabled; it prints either 'true' or 'false'\n"
                + "options:\n"
                + "-v                 verbose mode, logging a trace to the console\n"
                + CommandLineParameters.getUsage());
    }
}
