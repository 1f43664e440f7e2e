/*
 * Maps keyed data collections onto database rows using table models looked up by id, and runs
 * insert, delete, update and select statements over a JDBC connection the caller supplies. Write
 * paths turn a KeyedCollection's DataFields into a field-id-to-value map, fill empty primary keys
 * through configured generators, and hand the map to insertSingleRecord, updateByField or
 * deleteByField, which build prepared SQL from the model's column names. Nested KeyedCollections
 * and IndexedCollections stand for one-to-one and one-to-many related rows, written before or
 * after the main row depending on which side holds the foreign key. Read paths build literal WHERE
 * text with makeConditionByFields, pass the SQL through checkSql and return rows as an
 * IndexedCollection of string-valued KeyedCollection clones. No commit or rollback is issued here,
 * so the caller owns the connection and any transaction around it.
 */
package com.obmerex.emp.dbmodel.service;

import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.data.DataElement;
import com.obmerex.emp.data.DataField;
import com.obmerex.emp.data.IndexedCollection;
import com.obmerex.emp.data.InvalidArgumentException;
import com.obmerex.emp.data.KeyedCollection;
import com.obmerex.emp.dbmodel.One2MultiRef;
import com.obmerex.emp.dbmodel.One2OneRef;
import com.obmerex.emp.dbmodel.PageInfo;
import com.obmerex.emp.dbmodel.TableModel;
import com.obmerex.emp.dbmodel.TableModelField;
import com.obmerex.emp.dbmodel.service.pkgenerator.AbstractPkGenerator;
import com.obmerex.emp.dbmodel.service.pkgenerator.PkGeneratorSet;
import com.obmerex.emp.jdbc.EMPJDBCException;
import com.obmerex.emp.log.EMPLog;
import com.obmerex.emp.service.EMPService;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 提供MVC模式中的M的数据操作服务接口
 */

public class TableModelDAO extends EMPService {
	
	/**
	 * Optional: every use checks for null first, and when it is unset, encrypted fields are
	 * written and read as their plain values.
	 */
	protected EncryptService encryptService = null;
	
	/**
	 * Resolves model ids to TableModel definitions; every public entry point dereferences it
	 * without a null check, so it has to be set before any call.
	 */
	protected TableModelLoader modelLoader = null;
	
	/**
	 * Consulted only when a primary-key field arrives null or empty, so it can stay unset for
	 * callers that always supply their keys.
	 */
	protected PkGeneratorSet pkGeneratorSet = null;
	
	public void setTableModelLoader(TableModelLoader modelLoader){
		this.modelLoader = modelLoader;
	}
	
	public void setPkGeneratorSet(PkGeneratorSet pkGeneratorSet){
		this.pkGeneratorSet = pkGeneratorSet;
	}
	
	public void setEncryptService(EncryptService encryptService){
		this.encryptService = encryptService;		
	}
	
	/**
	 * Inserts the row described by modelKcoll, whose name is the model id, together with the
	 * related rows nested in it, and returns only the main table's insert count. Order matters:
	 * one-to-one rows whose key the main row holds as a foreign key are inserted first, so that
	 * key can be copied into the main row; all other related rows wait in refModelData until the
	 * main row exists.
	 */
	public int insert(KeyedCollection modelKcoll ,Connection con) throws EMPJDBCException{
		String modelId = modelKcoll.getName();
		TableModel model = this.modelLoader.getTableModel(modelId);
		if(model == null){
			throw new EMPJDBCException("TableModel["+modelId+"]未定义！");
		}				
        //单条模型入库
		Map pFieldMap = new HashMap();
		// First pass: only direct DataFields become columns of the main row; nested collections
		// are handled in the second pass below.
		Iterator it = modelKcoll.values().iterator();
		while(it.hasNext()){
			DataElement element = (DataElement)it.next();
			if(element instanceof DataField){
				DataField aField = (DataField)element;
				pFieldMap.put(aField.getName(), aField.getValue());
			}
		}
		//生成主键值
		pFieldMap = generatePkValue(model,pFieldMap,modelKcoll);
		
		//保存被参照表（1对1），进行必要的合法性校验
		Map refModelData = new HashMap();		
		// Second pass over the same children: a nested KeyedCollection is a one-to-one row and an
		// IndexedCollection a list of one-to-many rows, each matched to a reference by the
		// collection's name.
		it = modelKcoll.values().iterator();
		while(it.hasNext()){
			DataElement element = (DataElement)it.next();
			if(element instanceof KeyedCollection){
				KeyedCollection kcoll = (KeyedCollection)element;
				String refId = kcoll.getName();
				One2OneRef oneRef = model.getOne2OneRef(refId);
				// A nested collection with no matching reference is logged as redundant and
				// skipped, not rejected.
				if(oneRef == null){
					EMPLog.log(EMPConstance.EMP_JDBC,
							EMPLog.WARNING, 0,"Insert操作中发现数据冗余:KColl["+
							refId+"].");
					continue;
				}
				TableModel refModel = this.modelLoader.getTableModel(oneRef.getRefModelId());
				if(refModel == null){
					throw new EMPJDBCException("One2OneRef引用关系定义有误，TableModel["+oneRef.getRefModelId()+"]未定义！");					
				}				
				Map sFieldMap = new HashMap();			
				Iterator it1 = kcoll.values().iterator();
				while(it1.hasNext()){
					element = (DataElement)it1.next();
					if(element instanceof DataField){
						DataField aField = (DataField)element;
						sFieldMap.put(aField.getName(), aField.getValue());
					}
				}				
				//校验关联字段值
				Object refValue = null;
				// The link value comes from the main row after its key generation, so a generated
				// primary key can serve as the link.
				try{
					refValue = pFieldMap.get(oneRef.getFromField());
				}catch(Exception e){					
				}
				// Example: the main from-field holds 7; a sub row giving 7 or nothing passes and
				// ends up with 7, one giving 8 fails. The exception is a foreign-key reference
				// whose main value is still null: then the sub row keeps its 8, which is copied
				// back into the main row below.
				if(sFieldMap.get(oneRef.getToField()) != null 
						&& !sFieldMap.get(oneRef.getToField()).equals(refValue)){
					if (oneRef.isFKRef(model) && refValue == null) {
						//关联字段用FK，主表关联字段没有指定，则自动指定
					}else{//其它情况只抛异常
					    throw new EMPJDBCException("Insert操作中发现从表["+refModel.getId()
						  +"]的关联字段数据冲突！");
					}					
				}else{
					// Remove then put forces the sub row's to-field to the main row's value, which
					// may be null.
					sFieldMap.remove(oneRef.getToField());
					sFieldMap.put(oneRef.getToField(), refValue);
				}				
				
				//生成主键值
				sFieldMap = generatePkValue(refModel,sFieldMap,kcoll);
				
				//根据参照表的引用方式，确定保存方式				
				if(oneRef.isFKRef(model)){
					//外键参照方式,先保存参照的从表记录
					insertSingleRecord(refModel,sFieldMap,con);
				}else{
					//先暂存，等主表保存完毕后再统一处理
					refModelData.put(refModel, sFieldMap);
				}
			    
				//回填主键值
				if(oneRef.isFKRef(model) && pFieldMap.get(oneRef.getFromField()) == null){
					// Runs only for foreign-key references whose main value was null: the sub
					// row's to-field, possibly just generated as its key, becomes the main row's
					// from-field, so this step must follow the sub row's key generation.
					pFieldMap.remove(oneRef.getFromField());
					pFieldMap.put(oneRef.getFromField(), sFieldMap.get(oneRef.getToField()));
				}
			}else if(element instanceof IndexedCollection){
				// Each element of the list is one child row that must carry the main row's
				// from-field value in its to-field.
				IndexedCollection icoll = (IndexedCollection)element;
				String refId = icoll.getName();
				One2MultiRef multiRef = model.getOne2MultiRef(refId);
				if(multiRef == null){
					EMPLog.log(EMPConstance.EMP_JDBC,
							EMPLog.WARNING, 0,"Insert操作中发现数据冗余:IColl["+
							refId+"].");
					continue;
				}
				TableModel refModel = this.modelLoader.getTableModel(multiRef.getRefModelId());
				if(refModel == null){
					throw new EMPJDBCException("One2MultiRef引用关系定义有误，TableModel["+multiRef.getRefModelId()+"]未定义！");					
				}			
				List refDataList = new ArrayList();
				for(int i=0;i<icoll.size();i++){
					KeyedCollection kcoll = (KeyedCollection)icoll.get(i);
					Map sFieldMap = new HashMap();			
					Iterator it1 = kcoll.values().iterator();
					while(it1.hasNext()){
						element = (DataElement)it1.next();
						if(element instanceof DataField){
							DataField aField = (DataField)element;
							sFieldMap.put(aField.getName(), aField.getValue());
						}
					}					
					//校验关联字段值
					Object refValue = null;
					try{
						refValue = pFieldMap.get(multiRef.getFromField());
					}catch(Exception e){					
					}
					// Unlike the one-to-one case, a null link value here always aborts, because
					// child rows can't be tied to the main row without it.
					if(refValue == null){
						throw new EMPJDBCException("Insert操作中发现子表["+refModel.getId()+"]的关联字段数据值为NULL！");	
					}
					// A child naming a different link value aborts the insert; otherwise its
					// to-field is overwritten with the main row's value.
					if(sFieldMap.get(multiRef.getToField()) != null 
							&& !sFieldMap.get(multiRef.getToField()).equals(refValue)){						
					    throw new EMPJDBCException("Insert操作中发现子表["+refModel.getId()
							  +"]的关联字段数据值冲突！");					
					}else{
						sFieldMap.remove(multiRef.getToField());
						sFieldMap.put(multiRef.getToField(), refValue);
					}
					
					//生成主键值
					sFieldMap = generatePkValue(refModel,sFieldMap,kcoll);
					
					//先暂存，等主表保存完毕后再统一处理	
					refDataList.add(sFieldMap);				
				}
				// The whole list is stored as one value; the replay loop below tells lists from
				// single maps by their type.
				refModelData.put(refModel, refDataList);
			}
		}
		
		// The main row is inserted only after all foreign-key sub rows, so its from-fields already
		// hold their keys.
		int result = insertSingleRecord(model,pFieldMap,con);
		
		//处理主表存储完成后的其它从表信息
		it = refModelData.keySet().iterator();
		// Deferred rows: a Map is one one-to-one row, a List holds one-to-many rows. HashMap
		// iteration means the order across related models is not fixed.
		while(it.hasNext()) {	
			 TableModel refModel = (TableModel)it.next();
			 Object valueObj = refModelData.get(refModel);
			 if(valueObj instanceof Map){
				 this.insertSingleRecord(refModel,(Map)valueObj,con);
			 }else if(valueObj instanceof List){
				List valueList = (List)valueObj;
				for(int i=0;i<valueList.size();i++){
					this.insertSingleRecord(refModel,(Map)valueList.get(i),con);
				}
			 }
		}	
		// Only the main row's count is returned; a related insert that fails throws instead of
		// lowering it.
		return result;
	}
	
	/**
	 * For each primary-key field of the model whose value is null or an empty string, asks the
	 * named generator for a new value, puts it in insertValues and writes it back into modelKcoll,
	 * so the caller sees the key that was used. A supplied value is kept, with a warning when a
	 * generator was configured. Throws when an empty key has no generator name or the name is
	 * unknown to pkGeneratorSet. Returns the same map it was given, now changed.
	 */
	private Map generatePkValue(TableModel model,Map insertValues,
			                    KeyedCollection modelKcoll) throws EMPJDBCException {
		Iterator it = model.getModelFields().values().iterator();
		while(it.hasNext()){
			TableModelField field = (TableModelField)it.next();
			if(field.isPK()){
			   Object insertObj = insertValues.get(field.getId());
			   if(insertObj==null 
					   || "".equals(insertObj)){
			       if(field.getPkGenerator() == null){
			    	   throw new EMPJDBCException("模型字段["+field.getId()
				               +"]未配置Pk生成器，无法自动生成主键值！");
				   }
				   AbstractPkGenerator pkGenerator = this.pkGeneratorSet.
				           getGenerator(field.getPkGenerator());
				   if(pkGenerator == null){
					   throw new EMPJDBCException("PkGenerator["+field.getPkGenerator()+"]未定义！");
				   }
				   // No row context is passed; the generator is called with null.
				   String pk_value = pkGenerator.generatePkValue(null);
				   insertValues.remove(field.getId());
				   insertValues.put(field.getId(), pk_value);
				   //将生成的主键值回写到modelKcoll，字段不存在时新增
				   try{
				       // A failing setDataValue is taken to mean the field is absent, so it is
				       // added; if adding also fails, the key stays only in insertValues.
				       modelKcoll.setDataValue(field.getId(), pk_value);
				   }catch(Exception e){
					    try{
					       modelKcoll.addDataField(field.getId(), pk_value);
					    }catch(Exception e1){
					    	//do nothing
						}
				   }
				}else{
					if(field.getPkGenerator() != null){
					   EMPLog.log(EMPConstance.EMP_JDBC,
								EMPLog.WARNING, 0,"模型字段["+field.getId()
								+"]传入值["+insertObj.toString()+"]被接受，Pk生成器未调用.");
				    }
				}
			}
		}
		return insertValues;
	}
	
	/**
	 * Builds one INSERT from the map keys that name fields of the model, binds values in that same
	 * order and executes it on con. Example: keys id and name on columns ID and NAME of table T
	 * give "INSERT INTO T( ID,NAME) VALUES(?,?)". Unknown keys are logged and dropped; if none
	 * remain it throws before preparing any SQL. SQL errors are logged and rethrown wrapped in
	 * EMPJDBCException.
	 */
	protected int insertSingleRecord(TableModel model,Map insertValues
			,Connection con) throws EMPJDBCException{	
		PreparedStatement state = null;
		try{
			List insertFieldList = new ArrayList();		
			Iterator iterator = insertValues.keySet().iterator();
			String strSQL = null;
			StringBuffer strSQLBuf = new StringBuffer("INSERT INTO "+model.getDbTableName()+"( ");
			while(iterator.hasNext()){
				//构造Insert的Sql
				String fieldId = (String)iterator.next();
				TableModelField modelField = model.getModelField(fieldId);
				if(modelField == null){
					EMPLog.log(EMPConstance.EMP_JDBC,
							EMPLog.WARNING, 0,"Insert操作中发现数据冗余:Field["+
							fieldId+"].");
					continue; 
				}
				insertFieldList.add(modelField);		        
			}	
			if(insertFieldList.isEmpty()){
				throw new EMPJDBCException("Insert操作中发现TableModel["+model.getId()
						+"]未提供待插入字段.");
			}
			// Comma or closing parenthesis is chosen by hasNext on the filtered list, so dropped
			// keys leave no stray comma.
			iterator = insertFieldList.iterator();
			while(iterator.hasNext()){				
		        TableModelField field = (TableModelField)iterator.next();
		        if(iterator.hasNext()){
		        	strSQLBuf.append(field.getColumnName()+",");
		        }else{
		        	strSQLBuf.append(field.getColumnName()+")");
		        }
		    }
			strSQLBuf.append(" VALUES(");
			// One placeholder per kept field, matching the column list in count and order.
			for(int j=0;j<insertFieldList.size();j++){
				if(j<(insertFieldList.size()-1)){
					strSQLBuf.append("?,");
				}else{
					strSQLBuf.append("?)");
				}
			}					
			strSQL = strSQLBuf.toString();
			state = con.prepareStatement(strSQL);
			// SQL赋值
			for (int i=0;i<insertFieldList.size(); i++) {							
				TableModelField field = (TableModelField)insertFieldList.get(i);
				Object fieldValue = insertValues.get(field.getId());
				// Values are looked up by field id, so parameter i+1 always belongs to column i of
				// insertFieldList.
				if (fieldValue != null) {
					 //对于非字符类型，但是传入参数为空字符串，则视为NULL
					 if(!field.isCharType() 
							 && fieldValue.toString().trim().length()==0){									 
						 // Blank or whitespace-only text for a non-character column is bound as
						 // SQL NULL of the column's type; character columns keep the text as
						 // given.
						 EMPLog.log(EMPConstance.EMP_JDBC,
									EMPLog.DEBUG, 0,"Set column [" + field.getColumnName() + "]'s value with null");
						 state.setNull(i + 1,
								field.getColumnType());
					 }else{
						 // Encryption follows the blank check, so blanks on non-character columns
						 // become NULL instead of being encrypted; the encrypted value replaces
						 // fieldValue and is what gets logged and bound.
						 if (encryptService != null
									&& field.isEncrypted()) {
								fieldValue = encryptService.encrypt(
										fieldValue, field.getColumnType());
						  }
						 EMPLog.log(EMPConstance.EMP_JDBC,
									EMPLog.DEBUG, 0,"Set column [" + field.getColumnName() + "]'s value = "
									+ fieldValue);
						 state.setObject(i + 1, fieldValue);
					 }
				} else {
					EMPLog.log(EMPConstance.EMP_JDBC,
							EMPLog.DEBUG, 0,"Set column [" + field.getColumnName() + "]'s value with null");
					// A null map value binds NULL typed by the column, so setNull gets the type
					// the driver may require.
					state.setNull(i + 1,
							field.getColumnType());
				}
			}				
			//执行SQL
			int result = state.executeUpdate();
			EMPLog.log(EMPConstance.EMP_JDBC,
					EMPLog.DEBUG, 0,result + " records in tableModel ["+model.getId()+"] has been INSERT.");	
            // The finally block closes the statement again; closing an already closed JDBC
            // statement has no effect.
            state.close();
            return result;
		}catch(SQLException se){
			EMPLog.log(EMPConstance.EMP_JDBC,
					EMPLog.ERROR, 0,"Failed to INSERT record in tableModel ["
					+ model.getId() + "] due to SQLException !",se);
			throw new EMPJDBCException("Failed to INSERT record in tableModel ["
					+ model.getId() + "] due to SQLException !",se);
		}finally{
			if(state != null){
				try{ state.close();}catch(SQLException se){}
			}
		}
	}
	
	/**
	 * Deletes only the main row of a model with a single primary key by binding pk_value to that
	 * field and delegating to deleteByPks. Two or more key fields throw; a model with none yields
	 * an empty map, which ends in deleteByField's no-condition failure.
	 */
	public int deleteByPk(String modelId,String pk_value,Connection con) throws EMPJDBCException{
		TableModel model = this.modelLoader.getTableModel(modelId);
		if(model == null){
			throw new EMPJDBCException("TableModel["+modelId+"]未定义！");
		}	
		Map pk_values = new HashMap();
		Iterator it = model.getModelFields().values().iterator();
		while(it.hasNext()){
			TableModelField field = (TableModelField)it.next();
			if(field.isPK()){
				if(pk_values.isEmpty()){
					pk_values.put(field.getId(), pk_value);
				}else{
					throw new EMPJDBCException("TableModel["+modelId
							+"]存在联合主键，该方法不支持!");	
				}
			}
		}
		return deleteByPks(modelId,pk_values,con);
	}
	
	/**
	 * Copies only primary-key entries from pk_values, so extra entries are ignored, and throws
	 * when any key is missing or null. Related tables are not touched.
	 */
	public int deleteByPks(String modelId,Map pk_values,Connection con) throws EMPJDBCException{
		TableModel model = this.modelLoader.getTableModel(modelId);
		if(model == null){
			throw new EMPJDBCException("TableModel["+modelId+"]未定义！");
		}		
		//构造主键字段Map
		Map pkFieldMap = new HashMap();
		Iterator iterator = model.getModelFields().values().iterator();
		while(iterator.hasNext()){
			TableModelField field = (TableModelField)iterator.next();
			if(field.isPK() ){
				Object objValue = pk_values.get(field.getId());
				if(objValue == null){
					throw new EMPJDBCException("TableModel["+modelId
							+"]的主键["+field.getId()+"]值为NULL!");	
				}
				pkFieldMap.put(field.getId(), objValue);
			}
		}			
		int result = deleteByField(model,pkFieldMap,con);		
		return result;
	}
	
	/**
	 * Same single-key check as deleteByPk, but cascades to related rows through deleteAllByPks.
	 */
	public int deleteAllByPk(String modelId,String pk_value,Connection con) throws EMPJDBCException{
		TableModel model = this.modelLoader.getTableModel(modelId);
		if(model == null){
			throw new EMPJDBCException("TableModel["+modelId+"]未定义！");
		}	
		Map pk_values = new HashMap();
		Iterator it = model.getModelFields().values().iterator();
		while(it.hasNext()){
			TableModelField field = (TableModelField)it.next();
			if(field.isPK()){
				if(pk_values.isEmpty()){
					pk_values.put(field.getId(), pk_value);
				}else{
					throw new EMPJDBCException("TableModel["+modelId
							+"]存在联合主键，该方法不支持!");	
				}
			}
		}
		return this.deleteAllByPks(modelId,pk_values,con);
	}
	
	/**
	 * Deletes the main row and the related rows reached through its one-to-one and one-to-many
	 * references. Rows the main row points to by foreign key go only after the main row; rows
	 * pointing back at it go first. A model that is not complex only loses its own row.
	 */
	public int deleteAllByPks(String modelId,Map pk_values,Connection con) throws EMPJDBCException{
		TableModel model = this.modelLoader.getTableModel(modelId);
		if(model == null){
			throw new EMPJDBCException("TableModel["+modelId+"]未定义！");
		}
		//构造主键字段Map
		Map pkFieldMap = new HashMap();
		Iterator iterator = model.getModelFields().values().iterator();
		while(iterator.hasNext()){
			TableModelField field = (TableModelField)iterator.next();
			if(field.isPK() ){
				Object objValue = pk_values.get(field.getId());
				if(objValue == null){
					throw new EMPJDBCException("TableModel["+modelId
							+"]的主键["+field.getId()+"]值为NULL!");	
				}
				pkFieldMap.put(field.getId(), objValue);
			}
		}
		// Related deletes that must wait until the main row is gone, keyed by model.
		Map fkRefModels = new HashMap();
		//处理主表
		if(model.isComplex()){
			//先暂存外键值
			Map fkFieldMap = new HashMap();
			// Collects the main-table fields that hold foreign keys, so their stored values can be
			// read before the row disappears.
			iterator = model.getOne2OneModels().values().iterator();
			while(iterator.hasNext()) {				
				One2OneRef oneRef = (One2OneRef)iterator.next();
				//处理主从关联
				if(oneRef.isFKRef(model)){
					TableModelField field = model.getModelField(oneRef.getFromField());
					if(!fkFieldMap.containsKey(field.getId())){
						  fkFieldMap.put(field.getId(), field);						
					}
				}
			}
			iterator = model.getOne2MultiModels().values().iterator();
			while(iterator.hasNext()) {				
				One2MultiRef multiRef = (One2MultiRef)iterator.next();
				//处理主从关联
				if(multiRef.isFKRef(model)){
					TableModelField field = model.getModelField(multiRef.getFromField());
					if(!fkFieldMap.containsKey(field.getId())){
						  fkFieldMap.put(field.getId(), field);						
					}
				}
			}
			
			//查询外键值
			if(!fkFieldMap.isEmpty()){
				// The stored row is read once by primary key, selecting the foreign-key and key
				// columns, since the caller supplied only the key.
				List refFieldList = new ArrayList();
				refFieldList.addAll(fkFieldMap.keySet());
				refFieldList.addAll(pkFieldMap.keySet());
				String pkCondition = makeConditionByFields(model,pkFieldMap);
				IndexedCollection icoll = queryByCondition(model,refFieldList,pkCondition,con);
				// With no stored row the null-valued template stands in, so the related deletes
				// bind NULL; an equality test against NULL matches no row in SQL.
				if(icoll.isEmpty()){
					fkFieldMap = fieldValues((KeyedCollection)icoll.getDataElement());
				}else{
				    fkFieldMap = fieldValues((KeyedCollection)icoll.get(0));
				}				
			}else{
				// Without foreign-key fields, references look up their from-field among the key
				// values; a from-field that is not a key field yields null.
				fkFieldMap = pkFieldMap;
			}
			
			iterator = model.getOne2OneModels().values().iterator();
			while(iterator.hasNext()) {				
				One2OneRef oneRef = (One2OneRef)iterator.next();
				TableModel refModel = this.modelLoader.getTableModel(oneRef.getRefModelId());
				if(refModel == null){
					throw new EMPJDBCException("One2OneRef引用关系定义有误，TableModel["+oneRef.getRefModelId()+"]未定义！");					
				}
				//构造删除字段Map
				Map refFields = new HashMap();
				// Each reference's link value is taken from the stored or supplied values gathered
				// above.
				refFields.put(oneRef.getToField(), fkFieldMap.get(oneRef.getFromField()));
				//处理主从关联
				if(oneRef.isFKRef(model)){
					//暂存需要处理的从表信息，等主表记录删除后再处理
					fkRefModels.put(refModel, refFields);
				}else{
					this.deleteByField(refModel,refFields,con);
				}				
			}
			iterator = model.getOne2MultiModels().values().iterator();
			while(iterator.hasNext()) {				
				One2MultiRef multiRef = (One2MultiRef)iterator.next();
				TableModel refModel = this.modelLoader.getTableModel(multiRef.getRefModelId());
				if(refModel == null){
					throw new EMPJDBCException("One2MultiRef引用关系定义有误，TableModel["+multiRef.getRefModelId()+"]未定义！");					
				}
				//构造删除字段Map
				Map refFields = new HashMap();
				// One-to-many children are always deleted before the main row, whatever isFKRef
				// says.
				refFields.put(multiRef.getToField(), fkFieldMap.get(multiRef.getFromField()));
				this.deleteByField(refModel,refFields,con);
			}
		}
		// The main row is removed by primary key, and its count is what the method returns.
		int result = this.deleteByField(model,pkFieldMap,con);
		//主表记录删除后，处理外键参照的从表
		iterator = fkRefModels.keySet().iterator();
	    // Foreign-key targets are removed last, once the main row no longer refers to them.
	    while(iterator.hasNext()) {	
		    TableModel refModel = (TableModel)iterator.next();
		    Map refFields = (Map)fkRefModels.get(refModel);
		    this.deleteByField(refModel,refFields,con);
	    }
		return result;
	}
	
	/**
	 * 取出KeyedCollection中各数据域的值(数据名->值)
	 */
	private static Map fieldValues(KeyedCollection kcoll){
		// Nested collections are skipped, and values are copied as stored, so a template record
		// gives a map of nulls.
		Map values = new HashMap();
		Iterator it = kcoll.values().iterator();
		while(it.hasNext()){
			Object element = it.next();
			if(element instanceof DataField)
				values.put(((DataField)element).getName(), ((DataField)element).getValue());
		}
		return values;
	}

	/**
	 * Builds a literal WHERE clause rather than placeholders, for the Statement-based queries.
	 * Character columns get quoted text with each single quote doubled; other columns go through
	 * toNumericLiteral. Example: a character field CODE = O'K and numeric AGE = 30 give " WHERE
	 * CODE = 'O''K'  AND AGE = 30 ", in HashMap order. An empty map returns null, which
	 * queryByCondition treats as no condition.
	 */
	protected String makeConditionByFields(TableModel model,Map fieldValues){
		if(fieldValues.isEmpty()){
			return null;
		}
		StringBuffer buffer = new StringBuffer(" WHERE ");
		Iterator it = fieldValues.keySet().iterator();
		while(it.hasNext()){
			String fieldId = (String)it.next();		
			TableModelField field = model.getModelField(fieldId);
			if(field == null){
				continue;
			}			
			if(field.isCharType()){
				// 单引号转义，防止字符值破坏SQL
				buffer.append(field.getColumnName()+" = '"+String.valueOf(fieldValues.get(fieldId)).replace("'", "''")+"' ");
			}else{
				buffer.append(field.getColumnName()+" = "+toNumericLiteral(fieldValues.get(fieldId))+" ");
			}
			if(it.hasNext()){
			   buffer.append(" AND ");
			}
		}
		return buffer.toString();
	}
	
	/**
	 * Numeric-looking text passes trimmed and unquoted; anything else is quoted with single quotes
	 * doubled, and null becomes the bare word null. Examples: " 12.50 " gives 12.50, 1e3 stays 1e3
	 * because BigDecimal accepts exponents, and abc gives 'abc'.
	 */
	private String toNumericLiteral(Object value){
		if(value == null){
			return "null";
		}
		String text = String.valueOf(value);
		try{
			new BigDecimal(text.trim());
			return text.trim();
		}catch(NumberFormatException e){
			return "'"+text.replace("'", "''")+"'";
		}
	}
	
	/**
	 * Builds DELETE FROM table WHERE col = ? AND ... from the condition map and binds values in
	 * the order fields were kept. Example: ID = 5 and TYPE = A on table T give "DELETE FROM T
	 * WHERE ID = ? AND TYPE = ? " with 5 and A bound. Keys that are not model fields are skipped;
	 * with none left it throws instead of running an unconditioned DELETE. Returns the number of
	 * rows removed.
	 */
	protected int deleteByField(TableModel model,Map conditionFields
			,Connection con) throws EMPJDBCException{	
		PreparedStatement state = null;
		try{			
			List deleteFieldList = new ArrayList();			
			String strSQL = null;
			StringBuffer strSQLBuf = new StringBuffer("DELETE FROM "+model.getDbTableName()+" WHERE ");
			Iterator iterator = conditionFields.keySet().iterator();			
			while(iterator.hasNext()){					
				String fieldId = (String)iterator.next();				
				TableModelField modelField = model.getModelField(fieldId);
				if(modelField == null){
					continue;
				}
				//记录Delete的Sql
				deleteFieldList.add(modelField);				
				if(iterator.hasNext()){
					strSQLBuf.append(modelField.getColumnName()+" = ? AND ");
				}else{
					strSQLBuf.append(modelField.getColumnName()+" = ? ");
				}
			}				
			if(deleteFieldList.isEmpty()){
				throw new EMPJDBCException("Delete操作中发现TableModel["+model.getId()
						+"]未提供条件字段，操作未执行！");
			}	
			strSQL = strSQLBuf.toString();
			state = con.prepareStatement(strSQL);				
			for(int i=0;i<deleteFieldList.size();i++){					
				TableModelField field = (TableModelField)deleteFieldList.get(i);
				Object fieldValue = conditionFields.get(field.getId());
				// A null value binds SQL NULL; since col = NULL is never true, such a delete
				// removes nothing.
				if(fieldValue != null){
					EMPLog.log(EMPConstance.EMP_JDBC,
							EMPLog.DEBUG, 0,"Set condition's field [" + field.getColumnName() + "]'s value = "
								+ fieldValue);			
					state.setObject(i + 1, fieldValue);
				}else{
					EMPLog.log(EMPConstance.EMP_JDBC,
							EMPLog.DEBUG, 0,"Set condition's field [" + field.getColumnName() + "]'s value with null");
					state.setNull(i + 1,
							field.getColumnType());
				}
				
			}
			int result = state.executeUpdate();		
			EMPLog.log(EMPConstance.EMP_JDBC,
					EMPLog.DEBUG, 0,result + " records in tableModel ["+model.getId()+"] has been DELETE.");
			state.close();
			return result;
		}catch(SQLException se){				
			EMPLog.log(EMPConstance.EMP_JDBC,
					EMPLog.ERROR, 0,"Failed to DELETE record in tableModel ["
					+ model.getId() + "] due to SQLException !",se
					);
			throw new EMPJDBCException("Failed to DELETE record in tableModel ["
								+ model.getId() + "] due to SQLException !",se);
		}finally{
			if(state != null){
				try{ state.close();}catch(SQLException e){}
			}
		}
	}
	
	/**
	 * Runs a SELECT of the given field ids, or of every model field when the list is null or
	 * empty, with condition appended verbatim, so it carries its own WHERE keyword as
	 * makeConditionByFields produces. Each column is read with getString, decrypted when
	 * configured, and stored as text in a clone of a template KeyedCollection named after the
	 * model. The template is also set as the result's data element, which callers clone when
	 * nothing matches.
	 */
	protected IndexedCollection queryByCondition(TableModel model,
			List selectFields,String condition,Connection con) throws EMPJDBCException{
		Statement state = null;
		ResultSet rs = null;
		try {
			KeyedCollection kColl = new KeyedCollection(model.getId());			
			String strSQL = null;
			StringBuffer strSQLBuf = new StringBuffer("SELECT ");
			Iterator iterator = null;
			if(selectFields != null
					&& !selectFields.isEmpty()){
				iterator = selectFields.iterator();
			}else{
				iterator = model.getModelFields().keySet().iterator();
			}						
			while(iterator.hasNext()){
				//构造查询语句
				String fieldId = (String)iterator.next();
				TableModelField field = model.getModelField(fieldId);
				if(field == null){
					continue;
				}
				if(iterator.hasNext()){
				    strSQLBuf.append(field.getColumnName()+",");			
				}else{
					strSQLBuf.append(field.getColumnName()+" ");	
				}
				// Template fields start null; each row overwrites them by field id.
				kColl.addDataField(fieldId, null);
			}
			strSQLBuf.append(" FROM "+model.getDbTableName());
			if(condition != null && condition.trim().length() != 0){
				strSQLBuf.append(" "+condition+" ");	
			}
			strSQL = strSQLBuf.toString();
			IndexedCollection iColl = new IndexedCollection(model.getId());
			iColl.setDataElement(kColl);
			//执行Sql
			EMPLog.log(EMPConstance.EMP_JDBC,
					EMPLog.DEBUG, 0,"SELECT SQL: "+ strSQL);
			checkSql(strSQL);
			state = con.createStatement();
			rs = state.executeQuery(strSQL);
			int idx = 0;
			while(rs.next()){
				// Each row gets its own clone of the template, so rows never share field objects.
				KeyedCollection akColl = kColl.clone();
				iColl.addDataElement(akColl);	
				idx ++;
				Iterator iterator1 = akColl.keySet().iterator();
				while(iterator1.hasNext()){
					TableModelField field = model.getModelField((String)iterator1.next());
					// Values are read by column name, and every value arrives as a String whatever
					// the column type.
					String value = rs.getString(field.getColumnName());
					if(encryptService != null 
					   && field.isEncrypted()){
					   value = encryptService.decrypt(value, field.getColumnType());						
				    }
					EMPLog.log(EMPConstance.EMP_JDBC,
							EMPLog.DEBUG, 0,"iColl ["+iColl.getName()+"] record ["+idx+
							"] Set dataField [" 
							+ field.getId()
							+ "]'s value = " + value);
					akColl.setDataValue(field.getId(), value);
				}
			}
			rs.close();
			state.close();			
			return iColl;
		} catch (SQLException se) {
			EMPLog.log(EMPConstance.EMP_JDBC,
					EMPLog.ERROR, 0,"Failed to SELECT records in tableModel ["
					+ model.getId() + "] due to SQLException !",se
					);
			throw new EMPJDBCException(
					"Failed to SELECT records in tableModel ["
							+ model.getId()
							+ "] due to SQLException !",se
							);
		}catch(EMPException ee){
			EMPLog.log(EMPConstance.EMP_JDBC,
					EMPLog.ERROR, 0,"Failed to SELECT records in tableModel ["
					+ model.getId() + "] !",ee
					);
			throw new EMPJDBCException(
					"Failed to SELECT records in tableModel ["
							+ model.getId()
							+ "] !",ee
							);
		}finally{
			if(rs != null){
				try{ rs.close(); }catch(SQLException se){}
			}
			if(state != null){
				try{ state.close();}catch(SQLException e){}
			}			
		}
	}
	
	/**
	 * Like queryByCondition, but takes field objects that may belong to one-to-one referenced
	 * models and lists those tables in FROM. Main-model fields go straight into the template;
	 * others go into a nested KeyedCollection named after their model and are set later through
	 * the path modelId.fieldId. A null or empty list is filled with every main-model field, and a
	 * non-null empty list is filled in place.
	 */
	protected IndexedCollection queryByCondition2(TableModel model,
			List selectFieldObjs,String condition,Connection con) throws EMPJDBCException{
		Statement state = null;
		ResultSet rs = null;
		try {	
			Map tableNames = new HashMap();
			KeyedCollection kColl = new KeyedCollection(model.getId());			
			String strSQL = null;
			StringBuffer strSQLBuf = new StringBuffer("SELECT ");
			if(selectFieldObjs == null){
				selectFieldObjs = new ArrayList();
			}
			if(selectFieldObjs.isEmpty()){
				selectFieldObjs.addAll(model.getModelFields().values());
			}					
			for(int i=0;i<selectFieldObjs.size();i++) {					
				//构造查询语句
				TableModelField field = (TableModelField)selectFieldObjs.get(i);
				// Full column names are used because several tables can appear in FROM.
				strSQLBuf.append(field.getColumnFullName());
				if(i<(selectFieldObjs.size()-1)){
				    strSQLBuf.append(",");			
				}else{
					strSQLBuf.append(" ");	
				}
				TableModel pModel = field.getParentModel();
				if(pModel == model){
					kColl.addDataField(field.getId(), null);
				}else{
					KeyedCollection aKcoll = null;
					try{
						aKcoll = (KeyedCollection)kColl.getDataElement(pModel.getId());
					}catch(Exception e){
					}
					if(aKcoll == null){
			    	    aKcoll = new KeyedCollection(pModel.getId());
			    	    kColl.addKeyedCollection(aKcoll);
					}
					aKcoll.addDataField(field.getId(), null);
				}
				// Each distinct table name is recorded once with its model, feeding both the FROM
				// list and the join conditions.
				if(!tableNames.containsKey(pModel.getDbTableName())){
					tableNames.put(pModel.getDbTableName(), pModel);
				}
			}
			// The main table is always added, even when none of its fields are selected, and is
			// removed after FROM is written so tableNames then holds only joined tables.
			tableNames.put(model.getDbTableName(), model);
			strSQLBuf.append(" FROM ");
			//获得关联表的表名
			Iterator iterator = tableNames.keySet().iterator();
			while(iterator.hasNext()){
				strSQLBuf.append((String)iterator.next());
				if(iterator.hasNext()){
				    strSQLBuf.append(",");			
				}else{
					strSQLBuf.append(" ");	
				}
			}
			tableNames.remove(model.getDbTableName());
			// Single-table case: the condition is appended as given, just as in queryByCondition.
			if(tableNames.isEmpty()){
				if(condition != null && condition.trim().length() != 0){
					strSQLBuf.append(" "+condition+" ");	
				}
			}else{
				boolean hasWhere = false;
				if(condition != null && condition.trim().length() != 0){
				    //检查where关键字
					String condition2 = condition.toUpperCase();
					// A WHERE in the caller's condition is cut out with replaceFirst on the text
					// found at that position, since this branch writes its own WHERE for the
					// joins. Example: " where A = 1" becomes "   A = 1".
					if(condition2.indexOf("WHERE") > -1){
						hasWhere = true;
						String flag = condition.substring(condition2.indexOf("WHERE"), condition2.indexOf("WHERE")+5);
						condition = condition.replaceFirst(flag, " ");
					}
				}
				//处理主从关联以及关联表的关联关系
				iterator = tableNames.values().iterator();
				if(iterator.hasNext()){
					strSQLBuf.append(" WHERE ");
				}
				while(iterator.hasNext()) {				
					TableModel aModel = (TableModel)iterator.next();
					// Each joined table is linked through the main model's one-to-one reference
					// looked up by that table's model id: from-field column equals to-field
					// column.
					One2OneRef oneRef = model.getOne2OneRef(aModel.getId());
					String s1 = model.getModelField(oneRef.getFromField()).getColumnFullName();
					String s2 = aModel.getModelField(oneRef.getToField()).getColumnFullName();
					strSQLBuf.append(" "+s1+" = "+s2+" ");
					if(iterator.hasNext()){
						strSQLBuf.append(" AND ");
					}
				}
				// The caller's condition follows the join conditions and is joined by AND only
				// when it had contained WHERE.
				if(condition != null && condition.trim().length() != 0){
					if(hasWhere){
					    strSQLBuf.append(" AND ");
					}
					strSQLBuf.append(" "+condition+" ");	
				}
			}	
			
			strSQL = strSQLBuf.toString();
			IndexedCollection iColl = new IndexedCollection(model.getId());
			iColl.setDataElement(kColl);
			//执行Sql
			EMPLog.log(EMPConstance.EMP_JDBC,
					EMPLog.DEBUG, 0,"SELECT SQL: "+ strSQL);
			checkSql(strSQL);
			state = con.createStatement();
			rs = state.executeQuery(strSQL);
			int idx = 0;
			while(rs.next()){				
				KeyedCollection akColl = kColl.clone();
				iColl.addDataElement(akColl);	
				idx ++;			
				for(int i=0;i<selectFieldObjs.size();i++) {					
					//Set Value					
					TableModelField field = (TableModelField)selectFieldObjs.get(i);
					// Columns are read by 1-based position i+1, which lines up with the SELECT
					// list built from the same list.
					String value = rs.getString(i+1);
					if(encryptService != null 
					   && field.isEncrypted()){
					   value = encryptService.decrypt(value, field.getColumnType());						
				    }
					// Fields of joined models are set through the dotted path into their nested
					// KeyedCollection.
					String fieldFullName = field.getId();
					if(field.getParentModel() != model){
						fieldFullName = field.getParentModel().getId()+"."+fieldFullName;
					}
					EMPLog.log(EMPConstance.EMP_JDBC,
							EMPLog.DEBUG, 0,"iColl ["+iColl.getName()+"] record ["+idx+
							"] Set dataField [" 
							+ fieldFullName
							+ "]'s value = " + value);
					akColl.setDataValue(fieldFullName, value);									  
				}
			}
			rs.close();
			state.close();			
			return iColl;
		} catch (SQLException se) {
			EMPLog.log(EMPConstance.EMP_JDBC,
					EMPLog.ERROR, 0,"Failed to SELECT records in tableModel ["
					+ model.getId() + "] due to SQLException !",se
					);
			throw new EMPJDBCException(
					"Failed to SELECT records in tableModel ["
							+ model.getId()
							+ "] due to SQLException !",se
							);
		}catch(EMPException ee){
			EMPLog.log(EMPConstance.EMP_JDBC,
					EMPLog.ERROR, 0,"Failed to SELECT records in tableModel ["
					+ model.getId() + "] !",ee
					);
			throw new EMPJDBCException(
					"Failed to SELECT records in tableModel ["
							+ model.getId()
							+ "] !",ee
							);
		}finally{
			if(rs != null){
				try{ rs.close(); }catch(SQLException se){}
			}
			if(state != null){
				try{ state.close();}catch(SQLException e){}
			}			
		}
	}
	
	/**
	 * Updates the main row by primary key with every DataField of modelKcoll, then syncs related
	 * rows: a nested KeyedCollection updates its one-to-one row, inserting it when none matched,
	 * and a nested IndexedCollection replaces all one-to-many rows by delete then insert. Every
	 * key value must be present because it forms the WHERE condition; key fields also appear in
	 * SET with their own values. Returns the main row's count.
	 */
	public int update(KeyedCollection modelKcoll,Connection con) throws EMPJDBCException {
		String modelId = modelKcoll.getName();
		TableModel model = this.modelLoader.getTableModel(modelId);
		if(model == null){
			throw new EMPJDBCException("TableModel["+modelId+"]未定义！");
		}
		//单条模型更新
		Map fieldMap = new HashMap();
		Iterator iterator = modelKcoll.values().iterator();
		while(iterator.hasNext()){
			DataElement element = (DataElement)iterator.next();
			if(element instanceof DataField){
				DataField aField = (DataField)element;
				fieldMap.put(aField.getName(), aField.getValue());
			}
		}
		//构造需要的Map
		Map pkFieldMap = new HashMap();
		iterator = model.getModelFields().values().iterator();
		while(iterator.hasNext()){
			TableModelField field = (TableModelField)iterator.next();
			if(field.isPK()){
				Object objValue = fieldMap.get(field.getId());
				if(objValue == null){
					throw new EMPJDBCException("TableModel["+modelId
							+"]的主键["+field.getId()+"]值为NULL!");	
				}
				pkFieldMap.put(field.getId(), objValue);
			}
		}	
		// Link values for related rows; when the model is not complex it stays empty, so related
		// collections link on null.
		Map fkFieldMap = new HashMap();
		if(model.isComplex()){
		   //获取外键参照字段
		   iterator = model.getOne2OneModels().values().iterator();
		   while(iterator.hasNext()) {				
			 One2OneRef oneRef = (One2OneRef)iterator.next();
			 // Only references whose model id names a nested collection of the right kind in
			 // modelKcoll contribute foreign-key fields.
			 try{
				  DataElement e = modelKcoll.getDataElement(oneRef.getRefModelId());
				  if(e == null 
						  || !(e instanceof KeyedCollection)){
					  continue;
				  }
			 }catch(InvalidArgumentException e){
				 continue;
			 }
			 						
			if(oneRef.isFKRef(model)){
				//取主表字段
				TableModelField field = model.getModelField(oneRef.getFromField());
				if(!fkFieldMap.containsKey(field.getId())){
					  fkFieldMap.put(field.getId(), field);						
				}				
			}
		  }
		  iterator = model.getOne2MultiModels().values().iterator();
		  while(iterator.hasNext()) {				
			 One2MultiRef multiRef = (One2MultiRef)iterator.next();
			 try{
				  DataElement e = modelKcoll.getDataElement(multiRef.getRefModelId());
				  if(e == null 
						  || !(e instanceof IndexedCollection)){
					  continue;
				  }
			 }catch(InvalidArgumentException e){
				 continue;
			 }
			 //处理主从关联
			 if(multiRef.isFKRef(model)){
				//取主表字段
				TableModelField field = model.getModelField(multiRef.getFromField());
				if(!fkFieldMap.containsKey(field.getId())){
					  fkFieldMap.put(field.getId(), field);						
				}
			  } 
		  }
		  //查询外键值
			if(!fkFieldMap.isEmpty()){
				List refFieldList = new ArrayList();
				refFieldList.addAll(fkFieldMap.keySet());
				refFieldList.addAll(pkFieldMap.keySet());
				String pkCondition = makeConditionByFields(model,pkFieldMap);
				// Stored foreign-key values are read by primary key, with the same empty-result
				// fallback to the null template as in deleteAllByPks.
				IndexedCollection icoll = queryByCondition(model,refFieldList,pkCondition,con);
				KeyedCollection kcoll = null;
				if(icoll.isEmpty()){
					kcoll = (KeyedCollection)icoll.getDataElement();
				}else{
				    kcoll = (KeyedCollection)icoll.get(0);
				}				
				// A supplied value that differs from the stored one for any selected field aborts
				// the update, so links can't be changed here. Example: stored 7 with supplied 8
				// fails; supplied 7 or no value passes.
				for(int i=0;i<kcoll.size();i++){
					DataField aField = null;
				    try{
					  aField = (DataField)kcoll.getDataElement(i);
				    }catch(Exception e){
				    	//do nothing
				    }
				    if (aField != null 
							&& fieldMap.get(aField.getName()) != null
								&& !fieldMap.get(aField.getName()).equals(aField.getValue())) {
						throw new EMPJDBCException(
								"Update操作中发现提供的主从（子）关联字段值与物理表不符！");
					}
				}
				// From here the stored values serve as link values for related rows.
				fkFieldMap = fieldValues(kcoll);
			}else{
				fkFieldMap = pkFieldMap;
			}
		}
		// The main row is updated before any related row is touched.
		int result = updateByField(model, fieldMap, pkFieldMap, con);	
		
		//处理从表信息
		iterator = modelKcoll.values().iterator();
		while(iterator.hasNext()){
			DataElement element = (DataElement)iterator.next();
			if(element instanceof KeyedCollection){
				KeyedCollection kcoll = (KeyedCollection)element;
				String refId = kcoll.getName();
				One2OneRef oneRef = model.getOne2OneRef(refId);
				if(oneRef == null){
					continue;
				}
				TableModel refModel = this.modelLoader.getTableModel(oneRef.getRefModelId());
				if(refModel == null){
					throw new EMPJDBCException("One2OneRef引用关系定义有误，TableModel["+oneRef.getRefModelId()+"]未定义！");					
				}				
				fieldMap = new HashMap();			
				Iterator it1 = kcoll.values().iterator();
				while(it1.hasNext()){
					element = (DataElement)it1.next();
					if(element instanceof DataField){
						DataField aField = (DataField)element;
						fieldMap.put(aField.getName(), aField.getValue());
					}
				}	
				
				//校验关联字段值
				Object refValue = null;				
				// One-to-one link value; a sub row naming a different to-field value aborts the
				// update.
				refValue = fkFieldMap.get(oneRef.getFromField());				
				if(fieldMap.get(oneRef.getToField()) != null 
						&& !fieldMap.get(oneRef.getToField()).equals(refValue)){						
					throw new EMPJDBCException("Update操作中发现从表["+oneRef.getRefModelId()+
							"]关联字段["+oneRef.getToField()+"]的值与主表不匹配！");					
				}				 
				
				//入库
	            //更新从表数据，无记录时插入新的从表数据
				Map refFields = new HashMap();
				refFields.put(oneRef.getToField(), refValue);
				// The sub row is matched by its to-field; a count of 0 means no sub row exists
				// yet, so it is inserted with the link value and its supplied fields, with no key
				// generation.
				int r = updateByField(refModel,fieldMap,refFields,con);
				if(r==0){
				   fieldMap.remove(oneRef.getToField());
				   fieldMap.put(oneRef.getToField(), refValue);
				   insertSingleRecord(refModel,fieldMap,con);
				}
			}else if(element instanceof IndexedCollection){
				IndexedCollection icoll = (IndexedCollection)element;
				String refId = icoll.getName();
				One2MultiRef multiRef = model.getOne2MultiRef(refId);
				if(multiRef == null){
					continue;
				}
				TableModel refModel = this.modelLoader.getTableModel(multiRef.getRefModelId());
				if(refModel == null){
					throw new EMPJDBCException("One2MultiRef引用关系定义有误，TableModel["
							+multiRef.getRefModelId()+"]未定义！");					
				}		
				//删除原来的所有从表数据
				Object refValue = null;				
				// All existing children for the link value are deleted first, so the list in
				// modelKcoll becomes the complete new set; an empty list leaves no children.
				refValue = fkFieldMap.get(multiRef.getFromField());
				Map refFields = new HashMap();
				refFields.put(multiRef.getToField(), refValue);
				this.deleteByField(refModel,refFields,con);
				
				//插入获得的从表数据
				for(int i=0;i<icoll.size();i++){
				   KeyedCollection kcoll = (KeyedCollection)icoll.getElementAt(i);
				   fieldMap = new HashMap();			
				   Iterator it1 = kcoll.values().iterator();
				   while(it1.hasNext()){
						element = (DataElement)it1.next();
						if(element instanceof DataField){
							DataField aField = (DataField)element;
							fieldMap.put(aField.getName(), aField.getValue());
						}
					}	
					//校验关联字段值				
					if(fieldMap.get(multiRef.getToField()) != null
							&& !fieldMap.get(multiRef.getToField()).equals(refValue)){						
						throw new EMPJDBCException("Update操作中发现从表["+multiRef.getRefModelId()
								+"]关联字段["+multiRef.getToField()+"]的值与主表不匹配！");					
					}else{
						fieldMap.remove(multiRef.getToField());
						fieldMap.put(multiRef.getToField(), refValue);
					}
					
					//生成主键值
					fieldMap = generatePkValue(refModel,fieldMap,kcoll);
					
					//入库			
					insertSingleRecord(refModel,fieldMap,con);
				}
				
			}
		}   
		return result;
	}
	
	/**
	 * Builds UPDATE table SET a = ?, b = ? WHERE k = ? AND ...; keys not in the model are dropped
	 * from both parts, and an empty SET or WHERE list throws. SET values are bound first,
	 * condition values after them.
	 */
	protected int updateByField(TableModel model,Map updateValues,Map conditionFields,
			Connection con) throws EMPJDBCException{	
		PreparedStatement state = null;
		try{
			String strSQL = null;
			List updateFieldList = new ArrayList();
			List conditionFieldList = new ArrayList();
			StringBuffer strSQLBuf = new StringBuffer("UPDATE "+model.getDbTableName()+" SET ");
			Iterator iterator = updateValues.keySet().iterator();
			while(iterator.hasNext()){					
				String fieldId = (String)iterator.next();
				TableModelField modelField = model.getModelField(fieldId);
				if(modelField == null){
					continue;
				}
				//记录需要更新的字段				
				updateFieldList.add(modelField);
			}
			if(updateFieldList.isEmpty()){
				throw new EMPJDBCException("Update操作中发现TableModel["+model.getId()
						+"]未提供待更新字段，操作未执行！");
			}			
			iterator = updateFieldList.iterator();
			while(iterator.hasNext()){				
		        TableModelField field = (TableModelField)iterator.next();
		        if(iterator.hasNext()){
		        	strSQLBuf.append(field.getColumnName()+" = ?, ");
		        }else{
		    	    strSQLBuf.append(field.getColumnName()+" = ? ");
		        }		        
		    }
			//记录条件修改字段
			strSQLBuf.append(" WHERE ");
		    iterator = conditionFields.keySet().iterator();			
			while(iterator.hasNext()){					
				String fieldId = (String)iterator.next();				
				TableModelField modelField = model.getModelField(fieldId);
				if(modelField == null){
					continue;
				}
				//记录条件字段				
				conditionFieldList.add(modelField);
				if(iterator.hasNext()){
					strSQLBuf.append(modelField.getColumnName()+" = ? AND ");
				}else{
					strSQLBuf.append(modelField.getColumnName()+" = ? ");
				}
			}			
			if(conditionFieldList.isEmpty()){
				throw new EMPJDBCException("Update操作中发现TableModel["+model.getId()
						+"]未提供条件字段，操作未执行！");
			}			
			strSQL = strSQLBuf.toString();
			state = con.prepareStatement(strSQL);				
			//Set value,注意次序	
			int idx = updateFieldList.size();
			// Condition parameters are offset by idx, the SET count. Example: three SET fields and
			// two condition fields bind SET at 1 to 3 and conditions at i + 3 + 1, that is 4 and
			// 5.
			for(int i=0;i<updateFieldList.size();i++){					
				TableModelField field = (TableModelField)updateFieldList.get(i);
				Object fieldValue = updateValues.get(field.getId());
				if(fieldValue != null){
					 if(!field.isCharType() 
							 && fieldValue.toString().trim().length()==0){									 
						 EMPLog.log(EMPConstance.EMP_JDBC,
									EMPLog.DEBUG, 0,"Set column [" + field.getColumnName() + "]'s value with null");
						 state.setNull(i + 1,
								field.getColumnType());
					 }else{
						 // Only SET values are encrypted for encrypted fields; condition values
						 // below are bound as given.
						 if (encryptService != null
									&& field.isEncrypted()) {
								fieldValue = encryptService.encrypt(
										fieldValue, field.getColumnType());
						  }
						 EMPLog.log(EMPConstance.EMP_JDBC,
									EMPLog.DEBUG, 0,"Set column [" + field.getColumnName() + "]'s value = "
									+ fieldValue);
						 state.setObject(i + 1, fieldValue);
					 }
				}else{
					EMPLog.log(EMPConstance.EMP_JDBC,
							EMPLog.DEBUG, 0,"Set column [" + field.getColumnName() + "]'s value with null");
					state.setNull(i + 1,
							field.getColumnType());
				}						
			}
			for(int i=0;i<conditionFieldList.size();i++){					
				TableModelField field = (TableModelField)conditionFieldList.get(i);
				Object fieldValue = conditionFields.get(field.getId());
				if(fieldValue != null){
					// Same blank-to-NULL rule for non-character condition fields; a NULL condition
					// matches no row, so the count is 0, which update() treats as a missing sub
					// row.
					if(!field.isCharType() 
							 && fieldValue.toString().trim().length()==0){
						 EMPLog.log(EMPConstance.EMP_JDBC,
									EMPLog.DEBUG, 0,"Set column [" + field.getColumnName() + "]'s value with null");
						 state.setNull(i + idx + 1,
								field.getColumnType());
					}else{
						 EMPLog.log(EMPConstance.EMP_JDBC,
								EMPLog.DEBUG, 0,"Set column [" + field.getColumnName() + "]'s value = "
								+ fieldValue);				
						 state.setObject(i + idx + 1, fieldValue);
					}
				}else{
					EMPLog.log(EMPConstance.EMP_JDBC,
							EMPLog.DEBUG, 0,"Set column [" + field.getColumnName() + "]'s value with null");
					state.setNull(i + idx + 1,
							field.getColumnType());
				}				
			}
			//执行更新
			int result = state.executeUpdate();		
			EMPLog.log(EMPConstance.EMP_JDBC,
					EMPLog.DEBUG, 0,result + " records in tableModel ["+model.getId()+"] has been UPDATE.");	
            state.close();
            return result;
		}catch(SQLException se){
			EMPLog.log(EMPConstance.EMP_JDBC,
					EMPLog.ERROR, 0,"Failed to UPDATE record in tableModel ["
					+ model.getId() + "] due to SQLException !",se
					);
			throw new EMPJDBCException("Failed to UPDATE record in tableModel ["
								+ model.getId() + "] due to SQLException !",se);
		}catch(EMPException ee){
			EMPLog.log(EMPConstance.EMP_JDBC,
					EMPLog.ERROR, 0,"Failed to UPDATE record in tableModel ["
					+ model.getId() + "] !",ee
					);
			throw new EMPJDBCException("Failed to UPDATE record in tableModel ["
								+ model.getId() + "] !",ee);
		}finally{
			if(state != null){
				try{ state.close();}catch(SQLException se){}
			}
		}	
	}
	
	/**
	 * Single-key form: binds pk_value to the model's only primary-key field and delegates; a
	 * composite key throws.
	 */
	public KeyedCollection queryDetail(String modelId,String pk_value,
			Connection con) throws EMPJDBCException {
		TableModel model = this.modelLoader.getTableModel(modelId);
		if(model == null){
			throw new EMPJDBCException("TableModel["+modelId+"]未定义！");
		}
		Map pk_values = new HashMap();
		Iterator it = model.getModelFields().values().iterator();
		while(it.hasNext()){
			TableModelField field = (TableModelField)it.next();
			if(field.isPK()){
				if(pk_values.isEmpty()){
					pk_values.put(field.getId(), pk_value);
				}else{
					throw new EMPJDBCException("TableModel["+modelId
							+"]存在联合主键，该方法不支持!");	
				}
			}
		}
		return queryDetail(modelId,pk_values,con);
	}
	
	/**
	 * Reads one main row by primary key without related rows. With no match it returns a clone of
	 * the empty template, all fields null, rather than null; with several matches only the first
	 * is returned.
	 */
	public KeyedCollection queryDetail(String modelId,Map pk_values,
			Connection con) throws EMPJDBCException {
		TableModel model = this.modelLoader.getTableModel(modelId);
		if(model == null){
			throw new EMPJDBCException("TableModel["+modelId+"]未定义！");
		}			
		//构造主键字段Map
	    Map pkFieldMap = new HashMap();
	    Iterator iterator = model.getModelFields().values().iterator();
	    while(iterator.hasNext()){
		   TableModelField field = (TableModelField)iterator.next();
		   if(field.isPK() ){
			   Object objValue = pk_values.get(field.getId());
			   if(objValue == null){
			      throw new EMPJDBCException("TableModel["+modelId
						  +"]的主键["+field.getId()+"]值为NULL!");	
			   }
			   pkFieldMap.put(field.getId(), objValue);
		    }
	    }	
	    String condition = makeConditionByFields(model,pkFieldMap);
		IndexedCollection icoll = queryByCondition(model,null,condition,con);
		KeyedCollection retKcoll = null;
		if(icoll.isEmpty()){
			retKcoll = (KeyedCollection)icoll.getDataElement().clone();
		}else{
		    retKcoll = (KeyedCollection)icoll.get(0);
		}
		return retKcoll;
	}
	
	/**
	 * Single-key form of queryAllDetail that follows every reference.
	 */
	public KeyedCollection queryAllDetail(String modelId,String pk_value,
			Connection con) throws EMPJDBCException {
		TableModel model = this.modelLoader.getTableModel(modelId);
		if(model == null){
			throw new EMPJDBCException("TableModel["+modelId+"]未定义！");
		}
		Map pk_values = new HashMap();
		Iterator it = model.getModelFields().values().iterator();
		while(it.hasNext()){
			TableModelField field = (TableModelField)it.next();
			if(field.isPK()){
				if(pk_values.isEmpty()){
					pk_values.put(field.getId(), pk_value);
				}else{
					throw new EMPJDBCException("TableModel["+modelId
							+"]存在联合主键，该方法不支持!");	
				}
			}
		}
		return this.queryAllDetail(modelId, pk_values,con);		
	}
	
	/**
	 * A null selectModels means every one-to-one and one-to-many reference is followed.
	 */
	public KeyedCollection queryAllDetail(String modelId,Map pk_values,
			Connection con) throws EMPJDBCException {
		return queryAllDetail(modelId,pk_values,null,con);		
	}
	
	/**
	 * Single-key form that takes a chosen list of reference ids.
	 */
	public KeyedCollection queryAllDetail(String modelId,String pk_value,
			List selectModels,Connection con) throws EMPJDBCException {
		TableModel model = this.modelLoader.getTableModel(modelId);
		if(model == null){
			throw new EMPJDBCException("TableModel["+modelId+"]未定义！");
		}
		Map pk_values = new HashMap();
		Iterator it = model.getModelFields().values().iterator();
		while(it.hasNext()){
			TableModelField field = (TableModelField)it.next();
			if(field.isPK()){
				if(pk_values.isEmpty()){
					pk_values.put(field.getId(), pk_value);
				}else{
					throw new EMPJDBCException("TableModel["+modelId
							+"]存在联合主键，该方法不支持!");	
				}
			}
		}
		return queryAllDetail(modelId,pk_values,selectModels,con);
	}
	
	/**
	 * Reads the main row by key, then attaches related data: one-to-one rows as a nested
	 * KeyedCollection (first match, or the empty template) and one-to-many rows as a nested
	 * IndexedCollection. selectModels limits which references are followed; null or empty means
	 * all. If the main row is missing, the empty template comes back with nothing attached.
	 */
	public KeyedCollection queryAllDetail(String modelId,Map pk_values,
			List selectModels,Connection con) throws EMPJDBCException {
		TableModel model = this.modelLoader.getTableModel(modelId);
		if(model == null){
			throw new EMPJDBCException("TableModel["+modelId+"]未定义！");
		}
		//构造主键字段Map
	    Map pkFieldMap = new HashMap();
	    Iterator iterator = model.getModelFields().values().iterator();
	    while(iterator.hasNext()){
		   TableModelField field = (TableModelField)iterator.next();
		   if(field.isPK() ){
			   Object objValue = pk_values.get(field.getId());
			   if(objValue == null){
			      throw new EMPJDBCException("TableModel["+modelId
						  +"]的主键["+field.getId()+"]值为NULL!");	
			   }
			   pkFieldMap.put(field.getId(), objValue);
		    }
	    }	
	    String condition = makeConditionByFields(model,pkFieldMap);
		IndexedCollection icoll = queryByCondition(model,null,condition,con);
		KeyedCollection retKcoll = null;
		if(icoll.isEmpty()){
			retKcoll = (KeyedCollection)icoll.getDataElement().clone();
			return retKcoll;
		}else{
		    retKcoll = (KeyedCollection)icoll.get(0);
		}
		//获得关联表数据(1对1)
		if(selectModels != null && !selectModels.isEmpty()){
			iterator = selectModels.iterator();
		}else{
			List refModels = new ArrayList();
			refModels.addAll(model.getOne2OneModels().keySet());
			refModels.addAll(model.getOne2MultiModels().keySet());
			iterator = refModels.iterator();
		}	
		while(iterator.hasNext()) {	
			String refId = (String)iterator.next();
			if(model.getOne2OneRef(refId) != null){
				One2OneRef oneRef = model.getOne2OneRef(refId);
				TableModel refModel = this.modelLoader.getTableModel(oneRef.getRefModelId());
				if(refModel == null){
					throw new EMPJDBCException("One2OneRef引用关系定义有误，TableModel["
							+oneRef.getRefModelId()+"]未定义！");
				} 
				Map refFieldMap = new HashMap();
				try{
				    // Related rows are matched on their to-field equal to the main row's
				    // from-field value as read, which is a String.
				    refFieldMap.put(oneRef.getToField(), retKcoll.getDataValue(oneRef.getFromField()));
				}catch(Exception e){
				}
				condition = makeConditionByFields(refModel,refFieldMap);
				icoll = queryByCondition(refModel,null,condition,con);
				KeyedCollection aKcoll = null;
				if(icoll.isEmpty()){
					aKcoll = (KeyedCollection)icoll.getDataElement();
				}else{
				    aKcoll = (KeyedCollection)icoll.get(0);
				}
				// Any failure to attach is ignored, leaving the result without that related data.
				try{
				    retKcoll.addKeyedCollection(aKcoll);
				}catch(Exception e){
					//do nothing
				}
			}else if(model.getOne2MultiRef(refId) != null){
				One2MultiRef multiRef = model.getOne2MultiRef(refId);
				TableModel refModel = this.modelLoader.getTableModel(multiRef.getRefModelId());
				if(refModel == null){
					throw new EMPJDBCException("One2MultiRef引用关系定义有误，TableModel["
							+multiRef.getRefModelId()+"]未定义！");
				} 
				Map refFieldMap = new HashMap();
				try{
				    refFieldMap.put(multiRef.getToField(), retKcoll.getDataValue(multiRef.getFromField()));
				}catch(Exception e){
				}
				condition = makeConditionByFields(refModel,refFieldMap);
				icoll = queryByCondition(refModel,null,condition,con);
				try{
				    retKcoll.addIndexedCollection(icoll);
				}catch(Exception e){
					//do nothing
				}
			}else{
				// Ids naming neither kind of reference are logged and skipped.
				EMPLog.log(EMPConstance.EMP_JDBC,
						EMPLog.WARNING, 0,"QueryDetail操作中发现选定的TableModel["+refId+"]不存在！");
			}
		}		
		return retKcoll;
	}
	
	/**
	 * Every row and every field of the model, with no condition.
	 */
	public IndexedCollection queryList(String modelId,Connection con) throws EMPJDBCException{
		return queryList(modelId,null,null,con);
	}
	
	public IndexedCollection queryList(String modelId,List selectFields,Connection con) throws EMPJDBCException{
		return queryList(modelId,selectFields,null,con);
	}
	
	public IndexedCollection queryList(String modelId,String condition,Connection con) throws EMPJDBCException{
		return queryList(modelId,null,condition,con);
	}
	
	/**
	 * With plain field ids, or none, this is a single-table query; a dotted id such as
	 * refId.fieldId resolves the field in the one-to-one referenced model and switches to the
	 * joined queryByCondition2. Unknown reference or field ids throw. The condition is appended as
	 * raw SQL text and only screened by checkSql.
	 */
	public IndexedCollection queryList(String modelId,List selectFields,String condition,
			Connection con) throws EMPJDBCException{
		TableModel model = this.modelLoader.getTableModel(modelId);
		if(model == null){
			throw new EMPJDBCException("TableModel["+modelId+"]未定义！");
		}
		if(selectFields != null
				&& !selectFields.isEmpty()){
			List fieldList = new ArrayList();
			//处理包含关联表名的字段ID
			TableModelField field = null;
			for(int i=0;i<selectFields.size();i++){
				String sFieldId = (String)selectFields.get(i);
				// Only the first dot splits; the part before it is a reference id of the main
				// model.
				int idx = sFieldId.indexOf('.');
				if(idx > -1){
					String refModelId = sFieldId.substring(0, idx);
					One2OneRef oneRef = model.getOne2OneRef(refModelId);
					if(oneRef == null){
						throw new EMPJDBCException("QueryList操作中发现过滤字段中包含冗余的TableModel["
								+refModelId+"]引用!");
					}
					TableModel refModel = this.modelLoader.getTableModel(oneRef.getRefModelId());
					if(refModel == null){
						throw new EMPJDBCException("One2OneRef引用关系定义有误，TableModel["
								+oneRef.getRefModelId()+"]未定义！");
					} 
					sFieldId = sFieldId.substring(idx+1);
					field = refModel.getModelField(sFieldId);
				}else{
				    field = model.getModelField(sFieldId);
				}			
				if(field == null){
					throw new EMPJDBCException("QueryList操作中发现过滤字段中包含冗余的字段["
							+selectFields.get(i)+"]引用!");
				}
				fieldList.add(field);	
			}
			return queryByCondition2(model,fieldList,condition,con);	
		}else{
			return queryByCondition(model,null,condition,con);
		}
	}

	/**
	 * Paged listing is not provided here; it always throws.
	 */
	public IndexedCollection queryList(String modelId, List selectFields,
			String condition, PageInfo pageInfo, Connection con)
			throws EMPJDBCException {
		throw new EMPJDBCException("当前使用的组件不支持该功能，请更换其它组件！");
	}
	
	/**
	 * First row of queryList, or a clone of the empty template when nothing matches, so the result
	 * is never null.
	 */
	public KeyedCollection queryFirst(String modelId,List selectFields,String condition,
			Connection con) throws EMPJDBCException{
		IndexedCollection icoll = queryList(modelId,selectFields,condition,con);
		KeyedCollection retKcoll = null;
		if(icoll.isEmpty()){
			retKcoll = (KeyedCollection)icoll.getDataElement().clone();
		}else{
			retKcoll = (KeyedCollection)icoll.get(0);
		}
		return retKcoll;
	}
	
	/**
	 * 检查构造的SQL是否含有注释或者书签，是否合理，防止SQL注入
	 * @param sql 待执行的SQL语句
	 * @throws EMPJDBCException 不合法SQL抛出异常
	 */
	protected void checkSql(String sql) throws EMPJDBCException {		
		// Only the first -- is examined, and it is rejected when the text before it, trimmed, ends
		// with a quote. Example: WHERE A = 'x'-- fails, while WHERE A = 1 -- passes.
		int idx = sql.indexOf("--");
		if (idx != -1) {
			String tmpSql = sql.substring(0, idx);
			if (tmpSql != null) {
				tmpSql = tmpSql.trim();
				// --符号前是单引号或者双引号，那么为非法
				if (tmpSql.endsWith("'") || tmpSql.endsWith("\"")) {
					throw new EMPJDBCException(
							"Invalid SQL with mark \"--\" !");
				}
			}
		}
		idx = sql.indexOf("/*");
		if (idx != -1) {
			sql = sql.substring(idx + 2);
			if (sql != null && sql.indexOf("*/") > -1) {
				throw new EMPJDBCException(
						"Invalid SQL with mark \"/*\" !");
			}
		}
	}
	
	/**
	 * For CHAR columns only, strips trailing characters at or below the space character, such as
	 * blanks and control codes. Example: AB followed by two spaces gives AB. Other column types
	 * and a null field return the value unchanged.
	 */
	protected String trimOnRight(TableModelField field, String value) {
		if (value == null)
			return null;
		try {
			// 如果字段的类型不为char,则不处理，直接返回
			if (field == null || field.getColumnType() != Types.CHAR ){
				return value;
			}
			StringBuffer buf = new StringBuffer(value);
			int idx = buf.length() - 1;
			// 不可显示字符，或者为空字符，则去除
			while(idx >= 0 && buf.charAt(idx) <= ' ' ){
				idx--;
			}
			if(idx >= 0){
				return buf.substring(0,idx + 1);
			}
			return buf.toString();
		} catch (Exception e) {
			// Any exception while checking the type falls back to trimming both ends.
			return value.trim();
		}
	}

}
