package com.synenia.registry.versionmanagementservices;

import com.synenia.jaxr.infomodel.SyneNiaExternalLink;

import java.util.Collection;

import javax.xml.registry.BusinessQueryManager;
import javax.xml.registry.JAXRException;
import javax.xml.registry.infomodel.ExternalLink;
import javax.xml.registry.infomodel.RegistryObject;
import javax.xml.registry.infomodel.Service;

/**
 * Extend base class with collection for OData services.
 */
public class VersionODataServiceCollector extends VersionServiceCollector {

    /**
     * Constructor.
     */
    public VersionODataServiceCollector(BusinessQueryManager qMgr, Service service,
        boolean onlyComponents, boolean rootServiceVersioning)
        throws JAXRException {

        super(qMgr,service,onlyComponents,rootServiceVersioning);
    }

    /**
     * Inserts all external links, classified as OData into the collectedObjects.
     */
    protected Collection<RegistryObject> getCollectedObjects() {
        Collection<RegistryObject> collectedObjects = super.getCollectedObjects();
        try {
            // Only OData-classified links of the service are added here.
            Collection<ExternalLink> serviceElinks = getService().getExternalLinks();
            for (ExternalLink serviceElink : serviceElinks) {
                if (isODataElink(serviceElink)) collectedObjects.add(serviceElink);
            }
            return collectedObjects;
        }
        catch (JAXRException e1) {
            // The override declares no checked exceptions, so JAXR failures surface as an
            // unchecked exception.
            throw new RuntimeException("unexpected exception " + e1.toString());
        }
    }

   /**
    * Helper routine to determine if an external link is OData.
    */
   public static boolean isODataElink(ExternalLink elink)
       throws JAXRException {
        // Throws ClassCastException if the link is not a SyneNiaExternalLink. The link counts
        // as OData only when classified with exactly this concept key.
        return ((SyneNiaExternalLink) elink).isClassifiedWith("uddi:9778fa05-fd64-11e4-9418-a0d0e33e47af");
   }
}
