/*
 * Parses and evaluates one operand of a formula: a prefix operator applied to another operand, a
 * literal constant, a variable, a function call, or a parenthesised sub-formula. setContent reads
 * tokens from a LexicalAnalyser, sets nMode and fills only the field that mode uses. It recurses
 * into a new CThirdExpression, CFunction or CFormula, which receive this object's variable and
 * function controllers when they are created. getValue, getId and getVar then switch on nMode and
 * delegate to those children. The controllers must therefore be set before setContent for nested
 * items to see them.
 */
package com.obmerex.util.formula;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
*   A CThirdExpression item:
*   for a expression: 
*   ( beta op1 beta ) cop (beta op2 beta)
*   the (beta op1 beta) or (beta op2 beta) is the third expression item.
*	CThirdExpression object can be one of the following kinds:
*   1. Nothing
*   2. Single operator (single operator such as !1, -1)
*   3. One item - constant or variable
*   4. Quoted item
*   5. Function item.
*/
public class CThirdExpression
{
	/** operation */
	Token pOperator;
	/** right branch */
	CThirdExpression pRight;
	/** quoted formula */
	CFormula pQuoted;
	/** variable/constant */
	Token pVar;
	/** function */
	CFunction pFunction;
	
	/** variable controller. */
	private VariableController variableCtrl = null;
	/** function controller. */
	private FunctionController functionCtrl = null;	

	/* types of third express*/
	/** nothing. */
	public static final int Nothing = 0; 
	/** single operator such as !, - */
	public static final int SingleOP = 1; 
	/** quoted */
	public static final int Quoted = 2; 
	/** variable */
	public static final int Variable = 3; 
	/** constant */
	public static final int Const = 4; 
	/** function */
	public static final int Function = 5; 

	/** express type */
	int nMode; 
	
	///////////////////////		public methods			 //////////////////////
	public CThirdExpression(){ nMode = Nothing; }
	/**
	 * Parsing runs inside the constructor, before either controller setter can be called, so any
	 * nested item built here gets null controllers. A failure is only printed and leaves the
	 * object in Nothing mode.
	 */
	public CThirdExpression( LexicalAnalyser rTokens )
	{
		nMode = Nothing;
		
		if( !setContent(rTokens) )
			System.out.println("General error in third level expression!");
	}

	/** clear items. */
	private void clearContent()
	{
		switch( nMode )
		{
		case Nothing:
			break;
		case SingleOP:
			pOperator = null;
			pRight = null;
			break;
		case Quoted:
			pQuoted = null;
			break;
		case Variable:
		case Const:
			pVar = null;
			break;
		case Function:
			pFunction = null;
			break;
		}
		
		nMode = Nothing;
	}
	
	/** 
	 * set express.
	 * a expression such as : ( beta + beta ), where beta may be variable/constant.
	 * @param rTokens lexical analysor.
	 * @return boolean.
	 */
	public boolean setContent( LexicalAnalyser rTokens )
	{
		Token	oOperator;
		int		nOperator;
		
		clearContent();
		
		// skip leading filler tokens
		while (rTokens.getCurrentToken().getType() == -21)
		{
			rTokens.nextToken();
		}
		
		oOperator = rTokens.getCurrentToken();
		nOperator = oOperator.getType();
		
		// 处理单操作符 (+, -, !)
		if (
		    (nOperator == 43) 
			|| 
			(nOperator == 45) 
		    || 
		    (nOperator == 33) 
		 )
		{
			// Only the operator's type code is kept. The token is advanced before the operand is
			// parsed, so two minus signs in a row nest two SingleOP items.
			pOperator = new Token();
			pOperator.setType(nOperator);
			pRight = new CThirdExpression();
			pRight.setVariableController(variableCtrl);
			pRight.setFunctionController(functionCtrl);
			nMode = SingleOP;
			rTokens.nextToken();
			
			if( !pRight.setContent(rTokens) )
			{
				clearContent();
				return false;
			}
			
			return true;
		}
		
		// 处理常量
		switch( nOperator )
		{
		// These seven codes are the constant kinds. Each one copies the single value accessor that
		// getValue's Const branch reads back, for example -2 through setTokenInt into dtINTEGER,
		// or -5 through setTokenName into dtSTRING.
		case -2:
		case -23:
		case -22:
		case -3:
		case -18:
		case -5:
		case -6:
			pVar = new Token();
			nMode = Const;
			pVar.setType(nOperator);

			if (nOperator == -2)
			{
				pVar.setTokenInt(oOperator.getTokenInt());
			}
			else if (nOperator == -3)
			{
				pVar.setTokenReal(oOperator.getTokenReal());
			}
			else if (nOperator == -5)
			{
				pVar.setTokenName(oOperator.getTokenName());
			}
			else if (nOperator == -6)
			{
				pVar.setTokenDate(oOperator.getTokenDate());
			}
			else if (nOperator == -18)
			{
				pVar.setTokenBool(oOperator.getTokenBool());
			}
			else if (nOperator == -22)
			{
				pVar.setTokenBigInteger(oOperator.getTokenBigInteger());
			}
			else if (nOperator == -23)
			{
				pVar.setTokenDecimal(oOperator.getTokenDecimal());
			}
			
			// accept constant token.
			rTokens.nextToken();
			return true;
		}
		
		// 处理变量
		if( nOperator == -7)
		{
			// The full name is kept, including its first character, which getId and getVar strip
			// off.
			pVar = new Token();
			nMode = Variable;
			pVar.setType(-7);
			pVar.setTokenName(oOperator.getTokenName() );
			
			// accept variable token.
			rTokens.nextToken();
			
			return true;
		}
		
		// 处理函数
		if( nOperator == -8 )
		{
			// The current token is not consumed here: CFunction.setContent receives the stream
			// still positioned on it.
			pFunction = new CFunction();
			pFunction.setVariableController(variableCtrl);
			pFunction.setFunctionController(functionCtrl);
			nMode = Function;
			
			if( !pFunction.setContent( rTokens ) )
			{
				clearContent();
				return false;
			}
			
			return true;
		}
		
		// only an opening parenthesis is left to accept
		if( nOperator != 40 )
			return false;
		
		pQuoted = new CFormula();
		pQuoted.setVariableController(variableCtrl);
		pQuoted.setFunctionController(functionCtrl);
		nMode = Quoted;
		rTokens.nextToken();

		// On any failure from here on, the tokens already read are not put back. Only this
		// object's state is cleared.
		if( !pQuoted.setContent( rTokens ) )
		{
			clearContent();
			return false;
		}

		// The sub-formula must be followed by a token of type 41, which is consumed on success.
		if( rTokens.getCurrentToken().getType() != 41 )
		{
			clearContent();
			return false;
		}

		rTokens.nextToken();
		return true;
		
	}
	
	/** 
	 * get id array of items.
	 * @return id array.
	 */
	public IdArray getId()
	{
		IdArray pIdArray;
		String			szIndex;
		int				nID;

		// Ids are gathered recursively through operators, parentheses and functions. Constants add
		// nothing.
		pIdArray = new IdArray();
		
		switch( nMode )
		{
		case Nothing:
			break;
		case SingleOP:
			pIdArray.addArray( pRight.getId() );
			break;
		case Quoted:
			pIdArray.addArray( pQuoted.getId() );
			break;
		case Variable:
			szIndex = pVar.getTokenName();
			// The first character is dropped and the rest is parsed as an int, so "$12" gives 12.
			// A non-numeric remainder throws NumberFormatException.
			szIndex = szIndex.substring(1);
			nID = Integer.parseInt(szIndex);
			pIdArray.addItem(nID);
			
			break;
		case Const:
			break;
		case Function:
			pIdArray.addArray( pFunction.getId() );
			break;
		}
		
		return pIdArray;
	}
	
	/** 
	 * get value of items.
	 * @return value.
	 */
	public FormulaValue getValue() throws Exception
	{
		FormulaValue stResult, stValue;

		// In Nothing mode this fresh value is returned untouched.
		stResult = new FormulaValue();
		
		try
		{
		switch( nMode )
		{
		case Nothing:
			break;

		case SingleOP:
			stValue = pRight.getValue();
			// 当前值如果是错误的，忽略
			if( (stValue.nDataType == FormulaValue.dtERROR) ||
				(stValue.nDataType == FormulaValue.dtUNKNOWN) )
			{
				stResult.nDataType = stValue.nDataType;
				return stResult;
			}

			switch( pOperator.getType() )
			{
				case 43: /* + */
					// Unary plus copies the value in its own numeric type. String, bool and date
					// operands become dtERROR.
					stResult.nDataType = stValue.nDataType;
					
					if( stResult.nDataType == FormulaValue.dtINTEGER )
						stResult.nIntValue( stValue.nIntValue() );
					else if( stResult.nDataType == FormulaValue.dtFLOAT )
						stResult.dFloatValue( stValue.dFloatValue() );
					else if( stResult.nDataType == FormulaValue.dtBIGINTEGER )
						stResult.dBigIntegerValue( stValue.bigIntegerValue() );
					else if( stResult.nDataType == FormulaValue.dtDECIMAL )
						stResult.dDecimalValue( stValue.decimalValue() );
					else
						stResult.nDataType = FormulaValue.dtERROR;
					break;
					
				case 45: /* - */
					stResult.nDataType = stValue.nDataType;
					
					// Int negation wraps on overflow, so Integer.MIN_VALUE stays unchanged. The
					// big types negate by subtracting from zero, for example a decimal 2.5 becomes
					// -2.5.
					if( stResult.nDataType == FormulaValue.dtINTEGER )
						stResult.nIntValue( -stValue.nIntValue() );
					else if( stResult.nDataType == FormulaValue.dtFLOAT )
						stResult.dFloatValue( -stValue.dFloatValue() );
					else if( stResult.nDataType == FormulaValue.dtBIGINTEGER )
						stResult.dBigIntegerValue( new BigInteger("0").subtract( stValue.bigIntegerValue() ) );
					else if( stResult.nDataType == FormulaValue.dtDECIMAL )
						stResult.dDecimalValue( new BigDecimal("0").subtract( stValue.decimalValue()) );
					else
						stResult.nDataType = FormulaValue.dtERROR;
					break;
					
				case 33: /* 逻辑非 */
					// Logical not is accepted only on booleans. Any other type yields dtERROR.
					if( stValue.nDataType == FormulaValue.dtBOOL )
					{
						stResult.nDataType = FormulaValue.dtBOOL;
						stResult.bBooleanValue( !stValue.bBooleanValue() );
					}
					else
						stResult.nDataType = FormulaValue.dtERROR;
					
					break;
					
				default: ;
			}

			break;
		
		case Quoted:
			stResult = pQuoted.getValue();

			break;
			
		case Variable:
			try
			{
				// A missing controller and a null lookup result both throw FormulaException naming
				// the variable, rather than returning an error value.
				stResult.nDataType = FormulaValue.dtERROR;
				String varName = pVar.getTokenName();
				if( null == variableCtrl )
					throw new FormulaException("Failed to get valuable value for[" + pVar.getTokenName() + "]!");
				stResult = variableCtrl.getVariableValue(varName);
				if( stResult == null )
					throw new FormulaException("Failed to get valuable value for[" + pVar.getTokenName() + "]!");
			}
			catch( Exception e )
			{
				throw e;
			}

			break;
			
		case Const:
			// Mirrors the type codes accepted in setContent's constant branch and picks the
			// matching FormulaValue type.
			switch( pVar.getType() )
			{
				case -2:
					stResult.nDataType = FormulaValue.dtINTEGER;
					stResult.nIntValue( pVar.getTokenInt() );
					break;
				case -23:
					stResult.nDataType = FormulaValue.dtDECIMAL;
					stResult.dDecimalValue( pVar.getTokenDecimal() );
					break;
				case -22:
					stResult.nDataType = FormulaValue.dtBIGINTEGER;
					stResult.dBigIntegerValue( pVar.getTokenBigInteger() );
					break;
				case -3:
					stResult.nDataType = FormulaValue.dtFLOAT;
					stResult.dFloatValue( pVar.getTokenReal() );
					break;
				case -18:
					stResult.nDataType = FormulaValue.dtBOOL;
					stResult.bBooleanValue( pVar.getTokenBool() );
					break;
				case -5:
					stResult.nDataType = FormulaValue.dtSTRING;
					stResult.sStringValue( pVar.getTokenName() );
					break;
				case -6:
					stResult.nDataType = FormulaValue.dtDATE;
					stResult.stDateValue( pVar.getTokenDate() );
					break;
				default:
					stResult.nDataType = FormulaValue.dtERROR;
			}

			break;
		case Function:
			stResult = pFunction.getValue();
			break;
		}
		}
		catch( FormulaException fe )
		{
			throw fe;
		}
		catch( Exception e )
		{
			String msg = "Exception in formula:";
			throw new FormulaException(msg, e);
		}

		return stResult;
	}
	
	/** 
	 * get variables in items.
	 * @return var array.
	 */
	public Var getVar()
	{
		Var var;
		String		szVar;

		char		nFlag;

		// Only names starting with '$' or '_' are added, without that character and trimmed, so "$
		// price " gives "price". Other names are ignored, and an empty name makes charAt throw.
		var = new Var();
		
		switch( nMode )
		{
		case Nothing:
			break;
		case SingleOP:
			var.addArray( pRight.getVar() );
			break;
		case Quoted:
			var.addArray( pQuoted.getVar() );
			break;
		case Variable:
			szVar = pVar.getTokenName();

			nFlag = szVar.charAt(0);
			szVar = szVar.substring(1);
			
			if( nFlag == '$' )
				var.addItem( szVar.trim() );
			else if( nFlag == '_' )
				var.addItem( szVar.trim() );

			break;
		case Const:
			break;
		case Function:
			var.addArray(pFunction.getVar());
			break;
		}
		
		return var;
	}
	
	/**
	 * set function controller.
	 * @param functionCtrl function controller.
	 */
	public void setFunctionController(FunctionController functionCtrl)
	{
		// Affects only items created by later setContent calls, because children copy the
		// controller when they are built.
		this.functionCtrl = functionCtrl;
	}
	
	/**
	 * set variable controller.
	 * @param variableCtrl variable controller.
	 */
	public void setVariableController(VariableController variableCtrl)
	{
		this.variableCtrl = variableCtrl;
	}
}
