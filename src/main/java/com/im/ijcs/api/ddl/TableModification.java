package com.im.ijcs.api.ddl;

import com.im.commons.progress.DFFeedback;

/** The DDL that depends on the kind of a table set (standard, structure table, cartridge index). */
public interface TableModification {

    void updateColumnName(int tableIndex, String oldColumnName, String newColumnName, String definition,
            DFFeedback feedback);

    /** Printable statistics of the table set, or null if it has none. */
    String generateTableStatistics();

    void dropTableSet(DFFeedback feedback);

    void alterTableName(String newName, DFFeedback feedback);
}
