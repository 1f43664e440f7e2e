/*
 * Parses and evaluates one precedence level of a formula: a chain of CThirdExpression operands
 * joined by multiply, divide or logical and. setContent reads tokens from a LexicalAnalyser. It
 * stores the first operand in pLeft and each later operator with its right operand in two parallel
 * lists, then stops at a terminating token, which it leaves unconsumed. getValue folds the chain
 * from left to right, feeding each partial result back in as the next left value, while getId and
 * getVar gather data from every operand without evaluating anything. The variable and function
 * controllers are passed to operands as they are built, so they must be set before parsing, and
 * every query needs a successful parse first.
 */
package com.obmerex.util.formula;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.List;

/**
 * One level of a formula: a left operand followed by any number of "*", "/" or "and" operators,
 * each with its own right operand, all of type CThirdExpression.
 */
public class CSecondExpression {
    /**
     * First operand of the chain; it is null before any parse and again after a failed one.
     */
    private CThirdExpression pLeft;
    private boolean bHaveRight;

    /**
     * Operator tokens in source order, one for each right operand; getValue reads only their type
     * and casts each entry back to Token.
     */
    List operatorVector = new ArrayList();
    /**
     * Right operands, parallel to operatorVector: entry i is the operand written after operator i.
     */
    List rExpressionVector = new ArrayList();

    /**
     * Copied into every operand that setContent creates; it stays null unless the setter runs
     * before parsing.
     */
    private VariableController variableCtrl = null;
    private FunctionController functionCtrl = null;

    /**
     * Leaves the object empty; the caller sets the controllers and then calls setContent to fill
     * it.
     */
    public CSecondExpression() {
        pLeft = null;
    }

    public CSecondExpression( LexicalAnalyser rTokens ) {
        pLeft = null;

        // This constructor parses before any controller can be set, so its operands get null
        // controllers. On failure only a message is printed, and the object is left empty with
        // pLeft null.
        if (setContent(rTokens) == false) {
            System.out.println ("General error in second level expression !");
        }
    }

    /**
     * Resets to the unparsed state, with both lists emptied and pLeft null. setContent calls this
     * before parsing and after each failure, so a failed parse leaves no partial chain behind.
     */
    private void clearContent() {
        if (pLeft != null) {
            pLeft = null;
        }
        
        operatorVector.clear();
        rExpressionVector.clear();

        pLeft = null;
    }

    /**
     * Combines the ids of the left operand and of every right operand, in order, into the array
     * returned by the left operand.
     */
    public IdArray getId () {
        int i;
        CThirdExpression pRight;
        IdArray leftIds,rightIds;

        // Right operands that a false "and" would skip at evaluation still add their ids, because
        // this walks the parsed operands without evaluating them.
        leftIds = pLeft.getId();
        
        for (i=0; i<rExpressionVector.size(); i++) {
            pRight = (CThirdExpression)rExpressionVector.get(i);
            rightIds = pRight.getId();
            leftIds.addArray(rightIds);
        }

        return leftIds;
    }

    /**
     * Evaluates the operands left to right. Mixed numeric types are promoted as the branches below
     * show, error and null values propagate, and unsupported type pairs throw a FormulaException.
     */
    public FormulaValue getValue() throws Exception
    {
        int i;
        CThirdExpression pRight = null;
        FormulaValue stResult;
        Token pOperator = null;
        stResult = new FormulaValue();

        try {
            // With no operator the left operand's value is returned directly.
            if (operatorVector.size() > 0) {
                FormulaValue stLValue = new FormulaValue();
                FormulaValue stRValue = new FormulaValue();
                String opStr = null;

                // Evaluated once only; from here on stLValue holds the running result rather than
                // this operand's value.
                stLValue = pLeft.getValue();

                for (i=0; i<operatorVector.size(); i++) {
                    // Each step gets a fresh result object, so the previous result, still
                    // referenced by stLValue, is read unchanged while this one is filled.
                    stResult = new FormulaValue();
                    pOperator = (Token)operatorVector.get(i);
                    pRight = (CThirdExpression)rExpressionVector.get(i);
                    // data type 6 is an error value, 5 is a null value
                    if (pOperator.getType() != -14) {
                        // For multiply and divide the right operand is evaluated before either
                        // type is checked, so its side effects happen even when the left side is
                        // already an error.
                        stRValue = pRight.getValue();
                        // An error value on either side wins over a null value. Either one ends
                        // the whole evaluation at once, and the remaining operators are never
                        // applied.
                        if ((stLValue.nDataType == FormulaValue.dtERROR) ||
                            (stRValue.nDataType == FormulaValue.dtERROR)) {
                            stResult.nDataType = FormulaValue.dtERROR;
                            return stResult;
                        }
                        else if ((stLValue.nDataType == FormulaValue.dtUNKNOWN) ||
                            (stRValue.nDataType == FormulaValue.dtUNKNOWN)) {
                            stResult.nDataType = FormulaValue.dtUNKNOWN;
                            return stResult;
                        }
                    } else { 
                        // For "and" only the left operand is checked here and the right one is not
                        // evaluated yet, so that a false left side can skip the right side
                        // entirely below.
                        if (stLValue.nDataType == FormulaValue.dtERROR) {
                            stResult.nDataType = FormulaValue.dtERROR;
                            return stResult;
                        }
                        else if (stLValue.nDataType == FormulaValue.dtUNKNOWN) {
                            stResult.nDataType = FormulaValue.dtUNKNOWN;
                            return stResult;
                        }
                    }
                    
                    // Types 42, 47 and -14 are the only operators setContent accepts; any other
                    // type reaches the default branch and yields an error value.
                    switch (pOperator.getType()) {
                    case 42:
                        /** mul */
                        opStr=" * ";
                        // Matching types keep their type: 6 * 7 with two integers gives the
                        // integer 42, and 1.5 * 2.0 with two floats gives the float 3.0.
                        if (stLValue.nDataType == stRValue.nDataType) {
                            stResult.nDataType = stLValue.nDataType;
                            switch (stLValue.nDataType) {
                            	case FormulaValue.dtINTEGER:
                                	//整型
                                	stResult.nIntValue(stLValue.nIntValue() * stRValue.nIntValue());
                                	break;
                            	case FormulaValue.dtFLOAT:
                                	stResult.dFloatValue(stLValue.dFloatValue() * stRValue.dFloatValue());
                                	break;
                            	// dtSTRING, dtBOOL and dtDATE give an error value when both sides have the
                            	// same type, while mismatched pairs that are not handled throw a
                            	// FormulaException.
                            	case FormulaValue.dtSTRING:
                                	stResult.nDataType = FormulaValue.dtERROR;
                                	break;
                            	case FormulaValue.dtBOOL:
                                	stResult.nDataType = FormulaValue.dtERROR;
                                	break;
                            	case FormulaValue.dtDATE:
                                	stResult.nDataType = FormulaValue.dtERROR;
                                	break;
                            	// BigDecimal multiplication is exact and adds the scales, so 1.5 *
                            	// 2.25 gives 3.375 with no rounding.
                            	case FormulaValue.dtDECIMAL:
                                	//实数
                                	stResult.dDecimalValue( stLValue.decimalValue().multiply( 
                                	                stRValue.decimalValue() ) );   
                                	break;
                            	case FormulaValue.dtBIGINTEGER:
                                	//长整型
                                	stResult.dBigIntegerValue( stLValue.bigIntegerValue().multiply( 
                                	                stRValue.bigIntegerValue() ) );   
                                	break;
                        	}
                        }
                        else if (stLValue.nDataType == FormulaValue.dtINTEGER) {
                        	//检查整型
                        	if (stRValue.nDataType == FormulaValue.dtFLOAT) {
                                // Integer with float becomes a float computed in double
                                // arithmetic, so 3 * 0.5 gives 1.5.
                                stResult.nDataType = FormulaValue.dtFLOAT;
                                stResult.dFloatValue(stLValue.nIntValue() * stRValue.dFloatValue());
                        	}
                        	else if (stRValue.nDataType == FormulaValue.dtDECIMAL) {
                        		// Integer with decimal is promoted to decimal, so 3 * 1.25 gives
                        		// the decimal 3.75.
                        		stResult.nDataType = FormulaValue.dtDECIMAL;
                        		// The integer is rebuilt from its text form, so that text must
                        		// parse as a number. A parse failure is wrapped by the outer
                        		// catch.
                        		BigDecimal lValue = new BigDecimal( stLValue.sStringValue());
                        		BigDecimal value = lValue.multiply(stRValue.decimalValue());
                        		stResult.dDecimalValue(value);
                        	} else if (stRValue.nDataType == FormulaValue.dtBIGINTEGER) {
                        		// Integer with big integer is promoted to big integer, again by
                        		// parsing the integer's text, so 3 times a big integer 10^20 gives
                        		// 3 followed by 20 zeros.
                        		stResult.nDataType = FormulaValue.dtBIGINTEGER;
                        		BigInteger lValue = new BigInteger( stLValue.sStringValue());
                        		BigInteger value = lValue.multiply(stRValue.bigIntegerValue());
                        		stResult.dBigIntegerValue(value);
                        	} 
                        	else
                                throw new FormulaException("Invalid operation: " +
                                FormulaValue.dataTypeStr[stLValue.nDataType] + opStr + FormulaValue.dataTypeStr[stRValue.nDataType]);

                        }
                        else if (stLValue.nDataType == FormulaValue.dtFLOAT) {
                        	//检查浮点数
                            if (stRValue.nDataType == FormulaValue.dtINTEGER) {
                            	// Float with integer mirrors integer with float and yields a
                            	// float.
                            	stResult.nDataType = FormulaValue.dtFLOAT;
                            	stResult.dFloatValue(stLValue.dFloatValue() * stRValue.nIntValue());
                            }
                            else if (stRValue.nDataType == FormulaValue.dtDECIMAL) {
                            	stResult.nDataType = FormulaValue.dtDECIMAL;
                        		// The float's text form is parsed into a BigDecimal. Text that
                        		// BigDecimal cannot parse throws NumberFormatException, which the
                        		// outer catch wraps in a FormulaException.
                        		BigDecimal lValue = new BigDecimal( stLValue.sStringValue());
                        		BigDecimal value = lValue.multiply(stRValue.decimalValue());
                        		stResult.dDecimalValue(value);
                            }
                            else if (stRValue.nDataType == FormulaValue.dtBIGINTEGER) {
                            	//转换成高精度
                            	stResult.nDataType = FormulaValue.dtDECIMAL;
                        		BigDecimal lValue = new BigDecimal( stLValue.sStringValue());
                        		//转换成高精度
                        		BigDecimal rValue = new BigDecimal( stRValue.sStringValue() );
                        		BigDecimal value = lValue.multiply(rValue);
                        		stResult.dDecimalValue(value);
                            }
                            else
                                throw new FormulaException("Invalid operation: " +
                                	FormulaValue.dataTypeStr[stLValue.nDataType] + opStr + FormulaValue.dataTypeStr[stRValue.nDataType]);
                        } else if (stLValue.nDataType == FormulaValue.dtDECIMAL) {
                        	//检查实数
                        	BigDecimal value = stLValue.decimalValue();
                        	
                            // A decimal on the left wins over each numeric right type: every right
                            // side is parsed from its text, and each branch here yields a decimal.
                            if (stRValue.nDataType == FormulaValue.dtINTEGER) {
                            	stResult.nDataType = FormulaValue.dtDECIMAL;
                            	// The right integer goes through its text form, so 2.5 * 4 gives
                            	// the decimal 10.0.
                            	BigDecimal nvalue = value.multiply(new BigDecimal(stRValue.sStringValue()));
                            	stResult.dDecimalValue(nvalue);
                            }
                            else if (stRValue.nDataType == FormulaValue.dtFLOAT) {
                            	stResult.nDataType = FormulaValue.dtDECIMAL;
                            	BigDecimal nvalue = value.multiply(new BigDecimal(stRValue.sStringValue()));
                            	stResult.dDecimalValue(nvalue);
                            }
                            else if (stRValue.nDataType == FormulaValue.dtBIGINTEGER) {
                            	//转化成高精度数据类型
                            	stResult.nDataType = FormulaValue.dtDECIMAL;
                            	BigDecimal nvalue = value.multiply(new BigDecimal(stRValue.sStringValue()));
                            	stResult.dDecimalValue(nvalue);
                            }
                            else
                                throw new FormulaException("Invalid operation: " +
                                	FormulaValue.dataTypeStr[stLValue.nDataType] + opStr + FormulaValue.dataTypeStr[stRValue.nDataType]);
                        }  else if (stLValue.nDataType == FormulaValue.dtBIGINTEGER) {
                        	//检查长整型
                        	BigInteger value = stLValue.bigIntegerValue();
                        	
                            // Big integer with integer stays a big integer, but with a float or a
                            // decimal it becomes a decimal, as in the float and decimal branches
                            // above.
                            if (stRValue.nDataType == FormulaValue.dtINTEGER) {
                            	stResult.nDataType = FormulaValue.dtBIGINTEGER;
                            	BigInteger nvalue = value.multiply(new BigInteger(stRValue.sStringValue()));
                            	stResult.dBigIntegerValue(nvalue);
                            }
                            else if (stRValue.nDataType == FormulaValue.dtFLOAT) {
                            	//转换成高精度数据类型
                            	stResult.nDataType = FormulaValue.dtDECIMAL;
                        		// The big integer is parsed from its text here rather than read
                        		// with bigIntegerValue, so both sides arrive as BigDecimal.
                        		BigDecimal lValue = new BigDecimal( stLValue.sStringValue());
                        		//转换成高精度
                        		BigDecimal rValue = new BigDecimal( stRValue.sStringValue() );
                        		BigDecimal nvalue = lValue.multiply(rValue);
                        		stResult.dDecimalValue(nvalue);
                            }
                            else if (stRValue.nDataType == FormulaValue.dtDECIMAL) {
                            	//转化成高精度数据类型
                            	stResult.nDataType = FormulaValue.dtDECIMAL;
                        		BigDecimal lValue = new BigDecimal( stLValue.sStringValue());
                        		BigDecimal nvalue = lValue.multiply(stRValue.decimalValue());
                        		stResult.dDecimalValue(nvalue);
                            }
                            else
                                throw new FormulaException("Invalid operation: " +
                                	FormulaValue.dataTypeStr[stLValue.nDataType] + opStr + FormulaValue.dataTypeStr[stRValue.nDataType]);
                        } else
                            throw new FormulaException("Invalid operation: " +
                            	FormulaValue.dataTypeStr[stLValue.nDataType] + opStr + FormulaValue.dataTypeStr[stRValue.nDataType]);
                        // Mismatched pairs whose left side is not one of the four numeric types
                        // handled above, such as a string with a number, throw before this break.
                        break;
                    case 47:
                        /** divide */
                        opStr=" / ";
                        // Same-type division mirrors multiplication; the integer and float cases
                        // add zero checks, and the decimal case adds rounding.
                        if (stLValue.nDataType == stRValue.nDataType) {
                            stResult.nDataType = stLValue.nDataType;
                            switch (stLValue.nDataType) {
                            	// Integer division truncates toward zero, so 7 / 2 gives 3 and -7
                            	// / 2 gives -3; a zero divisor gives an error value instead of an
                            	// exception.
                            	case FormulaValue.dtINTEGER:
                                	//整型
                                	if (stRValue.nIntValue() == 0)
                                    	stResult.nDataType = FormulaValue.dtERROR;
                                	else
                                    	stResult.nIntValue(stLValue.nIntValue() / stRValue.nIntValue());
                                	break;
                            	case FormulaValue.dtFLOAT:
                                	// The zero test turns a zero divisor into an error value
                                	// rather than an infinity. If anything in the block throws,
                                	// the error value keeps the exception message as its string.
                                	try
                                	{
                                    	if (stRValue.dFloatValue() == 0)
                                    	    stResult.nDataType = FormulaValue.dtERROR;
                                    	else
                                    	    stResult.dFloatValue(stLValue.dFloatValue() / stRValue.dFloatValue());
                                	}
                                	catch ( Exception e )
                                	{
                                    	stResult.nDataType = FormulaValue.dtERROR;
                                    	stResult.sStringValue( e.getMessage() );
                                	}
                                	break;
                            	case FormulaValue.dtSTRING:
                                	stResult.nDataType = FormulaValue.dtERROR;
                                	break;
                            	case FormulaValue.dtBOOL:
                                	stResult.nDataType = FormulaValue.dtERROR;
                                	break;
                            	case FormulaValue.dtDATE:
                                	stResult.nDataType = FormulaValue.dtERROR;
                                	break;
                            	// Decimal division is rounded to MathContext.DECIMAL128, which is
                            	// 34 significant digits with half-even rounding, so 1 / 3 gives
                            	// 0.333… with 34 threes instead of failing on a non-terminating
                            	// expansion. A zero divisor throws ArithmeticException, which the
                            	// outer catch wraps.
                            	case FormulaValue.dtDECIMAL:
                                	//实数
                                	stResult.dDecimalValue( stLValue.decimalValue().divide( 
                                	                stRValue.decimalValue(), MathContext.DECIMAL128 ) );   
                                	break;
                            	// BigInteger division truncates like integer division, so 7 / 2
                            	// gives 3, but a zero divisor throws ArithmeticException rather
                            	// than giving an error value.
                            	case FormulaValue.dtBIGINTEGER:
                                	//长整型
                                	stResult.dBigIntegerValue( stLValue.bigIntegerValue().divide( 
                                	                stRValue.bigIntegerValue() ) );   
                                	break;
                        	}
                        }
                        else if (stLValue.nDataType == FormulaValue.dtINTEGER) {
                        	//检查整型
                        	if (stRValue.nDataType == FormulaValue.dtFLOAT) {
                                // The float type is set first and replaced by the error type only
                                // when the divisor is zero, so 1 / 0.0 gives an error value and 1
                                // / 0.5 gives 2.0.
                                stResult.nDataType = FormulaValue.dtFLOAT;
                                if (stRValue.dFloatValue() == 0)
                                    stResult.nDataType = FormulaValue.dtERROR;
                                else
                                    stResult.dFloatValue(stLValue.nIntValue() / stRValue.dFloatValue());
                        	}
                        	else if (stRValue.nDataType == FormulaValue.dtDECIMAL) {
                        		stResult.nDataType = FormulaValue.dtDECIMAL;
                        		BigDecimal lValue = new BigDecimal( stLValue.sStringValue());
                        		BigDecimal value = lValue.divide(stRValue.decimalValue(), MathContext.DECIMAL128);
                        		stResult.dDecimalValue(value);
                        	} else if (stRValue.nDataType == FormulaValue.dtBIGINTEGER) {
                        		// Integer over big integer stays a big integer and truncates: 7
                        		// divided by a big integer 2 gives 3.
                        		stResult.nDataType = FormulaValue.dtBIGINTEGER;
                        		BigInteger lValue = new BigInteger( stLValue.sStringValue());
                        		BigInteger value = lValue.divide(stRValue.bigIntegerValue());
                        		stResult.dBigIntegerValue(value);
                        	} 
                        	else
                                throw new FormulaException("Invalid operation: " +
                                FormulaValue.dataTypeStr[stLValue.nDataType] + opStr + FormulaValue.dataTypeStr[stRValue.nDataType]);

                        }
                        else if (stLValue.nDataType == FormulaValue.dtFLOAT) {
                        	//检查浮点数
                            if (stRValue.nDataType == FormulaValue.dtINTEGER) {
                            	// As with an integer on the left, a zero integer divisor replaces
                            	// the float type with the error type, so 1.5 / 0 gives an error
                            	// value.
                            	stResult.nDataType = FormulaValue.dtFLOAT;
                            	if (stRValue.nIntValue() == 0)
                            	    stResult.nDataType = FormulaValue.dtERROR;
                            	else
                            	    stResult.dFloatValue(stLValue.dFloatValue() / stRValue.nIntValue());
                            }
                            else if (stRValue.nDataType == FormulaValue.dtDECIMAL) {
                            	stResult.nDataType = FormulaValue.dtDECIMAL;
                        		BigDecimal lValue = new BigDecimal( stLValue.sStringValue());
                        		BigDecimal value = lValue.divide(stRValue.decimalValue(), MathContext.DECIMAL128);
                        		stResult.dDecimalValue(value);
                            }
                            else if (stRValue.nDataType == FormulaValue.dtBIGINTEGER) {
                            	//转换成高精度
                            	stResult.nDataType = FormulaValue.dtDECIMAL;
                        		BigDecimal lValue = new BigDecimal( stLValue.sStringValue());
                        		//转换成高精度
                        		BigDecimal rValue = new BigDecimal( stRValue.sStringValue() );
                        		// Both sides are decimals here, so a float over a big integer is
                        		// rounded to 34 digits rather than truncated: 1.0 over 3 gives
                        		// 0.333… .
                        		BigDecimal value = lValue.divide(rValue, MathContext.DECIMAL128);
                        		stResult.dDecimalValue(value);
                            }
                            else
                                throw new FormulaException("Invalid operation: " +
                                	FormulaValue.dataTypeStr[stLValue.nDataType] + opStr + FormulaValue.dataTypeStr[stRValue.nDataType]);
                        } else if (stLValue.nDataType == FormulaValue.dtDECIMAL) {
                        	//检查实数
                        	BigDecimal value = stLValue.decimalValue();
                        	
                            // Each divisor is rebuilt as a BigDecimal from its text, whatever its
                            // numeric type; a zero divisor throws, and the outer catch wraps it.
                            if (stRValue.nDataType == FormulaValue.dtINTEGER) {
                            	stResult.nDataType = FormulaValue.dtDECIMAL;
                            	BigDecimal nvalue = value.divide(new BigDecimal(stRValue.sStringValue()),
                            					MathContext.DECIMAL128);
                            	stResult.dDecimalValue(nvalue);
                            }
                            else if (stRValue.nDataType == FormulaValue.dtFLOAT) {
                            	stResult.nDataType = FormulaValue.dtDECIMAL;
                            	BigDecimal nvalue = value.divide(new BigDecimal(stRValue.sStringValue()),
                            					MathContext.DECIMAL128);
                            	stResult.dDecimalValue(nvalue);
                            }
                            else if (stRValue.nDataType == FormulaValue.dtBIGINTEGER) {
                            	//转化成高精度数据类型
                            	stResult.nDataType = FormulaValue.dtDECIMAL;
                            	BigDecimal nvalue = value.divide(new BigDecimal(stRValue.sStringValue()), 
                            					MathContext.DECIMAL128);
                            	stResult.dDecimalValue(nvalue);
                            }
                            else
                                throw new FormulaException("Invalid operation: " +
                                	FormulaValue.dataTypeStr[stLValue.nDataType] + opStr + FormulaValue.dataTypeStr[stRValue.nDataType]);
                        }  else if (stLValue.nDataType == FormulaValue.dtBIGINTEGER) {
                        	//检查长整型
                        	BigInteger value = stLValue.bigIntegerValue();
                        	
                            if (stRValue.nDataType == FormulaValue.dtINTEGER) {
                            	stResult.nDataType = FormulaValue.dtBIGINTEGER;
                            	// Big integer over integer truncates, and a zero integer divisor
                            	// throws here, whereas integer over integer gives an error value
                            	// instead.
                            	BigInteger nvalue = value.divide(new BigInteger(stRValue.sStringValue()));
                            	stResult.dBigIntegerValue(nvalue);
                            }
                            else if (stRValue.nDataType == FormulaValue.dtFLOAT) {
                            	//转换成高精度数据类型
                            	stResult.nDataType = FormulaValue.dtDECIMAL;
                        		// With a float divisor the quotient becomes a decimal, so 7 over
                        		// 2.0 gives 3.5 instead of the truncated 3.
                        		BigDecimal lValue = new BigDecimal( stLValue.sStringValue());
                        		//转换成高精度
                        		BigDecimal rValue = new BigDecimal( stRValue.sStringValue() );
                        		BigDecimal nvalue = lValue.divide(rValue, MathContext.DECIMAL128);
                        		stResult.dDecimalValue(nvalue);
                            }
                            else if (stRValue.nDataType == FormulaValue.dtDECIMAL) {
                            	//转化成高精度数据类型
                            	stResult.nDataType = FormulaValue.dtDECIMAL;
                        		BigDecimal lValue = new BigDecimal( stLValue.sStringValue());
                        		BigDecimal nvalue = lValue.divide(stRValue.decimalValue(), MathContext.DECIMAL128);
                        		stResult.dDecimalValue(nvalue);
                            }
                            else
                                throw new FormulaException("Invalid operation: " +
                                	FormulaValue.dataTypeStr[stLValue.nDataType] + opStr + FormulaValue.dataTypeStr[stRValue.nDataType]);
                        } else
                            throw new FormulaException("Invalid operation: " +
                            	FormulaValue.dataTypeStr[stLValue.nDataType] + opStr + FormulaValue.dataTypeStr[stRValue.nDataType]);
                        break;
                    case -14:
                        /** and */
                        if (stLValue.nDataType == FormulaValue.dtBOOL) {
                            stResult.nDataType = FormulaValue.dtBOOL;
                            // When the left side is false the right operand is never evaluated, so
                            // any error or null value it would give does not show up in the
                            // result.
                            if (stLValue.bBooleanValue() == false) {
                            	stResult.bBooleanValue(false);
                            } else {
                                // Reached only when the left side is true, so the result simply
                                // equals the right side's boolean.
                                stRValue = pRight.getValue();
                                if (stRValue.nDataType == FormulaValue.dtERROR) {
                                    stResult.nDataType = FormulaValue.dtERROR;
                                    return stResult;
                                } else if (stRValue.nDataType == FormulaValue.dtUNKNOWN) {
                                    stResult.nDataType = FormulaValue.dtUNKNOWN;
                                    return stResult;
                                } else if (stRValue.nDataType != FormulaValue.dtBOOL) {
                                    stResult.nDataType = FormulaValue.dtERROR;
                                    // A right side that is not boolean makes the whole "and" an
                                    // error value.
                                    return stResult;
                                } else
                                    stResult.bBooleanValue(stLValue.bBooleanValue() && stRValue.bBooleanValue());
                            }
                        } else
                            stResult.nDataType = FormulaValue.dtERROR;
                        break;
                        
                    default:
                            // A step that produces an error value does not end the loop at once;
                            // the next pass sees it as the left value and returns the error value.
                            stResult.nDataType = FormulaValue.dtERROR;
                            break;
                    }
                    // The result of each step becomes the left operand of the next, so the
                    // operators apply strictly left to right with no precedence between them: a *
                    // b / c is evaluated as (a * b) / c.
                    stLValue = stResult;
                } //for
                // After the last operator the running value is the chain's result; for example, 6
                // * 7 / 4 with integers gives 42 and then 10.
                return stResult;
            } else
                return pLeft.getValue();
        } catch (FormulaException fe) {
            // A FormulaException from an operand or from the type checks above passes through
            // unchanged, keeping its message.
            throw fe;
        } catch ( Exception e ) {
            // Any other exception, such as a number parse failure on an operand's text or a
            // BigDecimal or BigInteger division by zero, is wrapped in a FormulaException built
            // from this message and the caught exception.
            String msg = "Exception in formula CSecondExpression ";
            throw new FormulaException (msg,e);
        }
    }

    /**
     * Combines the variables of the left operand and of every right operand, in order, into the
     * Var returned by the left operand.
     */
    public Var getVar() {
        int i;
        CThirdExpression pRight;
        Var leftVar,rightVar;

        // As in getId, right operands that a false "and" would skip still add their variables.
        leftVar = pLeft.getVar();
        
        for (i=0; i<rExpressionVector.size(); i++) {
            pRight = (CThirdExpression)rExpressionVector.get(i);
            rightVar = pRight.getVar();
            leftVar.addArray( rightVar );
        }

        return leftVar;
    }

    /**
     * Parses one chain from rTokens and returns whether it succeeded; the tokens must be
     * positioned at the first operand, and on success the current token is the one that ended the
     * chain.
     */
    public boolean setContent (LexicalAnalyser rTokens) {
        Token pOperator;

        CThirdExpression pRight;
        int nOperator;

        boolean bNoError;

        // Clearing first lets an instance be parsed again without appending to the operands of an
        // earlier parse.
        clearContent();

        // A fresh operand is built on every parse, so nothing from a previous parse is reused.
        pLeft = new CThirdExpression();
        // The controllers are handed to each operand when it is created, so they must be set
        // before setContent. Setting them later does not reach operands that were already parsed.
        pLeft.setVariableController ( variableCtrl );
        pLeft.setFunctionController ( functionCtrl );
        bNoError = pLeft.setContent (rTokens);
        if (bNoError == false) {
            // Any parse failure clears everything and leaves pLeft null. getValue, getId and
            // getVar dereference pLeft, so they need a successful parse first.
            clearContent();
            return false;
        }
        // Tokens of type -21 are skipped wherever they appear between operands.
        while (true) {
            if (rTokens.getCurrentToken().getType() == -21) {
                rTokens.nextToken();
                continue;
            }

            pOperator = rTokens.getCurrentToken();
            nOperator = pOperator.getType();
            // Types -9 and -19 fail the parse outright, as does any token that is neither a
            // terminator nor one of the three operators, in the final else below.
            if ( (nOperator == -9) ||
                 (nOperator == -19) ) {
                clearContent();
                return false;
            } else
            // tokens that end a second level expression
            if ( (nOperator == -1) ||
                 (nOperator == 44) ||
                 (nOperator == 41) ||
                 (nOperator == 61) ||
                 (nOperator == 60) ||
                 (nOperator == 62) ||
                 (nOperator == -10) ||
                 (nOperator == -11) ||
                 (nOperator == -12) ||
                 (nOperator == 43) ||
                 (nOperator == 45) ||
                 (nOperator == -15)) {
                // The terminating token is not consumed. It stays current for the enclosing
                // expression.
                break;
              } else
                if (nOperator == 42 ||
                    nOperator == -14 ||
                    nOperator == 47) {
                    // Only the operator's type is kept, in a new Token.
                    pOperator = new Token();
                    pOperator.setType(nOperator);
                    operatorVector.add( pOperator );

                    // Each right operand gets the same controllers as pLeft, fixed at the moment
                    // it is built.
                    pRight = new CThirdExpression();
                    pRight.setVariableController ( variableCtrl );
                    pRight.setFunctionController ( functionCtrl );
                    // Step past the operator so that the right operand starts at the following
                    // token.
                    rTokens.nextToken();
                    bNoError = pRight.setContent (rTokens);
                    if (bNoError == false) {
                        clearContent();
                        return false;
                    }
                    // Operators and right operands are added in pairs, so after a successful parse
                    // both lists have the same size, and operator i joins the result so far with
                    // operand i.
                    rExpressionVector.add( pRight );

                } else {
                    clearContent();
                    return false;
                }
        }

        // Reached only through the break on a terminating token, so a true result always means the
        // chain ended cleanly.
        return true;
    }

    /**
     * Affects only operands created by later setContent calls.
     */
    public void setFunctionController(FunctionController ctrl) {
        this.functionCtrl = ctrl;
    }

	/**
	 * Like setFunctionController, this is stored for the next parse only; operands already built
	 * keep the controller they were given.
	 */
	public void setVariableController (VariableController variableCtrl) {
        this.variableCtrl = variableCtrl;
    }

}
