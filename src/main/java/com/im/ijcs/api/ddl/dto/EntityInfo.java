package com.im.ijcs.api.ddl.dto;

import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.commons.db.util.SchemaQualifiedName;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;
import jakarta.xml.bind.annotation.adapters.XmlAdapter;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The built-in entity: a main table (or SQL) with optional secondary tables. The table set it was
 * made from is not part of the XML; the table type and the secondary table names are, so that the
 * table set can be synthesised from the stored entity.
 */
@XmlRootElement(name = "entity")
@XmlAccessorType(XmlAccessType.FIELD)
public class EntityInfo extends AbstractEntityInfo {

    /**
     * The fields are not final so JAXB can fill them and the update methods can change a fresh
     * copy.
     */
    private String schemaName;
    private String tableName;
    @XmlElement(name = "value-generator")
    private ValueGeneratorDTO valueGenerator;
    @XmlElement(name = "prop")
    private List<PropInfo> props;
    @XmlElement(name = "table-type")
    private String tableType;
    private String sql;
    @XmlElementWrapper(name = "other-table-names")
    @XmlElement(name = "table")
    @XmlJavaTypeAdapter(SqnAdapter.class)
    private List<SchemaQualifiedName> otherTableNames;
    @XmlElementWrapper(name = "other-table-sqls")
    @XmlElement(name = "sql")
    private List<String> otherTableSqls;
    /**
     * Null after reading from XML. Only the table type and the secondary names survive storage.
     */
    @XmlTransient
    private TableSetInfo tableSetInfo;

    /**
     * Used only by JAXB.
     */
    private EntityInfo() {
    }

    /**
     * A table type or secondary table names left null are taken from the table set, if there is
     * one (first table = main table, the others in order = secondary tables).
     *
     * @param id item id
     * @param name item name
     * @param implType entity implementation type
     * @param schemaName schema of the main table
     * @param tableName main table
     * @param primaryKeyColumn primary key column of the main table
     * @param valueGenerator generator of primary key values, may be null
     * @param props extra properties, may be null
     * @param description description, may be null
     * @param fields fields of the entity, may be null
     * @param lists lists of the entity, may be null
     * @param tableType name of the main table's {@code DBTableInfo.Type}
     * @param sql SQL of the main table (views, inline views), may be null
     * @param otherTableNames secondary tables in order
     * @param otherTableSqls SQL of the secondary tables in the same order, may be null
     * @param tableSetInfo the table set of the entity, may be null
     */
    public EntityInfo(String id, String name, String implType, String schemaName, String tableName,
            PrimaryKeyColumnDTO primaryKeyColumn, ValueGeneratorDTO valueGenerator, List<PropInfo> props,
            String description, List<? extends AbstractFieldInfo> fields, List<ListInfo> lists, String tableType,
            String sql, List<SchemaQualifiedName> otherTableNames, List<String> otherTableSqls, TableSetInfo tableSetInfo) {
        super(id, name, implType, description, primaryKeyColumn, fields, lists);
        this.schemaName = schemaName;
        this.tableName = tableName;
        this.valueGenerator = valueGenerator;
        this.props = copyOf(props);
        this.tableType = tableType;
        this.sql = sql;
        this.otherTableNames = copyOf(otherTableNames);
        this.otherTableSqls = copyOf(otherTableSqls);
        this.tableSetInfo = tableSetInfo;
        // Values passed in win, even if they disagree with the table set. Schema, table name and
        // SQL are never taken from the set here; updateTableSet does that.
        if (tableSetInfo != null) {
            if (tableType == null) {
                // Expects at least one table. Index 0 is the main table.
                this.tableType = tableSetInfo.getTableInfos()[0].getType().name();
            }
            if (otherTableNames == null) {
                // Example: a set of tables [A, B, C] gives [B, C]. Secondary SQL is not derived.
                this.otherTableNames = secondaryNames(tableSetInfo);
            }
        }
    }

    /** Copy constructor. */
    public EntityInfo(EntityInfo other) {
        // Shares the lists with other. The update methods replace fields on the copy and never
        // edit a list in place.
        super(other);
        this.schemaName = other.schemaName;
        this.tableName = other.tableName;
        this.valueGenerator = other.valueGenerator;
        this.props = other.props;
        this.tableType = other.tableType;
        this.sql = other.sql;
        this.otherTableNames = other.otherTableNames;
        this.otherTableSqls = other.otherTableSqls;
        this.tableSetInfo = other.tableSetInfo;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public String getTableName() {
        return tableName;
    }

    /** SQL of the main table (views, inline views), may be null. */
    public String getSql() {
        return sql;
    }

    /** Name of the main table's {@code DBTableInfo.Type}; null when the stored entity has none. */
    public String getTableType() {
        return tableType;
    }

    /** Secondary tables in order (table index i+1); null when the stored entity has none. */
    public List<SchemaQualifiedName> getOtherTableNames() {
        return view(otherTableNames);
    }

    /** Generator of primary key values, may be null. */
    public ValueGeneratorDTO getValueGenerator() {
        return valueGenerator;
    }

    /** A copy with the given value generator. */
    public EntityInfo updateValueGenerator(ValueGeneratorDTO generator) {
        // This entity is left unchanged.
        EntityInfo copy = new EntityInfo(this);
        copy.valueGenerator = generator;
        return copy;
    }

    /** A copy whose tables (main table, its SQL and type, secondary tables) come from the table set. */
    public EntityInfo updateTableSet(TableSetInfo tsi) {
        EntityInfo copy = new EntityInfo(this);
        // The set must hold at least one table; the first one becomes the main table.
        DBTableInfo main = tsi.getTableInfos()[0];
        copy.schemaName = main.getSchema();
        copy.tableName = main.getName();
        copy.sql = main.getSQL();
        copy.tableType = main.getType().name();
        copy.otherTableNames = secondaryNames(tsi);
        // Secondary SQL is cleared, not taken from the set or kept from the old tables.
        copy.otherTableSqls = null;
        copy.tableSetInfo = tsi;
        return copy;
    }

    @Override
    AbstractEntityInfo fixSchemaName(String defaultSchema) {
        EntityInfo copy = new EntityInfo(this);
        if (schemaName == null) {
            copy.schemaName = defaultSchema;
        }
        if (otherTableNames != null) {
            // The stored list is copied to an array first, so this entity's list is never edited.
            SchemaQualifiedName[] names = otherTableNames.toArray(new SchemaQualifiedName[0]);
            for (int i = 0; i < names.length; i++) {
                if (names[i].getSchema() == null) {
                    names[i] = new SchemaQualifiedName(defaultSchema, names[i].getTable());
                }
            }
            // The result is fixed in size and unmodifiable.
            copy.otherTableNames = Collections.unmodifiableList(Arrays.asList(names));
        }
        return copy;
    }

    private static List<SchemaQualifiedName> secondaryNames(TableSetInfo tsi) {
        SchemaQualifiedName[] names = tsi.getTableNames();
        // Drops index 0, the main table. A one-table set gives an empty list. A set with no tables
        // makes copyOfRange throw IllegalArgumentException.
        return Collections.unmodifiableList(Arrays.asList(Arrays.copyOfRange(names, 1, names.length)));
    }

    @Override
    public String toString() {
        return "EntityInfo[id=" + getId() + ", name=" + getName() + ", implType=" + getImplType()
                + ", table=" + SchemaQualifiedName.schemaPlusTable(schemaName, tableName) + ", tableType=" + tableType
                + ", otherTables=" + otherTableNames + ", valueGenerator=" + valueGenerator + "]";
    }

    /** Generator of primary key values (e.g. a sequence, named by the param "sequenceName"). */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class ValueGeneratorDTO {

        @XmlElement(name = "param")
        private List<PropInfo> params;
        private String type;

        private ValueGeneratorDTO() {
        }

        public ValueGeneratorDTO(List<PropInfo> params, String type) {
            this.params = copyOf(params);
            this.type = type;
        }

        /** One param per map entry. */
        public ValueGeneratorDTO(Map<String, String> params, String type) {
            // The params follow the map's iteration order. A null map throws NullPointerException
            // in mapToProps.
            this(InfoUtils.mapToProps(params), type);
        }

        /** The params, never null. */
        public List<PropInfo> getParams() {
            return viewOrEmpty(params);
        }

        /** A copy with the given params. */
        public ValueGeneratorDTO updateParams(List<PropInfo> newParams) {
            // Returns a new generator; this one is unchanged.
            return new ValueGeneratorDTO(newParams, type);
        }

        @Override
        public String toString() {
            StringBuilder b = new StringBuilder("ValueGeneratorDTO[type=").append(type);
            // Example output: "ValueGeneratorDTO[type=t, a=1, b=2]".
            for (PropInfo p : getParams()) {
                b.append(", ").append(p.getName()).append('=').append(p.getValue());
            }
            return b.append(']').toString();
        }
    }

    /** XML form of a table name: "SCHEMA.TABLE" (or "TABLE"). */
    static final class SqnAdapter extends XmlAdapter<String, SchemaQualifiedName> {

        @Override
        public SchemaQualifiedName unmarshal(String v) {
            // Must read back what marshal writes; both directions use SchemaQualifiedName's own
            // string form.
            return SchemaQualifiedName.valueOf(v);
        }

        @Override
        public String marshal(SchemaQualifiedName v) {
            return v.toString();
        }
    }
}
