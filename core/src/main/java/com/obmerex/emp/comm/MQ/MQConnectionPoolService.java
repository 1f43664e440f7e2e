/*
 * Hands out MQ connections by resource ID: a registered MQResource names a queue manager, whose
 * registered QManagerConnectionManager supplies a QManagerConnection that is wrapped in an
 * MQConnectionImp, opened, and given the resource's timeout. Resources and managers must be
 * registered through addMQResource and addQManager before getMQConnection can find them.
 * releaseMQConnection closes the wrapper and clears the underlying connection's in-use flag. A
 * failed setup also clears that flag through freeAfterFailure, except that a broken-connection
 * error removes the connection from its manager instead. An optional character set code is pushed
 * onto the manager each time a connection is obtained.
 */
package com.obmerex.emp.comm.MQ;

import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.data.InvalidArgumentException;
import com.obmerex.emp.log.EMPLog;
import com.obmerex.emp.service.EMPService;
import com.ibm.mq.MQException;

import java.util.Hashtable;

public class MQConnectionPoolService extends EMPService implements MQConnectionPool {

    private Hashtable mqResources = new Hashtable();

    private Hashtable qmanagers = new Hashtable();

    /**
     * A value of -1 means no character set is configured; any other value overrides the manager's
     * setting on every getMQConnection call.
     */
    private int charSetCode = -1;

    public MQConnectionPoolService() {
        super();
    }

    public void addMQResource(MQResource mqResource) {
        mqResources.put(mqResource.getResourceID(), mqResource);
    }

    public void addQManager(QManagerConnectionManager qmConnectionManager) {

        qmanagers.put(qmConnectionManager.getQmanagerName(), qmConnectionManager);

    }

    public MQConnectionImp getMQConnection(String resourceID) throws Exception {

        MQResource resource = null;

        // The id "-1" selects whichever resource the Hashtable enumerates first, which depends on
        // hashing and not on registration order; an empty table leaves resource null.
        if ("-1".equals(resourceID)) {
            if (!mqResources.isEmpty()) {
                String key = (String) mqResources.keys().nextElement();
                resource = (MQResource) mqResources.get(key);
            }
        } else {
            resource = (MQResource) mqResources.get(resourceID.trim());
        }

        if (resource == null) {
            throw new InvalidArgumentException("MQResource [" + resourceID + "] not found !");
        }

        String qmName = resource.getQManagerName().trim();

        QManagerConnectionManager qdf = (QManagerConnectionManager) qmanagers.get(qmName);

        if (charSetCode != -1 && qdf != null) {
            qdf.setCharSet(charSetCode);
        }

        if (resource == null || qdf == null) {
            throw new InvalidArgumentException("QManagerConnectionManager [" + qmName + "] not found !");
        }

        MQConnectionImp mqConnection = null;

        try {

            mqConnection = new MQConnectionImp(qdf.getQManagerConnection(), resource);

            mqConnection.establishConnection();

            mqConnection.setTimeout(resource.timeOut);
        } catch (MQException mqe) {
            // Reason code 2009 is handled as a broken connection: the connection is removed from
            // its manager instead of being marked free.
            if (mqe.reasonCode == 2009) {
                qdf.removeQManagerConnection(mqConnection.getQManagerConnection());
                throw new EMPException("Connection to QManager is broken down !", mqe);
            } else {
                freeAfterFailure(mqConnection);
                throw mqe;
            }
        } catch (Exception e) {
            freeAfterFailure(mqConnection);
            throw e;
        }

        return mqConnection;
    }

    /**
     * Clears the in-use flag of a connection that could not be set up; establishConnection has
     * already closed any queue it opened.
     */
    private void freeAfterFailure(MQConnectionImp mqConnection) {
        if (mqConnection == null) {
            return;
        }
        mqConnection.getQManagerConnection().setIsInUse(false);
    }

    public void releaseMQConnection(MQConnectionImp mqConnection) {

        try {
            // If closeConnection throws, the in-use flag is never cleared, and the error is only
            // logged, not rethrown.
            mqConnection.closeConnection();

            QManagerConnection conn = mqConnection.getQManagerConnection();
            conn.setIsInUse(false);

        } catch (Exception e) {
            EMPLog.log(EMPConstance.EMP_COMM, EMPLog.WARNING, 0, "Release MQ Connection failed !", e);
        }

    }

    public int getCharSetCode() {
        return this.charSetCode;
    }

    public void setCharSetCode(int qmCharSet) {
        this.charSetCode = qmCharSet;
    }

}
