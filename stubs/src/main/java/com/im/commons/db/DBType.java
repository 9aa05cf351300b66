// Stand-in for the outside library type com.im.commons.db.DBType: the kinds of database a platform speaks.
package com.im.commons.db;

/** Database kinds; this project runs on DERBY, the others are named by the code's branches. */
public enum DBType {
    DERBY,
    ORACLE,
    SQLSERVER
}
