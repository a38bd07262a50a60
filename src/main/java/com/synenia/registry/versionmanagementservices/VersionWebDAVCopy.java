/*
 * Wraps the BinaryWebDAVAccess copy so that any exception reaches the caller as a VersionException
 * with the localized INMVSE0013 message and the original cause.
 */
package com.synenia.registry.versionmanagementservices;

import com.synenia.jaxr.JAXRAccessor;
import com.synenia.jaxr.common.BinaryWebDAVAccess;
import com.synenia.jaxr.message.MessageUtil;

/**
 * WebDAV access whose copy reports failures as VersionException
 */
public class VersionWebDAVCopy extends BinaryWebDAVAccess {
  
	public VersionWebDAVCopy(JAXRAccessor jaxr) {
		super(jaxr);
	}

	public String copy(String webdavURI, String relativePath) throws VersionException {
		try {
			return super.copy(webdavURI, relativePath);
		} 
		catch (Exception e) {
			MessageUtil mu = new MessageUtil(getJAXR());
			String errMsg = mu.getLocalizedMsg("INMVSE0013");
			throw new VersionException(errMsg, e);
	    }
	}
	
}
