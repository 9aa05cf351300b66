/*
 * Holds one API key of a user. The constructor wraps the nullable lastUsedOn and comment in
 * Optional, so their getters never return null. It copies roles into a Guava ImmutableSet, so
 * later changes to the caller's set do not show here.
 */
package com.im.ijcs.api.ddl.dto;

import com.google.common.collect.ImmutableSet;

import java.util.Date;
import java.util.Optional;
import java.util.Set;

/**
 * An API key of a user of the schema, with its roles.
 */
public final class ApiKeyInfo {

    private final String id;
    private final String userName;
    private final String value;
    private final Date createdOn;
    private final Optional<Date> lastUsedOn;
    private final Date expiresOn;
    private final Optional<String> comment;
    private final Set<String> roles;

    /** lastUsedOn and comment may be null (not present). */
    public ApiKeyInfo(String id, String userName, String value, Date createdOn, Date lastUsedOn, Date expiresOn,
            String comment, Set<String> roles) {
        this.id = id;
        this.userName = userName;
        this.value = value;
        this.createdOn = createdOn;
        this.lastUsedOn = Optional.ofNullable(lastUsedOn);
        this.expiresOn = expiresOn;
        this.comment = Optional.ofNullable(comment);
        // A null roles stays null rather than empty. Guava's copyOf rejects null elements, so a
        // set containing null makes the constructor throw.
        this.roles = roles == null ? null : ImmutableSet.copyOf(roles);
    }

    public String getId() {
        return id;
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

    public Optional<Date> getLastUsedOn() {
        return lastUsedOn;
    }

    public Date getExpiresOn() {
        return expiresOn;
    }

    public Optional<String> getComment() {
        return comment;
    }

    public Set<String> getRoles() {
        return roles;
    }
}
