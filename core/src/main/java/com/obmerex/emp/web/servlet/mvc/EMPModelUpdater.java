/*
 * Copies posted request parameters into a flow Context, converting each through its DataType. With
 * a configured KeyedCollection, or an EMPBusinessLogic flow's input collection for the operation,
 * only that collection's fields are read; otherwise each posted name matching a context element is
 * copied, and with append unknown names become new DataFields. Indexed collections are filled row
 * by row from repeated parameters, and a file part of a multipart request replaces the same-named
 * parameter value. Conversion and required-field errors are collected under ERROR_MSG_KCOLL, and
 * one InvalidInputException is thrown after all fields are processed.
 */
package com.obmerex.emp.web.servlet.mvc;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.data.DataElement;
import com.obmerex.emp.data.DataField;
import com.obmerex.emp.data.IndexedCollection;
import com.obmerex.emp.data.KeyedCollection;
import com.obmerex.emp.datatype.DataType;
import com.obmerex.emp.datatype.InvalidDataException;
import com.obmerex.emp.flow.EMPBusinessLogic;
import com.obmerex.emp.flow.EMPFlow;
import com.obmerex.emp.log.EMPLog;
import com.obmerex.emp.web.multipart.MultipartHttpServletRequest;

import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class EMPModelUpdater implements ModelUpdater {
	/**
	 * When true, rows of a keyed-row indexed collection also read bare field names, so "amount" is
	 * used when "list.amount" is absent.
	 */
	private boolean withoutICollId = false;
	private String viewId;

	/**
	 * When set it overrides the flow's input collection in both updateModel variants.
	 */
	KeyedCollection kColl;

	public EMPModelUpdater() {		
	}
	/**
	 * update the dest Context with information from the request object
	 * @param request a request object
	 * @param context a destination context
	 */
	public void updateModel(HttpServletRequest request, Context context, Map dataTypeDefs, boolean append) throws EMPException {
		if (getKeyedCollection() != null) {
			updateContextWithKeyedCollection(request, getKeyedCollection(), context, dataTypeDefs);
		} else {
			updateContextDirect(request, context, dataTypeDefs, append);
		}
	}

	public void updateModel(HttpServletRequest request, Context context, EMPFlow flow, String opId, Map dataTypeDefs, boolean append) throws EMPException {
		if (getKeyedCollection() != null) {
			updateContextWithKeyedCollection(request, getKeyedCollection(), context, dataTypeDefs);
		} else {
			if (flow instanceof EMPBusinessLogic) {
				// An operation without an input definition gets an empty collection, so nothing is
				// copied instead of falling back to copying all parameters.
				KeyedCollection kColl = (KeyedCollection)((EMPBusinessLogic)flow).getInput(opId);
				if(kColl == null) {
					kColl = new KeyedCollection("empty");
				}
				updateContextWithKeyedCollection(request, kColl, context, dataTypeDefs);
			} else {
				updateContextDirect(request, context, dataTypeDefs, append);
			}
		}
	}

	private void updateContextDirect(HttpServletRequest request,
			Context context, Map dataTypeDefs, boolean append) throws EMPException {
		boolean haveInputException = false;
		MultipartHttpServletRequest mReq = null;
		Map files = null;
		if(request instanceof MultipartHttpServletRequest) {
			mReq = (MultipartHttpServletRequest)request;
			files = mReq.getFiles();
		}
		Enumeration names = request.getParameterNames();
		while (names.hasMoreElements()) {
			String name = (String)names.nextElement();
			// getParameter gives only the first value, so extra values of a repeated parameter are
			// not used here.
			Object value = request.getParameter(name);
			if(files != null && files.get(name) != null) value = files.get(name);
			DataElement dstDataElement = null;
			// A name the context does not know is not an error: lookup failures are swallowed and
			// leave dstDataElement null.
			try {
				dstDataElement = context.getDataElement(name);
			} catch (Exception e) {
				// no element found, not process here
			}
			if (dstDataElement == null) {
				if (append) {
					dstDataElement = new DataField(name);
					context.addDataElement(dstDataElement);
				} else {
					EMPLog.log(EMPConstance.EMP_MVC, EMPLog.DEBUG, 0, new StringBuilder("Posted DataField  ").append(name).append(":").append(value).append(" not defined in context!").toString());
					continue;
				}
			}
			// The element is read as a DataField for its data type; a null type stores the raw
			// value unconverted.
			String dataType = ((DataField)dstDataElement).getDataType();
			// data type defined
			if (dataType != null) {
				try {
					DataType dataTypeDef = (DataType)dataTypeDefs.get(dataType);
					if(dataTypeDef == null) {
						// A missing type definition is an EMPException, not an
						// InvalidDataException, so it leaves the loop at once and aborts the
						// update.
						throw new EMPException(new StringBuilder("DataType named [").append(dataType).append("] not defined in update dataModel for data [").append(name).append("]!").toString());
					}
					Object objValue = dataTypeDef.convertFromString(value.toString(), (Locale) request.getAttribute(EMPConstance.ATTR_LOCALE));
					context.setDataValue(name, objValue);
				} catch (InvalidDataException e) {
					// Bad values are recorded and the loop continues, so each invalid field gets
					// its message before the single InvalidInputException at the end.
					haveInputException = true;
					String msg = e.getMessage();
					addErrorMessage(context, dstDataElement.getName(), msg);
					EMPLog.log(EMPConstance.EMP_MVC, EMPLog.DEBUG, 0, new StringBuilder("Invalid dataValue DataField  ").append(name).append(" = ").append(value).toString(), e);
				}
			} else {
				context.setDataValue(name, value);
			}
			EMPLog.log(EMPConstance.EMP_MVC, EMPLog.DEBUG, 0, new StringBuilder("Posted DataField  ").append(name).append(" = ").append(value).toString());
		}
		if (haveInputException) {
			throw new InvalidInputException();
		}
	}
	
	/**
	 * Creates the error collection the first time its lookup fails and adds one field per data
	 * name afterwards, so bad fields "age" and "date" leave two entries; any failure here is
	 * ignored so it never hides the input error.
	 */
	private void addErrorMessage(Context context, String dataName, String msg) {
		try {
			KeyedCollection errorKColl = null;
			try {
				errorKColl = (KeyedCollection)context.getDataElement(EMPConstance.ERROR_MSG_KCOLL);
			} catch (Exception e) {
				errorKColl = new KeyedCollection(EMPConstance.ERROR_MSG_KCOLL);
				context.addDataElement(errorKColl);
			}
			errorKColl.addDataField(dataName, msg);
		} catch (Exception e) {
			// ignore
		}
	}

	private void updateContextWithKeyedCollection(
			HttpServletRequest request, KeyedCollection kColl,
			Context context, Map dataTypeDefs) throws EMPException {
		MultipartHttpServletRequest mReq = null;
		Map files = null;
		if(request instanceof MultipartHttpServletRequest) {
			mReq = (MultipartHttpServletRequest)request;
			files = mReq.getFiles();
		}
		boolean haveInputException = false;
		// Walks the keys of the input definition, not the posted names, so posted parameters
		// outside the definition are ignored.
		Object[] keys = kColl.keySet().toArray();
		for(int i = 0; i < keys.length; i++) {
			// update value with the new value
			String name = (String)keys[i];
			DataElement field = kColl.getDataElement(name);
			if(IndexedCollection.class.isAssignableFrom(field.getClass())) {
				IndexedCollection iColl = (IndexedCollection)field;
				updateContextIColl(request, iColl, context, dataTypeDefs);
			} else {
				DataField dataField = (DataField)field;
				String dataName = field.getName();
				Object value = request.getParameter(dataName);
				if(files != null && files.get(name) != null) value = files.get(name);
				String dstFieldName = dataField.getName();
				// A ViewField reads the posted name but writes to the context field given by
				// getDstDataName.
				if(field instanceof ViewField) {
					dstFieldName = ((ViewField)field).getDstDataName();
				}
				// find data type define
				DataField dstDataElement = (DataField)context.getDataElement(dstFieldName);
				// required is true, but value is null
				if ((value == null || "".equals(value)) && dataField.isRequired()) {
					addErrorMessage(context, dataName, "Required field ");
					haveInputException = true;
					EMPLog.log(EMPConstance.EMP_MVC, EMPLog.DEBUG, 0, new StringBuilder("Required field  ").append(dataName).append("Not posted!").toString());
				} else {
					String dataType = dstDataElement.getDataType();
					if(dataType != null && value != null) {
						try {
							DataType dataTypeDef = (DataType)dataTypeDefs.get(dataType);
							if(dataTypeDef == null) {
								throw new EMPException(new StringBuilder("DataType named [").append(dataType).append("] not defined in update dataModel for data [").append(dataName).append("]!").toString());
							}
							Object objValue = dataTypeDef.convertFromString(value.toString(), (Locale) request.getAttribute(EMPConstance.ATTR_LOCALE));
							context.setDataValue(dstFieldName, objValue);
						} catch (InvalidDataException e) {
							haveInputException = true;
							String msg = e.getMessage();
							addErrorMessage(context, dstDataElement.getName(), msg);
							EMPLog.log(EMPConstance.EMP_MVC, EMPLog.DEBUG, 0, new StringBuilder("Invalid dataValue DataField  ").append(dataName).append(" = ").append(value).toString(), e);
						}
					} else {
						context.setDataValue(dstFieldName, value);
					}
					EMPLog.log(EMPConstance.EMP_MVC, EMPLog.DEBUG, 0, new StringBuilder("Posted DataField  ").append(name).append(" = ").append(value).toString());
				}
			}
		}
		if (haveInputException) {
			throw new InvalidInputException();
		}
	}

	/**
	 * Rows are matched by position: the k-th posted value goes to row k, reusing existing rows and
	 * cloning the target's row template for new ones, so "list.amount" posted as 10 and 20 into a
	 * one-row collection sets row 0 and adds row 1. Rows beyond the posted count are left as they
	 * are, and values are stored as strings without DataType conversion.
	 */
	private void updateContextIColl(HttpServletRequest request,
			IndexedCollection iColl, Context context, Map dataTypeDefs) throws EMPException {
		DataElement element = iColl.getDataElement();
		String iCollName = iColl.getName();
		IndexedCollection targetColl = (IndexedCollection)context.getDataElement(iCollName);
		DataElement targetElement = targetColl.getDataElement();
		if(KeyedCollection.class.isAssignableFrom(element.getClass())) {
			KeyedCollection kColl = (KeyedCollection)element;
			Object[] keys = kColl.keySet().toArray();
			for(int i = 0; i < keys.length; i++) {
				String name = (String)keys[i];
				String[] values = request.getParameterValues(new StringBuilder(String.valueOf(iCollName)).append(".").append(name).toString());
				// The bare-name fallback applies only to collections whose rows are keyed
				// collections.
				if(values == null && this.withoutICollId) values = request.getParameterValues(name);
				if(values != null) {
					KeyedCollection aKColl;
					for(int k = 0; k < values.length; k++) {
						if(k < targetColl.size()) {
							aKColl = (KeyedCollection)targetColl.getElementAt(k);
						} else {
							aKColl = (KeyedCollection)targetElement.clone();
							targetColl.addDataElement(aKColl);
						}
						aKColl.setDataValue(name, values[k]);
					}
				}
			}
		} else {
			// A single-field row template still reads "<collection>.<field>", and each row is
			// updated as a keyed collection or a plain field depending on its actual class.
			DataField field = (DataField)element;
			String name = field.getName();
			String[] values = request.getParameterValues(new StringBuilder(String.valueOf(iCollName)).append(".").append(name).toString());
			if(values != null) {
				DataElement aElement;
				for(int k = 0; k < values.length; k++) {
					if(k < targetColl.size()) {
						aElement = targetColl.getElementAt(k);
					} else {
						aElement = (DataElement)targetElement.clone();
						targetColl.addDataElement(aElement);
					}
					if(KeyedCollection.class.isAssignableFrom(aElement.getClass())) {
						((KeyedCollection)aElement).setDataValue(name, values[k]);
					} else {
						((DataField)aElement).setValue(values[k]);
					}
				}
			}
		}
	}

	/** 
	 * KeyedCollection  The setter method for kColl.
	 *
	 * @param kColl a KeyedCollection value
	 */
	public void setKeyedCollection(KeyedCollection kColl) {
		this.kColl = kColl;
	}

	/** 
	 * KeyedCollection  The getter method for kColl.
	 *
	 * @return a KeyedCollection value
	 */
	public KeyedCollection getKeyedCollection() {
		return kColl;
	}

	/** 
	 * String  The getter method for viewId.
	 *
	 * @return a String value
	 */
	public String getViewId() {
		return this.viewId;
	}

	/**
	 * Set the value of the viewId property
	 * @param newValue the new value of the viewId property
	 */
	public void setViewId(String newValue) {
		this.viewId = newValue;
	}

	public String getViewName() {
		return this.viewId;
	}
	/**
	 * update the dest Context with information from the request object
	 * @param request a request object
	 * @param context a destination context
	 */
	public void updateModel(HttpServletRequest request, Context context, EMPFlow flow, String opId, Map dataTypeDefs) throws EMPException {
		// Defaults append to false, so posted names outside the context are skipped.
		updateModel(request, context, flow, opId, dataTypeDefs, false);
	}
	/**
	 * update the dest Context with information from the request object
	 * @param request a request object
	 * @param context a destination context
	 */
	public void updateModel(HttpServletRequest request, Context context, Map dataTypeDefs) throws EMPException {
		updateModel(request, context, dataTypeDefs, false);
	}
	
	public void setWithoutICollId(boolean flag) {
		withoutICollId = flag;
	}
}
