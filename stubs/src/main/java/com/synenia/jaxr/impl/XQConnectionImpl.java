/* Part of the stand-in registry server (stubs/): XQuery connection over a store's documents, evaluated by Saxon-HE. */
package com.synenia.jaxr.impl;

import com.softwareag.xqj.extension.TXQConnection;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.xquery.XQConnection;
import javax.xml.xquery.XQException;
import javax.xml.xquery.XQExpression;
import javax.xml.xquery.XQItem;
import javax.xml.xquery.XQItemType;
import javax.xml.xquery.XQMetaData;
import javax.xml.xquery.XQPreparedExpression;
import javax.xml.xquery.XQResultSequence;
import javax.xml.xquery.XQSequence;
import javax.xml.xquery.XQSequenceType;
import javax.xml.xquery.XQStaticContext;

import net.sf.saxon.Configuration;
import net.sf.saxon.dom.DocumentWrapper;
import net.sf.saxon.dom.NodeOverNodeInfo;
import net.sf.saxon.lib.Resource;
import net.sf.saxon.resource.ExplicitCollection;
import net.sf.saxon.resource.XmlResource;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.Serializer;
import net.sf.saxon.s9api.XQueryCompiler;
import net.sf.saxon.s9api.XdmArray;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmNodeKind;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;

/**
 * collection("name") gives the store's documents of that collection (wrapped DOM, so update targets are the
 * stored nodes). Updates use the form "update for/let ... where ... do delete P | do insert C into P |
 * do replace P with C": the FLWOR part is run by Saxon to find the targets, the change is made on the DOM.
 */
public class XQConnectionImpl implements TXQConnection {
	/**
	 * Update syntax is not parsed as a grammar here: this expression splits the text into a
	 * prolog, a for/let part and a delete, insert or replace action. Update text of any other
	 * shape does not match and is evaluated by Saxon as plain XQuery.
	 */
	private static final Pattern UPDATE = Pattern.compile("(?s)(.*?)\\bupdate\\s+((?:for|let)\\b.*?)\\bdo\\s+(delete|insert|replace)\\s+(.*)");
	private static final Pattern INTO = Pattern.compile("(?s)(.*)\\sinto\\s(.*)");
	private static final Pattern WITH = Pattern.compile("(?s)(.*?)\\swith\\s(.*)");

	private final Store store;
	private final boolean readOnly;
	private final Processor proc = new Processor(false);

	public XQConnectionImpl(Store store, boolean readOnly) {
		this.store = store;
		this.readOnly = readOnly;
		Configuration config = proc.getUnderlyingConfiguration();
		config.setCollectionFinder((context, uri) -> {
			String name = uri.substring(uri.lastIndexOf('/') + 1);
			List<Resource> docs = new ArrayList<Resource>();
			for (Document d : store.documents(name).values()) {
				docs.add(new XmlResource(new DocumentWrapper(d, "file:///" + name + "/" + docs.size(), config).getRootNode()));
			}
			return new ExplicitCollection(config, uri, docs);
		});
	}

	/** The schema documents of a new store: the SyneNia collection and its doctypes (one schema per namespace). */
	public static void defineBaseSchemas(Store store) {
		String ns = " xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" xmlns:tsd=\"" + Store.TSD_NS + "\"";
		StringBuilder types = new StringBuilder();
		for (String t : BaseContent.TYPES) {
			types.append("<tsd:doctype name=\"").append(t).append("\"/>");
		}
		define(store, "<tsd:collection" + ns + " name=\"" + Store.CURRENT + "\"><tsd:description>registry objects</tsd:description></tsd:collection>");
		define(store, schema(ns, "SyneNiaBaseTypes", "http://namespaces.SyneNia.com/Schema", ""));
		define(store, schema(ns, "SyneNiaObjects", Store.JAXR_NS, types));
	}

	private static String schema(String ns, String name, String target, CharSequence doctypes) {
		return "<xs:schema" + ns + " targetNamespace=\"" + target + "\"><xs:annotation><xs:appinfo><tsd:schemaInfo name=\"" + name
				+ "\"><tsd:collection name=\"" + Store.CURRENT + "\"/>" + doctypes + "</tsd:schemaInfo></xs:appinfo></xs:annotation></xs:schema>";
	}

	/** Stores a schema document in ino:collection, named by its collection and schema name (replacing one of that name). */
	private static void define(Store store, String schema) {
		Document d = parse(schema);
		String[] k = key(d);
		store.documents(Store.SCHEMAS).put(k[1].isEmpty() ? k[0] : k[0] + "." + k[1], d);
	}

	/** {tsd:collection/@name, tsd:schemaInfo/@name} of a schema document ("" if absent). */
	private static String[] key(Document d) {
		Node c = d.getElementsByTagNameNS(Store.TSD_NS, "collection").item(0);
		Node s = d.getElementsByTagNameNS(Store.TSD_NS, "schemaInfo").item(0);
		return new String[] { c == null ? "" : ((Element) c).getAttribute("name"), s == null ? "" : ((Element) s).getAttribute("name") };
	}

	private static Document parse(String xml) {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			return f.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			throw new IllegalArgumentException("not XML: " + e.getMessage(), e);
		}
	}

	private List<XdmItem> evaluate(String query) throws XQException {
		try {
			XQueryCompiler c = proc.newXQueryCompiler();
			c.setBaseURI(URI.create("file:///"));
			List<XdmItem> items = new ArrayList<XdmItem>();
			for (XdmItem i : c.compile(query).load().evaluate()) {
				items.add(i);
			}
			return items;
		} catch (Exception e) {
			throw error(e);
		}
	}

	private static XQException unsupported() {
		return new XQException("not supported by the stand-in");
	}

	private static XQException error(Exception e) {
		XQException x = new XQException(e.getMessage());
		x.initCause(e);
		return x;
	}

	/** An element or document node serialized as XML, any other item as its string value. */
	private String text(XdmItem item) throws XQException {
		if (!(item instanceof XdmNode) || ((XdmNode) item).getNodeKind() != XdmNodeKind.ELEMENT && ((XdmNode) item).getNodeKind() != XdmNodeKind.DOCUMENT) {
			return item.getStringValue();
		}
		try {
			Serializer s = proc.newSerializer();
			s.setOutputProperty(Serializer.Property.OMIT_XML_DECLARATION, "yes");
			return s.serializeNodeToString((XdmNode) item);
		} catch (Exception e) {
			throw error(e);
		}
	}

	private static Node stored(XdmItem item) throws XQException {
		Object n = item instanceof XdmNode ? ((XdmNode) item).getExternalNode() : null;
		if (!(n instanceof Node)) {
			throw new XQException("update target is not a stored node: " + item);
		}
		return (Node) n;
	}

	private XQResultSequence query(String query) throws XQException {
		Matcher m = UPDATE.matcher(query);
		if (!m.matches()) {
			return new ResultImpl(evaluate(query));
		}
		if (readOnly) {
			throw new XQException("read-only connection refuses updates");
		}
		String flwor = m.group(1) + m.group(2) + " return ";
		List<XdmItem> changed = new ArrayList<XdmItem>();
		if (m.group(3).equals("delete")) {
			for (XdmItem t : evaluate(flwor + m.group(4))) {
				changed.add(new XdmAtomicValue(text(t)));
				delete(stored(t));
			}
			return new ResultImpl(changed);
		}
		boolean insert = m.group(3).equals("insert");
		Matcher a = (insert ? INTO : WITH).matcher(m.group(4));
		if (!a.matches()) {
			throw new XQException("bad update: " + m.group(4));
		}
		String path = insert ? a.group(2) : a.group(1);
		String constructor = insert ? a.group(1) : a.group(2);
		for (XdmItem pair : evaluate(flwor + "[" + path + ", " + constructor + "]")) {
			XdmArray p = (XdmArray) pair;
			for (XdmItem t : p.get(0)) {
				changed.add(new XdmAtomicValue(text(t)));
				Node target = stored(t);
				Node parent = target instanceof Attr ? ((Attr) target).getOwnerElement() : target.getParentNode();
				Node before = target.getNextSibling();
				if (!insert) {
					delete(target);
				}
				for (XdmItem c : p.get(1)) {
					add(insert ? target : parent, c, insert ? null : before);
				}
			}
		}
		return new ResultImpl(changed);
	}

	private void delete(Node n) {
		if (n instanceof Attr) {
			((Attr) n).getOwnerElement().removeAttributeNode((Attr) n);
		} else if (n.getParentNode() instanceof Document) {
			for (String c : new String[] { Store.CURRENT, Store.REVISIONS, Store.SCHEMAS }) {
				store.documents(c).values().remove(n.getParentNode());
			}
		} else {
			n.getParentNode().removeChild(n);
		}
	}

	/** Adds a constructed item to parent: an attribute is set, anything else inserted before 'before' (null: at the end). */
	private void add(Node parent, XdmItem item, Node before) throws XQException {
		Document doc = parent instanceof Document ? (Document) parent : parent.getOwnerDocument();
		XdmNodeKind kind = item instanceof XdmNode ? ((XdmNode) item).getNodeKind() : null;
		if (kind == XdmNodeKind.ATTRIBUTE) {
			String ns = ((XdmNode) item).getNodeName().getNamespace();
			if (ns.isEmpty()) {
				((Element) parent).setAttribute(((XdmNode) item).getNodeName().getLocalName(), item.getStringValue());
			} else {
				((Element) parent).setAttributeNS(ns, ((XdmNode) item).getNodeName().toString(), item.getStringValue());
			}
			return;
		}
		Node n = kind == XdmNodeKind.ELEMENT ? doc.importNode(parse(text(item)).getDocumentElement(), true) : doc.createTextNode(item.getStringValue());
		parent.insertBefore(n, before);
	}

	/** _define=<schema>&_mode=validate, _undefine=<collection> (its schemas and documents), _undefine=<collection>/<schema>. */
	private void command(String cmd) throws XQException {
		if (readOnly) {
			throw new XQException("read-only connection refuses commands");
		}
		if (cmd.startsWith("_define=")) {
			int end = cmd.lastIndexOf("&_mode=");
			try {
				define(store, cmd.substring("_define=".length(), end < 0 ? cmd.length() : end));
			} catch (IllegalArgumentException e) {
				throw error(e);
			}
		} else if (cmd.startsWith("_undefine=")) {
			String[] name = cmd.substring("_undefine=".length()).split("/", 2);
			for (Iterator<Document> i = store.documents(Store.SCHEMAS).values().iterator(); i.hasNext();) {
				String[] k = key(i.next());
				if (k[0].equals(name[0]) && (name.length == 1 || k[1].equals(name[1]))) {
					i.remove();
				}
			}
			if (name.length == 1) {
				store.documents(name[0]).clear();
			}
		} else {
			throw new XQException("unknown command: " + cmd);
		}
	}

	public XQExpression createExpression() throws XQException {
		return new ExpressionImpl();
	}

	/**
	 * close throws XQException here instead of releasing the connection as XQJ's close does, and
	 * isClosed throws UnsupportedOperationException rather than answering.
	 */
	public void close() throws XQException { throw unsupported(); }
	public void setAutoCommit(boolean a0) throws XQException { throw unsupported(); }
	public boolean getAutoCommit() throws XQException { throw unsupported(); }
	/**
	 * commit and rollback always throw here, while XQJ's versions end the current transaction.
	 * Updates already sit in the store's memory; they reach disk only through Store.commit, and
	 * Store.rollback drops them.
	 */
	public void commit() throws XQException { throw unsupported(); }
	/**
	 * Static contexts, prepared expressions and the item, sequence and type factories are not
	 * offered by this stub: each of these throws XQException.
	 */
	public XQExpression createExpression(XQStaticContext a0) throws XQException { throw unsupported(); }
	public XQMetaData getMetaData() throws XQException { throw unsupported(); }
	public boolean isClosed() { throw new UnsupportedOperationException(); }
	public XQPreparedExpression prepareExpression(String a0) throws XQException { throw unsupported(); }
	public XQPreparedExpression prepareExpression(String a0, XQStaticContext a1) throws XQException { throw unsupported(); }
	public XQPreparedExpression prepareExpression(Reader a0) throws XQException { throw unsupported(); }
	public XQPreparedExpression prepareExpression(Reader a0, XQStaticContext a1) throws XQException { throw unsupported(); }
	public XQPreparedExpression prepareExpression(InputStream a0) throws XQException { throw unsupported(); }
	public XQPreparedExpression prepareExpression(InputStream a0, XQStaticContext a1) throws XQException { throw unsupported(); }
	public void rollback() throws XQException { throw unsupported(); }
	public XQStaticContext getStaticContext() throws XQException { throw unsupported(); }
	public void setStaticContext(XQStaticContext a0) throws XQException { throw unsupported(); }
	public XQItem createItemFromAtomicValue(String a0, XQItemType a1) throws XQException { throw unsupported(); }
	public XQItem createItemFromString(String a0, XQItemType a1) throws XQException { throw unsupported(); }
	public XQItem createItemFromDocument(String a0, String a1, XQItemType a2) throws XQException { throw unsupported(); }
	public XQItem createItemFromDocument(Reader a0, String a1, XQItemType a2) throws XQException { throw unsupported(); }
	public XQItem createItemFromDocument(InputStream a0, String a1, XQItemType a2) throws XQException { throw unsupported(); }
	public XQItem createItemFromDocument(XMLStreamReader a0, XQItemType a1) throws XQException { throw unsupported(); }
	public XQItem createItemFromDocument(Source a0, XQItemType a1) throws XQException { throw unsupported(); }
	public XQItem createItemFromObject(Object a0, XQItemType a1) throws XQException { throw unsupported(); }
	public XQItem createItemFromBoolean(boolean a0, XQItemType a1) throws XQException { throw unsupported(); }
	public XQItem createItemFromByte(byte a0, XQItemType a1) throws XQException { throw unsupported(); }
	public XQItem createItemFromDouble(double a0, XQItemType a1) throws XQException { throw unsupported(); }
	public XQItem createItemFromFloat(float a0, XQItemType a1) throws XQException { throw unsupported(); }
	public XQItem createItemFromInt(int a0, XQItemType a1) throws XQException { throw unsupported(); }
	public XQItem createItemFromLong(long a0, XQItemType a1) throws XQException { throw unsupported(); }
	public XQItem createItemFromNode(Node a0, XQItemType a1) throws XQException { throw unsupported(); }
	public XQItem createItemFromShort(short a0, XQItemType a1) throws XQException { throw unsupported(); }
	public XQItem createItem(XQItem a0) throws XQException { throw unsupported(); }
	public XQSequence createSequence(XQSequence a0) throws XQException { throw unsupported(); }
	public XQSequence createSequence(Iterator a0) throws XQException { throw unsupported(); }
	public XQItemType createAtomicType(int a0) throws XQException { throw unsupported(); }
	public XQItemType createAtomicType(int a0, QName a1, URI a2) throws XQException { throw unsupported(); }
	public XQItemType createAttributeType(QName a0, int a1) throws XQException { throw unsupported(); }
	public XQItemType createAttributeType(QName a0, int a1, QName a2, URI a3) throws XQException { throw unsupported(); }
	public XQItemType createSchemaAttributeType(QName a0, int a1, URI a2) throws XQException { throw unsupported(); }
	public XQItemType createCommentType() throws XQException { throw unsupported(); }
	public XQItemType createDocumentElementType(XQItemType a0) throws XQException { throw unsupported(); }
	public XQItemType createDocumentSchemaElementType(XQItemType a0) throws XQException { throw unsupported(); }
	public XQItemType createDocumentType() throws XQException { throw unsupported(); }
	public XQItemType createElementType(QName a0, int a1) throws XQException { throw unsupported(); }
	public XQItemType createElementType(QName a0, int a1, QName a2, URI a3, boolean a4) throws XQException { throw unsupported(); }
	public XQItemType createSchemaElementType(QName a0, int a1, URI a2) throws XQException { throw unsupported(); }
	public XQItemType createItemType() throws XQException { throw unsupported(); }
	public XQItemType createNodeType() throws XQException { throw unsupported(); }
	public XQItemType createProcessingInstructionType(String a0) throws XQException { throw unsupported(); }
	public XQSequenceType createSequenceType(XQItemType a0, int a1) throws XQException { throw unsupported(); }
	public XQItemType createTextType() throws XQException { throw unsupported(); }

	private final class ExpressionImpl implements XQExpression {
		public XQResultSequence executeQuery(String query) throws XQException {
			return query(query);
		}

		public void executeCommand(String cmd) throws XQException {
			command(cmd);
		}

		/**
		 * close does nothing in this stub, so the expression stays usable afterwards, whereas a
		 * closed XQJ expression refuses further calls.
		 */
		public void close() throws XQException {
		}

		/**
		 * Cancelling and reading queries or commands from streams throw here, and no external
		 * variable can be bound because every bind method throws, so values must be written into
		 * the query text.
		 */
		public void cancel() throws XQException { throw unsupported(); }
		public boolean isClosed() { throw new UnsupportedOperationException(); }
		public void executeCommand(Reader a0) throws XQException { throw unsupported(); }
		public XQResultSequence executeQuery(Reader a0) throws XQException { throw unsupported(); }
		public XQResultSequence executeQuery(InputStream a0) throws XQException { throw unsupported(); }
		public XQStaticContext getStaticContext() throws XQException { throw unsupported(); }
		public TimeZone getImplicitTimeZone() throws XQException { throw unsupported(); }
		public void bindAtomicValue(QName a0, String a1, XQItemType a2) throws XQException { throw unsupported(); }
		public void bindString(QName a0, String a1, XQItemType a2) throws XQException { throw unsupported(); }
		public void bindDocument(QName a0, String a1, String a2, XQItemType a3) throws XQException { throw unsupported(); }
		public void bindDocument(QName a0, Reader a1, String a2, XQItemType a3) throws XQException { throw unsupported(); }
		public void bindDocument(QName a0, InputStream a1, String a2, XQItemType a3) throws XQException { throw unsupported(); }
		public void bindDocument(QName a0, XMLStreamReader a1, XQItemType a2) throws XQException { throw unsupported(); }
		public void bindDocument(QName a0, Source a1, XQItemType a2) throws XQException { throw unsupported(); }
		public void setImplicitTimeZone(TimeZone a0) throws XQException { throw unsupported(); }
		public void bindItem(QName a0, XQItem a1) throws XQException { throw unsupported(); }
		public void bindSequence(QName a0, XQSequence a1) throws XQException { throw unsupported(); }
		public void bindObject(QName a0, Object a1, XQItemType a2) throws XQException { throw unsupported(); }
		public void bindBoolean(QName a0, boolean a1, XQItemType a2) throws XQException { throw unsupported(); }
		public void bindByte(QName a0, byte a1, XQItemType a2) throws XQException { throw unsupported(); }
		public void bindDouble(QName a0, double a1, XQItemType a2) throws XQException { throw unsupported(); }
		public void bindFloat(QName a0, float a1, XQItemType a2) throws XQException { throw unsupported(); }
		public void bindInt(QName a0, int a1, XQItemType a2) throws XQException { throw unsupported(); }
		public void bindLong(QName a0, long a1, XQItemType a2) throws XQException { throw unsupported(); }
		public void bindNode(QName a0, Node a1, XQItemType a2) throws XQException { throw unsupported(); }
		public void bindShort(QName a0, short a1, XQItemType a2) throws XQException { throw unsupported(); }
	}

	private final class ResultImpl implements XQResultSequence {
		private final List<XdmItem> items;
		private int pos = -1;

		ResultImpl(List<XdmItem> items) {
			this.items = items;
		}

		/**
		 * The cursor starts before the first item and next keeps counting past the end. A getter
		 * called before next, or after next returned false, throws IndexOutOfBoundsException
		 * rather than XQJ's XQException.
		 */
		public boolean next() throws XQException {
			return ++pos < items.size();
		}

		/**
		 * For an element or document node this returns the serialized XML, and for other nodes
		 * their string value, instead of throwing as XQJ's getAtomicValue does for an item that is
		 * not atomic.
		 */
		public String getAtomicValue() throws XQException {
			return text(items.get(pos));
		}

		/** The stored DOM node of a node item (a read-only DOM view for a constructed one). */
		public Node getNode() throws XQException {
			XdmItem item = items.get(pos);
			if (!(item instanceof XdmNode)) {
				throw new XQException("not a node: " + item);
			}
			Object n = ((XdmNode) item).getExternalNode();
			return n instanceof Node ? (Node) n : NodeOverNodeInfo.wrap(((XdmNode) item).getUnderlyingNode());
		}

		/**
		 * Only forward reading with next, getAtomicValue and getNode works in this stub. close,
		 * scrolling, counting, typed getters and writers all throw XQException, and isClosed
		 * throws UnsupportedOperationException.
		 */
		public void close() throws XQException { throw unsupported(); }
		public XQConnection getConnection() throws XQException { throw unsupported(); }
		public boolean absolute(int a0) throws XQException { throw unsupported(); }
		public void afterLast() throws XQException { throw unsupported(); }
		public void beforeFirst() throws XQException { throw unsupported(); }
		public boolean isClosed() { throw new UnsupportedOperationException(); }
		public int count() throws XQException { throw unsupported(); }
		public int getPosition() throws XQException { throw unsupported(); }
		public boolean isOnItem() throws XQException { throw unsupported(); }
		public boolean isScrollable() throws XQException { throw unsupported(); }
		public boolean first() throws XQException { throw unsupported(); }
		public XQItem getItem() throws XQException { throw unsupported(); }
		public XMLStreamReader getSequenceAsStream() throws XQException { throw unsupported(); }
		public String getSequenceAsString(Properties a0) throws XQException { throw unsupported(); }
		public boolean isAfterLast() throws XQException { throw unsupported(); }
		public boolean isBeforeFirst() throws XQException { throw unsupported(); }
		public boolean isFirst() throws XQException { throw unsupported(); }
		public boolean isLast() throws XQException { throw unsupported(); }
		public boolean last() throws XQException { throw unsupported(); }
		public boolean previous() throws XQException { throw unsupported(); }
		public boolean relative(int a0) throws XQException { throw unsupported(); }
		public void writeSequence(OutputStream a0, Properties a1) throws XQException { throw unsupported(); }
		public void writeSequence(Writer a0, Properties a1) throws XQException { throw unsupported(); }
		public void writeSequenceToSAX(ContentHandler a0) throws XQException { throw unsupported(); }
		public void writeSequenceToResult(Result a0) throws XQException { throw unsupported(); }
		public boolean getBoolean() throws XQException { throw unsupported(); }
		public byte getByte() throws XQException { throw unsupported(); }
		public double getDouble() throws XQException { throw unsupported(); }
		public float getFloat() throws XQException { throw unsupported(); }
		public int getInt() throws XQException { throw unsupported(); }
		public XQItemType getItemType() throws XQException { throw unsupported(); }
		public long getLong() throws XQException { throw unsupported(); }
		public URI getNodeUri() throws XQException { throw unsupported(); }
		public Object getObject() throws XQException { throw unsupported(); }
		public XMLStreamReader getItemAsStream() throws XQException { throw unsupported(); }
		public String getItemAsString(Properties a0) throws XQException { throw unsupported(); }
		public short getShort() throws XQException { throw unsupported(); }
		public boolean instanceOf(XQItemType a0) throws XQException { throw unsupported(); }
		public void writeItem(OutputStream a0, Properties a1) throws XQException { throw unsupported(); }
		public void writeItem(Writer a0, Properties a1) throws XQException { throw unsupported(); }
		public void writeItemToSAX(ContentHandler a0) throws XQException { throw unsupported(); }
		public void writeItemToResult(Result a0) throws XQException { throw unsupported(); }
	}
}
