/* Part of the stand-in registry server (stubs/): reads a resource through java.net.URL. */
package com.synenia.jaxr.common;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class URLAccess {
	private final URL url;

	public URLAccess(URL url) throws IOException {
		if (url == null) {
			throw new IOException("resource not found");
		}
		this.url = url;
	}

	public InputStream getInputStream() throws IOException {
		return url.openStream();
	}
}
