package com.im.ijcs.api.util;

import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.List;

import org.springframework.security.core.GrantedAuthority;

/**
 * The user on whose behalf the read calls of the DDL service run: a user name and the roles that
 * decide which shared items the user sees.
 */
public class DFUser {

    private final String username;
    private final List<GrantedAuthority> roles;

    /**
     * @param roles the user's roles; null means none
     */
    public DFUser(String username, Collection<? extends GrantedAuthority> roles) {
        this.username = username;
        // Copied, so later changes to the caller's collection do not show here. A null role in the
        // collection throws NullPointerException.
        this.roles = roles == null ? ImmutableList.of() : ImmutableList.copyOf(roles);
    }

    public String getUsername() {
        return username;
    }

    /** The roles, never null. */
    public Collection<? extends GrantedAuthority> getRoles() {
        return roles;
    }
}
