package com.im.ijcs.impl.ddl;

import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.ddl.LazyLoader;
import com.im.commons.progress.DFFeedback;
import com.im.ijcs.api.ddl.DDLService;

/**
 * the LazyLoader interface's implementation that loads table definitions through the DDLService, bypassing its cache.
 *
 * @see com.im.commons.db.ddl.LazyLoader
 */
public class LazyLoaderImpl implements LazyLoader {

    private final DDLService ddlService;

    public LazyLoaderImpl(DDLService ddlService) {
        this.ddlService = ddlService;
    }

    /**
     * Always reads through the DDL service's uncached path, so each call yields current metadata.
     */
    public DBTableInfo loadDBTableInfo(String schema, String table, DFFeedback feedback) {
        return ddlService.getTableInfoIgnoreCache(schema, table, feedback);
    }


}
