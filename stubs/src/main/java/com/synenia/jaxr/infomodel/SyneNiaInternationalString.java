/* Part of the stand-in registry server (stubs/). */
package com.synenia.jaxr.infomodel;

import java.util.Locale;

import javax.xml.registry.JAXRException;
import javax.xml.registry.infomodel.InternationalString;

public interface SyneNiaInternationalString extends InternationalString {
	/** The value for that locale; null means the default locale. */
	String getLocalStringValue(Locale locale) throws JAXRException;
}
