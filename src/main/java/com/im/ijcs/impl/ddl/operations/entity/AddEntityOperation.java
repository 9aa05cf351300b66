package com.im.ijcs.impl.ddl.operations.entity;

import com.im.commons.db.ddl.DBSequenceInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.commons.progress.DFFeedback;
import com.im.ijcs.api.ddl.JChemTableManager;
import com.im.ijcs.api.ddl.dto.AbstractEntityInfo;
import com.im.ijcs.api.ddl.dto.EntityInfo;
import com.im.ijcs.api.ddl.dto.InvocationDescription;
import com.im.ijcs.api.ddl.dto.ModelChangeDescription;
import com.im.ijcs.api.ddl.dto.PropInfo;
import com.im.ijcs.impl.ddl.operations.AbstractAddDFItemOperation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.NbBundle;

/**
 * Operation for creating a new Entity in the JCS database.
 * Existent tables as well as tables resulting from ordered AddTableOperation can be used.
 * (Multi-table entities are supported.) Primary Key column must be explicitly specified.
 */
public class AddEntityOperation extends AbstractAddDFItemOperation {

    private static final Logger LOGGER = Logger.getLogger(AddEntityOperation.class.getName());

    /**
     * Id of the preceding operation that created a table used by this new entity.
     * <p>If not empty {@link #tableSetInfo} must be {@code null}.
     */
    private String tableCreationOperationId;

    /**
     * Id of the {@link AddSequenceOperation} operation that created a sequence used for value
     * generation for this entity's primary key.
     * <p>Can be {@code null} meaning that the primary key value will be generated elsewhere (e.g., auto increment)
     * or explicitly provided by entity consumer.
     */
    private String sequenceCreationOperationId;

    /**
     * Value generator for the primary key field of this entity. Can be {@code null}
     * meaning that the primary key value will be generated elsewhere (e.g., auto increment)
     * or explicitly provided by entity consumer.
     * <p>It is replaced by a generator built from the created sequence if
     * {@link #sequenceCreationOperationId} is <i>NOT</i> {@code null} and the corresponding
     * {@link AddSequenceOperation operation} already ran (its results are in the invocation description).
     */
    private EntityInfo.ValueGeneratorDTO valueGenerator;

    /**
     * TableSet info describing the the tables that are used by this entity.
     * <p>If not {@code null} {@link #tableCreationOperationId} must be empty.
     */
    private TableSetInfo tableSetInfo;

    /**
     * Name (technical name) of the column in the main table of the entity (e.g. DENSE_FORM table), that
     * contains the primary key of the entity. It must be the primary key of that table.
     */
    private String primaryKeyColumnName;

    /**
     * Id of the {@link FieldInfo} that represents the primary key in the schema.
     */
    private String idFieldId;

    /**
     * Map of additional property IDs and values that will be attached to the newly create entity.
     * Will be saved in the {@link EntityInfo}.
     */
    private Map<String, String> props;

    public AddEntityOperation(JChemTableManager tm) {
        super(tm);
    }

    /**
     * @return the id of the operation that created the table used by this entity.
     */
    public String getTableCreationOperationId() {
        return tableCreationOperationId;
    }

    /**
     * @param id
     *            the id of the operation that created the table used by this entity.
     */
    public void setTableCreationOperationId(String id) {
        this.tableCreationOperationId = id;
    }

    /**
     * @return the id of the operation that created the sequence used by this entity to
     * generate values for its primary key.
     */
    public String getSequenceCreationOperationId() {
        return this.sequenceCreationOperationId;
    }

    /**
     * @param id
     *            the id of the operation that created the sequence used by this entity to
     *            generate values for its primary key.
     */
    public void setSequenceCreationOperationId(String id) {
        this.sequenceCreationOperationId = id;
    }

    /**
     * @return value generator for the primary key field of this entity.
     */
    public EntityInfo.ValueGeneratorDTO getValueGenerator() {
        return valueGenerator;
    }

    /**
     * @param valueGenerator
     *            the value generator for the primary key field of this
     *            entity.
     */
    public void setValueGenerator(EntityInfo.ValueGeneratorDTO valueGenerator) {
        this.valueGenerator = valueGenerator;
    }

    /**
     * @return the tableSetInfo
     */
    public TableSetInfo getTableSetInfo() {
        return tableSetInfo;
    }

    /**
     * @param desc
     *            the tableSetInfo to set
     */
    public void setTableSetInfo(TableSetInfo desc) {
        this.tableSetInfo = desc;
    }

    /**
     * @return name of the column in the main table of the entity (e.g. DENSE_FORM table), that
     * contains the primary key of the entity.
     */
    public String getPrimaryKeyColumnName() {
        return primaryKeyColumnName;
    }

    /**
     * @param primaryKeyColumnName
     *            name of the column in the main table of the entity (e.g. DENSE_FORM table), that
     *            contains the primary key of the entity.
     */
    public void setPrimaryKeyColumnName(String primaryKeyColumnName) {
        this.primaryKeyColumnName = primaryKeyColumnName;
    }

    /**
     * @return id of the {@link FieldInfo} that represents the primary key in the schema.
     */
    public String getIdFieldId() {
        return idFieldId;
    }

    /**
     * @param id
     *            id of the {@link FieldInfo} that represents the primary key in the schema.
     */
    public void setIdFieldId(String id) {
        this.idFieldId = id;
    }

    /**
     * @return map of additional property IDs and values that will be attached to the newly create entity.
     * Will be saved in the {@link EntityInfo}.
     */
    public Map<String, String> getProps() {
        return props;
    }

    /**
     * @param props
     *            map of additional property IDs and values that will be attached to the newly create entity.
     * Will be saved in the {@link EntityInfo}.
     */
    public void setProps(Map<String, String> props) {
        this.props = props;
    }

    /**
     * Creates {@link EntityInfo} for this operation.
     */
    protected EntityInfo createEntityInfo() {
        // Callers must have set tableSetInfo first; executeImpl makes sure it is not null. The
        // first table of the set is taken as the main table, and its name, schema and SQL describe
        // the entity.
        String id = getItemId();
        String name = getItemName();
        String description = getItemDescription();
        String type = getImplType();
        // An empty table array throws ArrayIndexOutOfBoundsException here.
        DBTableInfo ti = tableSetInfo.getTableInfos()[0];
        String table = ti.getName();
        String schema = ti.getSchema();

        // The two null arguments are left unset for the primary key column.
        AbstractEntityInfo.PrimaryKeyColumnDTO pkColDTO =
            new AbstractEntityInfo.PrimaryKeyColumnDTO(idFieldId, primaryKeyColumnName, null, null);

        // Props that are null or empty produce a null propInfos, not an empty list. Each map entry
        // becomes one PropInfo, in the map's iteration order.
        List<PropInfo> propInfos = null;
        if (props != null && props.size() > 0) {
            propInfos = new ArrayList<PropInfo>();
            for (Map.Entry<String, String> e : props.entrySet()) {
                propInfos.add(new PropInfo(e.getKey(), e.getValue()));
            }
        }

        LOGGER.log(Level.INFO, "Creating EntityInfo {0} id={1} type={2}", new Object[]{name, id, type});

        // valueGenerator may be null, or may have been replaced by executeImpl before this call.
        return new EntityInfo(id, name, type, schema, table, pkColDTO, valueGenerator, propInfos, description, null, null, null, ti.getSQL(), null, null, tableSetInfo);
    }

    /**
     * @see AbstractAddDFItemOperation#executeImpl(InvocationDescription, DFFeedback)
     */
    @Override
    protected List<ModelChangeDescription> executeImpl(InvocationDescription invDesc, DFFeedback feedback) {
        // Name and type are checked before any lookup, so a missing name is reported ahead of a
        // missing table set.
        if (getItemName() == null) {
            throw new IllegalArgumentException(NbBundle.getMessage(AddEntityOperation.class, "EXC_mustSpecifyEntityName"));
        }
        if (getImplType() == null) {
            throw new IllegalArgumentException(NbBundle.getMessage(AddEntityOperation.class, "EXC_mustSpecifyEntityType"));
        }

        // A table creation id takes precedence: tableSetInfo is replaced with the result found
        // among the earlier operation's changes, even when one was set directly. If that operation
        // produced no results, the lookup gets null.
        if (tableCreationOperationId != null) {
            tableSetInfo = findTableSetInfoFromPreviousChanges(invDesc.getResults().get(tableCreationOperationId));
        }
        // Whichever way it was supplied, the entity cannot be built without a table set.
        if (tableSetInfo == null) {
            throw new IllegalArgumentException(NbBundle.getMessage(AddEntityOperation.class, "EXC_tableSetInfoNotFound"));
        }

        // If the referenced sequence operation has no recorded results, no generator is derived
        // and the valueGenerator set directly is kept.
        if (sequenceCreationOperationId != null) {
            List<ModelChangeDescription> pastChanges = invDesc.getResults().get(sequenceCreationOperationId);
            if (pastChanges != null) {
                // Use the first sequence created by the referenced operation
                for (ModelChangeDescription change : pastChanges) {
                    // Only a CREATE of a DBSequenceInfo made by that same operation counts. The
                    // generator stores the sequence name under the key "sequenceName" along with
                    // the sequence type. The break means any later matches are ignored.
                    if (sequenceCreationOperationId.equals(change.getOperationId())
                        && ModelChangeDescription.ChangeType.CREATE == change.getChangeType()
                        && change.getNewItem() instanceof DBSequenceInfo) {
                        DBSequenceInfo sequenceInfo = (DBSequenceInfo) change.getNewItem();
                        Map<String, String> propsMap = new HashMap<String, String>();
                        propsMap.put("sequenceName", sequenceInfo.getSequenceName());
                        valueGenerator = new EntityInfo.ValueGeneratorDTO(propsMap, sequenceInfo.getType());
                        LOGGER.info("Found Value Generator from earlier operation: " + valueGenerator);
                        break;
                    }
                }
            }
        }

        // Must run after the table set and generator are resolved above, because createEntityInfo
        // reads both fields.
        EntityInfo ei = createEntityInfo();

        List<ModelChangeDescription> changes = new ArrayList<ModelChangeDescription>();
        // A single CREATE change for the entity under getParentId(), with no old item.
        changes.add(new ModelChangeDescription(getOperationId(), ModelChangeDescription.ChangeType.CREATE,
            ModelChangeDescription.MetaDataType.SCHEMA_ITEM, ModelChangeDescription.PhysicalType.ENTITY, getParentId(), null, ei));
        return changes;
    }

    @Override
    public String toString() {
        return "Add entity " + getItemName();
    }

}
