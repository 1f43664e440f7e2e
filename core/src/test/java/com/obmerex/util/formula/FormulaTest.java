/*
 * Runs formulas through LexicalAnalyser and CFormula and checks the type code and text of each
 * result. eval answers variables through an inline VariableController: $rows is an
 * IndexedCollection of two rows, $rate is the BigDecimal 2.5, and any other name is the string
 * "12.5". The function table is loaded once per class before any @ call is made.
 */
package com.obmerex.util.formula;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.math.BigDecimal;

import org.junit.BeforeClass;
import org.junit.Test;

import com.obmerex.emp.data.IndexedCollection;
import com.obmerex.emp.data.KeyedCollection;
import com.obmerex.emp.flow.FlowsDemoTest;

/**
 * Precedence and types of the formula engine, with variables and the functions of the webapp's function file.
 */
public class FormulaTest {

	@BeforeClass
	public static void functions() {
		FlowsDemoTest.loadFunctions();
	}

	static FormulaValue eval(String formula) throws Exception {
		LexicalAnalyser lexical = new LexicalAnalyser();
		lexical.parseTheFormula(formula);
		CFormula cformula = new CFormula();
		cformula.setVariableController(new VariableController() {
			public FormulaValue getVariableValue(String name) {
				FormulaValue value = new FormulaValue();
				if (name.equals("$rows")) {
					IndexedCollection rows = new IndexedCollection("rows");
					rows.add(new KeyedCollection("r1"));
					rows.add(new KeyedCollection("r2"));
					value.setValue(rows);
				} else if (name.equals("$rate")) {
					value.setValue(new BigDecimal("2.5"));
				} else {
					// So $amount, like any other unknown name, is a string and not a number.
					value.sStringValue("12.5");
				}
				return value;
			}
		});
		cformula.setContent(lexical);
		return cformula.getValue();
	}

	/**
	 * Compares the nDataType code and the string form, with the formula as the assertion message.
	 */
	static void check(String formula, int type, String text) throws Exception {
		FormulaValue value = eval(formula);
		assertEquals(formula, type, value.nDataType);
		assertEquals(formula, text, value.sStringValue());
	}

	@Test
	public void precedenceAndTypes() throws Exception {
		check("1 + 2 * 3", FormulaValue.dtINTEGER, "7");
		check("(1 + 2) * 3", FormulaValue.dtINTEGER, "9");
		check("10 - 4 - 3", FormulaValue.dtINTEGER, "3");
		// Two integers divide with truncation, 7/2 = 3; a float operand gives 3.5 instead.
		check("7 / 2", FormulaValue.dtINTEGER, "3");
		check("7.0 / 2", FormulaValue.dtFLOAT, "3.5");
		// A BigDecimal operand makes the result decimal: 1/2.5 = 0.4.
		check("1 / $rate", FormulaValue.dtDECIMAL, "0.4");
		check("$rate / 2", FormulaValue.dtDECIMAL, "1.25");
		// Division by zero yields a value of type dtERROR rather than an exception.
		assertEquals(FormulaValue.dtERROR, eval("1.5 / 0.0").nDataType);
		check("'ab' + 'c'", FormulaValue.dtSTRING, "abc");
		check("'b' > 'a'", FormulaValue.dtBOOL, "true");
		// An integer and a float compare by value.
		check("1 = 1.0", FormulaValue.dtBOOL, "true");
		check("!(1 = 2)", FormulaValue.dtBOOL, "true");
		check("1 != 2", FormulaValue.dtBOOL, "true");
		// "and" binds like "*" and "or" like "+", above the comparisons: comparisons need brackets
		check("(2 > 1) and (1 > 2) or (3 = 3)", FormulaValue.dtBOOL, "true");
		assertEquals(FormulaValue.dtERROR, eval("2 > 1 and 1 > 2").nDataType);
		// Comparing the string "12.5" with a number throws FormulaException instead of giving
		// dtERROR.
		try {
			eval("$amount > 100");
			fail("a string compared with a number");
		} catch (FormulaException expected) {
		}
	}

	@Test
	public void variablesAndFunctions() throws Exception {
		// With a string operand, + concatenates: "12.5" + "x".
		check("$amount + 'x'", FormulaValue.dtSTRING, "12.5x");
		check("@ToString(6 * 7)", FormulaValue.dtSTRING, "42");
		check("@ToChinessCurrencyStr($amount)", FormulaValue.dtSTRING, "壹拾贰圆伍角零分");
		// SizeOfICollection counts the two rows of $rows.
		check("@SizeOfICollection($rows) = 2", FormulaValue.dtBOOL, "true");
		try {
			// An unknown function name throws FormulaException during evaluation.
			eval("@NoSuchFunction(1)");
			fail("unknown function");
		} catch (FormulaException expected) {
		}
	}
}
