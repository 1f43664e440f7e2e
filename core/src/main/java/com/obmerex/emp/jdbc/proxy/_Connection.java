/*
 * Dynamic-proxy handler that sits in front of a real JDBC connection: getConnection builds a proxy
 * over the driver class's interfaces, and invoke forwards every call to the wrapped connection.
 * Statements returned by createStatement, prepareStatement and prepareCall are wrapped by
 * _Statement with the same coding, so statements made through the proxy carry the coding too.
 */
package com.obmerex.emp.jdbc.proxy;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;

public class _Connection implements InvocationHandler{
    private static final String PS = "prepareStatement";
    private static final String CS = "createStatement";
    private static final String PC = "prepareCall"; 
    private Connection conn = null;
    private String coding = null;
    _Connection(Connection conn,String coding){
        this.conn = conn;
        this.coding = coding;
    }
    
    public Connection getConnection(){
        // getInterfaces lists only the interfaces declared directly on the driver class. If there
        // are none, the proxy falls back to Connection alone; otherwise Connection is added when missing.
        Class[] interfaces = this.conn.getClass().getInterfaces();
        if(interfaces == null || interfaces.length == 0){
            interfaces = new Class[] {Connection.class};
        }else if(!Arrays.asList(interfaces).contains(Connection.class)){
            interfaces = Arrays.copyOf(interfaces, interfaces.length + 1);
            interfaces[interfaces.length - 1] = Connection.class;
        }
        // The proxy is defined in the driver class's own class loader, so its interfaces resolve
        // there.
        Connection proxyConn = (Connection) Proxy.newProxyInstance(this.conn.getClass().getClassLoader(), interfaces, this);
        return proxyConn;
    }
    
    public Object invoke(Object proxy, Method calledMethod, Object[] args) throws Throwable {
        String method = calledMethod.getName();
        Object obj = null;
        try{
            obj =    calledMethod.invoke(this.conn, args);
            // 创建语句的方法返回的语句对象同样包装为转码代理
            if(CS.equals(method) || PS.equals(method) || PC.equals(method)){
                obj = new _Statement((Statement)obj,this.coding).getStatement();
            }
        }catch(InvocationTargetException e){
            // Unwraps the reflective failure so callers see the driver's own exception, such as
            // SQLException, instead of InvocationTargetException.
            throw e.getTargetException();
        }
        return obj;
    }
}
