/*
 * Wraps a JDBC Statement, or a ResultSet it returns, in a dynamic proxy that re-encodes strings.
 * Outgoing SQL text and string arguments of execute*, addBatch, setString, setObject and
 * setNString become the bytes of coding read back as ISO-8859-1 characters. Strings returned by
 * getString or getNString go through the reverse mapping. getStatement builds the outer proxy, and
 * each ResultSet a call returns is wrapped in a new handler with the same coding, so rows read
 * through it are decoded too.
 */
package com.obmerex.emp.jdbc.proxy;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * 语句的转码代理：传给数据库的SQL文本及字符串参数由coding编码转为ISO-8859-1字符，
 * 从数据库读出的字符串(结果集及存储过程的getString)按coding解码。
 */
public class _Statement implements InvocationHandler {
    private static final String ENCODED = "ISO-8859-1";
    private Object target = null;
    private String coding = null;
    _Statement(Statement stmt, String coding){
        this.target = stmt;
        this.coding = coding;
    }

    private _Statement(ResultSet rs, String coding){
        this.target = rs;
        this.coding = coding;
    }

    public Statement getStatement(){
        // drivers' statement classes often declare no interface themselves, so the JDBC type is chosen by instanceof
        Class type = target instanceof CallableStatement ? CallableStatement.class
                : target instanceof PreparedStatement ? PreparedStatement.class : Statement.class;
        return (Statement) Proxy.newProxyInstance(_Statement.class.getClassLoader(), new Class[] {type}, this);
    }

    public Object invoke(Object proxy, Method calledMethod, Object[] args) throws Throwable {
        String method = calledMethod.getName();
        // The instanceof Statement test means a result-set handler never changes the arguments it
        // receives.
        if(args != null && target instanceof Statement && (method.startsWith("execute") || method.equals("addBatch")
                || method.equals("setString") || method.equals("setObject") || method.equals("setNString"))){
            for(int i = 0; i < args.length; i++){
                if(args[i] instanceof String)
                    args[i] = new String(((String)args[i]).getBytes(coding), ENCODED);
            }
        }
        Object obj = null;
        try{
            obj = calledMethod.invoke(this.target, args);
        }catch(InvocationTargetException e){
            // Rethrowing the cause lets callers see the driver's own exception instead of the
            // reflection wrapper.
            throw e.getTargetException();
        }
        if(obj instanceof ResultSet){
            obj = Proxy.newProxyInstance(_Statement.class.getClassLoader(), new Class[] {ResultSet.class},
                    new _Statement((ResultSet)obj, coding));
        }else if(obj instanceof String && (method.equals("getString") || method.equals("getNString"))){
            // Reverses the write side: the chars are turned back into the same bytes through
            // ISO-8859-1, then decoded with coding. Strings read any other way, such as through
            // getObject, are left as they are.
            obj = new String(((String)obj).getBytes(ENCODED), coding);
        }
        return obj;
    }
}
