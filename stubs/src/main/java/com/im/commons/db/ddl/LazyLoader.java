// Stand-in for the outside library type com.im.commons.db.ddl.LazyLoader: reads a table's full
// description when a lazily built table info first needs it.
package com.im.commons.db.ddl;

import com.im.commons.progress.DFFeedback;

/**
 * Loads the current, complete description of a table.
 */
public interface LazyLoader {

    /** The full, current description of the table, or null when it does not exist. */
    DBTableInfo loadDBTableInfo(String schema, String table, DFFeedback feedback);
}
