/*
 * Updates a schema field, reporting SCHEMA_ITEM metadata with physical type IJCSCHEMA. Before the
 * new FieldInfo is used, fixNewDTO can rename its columns to the names that earlier column
 * operations in the same invocation produced, matched by position through columnOperationIds.
 */
package com.im.ijcs.impl.ddl.operations.field;

import com.im.commons.db.ddl.DBColInfo;
import com.im.ijcs.api.ddl.dto.FieldInfo;
import com.im.ijcs.api.ddl.dto.InvocationDescription;
import com.im.ijcs.api.ddl.dto.ItemPersistentInfo;
import com.im.ijcs.api.ddl.dto.ModelChangeDescription;
import com.im.ijcs.impl.ddl.operations.AbstractUpdateDFItemOperation;

import java.util.ArrayList;
import java.util.List;

import org.openide.util.NbBundle;

public class UpdateFieldOperation extends AbstractUpdateDFItemOperation {


    /**
     * Entry i names the earlier operation whose result gives the name of column i; a null entry
     * keeps that column as it is, and a null array means no renaming.
     */
    private String[] columnOperationIds;


    public String[] getColumnOperationIds() {
        return columnOperationIds;
    }

    public void setColumnOperationIds(String[] columnOperationIds) {
        this.columnOperationIds = columnOperationIds;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Update field operation [Field=")
                .append(getOldItem())
                .append("]");
        return builder.toString();
    }

    @Override
    protected ItemPersistentInfo fixNewDTO(InvocationDescription invDesc) {
        if (columnOperationIds == null) {
            return super.fixNewDTO(invDesc);
        }
        ItemPersistentInfo newItem = getNewItem();
        if (newItem instanceof FieldInfo) {
            FieldInfo newDTO = (FieldInfo) newItem;
            List<FieldInfo.ColumnInfo> updatedColDTOs = new ArrayList<>();
            List<FieldInfo.ColumnInfo> currentColDTOs = newDTO.getDbcolumns();
            // The result holds exactly one column per array entry, so the array must not be longer
            // than the column list. Example: ids {null, "op2"} keep column 0 and rename column 1
            // to the name from op2's DBColInfo.
            for (int i = 0; i < columnOperationIds.length; i++) {

                if (columnOperationIds[i] != null) {
                    DBColInfo colInfo = findDBColInfoFromPreviousChanges(
                            invDesc.getResults().get(columnOperationIds[i]));
                    if (colInfo == null) {
                        // A named operation without a matching column result stops the update with
                        // an exception.
                        throw new IllegalStateException(NbBundle.getMessage(UpdateFieldOperation.class, "EXC_colInfoNotFound"));
                    }
                    updatedColDTOs.add(currentColDTOs.get(i).updateColumnName(colInfo.getColumnName()));
                } else {
                    updatedColDTOs.add(currentColDTOs.get(i));
                }
            }
            return new FieldInfo(newDTO, updatedColDTOs);
        }
        // Items that are not FieldInfo pass through unchanged.
        return newItem;
    }

    @Override
    protected ModelChangeDescription.MetaDataType getMetaDataType() {
        return ModelChangeDescription.MetaDataType.SCHEMA_ITEM;
    }

    @Override
    protected ModelChangeDescription.PhysicalType getPhysicalType() {
        return ModelChangeDescription.PhysicalType.IJCSCHEMA;
    }
}
