/* Part of the stand-in registry server (stubs/): connection to the WebDAV repository of a registry. */
package com.synenia.util;

import java.io.IOException;

import javax.wvcm.WvcmException;

public interface RepositoryConnector {
	/** Copies the resource at srcUri to targetUri (absolute URIs); fails if the target folder does not exist. */
	void copyResource(String srcUri, String targetUri, boolean flag) throws WvcmException, IOException;

	/** Creates one folder level (relative to the WebDAV base); fails if it exists or its parent does not. */
	void createFolder(String relativeFolder, boolean flag) throws WvcmException;
}
