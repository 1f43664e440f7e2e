package com.obmerex.emp.transaction;

import com.obmerex.emp.jdbc.ConnectionHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * TransactionSynchronizer is use to do some synchronize work for TransactionManager, such as maintain the instances
 * created in this thread and so on.
 * </p>
 */

public class TransactionSynchronizer {

    /**
     * Both are per thread: each thread sees only its own connection map and transaction list.
     */
    private static ThreadLocal resources = new ThreadLocal();
    private static ThreadLocal transactions = new ThreadLocal();

    public static String getTransactionInfos() {
        List trxs = (List) transactions.get();
        HashMap map = (HashMap) resources.get();
        StringBuffer strBuf = new StringBuffer();
        if (trxs != null)
            strBuf.append("Trx count: " + trxs.size());
        else
            strBuf.append("Trx count: 0");
        if (map != null)
            strBuf.append("<br>Res hold count: " + map.size());
        else
            strBuf.append("<br>Res hold count: 0");
        return strBuf.toString();
    }

    /**
     * <pre>
     * 获得所有绑定的外部资源的map. 如有绑定则返回一个map，无绑定则返回null
     * Get all resources bound to the current thread. If no resources were ever bound, return null
     * </pre>
     */
    public static Map getConnectionResources() {
        return (Map) resources.get();
    }

    /**
     * Other methods cast the stored map to HashMap, so any other Map type fails later with
     * ClassCastException. Passing null drops all bindings.
     */
    public static void setConnectionResources(Map res) {
        resources.set(res);
    }

    /**
     * <pre>
     * Get the connection holder bound to the specified key. If nothing bound,
     * return null
     * </pre>
     */
    public static ConnectionHolder getConnectionResource(Object key) {
        HashMap map = (HashMap) resources.get();
        if (map == null) return null;
        return (ConnectionHolder) map.get(key);
    }

    public static void bindConnectionResource(Object key, ConnectionHolder resource) {
        HashMap map = (HashMap) resources.get();
        if (map == null) {
            map = new HashMap();
            resources.set(map);
        }
        // An existing holder under the same key is replaced without being released.
        map.put(key, resource);
    }

    public static void unbindConnectionResource(Object key, ConnectionHolder resource) {
        HashMap map = (HashMap) resources.get();
        if (map == null) return;
        // Only the key matters; the holder argument is not checked.
        map.remove(key);
    }

    public static void addTransaction(EMPTransaction transaction) {
        List trxs = (List) transactions.get();
        if (trxs == null) {
            trxs = new ArrayList();
            transactions.set(trxs);
        }
        trxs.add(transaction);
    }

    /**
     * <pre>
     * When transaction remove from the list, will also release and remove the
     * resources bound to the current thread.
     * </pre>
     */
    public static void removeTransaction(EMPTransaction transaction) {
        List trxs = (List) transactions.get();
        // With no transaction list on this thread, the method returns before releasing any
        // connection.
        if (trxs == null) return;
        // Removes only the first entry equal to the argument.
        trxs.remove(transaction);
        HashMap map = (HashMap) resources.get();
        if (map != null) {
            // Releases every connection bound to the thread, not only those of the removed
            // transaction. The emptied map stays bound, so getConnectionResources then returns an
            // empty map rather than null.
            Iterator chs = map.values().iterator();
            ConnectionHolder ch;
            while (chs.hasNext()) {
                ch = (ConnectionHolder) chs.next();
                ch.releaseConnection();
            }
            map.clear();
        }
    }

    public static boolean isHaveTransaction() {
        List trxs = (List) transactions.get();
        return trxs != null && trxs.size() > 0;
    }

    public static List getTransactions() {
        return (List) transactions.get();
    }

    public static EMPTransaction getTransaction() {
        List trxs = (List) transactions.get();
        if (trxs == null) return null;
        // The list acts as a stack: the most recently added transaction is the current one.
        if (trxs.size() > 0) return (EMPTransaction) trxs.get(trxs.size() - 1);
        return null;
    }
}
