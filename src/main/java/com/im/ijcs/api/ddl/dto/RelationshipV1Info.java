package com.im.ijcs.api.ddl.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * The older stored layout of a relationship (impl type
 * {@value RelationshipInfo#V1_IMPL_TYPE}): a plain foreign-key relationship without join table or
 * properties. Only read, and turned into a {@link RelationshipInfo}.
 */
@XmlRootElement(name = "relationship")
@XmlAccessorType(XmlAccessType.FIELD)
public class RelationshipV1Info {

    /**
     * Package-private so that RelationshipInfo(RelationshipV1Info) can read them. JAXB fills them
     * through field access.
     */
    String id;
    String name;
    String description;
    RelationshipInfo.RelationshipType type;
    String srcEntityId;
    String srcFieldId;
    String destEntityId;
    String destFieldId;
    String foreignKeySchemaName;
    String foreignKeyName;

    /**
     * Private: instances come only from unmarshalling.
     */
    private RelationshipV1Info() {
    }
}
