/*
 * Runs transactions through a JTA UserTransaction obtained from JNDI. initialize() resolves the
 * UserTransaction and TransactionManager by name or through the retrieve hooks, reuses the
 * TransactionManager as the UserTransaction when it implements both, and throws when no
 * UserTransaction results. doGetTransaction wraps a UserTransaction in an EMPJTATransaction, which
 * doBegin, doCommit and doRollback then drive. With caching on, doGetTransaction hands out the
 * field that initialize set, so initialize must run first.
 */
package com.obmerex.emp.transaction;

import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.log.EMPLog;

import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

public class EMPJTATransactionManager extends EMPTransactionManager {

	/** Constants **/
	public static final String DEFAULT_USER_TRANSACTION_NAME = "java:comp/UserTransaction";

	/**
	 * Filled by initialize; being transient, it is not serialized and is null after
	 * deserialization until initialize runs again.
	 */
	private transient UserTransaction userTransaction;
	private String userTransactionName = DEFAULT_USER_TRANSACTION_NAME;
	/**
	 * True makes doGetTransaction reuse the UserTransaction from initialize; false makes it look
	 * one up by name on every call.
	 */
	private boolean cacheUserTransaction = true;

	private transient javax.transaction.TransactionManager transactionManager;
	/**
	 * Null by default, so initialize looks up a TransactionManager only when a name has been set.
	 */
	private String transactionManagerName;

	/**
	 * Optional JNDI environment values; lookupSource passes only the ones that are not null.
	 */
	private String initialContextFactory;
	private String securityProncipal;
	private String securityCredentials;
	private String urlPkgPrefixes;
	private String providerUrl;

	public EMPJTATransactionManager() {
	}

	public EMPTransaction doGetTransaction(EMPTransactionDef trxDef)
			throws TransactionException {
		UserTransaction ut = userTransaction;
		// If caching is off but the name is null, the cached field is still used.
		if (!cacheUserTransaction && userTransactionName != null) {
			ut = lookupUserTransaction(userTransactionName);
		}
		return new EMPJTATransaction(ut);
	}

	protected void doBegin(EMPTransaction transaction)
			throws TransactionException {
		try {
			// The cast expects an EMPJTATransaction from this manager's doGetTransaction; a wrong
			// type or any begin failure surfaces as TransactionException.
			doJtaBegin((EMPJTATransaction) transaction);
		} catch (Exception e) {
			throw new TransactionException("Failed to begin transaction: ", e);
		}
	}

	protected void doJtaBegin(EMPJTATransaction txObject)
			throws NotSupportedException, SystemException {
		txObject.getUserTransaction().begin();
	}

	public void doCommit(EMPTransaction transaction)
			throws TransactionException {
		EMPJTATransaction txObject = (EMPJTATransaction) transaction;

		try {
			// Each checked JTA failure is rewrapped as TransactionException, keeping the original
			// as the cause.
			txObject.getUserTransaction().commit();
		} catch (RollbackException ex) {
			throw new TransactionException(
					"JTA transaction unexpectedly rolled back (maybe due to a timeout)",
					ex);
		} catch (HeuristicMixedException ex) {
			throw new TransactionException("JTA failure on commit", ex);
		} catch (HeuristicRollbackException ex) {
			throw new TransactionException("JTA failure on commit", ex);
		} catch (SystemException ex) {
			throw new TransactionException("JTA failure on commit", ex);
		}
	}

	/**
	 * <pre>
	 * Checks whether the transaction is still alive, to avoid
	 * throwing JTA exceptions!
	 * </pre>
	 */
	public void doRollback(EMPTransaction transaction)
			throws TransactionException {
		EMPJTATransaction txObject = (EMPJTATransaction) transaction;

		try {
			// Calls rollback only while a transaction is associated, since JTA rollback throws
			// IllegalStateException when none is.
			if (txObject.getUserTransaction().getStatus() != Status.STATUS_NO_TRANSACTION) {
				txObject.getUserTransaction().rollback();
			}
		} catch (SystemException ex) {
			throw new TransactionException("JTA failure on rollback", ex);
		}
	}

	/**
	 * Set JTATransactionObject rollbackOnly
	 */
	public void doSetRollBackOnly(EMPTransaction transaction)
			throws TransactionException {
		if (transaction == null)
			return;
		EMPJTATransaction txObject = (EMPJTATransaction) transaction;
		// Marks only the wrapper object; the JTA transaction is left untouched here.
		txObject.setRollbackOnly(true);
	}

	public void initialize() throws TransactionException {
		// The name defaults to the standard location, so a lookup is tried unless it was set to
		// null; a failed lookup throws rather than falling through to retrieveUserTransaction.
		if (userTransactionName != null) {
			userTransaction = lookupUserTransaction(userTransactionName);
		}
		if (userTransaction == null) {
			userTransaction = retrieveUserTransaction();
		}

		if (transactionManagerName != null) {
			transactionManager = lookupTransactionManager(transactionManagerName);
		}
		if (transactionManager == null) {
			transactionManager = retrieveTransactionManager();
		}

		// Some servers expose one object implementing both interfaces, so it can serve as the
		// UserTransaction.
		if (userTransaction == null && transactionManager != null
				&& transactionManager instanceof UserTransaction) {
			userTransaction = (UserTransaction) transactionManager;
		}
		if (userTransaction != null) {
			EMPLog.log(EMPConstance.EMP_TRANSACTION, EMPLog.INFO, 0,
					"Using JTA UserTransaction: " + userTransaction);
			if (transactionManager != null) {
				EMPLog.log(EMPConstance.EMP_TRANSACTION, EMPLog.INFO, 0,
						"Using JTA TransactionManager: " + transactionManager);
			} else {
				EMPLog.log(
						EMPConstance.EMP_TRANSACTION,
						EMPLog.WARNING,
						0,
						"No JTA TransactionManager found: transaction suspension and synchronization with existing JTA transactions not available");
			}
		} else {
			// Reached only when the lookups, the hooks and the TransactionManager fallback all
			// left the UserTransaction null.
			throw new IllegalArgumentException(
					"Either 'userTransaction' or 'userTransactionName' or 'transactionManager' or 'transactionManagerName' must be set");
		}
	}

	protected UserTransaction lookupUserTransaction(String userTransactionName)
			throws TransactionException {
		try {
			EMPLog.log(EMPConstance.EMP_TRANSACTION, EMPLog.DEBUG, 0,
					"Retrieving JTA UserTransaction from JNDI location ["
							+ userTransactionName + "]");
			// An object of another type under that name raises ClassCastException, which is not
			// wrapped into TransactionException.
			UserTransaction ut = (UserTransaction) lookupSource(userTransactionName);
			return ut;
		} catch (NamingException ex) {
			throw new TransactionException(
					"JTA UserTransaction is not available at JNDI location ["
							+ userTransactionName + "]", ex);
		}
	}

	protected javax.transaction.TransactionManager lookupTransactionManager(
			String transactionManagerName) throws TransactionException {
		try {
			EMPLog.log(EMPConstance.EMP_TRANSACTION, EMPLog.DEBUG, 0,
					"Retrieving JTA TransactionManager from JNDI location ["
							+ transactionManagerName + "]");
			javax.transaction.TransactionManager tm = (javax.transaction.TransactionManager) lookupSource(transactionManagerName);
			return tm;
		} catch (NamingException ex) {
			throw new TransactionException(
					"JTA TransactionManager is not available at JNDI location ["
							+ transactionManagerName + "]", ex);
		}
	}

	/**
	 * Look up an object from JNDI.
	 * 
	 * @throws NamingException
	 *             if the object's not found.
	 */
	protected Object lookupSource(String jndiName) throws NamingException {
		Properties properties = new Properties();

		if (initialContextFactory != null) {
			properties.setProperty(Context.INITIAL_CONTEXT_FACTORY,
					initialContextFactory);
		}
		if (providerUrl != null) {
			properties.setProperty(Context.PROVIDER_URL, providerUrl);
		}
		if (securityProncipal != null) {
			properties.setProperty(Context.SECURITY_PRINCIPAL,
					securityProncipal);
		}
		if (securityCredentials != null) {
			properties.setProperty(Context.SECURITY_CREDENTIALS,
					securityCredentials);
		}
		if (urlPkgPrefixes != null) {
			properties.setProperty(Context.URL_PKG_PREFIXES,
					urlPkgPrefixes);
		}

		Context ctx = null;
		// With no property set, the no-argument constructor leaves the environment to JNDI
		// defaults such as system properties or a jndi.properties resource.
		if (properties.size() != 0) {
			ctx = new InitialContext(properties);
		} else {
			ctx = new InitialContext();
		}

		// The context is closed whether the lookup succeeds or throws; a NamingException from
		// close is ignored.
		try {
			return ctx.lookup(jndiName);
		} finally {
			try {
				ctx.close();
			} catch (NamingException ex) {
				// the looked-up object is still returned
			}
		}
	}

	/**
	 * Hook for subclasses; returning null tells initialize that no UserTransaction was found this
	 * way.
	 */
	protected UserTransaction retrieveUserTransaction()
			throws TransactionException {
		return null;
	}

	/**
	 * Hook for subclasses; a null result leaves the TransactionManager unset.
	 */
	protected javax.transaction.TransactionManager retrieveTransactionManager()
			throws TransactionException {
		return null;
	}

	public String getInitialContextFactory() {
		return initialContextFactory;
	}

	public void setInitialContextFactory(String initialContextFactory) {
		this.initialContextFactory = initialContextFactory;
	}

	public String getSecurityCredentials() {
		return securityCredentials;
	}

	public void setSecurityCredentials(String securityCredentials) {
		this.securityCredentials = securityCredentials;
	}

	public String getSecurityProncipal() {
		return securityProncipal;
	}

	public void setSecurityProncipal(String securityProncipal) {
		this.securityProncipal = securityProncipal;
	}

	public String getUrlPkgPrefixes() {
		return urlPkgPrefixes;
	}

	public void setUrlPkgPrefixes(String urlPkgPrefixes) {
		this.urlPkgPrefixes = urlPkgPrefixes;
	}

	public String getProviderUrl() {
		return providerUrl;
	}

	public void setProviderUrl(String providerUrl) {
		this.providerUrl = providerUrl;
	}

	public boolean isCacheUserTransaction() {
		return cacheUserTransaction;
	}

	/**
	 * Read on each doGetTransaction call, so a change applies to later transactions without a new
	 * initialize.
	 */
	public void setCacheUserTransaction(boolean cacheUserTransaction) {
		this.cacheUserTransaction = cacheUserTransaction;
	}

	public String getTransactionManagerName() {
		return transactionManagerName;
	}

	/**
	 * Takes effect only at the next initialize call.
	 */
	public void setTransactionManagerName(String transactionManagerName) {
		this.transactionManagerName = transactionManagerName;
	}

	public String getUserTransactionName() {
		return userTransactionName;
	}

	/**
	 * Null disables lookup by name in both initialize and doGetTransaction.
	 */
	public void setUserTransactionName(String userTransactionName) {
		this.userTransactionName = userTransactionName;
	}

}
