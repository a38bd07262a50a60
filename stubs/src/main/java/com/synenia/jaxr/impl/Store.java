/* Part of the stand-in registry server (stubs/): the XML documents of one registry directory. */
package com.synenia.jaxr.impl;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The documents of a registry directory, one map per collection (document name -> DOM document).
 * Changes are held in memory until commit() writes them; rollback() reads the directory again.
 */
public final class Store {
	public static final String JAXR_NS = "http://namespaces.SyneNia.com/Schema/jaxr";
	public static final String VERSIONING_NS = "http://namespaces.SyneNia.com/Schema/jaxr/versioning";
	public static final String TSD_NS = "http://namespaces.softwareag.com/tamino/TaminoSchemaDefinition";
	public static final String CURRENT = "SyneNia";
	public static final String REVISIONS = "v.SyneNia";
	public static final String SCHEMAS = "ino:collection";
	/** Attribute on the root of a current document saved while revisions are on. */
	public static final String REVISION_MARK = "revision";
	public static final String CHECKPOINT = "checkpoint";
	private static final String[] COLLECTIONS = { CURRENT, REVISIONS, SCHEMAS };
	private static final Map<File, Store> STORES = new HashMap<File, Store>();

	private final File dir;
	private final Map<String, Map<String, Document>> collections = new HashMap<String, Map<String, Document>>();

	private Store(File dir) {
		this.dir = dir;
		new File(dir, "ino:dav/ino:dav").mkdirs();
		load();
	}

	/** The store of the directory that url names ("file:/abs/dir" or a plain path), one per JVM. */
	public static synchronized Store open(String url) {
		String path = url.startsWith("file:") ? url.substring("file:".length()) : url;
		File dir = new File(path).getAbsoluteFile();
		Store store = STORES.get(dir);
		if (store == null) {
			store = new Store(dir);
			STORES.put(dir, store);
		}
		return store;
	}

	public File getDir() {
		return dir;
	}

	/** Absolute URI of the WebDAV root: base + "/projects/..." is the URI of a WebDAV file. */
	public String getWebdavBase() {
		return "file:" + dir.getPath() + "/ino:dav/ino:dav";
	}

	/** The live, modifiable map of a collection's documents (name -> document). */
	public synchronized Map<String, Document> documents(String collection) {
		Map<String, Document> docs = collections.get(collection);
		if (docs == null) {
			docs = new LinkedHashMap<String, Document>();
			collections.put(collection, docs);
		}
		return docs;
	}

	public static Document newDocument() {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			return f.newDocumentBuilder().newDocument();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static Document parse(File file) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		return f.newDocumentBuilder().parse(file);
	}

	/**
	 * True while the SyneNia collection's definition holds tsd:autoVersionControl.
	 */
	public synchronized boolean revisionsOn() {
		for (Document schema : documents(SCHEMAS).values()) {
			NodeList cols = schema.getElementsByTagNameNS(TSD_NS, "collection");
			for (int i = 0; i < cols.getLength(); i++) {
				Element col = (Element) cols.item(i);
				if (CURRENT.equals(col.getAttribute("name"))
						&& col.getElementsByTagNameNS(TSD_NS, "autoVersionControl").getLength() > 0) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Stores doc as the current document named key. While revisions are on, a stored document
	 * with the revision mark is first moved into v.SyneNia, and the new document gets the stored
	 * minor version + 1 unless explicitMinor is given; the new document gets the mark.
	 */
	public synchronized void saveCurrent(String key, Document doc, Integer explicitMinor) {
		Map<String, Document> current = documents(CURRENT);
		if (revisionsOn()) {
			Document old = current.get(key);
			Integer minor = explicitMinor;
			if (old != null && old.getDocumentElement().hasAttribute(REVISION_MARK)) {
				int oldMinor = getMinorVersion(old.getDocumentElement());
				documents(REVISIONS).put(key + "." + oldMinor, old);
				if (minor == null) {
					minor = Integer.valueOf(oldMinor + 1);
				}
			}
			setMinorVersion(doc.getDocumentElement(), minor != null ? minor.intValue() : getMinorVersion(doc.getDocumentElement()));
			doc.getDocumentElement().setAttribute(REVISION_MARK, "true");
		}
		current.put(key, doc);
	}

	/** Minor version of a document: cs:minorVersion of a RegistryEntry, else the v:MinorVersion slot. */
	public static int getMinorVersion(Element root) {
		Element e = minorElement(root, false);
		String text = e == null ? "" : e.getTextContent().trim();
		return text.length() == 0 ? 0 : Integer.parseInt(text);
	}

	/** A v:MinorVersion slot gets a v:MajorVersion slot (1) beside it if there is none. */
	public static void setMinorVersion(Element root, int minor) {
		Element e = minorElement(root, true);
		e.setTextContent(String.valueOf(minor));
		Node slots = e.getParentNode();
		if (slots != root && child((Element) slots, VERSIONING_NS, "MajorVersion") == null) {
			slots.appendChild(root.getOwnerDocument().createElementNS(VERSIONING_NS, "v:MajorVersion")).setTextContent("1");
		}
	}

	private static Element minorElement(Element root, boolean create) {
		Element e = child(root, JAXR_NS, "minorVersion");
		if (e != null) {
			return e;
		}
		Element slots = child(root, JAXR_NS, "instanceSlots");
		e = slots == null ? null : child(slots, VERSIONING_NS, "MinorVersion");
		if (e == null && create) {
			if (slots == null) {
				slots = root.getOwnerDocument().createElementNS(JAXR_NS, "cs:instanceSlots");
				root.appendChild(slots);
			}
			e = root.getOwnerDocument().createElementNS(VERSIONING_NS, "v:MinorVersion");
			slots.appendChild(e);
		}
		return e;
	}

	/** First child element with that namespace and local name, or null. */
	public static Element child(Element parent, String ns, String local) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && local.equals(n.getLocalName()) && ns.equals(n.getNamespaceURI())) {
				return (Element) n;
			}
		}
		return null;
	}

	/** Writes every collection to the directory: one file per document, removed documents deleted. */
	public synchronized void commit() {
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			for (String name : COLLECTIONS) {
				File colDir = new File(dir, name);
				colDir.mkdirs();
				Map<String, Document> docs = documents(name);
				for (File f : colDir.listFiles()) {
					if (!docs.containsKey(f.getName().replaceFirst("\\.xml$", ""))) {
						f.delete();
					}
				}
				for (Map.Entry<String, Document> e : docs.entrySet()) {
					t.transform(new DOMSource(e.getValue()), new StreamResult(new File(colDir, e.getKey() + ".xml")));
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException("cannot write registry directory " + dir, e);
		}
	}

	/** Drops the changes held since the last commit. */
	public synchronized void rollback() {
		load();
	}

	private void load() {
		collections.clear();
		for (String name : COLLECTIONS) {
			Map<String, Document> docs = documents(name);
			File[] files = new File(dir, name).listFiles();
			if (files == null) {
				continue;
			}
			java.util.Arrays.sort(files);
			for (File f : files) {
				try {
					docs.put(f.getName().replaceFirst("\\.xml$", ""), parse(f));
				} catch (Exception e) {
					throw new IllegalStateException("cannot read " + f, e);
				}
			}
		}
	}
}
