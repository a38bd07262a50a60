/*
 * Records pairs of original and copied WebDAV URIs, then rewrites the location references inside
 * each copied document whose entry is flagged as having references. Callers add every entry first
 * and then call update; update walks the list and runs one LocationUpdate per flagged entry. The
 * inherited updateLocations drives the hooks below, which read the copied document over its URL
 * and map each referenced name to a new path by searching the whole shared entry list. Any failure
 * is rethrown as a VersionException with a localized message.
 */
package com.synenia.registry.versionmanagementservices;

import com.synenia.jaxr.JAXRAccessor;
import com.synenia.jaxr.common.URLWebDAVAccess;
import com.synenia.jaxr.common.WebDAVExtlinkPath;
import com.synenia.jaxr.common.WebDAVFolderBasics;
import com.synenia.jaxr.message.MessageUtil;
import com.synenia.jaxr.webservice.IWebServiceWebDAVLocator;
import com.synenia.jaxr.webservice.WebServiceWebDAVLocationUpdate;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class VersionWebDAVUpdate {
	private static final Logger logger = Logger
			.getLogger(VersionWebDAVUpdate.class);

	/**
	 * Read once when the class loads, so a later change of the logger level does not switch this
	 * class's debug output on or off.
	 */
	private static final boolean logDebug = logger.isDebugEnabled();

	private static final String PATH_DELIM = "/";

	/**
	 * replaceFirst also treats this as a regular expression in which the dots match any character;
	 * it is only applied after startsWith has confirmed a literal "../" prefix, so the match at
	 * index 0 is the one removed.
	 */
	private static final String BACK_DIR = "../";

	private JAXRAccessor jaxr;

	private IWebServiceWebDAVLocator webdavLocator;

    /**
     * Shared with every LocationUpdate, which searches it for entries both with and without
     * references, so all entries must be added before update runs.
     */
    private List<WebDAVUpdateEntry> webdavUpdateEntries;
    
	public VersionWebDAVUpdate(VersionWebDAVAccess webdavAccess) {
		jaxr = webdavAccess.getJAXR();
		webdavLocator = webdavAccess.getWebDAVLocator();
		webdavUpdateEntries = new ArrayList<WebDAVUpdateEntry>();
	}

	public void add(String originalWebdavUri, String copiedWebdavUri,
			String copiedElinkKey, boolean hasReference) {
		webdavUpdateEntries.add(new WebDAVUpdateEntry(originalWebdavUri,
				copiedWebdavUri, copiedElinkKey, hasReference));
	}

	public void update() throws VersionException {
		if (logDebug) {
			logger.debug("update: number of entries: "
					+ webdavUpdateEntries.size());
		}
		for (WebDAVUpdateEntry updateEntry : webdavUpdateEntries) {
			if (logDebug) {
				logger.debug("update: next: " + updateEntry);
			}
			if (updateEntry.isHasReference()) {
				LocationUpdate locationUpdate = new LocationUpdate(updateEntry);
				locationUpdate.update();
			}
		}
	}

	/**
	 * Returns the live field, not a copy.
	 */
	public List<WebDAVUpdateEntry> getWebdavUpdateEntries() {
		return webdavUpdateEntries;
	}

	class LocationUpdate extends WebServiceWebDAVLocationUpdate {

		private WebDAVUpdateEntry updateEntry;

		public LocationUpdate(WebDAVUpdateEntry updateEntry) {
			super(webdavLocator);
			this.updateEntry = updateEntry;
		}

		public WebDAVUpdateEntry getUpdateEntry() {
			return updateEntry;
		}

		public void update() throws VersionException {
			try {
				updateLocations();
			} catch (Exception e) {
				MessageUtil mu = new MessageUtil(jaxr);
				String errMsg = mu.getLocalizedMsg("INMVSE0012");
				throw new VersionException(errMsg, e);
			}
		}

		/**
		 * The copied URI is the document that is read and rewritten, not the original.
		 */
		protected String getAbsoluteWebdavPath() {
			return updateEntry.getCopiedWebdavUri();
		}

		protected InputStream getInputStream() throws IOException {
			URL webdavURL = new URL(getAbsoluteWebdavPath());
			if (logDebug) {
				logger.debug("getInputStream: " + webdavURL.toString());
			}
			URLWebDAVAccess ua = new URLWebDAVAccess(webdavURL, jaxr);
			return ua.getInputStream();
		}

		/**
		 * Returns the rewritten reference for name, or null when no entry's original URI ends with
		 * the name stripped of its leading "../" and "/"; the first matching entry in list order
		 * wins.
		 */
		protected String getNewLocationPath(String name) {
			String rawName = getRawName(name);
			if (logDebug) {
				logger.debug("getNewLocationPath  name [" + name
						+ "] rawName [" + rawName + "]");
			}
			// Because rawName is a suffix of name, this is the length of the stripped prefix, for
			// example 6 for "../../a/b.wsdl".
			int firstPos = name.lastIndexOf(rawName);
			for (WebDAVUpdateEntry childUpdateEntry : getWebdavUpdateEntries()) {
				String oldPath = childUpdateEntry.getOriginalWebdavUri();
				String newPath = childUpdateEntry.getCopiedWebdavUri();
				if (oldPath.endsWith(rawName)) {
					int pos = oldPath.lastIndexOf(rawName);
					if (logDebug) {
						logger
								.debug("matched entry: pos [" + pos
										+ "] newPath [" + newPath + "]");
					}
					// An entry that was not moved keeps its name, but the referring document may
					// now sit deeper: with 3 directories in its original URI and 5 in its copy,
					// the result is "../../" plus name, and no prefix is added when the copy is
					// not deeper.
					if (oldPath.equals(newPath)) {
						WebDAVUpdateEntry fatherUpdateEntry = getUpdateEntry();
						int origDirCount = WebDAVFolderBasics
								.getWebDAVDirectoryCount(fatherUpdateEntry
										.getOriginalWebdavUri());
						int copyDirCount = WebDAVFolderBasics
								.getWebDAVDirectoryCount(fatherUpdateEntry
										.getCopiedWebdavUri());
						StringBuffer prefix = new StringBuffer();
						for (int i = origDirCount; i < copyDirCount; i++) {
							prefix.append(VersionWebDAVUpdate.BACK_DIR);
						}
						prefix.append(name);
						if (logDebug) {
							logger.debug("location not updated: new location: "
									+ prefix.toString());
						}
						return prefix.toString();
					}
					// This guards the substring below. The trail is the new URI taken from the
					// offset where rawName began in the old URI, so any segment inserted before
					// the name ends up in it.
					if (pos < newPath.length()) {
						WebDAVUpdateEntry fatherUpdateEntry = getUpdateEntry();
						WebDAVExtlinkPath elinkPath = new WebDAVExtlinkPath(
								fatherUpdateEntry.getOriginalWebdavUri(), "");
						boolean keyInOrig = elinkPath.isAnyKeyInside();
						String newTrail = newPath.substring(pos);
						// The buffer starts with one "../" unless the referring document's
						// original URI reports a key inside.
						StringBuffer newPathNameSB = keyInOrig ? new StringBuffer()
								: new StringBuffer(VersionWebDAVUpdate.BACK_DIR);
						WebDAVExtlinkPath newElinkPath = new WebDAVExtlinkPath(
								newPath, "");
						String newPathName;
						if (newElinkPath.isAnyKeyInside()) {
							if (firstPos > 0) {
								newPathNameSB.append(name
										.substring(0, firstPos));
							}
							newPathNameSB.append(newTrail);
							newPathName = newPathNameSB.toString();
						} else {
							newPathNameSB.append(name.substring(0, firstPos));
							newPathNameSB.append(newTrail);
							newPathName = newPathNameSB.toString();
							if (newPathName.startsWith(BACK_DIR)) {
								newPathName = newPathName.replaceFirst(BACK_DIR,
										"");
							}
						}
						if (logDebug) {
							logger.debug("getNewLocationPath: having new name: ["
									+ newPathName + "]");
						}
						return newPathName;
					}
				}
			}
			return null;
		}

		/**
		 * This strips all leading "../" first and then all leading "/", so a "../" after a slash
		 * stays and "/../a" becomes "../a".
		 */
		private String getRawName(String name) {
			String rawName = name;
			while (rawName.startsWith(BACK_DIR)) {
				rawName = rawName.replaceFirst(BACK_DIR, "");
			}
			while (rawName.startsWith(PATH_DELIM)) {
				rawName = rawName.replaceFirst(PATH_DELIM, "");
			}
			return rawName;
		}

	}

	/**
	 * Holds one copied resource: its URI before and after copying, the copied key, and whether the
	 * copied document holds references to rewrite.
	 */
	static class WebDAVUpdateEntry {

		private String originalWebdavUri;

		private String copiedWebdavUri;

		private String copiedKey;

		private boolean hasReference;

		public WebDAVUpdateEntry(String originalWebdavUri,
				String copiedWebdavUri, String copiedKey, boolean hasReference) {
			this.originalWebdavUri = originalWebdavUri;
			this.copiedWebdavUri = copiedWebdavUri;
			// The key is kept in the form returned by getNormalizedKey, and isCopiedHasKey
			// searches for that form.
			this.copiedKey = WebDAVExtlinkPath.getNormalizedKey(copiedKey);
			this.hasReference = hasReference;
			if (logDebug) {
				logger.debug("WebDAVUpdateEntry: " + this);
			}
		}

		public boolean isHasReference() {
			return hasReference;
		}

		public String getCopiedWebdavUri() {
			return copiedWebdavUri;
		}

		public String getOriginalWebdavUri() {
			return originalWebdavUri;
		}

		public boolean isCopiedHasKey() {
			// This is true only when the key occurs past the first character of the copied URI.
			return copiedWebdavUri.indexOf(copiedKey) > 0;
		}

		@Override
		public String toString() {
			return "Update entry:\n\t orig   [" + originalWebdavUri
					+ "]\n\t copied [" + copiedWebdavUri + "]\n\t key ["
					+ copiedKey + "], hasReference: " + hasReference;
		}
	}
}
