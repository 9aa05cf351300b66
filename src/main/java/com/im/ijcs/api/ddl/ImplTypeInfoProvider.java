package com.im.ijcs.api.ddl;

import com.im.ijcs.api.ddl.dto.ImplTypeInfo;

/**
 * Service (found through the default Lookup) that maps an item's implementation type to the DTO
 * class that reads it.
 */
public interface ImplTypeInfoProvider {

    /** The subclass of baseClass for implType, or null if this provider does not handle it. */
    <T extends ImplTypeInfo> Class<? extends T> getType(Class<T> baseClass, String implType);
}
