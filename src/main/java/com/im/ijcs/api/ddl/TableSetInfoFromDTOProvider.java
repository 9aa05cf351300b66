package com.im.ijcs.api.ddl;

import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.ijcs.api.ddl.dto.EntityInfo;

import java.util.List;

/**
 * Service (found through the default Lookup) that builds an entity's table set from the entity
 * and its table infos. It runs with a {@link TableManagerAccessor} bound.
 */
public interface TableSetInfoFromDTOProvider {

    /**
     * @param tableInfos the entity's tables, the primary table first
     * @return the table set, or null if the entity is not recognised
     */
    TableSetInfo createTsi(EntityInfo ei, List<DBTableInfo> tableInfos);
}
