/* Part of the stand-in registry server (stubs/): a map that also looks keys up by value. */
package com.softwareag.cst.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.registry.infomodel.RegistryObject;

public class BidirectionalMap {
	private final Map<RegistryObject, RegistryObject> forward = new LinkedHashMap<>();
	private final Map<RegistryObject, RegistryObject> reverse = new HashMap<>();

	public void put(RegistryObject key, RegistryObject value) {
		RegistryObject old = forward.put(key, value);
		if (old != null) reverse.remove(old);
		reverse.put(value, key);
	}

	public void putAll(BidirectionalMap m) {
		for (Map.Entry<RegistryObject, RegistryObject> e : m.forward.entrySet()) put(e.getKey(), e.getValue());
	}

	public int size() {
		return forward.size();
	}

	/** A copy of the values in insertion order. */
	public Collection<RegistryObject> values() {
		return new ArrayList<>(forward.values());
	}

	public Object getValueForKey(Object key) {
		return forward.get(key);
	}

	public Object getKeyForValue(Object value) {
		return reverse.get(value);
	}
}
