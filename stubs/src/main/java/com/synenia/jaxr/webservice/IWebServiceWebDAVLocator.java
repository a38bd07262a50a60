/* Part of the stand-in registry server (stubs/): locates and tidies WebDAV folders. */
package com.synenia.jaxr.webservice;

public interface IWebServiceWebDAVLocator {
	/** Deletes the folder (relative to the WebDAV base) if it holds nothing. */
	void removeFolderIfEmpty(String relativeFolder, WebServiceWebDAVXquery xq);
}
