/* Part of the stand-in registry server (stubs/): copies and removes WebDAV files of a registry directory. */
package com.synenia.jaxr.common;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import com.synenia.jaxr.JAXRAccessor;
import com.synenia.jaxr.impl.WebSupport;
import com.synenia.jaxr.webservice.IWebServiceWebDAVLocator;

/** WebDAV files live under <registry dir>/ino:dav/ino:dav; base + relative path = absolute URI. */
public class BinaryWebDAVAccess {
	private final JAXRAccessor jaxr;

	public BinaryWebDAVAccess(JAXRAccessor jaxr) {
		this.jaxr = jaxr;
	}

	/** Copies the resource to base + relativePath (creating missing folders); returns the new URI. */
	public String copy(String webdavURI, String relativePath) throws Exception {
		String target = getWebdavBase() + relativePath;
		File to = WebSupport.file(target);
		to.getParentFile().mkdirs();
		Files.copy(WebSupport.file(webdavURI).toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return target;
	}

	/** Deletes the resource; returns its path relative to the WebDAV base. */
	public String remove(String webdavURI) throws Exception {
		String rel = WebDAVFolderBasics.getRelativeWebDAVName(webdavURI);
		Files.delete(WebSupport.file(webdavURI).toPath());
		return rel;
	}

	public JAXRAccessor getJAXR() {
		return jaxr;
	}

	/** Locator of this registry's WebDAV folders (folders relative to the base). */
	public IWebServiceWebDAVLocator getWebDAVLocator() {
		return (folder, xq) -> {
			File dir = WebSupport.file(getWebdavBase() + "/" + PathnameUtils.cutPrefixSlash(folder));
			String[] entries = dir.list();
			if (entries != null && entries.length == 0) {
				dir.delete();
			}
		};
	}

	protected String getWebdavBase() {
		return WebSupport.webdavBase(jaxr);
	}
}
