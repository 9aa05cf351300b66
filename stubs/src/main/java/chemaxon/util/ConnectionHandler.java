// Stand-in for the outside library type ConnectionHandler: holds the JDBC connection
// the structure-table library works on and the name of the property table it was prepared for.
package chemaxon.util;

import com.google.common.base.Preconditions;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A connection plus the (possibly schema-qualified) name of the property table that describes the
 * structure tables reached through it.
 */
public class ConnectionHandler {

    private final Connection connection;
    private final String propertyTable;

    public ConnectionHandler(Connection connection, String propertyTable) {
        this.connection = Preconditions.checkNotNull(connection, "connection");
        this.propertyTable = Preconditions.checkNotNull(propertyTable, "propertyTable");
    }

    public Connection getConnection() {
        return connection;
    }

    /** The property table name as given, e.g. "APP.PROPS". */
    public String getPropertyTable() {
        return propertyTable;
    }

    /** Closes the connection. */
    public void close() throws SQLException {
        connection.close();
    }
}
