package com.ixvatro.common.commands;

import java.util.HashMap;

/**
 * An action asked of the host, e.g. "SHOW_TRIP_ON_MAP", with named parameters such as "TRIP".
 */
public class Command {

	private final String name;
	private final HashMap<String, Object> parameters = new HashMap<String, Object>();

	public Command(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * A later value under the same key replaces the earlier one.
	 */
	public void setParameter(String key, Object value) {
		parameters.put(key, value);
	}

	/**
	 * Null when the parameter was not set.
	 */
	public Object getParameter(String key) {
		return parameters.get(key);
	}
}
