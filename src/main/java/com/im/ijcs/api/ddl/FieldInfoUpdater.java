package com.im.ijcs.api.ddl;

import com.im.ijcs.api.ddl.dto.AbstractEntityInfo;
import com.im.ijcs.api.ddl.dto.AbstractFieldInfo;

/**
 * Service (found through the default Lookup) that may change, in place, each field read from the
 * metadata.
 */
public interface FieldInfoUpdater {

    /**
     * Returns nothing, so any change must be made on the field object itself.
     */
    void updateFieldInfo(AbstractFieldInfo field, AbstractEntityInfo entity);
}
