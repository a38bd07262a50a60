package com.synenia.registry.revision;

import com.synenia.jaxr.SyneNiaRevisionManager;

import javax.xml.namespace.QName;
import javax.xml.registry.JAXRException;
import javax.xml.registry.infomodel.RegistryObject;

public class RevisionDoctypeQuery {

	/**
	 * The same prefix is used in doctypeName and in the namespace declaration, so both always
	 * agree.
	 */
	private static final String NS_DECL = "dtns";

	private static final String ALL_DOCTYPES = "*";

	private QName objectType;

	private String doctypeName;

	private String namespaceDeclaration;

	/**
	 * Constructor for a specific class type
	 * 
	 * @param revManager The revision manager
	 * @param classType
	 * @throws JAXRException
	 */
	public RevisionDoctypeQuery(SyneNiaRevisionManager revManager,
			String classType) throws JAXRException {
		objectType = revManager.getDoctypeName(classType);
		// init needs objectType, so it must run after objectType is set.
		init();
	}

	/**
	 * Constructor for a specific object
	 * 
	 * @param revManager The revision manager
	 * @param regObj The registry object
	 * @throws JAXRException
	 */
	public RevisionDoctypeQuery(SyneNiaRevisionManager revManager,
			RegistryObject regObj) throws JAXRException {
		objectType = revManager.getObjectTypeQName(regObj);
		init();
	}

	/**
	 * Constructor for all class types By default doctypeName = "*"
	 * 
	 * @throws JAXRException
	 */
	public RevisionDoctypeQuery() throws JAXRException {
		// getObjectType and toString return an empty string here, and no namespace is declared.
		objectType = new QName("", "");
		doctypeName = ALL_DOCTYPES;
		namespaceDeclaration = "";
	}

	private void init() {
		// For the QName {urn:x}Service this gives "dtns:Service" and the declaration: declare
		// namespace dtns = "urn:x";
		doctypeName = NS_DECL + ":" + objectType.getLocalPart();
		namespaceDeclaration = "declare namespace " + NS_DECL + " = \""
				+ objectType.getNamespaceURI() + "\";";
	}

	/**
	 * @return The object type
	 */
	public String getObjectType() {
		return objectType.toString();
	}

	/**
	 * @return The document type name. Format of the doctype name is
	 *         dtns:localName; the prefix dtns is declared with the namespace
	 *         URI in getNamespaceDeclaration()
	 */
	public String getDoctypeName() {
		return doctypeName;
	}

	/**
	 * @return The namespace declaration
	 */
	public String getNamespaceDeclaration() {
		return namespaceDeclaration;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return objectType.toString();
	}
}
