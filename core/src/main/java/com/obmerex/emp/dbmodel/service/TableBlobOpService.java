/*
 * Writes and reads a single binary column of a table through a JDBC connection that the caller
 * supplies. updateBlob builds an UPDATE with the value as its only bind parameter and streams the
 * data into it. queryBlob selects the column and copies the first row's value into an in-memory
 * stream. Both append the caller's condition text as written after the generated clause, log and
 * wrap failures in EMPJDBCException, and close their statement but not the connection. main runs
 * one update followed by a query of the same row and prints the bytes as UTF-8 text.
 */
package com.obmerex.emp.dbmodel.service;

import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.jdbc.EMPJDBCException;
import com.obmerex.emp.log.EMPLog;
import com.obmerex.emp.service.EMPService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * 类: TableBlobOpService
 * 功能: 建立BLOB大对象列表操作服务。
 */
public class TableBlobOpService extends EMPService{
    /**
     * 功能：根据所传入的表名，更新BLOB字段。
     * 参数：table    表名
     *       column   BLOB字段名
     *       condition    UPDATE条件
     *       inStream    BLOB字段内容
     *       streamlength    字长
     *       con      数据库连接
     * 返回：更新的记录数
     *
     * 使用：本服务若被其他EMP应用引用，则以如下方式引用：
     *       1、创建服务代理
     *        TableBlobOpService aService = (TableBlobOpService)ServiceFactory.getService("TableBlobOpService");
     *       2、更新BLOB字段
     *	      1) BLOB字段名：例如 OBJECT
     *        2) UPDATE条件：例如 WHERE IDX='XXX'（本条件也可为空）
     *            int intRlt = aService.updateBlob("BLOBTEST", "OBJECT", "WHERE IDX='1234567890'", inStream, length, con);
     */
    public int updateBlob(String table, String column, String condition, InputStream inStream, int streamlength, Connection con)
            throws EMPJDBCException {
        //操作SQL缓冲区
        StringBuffer strSQLBuf = null;
        // Declared outside the try so the finally block can close it on every path; JDBC allows a
        // second close after the explicit one and ignores it.
        PreparedStatement state = null;

        try {
            //生成BLOB字段更新SQL
            strSQLBuf = new StringBuffer("UPDATE " + table);
            // Builds SQL such as "UPDATE BLOBTEST SET OBJECT = ? WHERE IDX='1'"; the condition
            // must carry its own WHERE keyword and is appended directly after the trailing space.
            strSQLBuf.append(" SET "+column+" = ? ");
            if (condition != null && condition.trim().length() > 0){
                strSQLBuf.append(condition);
            }
            state = con.prepareStatement(strSQLBuf.toString());

            //设置BLOB字段内容
            state.setBinaryStream(1,inStream,streamlength);

            // Returns the number of rows affected, which is zero when the condition matches no
            // row.
            int result = state.executeUpdate();
            EMPLog.log(EMPConstance.EMP_JDBC, EMPLog.DEBUG, 0, result + " BLOB in table[" + "] has been UPDATE.");
            state.close();
            return result;
        } catch (SQLException se) {
            EMPLog.log(EMPConstance.EMP_JDBC, EMPLog.ERROR, 0,
                "Failed to UPDATE BLOB in table[" + "] due to SQLException !", se);
            throw new EMPJDBCException("Failed to UPDATE BLOB in table[" + "] due to SQLException !", se);
        } catch (Exception ee) {
            EMPLog.log(EMPConstance.EMP_JDBC, EMPLog.ERROR, 0, "Failed to UPDATE BLOB in table[" + "] !", ee);
            // Non-SQL failures, such as a runtime error while reading the stream, are wrapped the
            // same way, so callers only handle EMPJDBCException.
            throw new EMPJDBCException("Failed to UPDATE BLOB in table[" + "] !", ee);
        }finally {
            if(state != null)
            {
                try {
                    state.close();
                }catch (SQLException e) {
                }
            }
        }
    }

    /**
     * 功能：根据所传入的表名，查询BLOB字段。
     * 参数：table    表名
     *       column   BLOB字段名
     *       condition    SELECT条件
     *       con      数据库连接
     * 返回：BLOB字段内容
     *
     * 使用：本服务若被其他EMP应用引用，则以如下方式引用：
     *       1、创建服务代理
     *        TableBlobOpService aService = (TableBlobOpService)ServiceFactory.getService("TableBlobOpService");
     *       2、查询BLOB字段内容
     *            InputStream in = aService.queryBlob("BLOBTEST", "OBJECT", "WHERE IDX='1234567890'", con);
     */
    public InputStream queryBlob(String table, String column, String condition, Connection con)
            throws EMPJDBCException {

        //操作SQL缓冲区
        StringBuffer strSQLBuf = null;
        Statement state = null;

        try {
            //生成BLOB字段查询SQL
            strSQLBuf = new StringBuffer("SELECT "+ column);
            // Produces SQL such as "SELECT OBJECT FROM BLOBTEST WHERE IDX='1'"; without a
            // condition every row matches, but only the first row is read.
            strSQLBuf.append(" FROM " + table + " ");
            if (condition != null && condition.trim().length() > 0){
                strSQLBuf.append(condition);
            }

            //查询BLOB字段内容
            state = con.createStatement();
            ResultSet rs = state.executeQuery(strSQLBuf.toString());
            // Stays null when no row matches, so callers must check it before reading.
            InputStream in = null;
            if (rs.next()) {
                // The whole value is copied into memory before the result set and statement close,
                // so the returned stream stays readable afterwards. The length is cast to int,
                // which limits values to Integer.MAX_VALUE bytes.
                Blob blob = rs.getBlob(1);
                in = new ByteArrayInputStream(blob.getBytes(1, (int) blob.length()));
            }
            rs.close();

            EMPLog.log(EMPConstance.EMP_JDBC, EMPLog.DEBUG, 0, "A BLOB in table[" + "] has been SELECT.");
            state.close();
            return in;

        } catch (SQLException se) {
            EMPLog.log(EMPConstance.EMP_JDBC, EMPLog.ERROR, 0,
                "Failed to SELECT BLOB in table[" + "] due to SQLException !", se);
            throw new EMPJDBCException("Failed to SELECT BLOB in table[" + "] due to SQLException !", se);
        } catch (Exception ee) {
            EMPLog.log(EMPConstance.EMP_JDBC, EMPLog.ERROR, 0, "Failed to SELECT BLOB in table[" + "] !", ee);
            throw new EMPJDBCException("Failed to SELECT BLOB in table[" + "] !", ee);
        }finally {
            if(state != null)
            {
                try {
                    state.close();
                }catch (SQLException e) {
                }
            }
        }
    }

    /**
     * Manual round trip: writes a file's bytes into one row, reads them back byte by byte and
     * prints them as UTF-8 text.
     */
    public static void main(String[] args) {
        try {
            Class.forName("com.ibm.db2.jcc.DB2Driver");

            java.sql.Connection con = DriverManager.getConnection("jdbc:db2://192.168.0.235:50000/EBank", "administrator", "<password>");

            /* 更新 */
            File aFile = new File("C:\\rules\\yujing\\RuleTest.rule");
            FileInputStream fStream = new FileInputStream(aFile);
            // The file length is passed as the stream length that setBinaryStream expects.
            int length = (int) aFile.length();

            TableBlobOpService svc = new TableBlobOpService();
            svc.updateBlob("BLOBTEST", "OBJECT", "WHERE IDX='1234567890'", fStream, length, con);
            fStream.close();

            /* 查询 */
            InputStream in = svc.queryBlob("BLOBTEST", "OBJECT", "WHERE IDX='1234567890'", con);
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            int b = 0;
            while ( (b = in.read()) != -1) {
                out.write(b);
            }

            System.out.println(out.toString("utf-8"));

            in.close();
            out.close();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
