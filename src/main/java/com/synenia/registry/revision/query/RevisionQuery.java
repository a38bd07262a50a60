package com.synenia.registry.revision.query;

import com.synenia.jaxr.common.URLAccess;
import com.synenia.jaxr.webservice.WebServiceFileUtils;
import com.synenia.registry.revision.RevisionDoctypeQuery;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.xml.registry.Connection;

import org.apache.log4j.Logger;

public final class RevisionQuery {

    private static final Logger logger = Logger.getLogger(RevisionQuery.class);
    /**
     * Read once at class load, so a log level changed at runtime does not switch debug output on
     * or off for this class.
     */
    private static final boolean logDebug = logger.isDebugEnabled();
    public static final String PREFIX_SYSTEM = "cs";
    public static final String PREFIX_CSTYPE = "CS";
    /**
     * Prepended to every query loaded from a file, so those queries can use the xs, tsd, itf, cs
     * and CS prefixes without declaring them.
     */
    private static final String DECL_NAMESPACE =
        "declare namespace xs = \"http://www.w3.org/2001/XMLSchema\";\n" +
        "declare namespace tsd = \"http://namespaces.softwareag.com/tamino/TaminoSchemaDefinition\";\n" +
        "declare namespace itf = \"http://namespaces.softwareag.com/tamino/InternalTaminoFunction\";\n" +
        "declare namespace cs = \"http://namespaces.SyneNia.com/Schema/jaxr\";\n" +
        "declare namespace CS = \"http://namespaces.SyneNia.com/Schema\";\n";

    private Connection connection;

    public RevisionQuery(Connection con) {
        this.connection = con;
    }

    /**
     * Returns the JAXR-connection.
     */
    public Connection getConnection() {
        return connection;
    }

    /**
     * Returns the query from the specified file with correct namespace definitions.
     */
    public String getQueryFromFile(String fileName)
            throws IOException {

        if (logDebug)
            logger.debug("getQueryFromFile(): " + fileName);

        // load query from file
        String query = getDataFromFile(fileName);

        // initialize with namespace declaration
        return DECL_NAMESPACE + query;
    }

    private String getDataFromFile(String fileName)
            throws IOException {

        // The name resolves relative to this class's package unless it starts with "/".
        URL url = getClass().getResource(fileName);
        URLAccess urlAccess = new URLAccess(url);
        InputStream inputStream = urlAccess.getInputStream();
        StringBuffer content = WebServiceFileUtils.getFileFromStream(inputStream);
        return content.toString();
    }

    public String replaceDoctypeInQuery(String query, RevisionDoctypeQuery revDQ) {
        String doctype = revDQ.getDoctypeName();
        String nsdecl = revDQ.getNamespaceDeclaration();

        // replaceAll treats its second argument as a replacement pattern, so a "$" or "\" in the
        // namespace declaration or doctype name is read as a group reference or escape.
        query = query.replaceAll("__NSDECL__", nsdecl);
        query = query.replaceAll("__DOCTYPE__", doctype);
        return query;
    }

    /**
     * Returns the name of the major element. Default major element is defined if a non-versionable
     * doctype is used.
     */
    public static String getMajorElement(boolean revisable) {
        // The backslash lets this string be used as a replaceAll replacement: the Java literal
        // "\\$x" is the text \$x, which is inserted as $x.
        return revisable ? "\\$x/cs:majorVersion" : "\\$x/cs:instanceSlots/v:MajorVersion";
    }

    /**
     * Returns the name of the minor element. Default minor element is defined if a non-versionable
     * doctype is used.
     */
    public static String getMinorElement(boolean revisable) {
        return revisable ? "\\$x/cs:minorVersion" : "\\$x/cs:instanceSlots/v:MinorVersion";
    }
}
