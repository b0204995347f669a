// Stand-in for the maker's expression value source (com.brarotro.tools.expr): the value of a name in an expression.
package com.brarotro.tools.expr;

public interface ValueFetcher {
	ExprValue getVariableValue(String name);
}
