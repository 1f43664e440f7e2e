/*
 * Builds paging state and SQL WHERE text for table-model queries from data held in a Context.
 * createPageInfo reads paging input into a PageInfo, and parsePageInfo writes the resulting
 * numbers back into the "pageInfo" collection for display. The two getQueryCondition overloads
 * walk a TableModel's fields in definition order and turn matching queryData entries into column
 * conditions joined by AND or OR; they differ only in how LIKE matching is chosen, by one flag or
 * by a per-field list. Text values are quoted through escapeSqlLiteral and other values must pass
 * toSqlNumber.
 */
package com.obmerex.emp.dbmodel.util;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.data.KeyedCollection;
import com.obmerex.emp.dbmodel.PageInfo;
import com.obmerex.emp.dbmodel.TableModel;
import com.obmerex.emp.dbmodel.TableModelField;
import com.obmerex.emp.dbmodel.action.AbstractDaoAction;
import com.obmerex.emp.dbmodel.service.TableModelLoader;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.HashMap;
import java.util.Iterator;

public class TableModelUtil {

    /**
     * 在上下文中根据pageInfo的数据信息构造一个PageInfo对象,并对数据库的查询进行分页处理
     * 
     * @param context
     * @param countType
     * @param maxLine
     * @return PageInfo
     */
    public static PageInfo createPageInfo(Context context, String countType,
            String maxLine) {
        // maxLine sets the size first and a parsable context value overrides it; both setters keep
        // the old value on null or bad text, so maxLine "abc" with no context value leaves the
        // size at 10.
        PageInfo pageInfo = new PageInfo();
        pageInfo.setPageSize(maxLine);
        // A failed lookup, such as a missing element, is swallowed so the earlier value stands.
        try {
            String pageSize = (String) context.getDataValue("pageInfo.maxLine");
            pageInfo.setPageSize(pageSize);
        } catch (Exception e) {

        }
        try {
            String pageIdx = (String) context
                    .getDataValue("pageInfo.targetPage");
            pageInfo.setPageIdx(pageIdx);
        } catch (Exception e) {

        }
        // "never" stores 0 and "every" stores -1 whatever the context holds; any other countType,
        // null included, takes pageInfo.recordSize from the context and keeps -1 when that is
        // missing or unparsable.
        if ("never".equals(countType)) {
            pageInfo.setRecordSize("0");
        } else if ("every".equals(countType)) {
            pageInfo.setRecordSize("-1");
        } else {
            try {

                String recordSize = (String) context
                        .getDataValue("pageInfo.recordSize");
                pageInfo.setRecordSize(recordSize);
            } catch (Exception e) {

            }
        }

        return pageInfo;
    }

    /**
     * 在上下文中加入关于分页的信息（给前台的开始和第多少页，总页数的),供前台显示
     * 
     * @param context
     * @param pageInfo
     */

    public static void parsePageInfo(Context context, PageInfo pageInfo) {

        KeyedCollection pi = null;

        // 保障pageInfo 存在
        try {
            // A failed lookup or a non-KeyedCollection element (the cast exception is caught too)
            // leads to a fresh collection being added; if adding fails, the values below go only
            // onto that detached collection.
            pi = (KeyedCollection) context.getDataElement("pageInfo");
        } catch (Exception e) {
            pi = new KeyedCollection("pageInfo");
            try {
                context.addDataElement(pi);
            } catch (Exception e1) {

            }
        }

        try {

            // Each value is written as decimal text, updated when the key exists and added
            // otherwise, so repeated calls never add a second field; a failure on one field does
            // not stop the others.
            if (pi.containsKey("currentPage")) {
                pi
                        .setDataValue("currentPage", (new Integer(
                                pageInfo.pageIdx)).toString());
            } else {
                pi.addDataField("currentPage", (new Integer(pageInfo.pageIdx))
                        .toString());
            }

        } catch (Exception e) {

        }

        try {
            if (pi.containsKey("maxLine")) {
                pi
                        .setDataValue("maxLine", (new Integer(pageInfo.pageSize))
                                .toString());
            } else {
                pi.addDataField("maxLine", (new Integer(pageInfo.pageSize))
                        .toString());
            }

        } catch (Exception e) {

        }

        try {
            if (pi.containsKey("recordSize")) {
                pi.setDataValue("recordSize", (new Integer(
                        pageInfo.recordSize)).toString());
            } else {
                pi.addDataField("recordSize", (new Integer(
                        pageInfo.recordSize)).toString());
            }
        } catch (Exception e) {

        }

    }

    // 转义字符串常量中的单引号
    private static String escapeSqlLiteral(String value) {
        // Doubling each quote keeps the value inside one literal: O'Neil becomes O''Neil. value
        // must not be null; callers pass only non-empty values.
        return value.replace("'", "''");
    }

    // 校验数值常量，仅允许合法数字
    private static String toSqlNumber(String value) throws EMPException {
        try {
            // The BigDecimal is built only to check the text; the trimmed input is returned as
            // written, so " 1e3 " gives "1e3", while "12a" raises EMPException, which ends the
            // whole condition build.
            new BigDecimal(value.trim());
        } catch (NumberFormatException e) {
            throw new EMPException("Invalid numeric value: " + value);
        }
        return value.trim();
    }

    /**
     * 为查询生成Where语句
     * 
     * @param modelId
     *            模型ID
     * @param queryData
     *            查询数据
     * @param context
     *            上下文
     * @param isSection
     *            是否区间
     * @param isBlur
     *            是否支持字符类型的模糊查询
     * @param isNull
     *            是否允许条件变量为NULL
     * @return
     * @throws EMPException 
     */
    public static String getQueryCondition(String modelId,
            KeyedCollection queryData, Context context, boolean isSection,
            boolean isBlur, boolean isNull) throws EMPException {
        // This return comes before the model lookup, so an unknown modelId is reported only when
        // there is query data.
        if (queryData == null || queryData.size() == 0) {
            return "";
        }
        KeyedCollection queryType = null;
        try {
            queryType = (KeyedCollection) context
                    .getDataElement("queryType");
        } catch (Exception e) {
            queryType = null;}
        //设置默认查询类型
        if(queryType != null) {
            // new Boolean(String) yields true only for "true" in any case, so any value obtained,
            // null included, that is not "true" turns the flag off; only an exception leaves the
            // argument in force.
            try {
        	String isSectionStr = (String)queryType.getDataValue("isSection");
        	isSection = (new Boolean(isSectionStr)).booleanValue();
            }catch(Exception ex) {}
            
            try {
        	String isBlurStr = (String)queryType.getDataValue("isBlur");
        	isBlur = (new Boolean(isBlurStr)).booleanValue();
            }catch(Exception ex) {}
        }
        
        StringBuffer conditionBuffer = new StringBuffer();
        
        boolean hasCondition = false;
        // The loader comes from the context by the default service id; a model it does not know
        // raises EMPException.
        TableModelLoader modelLoader = (TableModelLoader) context
                .getService(AbstractDaoAction.DEFAULT_MODELLOADER_ID);
        TableModel model = modelLoader.getTableModel(modelId);

        if (model == null) {
            throw new EMPException("TableModel[" + modelId + "] cannot be found！");
        }
        // Conditions follow the model's field definition order, not the order of keys in
        // queryData.
        Iterator iterator = model.getModelFields().values().iterator();
        while (iterator.hasNext()) {
            TableModelField field = (TableModelField) iterator.next();

            // An exact field-id key takes precedence: when it is present, that field's _begin and
            // _end keys are never read.
            if (queryData.containsKey(field.getId())) {

                String dataValue = null;
                try {
                    // A failed lookup or a non-String value leaves null, which counts as empty
                    // below.
                    dataValue = (String) queryData.getDataValue(field.getId());
                }catch(Exception e) {}
                

                // Empty values are dropped unless isNull, in which case they become IS NULL tests.
                if (dataValue == null || dataValue.length() == 0) {
                    if (!isNull) {
                        continue;
                    }
                }

                // The first emitted test gets WHERE and later ones OR under isSection, AND
                // otherwise; the same joiner sits between one field's _begin and _end, so
                // isSection gives "col >= a OR col <= b".
                if (!hasCondition) {

                    conditionBuffer.append(" WHERE ");

                    hasCondition = true;
                } else {
                    if (isSection) {
                        conditionBuffer.append(" OR ");
                    } else {
                        conditionBuffer.append(" AND ");
                    }
                }
                // Example with isBlur true and isSection false: name (VARCHAR) "Li" and age_begin
                // (INTEGER) "18" give " WHERE name LIKE '%Li%'  AND age >= 18 "; DATE columns get
                // quoted equality, other non-text types an unquoted number.
                if (dataValue != null && dataValue.length() != 0) {
                    if (field.isCharType() && isBlur) {
                        conditionBuffer.append(field.getColumnName()).append(
                                " LIKE '%").append(escapeSqlLiteral(dataValue)).append("%' ");
                    } else if (field.isCharType()
                            || field.getColumnType() == Types.DATE) {
                        conditionBuffer.append(field.getColumnName()).append(
                                " = '").append(escapeSqlLiteral(dataValue)).append("' ");
                    } else {
                        conditionBuffer.append(field.getColumnName()).append(
                                " = ").append(toSqlNumber(dataValue)).append(" ");
                    }
                } else {
                    // Reached only when isNull let an empty value through.
                    conditionBuffer.append(field.getColumnName()).append(
                            " IS NULL ");
                }
            } else {
                // A _begin value adds a >= test, quoted for text and DATE columns, and is emitted
                // when non-empty or when isNull turns an empty one into IS NULL.
                if (queryData.containsKey(field.getId() + "_begin")) {

                    String dataValue = null;
                    try {
                        dataValue = (String) queryData.getDataValue(field
                                .getId()
                                + "_begin");
                    }catch(Exception e) {}

                    if ((dataValue != null && dataValue.length() != 0) || isNull) {

                        if (!hasCondition) {

                            conditionBuffer.append(" WHERE ");

                            hasCondition = true;
                        } else {
                            if (isSection) {
                                conditionBuffer.append(" OR ");
                            } else {
                                conditionBuffer.append(" AND ");
                            }
                        }

                        if (dataValue != null && dataValue.length() != 0) {
                            if (field.isCharType()
                                    || field.getColumnType() == Types.DATE) {
                                conditionBuffer.append(field.getColumnName())
                                        .append(" >='").append(escapeSqlLiteral(dataValue))
                                        .append("' ");
                            } else {
                                conditionBuffer.append(field.getColumnName())
                                        .append(" >= ").append(toSqlNumber(dataValue))
                                        .append(" ");
                            }
                        } else {
                            conditionBuffer.append(field.getColumnName()).append(
                                    " IS NULL ");
                        }
                    }

                }

                // An _end value adds a <= test under the same rules; the continue only skips this
                // key, as nothing follows it in the loop body.
                if (queryData.containsKey(field.getId() + "_end")) {

                    String dataValue = null;
                    try {

                        dataValue = (String) queryData.getDataValue(field
                                .getId()
                                + "_end");
                    }catch(Exception e) {}
                    
                    if (dataValue == null || dataValue.length() == 0) {
                        if (!isNull) {
                            continue;
                        }
                    }

                    if (!hasCondition) {

                        conditionBuffer.append(" WHERE ");

                        hasCondition = true;
                    } else {
                        if (isSection) {
                            conditionBuffer.append(" OR ");
                        } else {
                            conditionBuffer.append(" AND ");
                        }
                    }

                    if (dataValue != null && dataValue.length() != 0) {
                        if (field.isCharType()
                                || field.getColumnType() == Types.DATE) {
                            conditionBuffer.append(field.getColumnName())
                                    .append(" <='").append(escapeSqlLiteral(dataValue))
                                    .append("' ");
                        } else {
                            conditionBuffer.append(field.getColumnName())
                                    .append(" <= ").append(toSqlNumber(dataValue))
                                    .append(" ");
                        }
                    } else {
                        conditionBuffer.append(field.getColumnName()).append(
                                " IS NULL ");
                    }

                }

            }

        }

        // The result starts with " WHERE " or is empty, so it can be appended straight after a
        // FROM clause.
        return conditionBuffer.toString();
    }
    
    /**
     * Mode names are matched exactly against the text after the colon in a blurColumns entry.
     */
    private static String BLUR_BOTH = "both";
    
    private static String BLUR_BEGIN = "begin";
    
    private static String BLUR_END = "end";

    /**
     * Same walk as the overload above, except that LIKE applies only to text fields named in
     * blurColumns, each with its own wildcard placement.
     */
    public static String getQueryCondition(String modelId,
            KeyedCollection queryData, Context context, boolean isSection,
            String blurColumns, boolean isNull) throws EMPException {
        if (queryData == null || queryData.size() == 0) {
            return "";
        }
        KeyedCollection queryType = null;
        try {
            queryType = (KeyedCollection) context
                    .getDataElement("queryType");
        } catch (Exception e) {
            queryType = null;}
        //设置默认查询类型
        if(queryType != null) {
            try {
        	String isSectionStr = (String)queryType.getDataValue("isSection");
        	isSection = (new Boolean(isSectionStr)).booleanValue();
            }catch(Exception ex) {}
            
            try {
        	// The context's blurColumns replaces the argument only when it is non-blank; isSection
        	// is overridden as in the other overload.
        	String blurColumnStr = (String)queryType.getDataValue("blurColumns");
        	if(blurColumnStr != null && blurColumnStr.trim().length() > 0) {
        	    blurColumns = blurColumnStr;
        	}
            }catch(Exception ex) {}
        }
        
        HashMap blurMap = new HashMap();
        if(blurColumns != null && blurColumns.trim().length() > 0) {
            // "name:begin;addr:end;memo" maps name to begin, addr to end and memo to both. Keys
            // are stored untrimmed, so " name" never matches field name; a mode with spaces or a
            // third part falls back to both, and empty entries are skipped.
            String[] aBlurColumn = blurColumns.split(";");
            for(int i = 0; i < aBlurColumn.length; i++) {
                try {
                    String[] s = aBlurColumn[i].split(":");
                    if(s[0].trim().length() > 0) {
                        String blurType = BLUR_BOTH;
                        if(s.length == 2) {
                            if(BLUR_BEGIN.equals(s[1])) {
                                blurType = BLUR_BEGIN;
                            }else if(BLUR_END.equals(s[1])) {
                                blurType = BLUR_END;
                            }
                        }
                        blurMap.put(s[0], blurType);
                    }
                }catch(Exception ex) {
                    
                }
            }
        }
        
        StringBuffer conditionBuffer = new StringBuffer();
        
        boolean hasCondition = false;
        TableModelLoader modelLoader = (TableModelLoader) context
                .getService(AbstractDaoAction.DEFAULT_MODELLOADER_ID);
        TableModel model = modelLoader.getTableModel(modelId);

        if (model == null) {
            throw new EMPException("TableModel[" + modelId + "] cannot be found！");
        }
        Iterator iterator = model.getModelFields().values().iterator();
        while (iterator.hasNext()) {
            TableModelField field = (TableModelField) iterator.next();

            if (queryData.containsKey(field.getId())) {

                String dataValue = null;
                try {
                    dataValue = (String) queryData.getDataValue(field.getId());
                }catch(Exception e) {}
                

                if (dataValue == null || dataValue.length() == 0) {
                    if (!isNull) {
                        continue;
                    }
                }

                if (!hasCondition) {

                    conditionBuffer.append(" WHERE ");

                    hasCondition = true;
                } else {
                    if (isSection) {
                        conditionBuffer.append(" OR ");
                    } else {
                        conditionBuffer.append(" AND ");
                    }
                }
                if (dataValue != null && dataValue.length() != 0) {
                    // Listed text fields use LIKE: begin gives '%v', end gives 'v%' and both gives
                    // '%v%'; listed non-text fields fall through to equality.
                    if (field.isCharType() && blurMap.containsKey(field.getId())) {
                        String blurType = (String)blurMap.get(field.getId());
                        if(BLUR_BEGIN.equals(blurType)) {
                            conditionBuffer.append(field.getColumnName()).append(
                                    " LIKE '%").append(escapeSqlLiteral(dataValue)).append("' ");
                        }else if(BLUR_END.equals(blurType)) {
                            conditionBuffer.append(field.getColumnName()).append(
                            " LIKE '").append(escapeSqlLiteral(dataValue)).append("%' ");
                        }else{
                            conditionBuffer.append(field.getColumnName()).append(
                            " LIKE '%").append(escapeSqlLiteral(dataValue)).append("%' ");
                        }
                    } else if (field.isCharType()
                            || field.getColumnType() == Types.DATE) {
                        conditionBuffer.append(field.getColumnName()).append(
                                " = '").append(escapeSqlLiteral(dataValue)).append("' ");
                    } else {
                        conditionBuffer.append(field.getColumnName()).append(
                                " = ").append(toSqlNumber(dataValue)).append(" ");
                    }
                } else {
                    conditionBuffer.append(field.getColumnName()).append(
                            " IS NULL ");
                }
            } else {
                // Range keys are handled as in the other overload, with no LIKE; only the exact
                // key consults blurMap.
                if (queryData.containsKey(field.getId() + "_begin")) {

                    String dataValue = null;
                    try {
                        dataValue = (String) queryData.getDataValue(field
                                .getId()
                                + "_begin");
                    }catch(Exception e) {}

                    if ((dataValue != null && dataValue.length() != 0) || isNull) {

                        if (!hasCondition) {

                            conditionBuffer.append(" WHERE ");

                            hasCondition = true;
                        } else {
                            if (isSection) {
                                conditionBuffer.append(" OR ");
                            } else {
                                conditionBuffer.append(" AND ");
                            }
                        }

                        if (dataValue != null && dataValue.length() != 0) {
                            if (field.isCharType()
                                    || field.getColumnType() == Types.DATE) {
                                conditionBuffer.append(field.getColumnName())
                                        .append(" >='").append(escapeSqlLiteral(dataValue))
                                        .append("' ");
                            } else {
                                conditionBuffer.append(field.getColumnName())
                                        .append(" >= ").append(toSqlNumber(dataValue))
                                        .append(" ");
                            }
                        } else {
                            conditionBuffer.append(field.getColumnName()).append(
                                    " IS NULL ");
                        }
                    }

                }

                if (queryData.containsKey(field.getId() + "_end")) {

                    String dataValue = null;
                    try {

                        dataValue = (String) queryData.getDataValue(field
                                .getId()
                                + "_end");
                    }catch(Exception e) {}
                    
                    if (dataValue == null || dataValue.length() == 0) {
                        if (!isNull) {
                            continue;
                        }
                    }

                    if (!hasCondition) {

                        conditionBuffer.append(" WHERE ");

                        hasCondition = true;
                    } else {
                        if (isSection) {
                            conditionBuffer.append(" OR ");
                        } else {
                            conditionBuffer.append(" AND ");
                        }
                    }
                    
                    if (dataValue != null && dataValue.length() != 0) {
                        if (field.isCharType()
                                || field.getColumnType() == Types.DATE) {
                            conditionBuffer.append(field.getColumnName())
                                    .append(" <='").append(escapeSqlLiteral(dataValue))
                                    .append("' ");
                        } else {
                            conditionBuffer.append(field.getColumnName())
                                    .append(" <= ").append(toSqlNumber(dataValue))
                                    .append(" ");
                        }
                    } else {
                        conditionBuffer.append(field.getColumnName()).append(
                                " IS NULL ");
                    }

                }

            }

        }

        // Like the other overload, this yields text led by " WHERE " or an empty string when no
        // test was emitted.
        return conditionBuffer.toString();
    }
}
