/*
 * Records a new relationship between two entities as a CREATE change of SCHEMA_ITEM metadata and
 * RELATIONSHIP physical type. Before building the RelationshipInfo, it checks names against
 * results that earlier operations in the same invocation left in invDesc.getResults(). The join
 * table's SQL schema, table and column names come from the TableSetInfo that the join-table
 * creation operation produced. Foreign-key names come from the DBForeignKeyInfo items that the
 * listed foreign-key operations produced. The setters configure everything before executeImpl
 * runs, and the operations those ids name must already have their results recorded.
 */
package com.im.ijcs.impl.ddl.operations.relationship;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.db.ddl.DBForeignKeyInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.commons.progress.DFFeedback;
import com.im.ijcs.api.ddl.JChemTableManager;
import com.im.ijcs.api.ddl.dto.InvocationDescription;
import com.im.ijcs.api.ddl.dto.ModelChangeDescription;
import com.im.ijcs.api.ddl.dto.RelationshipInfo;
import com.im.ijcs.api.ddl.dto.RelationshipInfo.JoinTableDTO;
import com.im.ijcs.api.ddl.dto.RelationshipInfo.RelationshipType;
import com.im.ijcs.impl.ddl.operations.AbstractAddDFItemOperation;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.NbBundle;

/**
 * Create relationship
 */
public final class AddRelationshipOperation extends AbstractAddDFItemOperation {

    private static final Logger LOG = Logger.getLogger(AddRelationshipOperation.class.getName());

    private RelationshipType relationshipType;
    /**
     * These are the ids of earlier operations whose created or updated items may be the foreign
     * keys for this relationship. A null value is treated as an empty list.
     */
    private ImmutableList<String> foreignKeyCreationOperationIds;
    /**
     * With foreignKeyName, this names the foreign key of a direct relationship that has no join
     * table. executeImpl may overwrite both fields with the casing the database reports.
     */
    private String foreignKeySchemaName;
    private String foreignKeyName;
    private String srcEntityId;
    private String srcFieldId;
    private String destEntityId;
    private String destFieldId;
    /**
     * This is the requested join-table layout. It is null for a direct relationship, which then
     * uses foreignKeySchemaName and foreignKeyName instead.
     */
    private JoinTableDTO joinTable;
    /**
     * This is the id of the operation that created the join table. Its result list is searched for
     * a TableSetInfo.
     */
    private String joinTableCreationOperationId;

    public AddRelationshipOperation(JChemTableManager tm) {
        super(tm);
    }

    public RelationshipType getRelationshipType() {
        return relationshipType;
    }

    public void setRelationshipType(RelationshipType relationshipType) {
        this.relationshipType = relationshipType;
    }

    public void setForeignKeySchemaName(String foreignKeySchemaName) {
        this.foreignKeySchemaName = foreignKeySchemaName;
    }

    public String getForeignKeySchemaName() {
        return foreignKeySchemaName;
    }

    public void setForeignKeyName(String foreignKeyName) {
        this.foreignKeyName = foreignKeyName;
    }

    public String getForeignKeyName() {
        return foreignKeyName;
    }

    public String getJoinTableCreationOperationId() {
        return joinTableCreationOperationId;
    }

    public void setJoinTableCreationOperationId(String joinTableCreationOperationId) {
        this.joinTableCreationOperationId = joinTableCreationOperationId;
    }

    public void setJoinTableDTO(JoinTableDTO joinTable) {
        this.joinTable = joinTable;
    }

    public JoinTableDTO getJoinTableDTO() {
        return joinTable;
    }

    // Typed as the setter takes it: the binder converts a value to the getter's type, and could not
    // make an ImmutableList of a caller's plain list.
    public List<String> getForeignKeyCreationOperationIds() {
        return foreignKeyCreationOperationIds;
    }

    public void setForeignKeyCreationOperationIds(List<? extends String> foreignKeyCreationOperationIds) {
        // The list is copied, so later changes to the caller's list do not reach this operation.
        // ImmutableList.copyOf throws NullPointerException for a null list or a null element.
        this.foreignKeyCreationOperationIds = ImmutableList.copyOf(foreignKeyCreationOperationIds);
    }

    public String getSrcEntityId() {
        return srcEntityId;
    }

    public void setSrcEntityId(String srcEntityId) {
        this.srcEntityId = srcEntityId;
    }

    public String getSrcFieldId() {
        return srcFieldId;
    }

    public void setSrcFieldId(String srcFieldId) {
        this.srcFieldId = srcFieldId;
    }

    public String getDestEntityId() {
        return destEntityId;
    }

    public void setDestEntityId(String destEntityId) {
        this.destEntityId = destEntityId;
    }

    public String getDestFieldId() {
        return destFieldId;
    }

    public void setDestFieldId(String destFieldId) {
        this.destFieldId = destFieldId;
    }

    @Override
    protected List<ModelChangeDescription> executeImpl(InvocationDescription invDesc, DFFeedback feedback) {
        List<ModelChangeDescription> changes = new ArrayList<>();
        // A relationship name is required, and it is checked before any lookup in earlier results.
        if (getItemName() == null) {
            throw new IllegalArgumentException(NbBundle.getMessage(AddRelationshipOperation.class,
                    "EXC_mustSpecifyRelationshipName"));
        }
        LOG.log(Level.INFO, "Creating RelationshipInfo {0} id={1}", new Object[]{getItemName(), getItemId()});
        // The lookup happens only when a join-table creation operation was named. Otherwise the
        // join table is used exactly as configured.
        TableSetInfo tableSetInfo = joinTableCreationOperationId != null
                ? findTableSetInfoFromPreviousChanges(invDesc.getResults().get(joinTableCreationOperationId))
                : null;
        JoinTableDTO jtdto;
        if (tableSetInfo != null) {
            /* SQL name for table could differ from value specified in JoinTable,
             * pick the right name up from TableSetInfo.
             */
            DBTableInfo ti = tableSetInfo.getTableInfos()[0];
            // Sanity check.
            assert equalsIgnoreCase(ti.getSchema(), joinTable.getSchemaName())
                    && equalsIgnoreCase(ti.getName(), joinTable.getName());
            // Each requested column is swapped for the name the database reports: if
            // ti.getColumn("src_id") returns a column named SRC_ID, then SRC_ID is used. Names
            // that ti does not return are kept as given. This branch assumes joinTable was set
            // whenever a join-table operation id was given.
            ImmutableList.Builder<String> srcColumns = ImmutableList.builder();
            for (String name : joinTable.getSrcColumns()) {
                DBColInfo dbci = ti.getColumn(name);
                srcColumns.add(dbci != null ? dbci.getColumnName() : name);
            }
            ImmutableList.Builder<String> dstColumns = ImmutableList.builder();
            for (String name : joinTable.getDstColumns()) {
                DBColInfo dbci = ti.getColumn(name);
                dstColumns.add(dbci != null ? dbci.getColumnName() : name);
            }
            // Foreign-key names are copied unchanged here; the block below reconciles them.
            jtdto = new JoinTableDTO(srcColumns.build(), dstColumns.build(),
                    ti.getSchema(), ti.getName(),
                    joinTable.getSrcFkSchemaName(), joinTable.getSrcFkName(),
                    joinTable.getDstFkSchemaName(), joinTable.getDstFkName());
        } else {
            jtdto = joinTable;
        }

        if (jtdto != null) {
            /* 
             * Foreign key names could differ from value specified in JoinTableDTO,
             * pick the right names up from DBForeignKeyInfo.
             */
            DBForeignKeyInfo srcFk = null;
            DBForeignKeyInfo dstFk = null;
            // Every key from every listed operation is scanned. A later match overwrites an
            // earlier one, and one key can match both the source and the destination end.
            List<? extends DBForeignKeyInfo> fkInfos = findForeignKeyInfoFromPreviousChanges(invDesc, foreignKeyCreationOperationIds);
            for (DBForeignKeyInfo dbfki : fkInfos) {
                if (equalsIgnoreCase(dbfki.getFkSchemaName(), jtdto.getSrcFkSchemaName())
                        && equalsIgnoreCase(dbfki.getFkName(), jtdto.getSrcFkName())) {
                    srcFk = dbfki;
                }
                if (equalsIgnoreCase(dbfki.getFkSchemaName(), jtdto.getDstFkSchemaName())
                        && equalsIgnoreCase(dbfki.getFkName(), jtdto.getDstFkName())) {
                    dstFk = dbfki;
                }
            }
            // An end with no match falls back to joinTable's names. At this point those equal
            // jtdto's, because a rebuilt jtdto copied them from joinTable.
            jtdto = new JoinTableDTO(jtdto.getSrcColumns(), jtdto.getDstColumns(),
                    jtdto.getSchemaName(), jtdto.getName(),
                    srcFk != null ? srcFk.getFkSchemaName() : joinTable.getSrcFkSchemaName(),
                    srcFk != null ? srcFk.getFkName() : joinTable.getSrcFkName(),
                    dstFk != null ? dstFk.getFkSchemaName() : joinTable.getDstFkSchemaName(),
                    dstFk != null ? dstFk.getFkName() : joinTable.getDstFkName());
        } else {
            // For a direct relationship only the first foreign key collected is considered, in the
            // order of the ids and then of their changes.
            List<? extends DBForeignKeyInfo> fkInfos =
                    findForeignKeyInfoFromPreviousChanges(invDesc, foreignKeyCreationOperationIds);
            DBForeignKeyInfo dbfki = Iterables.getFirst(fkInfos, null);
            // The names are replaced only when they already match ignoring case, so this just
            // adopts the stored casing: a configured fk_a stored as FK_A becomes FK_A. A mismatch
            // keeps the configured names. The fields themselves change, so the new values stay on
            // the operation.
            if (dbfki != null
                    && equalsIgnoreCase(dbfki.getFkSchemaName(), foreignKeySchemaName)
                    && equalsIgnoreCase(dbfki.getFkName(), foreignKeyName)) {
                foreignKeySchemaName = dbfki.getFkSchemaName();
                foreignKeyName = dbfki.getFkName();
            }
        }

        // jtdto stays null for a direct relationship. The foreign-key fields then carry the link
        // between srcEntityId and destEntityId.
        RelationshipInfo ri = new RelationshipInfo(getImplType(), getItemName(), getItemId(),
                relationshipType,
                srcEntityId, srcFieldId, destEntityId, destFieldId,
                foreignKeySchemaName, foreignKeyName, jtdto,
                getItemDescription(), new ArrayList());
        changes.add(new ModelChangeDescription(getOperationId(),
                ModelChangeDescription.ChangeType.CREATE, ModelChangeDescription.MetaDataType.SCHEMA_ITEM,
                ModelChangeDescription.PhysicalType.RELATIONSHIP, getParentId(), null, ri));
        return changes;
    }

    private static List<DBForeignKeyInfo> findForeignKeyInfoFromPreviousChanges(
            InvocationDescription invDesc, List<? extends String> fkOpIds) {

        ImmutableList.Builder<DBForeignKeyInfo> fkInfos = ImmutableList.builder();
        fkOpIds = fkOpIds == null ? ImmutableList.<String>of() : fkOpIds;

        for (String fkOpId : fkOpIds) {
            // The returned results are iterated directly, so every listed id must already have its
            // results recorded.
            List<ModelChangeDescription> changes = invDesc.getResults().get(fkOpId);
            for (ModelChangeDescription change : changes) {
                // Only CREATE and UPDATE changes whose new item is a DBForeignKeyInfo are kept.
                // Deletions and other item types are skipped.
                if ((ModelChangeDescription.ChangeType.CREATE != change.getChangeType()
                        && ModelChangeDescription.ChangeType.UPDATE != change.getChangeType())
                        || !(change.getNewItem() instanceof DBForeignKeyInfo)) {
                    continue;
                }
                fkInfos.add((DBForeignKeyInfo) change.getNewItem());
            }
        }
        return fkInfos.build();
    }

    private static boolean equalsIgnoreCase(String s1, String s2) {
        // Two nulls count as equal; null against a non-null value does not. For example, "FK_A"
        // equals "fk_a".
        return s1 == null ? s2 == null : s1.equalsIgnoreCase(s2);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Add relationship operation [name=").
                append(getItemName()).append("]");
        return builder.toString();
    }
}
