package com.obmerex.emp.transaction;

import com.obmerex.emp.jdbc.ConnectionHolder;

import java.util.Map;

/**
 * <p>
 * DataSourceTransactionManager mainly to manager the transaction on jdbc layer using datasource.
 * </p>
 */

public class DataSourceTransactionManager extends EMPTransactionManager {
    
    public DataSourceTransactionManager(){
    }

    /**
     * Every call returns a new transaction object; the definition passed in is not consulted.
     */
    public EMPTransaction doGetTransaction(EMPTransactionDef trxDef) {
        return new EMPJDBCTransaction();
    }

    /**
     * Nothing to start here: commit and rollback act directly on the connections bound to this
     * thread in TransactionSynchronizer.
     */
    protected void doBegin(EMPTransaction transaction) {
    }

    /**
     * <pre>
     * Do commit.
     * In DataSourceTransactionManager, will only commit the Connections created by this thread, usually these Connections
     * are created in datasource transaction. While not datasource transaction, the connections will not be stored in
     * TransactionSynchronizer and will be ignored.
     * </pre>
     */
    public void doCommit(EMPTransaction transaction) throws TransactionException {
        try {
            Map connectionResources = TransactionSynchronizer.getConnectionResources();
            // No connection was ever bound on this thread, so there is nothing to commit.
            if (connectionResources == null) return;

            Object[] cons = connectionResources.values().toArray();
            // The first failing commit ends the loop and is wrapped. Connections earlier in the
            // loop stay committed, and later ones are left untouched.
            for (int i = 0; i < cons.length; i++) {
                ConnectionHolder ch = (ConnectionHolder) cons[i];
                ch.getConnection().commit();
            }
        } catch (Exception e) {
            throw new TransactionException("DoCommit failed:", e);
        }
    }

    /**
     * <pre>
     * Do rollback.
     * In DataSourceTransactionManager, will only rollback the Connections created by this thread, usually these Connections
     * are created in datasource transaction. While not datasource transaction, the connections will not be stored in
     * TransactionSynchronizer and will be ignored.
     * </pre>
     */
    public void doRollback(EMPTransaction transaction) throws TransactionException {
        try {
            Map connectionResources = TransactionSynchronizer.getConnectionResources();
            if (connectionResources == null) return;

            Object[] cons = connectionResources.values().toArray();
            for (int i = 0; i < cons.length; i++) {
                ConnectionHolder ch = (ConnectionHolder) cons[i];
                ch.getConnection().rollback();
            }
        } catch (Exception e) {
            throw new TransactionException("DoRollBack failed:", e);
        }
    }

    /**
     * Only marks the transaction; no connection is rolled back here. A null transaction is
     * ignored.
     */
    public void doSetRollBackOnly(EMPTransaction transaction) throws TransactionException {
        if (transaction == null) return;
        transaction.setRollbackOnly(true);
    }
}
