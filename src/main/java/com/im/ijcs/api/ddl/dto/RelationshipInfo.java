package com.im.ijcs.api.ddl.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

/**
 * A relationship between two entities, through a foreign key or a join table.
 */
@XmlRootElement(name = "relationship")
@XmlAccessorType(XmlAccessType.FIELD)
public class RelationshipInfo implements SchemaItemPersistentInfo {

    /** Impl type of relationships stored in the {@link RelationshipV1Info} layout. */
    static final String V1_IMPL_TYPE = "IJC_Default_Implementation_v1_DBStandardRelationship";
    /** Impl type that replaces {@link #V1_IMPL_TYPE}, as this layout is stored under it. */
    static final String V2_IMPL_TYPE = "IJC_Default_Implementation_v2_DBStandardRelationship";

    private String implType;
    private String name;
    private String id;
    private RelationshipType type;
    private String srcEntityId;
    private String srcFieldId;
    private String destEntityId;
    private String destFieldId;
    private String foreignKeySchemaName;
    private String foreignKeyName;
    /**
     * These element names fix the stored XML. If one is renamed, existing rows still unmarshal,
     * but this field comes back null.
     */
    @XmlElement(name = "join-table")
    private JoinTableDTO joinTable;
    private String description;
    @XmlElement(name = "prop")
    private List<PropInfo> props;

    /**
     * No-argument constructor for JAXB, which fills the fields directly. The v1-to-v2 mapping
     * below does not run then, so an unmarshalled implType is kept as stored.
     */
    private RelationshipInfo() {
    }

    /**
     * Note the order implType, name, id. The v1 impl type is replaced by {@value #V2_IMPL_TYPE}, as
     * rows of the v1 type are read in the v1 layout.
     */
    public RelationshipInfo(String implType, String name, String id, RelationshipType type,
            String srcEntityId, String srcFieldId, String destEntityId, String destFieldId,
            String foreignKeySchemaName, String foreignKeyName, JoinTableDTO joinTable, String description,
            List<PropInfo> props) {
        // Runs on every construction, including the v1 conversion and the copy in
        // updateJoinSchemaName. An instance built through a constructor therefore never holds
        // V1_IMPL_TYPE.
        this.implType = V1_IMPL_TYPE.equals(implType) ? V2_IMPL_TYPE : implType;
        this.name = name;
        this.id = id;
        this.type = type;
        this.srcEntityId = srcEntityId;
        this.srcFieldId = srcFieldId;
        this.destEntityId = destEntityId;
        this.destFieldId = destFieldId;
        this.foreignKeySchemaName = foreignKeySchemaName;
        this.foreignKeyName = foreignKeyName;
        this.joinTable = joinTable;
        this.description = description;
        this.props = AbstractEntityInfo.copyOf(props);
    }

    /** Converts the v1 layout. */
    public RelationshipInfo(RelationshipV1Info v1) {
        // A v1 row carries no join table and no props, so both are null here. getJoinTable then
        // returns null, as it does for any foreign-key relationship.
        this(V2_IMPL_TYPE, v1.name, v1.id, v1.type, v1.srcEntityId, v1.srcFieldId, v1.destEntityId, v1.destFieldId,
                v1.foreignKeySchemaName, v1.foreignKeyName, null, v1.description, null);
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getImplType() {
        return implType;
    }

    @Override
    public String getGenericType() {
        // The same for both layouts; only implType tells them apart.
        return "RELATIONSHIP";
    }

    @Override
    public String getAsXml() {
        return InfoUtils.marshall(this);
    }

    /** The join table, null for a foreign-key relationship. */
    public JoinTableDTO getJoinTable() {
        return joinTable;
    }

    /** A copy whose join table has the given schema. */
    public RelationshipInfo updateJoinSchemaName(String schemaName) {
        // Needs a join table: jt is dereferenced without a check, so a relationship without one
        // throws NullPointerException.
        JoinTableDTO jt = joinTable;
        // Only the schema name changes. Both column lists and both foreign keys are carried over,
        // and this instance is left unchanged.
        JoinTableDTO newJt = new JoinTableDTO(jt.srcColumns, jt.dstColumns, schemaName, jt.name,
                jt.srcFkSchemaName, jt.srcFkName, jt.dstFkSchemaName, jt.dstFkName);
        return new RelationshipInfo(implType, name, id, type, srcEntityId, srcFieldId, destEntityId, destFieldId,
                foreignKeySchemaName, foreignKeyName, newJt, description, props);
    }

    @Override
    public String toString() {
        // For example: "RelationshipInfo[id=r1, name=n, type=ONE_TO_MANY, e1.f1 -> e2.f2]".
        return "RelationshipInfo[id=" + id + ", name=" + name + ", type=" + type + ", " + srcEntityId + "."
                + srcFieldId + " -> " + destEntityId + "." + destFieldId + "]";
    }

    /** Cardinality of a relationship. */
    public enum RelationshipType {
        ONE_TO_ONE, ONE_TO_MANY, MANY_TO_ONE, MANY_TO_MANY
    }

    /** The join table of a many-to-many relationship and its two foreign keys. */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class JoinTableDTO {

        @XmlElement(name = "src-column")
        private List<String> srcColumns;
        @XmlElement(name = "dst-column")
        private List<String> dstColumns;
        private String schemaName;
        private String name;
        private String srcFkSchemaName;
        private String srcFkName;
        private String dstFkSchemaName;
        private String dstFkName;

        /**
         * No-argument constructor for JAXB.
         */
        private JoinTableDTO() {
        }

        public JoinTableDTO(List<String> srcColumns, List<String> dstColumns, String schemaName, String name,
                String srcFkSchemaName, String srcFkName, String dstFkSchemaName, String dstFkName) {
            this.srcColumns = AbstractEntityInfo.copyOf(srcColumns);
            this.dstColumns = AbstractEntityInfo.copyOf(dstColumns);
            this.schemaName = schemaName;
            this.name = name;
            this.srcFkSchemaName = srcFkSchemaName;
            this.srcFkName = srcFkName;
            this.dstFkSchemaName = dstFkSchemaName;
            this.dstFkName = dstFkName;
        }

        /** Join table columns referring to the source entity, never null. */
        public List<String> getSrcColumns() {
            return AbstractEntityInfo.viewOrEmpty(srcColumns);
        }

        /** Join table columns referring to the destination entity, never null. */
        public List<String> getDstColumns() {
            return AbstractEntityInfo.viewOrEmpty(dstColumns);
        }

        /** Schema of the join table; null means the default schema. */
        public String getSchemaName() {
            return schemaName;
        }

        public String getName() {
            return name;
        }

        public String getSrcFkSchemaName() {
            return srcFkSchemaName;
        }

        public String getSrcFkName() {
            return srcFkName;
        }

        public String getDstFkSchemaName() {
            return dstFkSchemaName;
        }

        public String getDstFkName() {
            return dstFkName;
        }
    }
}
