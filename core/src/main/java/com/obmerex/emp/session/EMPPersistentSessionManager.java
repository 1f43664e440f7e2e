/*
 * Extends EMPSessionManager with one private DataSource field and no other members.
 */
package com.obmerex.emp.session;

import javax.sql.DataSource;

public class EMPPersistentSessionManager extends EMPSessionManager{
    private DataSource dataSource;
}
