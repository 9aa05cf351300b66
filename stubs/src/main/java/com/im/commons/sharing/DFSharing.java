// Stand-in for the outside library type com.im.commons.sharing.DFSharing: how an item is shared.
package com.im.commons.sharing;

import com.google.common.collect.ImmutableSet;
import java.util.Collection;
import java.util.Objects;
import java.util.Set;

/**
 * Sharing of a user's item: private to its owner, shared with everyone, or shared with the users
 * of some roles only. Stored as its int code; sharing with roles has the {@link #SHARED} code and
 * names the roles.
 */
public final class DFSharing {
    /** Only the owner sees the item. */
    public static final DFSharing PRIVATE = new DFSharing(0, ImmutableSet.of());
    /** Every user sees the item. */
    public static final DFSharing SHARED = new DFSharing(1, ImmutableSet.of());

    private static final DFSharing[] CODES = {PRIVATE, SHARED};

    private final int code;
    private final Set<String> roles;

    private DFSharing(int code, Set<String> roles) {
        this.code = code;
        this.roles = roles;
    }

    /** Shared with the users who have one of the roles; with no role, shared with everyone. */
    public static DFSharing withRoles(Collection<String> roles) {
        return new DFSharing(SHARED.code, ImmutableSet.copyOf(roles));
    }

    public int getCode() {
        return code;
    }

    /** The roles a shared item is shared with; empty when it is private or shared with everyone. */
    public Set<String> getRoles() {
        return roles;
    }

    /** The constant with the given code; IllegalArgumentException for an unknown code. */
    public static DFSharing fromCode(int code) {
        for (DFSharing s : CODES) {
            if (s.code == code) {
                return s;
            }
        }
        throw new IllegalArgumentException("Unknown sharing code: " + code);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DFSharing && ((DFSharing) o).code == code && ((DFSharing) o).roles.equals(roles);
    }

    @Override
    public int hashCode() {
        return Objects.hash(code, roles);
    }

    @Override
    public String toString() {
        return code == PRIVATE.code ? "PRIVATE" : roles.isEmpty() ? "SHARED" : "SHARED" + roles;
    }
}
