// Stand-in for the outside library type ConnectionHandlerSupport: prepares
// and releases the connection handlers the structure-table library works through.
package com.im.commons.db.util;

import chemaxon.util.ConnectionHandler;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.springframework.jdbc.CannotGetJdbcConnectionException;
import org.springframework.jdbc.datasource.DataSourceUtils;

/** Connection handlers for a data source and a property table. */
public final class ConnectionHandlerSupport {

    private ConnectionHandlerSupport() {
    }

    /**
     * A handler on the data source's connection for the current thread, taking part in a Spring
     * transaction if one is active; give it back with releaseConnectionHandler.
     */
    public static ConnectionHandler prepareConnectionHandler(DataSource ds, String schemaPlusPropertyTable) {
        return new ConnectionHandler(DataSourceUtils.getConnection(ds), schemaPlusPropertyTable);
    }

    /**
     * A handler on a connection of its own, in auto-commit mode and outside any transaction, that
     * another thread may use; its owner closes it with ConnectionHandler.close().
     */
    public static ConnectionHandler prepareConnectionHandlerMutliConnectionNoTx(DataSource ds, String schemaPlusPropertyTable) {
        try {
            Connection c = ds.getConnection();
            c.setAutoCommit(true);
            return new ConnectionHandler(c, schemaPlusPropertyTable);
        } catch (SQLException ex) {
            throw new CannotGetJdbcConnectionException("Failed to obtain JDBC Connection", ex);
        }
    }

    /** Gives back the connection of a handler made by prepareConnectionHandler. */
    public static void releaseConnectionHandler(ConnectionHandler conh, DataSource ds) {
        DataSourceUtils.releaseConnection(conh.getConnection(), ds);
    }
}
