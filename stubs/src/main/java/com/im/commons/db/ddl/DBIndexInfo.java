// Stand-in for the outside library type com.im.commons.db.ddl.DBIndexInfo: the description of an
// index.
package com.im.commons.db.ddl;

import com.im.commons.db.util.SchemaQualifiedName;

import java.util.Arrays;

/**
 * An index: its schema and name, its table, and its columns in index order.
 */
public final class DBIndexInfo {

    private final String schemaName;
    private final String indexName;
    private final String tableSchema;
    private final String tableName;
    private final DBColInfo[] columns;

    public DBIndexInfo(String schemaName, String indexName, String tableSchema, String tableName, DBColInfo[] columns) {
        this.schemaName = schemaName;
        this.indexName = indexName;
        this.tableSchema = tableSchema;
        this.tableName = tableName;
        this.columns = columns.clone();
    }

    /** The index's schema. */
    public String getSchemaName() {
        return schemaName;
    }

    public String getIndexName() {
        return indexName;
    }

    /** "schema.index". */
    public String getSchemaPlusIndex() {
        return SchemaQualifiedName.schemaPlusTable(schemaName, indexName);
    }

    public String getTableSchema() {
        return tableSchema;
    }

    public String getTableName() {
        return tableName;
    }

    /** The indexed columns, in index order. */
    public DBColInfo[] getColumns() {
        return columns.clone();
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder(getSchemaPlusIndex()).append(" ON ")
                .append(SchemaQualifiedName.schemaPlusTable(tableSchema, tableName)).append(" (");
        for (int i = 0; i < columns.length; i++) {
            b.append(i > 0 ? ", " : "").append(columns[i].getColumnName());
        }
        return b.append(')').toString();
    }
}
