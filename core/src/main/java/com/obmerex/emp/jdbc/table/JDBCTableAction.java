package com.obmerex.emp.jdbc.table;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.flow.EMPAction;
import com.obmerex.emp.jdbc.ConnectionManager;
import com.obmerex.emp.jdbc.EMPJDBCException;
import com.obmerex.emp.jdbc.RecordNotFoundException;
import com.obmerex.emp.log.EMPLog;
import com.obmerex.emp.transaction.EMPTransactionDef;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.sql.DataSource;

/**
 * <p><b>JDBCTableAction accesses a data table through a JDBCTableService, using business
 * data in the Context for update, enquiry, page enquiry, retrieve, delete and insert operations.</b></p>
 *
 * <ul>
 *     <li>op: operation type: "update", "enquiry", "pageEnquiry", "retrieve", "delete" or "insert";</li>
 *     <li>dataSource: data source name;</li>
 *     <li>tableService: name of the JDBCTableService operating on the table;</li>
 *     <li>dataMapping: mapping of table columns to context data names;</li>
 *     <li>columns: list of table columns;</li>
 *     <li>condition: the table's query condition;</li>
 *     <li>collName: collection name.</li>
 * </ul>
 */
public class JDBCTableAction extends EMPAction{

    public static final int TABLE_UPDATE = 0;
    public static final int TABLE_ENQUIRY = 1;
    public static final int TABLE_PAGE_ENQUIRY = 2;
    public static final int TABLE_RETRIEVE = 3;
    public static final int TABLE_DELETE = 4;
    public static final int TABLE_INSERT = 5;
    private DataSource dataSource;
    private JDBCTableService tableService;
    protected int op = TABLE_UPDATE;
    protected String conditionStr;
    protected String iCollName;
    protected String columnsStr;
    protected String dataMapStr;
    private String dataSourceName = null;
    private String tableServiceName = null;
    protected int trxType = EMPTransactionDef.TRX_REQUIRED;

    /**
     * To perform the action's main body
     * JDBCTableService using JDBC tables to manipulate data, and this class used to depositary function.
     * @param context The current context object.
     * @return Returns that value represents the implementation of feedback information.
     * @exception EMPException If Action is not successful implementation.
     */
    @Override
    public String execute(Context context) throws EMPException {
        long beginTime = System.currentTimeMillis();
        if (dataSourceName != null && dataSourceName.length() != 0) {
            dataSource = (DataSource) context.getService(dataSourceName);
        }

        if (dataSource == null)
            throw new EMPException("dataSource named \"" + dataSourceName + "\"is not found in JDBCTableAction:" + this.toString());

        if (tableServiceName != null && tableServiceName.length() != 0) {
            tableService = (JDBCTableService) context.getService(tableServiceName);
        }

        if (tableService == null)
            throw new EMPException("JDBCTableService not referenced by contexts for JDBCTableAction:" + this.toString());

        Connection connection = null;
        try {
            connection = ConnectionManager.getConnection(dataSource);
            HashMap dataMap = parseDataMapping(dataMapStr);
            List columnNames = parseColumsStr(columnsStr);
            List conditionValues = new ArrayList();
            String condition = parseConditionStr(context, conditionStr, conditionValues);
            switch (op) {
                case TABLE_UPDATE:
                    tableService.updateRecord(context, dataMap, columnNames, condition, conditionValues, connection);
                    break;
                case TABLE_ENQUIRY:
                    tableService.retrieveRecords(context, columnNames, condition, conditionValues, iCollName, connection);
                    break;
                case TABLE_PAGE_ENQUIRY: {
                    TableEnquiryInfo enquiryInfo = new TableEnquiryInfo();
                    enquiryInfo.firstKey = getTableEnquiryInfo(context, "firstKey", null);
                    enquiryInfo.lastKey = getTableEnquiryInfo(context, "lastKey", null);
                    enquiryInfo.pageMode = Integer.parseInt(getTableEnquiryInfo(context, "pageMode", Integer.toString(TableEnquiryInfo.PAGEDOWN)));
                    enquiryInfo.recordSize = Integer.parseInt(getTableEnquiryInfo(context, "recordSize", Integer.toString(-1)));
                    enquiryInfo.currentPage = Integer.parseInt(getTableEnquiryInfo(context, "currentPage", Integer.toString(0)));
                    enquiryInfo.targetPage = Integer.parseInt(getTableEnquiryInfo(context, "targetPage", Integer.toString(1)));
                    tableService.retrieveRecords(context, columnNames, condition, conditionValues, iCollName, enquiryInfo, connection);
                    context.setDataValue("firstKey", enquiryInfo.firstKey);
                    context.setDataValue("lastKey", enquiryInfo.lastKey);
                    context.setDataValue("recordSize", String.valueOf(enquiryInfo.recordSize));
                    context.setDataValue("currentPage", String.valueOf(enquiryInfo.currentPage));
                    context.setDataValue("targetPage", String.valueOf(enquiryInfo.targetPage));
                    break;
                }
                case TABLE_RETRIEVE:
                    tableService.retrieveRecord(context, columnNames, condition, conditionValues, connection);
                    break;
                case TABLE_DELETE:
                    tableService.deleteRecord(context, condition, conditionValues, connection);
                    break;
                case TABLE_INSERT:
                    tableService.addRecord(context, dataMap, columnNames, connection);
                    break;
            }
            long timeCost = System.currentTimeMillis() - beginTime;
            EMPLog.log(EMPConstance.EMP_TIME_CONSUMING, EMPLog.INFO, 0, "The TableService:" + tableServiceName + ",times=" + timeCost, null);
        } catch (RecordNotFoundException e) {
            return "2";
        } catch (EMPJDBCException je) {
            throw je;
        } catch (Exception e) {
            throw new EMPException(e);
        } finally {
            if (connection != null)
                ConnectionManager.releaseConnection(dataSource, connection);
        }
        return "0";
    }

    /**
     * Returns op, op details are as follows:
     * <ul>
     * <li><code>1. TABLE_UPDATE </code>: Update Operation</li>
     * <li><code> 2. TABLE_ENQUIRY </code>: Query operation</li>
     * <li><code> TABLE_PAGE_ENQUIRY </code>: Page query operation</li>
     * <li><code>3. TABLE_RETRIEVE </code>: Record retrieval operation</li>
     * <li><code>4. TABLE_DELETE </code>: Delete operation</li>
     * <li><code>5. TABLE_INSERT </code>: Add operations</li>
     * </ul>
     *
     * @return Op value.
     */
    public int getOp() {
        return op;
    }

    /**
     * Set the default value is "update" update mode. It can be set to the following:
     * <ul>
     * <li><code> 1, "update" </code>: update method</li>
     * <li><code> 2, "enquiry" </code>: Query Method</li>
     * <li><code> "pageEnquiry" </code>: Page query method</li>
     * <li><code> 3, "retrieve" </code>: retrieval</li>
     * <li><code> 4, "delete" </code>: Remove method</li>
     * <li><code> 5, "insert" </code>: Add method</li>
     * </ul>
     *
     * @param value Mode set: "update", "enquiry", "pageEnquiry", "retrieve", "delete", "insert".
     */
    public void setOp(String value) {
        if ("update".equals(value)) {
            this.op = TABLE_UPDATE;
        } else if ("enquiry".equals(value)) {
            this.op = TABLE_ENQUIRY;
        } else if ("pageEnquiry".equals(value)) {
            this.op = TABLE_PAGE_ENQUIRY;
        } else if ("retrieve".equals(value)) {
            op = TABLE_RETRIEVE;
        } else if ("delete".equals(value)) {
            op = TABLE_DELETE;
        } else if ("insert".equals(value)) {
            this.op = TABLE_INSERT;
        }

    }

    /**
     * Setting operating columns, multiple columns using ";" separator.
     *
     * @param columns Set the field value string.
     */
    public void setColumns(String columns) {
        this.columnsStr = columns;
    }

    /**
     * Setting operations conditions.
     *
     * @param condition The conditions in the string, you can refer to the data based on the same relationship conditions.
     */
    public void setCondition(String condition) {
        this.conditionStr = condition;
    }

    /**
     * Setting different types of operation parameters are received names.
     * The name can exist in the following situations:
     * <ul>
     * <li><code> 1, update </code>: can Row form, and the context may be defined array.</li>
     * <li><code> 2, enquiry </code>: collection type, if you can leave blank, said the context field name is the same as the field name list.</li>
     * <li><code> 3, retriever </code>: Ignored, retried value there forcibly assigned to the context of the same name field.</li>
     * <li><code> 4, delete </code>: ignored, no return value.</li>
     * <li><code> 5, insert </code>: ignored, no return value.</li>
     * </ul>
     * @param collName The name of the collection.
     */
    public void setICollName(String collName) {
        iCollName = collName;
    }

    /**
     * Set data mapping, the form of:
     * <pre>
     * column1:contextField1;column2:contextField2;...;columnN:contextFieldN;
     * </pre>
     * @param dataMapStr String mapping.
     */
    public void setDataMapping(String dataMapStr) {
        this.dataMapStr = dataMapStr;
    }

    /**
     * Set up data sources.
     *
     * @param dataSourceName Set the name of the data source.
     */
    public void setDataSource(String dataSourceName) {
        this.dataSourceName = dataSourceName;
    }

    /**
     * Set the Table serviceName.
     *
     * @param tableServiceName Set TableService.
     */
    public void setTableService(String tableServiceName) {
        this.tableServiceName = tableServiceName;
    }

    /**
     * The default is EMPTransactionDef.TRX_REQUIRED transaction type. Supports the following types:
     * <ul>
     * <li><code> 1, TRX_REQUIRED </code>: Based on the former there is no transaction on the transaction</li>
     * <li><code> 2, TRX_REQUIRE_NEW </code>: It will suspend the previous transaction, end this business, and then restore the previous transaction</li>
     * </ul>
     *
     * @param value Transaction type is set.
     * @see EMPTransactionDef
     */
    public void setTransactionType(String value) {
        if ("TRX_REQUIRED".equals(value)) {
            trxType = EMPTransactionDef.TRX_REQUIRED;
        } else if ("TRX_REQUIRE_NEW".equals(value)) {
            trxType = EMPTransactionDef.TRX_REQUIRE_NEW;
        }
    }

    /**
     * Return transaction type.
     */
    @Override
    public EMPTransactionDef getTransactionDef() {
        return new EMPTransactionDef(trxType);
    }

    protected String getTableEnquiryInfo(Context context, String dataName, String defaultValue) throws EMPException {
        String dataValue;
        try {
            dataValue = (String) context.getDataValue(dataName);
            if (dataValue == null || dataValue.trim().length() == 0) {
                return defaultValue;
            }
        } catch (EMPException ee) {
            context.addDataField(dataName, defaultValue);
            return defaultValue;
        }

        return dataValue;
    }

    /**
     * Analysis of Conditions String.
     * Each $dataName reference, ended by ';', a quote or a space, is replaced
     * by the value of that data in the context: inside a quoted literal as its
     * text with single quotes doubled, elsewhere by a '?' whose value is added,
     * in order, to conditionValues.
     */
    protected String parseConditionStr(Context context, String src, List conditionValues) throws EMPJDBCException {
        if (src == null) {
            return null;
        }
        StringBuffer strBuf = new StringBuffer();
        int begIdx = 0;
        int endIdx = 0;
        begIdx = src.indexOf("$");
        if (begIdx == -1) {
            return src;
        }
        try {
            strBuf.append(src.substring(0, begIdx));
            do {
                endIdx = src.indexOf(";", begIdx);
                int otherIdx = firstIndex(src.indexOf("'", begIdx), src.indexOf(" ", begIdx));
                if (endIdx != -1 && (otherIdx == -1 || endIdx < otherIdx)) {
                    String dataName = src.substring(begIdx + 1, endIdx++);
                    Object valueObj = context.getDataValue(dataName);
                    if (valueObj == null) {
                        throw new EMPException("The data " + dataName + "'s value is null,but the Condition Data can't be null!");
                    } else {
                        strBuf.append(conditionValue(src, begIdx, valueObj, conditionValues));
                    }
                } else if ((endIdx = otherIdx) != -1) {
                    String dataName = src.substring(begIdx + 1, endIdx);
                    Object valueObj = context.getDataValue(dataName);
                    if (valueObj == null) {
                        throw new EMPException("The data " + dataName + "'s value is null,but the Condition Data can't be null!");
                    } else {
                        strBuf.append(conditionValue(src, begIdx, valueObj, conditionValues));
                    }
                } else {
                    endIdx = src.indexOf(" ", begIdx);
                    if (endIdx == -1) {
                        String dataName = src.substring(begIdx + 1);
                        Object valueObj = context.getDataValue(dataName);

                        if (valueObj == null) {
                            throw new EMPException("The data " + dataName + "'s value is null,but the Condition Data can't be null!");
                        } else {
                            strBuf.append(conditionValue(src, begIdx, valueObj, conditionValues));
                        }
                        break;
                    } else {
                        String dataName = src.substring(begIdx + 1, endIdx);
                        Object valueObj = context.getDataValue(dataName);
                        if (valueObj == null) {
                            throw new EMPException("The data " + dataName + "'s value is null,but the Condition Data can't be null!");
                        } else {
                            strBuf.append(conditionValue(src, begIdx, valueObj, conditionValues));
                        }
                    }
                }

                begIdx = src.indexOf("$", endIdx);
                if (begIdx == -1) {
                    strBuf.append(src.substring(endIdx));
                    break;
                } else
                    strBuf.append(src.substring(endIdx, begIdx));

            } while (endIdx != -1);
            return strBuf.toString();
        } catch (EMPException ee) {
            throw new EMPJDBCException("Condition parsed Error!", ee);
        }
    }

    /**
     * The text for one $dataName reference at begIdx: inside a quoted literal (an odd number of
     * quotes before it) its value with single quotes doubled, elsewhere a '?' whose value is added
     * to conditionValues. TableAction's conditions use it too.
     */
    static String conditionValue(String src, int begIdx, Object valueObj, List conditionValues) {
        int quotes = 0;
        for (int i = src.indexOf("'"); i != -1 && i < begIdx; i = src.indexOf("'", i + 1))
            quotes++;
        if (quotes % 2 == 1)
            return valueObj.toString().replace("'", "''");
        conditionValues.add(valueObj);
        return "?";
    }

    private static int firstIndex(int a, int b) {
        if (a == -1) return b;
        if (b == -1) return a;
        return Math.min(a, b);
    }

    /**
     * Analysis of Columns String.
     */
    protected java.util.List parseColumsStr(String src) {
        List columns = new ArrayList();
        if (src == null)
            return columns;
        int begIdx = 0;
        int beg = 0;
        begIdx = src.indexOf(";", begIdx);
        while (begIdx != -1) {
            String columnName = src.substring(beg, begIdx).trim();
            columns.add(columnName);
            beg = ++begIdx;
            begIdx = src.indexOf(";", begIdx);
        }
        if (beg < src.length()) {
            columns.add(src.substring(beg).trim());
        }
        return columns;
    }

    /**
     * Analysis of Mapping String.
     */
    protected java.util.HashMap parseDataMapping(String src) {
        HashMap mapping = new HashMap();
        if (src == null)
            return mapping;
        int begIdx = 0;
        int beg = 0;
        begIdx = src.indexOf(";", begIdx);
        while (begIdx != -1) {
            String aMapStr = src.substring(beg, begIdx);
            int endIdx = aMapStr.indexOf(":");
            String columName = aMapStr.substring(0, endIdx);
            String dataName = aMapStr.substring(endIdx+1);
            mapping.put(columName.trim(), dataName.trim());
            beg = ++begIdx;
            begIdx = src.indexOf(";", begIdx);
        }
        if (src.indexOf(":", beg) != -1) {
            String aMapStr = src.substring(beg);
            mapping.put(aMapStr.substring(0, aMapStr.indexOf(":")).trim(), aMapStr.substring(aMapStr.indexOf(":") + 1).trim());
        }
        return mapping;
    }
}
