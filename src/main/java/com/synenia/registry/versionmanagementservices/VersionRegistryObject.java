package com.synenia.registry.versionmanagementservices;

import com.synenia.jaxr.JAXRAccessor;
import com.synenia.jaxr.common.JAXRBasics;
import com.synenia.jaxr.message.MessageUtil;

import java.util.ArrayList;
import java.util.Collection;

import javax.xml.registry.JAXRException;
import javax.xml.registry.infomodel.RegistryEntry;
import javax.xml.registry.infomodel.RegistryObject;
import javax.xml.registry.infomodel.Slot;

import org.apache.log4j.Logger;

/**
 * Versioning extension for RegistryObjects.
 */
public class VersionRegistryObject {

    // Debugging facilities.
    private static final Logger logger = Logger.getLogger(VersionRegistryObject.class);
    private static final boolean logDebug = logger.isDebugEnabled();

    private static final String SLOT_NAME_MAJOR = "MajorVersion";
    private static final String SLOT_NAME_MINOR = "MinorVersion";
    private static final String SLOT_NAME_USER = "UserVersion";
    private static final String SLOT_TYPE = "";
    /**
     * Slot names are this namespace followed by one of the names above.
     */
    private static final String SLOT_NAMESPACE = "{http://namespaces.SyneNia.com/Schema/jaxr/versioning}";


    private JAXRAccessor jaxr;

    /**
     * Constructor.
     */
    public VersionRegistryObject(JAXRAccessor jaxr) {
        this.jaxr = jaxr;
    }

    /**
     * Sets the version (major, minor and user version) of one RegistryObject
     * depending on the version of a previous RegistryObject.
     */
    boolean setVersion(RegistryObject oldRegObj, RegistryObject newRegObj)
        throws JAXRException {

        int oldMajorVersion = -1;
        int newMajorVersion = -1;

        if (logDebug) logger.debug("setVersion: for object: " + JAXRBasics.getJAXRObjectName(newRegObj));

        // Asserts that there are no objects of instance RegistryEntry.
        if (oldRegObj instanceof RegistryEntry) throw new IllegalArgumentException(
            MessageUtil.getLocalizedMsg(jaxr,"INMVSE0006",oldRegObj.getClass().toString()));
        if (newRegObj instanceof RegistryEntry) throw new IllegalArgumentException(
            MessageUtil.getLocalizedMsg(jaxr,"INMVSE0006",newRegObj.getClass().toString()));

        // Extracts the major version of the old RegistryObject.
        // Minor version will be reinitialized in the new RegistryObject.
        Collection<Slot> slots = oldRegObj.getSlots();

        // Example: old MajorVersion "3" gives new MajorVersion "4". The loop does not stop at the
        // first match, so if several MajorVersion slots hold values, the last one read decides.
        for (Slot slot : slots) {
            String name = slot.getName();
            if (isSlotName(name,SLOT_NAME_MAJOR)) {
                Collection majSlotValues = slot.getValues();
                if (!majSlotValues.isEmpty()) {
                    String majVal = (String) majSlotValues.iterator().next();
                    // A non-numeric value throws NumberFormatException.
                    oldMajorVersion = Integer.parseInt(majVal);
                    newMajorVersion = oldMajorVersion + 1;
                }
            }
        }
        if (logDebug) logger.debug("setVersion: extracted old version number: " + oldMajorVersion);
        // A missing MajorVersion slot, one with no values, or a negative stored value is treated
        // as version 1, so the new object gets 2.
        if (oldMajorVersion < 0) {
            oldMajorVersion = 1;
            newMajorVersion = oldMajorVersion + 1;
        }

        // Inserts new version into the new registry object.
        boolean majorFound = false;
        boolean minorFound = false;
        if (newMajorVersion < 0) newMajorVersion = 0;

        // Inserts RegistryObject Versioning slots into new RegistryObject.
        slots = newRegObj.getSlots();
        if (logDebug) logger.debug("setVersion: number of slots of new version: " + slots.size());
        // Existing MajorVersion and MinorVersion slots are overwritten in place, and the minor
        // version is always reset to "0".
        for (Slot slot : slots) {
            String name = slot.getName();
            // add new major version slot-value
            if (isSlotName(name,SLOT_NAME_MAJOR)) {
                String newMajVers = Integer.toString(newMajorVersion);
                ArrayList slotValues = new ArrayList();
                slotValues.add(newMajVers);
                slot.setValues(slotValues);

                majorFound = true;
            }
            // add new minor version slot-value
            if (isSlotName(name,SLOT_NAME_MINOR)) {
                ArrayList slotValues = new ArrayList();
                slotValues.add("0");
                slot.setValues(slotValues);
                minorFound = true;
            }
        }
        // insert versioning slots, if not found
        if (!majorFound) setMajorVersionSlot(newRegObj, newMajorVersion);
        // Missing versioning slots are added, so the new object always ends with both. Afterwards
        // its user version slot is removed, so a new version starts without one.
        if (!minorFound) setMinorVersionSlot(newRegObj);

        // reset the user version of the new version
        setUserVersion(newRegObj,null);

        return false;
    }

    /**
     * Sets the user version for any RegistryObject.
     */
    public void setUserVersion(RegistryObject regObj, int versionNumber)
        throws JAXRException {

        // Example: 5 becomes "5". This overload never produces an empty value, so it never removes
        // the slot.
        String newUserVers = Integer.toString(versionNumber);
        setUserVersion(regObj, newUserVers);
    }

    /**
     * Sets user version on registry object.
     * A null or empty user version removes the user version slot.
     *
     * @param regObj The object which gets the new user version.
     * @param userVersion New user version.
     */
    public void setUserVersion(RegistryObject regObj, String userVersion)
        throws JAXRException {

        if (regObj instanceof RegistryEntry) throw new IllegalArgumentException(
            MessageUtil.getLocalizedMsg(jaxr,"INMVSE0006",regObj.getClass().toString()));

        // Null or "" means remove; if no slot is present, nothing changes.
        boolean resetSlot = (userVersion == null) || (userVersion.length() == 0);
        Collection<Slot> slots = regObj.getSlots();

        for (Slot slot : slots) {
            String name = slot.getName();
            if (isSlotName(name,SLOT_NAME_USER)) {
                if (resetSlot) {
                    regObj.removeSlot(name);
                }
                else {
                    ArrayList slotValues = new ArrayList();
                    slotValues.add(userVersion);
                    slot.setValues(slotValues);
                }
                // Leaving right after removeSlot keeps the loop from continuing over the changed
                // slot collection. Only the first UserVersion slot is touched.
                return; // slot set, break away
            }
        }

        // no slot found, insert a new slot into the registry object
        if (!resetSlot) setUserVersionSlot(regObj, userVersion);
    }

    /**
     * Returns the major version for any RegistryObject,
     * used for any registered RegistryObject.
     */
    public int getMajorVersion(RegistryObject regObj)
        throws JAXRException {

        // A missing slot, or a stored -1, counts as major version 1, the same starting version
        // setVersion assumes.
        int majorVersion = getSlotVersion(regObj, SLOT_NAME_MAJOR);
        // if no version found, use default value 1
        if (majorVersion == -1) majorVersion = 1;
        if (logDebug) logger.debug("getMajorVersion: " + majorVersion);

        return majorVersion;
    }

    /**
     * Returns the minor version for any RegistryObject,
     * used for any registered RegistryObject.
     */
    public int getMinorVersion(RegistryObject regObj)
        throws JAXRException {

        // Unlike the major version there is no default: -1 means no MinorVersion slot with a
        // value.
        int minorVersion = getSlotVersion(regObj, SLOT_NAME_MINOR);
        if (logDebug) logger.debug("getMinorVersion: " + minorVersion);

        return minorVersion;
    }

    /**
     * Extract the user version of any RegistryObject from slot.
     */
    public String getUserVersion(RegistryObject regObj)
        throws JAXRException {

        // Gives an empty string, not null, when no UserVersion slot with a value exists.
        String userVersion = "";
        Collection<Slot> slots = regObj.getSlots();
        for (Slot slot : slots) {
            String name = slot.getName();
            if (!isSlotName(name,SLOT_NAME_USER)) continue;
            Collection slotValues = slot.getValues();
            if (!slotValues.isEmpty()) {
                // only the first value will be obtained
                userVersion = (String) slotValues.iterator().next();
                break;
            }
        }
        if (logDebug) logger.debug("getUserVersion: " + userVersion);

        return userVersion;
    }

    /**
     * Extracts the version from a registered RegistryObject slot.
     * @return version as integer number, or -1 if not found.
     */
    private int getSlotVersion(RegistryObject regObj, String slotName)
        throws JAXRException {

        int versionNumber = -1;
        Collection<Slot> slots = regObj.getSlots();
        for (Slot slot : slots) {
            String name = slot.getName();
            if (!isSlotName(name,slotName)) continue;
            Collection slotValues = slot.getValues();
            // A matching slot without values is skipped, and the search goes on to further slots.
            if (!slotValues.isEmpty()) {
                // only the first value will be obtained
                String currValue = (String) slotValues.iterator().next();
                // Throws NumberFormatException on a non-numeric value; nothing is caught here.
                versionNumber = Integer.parseInt(currValue);
                break;
            }
        }
        if (logDebug) logger.debug("getSlotVersion: " + versionNumber);

        return versionNumber;
    }

    /**
     * Setting the majorVersion as a slot to the JAXR-softregistry object.
     * @param regObj Object, providing slot operations.
     */
    private void setMajorVersionSlot(RegistryObject regObj, int majorVersion)
        throws JAXRException {

        // add version slot
        String slotName = SLOT_NAMESPACE + SLOT_NAME_MAJOR;
        String slotValue = Integer.toString(majorVersion);
        Slot slot = jaxr.getLCMgr().createSlot(slotName, slotValue, SLOT_TYPE);
        regObj.addSlot(slot);
    }

    /**
     * Setting the minorVersion as a slot to the JAXR-softregistry object.
     * @param regObj Object, providing slot operations.
     */
    private void setMinorVersionSlot(RegistryObject regObj)
        throws JAXRException {

        // add version slot
        String slotName = SLOT_NAMESPACE + SLOT_NAME_MINOR;
        String slotValue = "0";
        Slot slot = jaxr.getLCMgr().createSlot(slotName, slotValue, SLOT_TYPE);
        regObj.addSlot(slot);
    }

    /**
     * Setting the userVersion as a slot to the JAXR-softregistry object.
     * @param regObj Object, providing slot operations.
     */
    private void setUserVersionSlot(RegistryObject regObj, String userVersion)
        throws JAXRException {

        // add version slot
        String slotName = SLOT_NAMESPACE + SLOT_NAME_USER;
        Slot slot = jaxr.getLCMgr().createSlot(slotName, userVersion, SLOT_TYPE);
        regObj.addSlot(slot);
    }

    /**
     * @return true if given <b>name</b> is the slotName.
     */
    private boolean isSlotName(String name, String slotName) {

        // Exact, case-sensitive match on the qualified name. A slot with a null name throws
        // NullPointerException.
        return name.equals(SLOT_NAMESPACE + slotName);
    }
}
