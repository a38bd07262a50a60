/* Part of the stand-in registry server (stubs/): localized messages by id. */
package com.synenia.jaxr.message;

import javax.xml.registry.Connection;

import com.softwareag.util.messages.I18NString;
import com.synenia.jaxr.JAXRAccessor;

public class MessageUtil {
	public MessageUtil(Connection c) {
	}

	public MessageUtil(JAXRAccessor j) {
	}

	public String getLocalizedMsg(String id) {
		return message(new I18NString(id), id);
	}

	public String getLocalizedMsg(String id, String arg) {
		return message(new I18NString(id, new Object[] {arg}), id);
	}

	public static String getLocalizedMsg(JAXRAccessor j, String id, String arg) {
		return message(new I18NString(id, new Object[] {arg}), id);
	}

	/** An unknown id stands for itself. */
	private static String message(I18NString s, String id) {
		try {
			return s.getMessage();
		} catch (RuntimeException e) {
			return id;
		}
	}
}
