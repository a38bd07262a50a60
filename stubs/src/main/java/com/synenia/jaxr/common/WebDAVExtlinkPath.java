/* Part of the stand-in registry server (stubs/): WebDAV path of an external link with key folders. */
package com.synenia.jaxr.common;

import javax.xml.registry.JAXRException;
import javax.xml.registry.infomodel.ExternalLink;

import com.synenia.jaxr.impl.WebSupport;

/**
 * The path of a link's WebDAV file below the WebDAV base ("/projects/a/uddi:12/x.wsdl"). A key
 * folder is a folder whose name starts with "uddi:". The key for the path is the link's own key,
 * or in ParentWebDAVExtlinkPath the parent's key.
 */
public class WebDAVExtlinkPath {
	private static final String KEY_PREFIX = "uddi:";
	/** Relative path, null when the URI is no WebDAV address. */
	private String path;
	private final String key;

	public WebDAVExtlinkPath(ExternalLink el) throws JAXRException {
		this(el.getExternalURI(), el.getKey().getId());
	}

	public WebDAVExtlinkPath(String webdavUri, String key) {
		int i = webdavUri == null ? -1 : webdavUri.indexOf(WebSupport.DAV);
		this.path = i > 0 ? webdavUri.substring(i + WebSupport.DAV.length()) : null;
		this.key = getNormalizedKey(key);
	}

	/** Folder of the path + key folder + file name; null for a non-WebDAV link. */
	public String getPathWithID() throws JAXRException {
		if (path == null) {
			return null;
		}
		int i = path.lastIndexOf('/');
		return path.substring(0, i + 1) + getKeyForPath() + "/" + path.substring(i + 1);
	}

	/** The path without any key folder; null for a non-WebDAV link. */
	public String getPathWithoutID() throws JAXRException {
		return path == null ? null : stripKeys(path);
	}

	public void removeAllIDs() throws JAXRException {
		if (path != null) {
			path = stripKeys(path);
		}
	}

	public boolean isAnyKeyInside() {
		if (path == null) {
			return false;
		}
		String[] parts = path.split("/");
		for (int i = 0; i < parts.length - 1; i++) {
			if (parts[i].startsWith(KEY_PREFIX)) {
				return true;
			}
		}
		return false;
	}

	/** The key as it appears as a folder name in paths ("" for none). */
	public static String getNormalizedKey(String key) {
		return key == null ? "" : key.trim();
	}

	protected String getRelativeWebdavPath() {
		return path;
	}

	protected String getKeyForPath() {
		return key;
	}

	private static String stripKeys(String p) {
		String[] parts = p.split("/", -1);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			if (i < parts.length - 1 && parts[i].startsWith(KEY_PREFIX)) {
				continue;
			}
			if (i > 0) {
				sb.append('/');
			}
			sb.append(parts[i]);
		}
		return sb.toString();
	}
}
