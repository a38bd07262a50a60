/*
 * Rewrites the relative WebDAV path of a Supporting Documents Library external link relative to a
 * parent object. The path is read once at construction and then edited in place: removeAllIDs
 * strips the last segment that starts with "uddi", and getPathWithID rebuilds the path as folder,
 * key, then file name.
 */
package com.synenia.registry.versionmanagementservices;

import com.synenia.jaxr.common.ParentWebDAVExtlinkPath;
import com.synenia.jaxr.webservice.WebServiceFileUtils;

import javax.xml.registry.infomodel.ExternalLink;
import javax.xml.registry.infomodel.RegistryObject;

public class VersionSDLWebDAVExtlinkPath extends ParentWebDAVExtlinkPath {

	private static final String PATH_DELIM = "/";
	private String sdlPath;

	public VersionSDLWebDAVExtlinkPath(ExternalLink elink, RegistryObject parent)
			throws Exception {
		super(elink, parent);
		sdlPath = getRelativeWebdavPath();
	}

	public void removeAllIDs() {
		String currentRelPath = sdlPath;
		// Example: "a/uddi:x/b.wsdl" gives the segment "uddi:x", and removeOldID turns the path
		// into "a/b.wsdl"; without "/uddi" or a following slash, nothing changes.
		int finalKeyOff = currentRelPath.lastIndexOf("/uddi");
		if (finalKeyOff >= 0) {
			finalKeyOff++;
			int trailingOff = currentRelPath.indexOf(PATH_DELIM, finalKeyOff);
			if (trailingOff > finalKeyOff) {
				String removeId = currentRelPath
						.substring(finalKeyOff, trailingOff);
				removeOldID(removeId);
			}
		}
	}

	public void removeOldID(String oldElinkID) {
		sdlPath = sdlPath.replaceAll(oldElinkID + PATH_DELIM, "");
	}

	public String getPathWithID() {

		// With no slash, i is -1 and the folder part is empty.
		int i = sdlPath.lastIndexOf(PATH_DELIM);
		String folder = sdlPath.substring(0, i + 1);
		StringBuffer sb = new StringBuffer(folder);
		sb.append(getKeyForPath());
		sb.append(PATH_DELIM);

		String localName = WebServiceFileUtils.getLocalFilename(sdlPath);
		sb.append(localName);
		return sb.toString();
	}

}
