// Stand-in for the outside library type com.im.commons.db.ddl.DBForeignKeyInfo: the description
// of a foreign key.
package com.im.commons.db.ddl;

/**
 * A foreign key, as a bean: the fk* values describe the dependent (referencing) table and the key
 * constraint, the pk* values the parent (referenced) table and its key.
 */
public class DBForeignKeyInfo {

    private String fkName;
    private String fkSchemaName;
    private String fkTableName;
    private String[] fkColumnNames;
    private String pkName;
    private String pkSchemaName;
    private String pkTableName;
    private String[] pkColumnNames;
    private String deleteAction;
    private String updateAction;

    public DBForeignKeyInfo() {
    }

    /** The foreign key constraint's name. */
    public String getFkName() {
        return fkName;
    }

    public void setFkName(String fkName) {
        this.fkName = fkName;
    }

    public String getFkSchemaName() {
        return fkSchemaName;
    }

    public void setFkSchemaName(String fkSchemaName) {
        this.fkSchemaName = fkSchemaName;
    }

    /** The dependent (referencing) table. */
    public String getFkTableName() {
        return fkTableName;
    }

    public void setFkTableName(String fkTableName) {
        this.fkTableName = fkTableName;
    }

    public void setFkColumnNames(String[] fkColumnNames) {
        this.fkColumnNames = fkColumnNames;
    }

    public void setPkName(String pkName) {
        this.pkName = pkName;
    }

    public String getPkSchemaName() {
        return pkSchemaName;
    }

    public void setPkSchemaName(String pkSchemaName) {
        this.pkSchemaName = pkSchemaName;
    }

    /** The parent (referenced) table. */
    public String getPkTableName() {
        return pkTableName;
    }

    public void setPkTableName(String pkTableName) {
        this.pkTableName = pkTableName;
    }

    public void setPkColumnNames(String[] pkColumnNames) {
        this.pkColumnNames = pkColumnNames;
    }

    /** The ON DELETE rule. */
    public String getDeleteAction() {
        return deleteAction;
    }

    public void setDeleteAction(String deleteAction) {
        this.deleteAction = deleteAction;
    }

    public void setUpdateAction(String updateAction) {
        this.updateAction = updateAction;
    }

    @Override
    public String toString() {
        return fkName + ": " + fkSchemaName + "." + fkTableName + " " + java.util.Arrays.toString(fkColumnNames)
                + " -> " + pkSchemaName + "." + pkTableName + " " + java.util.Arrays.toString(pkColumnNames);
    }
}
