/* Part of the stand-in registry server (stubs/): opens the WebDAV repository of a connection's registry. */
package com.synenia.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.wvcm.WvcmException;

import com.softwareag.cst.util.security.Credentials;
import com.synenia.jaxr.SyneNiaConnection;
import com.synenia.jaxr.common.PathnameUtils;
import com.synenia.jaxr.impl.ConnectionImpl;
import com.synenia.jaxr.impl.WebSupport;

public final class RepositoryConnectorFactory {
	private RepositoryConnectorFactory() {
	}

	/** Credentials are not checked; the boolean flags of the connector have no meaning for files. */
	public static RepositoryConnector newRepositoryConnector(SyneNiaConnection c, Credentials cr) {
		final String base = ((ConnectionImpl) c).getStore().getWebdavBase();
		return new RepositoryConnector() {
			public void copyResource(String srcUri, String targetUri, boolean flag) throws WvcmException, IOException {
				File to = WebSupport.file(targetUri);
				if (!to.getParentFile().isDirectory()) {
					throw new WvcmException("target folder does not exist: " + to.getParent());
				}
				try (InputStream in = new URL(srcUri).openStream()) {
					Files.copy(in, to.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}

			public void createFolder(String relativeFolder, boolean flag) throws WvcmException {
				File dir = WebSupport.file(base + "/" + PathnameUtils.cutPrefixSlash(relativeFolder));
				if (!dir.mkdir()) {
					throw new WvcmException("cannot create folder " + dir);
				}
			}
		};
	}
}
