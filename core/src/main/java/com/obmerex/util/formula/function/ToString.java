package com.obmerex.util.formula.function;

import com.obmerex.util.formula.CFormula;
import com.obmerex.util.formula.FormulaException;
import com.obmerex.util.formula.FormulaValue;

import java.text.SimpleDateFormat;
import java.util.List;

public class ToString extends Function {

		public ToString() {
		}

		/**
		 * @param argList List
		 * @throws FormulaException
		 * @return FormulaValue
		 */
		public FormulaValue getValue(List argList) throws FormulaException {
			FormulaValue stResult = new FormulaValue();

			if (argList.size() < 1) {
				throw new FormulaException(
				    "Invalid paramater for Function StringToBigInteger('src')!");
			}

			FormulaValue stValue1 = null;
			stValue1 = ( (CFormula) argList.get(0)).getValue();
			FormulaValue fmtValue = null;
			// The date pattern applies only with a second argument and a first value of type dtDATE;
			// otherwise any extra argument is ignored and the plain string value is returned.
			if ( (argList.size() > 1) && (stValue1.nDataType == FormulaValue.dtDATE)) {
				fmtValue = ( (CFormula) argList.get(1)).getValue();

				try {
					SimpleDateFormat fmt = new SimpleDateFormat(fmtValue.sStringValue());
					String vlaue = fmt.format(stValue1.stDateValue());
					stResult.sStringValue(vlaue);
					return stResult;
				}
				catch (Exception e) {
					throw new FormulaException(
					    "Invalid paramater for Function ToString('src', 'fmt')! ["
					    + stValue1.sStringValue() + "," + fmtValue.sStringValue() + "]!", e);
				}
			}
			stResult.sStringValue(stValue1.sStringValue());
			return stResult;
		}
	}
