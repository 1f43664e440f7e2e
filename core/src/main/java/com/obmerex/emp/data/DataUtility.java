/*
 * Copies values between a Context, keyed collections and indexed collections by matching element
 * names, recursing into nested collections. Each method walks the names of one side and looks up
 * the same name on the other, so that side's structure decides what gets copied. copyData and
 * copyKeyedCollectionData walk the destination, while updateDataModel walks the source. Indexed
 * copies build target rows by cloning the target's prototype element. Field values may be
 * converted through a map of DataType definitions keyed by each field's declared type.
 */
package com.obmerex.emp.data;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.datatype.DataType;

import java.util.Map;

/**
 * 数据传递公用的函数对象，提供几个公用函数进行数据对象的参考传递
 *
 */
public class DataUtility {
    
    /**
     * Context数据和KeyedCollection数据的拷贝
     * 
     * @param context
     *            Context
     * @param aKColl
     *            KeyedCollection
     * @throws EMPException
     */
	@SuppressWarnings({ "rawtypes"})
    public static void copyData(Context context, KeyedCollection aKColl) throws EMPException{
        // Values flow from the context into the fields of aKColl. Nested collections are copied
        // with null type definitions, so no conversion happens anywhere under copyData.
        Object[] elementNames = aKColl.keySet().toArray();
        for(int i=0;i<elementNames.length;i++){
            String itemName = (String)elementNames[i];
            Object anObject = aKColl.getDataElement(itemName);
            if (IndexedCollection.class.isAssignableFrom(anObject.getClass())){
                IndexedCollection aColl = (IndexedCollection) context.getDataElement(itemName);
                copyIndexedCollectionData(aColl, (IndexedCollection)anObject, null);
            } else if (KeyedCollection.class.isAssignableFrom(anObject.getClass())){
                KeyedCollection aKey = (KeyedCollection) context.getDataElement(itemName);
                copyKeyedCollectionData(aKey, (KeyedCollection)anObject, null);
            } else {
                Object value = context.getDataValue(itemName);
                ((DataField)anObject).setValue(value);
            }
        }
    }

    /**
     * 两个有名数据容器之间进行拷贝(名字相同的数据元素才被拷贝)
     * @param fromKColl  KeyedCollection
     * @param toKColl KeyedCollection
     * @throws EMPException 
     */
	@SuppressWarnings({ "rawtypes"})
    public static void copyKeyedCollectionData(KeyedCollection fromKColl,KeyedCollection toKColl, Map dataTypeDefs) throws EMPException{
        // The destination's names drive the loop, so source elements with names missing from
        // toKColl are ignored.
        Object[] elementNames = toKColl.keySet().toArray();
        for(int i=0;i<elementNames.length;i++){
            String itemName = (String)elementNames[i];
            Object element = toKColl.getDataElement(itemName);
            if (IndexedCollection.class.isAssignableFrom(element.getClass())){
                IndexedCollection fromColl = (IndexedCollection) fromKColl.getDataElement(itemName);
                copyIndexedCollectionData(fromColl, (IndexedCollection)element, dataTypeDefs);
            } else if (KeyedCollection.class.isAssignableFrom(element.getClass())){
                KeyedCollection aKey = (KeyedCollection) fromKColl.getDataElement(itemName);
                copyKeyedCollectionData(aKey,(KeyedCollection)element, dataTypeDefs);
            } else {
            	Object value = fromKColl.getDataValue(itemName);
                DataField aField = (DataField)element;
                String dataType = aField.getDataType();
                // Conversion runs only when the field declares a type and a definition map was
                // supplied. The source value is converted from its toString form. For example, a
                // field typed "Date" with no "Date" entry in the map aborts the whole copy with
                // EMPException.
                if(dataType!=null && dataTypeDefs!=null){
	                DataType dataTypeDef = (DataType)dataTypeDefs.get(dataType);
	                if(dataTypeDef == null)
	                    throw new EMPException("DataType named [" + dataType + "] not defined for data [" + itemName + "]!");
	                Object objValue = dataTypeDef.convertFromString(value.toString(), null);
	                ((DataField)element).setValue(objValue);
                }
                else{
                    ((DataField)element).setValue(value);
                }
            }
        }
    }

    /**
     * 无名数据容器的数据拷贝(名字相同的结构才被拷贝，一般与格式定义相关联使用)
     * @param fromIColl IndexedCollection
     * @param toIColl IndexedCollection
     * @throws EMPException 
     */
    public static void copyIndexedCollectionData(IndexedCollection fromIColl,IndexedCollection toIColl, Map dataTypeDefs) throws EMPException{
        // The target's prototype element is cloned once per source row. With three source rows,
        // three clones are added to toIColl, each filled from its matching row.
        DataElement anElem = toIColl.getDataElement();
        for(int i=0;i<fromIColl.size();i++){
            DataElement fromElement = fromIColl.getElementAt(i);
            DataElement aClone = (DataElement)anElem.clone();
            toIColl.addDataElement(aClone);
            // A keyed prototype is filled by name recursively. A field prototype reads its own
            // name from a keyed source row. Otherwise the source row must itself be a DataField
            // whose value is copied directly.
            if (KeyedCollection.class.isAssignableFrom(aClone.getClass())){
                copyKeyedCollectionData((KeyedCollection)fromElement,(KeyedCollection)aClone, dataTypeDefs);
            } else if (fromElement instanceof KeyedCollection){
                String dataName = aClone.getName();
                Object value = ((KeyedCollection)fromElement).getDataValue(dataName);
                ((DataField)aClone).setValue(value);
            } else {
                Object value = ((DataField)fromElement).getValue();
                ((DataField)aClone).setValue(value);
            }
        }
    }
    
    /**
     * 把aData中的数据拷贝到aContext，名字相同的有名数据容器或者数据元素互相拷贝
     * @param aContext Context
     * @param aData DataElement
     * @throws EMPException
     */
    @SuppressWarnings({ "rawtypes"})
    public static void updateDataModel(Context aContext,DataElement aData, Map dataTypeDefs) throws EMPException{
        // aData must be a KeyedCollection, or this cast throws ClassCastException.
        KeyedCollection aKeyedColl = (KeyedCollection) aData;
        Object[] elementNames = aKeyedColl.keySet().toArray();
        for(int i=0;i<elementNames.length;i++){
            String itemName = (String)elementNames[i];
            Object anObject = aKeyedColl.getDataElement(itemName);
            if (IndexedCollection.class.isAssignableFrom(anObject.getClass())){
                IndexedCollection aColl = (IndexedCollection) aContext.getDataElement(itemName);
                copyIndexedCollectionData((IndexedCollection)anObject,aColl, dataTypeDefs);
            } else if (KeyedCollection.class.isAssignableFrom(anObject.getClass())){
                KeyedCollection aKey = (KeyedCollection) aContext.getDataElement(itemName);
                copyKeyedCollectionData((KeyedCollection)anObject,aKey, dataTypeDefs);
            } else {
                // The context must already hold a field under this name, because its declared data
                // type is read from that field before the value is written back through
                // setDataValue.
                Object value = ((DataField)anObject).getValue();
                DataField aField = (DataField) aContext.getDataElement(itemName);
                String dataType = aField.getDataType();
                if(dataType!=null && dataTypeDefs!=null){
	                DataType dataTypeDef = (DataType)dataTypeDefs.get(dataType);
	                if(dataTypeDef == null)
	                    throw new EMPException("DataType named [" + dataType + "] not defined for data [" + itemName + "]!");
	                Object objValue = dataTypeDef.convertFromString(value.toString(), null);
	                aContext.setDataValue(itemName, objValue);
                }
                else
                	aContext.setDataValue(itemName, value);
            }
        }
    }


}
