/*
 * Runs one operation of a configured business logic inside a cloned copy of that logic's context,
 * bridging it to the calling flow's context. execute clones the logic's context and hands over the
 * caller's transaction manager and each listed service under its destination id. It then copies
 * the input mapping from the caller into the clone, runs the operation, and copies the output
 * mapping back. Both copies go through copyData, which walks a mapping collection recursively: the
 * Context overload handles the top level and the KeyedCollection overload handles nested keyed
 * collections and the rows of indexed collections. Direction 0 means caller to logic; any other
 * value means logic back to caller.
 */
package com.obmerex.emp.processor;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.data.DataElement;
import com.obmerex.emp.data.DataField;
import com.obmerex.emp.data.IndexedCollection;
import com.obmerex.emp.data.KeyedCollection;
import com.obmerex.emp.flow.EMPAction;
import com.obmerex.emp.flow.EMPBusinessLogic;
import com.obmerex.emp.log.EMPLog;
import com.obmerex.emp.transaction.EMPTransactionManager;

import java.util.ArrayList;
import java.util.List;

/**
 * EMPBusinessLogicCaller - Call default EMPBusinessLogic.
 * 
 */
public class EMPBusinessLogicCaller extends EMPAction {
	/**
	 * Used here only in error messages and toString; the instance that actually runs comes from
	 * bizLogic.
	 */
	private String businessLogicId;

	/**
	 * Operation name passed to bizLogic.execute, whose result execute returns.
	 */
	private String operationId;

	/**
	 * Mapping copied from the caller's context into the logic's context before the call; each
	 * entry's name is the caller-side name and its dest name is the logic-side name.
	 */
	private KeyedCollection input;

	/**
	 * Mapping copied back after the call, with the same name roles as input.
	 */
	private KeyedCollection output;

	/**
	 * Must be set before execute runs, otherwise execute fails at once.
	 */
	private EMPBusinessLogic bizLogic;

	/**
	 * ServiceInfo entries, created on the first addServiceInfo; null means there are no services
	 * to pass on.
	 */
	private List services;

	/**
	 * execute - Call default EMPBusinessLogic.
	 */
	public String execute(Context context) throws EMPException {
		String retValue = null;
		try {
			if (bizLogic == null) {
				throw new EMPException("businesslogic not initialize for businessLogicCaller: " + toString());
			}
			// Each call works on a clone of the logic's context rather than on that context
			// itself.
			Context bizCtx = (Context) bizLogic.getContext().clone();

			// The transaction manager is handed over only when the caller has one; its absence is
			// not an error.
			EMPTransactionManager transactionManager = (EMPTransactionManager) context
					.getService(EMPConstance.TRX_SVC_NAME);
			if (transactionManager != null)
				bizCtx.addService(EMPConstance.TRX_SVC_NAME, transactionManager);

			if (this.services != null) {
				for (int i = 0; i < services.size(); i++) {
					ServiceInfo svcInfo = (ServiceInfo) services.get(i);
					// Every listed service must exist in the caller's context; the first missing
					// one stops the call before any data is copied.
					if (context.getService(svcInfo.getServiceId()) == null)
						throw new EMPException("Required service [" + svcInfo.getServiceId()
								+ "] for BusinessLogic [" + businessLogicId + "] in businessLogic caller "
								+ getName() + " not set!");

					// The service is registered in the logic context under destServiceId, so the
					// logic can know it by a different name than the caller does.
					bizCtx.addService(svcInfo.getDestServiceId(), context.getService(svcInfo.getServiceId()));
				}
			}

			if (this.input != null) {
				// Input is copied before the operation runs; a mapped entry missing from the
				// caller's context aborts with an EMPException.
				copyData(context, bizCtx, this.input, 0);
			}

			// Held as the result; if the output copy then fails, an exception is thrown instead of
			// returning it.
			retValue = this.bizLogic.execute(bizCtx, operationId);

			if (output != null) {
				// Direction 1 reads from the logic context (passed as dstCtx) and writes into the
				// caller's context, which is why the caller's context is still the first argument.
				copyData(context, bizCtx, this.output, 1);
			}

		} catch (EMPException ee) {
			// EMPExceptions pass through unchanged; any other exception is wrapped with the logic
			// and operation ids.
			throw ee;
		} catch (Exception e) {
			throw new EMPException("Failed to call EMPBusinessLogic: " + businessLogicId + " Operation: "
					+ operationId + " !", e);
		}

		return retValue;
	}

	/**
	 * Top-level copy between two contexts, driven entry by entry by the mapping. For a field with
	 * name "acctNo" and dest name "account", direction 0 reads acctNo from srcCtx and writes
	 * account into dstCtx; direction 1 reads account from dstCtx and writes acctNo into srcCtx.
	 */
	private void copyData(Context srcCtx, Context dstCtx, KeyedCollection input, int direction)
			throws EMPException {
		try {
			for (int i = 0; i < input.size(); i++) {
				DataElement element = input.getDataElement(i);
				DataElement srcElement = null;
				DataElement dstElement = null;

				try {
					// A lookup that throws is treated as absent: the element stays null, and the
					// checks below turn that into an error or a create-on-demand.
					srcElement = srcCtx.getDataElement(element.getName());
				} catch (Exception e) {
				}

				try {
					dstElement = dstCtx.getDataElement(element.getDestName());
				} catch (Exception e) {
				}

				// Only the side being read must hold the element: the source for direction 0, the
				// destination otherwise. The side being written may be missing.
				if (direction == 0) {
					if (srcElement == null) {
						throw new EMPException("Src dataElement not defined in src Ctx while copy data ["
								+ element.getName() + "] to data [" + element.getDestName() + "]!");
					}
				} else {
					if (dstElement == null) {
						throw new EMPException("dst dataElement not defined in dst Ctx while copy data ["
								+ element.getName() + "] from data [" + element.getDestName() + "]!");
					}
				}

				// Nested keyed collection: the target collection is created from a clone of the
				// mapping entry when absent, then the nested mapping is applied recursively.
				if (element instanceof KeyedCollection) {
					if (direction == 0) { // src -> dst
						if (dstElement == null) {
							dstElement = (DataElement) element.clone();
							dstCtx.addDataElement(dstElement);
						}

						copyData((KeyedCollection) srcElement, (KeyedCollection) dstElement,
								(KeyedCollection) element, direction);
					} else { // dst -> src
						if (srcElement == null) {
							srcElement = (DataElement) element.clone();
							srcCtx.addDataElement(srcElement);
						}

						copyData((KeyedCollection) srcElement, (KeyedCollection) dstElement,
								(KeyedCollection) element, direction);
					}
				} else if (element instanceof IndexedCollection) {
					// Indexed collection, caller to logic: for each source row, a clone of the
					// destination collection's row template is appended and filled by recursion.
					// Rows go after any the destination already holds, so 3 source rows add 3
					// rows.
					if (direction == 0) {
						if (dstElement == null) {
							dstElement = (DataElement) element.clone();
							dstCtx.addDataElement(dstElement);
						}

						IndexedCollection srcIColl = (IndexedCollection) srcElement;
						IndexedCollection dstIColl = (IndexedCollection) dstElement;
						// The mapping's row template supplies the per-row mapping for the
						// recursion.
						KeyedCollection elementKColl = (KeyedCollection) ((IndexedCollection) element)
								.getDataElement();
						KeyedCollection dstKColl = (KeyedCollection) dstIColl.getDataElement();

						KeyedCollection sKColl;
						KeyedCollection dKColl;
						for (int k = 0; k < srcIColl.size(); k++) {
							sKColl = (KeyedCollection) srcIColl.getElementAt(k);
							dKColl = dstKColl.clone();
							dstIColl.addDataElement(dKColl);

							copyData(sKColl, dKColl, elementKColl, direction);
						}
					} else {
						// Indexed collection, logic back to caller: the mirror of the branch
						// above, iterating the logic-side rows and appending a clone of the
						// caller-side row template for each.
						if (srcElement == null) {
							srcElement = (DataElement) element.clone();
							srcCtx.addDataElement(srcElement);
						}

						IndexedCollection srcIColl = (IndexedCollection) srcElement;
						IndexedCollection dstIColl = (IndexedCollection) dstElement;
						KeyedCollection elementKColl = (KeyedCollection) ((IndexedCollection) element)
								.getDataElement();
						KeyedCollection srcKColl = (KeyedCollection) srcIColl.getDataElement();

						KeyedCollection sKColl;
						KeyedCollection dKColl;
						for (int k = 0; k < dstIColl.size(); k++) {
							sKColl = srcKColl.clone();
							dKColl = (KeyedCollection) dstIColl.getElementAt(k);
							srcIColl.addDataElement(sKColl);

							copyData(sKColl, dKColl, elementKColl, direction);
						}
					}
				} else {
					// Plain field, direction 0: a missing destination gets a clone of the source
					// element renamed to the dest name; an existing one only has its value
					// overwritten.
					if (direction == 0) {
						if (dstElement == null) {
							DataElement newElement = (DataElement) srcElement.clone();
							newElement.setName(element.getDestName());
							dstCtx.addDataElement(newElement);
						} else {
							dstCtx.setDataValue(element.getDestName(), ((DataField) srcElement).getValue());
						}
					} else {
						// Direction 1 with the field absent from the caller's context: a value is
						// written only when the mapping declares a default; otherwise the entry is
						// logged at INFO and skipped.
						if (srcElement == null) {
							Object value = ((DataField) element).getDefaultValue();
							if (value != null) {
								srcCtx.setDataValue(element.getName(), ((DataField) dstElement).getValue());

							} else {
								EMPLog.log(
										EMPConstance.EMP_FLOW,
										EMPLog.INFO,
										0,
										"Src dataElement not defined in src Ctx while copy data ["
												+ element.getName() + "] from data [" + element.getDestName()
												+ "] ignore it!");
							}
						} else {
							// A null value from the logic side is replaced by the mapping's
							// default, which may itself be null.
							Object value = ((DataField) dstElement).getValue();

							if (value == null)
								value = ((DataField) element).getDefaultValue();

							srcCtx.setDataValue(element.getName(), value);
						}
					}
				}
			}
		} catch (EMPException ee) {
			// EMPExceptions keep their own message; any other Throwable is wrapped with this
			// caller's description.
			throw ee;
		} catch (Throwable te) {
			throw new EMPException("Failed to copy data: " + toString(), te);
		}
	}

	/**
	 * Applies the same rules as the Context overload, but looks up and adds elements within two
	 * keyed collections; the recursion for nested and row data runs here. It wraps no exceptions
	 * itself, so non-EMP failures reach the Context overload's handler.
	 */
	private void copyData(KeyedCollection srcKColl, KeyedCollection dstKColl, KeyedCollection input,
			int direction) throws EMPException {
		for (int i = 0; i < input.size(); i++) {
			DataElement element = input.getDataElement(i);
			DataElement srcElement = null;
			DataElement dstElement = null;

			try {
				srcElement = srcKColl.getDataElement(element.getName());
			} catch (Exception e) {
			}

			try {
				dstElement = dstKColl.getDataElement(element.getDestName());
			} catch (Exception e) {
			}

			if (direction == 0) {
				if (srcElement == null) {
					throw new EMPException("Src dataElement not defined in src Ctx while copy data ["
							+ element.getName() + "] to data [" + element.getDestName() + "]!");
				}
			} else {
				if (dstElement == null) {
					throw new EMPException("dst dataElement not defined in dst Ctx while copy data ["
							+ element.getName() + "] from data [" + element.getDestName() + "]!");
				}
			}

			if (element instanceof KeyedCollection) {
				if (direction == 0) { // src -> dst
					if (dstElement == null) {
						dstElement = (DataElement) element.clone();
						dstKColl.addDataElement(dstElement);
					}

					copyData((KeyedCollection) srcElement, (KeyedCollection) dstElement,
							(KeyedCollection) element, direction);
				} else { // dst -> src
					if (srcElement == null) {
						srcElement = (DataElement) element.clone();
						srcKColl.addDataElement(srcElement);
					}

					copyData((KeyedCollection) srcElement, (KeyedCollection) dstElement,
							(KeyedCollection) element, direction);
				}
			} else if (element instanceof IndexedCollection) {
				if (direction == 0) {
					if (dstElement == null) {
						dstElement = (DataElement) element.clone();
						dstKColl.addDataElement(dstElement);
					}

					IndexedCollection srcIColl = (IndexedCollection) srcElement;
					IndexedCollection dstIColl = (IndexedCollection) dstElement;
					KeyedCollection elementKColl = (KeyedCollection) ((IndexedCollection) element)
							.getDataElement();
					// Row template of the destination collection; each appended row is a clone of
					// it.
					KeyedCollection dKColl = (KeyedCollection) dstIColl.getDataElement();
					KeyedCollection sKColl;
					KeyedCollection ddKColl;
					for (int k = 0; k < srcIColl.size(); k++) {
						sKColl = (KeyedCollection) srcIColl.getElementAt(k);
						ddKColl = dKColl.clone();
						dstIColl.addDataElement(ddKColl);
						copyData(sKColl, ddKColl, elementKColl, direction);
					}
				} else {
					if (srcElement == null) {
						srcElement = (DataElement) element.clone();
						srcKColl.addDataElement(srcElement);
					}

					IndexedCollection srcIColl = (IndexedCollection) srcElement;
					IndexedCollection dstIColl = (IndexedCollection) dstElement;
					KeyedCollection elementKColl = (KeyedCollection) ((IndexedCollection) element)
							.getDataElement();
					KeyedCollection sKColl = (KeyedCollection) srcIColl.getDataElement();
					KeyedCollection ssKColl;
					KeyedCollection dKColl;
					// The row count comes from the logic side, so the caller side grows by one row
					// per logic-side row.
					for (int k = 0; k < dstIColl.size(); k++) {
						ssKColl = sKColl.clone();
						dKColl = (KeyedCollection) dstIColl.getElementAt(k);
						srcIColl.addDataElement(ssKColl);
						copyData(ssKColl, dKColl, elementKColl, direction);
					}
				}
			} else {
				if (direction == 0) {
					if (dstElement == null) {
						DataElement newElement = (DataElement) srcElement.clone();
						newElement.setName(element.getDestName());
						dstKColl.addDataElement(newElement);
					} else {
						dstKColl.setDataValue(element.getDestName(), ((DataField) srcElement).getValue());
					}
				} else {
					if (srcElement == null) {
						Object value = ((DataField) element).getDefaultValue();

						if (value != null) {
							srcKColl.setDataValue(element.getName(), ((DataField) dstElement).getValue());
						} else {
							EMPLog.log(EMPConstance.EMP_FLOW, EMPLog.INFO, 0,
									"Src dataElement not defined in src Ctx while copy data ["
											+ element.getName() + "] from data [" + element.getDestName()
											+ "] ignore it!");
						}
					} else {
						Object value = ((DataField) dstElement).getValue();

						if (value == null)
							value = ((DataField) element).getDefaultValue();

						srcKColl.setDataValue(element.getName(), value);
					}
				}
			}
		}
	}

	/**
	 * setEMPBusinessLogic - set EMPBusinessLogic instance.
	 * 
	 * @param value
	 *            EMPBusinessLogic instance
	 */
	public void setEMPBusinessLogic(EMPBusinessLogic value) {
		this.bizLogic = value;
	}

	/**
	 * getEMPBusinessLogic - get EMPBusinessLogic instance.
	 * 
	 * @return EMPBusinessLogic instance
	 */
	public EMPBusinessLogic getEMPBusinessLogic() {
		return this.bizLogic;
	}

	/**
	 * Services keep their insertion order, which is the order execute checks and registers them
	 * in.
	 */
	public void addServiceInfo(ServiceInfo svc) {
		if (services == null)
			services = new ArrayList();

		services.add(svc);
	}

	/**
	 * toString - for debug
	 */
	public String toString() {
		// Builds an XML-like description used in error messages: the ids as attributes, then the
		// input and output mappings, then the services.
		StringBuffer buf = new StringBuffer();

		buf.append("\t<BusinessLogicCaller id=\"");
		buf.append(this.getName());
		buf.append("\" businessLogicId=\"");
		buf.append(businessLogicId);
		buf.append("\" operationId=\"");
		buf.append(operationId);
		buf.append("\">\n");
		if (input != null) {
			buf.append(this.input.toString(2));
			buf.append("\n");
		}
		if (output != null) {
			buf.append(this.output.toString(2));
		}
		if (services != null) {
			for (int i = 0; i < services.size(); i++) {
				buf.append(services.get(i).toString());
			}
		}
		buf.append("\t</BusinessLogicCaller>");

		return buf.toString();
	}

	/**
	 * Returns the businessLogicId.
	 * 
	 * @return String
	 */
	public String getBusinessLogicId() {
		return businessLogicId;
	}

	/**
	 * Sets the businessLogicId.
	 * 
	 * @param businessLogicId
	 *            The businessLogicId to set
	 */
	public void setBusinessLogicId(String businessLogicId) {
		this.businessLogicId = businessLogicId;
	}

	/**
	 * Returns the input.
	 * 
	 * @return KeyedCollection
	 */
	public KeyedCollection getInput() {
		return input;
	}

	/**
	 * Sets the input.
	 * 
	 * @param input
	 *            The input to set
	 */
	public void setInput(KeyedCollection input) {
		this.input = input;
	}

	/**
	 * Returns the operationId.
	 * 
	 * @return String
	 */
	public String getOperationId() {
		return operationId;
	}

	/**
	 * Sets the operationId.
	 * 
	 * @param operationId
	 *            The operationId to set
	 */
	public void setOperationId(String operationId) {
		this.operationId = operationId;
	}

	/**
	 * Returns the output.
	 * 
	 * @return KeyedCollection
	 */
	public KeyedCollection getOutput() {
		return output;
	}

	/**
	 * Sets the output.
	 * 
	 * @param output
	 *            The output to set
	 */
	public void setOutput(KeyedCollection output) {
		this.output = output;
	}

	/**
	 * Alias of setBusinessLogicId.
	 */
	public void setBizId(String bizId) {
		this.businessLogicId = bizId;
	}

	/**
	 * Alias of setOperationId.
	 */
	public void setOpId(String opId) {
		this.operationId = opId;
	}
}
