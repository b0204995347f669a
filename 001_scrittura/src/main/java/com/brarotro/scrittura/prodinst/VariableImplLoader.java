package com.brarotro.scrittura.prodinst;

/**
 * Registers the implementation of each value type used by the product definitions.
 */
public final class VariableImplLoader {
	/**
	 * Must run before any getImpl call. Names that share an implementation store their values the
	 * same way.
	 */
	public static void LoadVariableImpls() {
		VariableImpl text = new VariableImplString();
		VariableImpl.register("String", text);
		VariableImpl.register("OneOf", text);
		VariableImpl.register("MultipleOf", text);
		VariableImpl number = new VariableImplNumber();
		VariableImpl.register("Integer", number);
		VariableImpl.register("Double", number);
		VariableImpl.register("CurrencyAmount", new VariableImplMoney());
		VariableImpl.register("Date", new VariableImplDate());
	}
}
