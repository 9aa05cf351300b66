// Stand-in for the outside library type MDTableHandler: the molecular descriptors
// recorded for a structure table in the property table, under
// "table.<SCHEMA.TABLE>.descriptor.<ID>". It computes no descriptors.
package chemaxon.jchem.db;

import chemaxon.descriptors.MolecularDescriptor;
import chemaxon.util.ConnectionHandler;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Lists and creates the descriptors recorded for one structure table. */
public class MDTableHandler {

    private static final String DESCRIPTOR_PREFIX = "descriptor.";

    private final ConnectionHandler conh;
    private final String schemaPlusTable;

    public MDTableHandler(ConnectionHandler conh, String schemaPlusTable) {
        this.conh = conh;
        this.schemaPlusTable = schemaPlusTable;
    }

    /** The ids of the recorded descriptors, in key order; empty when none is recorded. */
    public String[] getMolecularDescriptors() throws SQLException {
        List<String> ids = new ArrayList<>();
        for (String key : DatabaseProperties.readTableProperties(conh, schemaPlusTable).keySet()) {
            if (key.regionMatches(true, 0, DESCRIPTOR_PREFIX, 0, DESCRIPTOR_PREFIX.length())) {
                ids.add(key.substring(DESCRIPTOR_PREFIX.length()));
            }
        }
        return ids.toArray(new String[0]);
    }

    /** The descriptor recorded under the id; SQLException when there is none. */
    public MolecularDescriptor createMD(String descriptorId) throws SQLException {
        Map<String, String> props = DatabaseProperties.readTableProperties(conh, schemaPlusTable);
        if (!props.containsKey(DESCRIPTOR_PREFIX + descriptorId)) {
            throw new SQLException("No molecular descriptor " + descriptorId + " for " + schemaPlusTable);
        }
        return new MolecularDescriptor(descriptorId);
    }
}
