/*
 * Copies posted request parameters into a context, converting each value through the data type
 * named by its field. The fields come from the configured keyed collection if there is one.
 * Otherwise, when the flow is business logic, they come from the flow's input for the operation;
 * failing both, they come from the request's own parameter names. A view field can redirect a
 * value to another context field. Indexed collections spread repeated parameter values over the
 * rows of the context's list of the same name, appending clones of its element template as needed.
 */
package com.obmerex.emp.web.portlet.mvc;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.data.DataElement;
import com.obmerex.emp.data.DataField;
import com.obmerex.emp.data.IndexedCollection;
import com.obmerex.emp.data.KeyedCollection;
import com.obmerex.emp.datatype.DataType;
import com.obmerex.emp.flow.EMPBusinessLogic;
import com.obmerex.emp.flow.EMPFlow;
import com.obmerex.emp.log.EMPLog;
import com.obmerex.emp.web.servlet.mvc.ViewField;

import java.util.Enumeration;
import java.util.Map;

import javax.portlet.PortletRequest;

public class EMPModelUpdater implements ModelUpdater{
	
	private String viewId;

	/**
	 * The configured field set; when present it takes precedence over the flow input in both
	 * updateModel forms.
	 */
	KeyedCollection kColl;
	
	public EMPModelUpdater(){
	}
	public void updateModel(PortletRequest request, Context context, Map dataTypeDefs) throws EMPException {
		if(this.getKeyedCollection() != null){
			updateContextWithKeyedCollection(request, this.getKeyedCollection(), context, dataTypeDefs);
		}else {
			updateContextDirect(request, context, dataTypeDefs);
		}
	}
	
	public void updateModel(PortletRequest request, Context context,
			EMPFlow flow, String opId, Map dataTypeDefs) throws EMPException {
		if(this.getKeyedCollection() != null){
			updateContextWithKeyedCollection(request, this.getKeyedCollection(), context, dataTypeDefs);
		}else if(flow instanceof EMPBusinessLogic){
			KeyedCollection kColl = (KeyedCollection)((EMPBusinessLogic)flow).getInput(opId);
			if(kColl == null){
				// If the operation has no input defined, nothing is bound, rather than falling
				// back to binding every parameter.
				kColl = new KeyedCollection("empty");
			}
			updateContextWithKeyedCollection(request, kColl, context, dataTypeDefs);
		}else {
			updateContextDirect(request, context, dataTypeDefs);
		}
	}
	
	/**
	 * Binds each parameter whose name matches a context field; a lookup that throws counts as
	 * unknown and is logged and skipped. Only the first value of a repeated parameter is used, and
	 * a data type name without a definition throws.
	 */
	private void updateContextDirect(PortletRequest request, Context context, Map dataTypeDefs) throws EMPException{
		Enumeration names = request.getParameterNames();
		while(names.hasMoreElements()){
			String name = (String)names.nextElement();
			String value = request.getParameter(name);
		
			DataElement dstDataElement = null;
			try{
				dstDataElement = context.getDataElement(name);
			}catch(Exception e){}
			if(dstDataElement == null){
				EMPLog.log(EMPConstance.EMP_MVC,EMPLog.INFO, 0, "Posted DataField  "+name+":"+value+" not defined in context!");
				continue;
			}
			String dataType = ((DataField)dstDataElement).getDataType();
			if(dataType != null){
				DataType dataTypeDef = (DataType)dataTypeDefs.get(dataType);
				if(dataTypeDef == null)
					throw new EMPException("DataType named [" + dataType + "] not defined in update dataModel for data [" + name + "]!");
				Object objValue = dataTypeDef.convertFromString(value, null);
				context.setDataValue(name, objValue);
			}else{
				context.setDataValue(name, value);
			}
		}
	}

	private void updateContextWithKeyedCollection(PortletRequest request, KeyedCollection kColl, Context context, Map dataTypeDefs) throws EMPException {
		Object[] keys = kColl.keySet().toArray();
		for (int i = 0; i < keys.length; i++) {
			String name = (String) keys[i];
			DataElement field = kColl.getDataElement(name);
			if (IndexedCollection.class.isAssignableFrom(field.getClass())) {
				IndexedCollection iColl = (IndexedCollection) field;
				updateContextIColl(request, iColl, context, dataTypeDefs);
			} else {
				DataField dataField = (DataField) field;
				String dataName = field.getName();
				// The value is read under the source field's name but written to dstFieldName, so
				// a ViewField can post under one name and land in another context field.
				String value =  request.getParameter(dataName);

				String dstFieldName = dataField.getName();
				if(field instanceof ViewField ){
					dstFieldName = ((ViewField)field).getDstDataName();
				}
				// looked up only so that an undefined target field fails here
				context.getDataElement(dstFieldName);

				// A missing optional value is not skipped: null still goes through conversion, or
				// is written as is.
				if (value == null) {
					if(dataField.isRequired()){
						throw new EMPException("Required field [" + dataName + "] not posted!");
					}
				}

				String dataType = dataField.getDataType();
				if(dataType != null){
					DataType dataTypeDef = (DataType)dataTypeDefs.get(dataType);
					if(dataTypeDef == null)
						throw new EMPException("DataType named [" + dataType + "] not defined in update dataModel for data [" + dataName + "]!");
					Object objValue = dataTypeDef.convertFromString(value, null);
					context.setDataValue(dstFieldName, objValue);
				}else{
					context.setDataValue(dstFieldName, value);
				}
			}						
		}
	}

	
	/**
	 * Fills the context's indexed collection that has the same name, putting the k-th posted value
	 * into row k. For example, posting a and b against a one-row target updates row 0 with a and
	 * appends a clone of the template holding b.
	 */
	private void updateContextIColl(PortletRequest request, IndexedCollection iColl, Context context, Map dataTypeDefs) throws EMPException {
		DataElement element = iColl.getDataElement();
		String iCollName = iColl.getName();
		// The cast assumes the context holds an indexed collection under this name.
		IndexedCollection targetColl = (IndexedCollection)context.getDataElement(iCollName);
		DataElement targetElement = targetColl.getDataElement();
		if (KeyedCollection.class.isAssignableFrom(element.getClass())) {
			KeyedCollection kColl = (KeyedCollection) element;

			Object[] keys = kColl.keySet().toArray();
			for (int i = 0; i < keys.length; i++) {
				String name = (String) keys[i];
				String[] values = request.getParameterValues(name);
				if (values != null) {
					for(int k=0;k< values.length;k++){
						KeyedCollection aKColl = null;
						if(k < targetColl.size()){
							aKColl = (KeyedCollection)targetColl.getElementAt(k);
						}else{
							aKColl = (KeyedCollection)(targetElement.clone());
							targetColl.addDataElement(aKColl);
						}
						// Row values are set as raw strings, with no data type conversion, unlike
						// single fields.
						aKColl.setDataValue(name,values[k]);
					}
				}
			}
		} else {
			DataField field = (DataField)element;
			String name = field.getName();
			String[] values = request.getParameterValues(name);
			if (values != null) {
				for(int k=0;k< values.length;k++){
					DataElement aElement = null;
					if(k < targetColl.size()){
						aElement = targetColl.getElementAt(k);
					}else{
						aElement = (DataElement)targetElement.clone();
						targetColl.addDataElement(aElement);
					}
					// A keyed row takes the value under the field's name; any other element takes
					// it directly as its own value.
					if (KeyedCollection.class.isAssignableFrom(aElement.getClass())) {
						((KeyedCollection)aElement).setDataValue(name,values[k]);
					}else{
						((DataField)aElement).setValue(values[k]);
					}
				}
			}
		}
	}
	
	public void setKeyedCollection(KeyedCollection kColl){
		this.kColl = kColl;
	}
	
	public KeyedCollection getKeyedCollection(){
		return this.kColl;
	}
	
	public String getViewId(){
		return this.viewId;
	}
	
	public void setViewId(String viewId){
		this.viewId = viewId;
	}
	
	/**
	 * Returns the view id as well; the two getters are interchangeable.
	 */
	public String getViewName(){
		return this.viewId;
	}

}
