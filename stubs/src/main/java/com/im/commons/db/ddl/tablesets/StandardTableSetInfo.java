// Stand-in for the outside library type com.im.commons.db.ddl.tablesets.StandardTableSetInfo: a
// set of one plain table, view or inline view.
package com.im.commons.db.ddl.tablesets;

import com.im.commons.db.ddl.DBTableInfo;

/**
 * A single plain table, view or inline view.
 */
public class StandardTableSetInfo extends TableSetInfo {

    StandardTableSetInfo(DBTableInfo table) {
        super(new DBTableInfo[]{table});
    }
}
