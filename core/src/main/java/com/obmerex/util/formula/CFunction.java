/*
 * Parses and evaluates one function call. The call is a name token followed by a parenthesised,
 * comma-separated list of CFormula arguments, or, for names starting with "@ST_", by one field
 * token in place of arguments. setContent fills sName, argList or subTableField from the token
 * reader. getValue looks sName up in FunctionManager and falls back to the FunctionController, and
 * getId and getVar merge what the argument formulas report. Controllers must be set before
 * setContent, because each argument formula receives them when it is created.
 */
package com.obmerex.util.formula;

import com.obmerex.util.formula.function.Function;
import com.obmerex.util.formula.function.FunctionManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;

public class CFunction {

	/**
	 * Name as read from the token, prefix included. getValue uses it whole for FunctionManager and
	 * without its first character for the controller.
	 */
	private String sName;
    List argList = new ArrayList();
    boolean isSubTableFunction = false;
    Token subTableField = null;
    private VariableController variableCtrl = null;
    private FunctionController functionCtrl = null;

    public CFunction() {
        sName = "";
    }

    /**
     * Parses at once, before controllers can be set, and throws IllegalArgumentException when the
     * tokens do not form a call.
     */
    public CFunction(LexicalAnalyser rTokens) {
        sName = "";
        if (!setContent(rTokens)) {
            throw new IllegalArgumentException(
                    "General error in function!");
        }
    }

    /**
     * Only argList can be emptied here. The subtable flag, subTableField and sName are left as
     * they are.
     */
    private void clearContent() {
        if (sName != "") {
            argList.clear();
        }
    }

    public IdArray getId() {
        IdArray l = new IdArray();

        for (int i = 0; i < argList.size(); i++) {
            IdArray next = ( (CFormula) argList.get(i)).getId();
            l.addArray(next);
        }

        return l;

    }

	/**
	 * Month difference from the year and month fields alone, ignoring days. November to February
	 * of the next year gives 12 + (1 - 10) = 3, since Calendar.MONTH counts from 0. An end before
	 * the start gives a negative count.
	 */
	public int getInterMonth(Calendar startDate, Calendar endDate) {
		int year = endDate.get(Calendar.YEAR) - startDate.get(Calendar.YEAR);
		int month = year * 12
				+ (endDate.get(Calendar.MONTH) - startDate
						.get(Calendar.MONTH));
		return month;

	}

	public FormulaValue getValue() throws Exception {
        FormulaValue stResult = new FormulaValue();

        try {
            stResult.nDataType = FormulaValue.dtUNKNOWN;

            // A function known to FunctionManager under the full name takes precedence and
            // receives the unevaluated CFormula list, so it decides how and when each argument is
            // evaluated.
            Function function = FunctionManager.getFunction(sName);
            if (function != null) {
                return function.getValue(argList);
            }         

            if(this.functionCtrl == null) {
                throw new Exception("Function [" + this.sName +"] not defined!");
            } else {
                // Controller functions are looked up without the name's first character and
                // receive argument values evaluated left to right. An exception from any argument
                // propagates before the controller is called.
                String functionName = sName.substring(1);
                Vector args = new Vector(10);
                for (int j = 0; j < argList.size(); j++) {
                    FormulaValue fv = ((CFormula)argList.get(j)).getValue();
                    args.addElement(fv);
                }
                return functionCtrl.getFunctionValue(functionName, args);                
            }
        } catch (Exception e) {            
            throw e;
        }
    }

    public Var getVar() {
        Var l = new Var();

        for (int i = 0; i < argList.size(); i++) {
            Var next = ( (CFormula) argList.get(i)).getVar();
            l.addArray(next);
        }

        return l;
    }
    /**
     * Checks that the trimmed text holds only the digits 0-9. " 42 " passes, while "-4" and "4.2"
     * fail. Text that is empty after trimming passes, because the loop never runs.
     */
    public boolean isAllNumber(String numberString) {
		char curchar = '0';

		numberString = numberString.trim();

		for (int i = 0; i < numberString.length(); i++) {
			curchar = numberString.charAt(i);
			if ((curchar < '0') || (curchar > '9'))
				return false;
		}

		return true;
	}
    public boolean setContent(LexicalAnalyser rTokens) {
        clearContent();

        // the current token must be a function name
        if (rTokens.getCurrentToken().getType() != -8) {
            return false;
        }

        sName = rTokens.getCurrentToken().getTokenName();

        // Length is checked first, so substring(0,4) cannot throw on short names.
        if(sName.length() >= 4) {
            if(sName.substring(0,4).compareTo("@ST_") == 0) {
              this.isSubTableFunction = true;
            }
        }

        rTokens.nextToken();

        // ignore space
        while(true) {
           // ignore space
           if (rTokens.getCurrentToken().getType() == -21) {
              rTokens.nextToken();
           }
           else {
             break;
           }
        }

        Token oOperator = rTokens.getCurrentToken();
        int nOperator = oOperator.getType();

        // Token types -9 and -19 fail the parse here, before the '(' test.
        if ( (nOperator == -9) || (nOperator == -19)) {
            clearContent();
            return false;
        }

        if (rTokens.getCurrentToken().getType() != '(') {
            return false;
        }

        rTokens.nextToken();

        // ignore space
        while(true) {
           // ignore space
           if (rTokens.getCurrentToken().getType() == -21) {
              rTokens.nextToken();
           }
           else {
             break;
           }
        }

        // An "@ST_" call accepts exactly one token of type -7 and then ')', with -21 tokens
        // skipped between them. No argument formulas are parsed.
        if (this.isSubTableFunction) {
          this.subTableField = rTokens.getCurrentToken();
          if (this.subTableField.getType() != -7) {
            clearContent();
            return false;
          }

          rTokens.nextToken();

          // ignore space
          while(true) {
            // ignore space
            if (rTokens.getCurrentToken().getType() == -21) {
              rTokens.nextToken();
            }
           else {
             break;
           }
          }

          nOperator = rTokens.getCurrentToken().getType();

          if (nOperator != ')') {
            clearContent();
            return false;
          } else {
            rTokens.nextToken();
            return true;
          }
        }

        oOperator = rTokens.getCurrentToken();
        nOperator = oOperator.getType();

        if ( (nOperator == -9) || (nOperator == -19)) {
            clearContent();
            return false;
        }

        // Empty parentheses form a valid call with no arguments.
        if (rTokens.getCurrentToken().getType() == ')') {
            rTokens.nextToken();
            return true;
        }

        while (true) {
            CFormula pFormula = new CFormula();
            pFormula.setVariableController(this.variableCtrl);
            pFormula.setFunctionController(this.functionCtrl);
            // The formula is added before it parses, so on failure clearContent removes it
            // together with the rest.
            argList.add(pFormula);

            if (!pFormula.setContent(rTokens)) {
                clearContent();
                return false;
            }

            // After each argument the current token decides: ',' starts another argument, and
            // anything else ends the list and must be ')'.
            nOperator = rTokens.getCurrentToken().getType();

            if (nOperator == ',') {
                rTokens.nextToken();
            } else {
                break;
            }
        }

        if (nOperator == ')') {
            // On success the reader is left just past ')'.
            rTokens.nextToken();
            return true;
        } else {
            clearContent();
            return false;
        }
    }

    public void setFunctionController(FunctionController functionCtrl) {
        this.functionCtrl = functionCtrl;
    }

    public void setVariableController(VariableController variableCtrl) {
        this.variableCtrl = variableCtrl;
    }

    /**
     * Adds to a numeric string while keeping its width. "0099" plus 2 gives "0101". A longer sum
     * keeps only its last digits, so "99" plus 5 gives "04". Text that is not an int counts as 0.
     */
    private String stringAddInt(String s, int add)
    {
      String n = null;
      int i = 0;
      try {
        i = Integer.parseInt(s);
      }
      catch (Exception e) {
        i = 0;
      }
      i = i + add;
      n = String.valueOf(i);
      int len = s.length();
      int newLen = n.length();
      for (int j=0; j<(len-newLen); j++) {
        n = "0" + n;
      }

      n = n.substring(n.length() - len);

      return n;
    }

    private String stringAddBigInt(String s, String bigInt) {
      return EChannelsMath.addBigDecimal(s,bigInt);
    }

}
