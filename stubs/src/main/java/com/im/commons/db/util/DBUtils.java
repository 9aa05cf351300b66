// Stand-in for the outside library type com.im.commons.db.util.DBUtils: database helpers.
package com.im.commons.db.util;

import java.sql.SQLException;
import java.util.Collection;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.UncategorizedSQLException;
import org.springframework.jdbc.support.SQLExceptionTranslator;

/**
 * Static database helpers.
 */
public final class DBUtils {

    private static final String[] SEPARATORS = {",", ";", "|", "#", "~", "^", "!", "@"};

    private DBUtils() {
    }

    /**
     * Converts {@code ex} with the translator into a DataAccessException (an
     * UncategorizedSQLException when the translator does not recognise it), for the caller to throw.
     *
     * @param task what was being done, for the message
     * @param sql the SQL that failed, may be null
     */
    public static DataAccessException translate(SQLExceptionTranslator translator, String task, String sql, SQLException ex) {
        DataAccessException dae = translator.translate(task, sql, ex);
        return dae != null ? dae : new UncategorizedSQLException(task, sql, ex);
    }

    /**
     * A separator that occurs in none of the values: "," when possible, else another punctuation
     * character, else the shortest repetition of one that does not occur.
     */
    public static String findStringNotPresent(Collection<String> values) {
        for (int n = 1; ; n++) {
            for (String c : SEPARATORS) {
                String candidate = c.repeat(n);
                if (values.stream().noneMatch(v -> v != null && v.contains(candidate))) {
                    return candidate;
                }
            }
        }
    }
}
