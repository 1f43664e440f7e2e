/*
 * Takes the row of an indexed collection selected by a For action's current counter and places it
 * in the context under a fixed name, so actions in the loop body can address the current row. The
 * counter is looked up as "_forCt_" plus cycleId, so cycleId must equal the name of the enclosing
 * For action. initialize requires all three names to be set.
 */
package com.obmerex.emp.processor;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.data.DataElement;
import com.obmerex.emp.data.IndexedCollection;
import com.obmerex.emp.flow.EMPAction;
import com.obmerex.util.formula.FormulaValue;

/**
 * This demo recodes the operation of getting keyedCollection from indexedCollection by cycle Counter.
 * 
 */
public class GetKCollFromICollByCycleIndex extends EMPAction {
    private String iCollName;
    private String collectionName;
    private String cycleId;

    public String execute(Context context) throws EMPException {
        // The same key ForAction uses for its counter while the loop runs; once that loop ends,
        // the entry has been removed.
        String ctName = "_forCt_" + cycleId;
        FormulaValue counterValue = (FormulaValue) context.getDataValue(ctName);
        // The counter is used directly as a row index, so a loop driving this action should count
        // from 0 to size minus 1.
        int idx = counterValue.nIntValue();
        IndexedCollection iColl = (IndexedCollection) context.getDataElement(iCollName);
        DataElement element = iColl.getElementAt(idx);
        element.setName(collectionName);

        // Removing first replaces the previous pass's row with the current one.
        context.removeDataElement(collectionName);
        context.addDataElement(element);
        // Always returns "0".
        return "0";
    }

    /**
     * @return Returns the collectionName.
     */
    public String getCollectionName() {
        return collectionName;
    }

    /**
     * @param collectionName
     *            The collectionName to set.
     */
    public void setCollectionName(String collectionName) {
        this.collectionName = collectionName;
    }

    /**
     * @return Returns the cycleId.
     */
    public String getCycleId() {
        return cycleId;
    }

    /**
     * @param cycleId
     *            The cycleId to set.
     */
    public void setCycleId(String cycleId) {
        this.cycleId = cycleId;
    }

    /**
     * @return Returns the iCollName.
     */
    public String getICollName() {
        return iCollName;
    }

    /**
     * @param collName
     *            The iCollName to set.
     */
    public void setICollName(String collName) {
        iCollName = collName;
    }

    public void initialize() throws EMPException {
        if (iCollName == null)
            throw new EMPException("paramater 'iCollName' not set for Action:" + super.getFullName());
        if (collectionName == null)
            throw new EMPException("paramater 'collectionName' not set for Action:" + super.getFullName());
        if (cycleId == null)
            throw new EMPException("paramater 'cycleId' not set for Action:" + super.getFullName());
    }
}
