package com.obmerex.emp.processor.function;

import com.obmerex.emp.data.DataElement;
import com.obmerex.emp.data.IndexedCollection;
import com.obmerex.util.formula.CFormula;
import com.obmerex.util.formula.FormulaException;
import com.obmerex.util.formula.FormulaValue;
import com.obmerex.util.formula.function.Function;

import java.util.List;

/**
 * the return of the function is a number which is size of Indexed Collection.
 *
 */
public class SizeOfICollection extends Function {

    /**
     * Returns the size of the one IndexedCollection argument. A wrong argument count or an
     * argument whose type is not dtOBJECT gives a result of type dtERROR rather than an error.
     */
    @SuppressWarnings("unchecked")
    public FormulaValue getValue(List argList) throws FormulaException {
        FormulaValue stResult = new FormulaValue();
        stResult.nDataType = FormulaValue.dtERROR;
        if (argList.size() != 1)
            return stResult;
        CFormula theFormula = null;
        FormulaValue stValue1 = null;
        theFormula = (CFormula) argList.get(0);
        stValue1 = theFormula.getValue();
        // 9: the argument must be a data element
        if (stValue1.nDataType != FormulaValue.dtOBJECT)
            return stResult;
		DataElement element = (DataElement) stValue1.getValue();
		// Any other element kind is an error rather than a type-6 result.
		if (element instanceof IndexedCollection) {
			stResult.nDataType = FormulaValue.dtINTEGER;
			stResult.nIntValue(((IndexedCollection)element).size());
		}
		else
			throw new FormulaException("function SizeOfICollection 's paramater is not an IndexedCollection!");
		return stResult;
    }

}
