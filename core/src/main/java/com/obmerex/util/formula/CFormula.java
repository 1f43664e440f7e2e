/*
 * Builds a comparison formula from a LexicalAnalyser token stream and evaluates it to a
 * FormulaValue. setContent parses one CExpression as the left side and, when a comparison operator
 * follows, a nested CFormula as the right side, so a chain of operators becomes a right-leaning
 * list of nodes. getValue evaluates both sides first, then compares them by operator code and by
 * the pair of data types, giving a boolean, dtERROR, dtUNKNOWN or a FormulaException. getId and
 * getVar merge what the left and right sides report into one result. The variable and function
 * controllers must be set before setContent, because parsing hands them to each child it creates.
 */
package com.obmerex.util.formula;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Parses and evaluates FORMULA ::= EXPR [OPERATOR FORMULA]. The grammar recurses on the right, so
 * "a < b < c" means a < (b < c). The right side is then a boolean (dtBOOL). With an int on the
 * left, "1 < 2 < 3" compares int with boolean and throws FormulaException.
 */
public class CFormula {
	/**
	 * Left operand. Every successful parse sets it; it is null before any parse and after a failed
	 * one.
	 */
	CExpression		pLeft;
	/**
	 * True only after an operator and a right-hand formula were parsed; getValue, getId and getVar
	 * test it before touching pRight or pOperator.
	 */
	boolean			bHaveRight;
	/**
	 * Right operand, itself a whole formula, so each further operator in a chain adds one more
	 * nested CFormula.
	 */
	CFormula		pRight;
	/**
	 * Token carrying only the operator's type code, which getValue switches on.
	 */
	Token			pOperator;
	/**
	 * Passed to the left expression and the right formula when setContent builds them; setting it
	 * afterwards does not reach children that already exist.
	 */
	private VariableController variableCtrl = null;
	/**
	 * Passed on the same way as variableCtrl, and only at parse time.
	 */
	private FunctionController functionCtrl = null;
	
	/**
	 * Empty formula; setContent must succeed before getValue, getId or getVar, since each of them
	 * reads pLeft.
	 */
	public CFormula()
	{
		pLeft = null;
		bHaveRight = false;
	}
	
	/**
	 * Parses at once, while both controllers are still null, so the children built here get null
	 * controllers; to give them controllers, use the no-argument constructor, call the setters,
	 * then call setContent.
	 */
	public CFormula(LexicalAnalyser rTokens)
	{
		pLeft = null;
		bHaveRight = false;
		if (!setContent(rTokens))
		{
			// A parse failure is only printed, not thrown; the object is left cleared with pLeft
			// null.
			System.out.println("General error in formula!");
		}
	}
	
	/**
	 * Drops the parse tree and resets bHaveRight so a later setContent starts from nothing; the
	 * controllers are kept.
	 */
	private void clearContent()
	{
		if (pLeft != null ) pLeft = null;
		if (bHaveRight)
		{
			pRight = null;
			pOperator = null;
		}
		pLeft = null;
		bHaveRight = false;
	}
	
	/**
	 * Appends the right side's ids onto the array returned by the left expression and returns that
	 * same array, so nested right formulas add theirs in left-to-right order. Requires a
	 * successful parse, because a failed one leaves pLeft null.
	 */
	public IdArray getId()
	{
		IdArray l = pLeft.getId();
		if (bHaveRight)
		{
			IdArray r = pRight.getId();
			l.addArray(r);
			return l;
		} else return l;
	}
	
	public void setVariableController(VariableController variableCtrl){
		this.variableCtrl = variableCtrl;
	}
	
	public void setFunctionController(FunctionController functionCtrl){
		this.functionCtrl = functionCtrl;
	}
	
	// Data types: 0 int, 1 float, 2 string, 3 boolean, 4 date, 7 BigDecimal, 8 BigInteger, 6 error.
	// Operators: -12 "!=", -11 ">=", -10 "<=", 60 "<", 61 "=", 62 ">".
	public FormulaValue getValue() throws FormulaException
	{
		// Any exception other than FormulaException, such as a NullPointerException from a missing
		// date or a NumberFormatException from new BigDecimal on text that is not a number, is
		// wrapped by the outer catch in a FormulaException with the message "Exception in
		// formula!".
		try
		{
		FormulaValue stResult = new FormulaValue();
		if (bHaveRight)
		{
			String opStr =null;
			FormulaValue stLValue = new FormulaValue();
			FormulaValue stRValue = new FormulaValue();
			// Both sides are evaluated before any type check, and pRight recurses, so a chain is
			// evaluated from its right end. For "x = 1 = 1" with x boolean, the right side gives
			// dtBOOL true, and the same-type branch of case 61 then compares x with true.
			stLValue = pLeft.getValue();
			stRValue = pRight.getValue();
			// The error type dtERROR is checked before dtUNKNOWN, so it wins when both occur. Either result
			// carries no value.
			if (stLValue.nDataType == FormulaValue.dtERROR ||
			    stRValue.nDataType == FormulaValue.dtERROR)
			{
				stResult.nDataType = FormulaValue.dtERROR;
			    return stResult;
			} 
			if (stLValue.nDataType == FormulaValue.dtUNKNOWN ||
				    stRValue.nDataType == FormulaValue.dtUNKNOWN)
		    {
				stResult.nDataType = FormulaValue.dtUNKNOWN;
			    return stResult;
		    }   else
		    	stResult.nDataType = FormulaValue.dtBOOL;
			// The result type defaults to boolean (3). An operator code outside the six handled
			// ones yields dtERROR instead of throwing.
			switch (pOperator.getType())
			{
			// Each operator case below has the same shape: set opStr for error messages, handle
			// equal types, then handle mixed numeric pairs, and throw for any other pairing.
			case -12:
				opStr = " != ";
				// Operands of the same type return from inside this block. A shared type other
				// than dtINTEGER to dtDATE, dtDECIMAL or dtBIGINTEGER leaves the result as dtBOOL without setting its value.
				if (stLValue.nDataType == stRValue.nDataType) //if same type;
				{
				  switch (stLValue.nDataType)
				  {
				  case FormulaValue.dtINTEGER:
					  stResult.bBooleanValue(stLValue.nIntValue() != stRValue.nIntValue());
				    break;
				  case FormulaValue.dtFLOAT:
					  stResult.bBooleanValue(stLValue.dFloatValue() != stRValue.dFloatValue());
				    break;
				  case FormulaValue.dtSTRING:
					  stResult.bBooleanValue(stLValue.sStringValue().compareTo(stRValue.sStringValue()) != 0);
				    break;
				  case FormulaValue.dtBOOL:
					  // XOR of two booleans is true exactly when they differ, which is inequality.
					  stResult.bBooleanValue(stLValue.bBooleanValue() ^ stRValue.bBooleanValue());
				    break;
				  case FormulaValue.dtDATE:
					  // Objects.equals treats two null dates as equal, so "!=" gives false for
					  // them instead of throwing.
					  stResult.bBooleanValue(!java.util.Objects.equals(stLValue.stDateValue(), stRValue.stDateValue()));
				   break;
				  case FormulaValue.dtDECIMAL:
					  stResult.bBooleanValue(stLValue.decimalValue().compareTo(stRValue.decimalValue()) != 0);
				   break;
				  case FormulaValue.dtBIGINTEGER:
					  stResult.bBooleanValue(stLValue.bigIntegerValue().compareTo(stRValue.bigIntegerValue()) != 0);
				   break;
				  }
				  return stResult;
				}
				//further process for difference type operation
				if (stLValue.nDataType == FormulaValue.dtINTEGER)
				{
					// The int is widened to double for the comparison, so 3 != 3.0 gives false.
					if (stRValue.nDataType == FormulaValue.dtFLOAT)
					    stResult.bBooleanValue(stLValue.nIntValue() != stRValue.dFloatValue());
					else if (stRValue.nDataType == FormulaValue.dtDECIMAL){
						// The int is turned into a BigDecimal through its string form. compareTo
						// ignores scale, so int 2 against decimal 2.00 compares as 0 and "!="
						// gives false.
						BigDecimal value = stRValue.decimalValue();
						boolean bValue = (value.compareTo(new BigDecimal(stLValue.sStringValue())) != 0);
					    stResult.bBooleanValue(bValue);
					} else if (stRValue.nDataType == FormulaValue.dtBIGINTEGER){
						BigInteger value = stRValue.bigIntegerValue();
						boolean bValue = (value.compareTo(new BigInteger(stLValue.sStringValue())) != 0);
					    stResult.bBooleanValue(bValue);
					}else throw new FormulaException("Invalid operation "+FormulaValue.dataTypeStr[stLValue.nDataType]+opStr+FormulaValue.dataTypeStr[stRValue.nDataType]);
				} else  if (stLValue.nDataType == FormulaValue.dtFLOAT)
				{
					if (stRValue.nDataType == FormulaValue.dtINTEGER)
					    stResult.bBooleanValue(stLValue.dFloatValue() != stRValue.nIntValue());
					else if (stRValue.nDataType == FormulaValue.dtDECIMAL){
						BigDecimal value = stRValue.decimalValue();
						// The float reaches BigDecimal through its string form, so the comparison
						// uses that text, not the binary double; text that is not a decimal number
						// throws NumberFormatException, which the outer catch wraps.
						boolean bValue = (value.compareTo(new BigDecimal(stLValue.sStringValue())) != 0);
					    stResult.bBooleanValue(bValue);
					} else if (stRValue.nDataType == FormulaValue.dtBIGINTEGER){
						// Float against BigInteger: both sides are converted from their strings to
						// BigDecimal, so neither is rounded to the other's type.
						BigDecimal value = new BigDecimal(stRValue.sStringValue());
						boolean bValue = (value.compareTo(new BigDecimal(stLValue.sStringValue())) != 0);
					    stResult.bBooleanValue(bValue);
					}else throw new FormulaException("Invalid operation "+FormulaValue.dataTypeStr[stLValue.nDataType]+opStr+FormulaValue.dataTypeStr[stRValue.nDataType]);
				} else if(stLValue.nDataType == FormulaValue.dtDECIMAL){
					// Decimal on the left keeps its own BigDecimal and converts the int, float or
					// BigInteger on the right from its string.
					BigDecimal value = stLValue.decimalValue();
					if (stRValue.nDataType == FormulaValue.dtINTEGER){
						boolean bValue = (value.compareTo(new BigDecimal(stRValue.sStringValue())) != 0);
					    stResult.bBooleanValue(bValue);
					}else if (stRValue.nDataType == FormulaValue.dtFLOAT){
						boolean bValue =(value.compareTo(new BigDecimal(stRValue.sStringValue())) != 0);
					    stResult.bBooleanValue(bValue);
					}else if (stRValue.nDataType == FormulaValue.dtBIGINTEGER){
						boolean bValue =(value.compareTo(new BigDecimal(stRValue.sStringValue())) != 0);
					    stResult.bBooleanValue(bValue);
					}else throw new FormulaException("Invalid operation "+FormulaValue.dataTypeStr[stLValue.nDataType]+opStr+FormulaValue.dataTypeStr[stRValue.nDataType]);
				} else if(stLValue.nDataType == FormulaValue.dtBIGINTEGER){
					// BigInteger on the left stays a BigInteger against an int, but is turned into
					// a BigDecimal through its string against float or decimal, so fractions on
					// the right are not truncated.
					BigInteger value = stLValue.bigIntegerValue();
					if (stRValue.nDataType == FormulaValue.dtINTEGER){
						boolean bValue =(value.compareTo(new BigInteger(stRValue.sStringValue())) != 0);
					    stResult.bBooleanValue(bValue);
					}else if (stRValue.nDataType == FormulaValue.dtFLOAT){
						BigDecimal lValue = new BigDecimal(stLValue.sStringValue());
						boolean bValue =(lValue.compareTo(new BigDecimal(stRValue.sStringValue())) != 0);
					    stResult.bBooleanValue(bValue);
					}else if (stRValue.nDataType == FormulaValue.dtDECIMAL){
						BigDecimal lValue = new BigDecimal(stLValue.sStringValue());
						boolean bValue =(lValue.compareTo(stRValue.decimalValue()) != 0);
					    stResult.bBooleanValue(bValue);
					}else throw new FormulaException("Invalid operation "+FormulaValue.dataTypeStr[stLValue.nDataType]+opStr+FormulaValue.dataTypeStr[stRValue.nDataType]);
				}else throw new FormulaException("Invalid operation "+FormulaValue.dataTypeStr[stLValue.nDataType]+opStr+FormulaValue.dataTypeStr[stRValue.nDataType]);
				// Mixed-type comparisons that succeed leave the switch here and return stResult at
				// the end of the try block.
				break;
			case -11:
				opStr=" >= ";
				// Same structure as "!=", with the test changed to greater-or-equal.
				if (stLValue.nDataType == stRValue.nDataType) //if same type;
				{
				  switch (stLValue.nDataType)
				  {
				  case FormulaValue.dtINTEGER:
					  stResult.bBooleanValue(stLValue.nIntValue() >= stRValue.nIntValue());
				    break;
				  case FormulaValue.dtFLOAT:
					  stResult.bBooleanValue(stLValue.dFloatValue() >= stRValue.dFloatValue());
				    break;
				  case FormulaValue.dtSTRING:
					  stResult.bBooleanValue(stLValue.sStringValue().compareTo(stRValue.sStringValue()) >= 0);
				    break;
				  case FormulaValue.dtBOOL:
					  // Booleans have no order. <, <=, > and >= on two booleans give dtERROR rather
					  // than an exception.
					  stResult.nDataType = FormulaValue.dtERROR;
				    break;
				  case FormulaValue.dtDATE:
					  // A date counts as >= when it is after the other or equal to it; a null left
					  // date throws NullPointerException, which becomes a FormulaException.
					  stResult.bBooleanValue((stLValue.stDateValue().after(stRValue.stDateValue())) ||
				   			                     (stLValue.stDateValue().equals(stRValue.stDateValue())));
				   break;
				  case FormulaValue.dtDECIMAL:
					  stResult.bBooleanValue(stLValue.decimalValue().compareTo(stRValue.decimalValue()) >= 0);
				   break;
				  case FormulaValue.dtBIGINTEGER:
					  stResult.bBooleanValue(stLValue.bigIntegerValue().compareTo(stRValue.bigIntegerValue()) >= 0);
				   break;
				  }
				  return stResult;
				}
				//further process for difference type operation
				if (stLValue.nDataType == FormulaValue.dtINTEGER)
				{
					if (stRValue.nDataType == FormulaValue.dtFLOAT)
					    stResult.bBooleanValue(stLValue.nIntValue() >= stRValue.dFloatValue());
					else if (stRValue.nDataType == FormulaValue.dtDECIMAL){
						BigDecimal value = stRValue.decimalValue();
						// The comparison is written from the right operand's side:
						// right.compareTo(left) <= 0 means left >= right. For int 5 and decimal
						// 4.5, 4.5 compared to 5 gives -1, so the result is true.
						boolean bValue = (value.compareTo(new BigDecimal(stLValue.sStringValue())) <= 0);
					    stResult.bBooleanValue(bValue);
					} else if (stRValue.nDataType == FormulaValue.dtBIGINTEGER){
						BigInteger value = stRValue.bigIntegerValue();
						boolean bValue = (value.compareTo(new BigInteger(stLValue.sStringValue())) <= 0);
					    stResult.bBooleanValue(bValue);
					}else throw new FormulaException("Invalid operation "+FormulaValue.dataTypeStr[stLValue.nDataType]+opStr+FormulaValue.dataTypeStr[stRValue.nDataType]);
				} else  if (stLValue.nDataType == FormulaValue.dtFLOAT)
				{
					if (stRValue.nDataType == FormulaValue.dtINTEGER)
					    stResult.bBooleanValue(stLValue.dFloatValue() >= stRValue.nIntValue());
					else if (stRValue.nDataType == FormulaValue.dtDECIMAL){
						// Here the float is converted and placed on the left, so the comparison
						// reads in the operator's own direction.
						BigDecimal lValue = new BigDecimal(stLValue.sStringValue());
						BigDecimal value = stRValue.decimalValue();
						boolean bValue = lValue.compareTo(value) >= 0;
					    stResult.bBooleanValue(bValue);
					} else if (stRValue.nDataType == FormulaValue.dtBIGINTEGER){
						BigDecimal lValue = new BigDecimal(stLValue.sStringValue());
						BigDecimal value = new BigDecimal(stRValue.sStringValue());
						boolean bValue = lValue.compareTo(value) >= 0;
					    stResult.bBooleanValue(bValue);
					}else throw new FormulaException("Invalid operation "+FormulaValue.dataTypeStr[stLValue.nDataType]+opStr+FormulaValue.dataTypeStr[stRValue.nDataType]);
				} else if(stLValue.nDataType == FormulaValue.dtDECIMAL){
					// Decimal on the left converts the right operand from its string, as in the
					// "!=" case.
					BigDecimal value = stLValue.decimalValue();
					if (stRValue.nDataType == FormulaValue.dtINTEGER){
						boolean bValue = (value.compareTo(new BigDecimal(stRValue.sStringValue())) >= 0);
					    stResult.bBooleanValue(bValue);
					}else if (stRValue.nDataType == FormulaValue.dtFLOAT){
						boolean bValue =(value.compareTo(new BigDecimal(stRValue.sStringValue())) >= 0);
					    stResult.bBooleanValue(bValue);
					}else if (stRValue.nDataType == FormulaValue.dtBIGINTEGER){
						boolean bValue =(value.compareTo(new BigDecimal(stRValue.sStringValue())) >= 0);
					    stResult.bBooleanValue(bValue);
					}else throw new FormulaException("Invalid operation "+FormulaValue.dataTypeStr[stLValue.nDataType]+opStr+FormulaValue.dataTypeStr[stRValue.nDataType]);
				} else if(stLValue.nDataType == FormulaValue.dtBIGINTEGER){
					// BigInteger stays exact against an int and moves to BigDecimal against float
					// or decimal.
					BigInteger value = stLValue.bigIntegerValue();
					if (stRValue.nDataType == FormulaValue.dtINTEGER){
						boolean bValue =(value.compareTo(new BigInteger(stRValue.sStringValue())) >= 0);
					    stResult.bBooleanValue(bValue);
					}else if (stRValue.nDataType == FormulaValue.dtFLOAT){
						BigDecimal lValue = new BigDecimal(stLValue.sStringValue());
						boolean bValue =(lValue.compareTo(new BigDecimal(stRValue.sStringValue())) >= 0);
					    stResult.bBooleanValue(bValue);
					}else if (stRValue.nDataType == FormulaValue.dtDECIMAL){
						BigDecimal lValue = new BigDecimal(stLValue.sStringValue());
						boolean bValue =(lValue.compareTo(stRValue.decimalValue()) >= 0);
					    stResult.bBooleanValue(bValue);
					}else throw new FormulaException("Invalid operation "+FormulaValue.dataTypeStr[stLValue.nDataType]+opStr+FormulaValue.dataTypeStr[stRValue.nDataType]);
				}else throw new FormulaException("Invalid operation "+FormulaValue.dataTypeStr[stLValue.nDataType]+opStr+FormulaValue.dataTypeStr[stRValue.nDataType]);
				break;
			case -10:
				opStr=" <= ";
				// Same structure as ">=", with the tests reversed.
				if (stLValue.nDataType == stRValue.nDataType) //if same type;
				{
				  switch (stLValue.nDataType)
				  {
				  case FormulaValue.dtINTEGER:
					  stResult.bBooleanValue(stLValue.nIntValue() <= stRValue.nIntValue());
				    break;
				  case FormulaValue.dtFLOAT:
					  stResult.bBooleanValue(stLValue.dFloatValue() <= stRValue.dFloatValue());
				    break;
				  case FormulaValue.dtSTRING:
					  stResult.bBooleanValue(stLValue.sStringValue().compareTo(stRValue.sStringValue()) <= 0);
				    break;
				  case FormulaValue.dtBOOL:
					  stResult.nDataType = FormulaValue.dtERROR;
				    break;
				  case FormulaValue.dtDATE:
					  // A date counts as <= when it is before the other or equal to it.
					  stResult.bBooleanValue((stLValue.stDateValue().before(stRValue.stDateValue())) ||
              			                         (stLValue.stDateValue().equals(stRValue.stDateValue())));
				   break;
				  case FormulaValue.dtDECIMAL:
					  stResult.bBooleanValue(stLValue.decimalValue().compareTo(stRValue.decimalValue()) <= 0);
				   break;
				  case FormulaValue.dtBIGINTEGER:
					  stResult.bBooleanValue(stLValue.bigIntegerValue().compareTo(stRValue.bigIntegerValue()) <= 0);
				   break;
				  }
				  return stResult;
				}
				//further process for difference type operation
				if (stLValue.nDataType == FormulaValue.dtINTEGER)
				{
					if (stRValue.nDataType == FormulaValue.dtFLOAT)
					    stResult.bBooleanValue(stLValue.nIntValue() <= stRValue.dFloatValue());
					else if (stRValue.nDataType == FormulaValue.dtDECIMAL){
						BigDecimal value = stRValue.decimalValue();
						// Reversed again: right.compareTo(left) >= 0 means left <= right. For int
						// 5 and decimal 5.0, compareTo gives 0, so the result is true.
						boolean bValue = (value.compareTo(new BigDecimal(stLValue.sStringValue())) >= 0);
					    stResult.bBooleanValue(bValue);
					} else if (stRValue.nDataType == FormulaValue.dtBIGINTEGER){
						BigInteger value = stRValue.bigIntegerValue();
						boolean bValue = (value.compareTo(new BigInteger(stLValue.sStringValue())) >= 0);
					    stResult.bBooleanValue(bValue);
					}else throw new FormulaException("Invalid operation "+FormulaValue.dataTypeStr[stLValue.nDataType]+opStr+FormulaValue.dataTypeStr[stRValue.nDataType]);
				} else  if (stLValue.nDataType == FormulaValue.dtFLOAT)
				{
					if (stRValue.nDataType == FormulaValue.dtINTEGER)
					    stResult.bBooleanValue(stLValue.dFloatValue() <= stRValue.nIntValue());
					else if (stRValue.nDataType == FormulaValue.dtDECIMAL){
						// Float on the left is converted from its string and compared in the
						// operator's direction.
						BigDecimal lValue = new BigDecimal(stLValue.sStringValue());
						BigDecimal value = stRValue.decimalValue();
						boolean bValue = lValue.compareTo(value) <= 0;
					    stResult.bBooleanValue(bValue);
					} else if (stRValue.nDataType == FormulaValue.dtBIGINTEGER){
						BigDecimal lValue = new BigDecimal(stLValue.sStringValue());
						BigDecimal value = new BigDecimal(stRValue.sStringValue());
						boolean bValue = lValue.compareTo(value) <= 0;
					    stResult.bBooleanValue(bValue);
					}else throw new FormulaException("Invalid operation "+FormulaValue.dataTypeStr[stLValue.nDataType]+opStr+FormulaValue.dataTypeStr[stRValue.nDataType]);
				} else if(stLValue.nDataType == FormulaValue.dtDECIMAL){
					// Decimal on the left converts the right operand from its string.
					BigDecimal value = stLValue.decimalValue();
					if (stRValue.nDataType == FormulaValue.dtINTEGER){
						boolean bValue = (value.compareTo(new BigDecimal(stRValue.sStringValue())) <= 0);
					    stResult.bBooleanValue(bValue);
					}else if (stRValue.nDataType == FormulaValue.dtFLOAT){
						boolean bValue =(value.compareTo(new BigDecimal(stRValue.sStringValue())) <= 0);
					    stResult.bBooleanValue(bValue);
					}else if (stRValue.nDataType == FormulaValue.dtBIGINTEGER){
						boolean bValue =(value.compareTo(new BigDecimal(stRValue.sStringValue())) <= 0);
					    stResult.bBooleanValue(bValue);
					}else throw new FormulaException("Invalid operation "+FormulaValue.dataTypeStr[stLValue.nDataType]+opStr+FormulaValue.dataTypeStr[stRValue.nDataType]);
				} else if(stLValue.nDataType == FormulaValue.dtBIGINTEGER){
					// BigInteger against an int stays exact; against float or decimal both sides
					// become BigDecimal.
					BigInteger value = stLValue.bigIntegerValue();
					if (stRValue.nDataType == FormulaValue.dtINTEGER){
						boolean bValue =(value.compareTo(new BigInteger(stRValue.sStringValue())) <= 0);
					    stResult.bBooleanValue(bValue);
					}else if (stRValue.nDataType == FormulaValue.dtFLOAT){
						BigDecimal lValue = new BigDecimal(stLValue.sStringValue());
						boolean bValue =(lValue.compareTo(new BigDecimal(stRValue.sStringValue())) <= 0);
					    stResult.bBooleanValue(bValue);
					}else if (stRValue.nDataType == FormulaValue.dtDECIMAL){
						BigDecimal lValue = new BigDecimal(stLValue.sStringValue());
						boolean bValue =(lValue.compareTo(stRValue.decimalValue()) <= 0);
					    stResult.bBooleanValue(bValue);
					}else throw new FormulaException("Invalid operation "+FormulaValue.dataTypeStr[stLValue.nDataType]+opStr+FormulaValue.dataTypeStr[stRValue.nDataType]);
				}else throw new FormulaException("Invalid operation "+FormulaValue.dataTypeStr[stLValue.nDataType]+opStr+FormulaValue.dataTypeStr[stRValue.nDataType]);
				break;
			case 62:
				opStr=" > ";
				// Strict greater-than; equal values give false in every branch.
				if (stLValue.nDataType == stRValue.nDataType) //if same type;
				{
				  switch (stLValue.nDataType)
				  {
				  case FormulaValue.dtINTEGER:
					  stResult.bBooleanValue(stLValue.nIntValue() > stRValue.nIntValue());
				    break;
				  case FormulaValue.dtFLOAT:
					  stResult.bBooleanValue(stLValue.dFloatValue() > stRValue.dFloatValue());
				    break;
				  case FormulaValue.dtSTRING:
					  stResult.bBooleanValue(stLValue.sStringValue().compareTo(stRValue.sStringValue()) > 0);
				    break;
				  case FormulaValue.dtBOOL:
					  stResult.nDataType = FormulaValue.dtERROR;
				    break;
				  case FormulaValue.dtDATE:
					  // Date.after is strict, so equal dates give false.
					  stResult.bBooleanValue(stLValue.stDateValue().after(stRValue.stDateValue()));
				   break;
				  case FormulaValue.dtDECIMAL:
					  // BigDecimal and BigInteger compareTo return only -1, 0 or 1, so "== 1" is
					  // the same test as "> 0".
					  stResult.bBooleanValue(stLValue.decimalValue().compareTo(stRValue.decimalValue()) == 1);
				   break;
				  case FormulaValue.dtBIGINTEGER:
					  stResult.bBooleanValue(stLValue.bigIntegerValue().compareTo(stRValue.bigIntegerValue()) == 1);
				   break;
				  }
				  return stResult;
				}
				//further process for difference type operation
				if (stLValue.nDataType == FormulaValue.dtINTEGER)
				{
					if (stRValue.nDataType == FormulaValue.dtFLOAT)
					    stResult.bBooleanValue(stLValue.nIntValue() > stRValue.dFloatValue());
					else if (stRValue.nDataType == FormulaValue.dtDECIMAL){
						BigDecimal value = stRValue.decimalValue();
						// right.compareTo(left) == -1 means right < left, that is, left > right.
						// For int 3 and decimal 2.5, 2.5 compared to 3 gives -1, so the result is
						// true.
						boolean bValue = (value.compareTo(new BigDecimal(stLValue.sStringValue())) == -1);
					    stResult.bBooleanValue(bValue);
					} else if (stRValue.nDataType == FormulaValue.dtBIGINTEGER){
						BigInteger value = stRValue.bigIntegerValue();
						boolean bValue = (value.compareTo(new BigInteger(stLValue.sStringValue())) == -1);
					    stResult.bBooleanValue(bValue);
					}else throw new FormulaException("Invalid operation "+FormulaValue.dataTypeStr[stLValue.nDataType]+opStr+FormulaValue.dataTypeStr[stRValue.nDataType]);
				} else  if (stLValue.nDataType == FormulaValue.dtFLOAT)
				{
					if (stRValue.nDataType == FormulaValue.dtINTEGER)
					    stResult.bBooleanValue(stLValue.dFloatValue() > stRValue.nIntValue());
					else if (stRValue.nDataType == FormulaValue.dtDECIMAL){
						// Float on the left is converted from its string and compared in the
						// operator's direction.
						BigDecimal lValue = new BigDecimal(stLValue.sStringValue());
						BigDecimal value = stRValue.decimalValue();
						boolean bValue = lValue.compareTo(value) == 1;
					    stResult.bBooleanValue(bValue);
					} else if (stRValue.nDataType == FormulaValue.dtBIGINTEGER){
						BigDecimal lValue = new BigDecimal(stLValue.sStringValue());
						BigDecimal value = new BigDecimal(stRValue.sStringValue());
						boolean bValue = lValue.compareTo(value) == 1;
					    stResult.bBooleanValue(bValue);
					}else throw new FormulaException("Invalid operation "+FormulaValue.dataTypeStr[stLValue.nDataType]+opStr+FormulaValue.dataTypeStr[stRValue.nDataType]);
				} else if(stLValue.nDataType == FormulaValue.dtDECIMAL){
					// Decimal on the left converts the right operand from its string; "== 1" keeps
					// the test strict.
					BigDecimal value = stLValue.decimalValue();
					if (stRValue.nDataType == FormulaValue.dtINTEGER){
						boolean bValue = (value.compareTo(new BigDecimal(stRValue.sStringValue())) == 1);
					    stResult.bBooleanValue(bValue);
					}else if (stRValue.nDataType == FormulaValue.dtFLOAT){
						boolean bValue =(value.compareTo(new BigDecimal(stRValue.sStringValue())) == 1);
					    stResult.bBooleanValue(bValue);
					}else if (stRValue.nDataType == FormulaValue.dtBIGINTEGER){
						boolean bValue =(value.compareTo(new BigDecimal(stRValue.sStringValue())) == 1);
					    stResult.bBooleanValue(bValue);
					}else throw new FormulaException("Invalid operation "+FormulaValue.dataTypeStr[stLValue.nDataType]+opStr+FormulaValue.dataTypeStr[stRValue.nDataType]);
				} else if(stLValue.nDataType == FormulaValue.dtBIGINTEGER){
					// BigInteger against an int stays exact; against float or decimal both sides
					// become BigDecimal.
					BigInteger value = stLValue.bigIntegerValue();
					if (stRValue.nDataType == FormulaValue.dtINTEGER){
						boolean bValue =(value.compareTo(new BigInteger(stRValue.sStringValue())) == 1);
					    stResult.bBooleanValue(bValue);
					}else if (stRValue.nDataType == FormulaValue.dtFLOAT){
						BigDecimal lValue = new BigDecimal(stLValue.sStringValue());
						boolean bValue =(lValue.compareTo(new BigDecimal(stRValue.sStringValue())) == 1);
					    stResult.bBooleanValue(bValue);
					}else if (stRValue.nDataType == FormulaValue.dtDECIMAL){
						BigDecimal lValue = new BigDecimal(stLValue.sStringValue());
						boolean bValue =(lValue.compareTo(stRValue.decimalValue()) == 1);
					    stResult.bBooleanValue(bValue);
					}else throw new FormulaException("Invalid operation "+FormulaValue.dataTypeStr[stLValue.nDataType]+opStr+FormulaValue.dataTypeStr[stRValue.nDataType]);
				}else throw new FormulaException("Invalid operation "+FormulaValue.dataTypeStr[stLValue.nDataType]+opStr+FormulaValue.dataTypeStr[stRValue.nDataType]);
				break;
			case 60:
				opStr=" < ";
				// Strict less-than, the mirror of case 62.
				if (stLValue.nDataType == stRValue.nDataType) //if same type;
				{
				  switch (stLValue.nDataType)
				  {
				  case FormulaValue.dtINTEGER:
					  stResult.bBooleanValue(stLValue.nIntValue() < stRValue.nIntValue());
				    break;
				  case FormulaValue.dtFLOAT:
					  stResult.bBooleanValue(stLValue.dFloatValue() < stRValue.dFloatValue());
				    break;
				  case FormulaValue.dtSTRING:
					  stResult.bBooleanValue(stLValue.sStringValue().compareTo(stRValue.sStringValue()) < 0);
				    break;
				  case FormulaValue.dtBOOL:
					  stResult.nDataType = FormulaValue.dtERROR;
				    break;
				  case FormulaValue.dtDATE:
					  // Date.before is strict, so equal dates give false.
					  stResult.bBooleanValue(stLValue.stDateValue().before(stRValue.stDateValue()));
				   break;
				  case FormulaValue.dtDECIMAL:
					  // compareTo returning -1 is the same test as "< 0" for these library types.
					  stResult.bBooleanValue(stLValue.decimalValue().compareTo(stRValue.decimalValue()) == -1);
				   break;
				  case FormulaValue.dtBIGINTEGER:
					  stResult.bBooleanValue(stLValue.bigIntegerValue().compareTo(stRValue.bigIntegerValue()) == -1);
				   break;
				  }
				  return stResult;
				}
				//further process for difference type operation
				if (stLValue.nDataType == FormulaValue.dtINTEGER)
				{
					if (stRValue.nDataType == FormulaValue.dtFLOAT)
					    stResult.bBooleanValue(stLValue.nIntValue() < stRValue.dFloatValue());
					else if (stRValue.nDataType == FormulaValue.dtDECIMAL){
						BigDecimal value = stRValue.decimalValue();
						// right.compareTo(left) == 1 means right > left, that is, left < right.
						// For int 2 and decimal 2.5, the result is true.
						boolean bValue = (value.compareTo(new BigDecimal(stLValue.sStringValue())) == 1);
					    stResult.bBooleanValue(bValue);
					} else if (stRValue.nDataType == FormulaValue.dtBIGINTEGER){
						BigInteger value = stRValue.bigIntegerValue();
						boolean bValue = (value.compareTo(new BigInteger(stLValue.sStringValue())) == 1);
					    stResult.bBooleanValue(bValue);
					}else throw new FormulaException("Invalid operation "+FormulaValue.dataTypeStr[stLValue.nDataType]+opStr+FormulaValue.dataTypeStr[stRValue.nDataType]);
				} else  if (stLValue.nDataType == FormulaValue.dtFLOAT)
				{
					if (stRValue.nDataType == FormulaValue.dtINTEGER)
					    stResult.bBooleanValue(stLValue.dFloatValue() < stRValue.nIntValue());
					else if (stRValue.nDataType == FormulaValue.dtDECIMAL){
						// Float on the left is converted from its string and compared in the
						// operator's direction.
						BigDecimal lValue = new BigDecimal(stLValue.sStringValue());
						BigDecimal value = stRValue.decimalValue();
						boolean bValue = lValue.compareTo(value) == -1;
					    stResult.bBooleanValue(bValue);
					} else if (stRValue.nDataType == FormulaValue.dtBIGINTEGER){
						BigDecimal lValue = new BigDecimal(stLValue.sStringValue());
						BigDecimal value = new BigDecimal(stRValue.sStringValue());
						boolean bValue = lValue.compareTo(value) == -1;
					    stResult.bBooleanValue(bValue);
					}else throw new FormulaException("Invalid operation "+FormulaValue.dataTypeStr[stLValue.nDataType]+opStr+FormulaValue.dataTypeStr[stRValue.nDataType]);
				} else if(stLValue.nDataType == FormulaValue.dtDECIMAL){
					// Decimal on the left converts the right operand from its string.
					BigDecimal value = stLValue.decimalValue();
					if (stRValue.nDataType == FormulaValue.dtINTEGER){
						boolean bValue = (value.compareTo(new BigDecimal(stRValue.sStringValue())) == -1);
					    stResult.bBooleanValue(bValue);
					}else if (stRValue.nDataType == FormulaValue.dtFLOAT){
						boolean bValue =(value.compareTo(new BigDecimal(stRValue.sStringValue())) == -1);
					    stResult.bBooleanValue(bValue);
					}else if (stRValue.nDataType == FormulaValue.dtBIGINTEGER){
						boolean bValue =(value.compareTo(new BigDecimal(stRValue.sStringValue())) == -1);
					    stResult.bBooleanValue(bValue);
					}else throw new FormulaException("Invalid operation "+FormulaValue.dataTypeStr[stLValue.nDataType]+opStr+FormulaValue.dataTypeStr[stRValue.nDataType]);
				} else if(stLValue.nDataType == FormulaValue.dtBIGINTEGER){
					// BigInteger against an int stays exact; against float or decimal both sides
					// become BigDecimal.
					BigInteger value = stLValue.bigIntegerValue();
					if (stRValue.nDataType == FormulaValue.dtINTEGER){
						boolean bValue =(value.compareTo(new BigInteger(stRValue.sStringValue())) == -1);
					    stResult.bBooleanValue(bValue);
					}else if (stRValue.nDataType == FormulaValue.dtFLOAT){
						BigDecimal lValue = new BigDecimal(stLValue.sStringValue());
						boolean bValue =(lValue.compareTo(new BigDecimal(stRValue.sStringValue())) == -1);
					    stResult.bBooleanValue(bValue);
					}else if (stRValue.nDataType == FormulaValue.dtDECIMAL){
						BigDecimal lValue = new BigDecimal(stLValue.sStringValue());
						boolean bValue =(lValue.compareTo(stRValue.decimalValue()) == -1);
					    stResult.bBooleanValue(bValue);
					}else throw new FormulaException("Invalid operation "+FormulaValue.dataTypeStr[stLValue.nDataType]+opStr+FormulaValue.dataTypeStr[stRValue.nDataType]);
				}else throw new FormulaException("Invalid operation "+FormulaValue.dataTypeStr[stLValue.nDataType]+opStr+FormulaValue.dataTypeStr[stRValue.nDataType]);
				break;
			case 61:
				opStr=" = ";
				// Equality mirrors case -12 with each test negated, including boolean equality and
				// null-tolerant dates.
				if (stLValue.nDataType == stRValue.nDataType) //if same type;
				{
				  switch (stLValue.nDataType)
				  {
				  case FormulaValue.dtINTEGER:
					  stResult.bBooleanValue(stLValue.nIntValue() == stRValue.nIntValue());
				    break;
				  case FormulaValue.dtFLOAT:
					  // Two doubles must match exactly; values that print alike but differ in
					  // their last bits compare unequal.
					  stResult.bBooleanValue(stLValue.dFloatValue() == stRValue.dFloatValue());
				    break;
				  case FormulaValue.dtSTRING:
					  stResult.bBooleanValue(stLValue.sStringValue().compareTo(stRValue.sStringValue()) == 0);
				    break;
				  case FormulaValue.dtBOOL:
					  stResult.bBooleanValue(stLValue.bBooleanValue() == stRValue.bBooleanValue());
				    break;
				  case FormulaValue.dtDATE:
					  // Two null dates compare as equal here.
					  stResult.bBooleanValue(java.util.Objects.equals(stLValue.stDateValue(), stRValue.stDateValue()));
				   break;
				  case FormulaValue.dtDECIMAL:
					  stResult.bBooleanValue(stLValue.decimalValue().compareTo(stRValue.decimalValue()) == 0);
				   break;
				  case FormulaValue.dtBIGINTEGER:
					  stResult.bBooleanValue(stLValue.bigIntegerValue().compareTo(stRValue.bigIntegerValue()) == 0);
				   break;
				  }
				  return stResult;
				}
				//further process for difference type operation
				if (stLValue.nDataType == FormulaValue.dtINTEGER)
				{
					if (stRValue.nDataType == FormulaValue.dtFLOAT)
					    stResult.bBooleanValue(stLValue.nIntValue() == stRValue.dFloatValue());
					else if (stRValue.nDataType == FormulaValue.dtDECIMAL){
						BigDecimal value = stRValue.decimalValue();
						// compareTo ignores scale, so int 2 equals decimal 2.00 here, which
						// BigDecimal.equals would not.
						boolean bValue = (value.compareTo(new BigDecimal(stLValue.sStringValue())) == 0);
					    stResult.bBooleanValue(bValue);
					} else if (stRValue.nDataType == FormulaValue.dtBIGINTEGER){
						BigInteger value = stRValue.bigIntegerValue();
						boolean bValue = (value.compareTo(new BigInteger(stLValue.sStringValue())) == 0);
					    stResult.bBooleanValue(bValue);
					}else throw new FormulaException("Invalid operation "+FormulaValue.dataTypeStr[stLValue.nDataType]+opStr+FormulaValue.dataTypeStr[stRValue.nDataType]);
				} else  if (stLValue.nDataType == FormulaValue.dtFLOAT)
				{
					if (stRValue.nDataType == FormulaValue.dtINTEGER)
					    stResult.bBooleanValue(stLValue.dFloatValue() == stRValue.nIntValue());
					else if (stRValue.nDataType == FormulaValue.dtDECIMAL){
						// Float and decimal compare through the float's string form.
						BigDecimal value = stRValue.decimalValue();
						boolean bValue = (value.compareTo(new BigDecimal(stLValue.sStringValue())) == 0);
					    stResult.bBooleanValue(bValue);
					} else if (stRValue.nDataType == FormulaValue.dtBIGINTEGER){
						BigDecimal value = new BigDecimal(stRValue.sStringValue());
						boolean bValue = (value.compareTo(new BigDecimal(stLValue.sStringValue())) == 0);
					    stResult.bBooleanValue(bValue);
					}else throw new FormulaException("Invalid operation "+FormulaValue.dataTypeStr[stLValue.nDataType]+opStr+FormulaValue.dataTypeStr[stRValue.nDataType]);
				} else if(stLValue.nDataType == FormulaValue.dtDECIMAL){
					// Decimal on the left converts the right operand from its string.
					BigDecimal value = stLValue.decimalValue();
					if (stRValue.nDataType == FormulaValue.dtINTEGER){
						boolean bValue = (value.compareTo(new BigDecimal(stRValue.sStringValue())) == 0);
					    stResult.bBooleanValue(bValue);
					}else if (stRValue.nDataType == FormulaValue.dtFLOAT){
						boolean bValue =(value.compareTo(new BigDecimal(stRValue.sStringValue())) == 0);
					    stResult.bBooleanValue(bValue);
					}else if (stRValue.nDataType == FormulaValue.dtBIGINTEGER){
						boolean bValue =(value.compareTo(new BigDecimal(stRValue.sStringValue())) == 0);
					    stResult.bBooleanValue(bValue);
					}else throw new FormulaException("Invalid operation "+FormulaValue.dataTypeStr[stLValue.nDataType]+opStr+FormulaValue.dataTypeStr[stRValue.nDataType]);
				} else if(stLValue.nDataType == FormulaValue.dtBIGINTEGER){
					// BigInteger against an int stays exact; against float or decimal both sides
					// become BigDecimal.
					BigInteger value = stLValue.bigIntegerValue();
					if (stRValue.nDataType == FormulaValue.dtINTEGER){
						boolean bValue =(value.compareTo(new BigInteger(stRValue.sStringValue())) == 0);
					    stResult.bBooleanValue(bValue);
					}else if (stRValue.nDataType == FormulaValue.dtFLOAT){
						BigDecimal lValue = new BigDecimal(stLValue.sStringValue());
						boolean bValue =(lValue.compareTo(new BigDecimal(stRValue.sStringValue())) == 0);
					    stResult.bBooleanValue(bValue);
					}else if (stRValue.nDataType == FormulaValue.dtDECIMAL){
						BigDecimal lValue = new BigDecimal(stLValue.sStringValue());
						boolean bValue =(lValue.compareTo(stRValue.decimalValue()) == 0);
					    stResult.bBooleanValue(bValue);
					}else throw new FormulaException("Invalid operation "+FormulaValue.dataTypeStr[stLValue.nDataType]+opStr+FormulaValue.dataTypeStr[stRValue.nDataType]);
				}else throw new FormulaException("Invalid operation "+FormulaValue.dataTypeStr[stLValue.nDataType]+opStr+FormulaValue.dataTypeStr[stRValue.nDataType]);
				break;
			default:
				// Unknown operator codes return dtERROR with no value.
				stResult.nDataType = FormulaValue.dtERROR;
				return stResult;
			}//switch
		} //if haveRight
		else return pLeft.getValue();
		return stResult;
		}catch(FormulaException fe){
			// Rethrown as is so that "Invalid operation" messages are not wrapped a second time.
			throw fe;
		}catch(Exception e){
			throw new FormulaException("Exception in formula!", e);
		}
	}
	
	/**
	 * Merges variables the same way getId merges ids: the right side's entries are added onto the
	 * left side's Var, which is returned.
	 */
	public Var getVar()
	{
		Var vl = pLeft.getVar();
		if (bHaveRight)
		{
			Var vr = pRight.getVar();
			vl.addArray(vr);
		}
		return vl;
	}
	
	//FORMULA ::= EXPR [OPERATOR FORMULA]
	//OPERATOR ::= = != < > <= >=
	public boolean setContent(LexicalAnalyser rTokens)
	{
		// Clears any earlier tree first, so calling setContent again replaces the formula instead
		// of extending it.
		clearContent();
		pLeft = new CExpression();
		// Controllers are passed down only here, at parse time.
		pLeft.setVariableController(variableCtrl);
		pLeft.setFunctionController(functionCtrl);
		// The left expression consumes tokens from the shared analyser; on failure the whole
		// formula is cleared and false is returned.
		boolean bNoError = pLeft.setContent(rTokens);
		if (!bNoError)
		{
			clearContent();
			return false;
		}
		
		// skip spaces, then read the comparison operator
		while (rTokens.getCurrentToken().getType() == -21) rTokens.nextToken();
	    Token oOperator = rTokens.getCurrentToken();
	    int nOperator = oOperator.getType();
	    // A token of type -9 or -19 right after the expression fails the parse.
	    if (nOperator == -9 || nOperator == -19)
	    {
	        clearContent();
	        return false;
	    }
	    // These terminators are left unconsumed, so the caller, for example an enclosing argument
	    // list or parenthesis, still sees the ',' or ')'.
	    if (nOperator == -1 || nOperator == 44 || nOperator == 41) // end of text, ',' or ')'
	    	return true;
	    if (nOperator == 61 || 
	    		nOperator == 60 || 
	    		nOperator == 62 || 
	    		nOperator == -10 || 
	    		nOperator == -11 || 
	    		nOperator == -12)
	    {
	        // Only the type code is kept, because getValue needs nothing else from the operator
	        // token.
	        pOperator = new Token();
	        pOperator.setType(nOperator);
	
	        // The right side is a full formula, not an expression, which gives the right
	        // recursion: "a = b < c" parses as a = (b < c).
	        pRight = new CFormula();
	        pRight.setVariableController(variableCtrl);
	        pRight.setFunctionController(functionCtrl);
	        // Set before the right side is parsed; if that parse fails, clearContent resets it.
	        bHaveRight = true;
	    } else
	    {
	        clearContent();
	        return false;
	    }
	    // parse the right side
	    rTokens.nextToken();
	    // The operator token is consumed first so the right formula starts on the token after it.
	    bNoError = pRight.setContent(rTokens);
	    if (!bNoError)
	    {
	        // Any failure deeper in the chain returns false up through each level, and each level
	        // clears itself, so no partly built tree is left behind.
	        clearContent();
	        return false;
	    }
	    // Success means the whole chain parsed and the analyser now sits on the terminator that
	    // ended it.
	    return true;
	}//setContent
}
