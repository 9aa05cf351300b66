package com.im.ijcs.api.ddl.dto;

import com.google.common.collect.ImmutableList;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.ArrayList;
import java.util.List;

/**
 * A data tree: a root entity with child vertices (generic type "DATATREE"). Its XML holds the
 * tree itself; sort info, views, queries and scripts are stored elsewhere and attached with the
 * copy constructor.
 */
@XmlRootElement(name = "data-tree")
@XmlAccessorType(XmlAccessType.FIELD)
public final class DataTreeInfo implements SchemaItemPersistentInfo, ItemPersistentInfo {

    /**
     * The fields are not final because JAXB fills them through the private constructor with field
     * access.
     */
    private String id;
    private String name;
    private String implType;
    private String entityId;
    @XmlElement(name = "childVertex")
    private List<ChildVertexDTO> childVertices;
    private String description;

    /**
     * The transient fields are never in getAsXml. After reading from XML, sortInfo is null and the
     * three lists are empty, from their initialisers.
     */
    @XmlTransient
    private DataTreeSortInfo sortInfo;
    @XmlTransient
    private List<ViewInfo> views = ImmutableList.of();
    @XmlTransient
    private List<QueryInfo> queries = ImmutableList.of();
    @XmlTransient
    private List<ScriptInfo> scripts = ImmutableList.of();

    /**
     * Used only by JAXB.
     */
    private DataTreeInfo() {
    }

    /** A new data tree; entityId, childVertices and description may be null. */
    public DataTreeInfo(String id, String name, String implType, String entityId, List<ChildVertexDTO> childVertices,
            String description) {
        this.id = id;
        this.name = name;
        this.implType = implType;
        this.entityId = entityId;
        // The list is copied, so later changes to the caller's list do not reach the tree. Null is
        // kept and is written as no childVertex elements.
        this.childVertices = childVertices == null ? null : new ArrayList<>(childVertices);
        this.description = description;
    }

    /** A copy of base with the given sort info (nullable), views, queries and scripts. */
    public DataTreeInfo(DataTreeInfo base, DataTreeSortInfo sortInfo, List<ViewInfo> views, List<QueryInfo> queries,
            List<ScriptInfo> scripts) {
        // Only the persisted part of base is taken, and its child list is copied again. The sort
        // info, views, queries and scripts of base are dropped in favour of the arguments.
        this(base.id, base.name, base.implType, base.entityId, base.childVertices, base.description);
        this.sortInfo = sortInfo;
        // A null list becomes empty. ImmutableList.copyOf throws NullPointerException on a null
        // element.
        this.views = views == null ? ImmutableList.of() : ImmutableList.copyOf(views);
        this.queries = queries == null ? ImmutableList.of() : ImmutableList.copyOf(queries);
        this.scripts = scripts == null ? ImmutableList.of() : ImmutableList.copyOf(scripts);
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
        // This is fixed by the class and is not part of the XML.
        return "DATATREE";
    }

    @Override
    public String getAsXml() {
        // Throws IllegalStateException if the tree cannot be written.
        return InfoUtils.marshall(this);
    }

    public DataTreeSortInfo getSortInfo() {
        return sortInfo;
    }

    public List<ViewInfo> getViews() {
        return views;
    }

    public List<QueryInfo> getQueries() {
        return queries;
    }

    public List<ScriptInfo> getScripts() {
        return scripts;
    }

    @Override
    public String toString() {
        return "DataTreeInfo[id=" + id + ", name=" + name + ", implType=" + implType + ", entityId=" + entityId + "]";
    }

    /** A vertex below the root: the entity reached through a relationship, with its own children. */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static final class ChildVertexDTO {

        private String entityId;
        private String relationshipId;
        @XmlElement(name = "childVertex")
        private List<ChildVertexDTO> childVertices;

        /**
         * Used only by JAXB. Vertices nest to any depth through childVertices.
         */
        private ChildVertexDTO() {
        }

        /** childVertices may be null (no children). */
        public ChildVertexDTO(String entityId, String relationshipId, List<ChildVertexDTO> childVertices) {
            this.entityId = entityId;
            this.relationshipId = relationshipId;
            this.childVertices = childVertices == null ? null : new ArrayList<>(childVertices);
        }
    }
}
