/*
 * Runs one configured operation on an indexed collection of keyed rows held in the context, moving
 * field values between the context and a row. The op setting picks add, retrieve, retrieveByIndex,
 * delete or update. Retrieve, delete and update find a row by comparing the context value of
 * idxFieldName with each row's field of that name. Results come back as codes: "0" for done and
 * "1" when no row matches.
 */
package com.obmerex.emp.action;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.data.IndexedCollection;
import com.obmerex.emp.data.KeyedCollection;
import com.obmerex.emp.flow.EMPAction;

import java.util.Iterator;

public
class ICollAction extends EMPAction
{
	String iCollName = null;
	String op = null;
	String idxFieldName = null;
	String retrieveFields = null;
	String updateFields = null;

	public String execute(Context context) throws EMPException {
		if (iCollName == null)
			throw new EMPException(
					"ICollAction define error, paramater named iCollName not set!");
		if (op == null)
			throw new EMPException(
					"ICollAction define error, paramater named op not set!");
		// At first kColl is the collection's element template; add fills a copy of it, while the
		// other ops overwrite kColl with real rows.
		IndexedCollection iColl = (IndexedCollection)context.getDataElement(iCollName);
		KeyedCollection kColl = (KeyedCollection)iColl.getDataElement();
		if ("add".equals(op)) {
			// Cloning keeps the template untouched, so each add appends a separate row object
			// whose keys match the template's keys.
			kColl = kColl.clone();
			String aKey;
			Object value;
			// copy each field's value from the context into the new row
			for (Iterator keyIterator = kColl.keySet().iterator(); keyIterator
					.hasNext();) {
				aKey = (String) keyIterator.next();
				value = context.getDataValue(aKey);
				kColl.setDataValue(aKey, value);
			}
			iColl.addDataElement(kColl);
			return "0";
		}
		else if ("retrieve".equals(op)){
			if (idxFieldName == null)
				throw new EMPException(
						"ICollAction define error, paramater named idxFieldName not set!");
			Object idxValue = context.getDataValue(idxFieldName);
			// Linear scan that uses only the first row whose index field equals the context value;
			// later duplicates are never reached.
			for (int i = 0; i < iColl.size(); i++) {
				kColl = (KeyedCollection)iColl.getElementAt(i);
				if (idxValue.equals(kColl.getDataValue(idxFieldName))) {
					//retrieve the fields
					String aKey;
					Object value;
					for (Iterator keyIterator = kColl.keySet().iterator(); keyIterator
							.hasNext();) {
						aKey = (String) keyIterator.next();
						// Each listed name must be followed by ";" to match, the last one too.
						// With "name;amt;" the search of ";name;amt;" finds ";amt;", but with
						// "name;amt" the amt field is skipped. The leading ";" stops "amt" from
						// matching inside "xamt".
						if (retrieveFields == null
								|| (";" + retrieveFields).indexOf(";" + aKey + ";") != -1) {
							value = kColl.getDataValue(aKey);
							context.setDataValue(aKey, value);
						}
					}
					return "0";
				}
			}
			return "1";		//not in the table
		}
		else if ("retrieveByIndex".equals(op)){
			if (idxFieldName == null)
				throw new EMPException(
						"ICollAction define error, paramater named idxFieldName not set!");
			int idx = -1;
			try{
				// The index is read as a String and parsed, so a context value of "2" selects the
				// third row.
				String idxStr = (String)context.getDataValue(idxFieldName);
				idx = Integer.parseInt(idxStr);
			} 
			catch(NumberFormatException e){
				throw new EMPException("Index field [" + idxFieldName + "] does not has an integer value!");
			}
			
			// With 3 rows, idx 3 fails here and the message shows the range "(0~2)".
			if(idx < 0 || idx >= iColl.size()){
				throw new EMPException("Index [" + idx + "] is out of bounds (0~" +
						(iColl.size() - 1) + ")!");
			}
			
			kColl = (KeyedCollection)iColl.getElementAt(idx);
			//retrieve the data fields
			String aKey;
			Object value;
			for (Iterator keyIterator = kColl.keySet().iterator(); keyIterator
					.hasNext();) {
				aKey = (String) keyIterator.next();
				if (retrieveFields == null
						|| (";" + retrieveFields).indexOf(";" + aKey + ";") != -1) {
					value = kColl.getDataValue(aKey);
					context.setDataValue(aKey, value);
				}
			}
			return "0";
		}
		else if ("delete".equals(op)){
			if (idxFieldName == null)
				throw new EMPException(
						"ICollAction define error, paramater named idxFieldName not set!");
			Object idxValue = context.getDataValue(idxFieldName);
			for (int i = 0; i < iColl.size(); i++) {
				kColl = (KeyedCollection)iColl.getElementAt(i);
				// Only the first match is removed, and returning at once means the loop never
				// walks indexes that shifted after removeElementAt.
				if (idxValue.equals(kColl.getDataValue(idxFieldName))) {
					//delete the row
					iColl.removeElementAt(i);
					return "0";
				}
			}
			return "1";			//row not found
		}
		else if("update".equals(op)){
			if (idxFieldName == null)
				throw new EMPException(
						"ICollAction define error, paramater named idxFieldName not set!");
			Object idxValue = context.getDataValue(idxFieldName);
			for (int i = 0; i < iColl.size(); i++) {
				kColl = (KeyedCollection)iColl.getElementAt(i);
				if (idxValue.equals(kColl.getDataValue(idxFieldName))) {
					//update the fields
					String aKey;
					Object value;
					for (Iterator keyIterator = kColl.keySet().iterator(); keyIterator
							.hasNext();) {
						aKey = (String) keyIterator.next();
						// Copies the other way from retrieve: values go from the context into the
						// matched row, filtered by updateFields under the same trailing ";" rule.
						if (updateFields == null
								|| (";" + updateFields).indexOf(";" + aKey + ";") != -1) {
							value = context.getDataValue(aKey);
							kColl.setDataValue(aKey, value);
						}
					}
					return "0";
				}
			}
			return "1";		//not in the table
		}
		// An op value matching none of the names ends up here and still reports success.
		return "0";
	}

	public void setICollName(String name) {
		iCollName = name;
	}

	public void setOp(String name) {
		op = name;
	}

	public void setIdxFieldName(String idx) {
		idxFieldName = idx;
	}

	public void setRetrieveFields(String retrieve) {
		retrieveFields = retrieve;
	}

	public void setUpdateFields(String name) {
		updateFields = name;
	}

}
