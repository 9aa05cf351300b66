package com.im.ijcs.api.ddl.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Base of the entities of a schema. Immutable apart from copies made by the {@code update...}
 * methods. Fields and lists are stored as items of their own, not in the entity's XML.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class AbstractEntityInfo implements SchemaItemPersistentInfo, ImplTypeInfo, Cloneable {

    private String id;
    private String name;
    private String implType;
    private String description;
    @XmlElement(name = "primary-key-column")
    private PrimaryKeyColumnDTO primaryKeyColumn;
    @XmlTransient
    private List<AbstractFieldInfo> fields;
    @XmlTransient
    private List<ListInfo> lists;

    /**
     * No-argument constructor for the XML reader, which with FIELD access fills the fields
     * directly; fields and lists stay null then, being transient.
     */
    protected AbstractEntityInfo() {
    }

    protected AbstractEntityInfo(String id, String name, String implType, String description,
            PrimaryKeyColumnDTO primaryKeyColumn, List<? extends AbstractFieldInfo> fields, List<ListInfo> lists) {
        this.id = id;
        this.name = name;
        this.implType = implType;
        this.description = description;
        this.primaryKeyColumn = primaryKeyColumn;
        // The lists are copied into unmodifiable ones, so later changes to the caller's lists do
        // not reach the entity; null stays null.
        this.fields = copyOf(fields);
        this.lists = copyOf(lists);
    }

    /** Copy constructor. */
    protected AbstractEntityInfo(AbstractEntityInfo other) {
        // Goes through the main constructor, so the lists are copied again rather than shared.
        this(other.id, other.name, other.implType, other.description, other.primaryKeyColumn, other.fields, other.lists);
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
        return "ENTITY";
    }

    @Override
    public String getAsXml() {
        return InfoUtils.marshall(this);
    }

    /** The primary key column of the main table; may be null. */
    public PrimaryKeyColumnDTO getPrimaryKeyColumn() {
        return primaryKeyColumn;
    }

    /** The fields of the entity, never null. */
    public List<AbstractFieldInfo> getFields() {
        // A transient list left null by the XML reader comes back empty here, not null.
        return viewOrEmpty(fields);
    }

    /** The lists of the entity and its fields, never null. */
    public List<ListInfo> getLists() {
        return viewOrEmpty(lists);
    }

    /** A copy of the same class with the given fields and lists. */
    public AbstractEntityInfo updateFieldsAndLists(List<? extends AbstractFieldInfo> fields, List<ListInfo> lists) {
        // clone keeps the runtime class, so a subclass gets a copy of its own class without
        // overriding this method.
        AbstractEntityInfo copy = copy();
        // Only the copy changes; the original keeps its lists.
        copy.fields = copyOf(fields);
        copy.lists = copyOf(lists);
        return copy;
    }

    /** A copy in which tables without a schema get the default schema; this base has no tables. */
    AbstractEntityInfo fixSchemaName(String defaultSchema) {
        return this;
    }

    /** A shallow copy of the same class (all held values are immutable). */
    protected AbstractEntityInfo copy() {
        try {
            // Object.clone copies field references only; a subclass field holding a mutable value
            // would be shared by original and copy.
            return (AbstractEntityInfo) super.clone();
        } catch (CloneNotSupportedException ex) {
            // This cannot happen, because this class implements Cloneable.
            throw new AssertionError(ex);
        }
    }

    static <E> List<E> copyOf(List<? extends E> list) {
        // Always copies into a new list before wrapping; view below only wraps.
        return list == null ? null : Collections.unmodifiableList(new ArrayList<E>(list));
    }

    /** A read-only view of a list that may have been filled by the XML reader; null stays null. */
    static <E> List<E> view(List<E> list) {
        // No copy is made, so changes to the underlying list still show through the view.
        return list == null ? null : Collections.unmodifiableList(list);
    }

    /** A read-only view of a list; null gives an empty list. */
    static <E> List<E> viewOrEmpty(List<E> list) {
        return list == null ? Collections.<E>emptyList() : Collections.unmodifiableList(list);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[id=" + id + ", name=" + name + ", implType=" + implType + "]";
    }

    /** The column holding the entity's primary key and the field that shows it. */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class PrimaryKeyColumnDTO {

        private String idFieldId;
        private String name;
        private String schemaName;
        private String tableName;

        /**
         * Private no-argument constructor, for the XML reader only.
         */
        private PrimaryKeyColumnDTO() {
        }

        /**
         * @param idFieldId id of the field that represents the primary key
         * @param name the primary key column name
         * @param schemaName schema of the table holding the column, null for the entity's main table
         * @param tableName table holding the column, null for the entity's main table
         */
        public PrimaryKeyColumnDTO(String idFieldId, String name, String schemaName, String tableName) {
            this.idFieldId = idFieldId;
            this.name = name;
            this.schemaName = schemaName;
            this.tableName = tableName;
        }

        public String getIdFieldId() {
            return idFieldId;
        }

        public String getName() {
            return name;
        }
    }
}
