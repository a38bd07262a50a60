/* Part of the stand-in registry server (stubs/): a message of the catalog on the class path. */
package com.softwareag.util.messages;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Properties;

public class I18NString {
	private static Properties catalog;
	private final String id;
	private final Object[] args;

	/** Without arguments a placeholder shows as empty. */
	public I18NString(String id) {
		this(id, new Object[] {""});
	}

	public I18NString(String id, Object[] args) {
		this.id = id;
		this.args = args;
	}

	/** The formatted text; an unknown id throws a RuntimeException. */
	public String getMessage() {
		String text = catalog().getProperty(id);
		if (text == null) throw new IllegalArgumentException("unknown message id " + id);
		return MessageFormat.format(text, args);
	}

	private static synchronized Properties catalog() {
		if (catalog == null) {
			Properties p = new Properties();
			try (InputStream in = I18NString.class.getClassLoader().getResourceAsStream("com/synenia/registry/messages.properties")) {
				if (in != null) p.load(in);
			} catch (java.io.IOException e) {
				throw new IllegalStateException(e);
			}
			catalog = p;
		}
		return catalog;
	}
}
