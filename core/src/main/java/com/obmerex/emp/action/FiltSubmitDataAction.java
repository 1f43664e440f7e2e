/*
 * Filters the records of one IndexedCollection by a key field against the keys found in another.
 * execute resolves the selected and whole collections, picks or builds a target collection, then
 * dispatches on action to doIn, doNotIn or doMerge, each of which changes that target in place.
 * With targetRecords blank the whole collection itself is filtered; otherwise a clone of it
 * replaces any element already named targetRecords. Returns "-1" on any exception, else "0".
 */
package com.obmerex.emp.action;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.data.IndexedCollection;
import com.obmerex.emp.data.KeyedCollection;
import com.obmerex.emp.flow.EMPAction;

import java.util.HashSet;
import java.util.Set;

/**
 * FiltSubmitDataAction 实现了key 值过滤 结果集
 */
public class FiltSubmitDataAction extends EMPAction {
	/**
	 * selectedICollName
	 */
	String selectedICollName = null;

	/**
	 * wholeICollName
	 */
	String wholeICollName = null;

	/**
	 * 主键
	 */
	String keyName = null;
    /**
     * 返回结果多帐号记录存放在 targetRecords
     */
	String targetRecords = null;
	/**
	 * 主键过滤类型 action
	 */
	String action = null;

	/* (non-Javadoc)
	 * @see com.obmerex.emp.flow.EMPAction#execute(com.obmerex.emp.core.Context)
	 */
	public String execute(Context context) throws EMPException {
		try {
			Context currCtx = context;
			IndexedCollection selectedIColl = null;
			IndexedCollection wholeIColl = null;

			// 1.check(not null
			try {
				// A failed lookup or cast leaves the collection null; the filter methods treat a
				// null selected collection as having no keys.
				selectedIColl = (IndexedCollection) currCtx.getDataElement(selectedICollName);
			} catch (Exception ex1) {
			}
			try {
				wholeIColl = (IndexedCollection) currCtx
						.getDataElement(wholeICollName);
			} catch (Exception ex2) {
			}

			IndexedCollection targetIColl = null;
			// null , use source one
			if (targetRecords == null
					|| targetRecords.trim().length() == 0) {
				targetIColl = wholeIColl;
			} else {
				// first remove
				try {
					targetIColl = (IndexedCollection) currCtx.getDataElement(targetRecords);
				} catch (Exception ex) {
				}

				if (targetIColl != null) {
					currCtx.removeDataElement(targetRecords);
				}
			
				// Without a whole collection the named target starts empty, so "in" and "-" leave
				// it empty and "+" fills it with the selected records.
				if (wholeIColl == null) {
					targetIColl = new IndexedCollection();
				} else {
					targetIColl = wholeIColl
							.clone();
				}
				targetIColl.setName(targetRecords);
				currCtx.addDataElement(targetIColl);
			}

			// check action
			if (action == null || action.trim().length() == 0) {
				// The default is written back into the action field, so it stays in effect for
				// later calls on this instance.
				action = "in";
			}
			// cehck keyName
			if (keyName == null || keyName.trim().length() == 0) {
				// This check runs after the target collection has been placed in the context, so a
				// blank keyName still leaves it there.
				throw new EMPException("Configuration Error!");
			}

			// deal with records according to action
			if ("in".equals(action)) {
				// Any other action value filters nothing and still returns "0".
				doIn(wholeIColl, selectedIColl, keyName, targetIColl);
			} else if ("+".equals(action)) {
				doMerge(wholeIColl, selectedIColl, keyName, targetIColl);
			} else if ("-".equals(action)) {
				doNotIn(wholeIColl, selectedIColl, keyName, targetIColl);
			}
		} catch (Exception e) {
			return "-1";
		}

		return "0";
	}
 
	/**
	 * Removes each target record whose key value occurs in the selected collection, e.g. target
	 * keys 1, 2, 3 against selected key 2 leave 1 and 3.
	 */
	private void doNotIn(IndexedCollection wholeIColl,
			IndexedCollection selectedIColl, String keyName,
			IndexedCollection targetIColl) throws EMPException {
		Set values = new HashSet();
		String value;
		for (int i = 0; selectedIColl != null && i < selectedIColl.size(); i++) {
			value = (String) ((KeyedCollection) selectedIColl.getElementAt(i))
					.getDataValue(keyName);
			values.add(value);
		}
		String keyValue;
		// Iterating from the end keeps removeElementAt from shifting records not yet visited.
		for (int i = targetIColl.size() - 1; i >= 0; i--) {
			keyValue = (String) ((KeyedCollection) targetIColl.getElementAt(i))
					.getDataValue(keyName);
			if (values.contains(keyValue)) {
				targetIColl.removeElementAt(i);
			}
		}
	}

	private void doMerge(IndexedCollection wholeIColl,
			IndexedCollection selectedIColl, String keyName,
			IndexedCollection targetIColl) throws EMPException {
		Set values = new HashSet();
		String value;
		// Keys come from the target, and the set is not updated while adding, so several selected
		// records sharing a new key are all appended.
		for (int i = 0; i < targetIColl.size(); i++) {
			value = (String) ((KeyedCollection) targetIColl.getElementAt(i))
					.getDataValue(keyName);
			values.add(value);
		}
		String keyValue;
		for (int i = 0; selectedIColl != null && i < selectedIColl.size(); i++) {
			keyValue = (String) ((KeyedCollection) selectedIColl
					.getElementAt(i)).getDataValue(keyName);
			if (!values.contains(keyValue)) {
				targetIColl.addDataElement((KeyedCollection) selectedIColl
						.getElementAt(i));
			}
		}
	}

	/**
	 * Keeps only target records whose key value occurs in the selected collection; a null or empty
	 * selected collection empties the target.
	 */
	private void doIn(IndexedCollection wholeIColl,
			IndexedCollection selectedIColl, String keyName,
			IndexedCollection targetIColl) throws EMPException {
		Set values = new HashSet();
		String value;
		for (int i = 0; selectedIColl != null && i < selectedIColl.size(); i++) {
			value = (String) ((KeyedCollection) selectedIColl.getElementAt(i))
					.getDataValue(keyName);
			values.add(value);
		}
		String keyValue;
		for (int i = targetIColl.size() - 1; i >= 0; i--) {
			keyValue = (String) ((KeyedCollection) targetIColl.getElementAt(i))
					.getDataValue(keyName);
			if (!values.contains(keyValue)) {
				targetIColl.removeElementAt(i);
			}
		}
	}

	/**
	 * @param iColl
	 *            The selectedICollName to set.
	 */
	public void setSelectedICollName(String iColl) {
		selectedICollName = iColl;
	}

	/**
	 * @param iColl
	 *            The wholeICollName to set.
	 */
	public void setWholeICollName(String iColl) {
		wholeICollName = iColl;
	}

	/**
	 * @param value
	 *            The keyName to set.
	 */
	public void setKeyName(String value) {
		keyName = value;
	}

	/**
	 * @param records
	 *            The records to targetRecords.
	 */
	public void setTargetRecords(String records) {
		targetRecords = records;
	}

	/**
	 * @param value
	 *            The action to set.
	 */
	public void setAction(String value) {
		action = value;
	}

}
