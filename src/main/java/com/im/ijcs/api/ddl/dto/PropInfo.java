package com.im.ijcs.api.ddl.dto;

import com.google.common.collect.ImmutableList;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

/**
 * A named property value; stored as a nested element of the schema, entity and field XML.
 */
@XmlRootElement(name = "prop")
@XmlAccessorType(XmlAccessType.FIELD)
public final class PropInfo {

    private String name;
    private String value;

    /**
     * No-argument constructor for JAXB, which fills name and value through field access.
     */
    private PropInfo() {
    }

    public PropInfo(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    /**
     * A new list with every property of that name set to the value, or the property added at the
     * end when there is none; the given list is not changed.
     */
    public static List<PropInfo> addOrUpdateProperty(List<PropInfo> props, String name, String value) {
        // ImmutableList.Builder rejects null, so a null entry in props throws
        // NullPointerException.
        ImmutableList.Builder<PropInfo> result = ImmutableList.builder();
        boolean found = false;
        // Every match is replaced in its own position, so duplicates stay duplicates and order is
        // kept.
        for (PropInfo p : props) {
            // A null name throws here as soon as props has an entry.
            if (name.equals(p.getName())) {
                result.add(new PropInfo(name, value));
                found = true;
            } else {
                result.add(p);
            }
        }
        // Example: [a=1, b=2] with (b, 3) gives [a=1, b=3]; with (c, 3) it gives [a=1, b=2, c=3].
        if (!found) {
            result.add(new PropInfo(name, value));
        }
        return result.build();
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
