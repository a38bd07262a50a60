/*
 * Static helpers that test registry objects, classifications and associations against fixed UDDI
 * key strings, and look up localized messages with the message id as fallback. Most object tests
 * cast to SyneNiaRegistryObject and ask isClassifiedWith for one key, while checkMatch compares
 * classifications by name and value pair.
 */
package com.synenia.registry.common;

import com.synenia.jaxr.common.JAXRBasics;
import com.synenia.jaxr.infomodel.SyneNiaRegistryObject;
import com.synenia.jaxr.webservice.WebServiceRegistrator;
import com.softwareag.util.messages.I18NString;

import java.util.Collection;

import javax.xml.registry.JAXRException;
import javax.xml.registry.infomodel.Association;
import javax.xml.registry.infomodel.Classification;
import javax.xml.registry.infomodel.ClassificationScheme;
import javax.xml.registry.infomodel.RegistryObject;
import javax.xml.registry.infomodel.Service;

/**
 * static utility methods for classification
 * 
 */
public final class VersionUtils {

    /**
     * Look whether any classification of the collection is among the
     * classifications of the given object. If the collection is null or empty,
     * true will be returned.
     * 
     * @throws JAXRException
     */
    public static boolean checkMatch(RegistryObject regObj, Collection<Classification> classifications) throws JAXRException {
        // An absent or empty filter counts as a match, so callers can pass null to accept every
        // object.
        boolean matched = true;
        if (classifications != null && !classifications.isEmpty()) {
            matched = false;
            // Both the name and the value must be equal for a pair to match. For example, an
            // object with (A,1),(B,2) matches the filter (B,2) but not (B,3) or (C,2).
            Collection<Classification> objectClassifications = regObj.getClassifications();
            for (Classification objectClassification : objectClassifications) {
                String n = JAXRBasics.getJAXRObjectName(objectClassification);
                String v = objectClassification.getValue();
                for (Classification cl : classifications) {
                    if (n.equals(JAXRBasics.getJAXRObjectName(cl)) && v.equals(cl.getValue())) {
                        // Once set, matched stays true and the loops keep running to the end, so
                        // the result is true if any pair matched.
                        matched = true;
                    }
                }
            }
        }
        return matched;
    }

    /*
     * language settings
     */
    public static String getMessage(String msgID) {
        try {
            return new I18NString(msgID).getMessage();
        }
        catch (RuntimeException e) {
            // just return the original message id
            return msgID;
        }
    } // getMessage()

    public static String getMessage(String msgID, String para) {
        try {
            // The single parameter is wrapped in a one-element array for message substitution; a
            // RuntimeException still yields the raw id.
            return new I18NString(msgID, new Object[] { para }).getMessage();
        }
        catch (RuntimeException e) {
            // just return the original message id
            return msgID;
        }
    } // getMessage()

    public static boolean isAnyVirtualService(RegistryObject regObj) throws JAXRException {
        // The virtual check is left to WebServiceRegistrator; the instanceof test runs first, so
        // non-Service objects return false without that call.
        return (regObj instanceof Service && WebServiceRegistrator.isVirtualService((Service) regObj));
    }

    public static boolean isVirtualService(RegistryObject regObj) throws JAXRException {
        // Because && short-circuits, only Service objects reach the cast, so other objects give
        // false rather than a ClassCastException.
        return (regObj instanceof Service && ((SyneNiaRegistryObject) regObj).isClassifiedWith("uddi:f903f1d2-378b-11dd-8c54-edf116ef8252"));
    }

    public static boolean isRestResource(RegistryObject regObj) throws JAXRException {
        // The object must be a SyneNiaRegistryObject, otherwise the cast throws
        // ClassCastException. The same holds for the other checks below.
        SyneNiaRegistryObject cro = (SyneNiaRegistryObject) regObj;
        return (cro.isClassifiedWith("uddi:7eb01967-5e3e-11e3-b7c4-927bd5383497"));
    }

    public static boolean isRestParameter(RegistryObject regObj) throws JAXRException {
        SyneNiaRegistryObject cro = (SyneNiaRegistryObject) regObj;
        return (cro.isClassifiedWith("uddi:422cb237-5e40-11e3-b7c4-b0befa7459c9"));
    }

    public static boolean isRestPayload(RegistryObject regObj) throws JAXRException {
        SyneNiaRegistryObject cro = (SyneNiaRegistryObject) regObj;
        return (cro.isClassifiedWith("uddi:0d85da35-7538-11e4-9240-960f6ee42ab5"));
    }

    public static boolean isRestMethod(RegistryObject regObj) throws JAXRException {
        SyneNiaRegistryObject cro = (SyneNiaRegistryObject) regObj;
        return (cro.isClassifiedWith("uddi:7a2f2d60-c67f-11db-9389-a277beba6281"));
    }

    public static boolean isVirtualXMLRESTService(RegistryObject regObj) throws JAXRException {
        SyneNiaRegistryObject cro = (SyneNiaRegistryObject) regObj;
        // True if either of the two keys is present; the second lookup runs only when the first
        // one fails.
        return (cro.isClassifiedWith("uddi:3eb6eb55-1bad-11df-9255-974a9cdeaacf") ||
                cro.isClassifiedWith("uddi:23df1bc6-5748-11df-8f93-97814ee36e05"));
    }

    public static boolean isPolicy(RegistryObject regObj) throws JAXRException {
        // No type check here either, so the argument must already be a SyneNiaRegistryObject.
        return ((SyneNiaRegistryObject) regObj).isClassifiedWith("uddi:50573c17-6f6f-11dd-9440-82f677867411");
    }

    public static boolean isPolicyParameter(RegistryObject regObj) throws JAXRException {
        return ((SyneNiaRegistryObject) regObj).isClassifiedWith("uddi:2a75b387-6f7b-11dd-9440-b42f99d4f7fb");
    }
    public static boolean isTargetClassification(Classification cl) throws JAXRException {
    	ClassificationScheme classificationScheme = cl.getClassificationScheme();
    	// A classification without a scheme gives false; the literal is on the left, so a null key
    	// id gives false as well.
    	if (classificationScheme != null && "uddi:363af767-ea8b-11dc-81c3-e5408cd82d9e".equals(classificationScheme.getKey().getId())){
    		return true;
    	}
    	return false;
    }
    public static boolean isGatewayAssociation(Association assoc) throws JAXRException {
    	// The association type's key id is compared, not the association's own key.
    	if("uddi:7dc955c0-0f80-11dd-9334-d5944079e387".equals(assoc.getAssociationType().getKey().getId()))
    		return true;
    	return false;
    }
    public static boolean isConsumerApplication(RegistryObject regObj) throws JAXRException {
        return ((SyneNiaRegistryObject) regObj).isClassifiedWith("uddi:66719c77-ec2c-11dc-ae08-fff47bb18770");
    }
}
