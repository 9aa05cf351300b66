// Stand-in for the outside library type DatabaseTools: reads binary column values.
package chemaxon.util;

import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.SQLException;

/** JDBC helpers of the structure-table library. */
public final class DatabaseTools {

    private DatabaseTools() {
    }

    /**
     * The bytes of a binary (BLOB) column of the current row, or null for SQL NULL; the last
     * ResultSet read is of that column, so rs.wasNull() can follow.
     */
    public static byte[] readBytes(ResultSet rs, String columnName) throws SQLException {
        Blob blob = rs.getBlob(columnName);
        if (blob == null) {
            return null;
        }
        return blob.getBytes(1, (int) blob.length());
    }
}
