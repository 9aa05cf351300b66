// Stand-in for the outside library type CTColumnRegenerator: regenerates
// chemical-terms columns of a structure table. It computes no chemistry: it reads the columns'
// recorded definitions and goes over the rows reporting progress, but computes no values.
package chemaxon.jchem.db;

import chemaxon.jchem.file.ProgressWriter;
import chemaxon.util.ConnectionHandler;

import com.google.common.base.Preconditions;

import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Regenerates the listed chemical-terms columns for the rows of one structure table. */
public class CTColumnRegenerator {

    private static final Logger LOG = Logger.getLogger(CTColumnRegenerator.class.getName());

    private final ConnectionHandler conh;
    private final String schemaPlusTable;
    private final String[] columnNames;
    private final ProgressWriter pw;
    private final int afterId;

    /**
     * @param afterId only rows whose CD_ID is greater are gone over; 0 means every row
     */
    public CTColumnRegenerator(ConnectionHandler conh, String schemaPlusTable, String[] columnNames, ProgressWriter pw, int afterId) {
        this.conh = Preconditions.checkNotNull(conh, "conh");
        this.schemaPlusTable = Preconditions.checkNotNull(schemaPlusTable, "schemaPlusTable");
        this.columnNames = columnNames.clone();
        this.pw = Preconditions.checkNotNull(pw, "pw");
        this.afterId = afterId;
    }

    /**
     * Reads the columns' definitions from the property table (a column without one fails), then
     * goes over the rows until done or pw is canceled; no values are computed.
     */
    public void run() throws SQLException, RecalculationException {
        Map<String, String> defs = readDefinitions(conh, schemaPlusTable, columnNames);
        UpdateHandler.goOverRows(conh.getConnection(),
                "SELECT CD_ID FROM " + schemaPlusTable + " WHERE CD_ID > ?", afterId, pw);
        LOG.log(Level.FINE, "Went over {0} rows of {1} for {2}, no values computed",
                new Object[]{pw.getProgress(), schemaPlusTable, defs});
    }

    /** The recorded chemical-terms expression of each column, in the given order. */
    static Map<String, String> readDefinitions(ConnectionHandler conh, String schemaPlusTable, String[] columns)
            throws SQLException, RecalculationException {
        Map<String, String> props = DatabaseProperties.readTableProperties(conh, schemaPlusTable);
        Map<String, String> defs = new LinkedHashMap<>();
        for (String col : columns) {
            String expr = props.get("chemTermColumn." + col);
            if (expr == null) {
                throw new RecalculationException("No chemical terms definition for column " + col + " of " + schemaPlusTable);
            }
            defs.put(col, expr);
        }
        return defs;
    }
}
