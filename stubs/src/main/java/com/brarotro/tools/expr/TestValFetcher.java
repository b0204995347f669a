// Stand-in for the maker's map-backed value source for tests (com.brarotro.tools.expr).
package com.brarotro.tools.expr;

import java.util.HashMap;

public class TestValFetcher implements ValueFetcher {

	private final HashMap<String, ExprValue> values;

	public TestValFetcher(HashMap<String, ExprValue> values) {
		this.values = values;
	}

	public ExprValue getVariableValue(String name) {
		return values.get(name);
	}
}
