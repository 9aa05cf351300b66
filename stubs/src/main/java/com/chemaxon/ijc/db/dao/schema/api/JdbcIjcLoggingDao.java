// Stand-in for the outside library's JDBC implementation of IjcLoggingDao, over IJC_INVOCATION_LOG and IJC_CHANGE_LOG.
package com.chemaxon.ijc.db.dao.schema.api;

import static com.chemaxon.ijc.db.dao.schema.api.MetaTables.CHANGE_LOG;
import static com.chemaxon.ijc.db.dao.schema.api.MetaTables.INVOCATION_LOG;

import com.im.commons.db.ChangeLog;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Invocation records and the change records that point at them.
 */
final class JdbcIjcLoggingDao implements IjcLoggingDao {

    private final JdbcTemplate template;

    JdbcIjcLoggingDao(JdbcTemplate template) {
        this.template = template;
    }

    @Override
    public void logInvocation(String invocationPK, long durationMillis, Timestamp startTime, String description,
            String username, String schemaId) {
        MetaTables.ready(template).update("INSERT INTO " + INVOCATION_LOG
                + " (INVOCATION_PK, DURATION_MS, START_TIME, DESCRIPTION, USERNAME, SCHEMA_ID) VALUES (?, ?, ?, ?, ?, ?)",
                invocationPK, durationMillis, startTime, description, username, schemaId);
    }

    @Override
    public void logChanges(List<ChangeLog> changes) {
        List<Object[]> args = new ArrayList<>();
        for (ChangeLog c : changes) {
            args.add(new Object[]{c.getOperationId(), c.getParentInvocationPK(), c.getDuration(), c.getChangeType(),
                c.getShortDescription(), c.getDescription(), c.getNumber(), c.getPhysicalType(), c.getParentID()});
        }
        if (!args.isEmpty()) {
            MetaTables.ready(template).batchUpdate("INSERT INTO " + CHANGE_LOG + " (OPERATION_ID, INVOCATION_PK,"
                    + " DURATION_MS, CHANGE_TYPE, SHORT_DESCRIPTION, DESCRIPTION, NUMBER_VALUE, PHYSICAL_TYPE,"
                    + " PARENT_ID) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", args);
        }
    }
}
