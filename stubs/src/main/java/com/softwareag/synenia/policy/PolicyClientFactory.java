/* Part of the stand-in registry server (stubs/): the policy engine's composition collection. */
package com.softwareag.synenia.policy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import javax.xml.registry.Connection;
import javax.xml.registry.JAXRException;
import javax.xml.registry.infomodel.Association;
import javax.xml.registry.infomodel.RegistryObject;

import com.softwareag.synenia.policy.api.IPolicyClient;
import com.synenia.jaxr.impl.WebSupport;

public final class PolicyClientFactory {
	private static final String COMPONENTS = "compositionComponents";
	private static final String ASSOC_TYPES = "associationTypesForVersionHandling";

	private PolicyClientFactory() {
	}

	public static IPolicyClient getPolicyClient(Connection c) throws PolicyException, JAXRException {
		if (c == null) {
			throw new PolicyException("no open connection");
		}
		return new Client();
	}

	/**
	 * compositionComponents: ro and every object reached from it through "Contains" associations
	 * (association-type value), transitively; associationTypesForVersionHandling: the key ids of
	 * the association types so followed.
	 */
	private static final class Client implements IPolicyClient {
		private final Map<String, Object> context = new HashMap<String, Object>();

		public void setParameterContext(String name, Object value) {
			context.put(name, value);
		}

		public void onCollect(RegistryObject ro) throws JAXRException {
			List<RegistryObject> parts = new ArrayList<RegistryObject>();
			Collection<String> types = new LinkedHashSet<String>();
			parts.add(ro);
			for (int i = 0; i < parts.size(); i++) {
				for (Object o : parts.get(i).getAssociations()) {
					Association a = (Association) o;
					RegistryObject t = a.getTargetObject();
					if (t != null && WebSupport.isAssocType(a, "Contains")) {
						types.add(a.getAssociationType().getKey().getId());
						if (!parts.contains(t)) {
							parts.add(t);
						}
					}
				}
			}
			Collection<?> wanted = (Collection<?>) context.get("collectQualifiers");
			if (wanted == null || wanted.contains(COMPONENTS)) {
				context.put(COMPONENTS, parts);
			}
			if (wanted == null || wanted.contains(ASSOC_TYPES)) {
				context.put(ASSOC_TYPES, new ArrayList<String>(types));
			}
		}

		public Object getContextObjects(String name) {
			return context.get(name);
		}

		public void resetParameterContext(String name) {
			context.remove(name);
		}
	}
}
