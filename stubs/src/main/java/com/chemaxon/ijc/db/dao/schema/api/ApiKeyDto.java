// Stand-in for the outside library type ApiKeyDto: one API key (row of IJC_API_KEYS with its roles).
package com.chemaxon.ijc.db.dao.schema.api;

import com.google.common.collect.ImmutableSet;
import java.util.Date;
import java.util.Set;

/**
 * An API key of a user in a schema; lastUsedOn and comment may be null.
 */
public final class ApiKeyDto {

    private final String id;
    private final String schemaId;
    private final String userName;
    private final String value;
    private final Date createdOn;
    private final Date lastUsedOn;
    private final Date expiresOn;
    private final String comment;
    private final Set<String> roles;

    public ApiKeyDto(String id, String schemaId, String userName, String value, Date createdOn, Date lastUsedOn,
            Date expiresOn, String comment, Set<String> roles) {
        this.id = id;
        this.schemaId = schemaId;
        this.userName = userName;
        this.value = value;
        this.createdOn = createdOn;
        this.lastUsedOn = lastUsedOn;
        this.expiresOn = expiresOn;
        this.comment = comment;
        this.roles = roles == null ? ImmutableSet.of() : ImmutableSet.copyOf(roles);
    }

    public String getId() {
        return id;
    }

    public String getSchemaId() {
        return schemaId;
    }

    public String getUserName() {
        return userName;
    }

    public String getValue() {
        return value;
    }

    public Date getCreatedOn() {
        return createdOn;
    }

    public Date getLastUsedOn() {
        return lastUsedOn;
    }

    public Date getExpiresOn() {
        return expiresOn;
    }

    public String getComment() {
        return comment;
    }

    public Set<String> getRoles() {
        return roles;
    }
}
