// Stand-in for the outside library type com.im.commons.db.datasource.BaseDataSource: a JDBC data source
// configured by driver class name, URL, user name and password (a Spring DriverManagerDataSource).
package com.im.commons.db.datasource;

import com.im.commons.db.DBType;

import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * A data source that opens a connection through the JDBC driver manager on each request and knows
 * its driver class name and the kind of database its URL points to.
 */
public class BaseDataSource extends DriverManagerDataSource {

    private String driverClassName;

    @Override
    public void setDriverClassName(String driverClassName) {
        super.setDriverClassName(driverClassName);
        this.driverClassName = driverClassName;
    }

    public String getDriverClassName() {
        return driverClassName;
    }

    /** The kind of database, from the URL's sub-protocol; null when the URL names none of them. */
    public DBType getDbType() {
        String url = getUrl();
        if (url == null) {
            return null;
        }
        if (url.startsWith("jdbc:derby:")) {
            return DBType.DERBY;
        }
        if (url.startsWith("jdbc:oracle:")) {
            return DBType.ORACLE;
        }
        if (url.startsWith("jdbc:sqlserver:")) {
            return DBType.SQLSERVER;
        }
        return null;
    }
}
