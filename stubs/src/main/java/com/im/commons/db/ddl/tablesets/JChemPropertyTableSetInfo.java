// Stand-in for the outside library type com.im.commons.db.ddl.tablesets.JChemPropertyTableSetInfo:
// the property table of structure tables.
package com.im.commons.db.ddl.tablesets;

import com.im.commons.db.ddl.DBTableInfo;

/**
 * A structure-table property table, followed by its cache-registration ("_CR") table when there
 * is one.
 */
public class JChemPropertyTableSetInfo extends TableSetInfo {

    JChemPropertyTableSetInfo(DBTableInfo[] tables) {
        super(tables);
    }
}
