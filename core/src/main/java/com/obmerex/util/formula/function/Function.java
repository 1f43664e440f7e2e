package com.obmerex.util.formula.function;

import com.obmerex.util.formula.FormulaException;
import com.obmerex.util.formula.FormulaValue;

import java.util.List;

/**
 * A formula function called as @name(args). The arguments come unevaluated, as CFormula objects.
 * The name (the "id" attribute in the function file) is the key FunctionManager registers it under.
 */
public abstract class Function {

	private String name;

	public abstract FormulaValue getValue(List argList) throws FormulaException;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getId() {
		return name;
	}

	public void setId(String id) {
		this.name = id;
	}
}
