/* Part of the stand-in registry server (stubs/): WebDAV address helpers. */
package com.synenia.jaxr.common;

import javax.xml.registry.JAXRException;

import com.synenia.jaxr.impl.WebSupport;

public final class WebDAVFolderBasics {
	private WebDAVFolderBasics() {
	}

	/** Number of folders above the file in the part of uri below the WebDAV base (whole uri if none). */
	public static int getWebDAVDirectoryCount(String uri) {
		int i = uri.indexOf(WebSupport.DAV);
		String rel = PathnameUtils.cutPrefixSlash(i > 0 ? uri.substring(i + WebSupport.DAV.length()) : uri);
		int count = 0;
		for (int j = 0; j < rel.length(); j++) {
			if (rel.charAt(j) == '/') {
				count++;
			}
		}
		return count;
	}

	/** Part of absUri below the WebDAV base, starting with '/': base + result = absUri. */
	public static String getRelativeWebDAVName(String absUri) throws JAXRException {
		int i = absUri.indexOf(WebSupport.DAV);
		if (i <= 0) {
			throw new JAXRException("not a WebDAV address: " + absUri);
		}
		return absUri.substring(i + WebSupport.DAV.length());
	}

	public static boolean isWebDAVAddress(String uri) {
		return uri != null && uri.indexOf(WebSupport.DAV) > 0;
	}
}
