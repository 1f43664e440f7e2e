package com.obmerex.util.formula.function;

import java.util.Hashtable;
import java.util.Map;

/**
 * Process-wide registry of formula functions, filled from the function file: a bean of this
 * class gets each child function through addFunction.
 */
public class FunctionManager {

	private static Map functions = new Hashtable();

	public FunctionManager() {
	}

	/**
	 * Registers under the function's name, or its class's simple name when it has none. A later
	 * function of the same name replaces the earlier one.
	 */
	public void addFunction(Function function) {
		String name = function.getName();
		if (name == null)
			name = function.getClass().getSimpleName();
		functions.put(name, function);
	}

	/**
	 * Looks the name up as given, then without a leading '@', so "@ToString" finds "ToString".
	 * Returns null when unknown.
	 */
	public static Function getFunction(String name) {
		if (name == null)
			return null;
		Function function = (Function) functions.get(name);
		if (function == null && name.startsWith("@"))
			function = (Function) functions.get(name.substring(1));
		return function;
	}
}
