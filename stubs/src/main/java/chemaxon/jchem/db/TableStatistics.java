// Stand-in for the outside library type TableStatistics: printable statistics of
// a structure table, from its row counts and the settings recorded in the property table (no
// chemistry is computed).
package chemaxon.jchem.db;

import chemaxon.jchem.base.storage.PersistenceException;
import chemaxon.util.ConnectionHandler;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

/** Describes a structure table in text. */
public class TableStatistics {

    public TableStatistics() {
    }

    /**
     * Lines of "name: value": the table, its type, its row and update-log counts and its recorded
     * settings. Fails with PersistenceException when the property table records nothing for it.
     */
    public String getPrintableStats(ConnectionHandler conh, String schemaPlusTable) throws SQLException, PersistenceException {
        Map<String, String> props = DatabaseProperties.readTableProperties(conh, schemaPlusTable);
        if (props.isEmpty()) {
            throw new PersistenceException("No structure table " + schemaPlusTable + " in " + conh.getPropertyTable());
        }
        StringBuilder sb = new StringBuilder();
        sb.append("Table: ").append(schemaPlusTable).append('\n');
        String type = props.get("tableType");
        int code = type == null ? -1 : Integer.parseInt(type);
        sb.append("Table type: ").append(code >= 0 && code < UpdateHandler.TABLE_TYPE_NAMES.length
                ? UpdateHandler.TABLE_TYPE_NAMES[code] : type).append('\n');
        sb.append("Rows: ").append(count(conh, schemaPlusTable)).append('\n');
        sb.append("Update log entries: ").append(count(conh, schemaPlusTable + UpdateHandler.UL_SUFFIX)).append('\n');
        for (Map.Entry<String, String> e : props.entrySet()) {
            sb.append(e.getKey()).append(": ").append(e.getValue()).append('\n');
        }
        return sb.toString();
    }

    private static long count(ConnectionHandler conh, String table) throws SQLException {
        try (Statement st = conh.getConnection().createStatement();
                ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM " + table)) {
            rs.next();
            return rs.getLong(1);
        }
    }
}
