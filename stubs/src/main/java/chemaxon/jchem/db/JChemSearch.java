// Stand-in for the outside library type JChemSearch: only the lookup of a
// structure table's dissimilarity metrics, which checks the table's recorded fingerprint settings
// (no chemistry is computed).
package chemaxon.jchem.db;

import chemaxon.util.ConnectionHandler;

import java.sql.SQLException;
import java.util.Map;

/** Search support for structure tables. */
public class JChemSearch {

    private JChemSearch() {
    }

    /**
     * The dissimilarity metrics of a structure table of the handler's property table; SQLException
     * when the table has no fingerprint recorded there.
     */
    public static DissimilarityMetrics getDissimilarityMetrics(ConnectionHandler conh, String schemaPlusTable) throws SQLException {
        Map<String, String> props = DatabaseProperties.readTableProperties(conh, schemaPlusTable);
        String bits = props.get("fingerprint.numberOfBits");
        if (bits == null) {
            throw new SQLException("Not a structure table of " + conh.getPropertyTable() + ": " + schemaPlusTable);
        }
        return new DissimilarityMetrics(Integer.parseInt(bits));
    }

    /** Metrics for dissimilarity search over a table's fingerprints. */
    public static final class DissimilarityMetrics {

        private final int fingerprintBits;

        private DissimilarityMetrics(int fingerprintBits) {
            this.fingerprintBits = fingerprintBits;
        }

        @Override
        public String toString() {
            return "DissimilarityMetrics[fingerprint bits=" + fingerprintBits + "]";
        }
    }
}
