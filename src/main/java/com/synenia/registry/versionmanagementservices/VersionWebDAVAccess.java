package com.synenia.registry.versionmanagementservices;

import com.synenia.jaxr.SyneNiaConnection;
import com.synenia.jaxr.JAXRAccessor;
import com.synenia.jaxr.common.BinaryWebDAVAccess;
import com.synenia.jaxr.common.ParentWebDAVExtlinkPath;
import com.synenia.jaxr.common.PathnameUtils;
import com.synenia.jaxr.common.WebDAVExtlinkPath;
import com.synenia.jaxr.message.MessageUtil;
import com.synenia.jaxr.webservice.WebServiceRegistrator;
import com.synenia.jaxr.webservice.WebServiceWebDAVXquery;
import com.synenia.util.RepositoryConnector;
import com.synenia.util.RepositoryConnectorFactory;
import com.softwareag.cst.util.security.Credentials;

import java.util.ArrayList;
import java.util.Collection;

import javax.wvcm.WvcmException;
import javax.xml.registry.JAXRException;
import javax.xml.registry.infomodel.ExternalLink;
import javax.xml.registry.infomodel.RegistryObject;

import org.apache.log4j.Logger;

public class VersionWebDAVAccess extends BinaryWebDAVAccess {

	private static final Logger logger = Logger.getLogger(VersionWebDAVAccess.class);

	private static final boolean logDebug = logger.isDebugEnabled();

	// collected keys of old objects
	private Collection<String> oldKeys = new ArrayList<String>();

	/**
	 * While this is null, getWEP builds a plain WebDAVExtlinkPath with no parent key.
	 */
	private RegistryObject objectForKey = null;
	
	public VersionWebDAVAccess(JAXRAccessor jaxr) {
		super(jaxr);
	}

	public void addOldKey(RegistryObject regObj) throws JAXRException {
		// Stores the key id string rather than the Key, so regObj must have a key.
		oldKeys.add(regObj.getKey().getId());
	}

	/**
	 * sets the object whose key is used in the WebDAV paths of the copied
	 * content.
	 */
	public void setObjectForKey(RegistryObject objectForKey) {
		this.objectForKey = objectForKey;
	}
    
	String copyWithKey(ExternalLink elink) throws JAXRException,
			VersionException {

		String webdavURI = elink.getExternalURI();
		WebDAVExtlinkPath wep = getWEP(elink);
		String relativePath = wep.getPathWithID();

		// A null path means nothing is copied, and the caller gets null.
		if (relativePath == null) {
			return null;
		}

		return copyContent(webdavURI, relativePath);
	}
	
	public String copyWithReplacedKey(String sourceURI, ExternalLink newElink) throws JAXRException,
	VersionException {

		// IDs are stripped before getPathWithID so only the current key is added. For an SDL link
		// this removes the last "/uddi" segment. The content is copied from sourceURI, not from
		// newElink's URI.
		WebDAVExtlinkPath wep = getWEP(newElink);
		wep.removeAllIDs();
		
		String relativePath = wep.getPathWithID();
		if (relativePath == null) {
			return null;
		}
		return copyContent(sourceURI, relativePath);
	}

	String copyWithoutKey(ExternalLink elink) throws JAXRException,
			VersionException {

		String webdavURI = elink.getExternalURI();
		WebDAVExtlinkPath wep = getWEP(elink);
		String relativePath = wep.getPathWithoutID();

		if (relativePath == null) {
			return null;
		}

		return copyContent(webdavURI, relativePath);
	}

	/**
	 * removes the webdav content and then its folder, if that is empty
	 */
	public String remove(String webdavURI) throws Exception {
		String relativePath = super.remove(webdavURI);

		if (logDebug) {
			logger.debug("remove: " + webdavURI);
		}

		// A path with no slash, or with its only slash at index 0, leaves every folder in place.
		int lastSlash = relativePath.lastIndexOf('/');
		if (lastSlash > 0) {
			String folderName = relativePath.substring(0, lastSlash);
			getWebDAVLocator().removeFolderIfEmpty(folderName,
					new WebServiceWebDAVXquery(getJAXR()));
		}
		return relativePath;
	}

	protected String copyContent(String webdavURI, String relativePath)
			throws VersionException {

		if (logDebug) {
			logger.debug("copy: relativePath for elink: " + relativePath);
		}
		// This full target path is what the caller receives on success.
		String targetPath = getWebdavBase() + relativePath;

		MessageUtil mu = new MessageUtil(getJAXR());
		Credentials credentials = new Credentials(getJAXR().getUser(),
				getJAXR().getPassword());

		RepositoryConnector repCon = null;
		// The first copy assumes the target folder exists. On failure the folders are created and
		// the copy is retried once. If the connector could not be created, repCon stays null, no
		// retry happens and the failure is reported as INMVSE0013.
		try {
			repCon = RepositoryConnectorFactory.newRepositoryConnector(
					(SyneNiaConnection) getJAXR().getConnection(),
					credentials);
			repCon.copyResource(webdavURI, targetPath, false);
		}
		catch (Exception e) {
			try {
				logger.info("Exception from copyContent(1): ", e);
				if (repCon != null) {   
					String[] folderElements = getFolderElements(relativePath);
					// Folder creation errors are ignored because folders may already exist. The
					// retried copy decides success.
					createFolder(folderElements, false, repCon);
					repCon.copyResource(webdavURI, targetPath, false);
				}
				else {
					throw e;
				}
			} catch (Exception e1) {
				logger.info("Exception from copyContent(2): ", e1);
				 // A failure of the retry, or of creating the connector, reaches the caller as
				 // VersionException INMVSE0013.
				 String errMsg = mu.getLocalizedMsg("INMVSE0013");
				 throw new VersionException(errMsg, e1);
			}
		}
		return targetPath;
	}

	/**
	 * extracts the all folder elements of a relative file name string
	 * 
	 * @param relativeFileName
	 *            (e.g. axb/0c7ec8/MyOperation)
	 * @return String[] with the folder elements, e.g {axb,0c7ec8} (without the
	 *         fileName)
	 */
	private String[] getFolderElements(String relativeFileName) {
		if (logDebug) {
			logger.debug("getFolderElements: fileName [" + relativeFileName
					+ "]");
		}

		// For "/axb/0c7ec8/MyOperation" this gives {"axb", "0c7ec8"}. A name with no slash makes
		// substring throw, and in copyContent that becomes the VersionException.
		relativeFileName = PathnameUtils.cutPrefixSlash(relativeFileName);
		int cutFilename = relativeFileName.lastIndexOf('/');
		String onlyPath = relativeFileName.substring(0, cutFilename);

		String[] folderElements = onlyPath.split("/");

		if (logDebug) {
			logger.debug("getFolderElements: number of elements: "
					+ folderElements.length);
		}

		return folderElements;
	}

	/**
	 * creates the web dav folder.
	 * 
	 * @param folderElements
	 *            contains the path
	 * @param throwWvcmException
	 *            if true a WvcmException from creating a folder is rethrown.
	 */
	private void createFolder(String[] folderElements,
			boolean throwWvcmException, RepositoryConnector repCon)
			throws Exception {

		if (logDebug) {
			logger.debug("createFolder()");
		}

		StringBuffer webDAVFolder = new StringBuffer(50);

		// Prefixes grow cumulatively, "axb" then "axb/0c7ec8", so each parent is created before
		// its child.
		for (int i = 0; i < folderElements.length; i++) {
			if (i > 0) {
				webDAVFolder.append('/');
			}
			webDAVFolder.append(folderElements[i]);

			if (logDebug) {
				logger.debug("createFolder: try folder: " + webDAVFolder);
			}

			try {
				repCon.createFolder(webDAVFolder.toString(), true);
			} catch (WvcmException e) {
				if (logDebug) {
					logger.debug("creating folder " + getWebdavBase()
							+ webDAVFolder + " failed " + e);
				}
				if (throwWvcmException) {
					throw e;
				}
			}
		}
		if (logDebug) {
			logger.debug("createFolder: result dir: " + getWebdavBase()
					+ webDAVFolder);
		}
	}

	private WebDAVExtlinkPath getWEP(ExternalLink elink) throws VersionException,
			JAXRException {

		try {
			// With no key object the path carries no parent key. Supporting Documents Library
			// links get the SDL path, and all other links get the parent path. Any construction
			// failure becomes VersionException INMVSE0011 with the link's URI.
			return (objectForKey == null ? new WebDAVExtlinkPath(elink)
					: (isSDLElink(elink) ? new VersionSDLWebDAVExtlinkPath(
							elink, objectForKey) : new ParentWebDAVExtlinkPath(
							elink, objectForKey)));

		} catch (Exception e) {
			MessageUtil mu = new MessageUtil(getJAXR());
			String errMsg = mu.getLocalizedMsg("INMVSE0011", elink
					.getExternalURI());
			throw new VersionException(errMsg, e);
		}
	}

	/**
	 * checks if the extlink path is a WebDAV url.
	 */
	static boolean isWebDAVElink(ExternalLink elink) throws JAXRException {
		final String uri = elink.getExternalURI();
		// The check is greater than zero, so a match at position 0 does not count; text must
		// precede the marker.
		return (uri.indexOf("/ino:dav/ino:dav") > 0);
	}

	static boolean isSDLElink(ExternalLink elink) throws JAXRException {
		final String uri = elink.getExternalURI();
		// The same position rule applies to the Supporting Documents Library folder.
		return (uri.indexOf("/ino:dav/ino:dav/projects/SupportingDocumentsLibrary/") > 0);
	}

	static boolean isWebDAVWsdlElink(ExternalLink elink) throws JAXRException {
		return WebServiceRegistrator.isWsdlExternalLink(elink);
	}

}
