/*
 * Runs paged list queries over a table model, and over tables joined to it by one-to-one
 * references, using DB2's ROW_NUMBER window function. queryList resolves field ids to
 * TableModelField objects through the inherited modelLoader. It may fill pageInfo.recordSize
 * through countRecordsSize, then passes the same field list to queryByCondition2, which builds the
 * paged SELECT and maps each row into a clone of a template KeyedCollection. Both SQL builders
 * list every table involved in FROM, add one equality join per referenced table, merge in the
 * caller's condition and pass the text to the inherited checkSql before running it.
 */
package com.obmerex.emp.dbmodel.service;

import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.data.IndexedCollection;
import com.obmerex.emp.data.KeyedCollection;
import com.obmerex.emp.dbmodel.One2OneRef;
import com.obmerex.emp.dbmodel.PageInfo;
import com.obmerex.emp.dbmodel.TableModel;
import com.obmerex.emp.dbmodel.TableModelField;
import com.obmerex.emp.jdbc.EMPJDBCException;
import com.obmerex.emp.log.EMPLog;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TableModelDAO4DB2 extends TableModelDAO {

    /**
     * 功能：返回符合条件的记录集合
     * 参数：modelId    表模型标识
     *       selectFields   select语句中要检索的结果字段列表
     *       condition    返回记录符合的条件
     *       pageInfo    分页信息
     *       con      数据库连接
     * 返回：IndexedCollection，其中包含当前页查询的记录
     */
    @Override
    public IndexedCollection queryList(String modelId, List selectFields, String condition, PageInfo pageInfo, Connection con)
        throws EMPJDBCException {
        TableModelField field = null;
        // An unknown model id is treated as an error, not as an empty result.
        TableModel model = modelLoader.getTableModel(modelId);
        if (model == null) {
            throw new EMPJDBCException( "TableModel[" + modelId + "]\u672a\u5b9a\u4e49\uff01");
        }

        List fieldList = new ArrayList();
        Iterator iterator = null;
        // With no explicit fields, every field id of the main model is used, in the iteration
        // order of its field map's key set.
        if (selectFields == null || selectFields.isEmpty()) {
            iterator = model.getModelFields().keySet().iterator();
        }
        else {
            iterator = selectFields.iterator();
        }

        //根据用户指定查询字段，取得对应字段对象
        while (iterator.hasNext()) {
            String sFieldId = (String) iterator.next();
            // Ids of the form refId.fieldId name a field in a table reached through a one-to-one
            // reference of the main model. For example, "cust.name" looks up the reference
            // registered under "cust", then field "name" in the model that reference points to.
            int idx = sFieldId.indexOf('.');
            if (idx > -1) {
                //说明sFieldId为其他表字段，现进行过滤后，作为字段
                String refModelId = sFieldId.substring(0, idx);
                // The prefix must be a reference declared on the main model, and only one level is
                // resolved: everything after the first dot is used as the field id.
                One2OneRef oneRef = model.getOne2OneRef(refModelId);
                if (oneRef == null) {
                    throw new EMPJDBCException("QueryList\u64cd\u4f5c\u4e2d\u53d1\u73b0\u8fc7\u6ee4\u5b57\u6bb5\u4e2d\u5305\u542b\u5197\u4f59\u7684TableModel["
                        + refModelId + "]\u5f15\u7528!");
                }

                TableModel refModel = modelLoader.getTableModel(oneRef.getRefModelId());
                if (refModel == null) {
                    throw new EMPJDBCException("One2OneRef\u5f15\u7528\u5173\u7cfb\u5b9a\u4e49\u6709\u8bef\uff0cTableModel["
                        + oneRef.getRefModelId() + "]\u672a\u5b9a\u4e49\uff01");
                }
                sFieldId = sFieldId.substring(idx + 1);
                field = refModel.getModelField(sFieldId);
            }
            else {
                field = model.getModelField(sFieldId);
            }
            // An unresolved field id aborts the whole query, and the message quotes the entire
            // selectFields list.
            if (field == null) {
                throw new EMPJDBCException("QueryList\u64cd\u4f5c\u4e2d\u53d1\u73b0\u8fc7\u6ee4\u5b57\u6bb5\u4e2d\u5305\u542b\u5197\u4f59\u7684\u5b57\u6bb5["
                    + selectFields + "]\u5f15\u7528!");
            }

            fieldList.add(field);
        }

        //对于要求给出总记录数的，求总记录数
        if (pageInfo.recordSize < 0) {
            pageInfo.recordSize = countRecordsSize(model, fieldList, condition,
                                                   con);
        }

        //返回查询列结果
        return queryByCondition2(model, fieldList, condition, pageInfo, con);
    }

    /**
     * 功能：根据所传入的TableModel，查询并给出符合查询条件的总记录数。
     * 参数：model    表模型
     *       selectFieldObjs    返回结果字段列表
     *       condition    返回记录符合的条件
     *       con      JDBC数据库连接
     * 返回：符合条件的记录数
     */
    protected int countRecordsSize(TableModel model, List selectFieldObjs,
                                   String condition, Connection con) throws EMPJDBCException {

        //操作SQL缓冲区
        StringBuffer strSQLBuf = null;
        Statement state = null;
        ResultSet rs = null;

        try {
            //生成查询SQL
            strSQLBuf = new StringBuffer("SELECT COUNT(*) ");
            // Maps each distinct database table name to its model. Both the FROM list and the set
            // of tables to join come from this map, in HashMap iteration order.
            Map tableNames = new HashMap();
            if (selectFieldObjs != null && !selectFieldObjs.isEmpty()) {
                for (int i = 0; i < selectFieldObjs.size(); i++) {
                    TableModelField field = (TableModelField) selectFieldObjs.get(i);
                    TableModel pModel = field.getParentModel();

                    if (!tableNames.containsKey(pModel.getDbTableName()))
                        tableNames.put(pModel.getDbTableName(), pModel);
                }
            }
            else {
                tableNames.put(model.getDbTableName(), model);
            }

            // The main table is always included, even when every selected field belongs to a
            // referenced table.
            tableNames.put(model.getDbTableName(), model);
            strSQLBuf.append(" FROM ");
            Iterator iterator = tableNames.keySet().iterator();
            while (iterator.hasNext()) {
                strSQLBuf.append( (String) iterator.next());
                if (iterator.hasNext()) {
                    strSQLBuf.append(",");
                }
                else {
                    strSQLBuf.append(" ");
                }
            }

            tableNames.remove(model.getDbTableName()); //remove剩余的为引用表记录
            if (!tableNames.isEmpty()) {
                boolean hasWhere = false;
                // When joins are present, the first WHERE (matched case-insensitively) is cut from
                // the condition so the condition can follow the generated join predicates. For
                // example, " WHERE a.x=1" ends up as "WHERE T1.ID = T2.ID AND a.x=1". A condition
                // without WHERE, such as "ORDER BY X", is appended after the joins without AND.
                if (condition != null && condition.trim().length() != 0) {
                    String condition2 = condition.toUpperCase();
                    if (condition2.indexOf("WHERE") > -1) {
                        hasWhere = true;
                        // flag keeps the condition's own casing, for example "where", so that
                        // replaceFirst matches the actual text.
                        String flag = condition.substring(
                            condition2.indexOf("WHERE"),
                            condition2.indexOf("WHERE") + 5);
                        condition = condition.replaceFirst(flag, " ");
                    }
                }

                iterator = tableNames.values().iterator();
                if (iterator.hasNext()) {
                    strSQLBuf.append(" WHERE ");
                }

                while (iterator.hasNext()) {
                    TableModel aModel = (TableModel) iterator.next();
                    // Each join comes from the main model's reference keyed by the referenced
                    // model's id: fromField on the main model equals toField on the referenced
                    // model.
                    One2OneRef oneRef = model.getOne2OneRef(aModel.getId());

                    String s1 = model.getModelField(oneRef.getFromField()).getColumnFullName();
                    String s2 = aModel.getModelField(oneRef.getToField()).getColumnFullName();

                    strSQLBuf.append(" " + s1 + " = " + s2 + " ");
                    if (iterator.hasNext()) {
                        strSQLBuf.append(" AND ");
                    }
                }

                if (condition != null && condition.trim().length() != 0) {
                    if (hasWhere) {
                        strSQLBuf.append(" AND ");
                    }

                    strSQLBuf.append(" " + condition + " ");
                }
            }
            else {
                // With a single table, the condition is appended as written, including its WHERE.
                if (condition != null && condition.trim().length() != 0) {
                    strSQLBuf.append(" " + condition + " ");
                }
            }

            //剥离排序子句
            String sqlStr = strSQLBuf.toString();
            // Cuts everything from the last " ORDER " onward, because ordering does not change a
            // count; "... WHERE X=1 ORDER BY Y" becomes "... WHERE X=1".
            int idx = sqlStr.toUpperCase().lastIndexOf(" ORDER ");
            if (idx > -1) {
                sqlStr = sqlStr.substring(0, idx);
            }

            //查询符合条件的总数
            checkSql(sqlStr);
            state = con.createStatement();
            rs = state.executeQuery(sqlStr);
            int recordSize = 0;
            if (rs.next()) {
                recordSize = rs.getInt(1);
            }
            rs.close();
            return recordSize;
        }
        catch (SQLException se) {
            // Only SQLException is wrapped here; the finally block closes the result set and
            // statement on every path.
            throw new EMPJDBCException(se);
        }
        finally {
            if (rs != null) {
                try {
                    rs.close();
                }
                catch (SQLException e) {
                }
            }

            if (state != null) {
                try {
                    state.close();
                }
                catch (SQLException e) {
                }
            }
        }
    }

    /**
     * 功能：根据所传入的TableModel和查询条件，查询并返回符合查询条件的记录数据。
     * 参数：model    表模型
     *       selectFieldObjs    返回结果字段列表
     *       condition    返回记录符合的条件
     *       pageInfo    分页信息
     *       con      JDBC数据库连接
     * 返回：返回的记录集合
     */
    private IndexedCollection queryByCondition2(TableModel model,
                                                List selectFieldObjs,
                                                String condition,
                                                PageInfo pageInfo,
                                                Connection con) throws
        EMPJDBCException {
        //操作SQL缓冲区
        StringBuffer strSQLBuf = null;
        Statement state = null;
        ResultSet rs = null;

        try {
            Map tableNames = new HashMap();

            // Template record with one data field per main-model field and one nested
            // KeyedCollection per referenced model; each result row gets a clone of it.
            KeyedCollection kColl = new KeyedCollection(model.getId());
            //生成SQL语句
            String strSQL = null;
            int idx = 0;

            //生成查询SQL
            strSQLBuf = new StringBuffer("SELECT * ");
            // ROW_NUMBER numbers the rows of the inner query. When the condition has an ORDER
            // clause, ORDER OF table makes the numbering follow that inner ordering, so pages keep
            // the caller's sort order.
            String rowNumOrder = "";
            // The leading space lets a condition that starts with "ORDER" still match " ORDER ".
            if (condition != null && (" " + condition).toUpperCase().lastIndexOf(" ORDER ") > -1) {
                rowNumOrder = "ORDER BY ORDER OF table";
            }
            // Overall shape: SELECT * FROM (SELECT ROW_NUMBER() OVER(...) AS row_num, table.* FROM
            // (SELECT cols FROM tables WHERE ...) AS table) AS temp WHERE row_num BETWEEN b AND e.
            strSQLBuf.append(" FROM ( SELECT ROW_NUMBER() OVER(" + rowNumOrder + ") AS row_num, table.* ");
            strSQLBuf.append(" FROM ( SELECT ");
            if (selectFieldObjs == null || selectFieldObjs.isEmpty()) {
                // This fallback fills the caller's list in place with every field of the main
                // model.
                selectFieldObjs.addAll(model.getModelFields().values());
            }

            for (int i = 0; i < selectFieldObjs.size(); i++) {
                TableModelField field = (TableModelField) selectFieldObjs.get(i);

                // Each column is aliased as its column name plus its list position, such as NAME0
                // and NAME1, so same-named columns from different tables do not clash.
                strSQLBuf.append(field.getColumnFullName() + " " + field.getColumnName() + i);
                if (i < selectFieldObjs.size() - 1) {
                    strSQLBuf.append(",");
                }
                else {
                    strSQLBuf.append(" ");
                }

                TableModel pModel = field.getParentModel();
                // Main-model fields go straight onto the template. Fields of a referenced model go
                // into a nested collection named after that model, which is created on first use.
                if (pModel == model) {
                    kColl.addDataField(field.getId(), null);
                }
                else {
                    KeyedCollection aKcoll = null;
                    // A failure of getDataElement is ignored and treated as absent, so the nested
                    // collection gets created below.
                    try {
                        aKcoll = (KeyedCollection) kColl
                            .getDataElement(pModel.getId());
                    }
                    catch (Exception e) {
                    }
                    if (aKcoll == null) {
                        aKcoll = new KeyedCollection(pModel.getId());
                        kColl.addKeyedCollection(aKcoll);
                    }

                    aKcoll.addDataField(field.getId(), null);
                }

                if (!tableNames.containsKey(pModel.getDbTableName()))
                    tableNames.put(pModel.getDbTableName(), pModel);
            }

            // The FROM list, join predicates and condition handling follow the same steps as in
            // countRecordsSize, so the count and the page are built over the same joins and
            // condition.
            tableNames.put(model.getDbTableName(), model);
            strSQLBuf.append(" FROM ");
            Iterator iterator = tableNames.keySet().iterator();
            while (iterator.hasNext()) {
                strSQLBuf.append( (String) iterator.next());
                if (iterator.hasNext()) {
                    strSQLBuf.append(",");
                }
                else {
                    strSQLBuf.append(" ");
                }
            }

            tableNames.remove(model.getDbTableName()); //remove剩余的为引用表记录
            if (!tableNames.isEmpty()) {
                boolean hasWhere = false;
                if (condition != null && condition.trim().length() != 0) {
                    String condition2 = condition.toUpperCase();
                    if (condition2.indexOf("WHERE") > -1) {
                        hasWhere = true;
                        String flag = condition.substring(
                            condition2.indexOf("WHERE"),
                            condition2.indexOf("WHERE") + 5);
                        condition = condition.replaceFirst(flag, " ");
                    }
                }

                iterator = tableNames.values().iterator();
                if (iterator.hasNext()) {
                    strSQLBuf.append(" WHERE ");
                }

                while (iterator.hasNext()) {
                    TableModel aModel = (TableModel) iterator.next();
                    One2OneRef oneRef = model.getOne2OneRef(aModel.getId());

                    String s1 = model.getModelField(oneRef.getFromField()).
                        getColumnFullName();
                    String s2 = aModel.getModelField(oneRef.getToField()).
                        getColumnFullName();

                    strSQLBuf.append(" " + s1 + " = " + s2 + " ");
                    if (iterator.hasNext()) {
                        strSQLBuf.append(" AND ");
                    }
                }

                if (condition != null && condition.trim().length() != 0) {
                    if (hasWhere) {
                        strSQLBuf.append(" AND ");
                    }

                    strSQLBuf.append(" " + condition + " ");
                }
            }
            else {
            	if (condition != null && condition.trim().length() != 0){
                    strSQLBuf.append(" " + condition + " ");
                }
            }

            // Closes both derived tables under the names that table.* and ORDER OF table refer to.
            strSQLBuf.append(" ) AS table ) AS temp ");
            // Pages are 1-based: pageIdx 3 with pageSize 20 gives rows 41 to 60, and both bounds
            // are also stored back into pageInfo.
            pageInfo.beginIdx = (pageInfo.pageIdx - 1) * pageInfo.pageSize + 1;
            pageInfo.endIdx = pageInfo.beginIdx + pageInfo.pageSize - 1;
            strSQLBuf.append(" WHERE row_num BETWEEN " + pageInfo.beginIdx + " AND " + pageInfo.endIdx);

            strSQL = strSQLBuf.toString();

            IndexedCollection iColl = new IndexedCollection(model.getId());
            iColl.setDataElement(kColl);
            EMPLog.log(EMPConstance.EMP_JDBC, EMPLog.DEBUG, 0,
                       "SELECT SQL: " + strSQL);
            checkSql(strSQL);

            state = con.createStatement();
            rs = state.executeQuery(strSQL);

            while (rs.next()) {
                // Each row gets a fresh clone of the template, which is added to the result before
                // its values are set.
                KeyedCollection akColl = kColl.clone();
                iColl.addDataElement(akColl);
                idx++;
                //获取各记录字段之值
                for (int i = 0; i < selectFieldObjs.size(); i++) {
                    // The result column is i + 2 because JDBC columns are 1-based and SELECT *
                    // puts row_num first.
                    TableModelField field = (TableModelField) selectFieldObjs.
                        get(i);
                    // columnIdx plus row_num Column
                    String value = rs.getString(i + 2);
                    // Encrypted fields are decoded only when an encryptService is set; otherwise
                    // the stored text is kept as read.
                    if (encryptService != null && field.isEncrypted()) {
                        value = encryptService.decrypt(value,
                            field.getColumnType());
                    }
                    // Referenced-model fields are addressed as modelId.fieldId so their values
                    // land in the nested collection built above.
                    String fieldFullName = field.getId();
                    if (field.getParentModel() != model) {
                        fieldFullName = field.getParentModel().getId() + "." +
                            fieldFullName;
                    }
                    EMPLog.log(EMPConstance.EMP_JDBC, EMPLog.DEBUG, 0,
                               "iColl [" + iColl.getName() + "] record [" + idx +
                               "] Set dataField [" + fieldFullName +
                               "]'s value = " +
                               value);
                    akColl.setDataValue(fieldFullName, value);
                }
            } //while
            rs.close();
            state.close();
            return iColl;
        }
        catch (SQLException se) {
            EMPLog.log(EMPConstance.EMP_JDBC, EMPLog.ERROR, 0,
                       "Failed to SELECT records in tableModel [" + model.getId() +
                       "] due to SQLException !",
                       se);
            throw new EMPJDBCException(
                "Failed to SELECT records in tableModel [" + model.getId() +
                "] due to SQLException !", se);
        }
        catch (EMPException ee) {
            // An EMPException raised by the data collections, such as from setDataValue, is logged
            // and wrapped the same way as SQL errors.
            EMPLog.log(EMPConstance.EMP_JDBC, EMPLog.ERROR, 0,
                       "Failed to SELECT records in tableModel [" + model.getId() +
                       "] !",
                       ee);
            throw new EMPJDBCException(
                "Failed to SELECT records in tableModel [" + model.getId() +
                "] !", ee);
        }
        finally {
            if (rs != null) {
                try {
                    rs.close();
                }
                catch (SQLException e) {
                }
            }

            if (state != null) {
                try {
                    state.close();
                }
                catch (SQLException e) {
                }
            }
        }
    }

}
