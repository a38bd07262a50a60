/* Part of the stand-in registry server (stubs/): the XML database's XQuery connection type. */
package com.softwareag.xqj.extension;

import javax.xml.xquery.XQConnection;

public interface TXQConnection extends XQConnection {
}
