// Stand-in for the outside library type com.im.commons.db.ddl.tablesets.TableSetInfo: a group of
// tables that together hold one kind of data.
package com.im.commons.db.ddl.tablesets;

import com.im.commons.db.ddl.AbstractInfo;
import com.im.commons.db.ddl.DBItemsCache;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.util.SchemaQualifiedName;

import java.util.Arrays;

/**
 * A set of tables; the first is the primary (main) table. Immutable; equality is identity.
 */
public abstract class TableSetInfo extends AbstractInfo {

    private final DBTableInfo[] tableInfos;

    TableSetInfo(DBTableInfo[] tableInfos) {
        this.tableInfos = tableInfos.clone();
    }

    /** The tables, primary table first; the order is fixed by each kind of set. */
    public DBTableInfo[] getTableInfos() {
        return tableInfos.clone();
    }

    /** The names of the tables, in the order of {@link #getTableInfos()}. */
    public SchemaQualifiedName[] getTableNames() {
        SchemaQualifiedName[] names = new SchemaQualifiedName[tableInfos.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = new SchemaQualifiedName(tableInfos[i]);
        }
        return names;
    }

    /** "schema.table" of the primary table. */
    public String schemaPlusTable() {
        return tableInfos[0].schemaPlusTable();
    }

    /** Caches this set (replacing the set cached for its primary table). */
    @Override
    public void addToModel(String parentID, DBItemsCache cache) {
        cache.addTableSetInfo(this);
    }

    /** Removes this set's primary table's set from the cache. */
    @Override
    public void removeFromModel(String parentID, DBItemsCache cache) {
        cache.removeTableSetInfo(this);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + Arrays.toString(getTableNames());
    }
}
