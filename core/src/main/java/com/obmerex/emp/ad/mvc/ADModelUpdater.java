/*
 * Copies HTTP request parameters into the EMP Context. updateModel takes one of two paths. If a
 * KeyedCollection is configured, updateContextWithKeyedCollection walks that declared model, looks
 * up each parameter by its expected name, converts values through the data type definitions and
 * gathers input errors into a single InvalidInputException. Otherwise each parameter name is
 * parsed as a dotted path such as "list[2].addr.city", and updateKeyedCollectionModel creates
 * collections and fields as it goes. An IndexedCollection created on this path gets a template
 * row, which adjustIndexedCollectionTemplate fills and a stack defers, so every row can be padded
 * with the template fields it lacks once all parameters are applied.
 */
package com.obmerex.emp.ad.mvc;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.data.DataElement;
import com.obmerex.emp.data.DataField;
import com.obmerex.emp.data.IndexedCollection;
import com.obmerex.emp.data.KeyedCollection;
import com.obmerex.emp.data.ObjectNotFoundException;
import com.obmerex.emp.datatype.DataType;
import com.obmerex.emp.datatype.InvalidDataException;
import com.obmerex.emp.flow.EMPFlow;
import com.obmerex.emp.log.EMPLog;
import com.obmerex.emp.web.multipart.MultipartHttpServletRequest;
import com.obmerex.emp.web.servlet.mvc.EMPModelUpdater;
import com.obmerex.emp.web.servlet.mvc.InvalidInputException;
import com.obmerex.emp.web.servlet.mvc.ViewField;

import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

import javax.servlet.http.HttpServletRequest;

public class ADModelUpdater extends EMPModelUpdater{

	/** A parameter naming a higher row index is skipped, so that one name can't make the updater add that many rows. */
	protected static final int MAX_ROW_INDEX = 9999;

	/**
	 * 根据Request的Parameter对Context中的数据进行更新
	 */
	public void updateModel(HttpServletRequest request, Context context, EMPFlow flow, String opId, Map dataTypeDefs,
			boolean append) throws EMPException {
		
		// A configured KeyedCollection replaces all of the name parsing below, and the method
		// returns right after that update.
		if (getKeyedCollection() != null) {
			updateContextWithKeyedCollection(request, getKeyedCollection(), context, dataTypeDefs);
			return;
		}

		
		MultipartHttpServletRequest mReq = null;
		Map files = null;
		if(request instanceof MultipartHttpServletRequest){
			//判断 request 是否是  MultipartHttpServletRequest，如果是，则获取上传的文件
			mReq = (MultipartHttpServletRequest) request;
			files = mReq.getFiles();
		}
		
		//这个栈在处理KeyedCollection类型的数据大结构的时候，多处地方都会用到，是必须的，
		//加入对于一个元素为KeyedCollection的IndexedCollection先调整模板，后更新数据的判断
		Stack  adjustStack = new Stack();

		Enumeration paramNames = request.getParameterNames();
		while (paramNames.hasMoreElements()) {
			Object paramName = paramNames.nextElement();
			// Only the first value of a multi-valued parameter is used, and a parameter with no
			// values yields null.
			String[] values = request.getParameterValues(paramName.toString());
			
			String value = null;
			if (values != null && values.length > 0){
				value = values[0];
			}
			
			if(files != null && files.get(paramName) != null){
				// When a same-named uploaded file exists, its toString text replaces the parameter
				// value.
				value = files.get(paramName).toString();
			}
			
			String dataName = paramName.toString();
			// The name is split at its first dot. For example "orders[3].item.qty" gives the head
			// "orders[3]" and the rest "item.qty".
			int idx = dataName.indexOf(".");
			
			//说明含有结构数据
			if (idx != -1) {
				String empDataName = dataName.substring(0, idx);
				int eidx = empDataName.indexOf("[");
				
				// The head names a row of an IndexedCollection only if it ends in ']' and also
				// contains '['. Any other head is treated as a KeyedCollection name.
				if (empDataName.charAt(idx -1) == ']' && eidx != -1) {
					
					int pos = -1;
					try {
						// For "orders[3]", eidx is 6 and idx is 9, so the text between the
						// brackets, substring(7, 8), is "3". A non-numeric index or one outside
						// 0..MAX_ROW_INDEX drops the whole parameter.
						pos = Integer.parseInt(empDataName.substring(eidx + 1, idx - 1));
					} catch (NumberFormatException e) {
						continue;
					}
					if (pos < 0 || pos > MAX_ROW_INDEX) {
						continue;
					}
					IndexedCollection iColl = null;
					String iCollName = empDataName.substring(0, eidx);
					try {
						// A lookup that returns null and a lookup that throws both lead to a fresh
						// collection. Only the catch branch also adds that collection to the
						// context.
						iColl = (IndexedCollection) context.getDataElement(iCollName);
						
						if(iColl == null){
							
							iColl = new IndexedCollection();
							iColl.setName(iCollName);
							
							//增加一个用于调整的扩展项
							KeyedCollection tempKcoll = new KeyedCollection();
							// The empty KeyedCollection set as the collection's element serves as
							// the row template. adjustIndexedCollectionTemplate grows it with
							// every field path later seen under this collection.
							iColl.setDataElement(tempKcoll);
							
							if(adjustStack == null){
								adjustStack = new Stack();
							}
							// Only newly created collections go onto the stack, and their rows are
							// padded from the template after the parameter loop.
							adjustStack.push(iColl);
							
						}
					} catch (Exception e) {
						// 当前context中没有该IndexedCollection
						iColl = new IndexedCollection();
						iColl.setName(iCollName);
						
						KeyedCollection tempKcoll = new KeyedCollection();
						iColl.setDataElement(tempKcoll);
						
						if(adjustStack == null){
							adjustStack = new Stack();
						}
						adjustStack.push(iColl);
						
						context.addDataElement(iColl);
					}
					
					//调整相应的扩展项
					adjustIndexedCollectionTemplate((KeyedCollection)iColl.getDataElement(),dataName.substring(idx + 1));
					
					
					
					// 判断是否需要扩展IndexedCollection
					int size = iColl.size();
					if (size > pos) {
						// 不需要扩展
					} else {
						// 需要扩展
						for (; size<= pos; size++) {
							KeyedCollection aKcoll = new KeyedCollection();
							iColl.add(aKcoll);
						}
					}
					
					KeyedCollection aKcoll = (KeyedCollection)iColl.get(pos);
					// 将获得的KeyedCollection进行对应的更新
					updateKeyedCollectionModel(aKcoll, dataName.substring(idx + 1), value, adjustStack);
					
				} else {
					// 数据名称指定为KeyedCollection类型
					String kCollName = empDataName;
					KeyedCollection kColl = null;
					try {
						// As with rows, only a collection created in the catch branch is added to
						// the context.
						kColl = (KeyedCollection)context.getDataElement(kCollName);
						if(kColl == null){
							kColl = new KeyedCollection();
							kColl.setName(kCollName);
						}
					} catch (Exception e) {
						kColl = new KeyedCollection();
						kColl.setName(kCollName);
						context.addDataElement(kColl);
					}
					
					updateKeyedCollectionModel(kColl, dataName.substring(idx + 1), value, adjustStack);
				}
			} else {
				// 说明不含有结构数据
				if (context.containsKey(dataName)) {
					// 如果存在该数据项 则直接赋值
					context.setDataValue(dataName, value);
				} else {
					// 如果不存在该数据项，则进行新增
					context.addDataField(dataName, value);
				}
				
			}

		}
		
		//针对于IndexedCollection的KeyedCollection的结构调整
		if(adjustStack != null && adjustStack.size() > 0){
			
			// The padding pass pops each collection created above and clones into every row each
			// template element that row lacks. For example, with template {name, qty} and row 0
			// posted only "name", row 0 gains a clone of qty. Cloning gives each row its own
			// element rather than one shared instance.
			while(!adjustStack.isEmpty()){
				IndexedCollection iColl = (IndexedCollection)adjustStack.pop();
				
				if(iColl != null && iColl.size() != 0){
					KeyedCollection tempKcoll = (KeyedCollection)iColl.getDataElement();
					
					if(tempKcoll!=null && tempKcoll.size()!=0){
						for(int i=0;i<iColl.size();i++){
							KeyedCollection kColl = (KeyedCollection)iColl.getElementAt(i);
							
							for(int j=0;j<tempKcoll.size();j++){
								DataElement element = tempKcoll.getDataElement(j);
								if(!kColl.containsKey(element.getName())){
									kColl.addDataElement((DataElement)element.clone());
								}
							}
						}
					}
				}
			}
			
		}

	}
	
	/**
	 * Applies one dotted path relative to kColl, one segment per recursive call, until a plain
	 * field name is set or added. It uses the same bracket test, index limits and row growth as
	 * updateModel, but an invalid index makes it return and drop the parameter.
	 */
	protected void updateKeyedCollectionModel(KeyedCollection kColl, 
			String dataName, String dataValue, Stack adjustStack) 
		throws EMPException {
		
		int idx = dataName.indexOf(".");
		// 判断在KeyedCollection中是否还会包含结构数据
		if (idx != -1) {
			String empDataName = dataName.substring(0, idx);
			int eidx = empDataName.indexOf("[");
			
			// 数据名称指定为IndexedCollection类型
			if (empDataName.charAt(idx -1) == ']' && eidx != -1) {
				int pos = -1;
				try {
					pos = Integer.parseInt(empDataName.substring(eidx + 1, idx - 1));
				} catch (NumberFormatException e) {
					return;
				}
				if (pos < 0 || pos > MAX_ROW_INDEX) {
					return;
				}
				IndexedCollection iColl = null;
				String iCollName = empDataName.substring(0, eidx);
				
				// An element found under this name is cast and reused. A new IndexedCollection is
				// attached to kColl only when the key is absent.
				if(kColl.containsKey(iCollName)){
					iColl = (IndexedCollection)kColl.getDataElement(iCollName);
					
					if(iColl == null){
						iColl = new IndexedCollection();
						iColl.setName(iCollName);
						
						//增加一个用于调整的扩展项
						KeyedCollection tempKcoll = new KeyedCollection();
						iColl.setDataElement(tempKcoll);
						
						if(adjustStack == null){
							adjustStack = new Stack();
						}
						adjustStack.push(iColl);
					}
				}else{
					iColl = new IndexedCollection();
					iColl.setName(iCollName);
					
					KeyedCollection tempKcoll = new KeyedCollection();
					iColl.setDataElement(tempKcoll);
					
					if(adjustStack == null){
						adjustStack = new Stack();
					}
					adjustStack.push(iColl);
					
					// Nested collections created here are also pushed, so their rows are padded in
					// the same final pass in updateModel.
					kColl.addDataElement(iColl);
				}
				
				//调整相应的扩展项
				adjustIndexedCollectionTemplate((KeyedCollection)iColl.getDataElement(),dataName.substring(idx + 1));
				
				
				
				// 判断是否需要扩展IndexedCollection
				int size = iColl.size();
				if (size > pos) {
					// 不需要扩展
				} else {
					// 需要扩展
					for (; size<= pos; size++) {
						KeyedCollection aKcoll = new KeyedCollection();
						iColl.add(aKcoll);
					}
				}
				
				KeyedCollection aKcoll = (KeyedCollection)iColl.get(pos);
				
				// 将获得的KeyedCollection进行对应的更新
				updateKeyedCollectionModel(aKcoll, dataName.substring(idx + 1), dataValue, adjustStack);
			} else {
				String kCollName = empDataName;
				
				KeyedCollection aKcoll = null;
				// Intermediate KeyedCollections are created on demand, so "a.b.c" builds "a" and
				// "b" before setting field "c".
				if(kColl.containsKey(kCollName)){
					aKcoll = (KeyedCollection)kColl.getDataElement(kCollName);
					if(aKcoll == null){
						aKcoll = new KeyedCollection();
						aKcoll.setName(kCollName);
					}
				}else{
					aKcoll = new KeyedCollection();
					aKcoll.setName(kCollName);
					kColl.addDataElement(aKcoll);
				}
				
				updateKeyedCollectionModel(aKcoll, dataName.substring(idx + 1), dataValue, adjustStack);
			}
		} else {
			if (kColl.containsKey(dataName)) {
				// 如果存在该数据项 则直接赋值
				kColl.setDataValue(dataName, dataValue);
			} else {
				// 如果不存在该数据项，则进行新增
				kColl.addDataField(dataName, dataValue);
			}
		}
	}
	
	/**
	 * 调整IndexedCollection的数据结构
	 * @param tempKcoll
	 * @param dataName
	 */
	protected void adjustIndexedCollectionTemplate(KeyedCollection tempKcoll, String dataName) throws EMPException{
		// Mirrors a posted sub-path into a row template. For "addr.city" it adds KeyedCollection
		// "addr" and recurses to add field "city". For "items[0].x" it adds only an empty
		// IndexedCollection "items" and goes no deeper. A plain name becomes a field with a null
		// value. Names already in the template are left untouched.
		int idx = dataName.indexOf(".");
		
		if(idx != -1){
			String empDataName = dataName.substring(0, idx);
			int eidx = empDataName.indexOf("[");
			
			if (empDataName.charAt(idx -1) == ']' && eidx != -1) {
				String iCollName = empDataName.substring(0, eidx);

				//判断tempKcoll中是否包含有iCollName
				if(!tempKcoll.containsKey(iCollName)){
					IndexedCollection iColl = new IndexedCollection(iCollName);
					tempKcoll.addDataElement(iColl);
				}
			}else{
				String kCollName = empDataName;
				
				//判断tempKcoll中是否包含有kCollName
				if(!tempKcoll.containsKey(kCollName)){
					KeyedCollection kColl = new KeyedCollection(kCollName);
					tempKcoll.addDataElement(kColl);
					
					adjustIndexedCollectionTemplate(kColl,dataName.substring(idx + 1));
				}
			}
		}else{
			//普通数据域
			if(!tempKcoll.containsKey(dataName)){
				//如果没有该数据域，则进行新增
				tempKcoll.addDataField(dataName, null);
			}
		}
	}
	
	/**
	 * 根据 KeyedCollection 更新所有在里面的数据项，递归。
	 * @param request
	 * @param kColl
	 * @param context
	 * @param dataTypeDefs
	 * @throws EMPException
	 */
	protected void updateContextWithKeyedCollection(HttpServletRequest request, KeyedCollection kColl, Context context,Map dataTypeDefs)
			throws EMPException {
		// Only the existing error flag is kept while every declared element is processed.
		// InvalidDataException from nested collections or conversions is recorded, not rethrown,
		// so all fields are still attempted before one InvalidInputException is thrown at the end.
		boolean haveInputException = false;
		
		MultipartHttpServletRequest mReq = null;
		Map files = null;
		if(request instanceof MultipartHttpServletRequest){
			mReq = (MultipartHttpServletRequest) request;
			files = mReq.getFiles();
		}
		
		Object[] keys = kColl.keySet().toArray();
		for (int i = 0; i < keys.length; i++) {

			String name = (String) keys[i];
			DataElement field = kColl.getDataElement(name);

			if (IndexedCollection.class.isAssignableFrom(field.getClass())) {

				String iCollName = field.getName();
				IndexedCollection targetIColl = null;
				try {
					// A collection missing from the context is created by cloning the declared
					// one, and that clone is then filled from the request.
					targetIColl = (IndexedCollection) context.getDataElement(iCollName);

				} catch (ObjectNotFoundException e) {
					targetIColl = (IndexedCollection) field.clone();
					context.addDataElement(targetIColl);
				}

				// 将请求值更新到IndexedCollection
				try {
					// A null prefix makes the collection's own name the parameter prefix, so rows
					// are read from names like "items[0].qty".
					updateICollByRequest(request, files, targetIColl,dataTypeDefs,null);
				} catch (InvalidDataException e) {
					haveInputException = true;
				}
			}else if (KeyedCollection.class.isAssignableFrom(field.getClass())) {
				String kCollName = field.getName();
				KeyedCollection targetKColl = null;
				try{
					targetKColl = (KeyedCollection)context.getDataElement(kCollName);
				}catch(ObjectNotFoundException e){
					targetKColl = (KeyedCollection)field.clone();
					context.addDataElement(targetKColl);
				}
				
				// 将请求值更新到KeyedCollection
				try{
					updateKCollByRequest(request, files, targetKColl, dataTypeDefs, null);
				}catch(InvalidDataException e){
					haveInputException = true;
				}
				
			}else {
				DataField dataField = (DataField) field;
				String dataName = field.getName();
				String dstFieldName;
				DataField dstDataElement;
				// A top-level field is read from the parameter that carries its bare name. A
				// same-keyed uploaded file replaces it as an object, not as text.
				Object value = (Object) request.getParameter(dataName);
				
				if(files != null && files.get(name) != null){
					value = files.get(name);
				}
				
				dstFieldName = dataField.getName() ;
				if (field instanceof ViewField){
					// A ViewField writes its value into a different context field, named by
					// getDstDataName, while the parameter is still read under the view name.
					dstFieldName = ((ViewField)field).getDstDataName() ;
				}
				dstDataElement = (DataField) context.getDataElement(dstFieldName);
				// A null or empty value on a required field records "Required field " under the
				// parameter name, and the loop moves to the next element without touching the
				// destination.
				if ((value == null || "".equals(value)) && dataField.isRequired()) {
					addErrorMessage(context, dataName, "Required field ");
					haveInputException = true;
					// 必输项上没有值 类型
					EMPLog.log(EMPConstance.EMP_MVC, EMPLog.DEBUG, 0, "Required field  " + dataName + "Not posted!");
					continue;
				}
				
				
				// The data type comes from the destination field in the context, not from the
				// declared field.
				String dataType = dstDataElement.getDataType();
				if (dataType != null && value != null) {
					try {
						DataType dataTypeDef = (DataType) dataTypeDefs.get(dataType);
						// A missing type definition raises a plain EMPException that this catch
						// does not handle, so it ends the whole update at once instead of being
						// collected.
						if (dataTypeDef == null)
							throw new EMPException("DataType named [" + dataType + "] not defined in update dataModel for data [" + dataName + "]!");
						// Conversion uses the Locale stored as a request attribute, and a
						// conversion failure records its message under the destination field's
						// name.
						Object objValue = dataTypeDef.convertFromString(value.toString(), (Locale) request.getAttribute(EMPConstance.ATTR_LOCALE));
	
						context.setDataValue(dstFieldName,objValue);
					} catch (InvalidDataException e) {
						haveInputException = true;
						String msg = e.getMessage();
						addErrorMessage(context, dstDataElement.getName(), msg);
						EMPLog.log(EMPConstance.EMP_MVC, EMPLog.DEBUG, 0, "Invalid dataValue DataField  " + dataName + " = "
								+ value, e);
					}
				} else {
					// With no data type, or with a null value, the raw value is stored as is,
					// whether null, a string or an uploaded file object.
					context.setDataValue(dstFieldName, value);
				}
				EMPLog.log(EMPConstance.EMP_MVC, EMPLog.DEBUG, 0, "Posted DataField  " + name + " = " + value);

			}

		}

		if (haveInputException) {
			throw new InvalidInputException();
		}
	}
	
	/**
	 * 根据 request 更新 KeyedCollection 中的所有数据项，递归。
	 * @param request
	 * @param files
	 * @param kColl
	 * @param dataTypeDefs
	 * @param prefix
	 * @throws EMPException
	 */
	protected void updateKCollByRequest(HttpServletRequest request, Map files, KeyedCollection kColl,Map dataTypeDefs,String prefix)
		throws EMPException {
		// The prefix builds the full parameter name of each field. Top-level "cust" reads
		// "cust.name", a nested KeyedCollection reads "cust.addr.city", and a row passed in as
		// "items[2]" reads "items[2].qty".
		String path = (prefix == null) ? kColl.getName() : prefix;
		
		Object[] keys = kColl.keySet().toArray();
		
		for (int i = 0; i < keys.length; i++) {
			String name = (String) keys[i];
			DataElement field = kColl.getDataElement(name);
			
			if(IndexedCollection.class.isAssignableFrom(field.getClass())){
				
				IndexedCollection targetIColl = (IndexedCollection)field;
				
				//针对IndexedCollection进行更新
				updateICollByRequest(request, files, targetIColl, dataTypeDefs,path);
	
			}else if(KeyedCollection.class.isAssignableFrom(field.getClass())){
				KeyedCollection targetKColl = (KeyedCollection)field;
				
				// 将请求值更新到KeyedCollection
				updateKCollByRequest(request, files, targetKColl, dataTypeDefs, path + "." + targetKColl.getName());
			}else{
				DataField dataField = (DataField) field;
				String dataName = path +"." + field.getName();
				Object value = (Object) request.getParameter(dataName);
				
				if(files != null && files.get(dataName) != null){
					value = files.get(dataName);
				}
				
				if ((value == null || "".equals(value)) && dataField.isRequired()) {
					
					EMPLog.log(EMPConstance.EMP_MVC, EMPLog.DEBUG, 0, "Required field  " + dataName + "Not posted!");
					// Unlike the top-level pass, a missing required value throws at once, so the
					// remaining fields of this collection are not read.
					throw new InvalidDataException("Required field " + dataName);
				}
				
				String dataType = dataField.getDataType();
				if (dataType != null && value != null) {
					DataType dataTypeDef = (DataType) dataTypeDefs.get(dataType);
					if (dataTypeDef == null)
						throw new EMPException("DataType named [" + dataType + "] not defined in update dataModel for data [" + dataName + "]!");
	
					Object objValue = dataTypeDef.convertFromString(value.toString(), (Locale) request.getAttribute(EMPConstance.ATTR_LOCALE));
					
					// Values are written straight into the collection's own field, not through the
					// context.
					dataField.setValue(objValue);
				} else {
					dataField.setValue(value);
				}
				EMPLog.log(EMPConstance.EMP_MVC, EMPLog.DEBUG, 0, "Posted DataField  " + name + " = " + value);
			}
		}
		
	}
	

	public void updateModel(HttpServletRequest request, Context context, Map dataTypeDefs, boolean append) throws EMPException {
		updateModel(request, context, null, null, dataTypeDefs, append);

	}

	/**
	 * 根据 request 更新 IndexedCollection
	 * @param request
	 * @param iColl
	 * @param dataTypeDefs
	 * @throws EMPException
	 */
	protected void updateICollByRequest(HttpServletRequest request, Map files, IndexedCollection iColl, Map dataTypeDefs,String prefix) 
		throws EMPException {
		
		// Scans every request parameter for names that start with the collection path plus "[". It
		// reads the row index up to "].", grows the collection with clones of its template
		// element, then fills the addressed row.
		DataElement element = iColl.getDataElement();
		String iCollName = iColl.getName();
		if(prefix != null){
			iCollName = prefix +"."+iCollName;
		}
		
		if (KeyedCollection.class.isAssignableFrom(element.getClass())) {
			KeyedCollection kColl = (KeyedCollection) element;
			
			Enumeration paramNames = request.getParameterNames();
			while (paramNames.hasMoreElements()) {
				Object paramName = paramNames.nextElement();
				String dataName = paramName.toString();
				
				//判断是否属于IndexedCollection
				if(!dataName.startsWith(iCollName+"[")){
					continue;
				}
				
				// For iCollName "items" and parameter "items[12].qty", empDataName is "12].qty",
				// idx is 2 and pos is 12. Names with no "]." after the index are skipped.
				String empDataName = dataName.substring(iCollName.length()+1);
				//判断是否符合“].”的结构数据特征
				int idx = empDataName.indexOf("].");
				if (idx == -1) {
					continue;
				}
				
				int pos = -1;
				try {
					pos = Integer.parseInt(empDataName.substring(0, idx));
				} catch (NumberFormatException e) {
					continue;
				}
				
				if (pos < 0 || pos > MAX_ROW_INDEX) {
					continue;
				}
				
				KeyedCollection aKColl = null;
				// 判断是否需要扩展IndexedCollection
				int size = iColl.size();
				if (size > pos) {
					// 不需要扩展
					
				} else { 
					//需要扩展
					for(; size <= pos; size++){
						// New rows are clones of the template row, so they carry every declared
						// field and nested collection.
						aKColl = kColl.clone(); 	//新增的需要从模板获得
						iColl.addDataElement(aKColl);
					}
					
				
				}
				
				aKColl = (KeyedCollection)iColl.getElementAt(pos);
					
				//将概要信息交给KeyedCollection的更新操作
				updateKCollByRequest(request, files, aKColl, dataTypeDefs, iCollName + "[" + pos + "]");	
			}
		}else{
			// For a DataField template the raw parameter string is stored without any required
			// check or data type conversion.
			DataField field = (DataField)element;
		
			Enumeration paramNames = request.getParameterNames();
			while (paramNames.hasMoreElements()) {
				Object paramName = paramNames.nextElement();
				String dataName = paramName.toString();
				
				//判断是否属于IndexedCollection
				if(!dataName.startsWith(iCollName+"[")){
					continue;
				}
				
				String empDataName = dataName.substring(iCollName.length()+1);
				//判断是否符合“].”的结构数据特征
				int idx = empDataName.indexOf("].");
				if (idx == -1) {
					continue;
				}
				
				int pos = -1;
				try {
					pos = Integer.parseInt(empDataName.substring(0, idx));
				} catch (NumberFormatException e) {
					continue;
				}
				
				if (pos < 0 || pos > MAX_ROW_INDEX) {
					continue;
				}
				
				DataElement aElement = null;
				// 判断是否需要扩展IndexedCollection
				int size = iColl.size();
				if (size > pos) {
					// 不需要扩展
					
				} else { 
					//需要扩展
					for(; size <= pos; size++){
						aElement = (DataElement)element.clone(); 	//新增的需要从模板获得
						iColl.addDataElement(aElement);
					}
					
				}
				
				aElement = iColl.getElementAt(pos);
				
				if(KeyedCollection.class.isAssignableFrom(aElement.getClass())){
					((KeyedCollection)aElement).setDataValue(empDataName.substring(idx+1),request.getParameter(dataName));
				}else{
					// 赋值
					((DataField)aElement).setValue(request.getParameter(dataName));
				}
			}
		}
		
	}
	
	/** 往Context往添加一个错误信息KeyedCollection.
	 * 
	 * @param context EMP数据容器.
	 * @param dataName 出错数据在KeyedCollection里的数据名称.
	 * @param msg 出错信息.
	 */
	protected void addErrorMessage(Context context, String dataName, String msg){
		// Finds the error KeyedCollection under ERROR_MSG_KCOLL, or creates it and adds it to the
		// context, and stores the message under the data name. Any exception thrown while
		// recording is swallowed, so the update goes on.
		try {
			KeyedCollection errorKColl = null;
			try{
				errorKColl = (KeyedCollection)context.getDataElement(EMPConstance.ERROR_MSG_KCOLL);
			}catch(Exception e){
				errorKColl = new KeyedCollection(EMPConstance.ERROR_MSG_KCOLL);
				context.addDataElement(errorKColl);
			}
			errorKColl.addDataField(dataName, msg);
		} catch (Exception e) {
		}
	}

}
