/*
 * JNDI-based data source whose connections are wrapped in a coding proxy once a non-blank coding
 * is set through setCoding; with no coding, or one of only whitespace, the parent's connection is
 * returned unchanged.
 */
package com.obmerex.emp.jdbc.proxy;

import java.sql.Connection;
import java.sql.SQLException;

public class JNDIDataSource extends com.obmerex.emp.jdbc.JNDIDataSource {
    /**
     * Stays null until setCoding is called, which leaves connections unwrapped.
     */
    private String coding = null;
    /**
     * 
     * <p>
     * Description:设置转码参数
     * </p>
     * @param coding
     */
    public void setCoding(String coding) {
        this.coding = coding;
    }
    /**
     * 获取数据库连接，设置了coding时返回按该编码转码的连接代理
     * @throws SQLException
     */
    public Connection getConnection() throws SQLException {
        Connection conn = super.getConnection();
        if(coding!= null && coding.trim().length()!=0){
            conn = new _Connection(conn,this.coding).getConnection();
        }
        return conn;
    }
    /**
     * 获取数据库连接（不使用传入的用户名和密码），设置了coding时返回按该编码转码的连接代理
     * @param userName
     * @param password
     * @throws SQLException
     */
    public Connection getConnection(String userName, String password) throws SQLException {
        // Delegates to the parent's no-argument lookup, so both overloads return the same kind of
        // connection.
        Connection conn = super.getConnection();
        if(coding!= null && coding.trim().length()!=0){
            conn = new _Connection(conn,this.coding).getConnection();
        }
        return conn;
    }
}
