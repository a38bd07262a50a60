/* Part of the stand-in registry server (stubs/): rewrites the location references of a WebDAV document. */
package com.synenia.jaxr.webservice;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.helpers.DefaultHandler;

import com.synenia.jaxr.impl.WebSupport;

/**
 * Reads the document, replaces every unqualified location / schemaLocation attribute value (WSDL
 * and XML schema imports/includes) by getNewLocationPath(value) unless that is null, and writes the
 * document back to getAbsoluteWebdavPath() when something changed.
 */
public abstract class WebServiceWebDAVLocationUpdate {
	/** The stand-in writes the file directly, so the locator is not needed. */
	public WebServiceWebDAVLocationUpdate(IWebServiceWebDAVLocator locator) {
	}

	protected void updateLocations() throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		DocumentBuilder b = f.newDocumentBuilder();
		b.setErrorHandler(new DefaultHandler()); // errors are thrown, not printed
		Document doc;
		try (InputStream in = getInputStream()) {
			doc = b.parse(in);
		}
		boolean changed = false;
		NodeList all = doc.getElementsByTagName("*");
		for (int i = 0; i < all.getLength(); i++) {
			NamedNodeMap attrs = ((Element) all.item(i)).getAttributes();
			for (int j = 0; j < attrs.getLength(); j++) {
				Attr a = (Attr) attrs.item(j);
				String name = a.getNamespaceURI() == null ? a.getLocalName() : null;
				if ("location".equals(name) || "schemaLocation".equals(name)) {
					String newPath = getNewLocationPath(a.getValue());
					if (newPath != null && !newPath.equals(a.getValue())) {
						a.setValue(newPath);
						changed = true;
					}
				}
			}
		}
		if (changed) {
			try (OutputStream out = new FileOutputStream(WebSupport.file(getAbsoluteWebdavPath()))) {
				TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
			}
		}
	}

	protected abstract String getAbsoluteWebdavPath();

	protected abstract InputStream getInputStream() throws IOException;

	protected abstract String getNewLocationPath(String name);
}
