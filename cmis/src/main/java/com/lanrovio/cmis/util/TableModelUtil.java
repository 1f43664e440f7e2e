/*
 * Builds paging data and SQL WHERE fragments for table-model queries from a Context.
 * createPageInfo reads paging input from the context's pageInfo data, and parsePageInfo writes the
 * page index, size and record count back under pageInfo. getQueryCondition walks each field of the
 * table model named by modelId and turns matching queryData entries (the plain id, or
 * id_begin/id_end for ranges) into column conditions. It joins them with AND or OR, wraps them in
 * WHERE ( ... ), and then appends any custom text stored under SYS_CUSTOM_CONDI_BEHIND. Quoted
 * values pass through escapeSqlString and numeric ones through toSqlNumber.
 */
package com.lanrovio.cmis.util;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.data.DuplicatedDataNameException;
import com.obmerex.emp.data.InvalidArgumentException;
import com.obmerex.emp.data.KeyedCollection;
import com.obmerex.emp.data.ObjectNotFoundException;
import com.obmerex.emp.dbmodel.PageInfo;
import com.obmerex.emp.dbmodel.TableModel;
import com.obmerex.emp.dbmodel.TableModelField;
import com.obmerex.emp.dbmodel.service.TableModelLoader;

import java.util.Iterator;

/**
 * 
 * 数据库模板工具类
 *
 */
public class TableModelUtil {
    
    //系统自定义查询条件（前置、后置）在context中的数据名
    public static String SYS_CUSTOM_CONDI_AHEAD = "SYS_CUSTOM_CONDI_A"; 
    /**
     * Context data name whose text getQueryCondition appends after the field conditions;
     * setCustomizeQueryConditionB writes it.
     */
    public static String SYS_CUSTOM_CONDI_BEHIND = "SYS_CUSTOM_CONDI_B";
    
    /*********************************系统查询类型定义begin**************************************/
    /**查询类型：开始字符       字符串*/
	public static final String SEARCH_TYPE_START_WITH = "10";
	/**查询类型：包含     字符串*/
	public static final String SEARCH_TYPE_CONTAIN = "20";
	/**查询类型：等于     字符串*/
	public static final String SEARCH_TYPE_EQUALS = "30";
	/**查询类型：结束字符     字符串*/
	public static final String SEARCH_TYPE_END_WITH = "40";
	/**查询类型：大于等于     数字，日期*/
	public static final String SEARCH_TYPE_GREATER_THAN = "50";
	/**查询类型：小于等于     数字，日期*/
	public static final String SEARCH_TYPE_LESS_THAN = "60";
	/**查询类型：区间       数字，日期*/
	public static final String SEARCH_TYPE_BETWEEN = "70";
	/**查询类型分隔符*/
	public static final String SEARCH_TYPE_SPLIT_FLAG = "_";
	/*********************************系统查询类型定义end**************************************/
    
    
    
    /**
     * 创建PageInfo对象，在编写输入型服务中调用
     * @param context
     * @param countType 查询记录方式   "every"      --每次都记录记录总数
     *                                 "never"      --从不查询记录总数
     *                                 其他          --取输入报文pageInfo中传来的记录数
     * @param maxLine  每页显示的记录数
     * @return 输入型服务中使用的PageInfo
     */
    public static PageInfo createPageInfo(Context context,String countType,String maxLine){
        // The maxLine argument is only the default page size; a readable pageInfo.maxLine in the
        // input overrides it.
        PageInfo pageInfo=new PageInfo();
        pageInfo.setPageSize(maxLine);//先根据maxLine定页容量
        // Each read has its own try, so a missing pageInfo entry leaves that default in place and
        // does not stop the later reads.
        try{
            String pageSize=(String)context.getDataValue("pageInfo.maxLine");//取用户自定义页容量
            pageInfo.setPageSize(pageSize);
        }catch(Exception ex){
        }
        try{
            String pageIdx=(String)context.getDataValue("pageInfo.targetPage");
            pageInfo.setPageIdx(pageIdx);
        }catch(Exception ex){
        }
        
        // The count mode picks the record size: never stores "0" and every stores "-1". Any other
        // mode, null included, copies pageInfo.recordSize from the input if it can be read.
        if("never".equals(countType)){//从不查询记录数
            pageInfo.setRecordSize("0");
        }else if("every".equals(countType)){//每次必查记录数
            pageInfo.setRecordSize("-1");
        }else{
            try{
                String recordSize=(String)context.getDataValue("pageInfo.recordSize");//取输入报文中传来的记录数
                pageInfo.setRecordSize(recordSize);
            }catch(Exception ex){
            }
        }
        return pageInfo;
    }
    
    /**
     * 分析PageInfo将其放到Context中，在编写输出型服务中调用
     * 在输出报文中加上当前页，最大行，总条数
     * @param pageInfo 输出型服务中使用的PageInfo
     * @param context
     */
    public static void parsePageInfo(Context context,PageInfo pageInfo){
        KeyedCollection pi=null;
        // An existing pageInfo collection is reused. If the lookup fails, a new empty one is
        // created and added, and a failure to add it is swallowed.
        try{
            pi=(KeyedCollection)context.getDataElement("pageInfo");
        }catch(Exception ex){
            pi=new KeyedCollection("pageInfo");
            try{
                context.addDataElement(pi);
            }catch(Exception ex1){
            }
        }
        // Each of the three outputs is set if the key exists and added otherwise, in its own try
        // so that one failure does not block the rest.
        try{
            if(pi.containsKey("currentPage")){
                pi.setDataValue("currentPage",new Integer(pageInfo.pageIdx).toString());
            }else{
                pi.addDataField("currentPage",new Integer(pageInfo.pageIdx).toString());
            }
        }catch(Exception ex){
        }
        try{
            if(pi.containsKey("maxLine")){
                pi.setDataValue("maxLine",new Integer(pageInfo.pageSize).toString());
            }else{
                pi.addDataField("maxLine",new Integer(pageInfo.pageSize).toString());
            }
        }catch(Exception ex){
        }
        try{
            if(pi.containsKey("recordSize")){
                pi.setDataValue("recordSize",new Integer(pageInfo.recordSize).toString());
            }else{
                pi.addDataField("recordSize",new Integer(pageInfo.recordSize).toString());
            }
        }catch(Exception ex){
        }
    }
    
    /**
     * 测试main
     * @param args
     */
    public static void main(String[] args){
        // Prints the text before the first underscore; indexOf returns 0 here, so an empty line is
        // printed.
        String ss = "_dabcdd";
        System.out.println(ss.substring(0,ss.indexOf("_")));
    }
    
    /**
     * 取动态查询SQL，支持系统查询类型
     * @param modelId
     * @param queryData
     * @param context
     * @param isSection 查询queryData中数据之间的关系 true 只要有一个匹配即可查询出记录 false 全部满足以后才能做查询，默认是false
     * @param isBlur 本方法中未使用
     * @param isNull 为true时空值字段也参与条件拼装
     * @return 返回数据拼装后SQL语句，以WHERE 开始
     * 
     * 传入的查询条件中无对应字段名的查询条件直接过滤，不参与最终SQL的拼装
     * 
     */
    public static String getQueryCondition(String modelId,KeyedCollection queryData,Context context,boolean isSection,boolean isBlur,boolean isNull){
    	//查询关系
    	
        StringBuffer conditionBuffer=new StringBuffer();
        // With null or empty queryData no field conditions are built, but a custom condition can
        // still be appended below.
        if(queryData!=null&&queryData.size()>0){
        	//为了让查询关系，可以自由传入，此时以传入的queryType中查询关系为准
        	 KeyedCollection queryType = null;
        	// An optional queryType collection in the context overrides the isSection argument; if
        	// the collection or its key cannot be read, the argument stays as passed.
        	try {
        		queryType = (KeyedCollection)context.getDataElement("queryType");
        	} catch (Exception e) {
			}
        	if(queryType != null){
        		try{
        			String isSectionStr = (String)queryType.getDataValue("isSection");
        			// Boolean(String) is true only for "true" in any letter case, so a null or any
        			// other value selects AND joining.
        			isSection = new Boolean(isSectionStr);
        		}catch(Exception e){
        			
        		}
        		try{
        			String isBlurStr = (String)queryType.getDataValue("isBlur");
        		}catch(Exception e){
        			
        		}
        		
        	}
            boolean hasCondition=false;
            // Model fields drive the loop, so queryData keys that match no field id or range key
            // are ignored. Condition order follows the order of getModelFields().values().
            TableModelLoader modelLoader =(TableModelLoader)context.getService("tableModelLoader");
            TableModel model=modelLoader.getTableModel(modelId);
            Iterator iterator=model.getModelFields().values().iterator();
            while(iterator.hasNext()){
                TableModelField field=(TableModelField)iterator.next();
                
                // --------------- 单一字段查询 ----------------------- start
                if(queryData.containsKey(field.getId())){
                    String dataValue=null;
                    try{
                        dataValue=(String)queryData.getDataValue(field.getId());
                    }catch(Exception ex){
                    }                   
                    // dataValue不为空且不只是查询类型前缀（如"10_"）时加WHERE条件；isNull为true时总是加
                    if ((dataValue!=null && dataValue.trim().length()!=0 && (dataValue.trim().length()!=3 || !dataValue.trim().endsWith(SEARCH_TYPE_SPLIT_FLAG))) || isNull) {
                    	// With isNull true, a null, blank or prefix-only value also gets here.
                    	// Null and blank become empty and give IS NULL, while "10_" stays and is
                    	// compared as the literal text by getSearchTypeField.
                    	dataValue = dataValue==null ? "" : dataValue.trim();
                        // The first condition opens " WHERE (" and each later one is joined by OR
                        // when isSection is true, AND otherwise; the closing parenthesis is added
                        // once after the loop.
                        if(!hasCondition){
                            conditionBuffer.append(" WHERE (");
                            hasCondition=true;
                        }else{
                            if(isSection){
                                conditionBuffer.append(" OR ");
                            }else{
                                conditionBuffer.append(" AND ");
                            }
                        }
                        // 按系统查询类型拼装条件
                        if(dataValue.length()==0){
                            conditionBuffer.append(field.getColumnName()+" IS NULL ");
                        }else{
                            // For example, "20_abc" on a character column COL becomes "COL like
                            // '%abc%' ".
                            conditionBuffer.append(getSearchTypeField(field,dataValue));
                        }
                    }
                    // A value under the plain field id wins: continue skips the _begin/_end keys
                    // for that field.
                    continue;
                }
                // --------------- 单一字段查询 ----------------------- end
                
                // --------------- 区间查询 ----------------------- start
                if(queryData.containsKey(field.getId()+"_begin")){
                    String dataValue=null;
                    try{
                        dataValue=(String)queryData.getDataValue(field.getId()+"_begin");
                    }catch(Exception ex){
                    }
                    // Example: for a numeric field amt with column AMT, amt_begin=100, amt_end=200
                    // and no other entries, the result is " WHERE (AMT >= 100  AND AMT <= 200 ) ".
                    if ( (dataValue!=null && dataValue.length()!=0 && (dataValue.trim().length()!=3 || !dataValue.trim().endsWith(SEARCH_TYPE_SPLIT_FLAG))) || isNull ) {
                        dataValue = dataValue==null ? "" : dataValue.trim();
                        if(!hasCondition){
                            conditionBuffer.append(" WHERE (");
                            hasCondition=true;
                        }else{
                            if(isSection){
                                conditionBuffer.append(" OR ");
                            }else{
                                conditionBuffer.append(" AND ");
                            }
                        }
                        // Character columns compare the escaped text in quotes. Other columns use
                        // toSqlNumber, so "abc" on a numeric column becomes the quoted literal
                        // 'abc'.
                        if(isNull && dataValue.length()==0){
                            conditionBuffer.append(field.getColumnName()+" IS NULL ");
                        }else if(field.isCharType()){
                            conditionBuffer.append(field.getColumnName()+" >='"+escapeSqlString(dataValue)+"' ");
                        }else{
                            conditionBuffer.append(field.getColumnName()+" >= "+toSqlNumber(dataValue)+" ");
                        }
                    }
                }
                // The _end key is tested apart from _begin, so either bound alone gives a
                // one-sided condition.
                if(queryData.containsKey(field.getId()+"_end")){
                    String dataValue=null;
                    try{
                        dataValue=(String)queryData.getDataValue(field.getId()+"_end");
                    }catch(Exception ex){
                    }            
                    if ( (dataValue!=null && dataValue.length()!=0 && (dataValue.trim().length()!=3 || !dataValue.trim().endsWith(SEARCH_TYPE_SPLIT_FLAG))) || isNull ) {
                        if(!hasCondition){
                            conditionBuffer.append(" WHERE (");
                            hasCondition=true;
                        }else{
                            if(isSection){
                                conditionBuffer.append(" OR ");
                            }else{
                                conditionBuffer.append(" AND ");
                            }
                        }
                        // Here the value is not trimmed, so it goes into the condition as
                        // received.
                        if(isNull && (dataValue==null || dataValue.trim().length()==0)){
                            conditionBuffer.append(field.getColumnName()+" IS NULL ");
                        }else if(field.isCharType()){
                            conditionBuffer.append(field.getColumnName()+" <='"+escapeSqlString(dataValue)+"' ");
                        }else{
                            conditionBuffer.append(field.getColumnName()+" <= "+toSqlNumber(dataValue)+" ");
                        }
                    }
                }
                // --------------- 区间查询 ----------------------- end
                
            }
            // The closing parenthesis is added only when a condition has opened " WHERE (" above.
            if(conditionBuffer!=null&&!conditionBuffer.toString().trim().equals("")){ conditionBuffer.append(") ");}
        }
       
        //判断是否设置自定义条件
        try{
           // The custom text is appended as is: after field conditions as " and (text) ",
           // otherwise as "WHERE text" with no leading space. An exception from these lookups is
           // caught, and the field conditions stay as built.
           if(context!=null&&context.getDataValue(SYS_CUSTOM_CONDI_BEHIND)!=null){
                String custCondi=(String)context.getDataValue(SYS_CUSTOM_CONDI_BEHIND);
                if(custCondi!=null&&!custCondi.trim().equals("")){
                    if(conditionBuffer!=null&&!conditionBuffer.toString().trim().equals("")){
                        conditionBuffer.append(" and (").append(custCondi).append(") ");
                    }else{
                        conditionBuffer.append("WHERE ").append(custCondi);
                    }                    
                }else{
                    // A blank custom value, like the null case below, only writes a message to
                    // standard error.
                    System.err.println("设置的自定义查询条件为空，自定义条件无效!");
                }
            }else{
                System.err.println("设置的自定义查询条件为空，自定义条件无效!");
            }
        }catch(Exception ex){
            //没有自定义条件时忽略
        }
        // The result is an empty string when there are no field conditions and no custom
        // condition.
        return conditionBuffer.toString();
    }    
    
	/**
	 * 根据查询类型和字段类型拼装单个字段的查询条件
	 * @param field  TableModelField
	 * @param dataValue 查询条件， 带查询类型的查询字段，如 10_A201002001
	 * @return 返回拼装后的单个条件，不含WHERE；参数无效时返回空串
	 */
	private static String getSearchTypeField(TableModelField field,String dataValue){
		// Null or blank data, or a null field, gives an empty condition.
		if(dataValue==null||dataValue.trim().equals("")||field==null){
			return "";
		}
		String retValue = dataValue;
		// A type prefix is recognised only as two digits and an underscore followed by at least
		// one more character, e.g. "10_A2". Because the first two characters are digits, indexOf
		// finds the underscore at index 2.
		if(dataValue.length()>3&&dataValue.substring(0,3).matches("\\d{2}_")){
			String searchType = dataValue.substring(0,dataValue.indexOf(SEARCH_TYPE_SPLIT_FLAG));
			dataValue = dataValue.substring(dataValue.indexOf(SEARCH_TYPE_SPLIT_FLAG)+1);
			// Prefixes 10, 20, 30 and 40 build LIKE or equality only on character columns. On
			// other columns they fall to the final else and use = with the text after the prefix,
			// while 50 and 60 give >= and <= for both kinds.
			if(searchType.equals(SEARCH_TYPE_START_WITH)&&field.isCharType()){
				retValue = field.getColumnName() + " like '"+escapeSqlString(dataValue)+"%' ";
			}else if(searchType.equals(SEARCH_TYPE_END_WITH)&&field.isCharType()){
				retValue = field.getColumnName() + " like '%"+escapeSqlString(dataValue)+"' ";
			}else if(searchType.equals(SEARCH_TYPE_CONTAIN)&&field.isCharType()){
				retValue = field.getColumnName() + " like '%"+escapeSqlString(dataValue)+"%' ";
			}else if(searchType.equals(SEARCH_TYPE_EQUALS)&&field.isCharType()){
				retValue = field.getColumnName() + " = '"+escapeSqlString(dataValue)+"' ";
			}else if(searchType.equals(SEARCH_TYPE_GREATER_THAN)&&field.isCharType()){
				retValue = field.getColumnName() + " >= '"+escapeSqlString(dataValue)+"' ";
			}else if(searchType.equals(SEARCH_TYPE_GREATER_THAN)){
                retValue = field.getColumnName() + " >= "+toSqlNumber(dataValue)+" ";
            }else if(searchType.equals(SEARCH_TYPE_LESS_THAN)&&field.isCharType()){
				retValue = field.getColumnName() + " <= '"+escapeSqlString(dataValue)+"' ";
			}else if(searchType.equals(SEARCH_TYPE_LESS_THAN)){
                retValue = field.getColumnName() + " <= "+toSqlNumber(dataValue)+" ";
            }else{
                // For an unknown prefix such as "80_x", a character column keeps the whole text
                // and gives = '80_x', while a numeric column uses only the part after the prefix.
                if(!field.isCharType()){
                	retValue = field.getColumnName() + " = "+toSqlNumber(dataValue)+" ";
                }else{
                	retValue = field.getColumnName() + " = '"+escapeSqlString(retValue)+"' ";
                }
            }			
		}else{
			// Without a prefix the value must match exactly: it is quoted for character columns
			// and passed through toSqlNumber otherwise.
			if(field.isCharType()){
				retValue = field.getColumnName() + " = '"+escapeSqlString(dataValue)+"' ";
			}else{
				retValue = field.getColumnName() + " = "+toSqlNumber(dataValue)+" ";
			}
		}		
		return retValue;
	}

	/**
	 * 字符串常量内容转义（单引号加倍）
	 */
	private static String escapeSqlString(String value){
		if(value==null){
			return value;
		}
		// Doubling each single quote keeps the value inside one SQL literal, e.g. it's becomes
		// it''s.
		return value.replace("'", "''");
	}

	/**
	 * 数值条件：合法数字原样返回，否则作为字符串常量返回
	 */
	private static String toSqlNumber(String value){
		if(value==null){
			return value;
		}
		try{
			// BigDecimal only checks the trimmed text, and the untrimmed original is returned.
			// Forms such as "1e3" or "-0.5" count as numbers.
			new java.math.BigDecimal(value.trim());
			return value;
		}catch(NumberFormatException e){
			// Any other text, e.g. "12a", is returned as the quoted literal '12a'.
			return "'"+escapeSqlString(value)+"'";
		}
	}
    
    /**
     * 取动态查询SQL
     * @param modelId
     * @param queryData
     * @param context
     * @param isSection 查询queryData中数据之间的关系 true 只要有一个匹配即可查询出记录 false 全部满足以后才能做查询，默认是false
     * @param isBlur 查询queryData中数据是否做模糊查询，默认false false，默认情况下使用完整的查询
     * @param isNull 为true时空值字段以IS NULL参与条件拼装
     * @return 返回拼装后SQL语句，以WHERE 开始
     * 
     * 传入的查询条件中无对应字段名的查询条件直接过滤，不参与最终SQL的拼装
     * 
     */
    public static String getQueryCondition_bak(String modelId,KeyedCollection queryData,Context context,boolean isSection,boolean isBlur,boolean isNull){
    	//查询关系
    	
        StringBuffer conditionBuffer=new StringBuffer();
        if(queryData!=null&&queryData.size()>0){
        	//为了让查询关系，可以自由传入，此时以传入的queryType中查询关系为准
        	 KeyedCollection queryType = null;
        	try {
        		queryType = (KeyedCollection)context.getDataElement("queryType");
        	} catch (Exception e) {
			}
        	if(queryType != null){
        		try{
        			String isSectionStr = (String)queryType.getDataValue("isSection");
        			isSection = new Boolean(isSectionStr);
        		}catch(Exception e){
        			
        		}
        		// Here queryType can override both isSection and isBlur, with the same Boolean
        		// parsing rules.
        		try{
        			String isBlurStr = (String)queryType.getDataValue("isBlur");
        			isBlur = new Boolean(isBlurStr);
        		}catch(Exception e){
        			
        		}
        		
        	}
            boolean hasCondition=false;
            TableModelLoader modelLoader =(TableModelLoader)context.getService("tableModelLoader");
            TableModel model=modelLoader.getTableModel(modelId);
            Iterator iterator=model.getModelFields().values().iterator();
            while(iterator.hasNext()){
                TableModelField field=(TableModelField)iterator.next();
                
                // --------------- 单一字段查询 ----------------------- start
                if(queryData.containsKey(field.getId())){
                    String dataValue=null;
                    try{
                        dataValue=(String)queryData.getDataValue(field.getId());
                    }catch(Exception ex){
                    }                    
    				// Only null or zero-length values are skipped, unless isNull is true. Blank
    				// text and type prefixes get no special handling, so "10_x" is matched as the
    				// literal text.
    				if (dataValue != null && dataValue.length() != 0 || isNull) {
                        if(!hasCondition){
                            conditionBuffer.append(" WHERE (");
                            hasCondition=true;
                        }else{
                            if(isSection){
                                conditionBuffer.append(" OR ");
                            }else{
                                conditionBuffer.append(" AND ");
                            }
                        }
                        //数据为空时拼装IS NULL
                        if (dataValue == null || dataValue.length() == 0) {
                            conditionBuffer.append(field.getColumnName()+" IS NULL ");
                        }else if(field.isCharType()&&isBlur){
                            // With isBlur set, a character column matches the value anywhere, e.g.
                            // "ab" gives LIKE '%ab%'.
                            conditionBuffer.append(field.getColumnName()+" LIKE '%"+escapeSqlString(dataValue)+"%' ");
                        }else if(field.isCharType()){
                            conditionBuffer.append(field.getColumnName()+" = '"+escapeSqlString(dataValue)+"' ");
                        }else{
                            conditionBuffer.append(field.getColumnName()+" = "+toSqlNumber(dataValue)+" ");
                        }
                    }
                    // A plain-id entry makes this field skip its range keys here too.
                    continue;
                }
                // --------------- 单一字段查询 ----------------------- end
                
                // --------------- 区间查询 ----------------------- start
                if(queryData.containsKey(field.getId()+"_begin")){
                    String dataValue=null;
                    try{
                        dataValue=(String)queryData.getDataValue(field.getId()+"_begin");
                    }catch(Exception ex){
                    }
    				if (dataValue != null && dataValue.length() != 0 || isNull) {
                        if(!hasCondition){
                            conditionBuffer.append(" WHERE (");
                            hasCondition=true;
                        }else{
                            if(isSection){
                                conditionBuffer.append(" OR ");
                            }else{
                                conditionBuffer.append(" AND ");
                            }
                        }
                        //数据为空时拼装IS NULL
                        if (dataValue == null || dataValue.length() == 0) {
                            conditionBuffer.append(field.getColumnName()+" IS NULL ");
                        }else{
                            if(field.isCharType()){
                                conditionBuffer.append(field.getColumnName()+" >='"+escapeSqlString(dataValue)+"' ");
                            }else{
                                conditionBuffer.append(field.getColumnName()+" >= "+toSqlNumber(dataValue)+" ");
                            }
                        }
                    }
                }
                if(queryData.containsKey(field.getId()+"_end")){
                    String dataValue=null;
                    try{
                        dataValue=(String)queryData.getDataValue(field.getId()+"_end");
                    }catch(Exception ex){
                    }            
    				if (dataValue != null && dataValue.length() != 0 || isNull) {
                        if(!hasCondition){
                            conditionBuffer.append(" WHERE (");
                            hasCondition=true;
                        }else{
                            if(isSection){
                                conditionBuffer.append(" OR ");
                            }else{
                                conditionBuffer.append(" AND ");
                            }
                        }
                        //数据为空时拼装IS NULL
                        if (dataValue == null || dataValue.length() == 0) {
                            conditionBuffer.append(field.getColumnName()+" IS NULL ");
                        }else{
                            if(field.isCharType()){
                                conditionBuffer.append(field.getColumnName()+" <='"+escapeSqlString(dataValue)+"' ");
                            }else{
                                conditionBuffer.append(field.getColumnName()+" <= "+toSqlNumber(dataValue)+" ");
                            }
                        }
                    }
                }
                // --------------- 区间查询 ----------------------- end
                
            }
            if(conditionBuffer!=null&&!conditionBuffer.toString().trim().equals("")){ conditionBuffer.append(") ");}
        }
       
        //判断是否设置自定义条件
        try{
           // Custom condition handling is the same as in getQueryCondition.
           if(context!=null&&context.getDataValue(SYS_CUSTOM_CONDI_BEHIND)!=null){
                String custCondi=(String)context.getDataValue(SYS_CUSTOM_CONDI_BEHIND);
                if(custCondi!=null&&!custCondi.trim().equals("")){
                    if(conditionBuffer!=null&&!conditionBuffer.toString().trim().equals("")){
                        conditionBuffer.append(" and (").append(custCondi).append(") ");
                    }else{
                        conditionBuffer.append("WHERE ").append(custCondi);
                    }                    
                }else{
                    System.err.println("设置的自定义查询条件为空，自定义条件无效!");
                }
            }else{
                System.err.println("设置的自定义查询条件为空，自定义条件无效!");
            }
        }catch(Exception ex){
            //没有自定义条件时忽略
        }
        return conditionBuffer.toString();
    }    
    
    /**
     * 设置自定义的查询条件(后置,可在完整的SQL语句最后拼装上)
     * @param custCondi 自定义的查询条件
     * @param context
     */
    public static void setCustomizeQueryConditionB(String custCondi,Context context){
        //自定义完成条件
        try {
            // A null condition is ignored, leaving any earlier value in place. Otherwise a new
            // data field is added, and if the name already exists its value is replaced.
            if(custCondi!=null)
                context.addDataField(SYS_CUSTOM_CONDI_BEHIND,custCondi);
        } catch (InvalidArgumentException e) {
            e.printStackTrace();
        } catch (DuplicatedDataNameException e) {
            try {
                context.setDataValue(SYS_CUSTOM_CONDI_BEHIND,custCondi);
            } catch (ObjectNotFoundException e1) {
                e1.printStackTrace();
            } catch (InvalidArgumentException e1) {
                e1.printStackTrace();
            }
        }
    }
    
    /**
     * 设置自定义的查询条件(前置,可在完整的SQL语句期间拼装)
     * @param custCondi 自定义的查询条件
     * @param context
     */
    public static void setCustomizeQueryConditionA(String custCondi,Context context){
        //自定义完成条件
        try {
            // Same add-or-replace steps as setCustomizeQueryConditionB, but under
            // SYS_CUSTOM_CONDI_AHEAD.
            if(custCondi!=null)
                context.addDataField(SYS_CUSTOM_CONDI_AHEAD,custCondi);
        } catch (InvalidArgumentException e) {
            e.printStackTrace();
        } catch (DuplicatedDataNameException e) {
            try {
                context.setDataValue(SYS_CUSTOM_CONDI_AHEAD,custCondi);
            } catch (ObjectNotFoundException e1) {
                e1.printStackTrace();
            } catch (InvalidArgumentException e1) {
                e1.printStackTrace();
            }
        }
    }
    
    
    
}
