/* Part of the stand-in registry server (stubs/): names and descriptions, one value per locale. */
package com.synenia.jaxr.impl;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.xml.registry.JAXRException;
import javax.xml.registry.UnsupportedCapabilityException;
import javax.xml.registry.infomodel.LocalizedString;

import com.synenia.jaxr.infomodel.SyneNiaInternationalString;

/**
 * Keeps one value per locale in insertion order, but only the default locale can be written here:
 * setValue(Locale, String) and every LocalizedString method throw UnsupportedCapabilityException,
 * where the JAXR interface offers them.
 */
public class InternationalStringImpl implements SyneNiaInternationalString {
	final Map<Locale, String> values = new LinkedHashMap<Locale, String>();

	public InternationalStringImpl(String value) {
		if (value != null) {
			setValue(value);
		}
	}

	/** The default locale's value, else the first one. */
	public String getValue() {
		String v = values.get(Locale.getDefault());
		return v != null || values.isEmpty() ? v : values.values().iterator().next();
	}

	public String getValue(Locale l) {
		return values.get(l);
	}

	public String getLocalStringValue(Locale l) {
		return l == null ? getValue() : getValue(l);
	}

	public void setValue(String v) {
		values.put(Locale.getDefault(), v);
	}

	public void addLocalizedString(LocalizedString s) throws JAXRException { throw new UnsupportedCapabilityException(); }
	public void addLocalizedStrings(Collection c) throws JAXRException { throw new UnsupportedCapabilityException(); }
	public void removeLocalizedString(LocalizedString s) throws JAXRException { throw new UnsupportedCapabilityException(); }
	public void removeLocalizedStrings(Collection c) throws JAXRException { throw new UnsupportedCapabilityException(); }
	public LocalizedString getLocalizedString(Locale l, String charset) throws JAXRException { throw new UnsupportedCapabilityException(); }
	public Collection getLocalizedStrings() throws JAXRException { throw new UnsupportedCapabilityException(); }
	public void setValue(Locale l, String v) throws JAXRException { throw new UnsupportedCapabilityException(); }

	InternationalStringImpl copy() {
		InternationalStringImpl c = new InternationalStringImpl(null);
		c.values.putAll(values);
		return c;
	}

	public String toString() {
		return getValue();
	}
}
