// Stand-in for the outside library type IjcLoggingDao: DAO over the invocation and change log.
package com.chemaxon.ijc.db.dao.schema.api;

import com.im.commons.db.ChangeLog;
import java.sql.Timestamp;
import java.util.List;

/**
 * Log of schema modifications: one record per invocation and one per change.
 */
public interface IjcLoggingDao {

    void logInvocation(String invocationPK, long durationMillis, Timestamp startTime, String description,
            String username, String schemaId);

    void logChanges(List<ChangeLog> changes);
}
