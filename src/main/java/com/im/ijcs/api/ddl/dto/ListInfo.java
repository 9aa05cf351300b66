package com.im.ijcs.api.ddl.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of values (generic type "LIST"); its config is the XML of the values and their timestamp,
 * its size the number of values.
 */
public final class ListInfo extends AbstractItemConfigInfo {

    private ListInfo(Builder b) {
        super(b);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String getGenericType() {
        return "LIST";
    }

    /** Builder of {@link ListInfo}. */
    public static final class Builder extends AbstractItemConfigInfo.AbstractBuilder<ListInfo> {

        private Builder() {
        }

        /**
         * Sets the config to the XML of the values with the timestamp, and the size to the number
         * of values (0 for null).
         */
        public Builder setValuesAndTimestamp(List<String> values, long timestamp) {
            // The values are copied into Values and marshalled at once. Later changes to the
            // caller's list reach neither the XML nor the size.
            setConfig(InfoUtils.marshall(new Values(values, timestamp)));
            // A null list and an empty list both give size 0.
            setSize(values == null ? 0 : values.size());
            return this;
        }

        @Override
        public ListInfo build() {
            return new ListInfo(this);
        }
    }

    /** The XML form of a list's contents. */
    @XmlRootElement(name = "list")
    @XmlAccessorType(XmlAccessType.FIELD)
    static final class Values {

        /**
         * Written as an attribute of the <list> root, with each value as its own <value> element.
         */
        @XmlAttribute
        private long timestamp;

        @XmlElement(name = "value")
        private List<String> values;

        /**
         * No-argument constructor for JAXB, which fills the fields directly.
         */
        private Values() {
        }

        Values(List<String> values, long timestamp) {
            // Copied, so the stored contents cannot change through the caller's list.
            this.values = values == null ? null : new ArrayList<>(values);
            this.timestamp = timestamp;
        }
    }
}
