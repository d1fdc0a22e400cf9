// Stand-in for com.github.vallelor's r2dbc MySQL driver (no registry serves it), written from its callers:
// the values bound to a statement, by parameter index.
package com.github.vallelor.r2dbc.mysql;

import java.util.Map;
import java.util.TreeMap;

public class Bindings {
	private final Map<Integer, Object> current = new TreeMap<>();

	public Map<Integer, Object> current() {
		return current;
	}
}
