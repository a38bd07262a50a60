/* Part of the stand-in registry server (stubs/). */
package com.synenia.jaxr.infomodel;

import javax.xml.registry.infomodel.ExternalLink;

public interface SyneNiaExternalLink extends ExternalLink, SyneNiaRegistryObject {
}
