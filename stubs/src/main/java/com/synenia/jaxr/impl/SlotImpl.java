/* Part of the stand-in registry server (stubs/): a named slot of string values. */
package com.synenia.jaxr.impl;

import java.util.ArrayList;
import java.util.Collection;

import javax.xml.registry.JAXRException;
import javax.xml.registry.UnsupportedCapabilityException;
import javax.xml.registry.infomodel.Slot;

/**
 * Both setters throw UnsupportedCapabilityException in this stub, so name and type stay as
 * constructed, though JAXR's Slot declares them settable.
 */
public class SlotImpl implements Slot {
	private String name;
	private String slotType;
	private final ArrayList<String> values = new ArrayList<String>();

	public SlotImpl(String name, Collection values, String slotType) {
		this.name = name;
		this.slotType = slotType;
		setValues(values);
	}

	public String getName() {
		return name;
	}

	public String getSlotType() {
		return slotType;
	}

	public Collection getValues() {
		return new ArrayList<String>(values);
	}

	public void setValues(Collection v) {
		values.clear();
		for (Object o : v) {
			values.add(String.valueOf(o));
		}
	}

	SlotImpl copy() {
		return new SlotImpl(name, values, slotType);
	}

	public void setName(String name) throws JAXRException { throw new UnsupportedCapabilityException(); }
	public void setSlotType(String slotType) throws JAXRException { throw new UnsupportedCapabilityException(); }
}
