/*
 * Gets connections from the parent driver-based data source and, when a non-blank coding is set,
 * returns a proxy that wraps the connection for that coding.
 */
package com.obmerex.emp.jdbc.proxy;

import java.sql.Connection;
import java.sql.SQLException;

public class JDBCDriverDataSource extends com.obmerex.emp.jdbc.JDBCDriverDataSource {
    private String coding = null;
    public void setCoding(String coding) {
        this.coding = coding;
    }
    /**
     * 根据用户名和密码获取数据库连接，设置了coding时返回按该编码转码的连接代理
     * @param userName
     * @param password
     * @throws SQLException
     */
    public Connection getConnection(String userName, String password) throws SQLException {
        Connection conn = super.getConnection(userName, password);
        if(coding!= null && coding.trim().length()!=0){
            conn = new _Connection(conn,this.coding).getConnection();
        }
        return conn;
    }
}
