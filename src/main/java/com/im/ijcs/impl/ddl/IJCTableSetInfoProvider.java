/*
 * Maps each plain table whose upper-cased name starts with IJC_ to the IJC_SCHEMA table of the
 * same schema, found through the lookup context. Views and other names get null, and no table-set
 * info is ever built.
 */
package com.im.ijcs.impl.ddl;

import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.ijcs.api.ddl.TableSetInfoProvider;

import java.util.Map;

/**
 * An implementation of a {@link TableSetInfoProvider} to provide information on the IJC system tables.
 */
public final class IJCTableSetInfoProvider implements TableSetInfoProvider {
    
    private static final String IJC_PREFIX = "IJC_";

    @Override
    public DBTableInfo findPrimaryTable(DBTableInfo table, TableSetInfoProvider.Context ctx) {
        if (!table.getType().equals(DBTableInfo.Type.TABLE)) {
            return null;
        }
        
        String tableUpper = table.getName().toUpperCase();        
        if (tableUpper.startsWith(IJC_PREFIX)) {
            // IJC_SCHEMA itself starts with the prefix, so it resolves to itself. Unlike in the
            // cartridge provider, this key is not upper-cased, so its form is whatever
            // schemaPlusTable produces.
            String ijcSchema = SchemaQualifiedName.schemaPlusTable(table.getSchema(), "IJC_SCHEMA");
            return ctx.get(ijcSchema);
        }
        return null;
    }

    @Override
    public TableSetInfo createTableSetInfo(DBTableInfo primaryTable, Map<String, DBTableInfo> tables) {
        return null;
    }

}
