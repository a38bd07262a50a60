/* Part of the stand-in registry server (stubs/): the query manager, with a find by object type. */
package com.synenia.jaxr;

import java.util.Collection;

import javax.xml.registry.BulkResponse;
import javax.xml.registry.BusinessQueryManager;
import javax.xml.registry.JAXRException;

public interface SyneNiaQueryManager extends BusinessQueryManager {
	/** Objects of objectType ("{ns}Local") whose name matches one of namePatterns (% = any). */
	BulkResponse findObjects(Collection findQualifiers, String objectType, Collection namePatterns,
			Collection classifications, Collection specifications, Collection externalIdentifiers,
			Collection externalLinks) throws JAXRException;
}
