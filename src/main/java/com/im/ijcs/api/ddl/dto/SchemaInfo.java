package com.im.ijcs.api.ddl.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.List;

/**
 * The schema: its own stored values (extended attributes, database schemas) and, once read, its
 * entities, relationships, data trees, scripts and visibility restrictions, which are stored as
 * items of their own and are not part of its XML.
 */
@XmlRootElement(name = "schema")
@XmlAccessorType(XmlAccessType.FIELD)
public class SchemaInfo implements SchemaItemPersistentInfo {

    private String id;
    private String name;
    private String implType;
    private String description;
    @XmlElement(name = "xattribute")
    private List<PropInfo> xAttributes;
    @XmlElement(name = "db-schema")
    private List<String> dbSchemasNames;
    /**
     * XmlTransient: these fields stay out of getAsXml. An unmarshalled schema has them null, and
     * the getters then return empty lists.
     */
    @XmlTransient
    private List<AbstractEntityInfo> entities;
    @XmlTransient
    private List<RelationshipInfo> relationships;
    @XmlTransient
    private List<DataTreeInfo> dataTrees;
    @XmlTransient
    private List<ScriptInfo> scripts;
    @XmlTransient
    private VisibilityRestrictionsInfo restrictions;

    /**
     * No-argument constructor for JAXB, which fills the stored fields directly.
     */
    private SchemaInfo() {
    }

    /** A copy of the base with the given items in place of its own. */
    public SchemaInfo(SchemaInfo base, List<AbstractEntityInfo> entities, List<RelationshipInfo> relationships,
            List<DataTreeInfo> dataTrees, List<ScriptInfo> scripts, VisibilityRestrictionsInfo restrictions) {
        this.id = base.id;
        this.name = base.name;
        this.implType = base.implType;
        this.description = base.description;
        // Not copied: the base and the new schema share the xAttributes and dbSchemasNames lists.
        this.xAttributes = base.xAttributes;
        this.dbSchemasNames = base.dbSchemasNames;
        // Only the item lists are replaced; the base's own stored values carry over as they are.
        this.entities = AbstractEntityInfo.copyOf(entities);
        this.relationships = AbstractEntityInfo.copyOf(relationships);
        this.dataTrees = AbstractEntityInfo.copyOf(dataTrees);
        this.scripts = AbstractEntityInfo.copyOf(scripts);
        this.restrictions = restrictions;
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
        return "SCHEMA";
    }

    @Override
    public String getAsXml() {
        // Marshals id, name, implType, description, and the xattribute and db-schema elements.
        return InfoUtils.marshall(this);
    }

    /** Extended attributes of the schema (e.g. XATTR_SCHEMA_INIT_MODE), never null. */
    public List<PropInfo> getXAttributes() {
        return AbstractEntityInfo.viewOrEmpty(xAttributes);
    }

    /** Database schemas the schema uses; null when not stored. */
    public List<String> getDbSchemasNames() {
        // Uses view, not viewOrEmpty, so null stays null and a missing value can be told apart
        // from an empty list.
        return AbstractEntityInfo.view(dbSchemasNames);
    }

    /** The entities, never null. */
    public List<AbstractEntityInfo> getEntities() {
        return AbstractEntityInfo.viewOrEmpty(entities);
    }

    /** The relationships, never null. */
    public List<RelationshipInfo> getRelationships() {
        return AbstractEntityInfo.viewOrEmpty(relationships);
    }

    /** The data trees, never null. */
    public List<DataTreeInfo> getDataTrees() {
        return AbstractEntityInfo.viewOrEmpty(dataTrees);
    }

    @Override
    public String toString() {
        return "SchemaInfo[id=" + id + ", name=" + name + "]";
    }

    /** How the table infos of the schema are loaded. */
    public enum PerformanceMode {
        /** All table infos at once, in one prefetch. */
        EAGER,
        /** Loaded on first use; users who cannot edit skip the synthesis of table sets. */
        CACHING
    }
}
