package com.im.ijcs.api.ddl;

import com.im.commons.db.DatabasePlatform;
import com.im.commons.db.ddl.tablesets.TableSetInfo;

/**
 * Service (found through the default Lookup) asked for the modification of a table set that none
 * of the built-in kinds matches.
 */
public interface TableModificationProvider {

    /** The modification for desc, or null if this provider does not handle it. */
    TableModification getTableModification(TableSetInfo desc, DatabasePlatform platform);
}
