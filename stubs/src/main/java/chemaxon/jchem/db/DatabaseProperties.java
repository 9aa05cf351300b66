// Stand-in for the outside library type DatabaseProperties: the property table
// that describes a group of structure tables. It is a real table of rows (PROP_NAME, PROP_VALUE,
// PROP_VALUE_EXT); values too long for PROP_VALUE are stored as bytes in PROP_VALUE_EXT with
// PROP_VALUE null. Keys are matched without regard to case, as the readers of the table do. It
// computes no chemistry: a chemical-terms column's expression is only recorded here.
package chemaxon.jchem.db;

import chemaxon.util.ConnectionHandler;
import chemaxon.util.DatabaseTools;

import com.google.common.base.Preconditions;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads and writes the property table of a connection handler. Writes are not committed here: on
 * an auto-commit connection they are visible at once, otherwise the caller commits.
 */
public class DatabaseProperties {

    /** Longer values go to PROP_VALUE_EXT, encoded with the platform charset. */
    static final int MAX_VALUE_LENGTH = 2000;

    private static final Pattern STRUCTURE_TABLE_KEY =
            Pattern.compile("table\\.(.*)\\.fingerprint\\.numberOfBits", Pattern.CASE_INSENSITIVE);

    private final ConnectionHandler conh;

    /** Fails with SQLException when the handler's property table does not exist. */
    public DatabaseProperties(ConnectionHandler conh) throws SQLException {
        this(conh, true);
    }

    /**
     * @param checkTable whether to fail at once with SQLException when the property table does not
     *                   exist; without the check a missing table fails at the first read or write
     */
    public DatabaseProperties(ConnectionHandler conh, boolean checkTable) throws SQLException {
        this.conh = Preconditions.checkNotNull(conh, "conh");
        if (checkTable && !propertyTableExists(conh)) {
            throw new SQLException("Property table does not exist: " + conh.getPropertyTable(), "42X05");
        }
    }

    /** Whether the handler's property table exists (an unqualified name means the current schema). */
    public static boolean propertyTableExists(ConnectionHandler conh) throws SQLException {
        Connection c = conh.getConnection();
        String name = conh.getPropertyTable();
        int dot = name.indexOf('.');
        String schema = upper(dot < 0 ? c.getSchema() : name.substring(0, dot));
        String table = upper(name.substring(dot + 1));
        // Metadata patterns treat '_' as a wildcard, so names are compared exactly below.
        try (ResultSet rs = c.getMetaData().getTables(null, schema, table, new String[]{"TABLE"})) {
            while (rs.next()) {
                if (table.equals(rs.getString("TABLE_NAME")) && (schema == null || schema.equals(rs.getString("TABLE_SCHEM")))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Creates the handler's property table. */
    public static void createPropertyTable(ConnectionHandler conh) throws SQLException {
        try (Statement st = conh.getConnection().createStatement()) {
            st.executeUpdate("CREATE TABLE " + conh.getPropertyTable() + " (PROP_NAME VARCHAR(512) NOT NULL PRIMARY KEY, "
                    + "PROP_VALUE VARCHAR(" + MAX_VALUE_LENGTH + "), PROP_VALUE_EXT BLOB)");
        }
    }

    /** Stores the value under the key, replacing any value stored under it. */
    public void setProperty(String name, String value) throws SQLException {
        write(conh, name, value);
    }

    /** Stores the value under the key, replacing any value stored under it. */
    public void updateProperty(String name, String value) throws SQLException {
        write(conh, name, value);
    }

    /** The (schema-qualified, as recorded) names of the structure tables this property table describes. */
    public Collection<String> getStructureTableNames() throws SQLException {
        List<String> names = new ArrayList<>();
        for (String key : readAll(conh).keySet()) {
            Matcher m = STRUCTURE_TABLE_KEY.matcher(key);
            if (m.matches()) {
                names.add(m.group(1));
            }
        }
        return names;
    }

    /** Records the chemical-terms expression of a column under table.&lt;table&gt;.chemTermColumn.&lt;column&gt;. */
    public void setChemTermForColumn(String schemaPlusTable, String column, String expression) throws SQLException {
        write(conh, chemTermKey(conh, schemaPlusTable, column), expression);
    }

    /** Removes the chemical-terms expression of a column. */
    public void deleteChemTermForColumn(String schemaPlusTable, String column) throws SQLException {
        delete(conh, chemTermKey(conh, schemaPlusTable, column));
    }

    /**
     * "table.&lt;SCHEMA.TABLE&gt;.": an unqualified name gets the connection's current schema, so a
     * table is recorded and looked up under one form of its name.
     */
    static String tablePrefix(ConnectionHandler conh, String schemaPlusTable) throws SQLException {
        String schema = schemaPlusTable.indexOf('.') < 0 ? conh.getConnection().getSchema() + "." : "";
        return "table." + schema + schemaPlusTable + ".";
    }

    static String chemTermKey(ConnectionHandler conh, String schemaPlusTable, String column) throws SQLException {
        return tablePrefix(conh, schemaPlusTable) + "chemTermColumn." + column;
    }

    static String upper(String s) {
        return s == null ? null : s.toUpperCase(Locale.ENGLISH);
    }

    /** Inserts or replaces one row; a key differing only in case is replaced. */
    static void write(ConnectionHandler conh, String name, String value) throws SQLException {
        Preconditions.checkNotNull(name, "name");
        Connection c = conh.getConnection();
        String table = conh.getPropertyTable();
        try (PreparedStatement ps = c.prepareStatement(
                "UPDATE " + table + " SET PROP_VALUE = ?, PROP_VALUE_EXT = ? WHERE UPPER(PROP_NAME) = ?")) {
            bindValue(ps, value);
            ps.setString(3, upper(name));
            if (ps.executeUpdate() > 0) {
                return;
            }
        }
        try (PreparedStatement ps = c.prepareStatement(
                "INSERT INTO " + table + " (PROP_VALUE, PROP_VALUE_EXT, PROP_NAME) VALUES (?, ?, ?)")) {
            bindValue(ps, value);
            ps.setString(3, name);
            ps.executeUpdate();
        }
    }

    private static void bindValue(PreparedStatement ps, String value) throws SQLException {
        if (value != null && value.length() > MAX_VALUE_LENGTH) {
            ps.setNull(1, Types.VARCHAR);
            ps.setBytes(2, value.getBytes());
        } else {
            ps.setString(1, value);
            ps.setNull(2, Types.BLOB);
        }
    }

    /** Removes the row of the key, ignoring case. */
    static void delete(ConnectionHandler conh, String name) throws SQLException {
        try (PreparedStatement ps = conh.getConnection().prepareStatement(
                "DELETE FROM " + conh.getPropertyTable() + " WHERE UPPER(PROP_NAME) = ?")) {
            ps.setString(1, upper(name));
            ps.executeUpdate();
        }
    }

    /** Removes every row whose key starts with the prefix, ignoring case. */
    static void deleteWithPrefix(ConnectionHandler conh, String prefix) throws SQLException {
        try (PreparedStatement ps = conh.getConnection().prepareStatement(
                "DELETE FROM " + conh.getPropertyTable() + " WHERE UPPER(PROP_NAME) LIKE ? ESCAPE '\\'")) {
            ps.setString(1, upper(prefix).replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%");
            ps.executeUpdate();
        }
    }

    /** Every row of the property table, ordered by key. */
    static Map<String, String> readAll(ConnectionHandler conh) throws SQLException {
        Map<String, String> data = new LinkedHashMap<>();
        try (Statement st = conh.getConnection().createStatement();
                ResultSet rs = st.executeQuery("SELECT PROP_NAME, PROP_VALUE, PROP_VALUE_EXT FROM "
                        + conh.getPropertyTable() + " ORDER BY PROP_NAME")) {
            while (rs.next()) {
                String value = rs.getString("PROP_VALUE");
                if (value == null) {
                    byte[] b = DatabaseTools.readBytes(rs, "PROP_VALUE_EXT");
                    value = b == null ? null : new String(b);
                }
                data.put(rs.getString("PROP_NAME"), value);
            }
        }
        return data;
    }

    /**
     * The properties recorded for one structure table, keyed (ignoring case) by what follows
     * "table.&lt;table&gt;.", e.g. "tableType" or "chemTermColumn.LOGP"; empty if there are none.
     */
    static Map<String, String> readTableProperties(ConnectionHandler conh, String schemaPlusTable) throws SQLException {
        String prefix = upper(tablePrefix(conh, schemaPlusTable));
        Map<String, String> props = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Map.Entry<String, String> e : readAll(conh).entrySet()) {
            if (upper(e.getKey()).startsWith(prefix)) {
                props.put(e.getKey().substring(prefix.length()), e.getValue());
            }
        }
        return props;
    }
}
