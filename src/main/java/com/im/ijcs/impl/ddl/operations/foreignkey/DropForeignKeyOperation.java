/*
 * Drops the foreign key given by setForeignKeyInfo through the table manager and reports it as a
 * DELETE change. The change is built only after the drop call returns, so a failing drop reports
 * nothing.
 */
package com.im.ijcs.impl.ddl.operations.foreignkey;

import com.im.commons.db.ddl.DBForeignKeyInfo;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.DFFeedback;
import com.im.ijcs.api.ddl.JChemTableManager;
import com.im.ijcs.api.ddl.dto.InvocationDescription;
import com.im.ijcs.api.ddl.dto.ModelChangeDescription;
import com.im.ijcs.impl.ddl.operations.AbstractTableMangerOperation;

import java.util.ArrayList;
import java.util.List;

/**Operation type that drops a foreign key.*/
public class DropForeignKeyOperation extends AbstractTableMangerOperation{
    private DBForeignKeyInfo foreignKeyInfo;
    public DropForeignKeyOperation(JChemTableManager tm) {
        super(tm);
    }

    public DBForeignKeyInfo getForeignKeyInfo() {
        return foreignKeyInfo;
    }

    public void setForeignKeyInfo(DBForeignKeyInfo foreignKeyInfo) {
        this.foreignKeyInfo = foreignKeyInfo;
    }
    
    /**
     * foreignKeyInfo must be set before this runs. After the drop it is read for the Pk schema and
     * table that name the change, and it is passed as the old value with no new value.
     */
    @Override
    protected List<ModelChangeDescription> executeImpl(InvocationDescription invDesc,DFFeedback feedback) {
        List<ModelChangeDescription> changes = new ArrayList<>();
        getTableManager().dropForeignKeyConstraint(foreignKeyInfo,feedback);
        ModelChangeDescription change = new ModelChangeDescription(getOperationId(),
                ModelChangeDescription.ChangeType.DELETE,
                ModelChangeDescription.MetaDataType.NONE, ModelChangeDescription.PhysicalType.FOREIGNKEY,
                SchemaQualifiedName.schemaPlusTable(foreignKeyInfo.getPkSchemaName(), foreignKeyInfo.getPkTableName()),
                foreignKeyInfo,null);
        changes.add(change);
        return changes;    
    }
}
