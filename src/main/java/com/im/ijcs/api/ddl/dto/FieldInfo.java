package com.im.ijcs.api.ddl.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

/**
 * The built-in field: columns of one table of its entity (table index 0 = main table, i = the
 * entity's i-th secondary table), or a calculated field.
 */
@XmlRootElement(name = "field")
@XmlAccessorType(XmlAccessType.FIELD)
public class FieldInfo extends AbstractFieldInfo {

    @XmlElement(name = "column")
    private List<ColumnInfo> dbcolumns;
    @XmlElement(name = "prop")
    private List<PropInfo> props;
    /**
     * 0 is the main table; i > 0 is the entity's getOtherTableNames().get(i - 1). Example:
     * tableIndex 2 is list index 1.
     */
    private int tableIndex;
    @XmlElement(name = "calculated-template")
    private CalculatedTemplateInfo calculatedTemplate;
    private IncrementerInfo incrementer;

    /**
     * Used only by JAXB.
     */
    private FieldInfo() {
    }

    public FieldInfo(String id, String name, String implType, Required required, List<ColumnInfo> dbcolumns,
            List<PropInfo> props, String description, int tableIndex, CalculatedTemplateInfo calculatedTemplate,
            String owner, int sharing) {
        super(id, name, implType, description, required, owner, sharing);
        this.dbcolumns = AbstractEntityInfo.copyOf(dbcolumns);
        this.props = AbstractEntityInfo.copyOf(props);
        this.tableIndex = tableIndex;
        this.calculatedTemplate = calculatedTemplate;
    }

    /** A copy with the given (legacy) incrementer; null removes it. */
    public FieldInfo(FieldInfo other, IncrementerInfo incrementer) {
        // Shares the column and prop lists with other.
        super(other);
        this.dbcolumns = other.dbcolumns;
        this.props = other.props;
        this.tableIndex = other.tableIndex;
        this.calculatedTemplate = other.calculatedTemplate;
        this.incrementer = incrementer;
    }

    /** A copy with the given columns. */
    public FieldInfo(FieldInfo other, List<ColumnInfo> dbcolumns) {
        // Delegating first copies everything, including the incrementer; only then are the columns
        // replaced.
        this(other, other.incrementer);
        this.dbcolumns = AbstractEntityInfo.copyOf(dbcolumns);
    }

    /** The columns, never null. */
    public List<ColumnInfo> getDbcolumns() {
        return AbstractEntityInfo.viewOrEmpty(dbcolumns);
    }

    public int getTableIndex() {
        return tableIndex;
    }

    /** The legacy incrementer, found only in old stored fields; usually null. */
    public IncrementerInfo getIncrementer() {
        return incrementer;
    }

    /** A column of the field. */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class ColumnInfo {

        /** Version of columns written now; older stored columns lack some attributes. */
        public static final int LAST_VERSION = 1;

        @XmlAttribute
        private String name;
        @XmlAttribute
        private int jdbcType;
        @XmlAttribute
        private String defaultValue;
        /**
         * Boolean rather than boolean, so a missing attribute (null) stays distinct from false.
         */
        @XmlAttribute
        private Boolean oracleTextIndex;
        /**
         * A column read without this attribute has version 0.
         */
        @XmlAttribute
        private int version;

        private ColumnInfo() {
        }

        public ColumnInfo(String name, int jdbcType, String defaultValue, Boolean oracleTextIndex) {
            this.name = name;
            this.jdbcType = jdbcType;
            this.defaultValue = defaultValue;
            this.oracleTextIndex = oracleTextIndex;
            // New columns always get LAST_VERSION.
            this.version = LAST_VERSION;
        }

        public String getName() {
            return name;
        }

        /** The JDBC type; 0 when the stored column has none. */
        public int getJdbcType() {
            return jdbcType;
        }

        public String getDefaultValue() {
            return defaultValue;
        }

        /** Whether the column has a text index; null when the stored column does not say. */
        public Boolean isOracleTextIndex() {
            return oracleTextIndex;
        }

        public int getVersion() {
            return version;
        }

        /** A copy with another name. */
        public ColumnInfo updateColumnName(String newName) {
            ColumnInfo copy = new ColumnInfo(newName, jdbcType, defaultValue, oracleTextIndex);
            // Keeps the old version, so renaming a version-0 column does not mark it as written at
            // LAST_VERSION.
            copy.version = version;
            return copy;
        }
    }

    /** Legacy value generator of a field; it is moved to the entity when read. */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class IncrementerInfo {

        @XmlElement(name = "param")
        private List<PropInfo> params;
        private String type;

        /**
         * Used only by JAXB; instances come only from reading stored XML.
         */
        private IncrementerInfo() {
        }

        /** The params, never null. */
        public List<PropInfo> getParams() {
            return AbstractEntityInfo.viewOrEmpty(params);
        }

        public String getType() {
            return type;
        }
    }

    /** An argument of a calculated field. */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class CalcFieldArgInfo {

        private CalcFieldArgInfo() {
        }
    }

    /** The script of a calculated field. */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Script {

        private Script() {
        }
    }

    /** How a calculated field gets its value: a URL pattern or a script, over other fields. */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class CalculatedTemplateInfo {

        private String formatPattern;
        private Script script;
        @XmlElement(name = "field-id")
        private List<String> fieldIds;
        @XmlElement(name = "arg")
        private List<CalcFieldArgInfo> args;

        private CalculatedTemplateInfo() {
        }

        /**
         * Private, so only the two factories below create templates. Exactly one of formatPattern
         * and script is set, and the other is null.
         */
        private CalculatedTemplateInfo(String formatPattern, Script script, List<String> fieldIds, List<CalcFieldArgInfo> args) {
            this.formatPattern = formatPattern;
            this.script = script;
            this.fieldIds = AbstractEntityInfo.copyOf(fieldIds);
            this.args = AbstractEntityInfo.copyOf(args);
        }

        public static CalculatedTemplateInfo createUrlTemplateInfo(String formatPattern, List<String> fieldIds, List<CalcFieldArgInfo> args) {
            return new CalculatedTemplateInfo(formatPattern, null, fieldIds, args);
        }

        public static CalculatedTemplateInfo createCalcTemplateInfo(Script script, List<String> fieldIds, List<CalcFieldArgInfo> args) {
            return new CalculatedTemplateInfo(null, script, fieldIds, args);
        }
    }
}
