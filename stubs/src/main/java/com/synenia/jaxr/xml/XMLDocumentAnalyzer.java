/* Part of the stand-in registry server (stubs/): reads values out of one serialized XML result item. */
package com.synenia.jaxr.xml;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/** Elements are matched by their tag as written (e.g. "tsd:schemaInfo"); absent values are "". */
public class XMLDocumentAnalyzer {
	private final Document doc;

	public XMLDocumentAnalyzer(String xmlText) {
		try {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xmlText)));
		} catch (Exception e) {
			throw new IllegalArgumentException("not XML: " + xmlText, e);
		}
	}

	/** Text of the first such element. */
	public String getTextValue(String element) {
		Node n = doc.getElementsByTagName(element).item(0);
		return n == null ? "" : n.getTextContent();
	}

	/** Attribute of the first such element. */
	public String getAttributeValue(String element, String attr) {
		Node n = doc.getElementsByTagName(element).item(0);
		return n == null ? "" : ((Element) n).getAttribute(attr);
	}
}
