/* Part of the stand-in registry server (stubs/): reads a WebDAV resource (a file: URL) of a registry. */
package com.synenia.jaxr.common;

import java.io.IOException;
import java.net.URL;

import com.synenia.jaxr.JAXRAccessor;

/** WebDAV files are plain files here, so the accessor's credentials are not needed to read them. */
public class URLWebDAVAccess extends URLAccess {
	public URLWebDAVAccess(URL url, JAXRAccessor jaxr) throws IOException {
		super(url);
	}
}
