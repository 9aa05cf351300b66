package com.im.ijcs.api.ddl.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

/**
 * The persisted sort of a data tree, read from the item inventory
 * ({@code <data-tree-sort><sort fieldId=".." ascending="true"/>...</data-tree-sort>}).
 */
@XmlRootElement(name = "data-tree-sort")
@XmlAccessorType(XmlAccessType.FIELD)
public final class DataTreeSortInfo {

    /**
     * Filled only by JAXB from the XML; no code here sets it. It is null when the XML has no sort
     * element.
     */
    @XmlElement(name = "sort")
    private List<SortField> sortFields;

    /**
     * Only JAXB creates instances.
     */
    private DataTreeSortInfo() {
    }

    /** One sort key: a field and its direction. */
    @XmlAccessorType(XmlAccessType.FIELD)
    static final class SortField {

        @XmlAttribute
        private String fieldId;
        /**
         * A sort element without this attribute reads as false, the primitive default.
         */
        @XmlAttribute
        private boolean ascending;

        private SortField() {
        }
    }
}
