package com.im.ijcs.api.ddl.dto;

import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.Set;

/**
 * Per-item role restrictions on visibility: item id to the roles that may see the item.
 */
public final class VisibilityRestrictionsInfo {

    private final Map<String, Set<String>> restrictions;

    /** restrictions may be null (no restrictions). */
    public VisibilityRestrictionsInfo(Map<String, Set<String>> restrictions) {
        // The map is copied, so later changes to the caller's map do not show here. The role sets
        // inside it are not copied, and ImmutableMap.copyOf throws on a null key or value.
        this.restrictions = restrictions == null ? ImmutableMap.of() : ImmutableMap.copyOf(restrictions);
    }

    /** True when no item is restricted. */
    public boolean isEmpty() {
        return restrictions.isEmpty();
    }

    /** The roles that may see the item, or null when the item is not restricted. */
    public Set<String> getItemRoles(String itemId) {
        // Returns null both for an unknown id and for an id with no restriction.
        return restrictions.get(itemId);
    }
}
