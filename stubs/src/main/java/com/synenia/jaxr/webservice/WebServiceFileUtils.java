/* Part of the stand-in registry server (stubs/): file helpers of the web-service layer. */
package com.synenia.jaxr.webservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

public final class WebServiceFileUtils {
	private WebServiceFileUtils() {
	}

	/** The whole stream as UTF-8 text; the stream is closed. */
	public static StringBuffer getFileFromStream(InputStream in) throws IOException {
		StringBuffer sb = new StringBuffer();
		try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
			char[] buf = new char[4096];
			for (int n; (n = r.read(buf)) > 0;) {
				sb.append(buf, 0, n);
			}
		}
		return sb;
	}

	/** Last segment of a path. */
	public static String getLocalFilename(String path) {
		return path.substring(path.lastIndexOf('/') + 1);
	}
}
