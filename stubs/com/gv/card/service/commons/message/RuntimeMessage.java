/*
 * Stand-in for the card framework's RuntimeMessage: named parameters in insertion order.
 */
package com.gv.card.service.commons.message;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class RuntimeMessage {

	private final Map<String, Object> parameters = new LinkedHashMap<String, Object>();

	public void addParameter(String name, Object value) {
		parameters.put(name, value);
	}

	public String getStringParameter(String name) {
		return (String) parameters.get(name);
	}

	public boolean getBooleanParameter(String name) {
		return (Boolean) parameters.get(name);
	}

	public int getIntParameter(String name) {
		return (Integer) parameters.get(name);
	}

	/** All parameters, in insertion order, read-only. */
	public Map<String, Object> getParameters() {
		return Collections.unmodifiableMap(parameters);
	}

	/** Every parameter as name=value. */
	public String toDetailedString() {
		return parameters.toString();
	}
}
