/*
 * Maps each supported platform to a gsqlparser vendor constant and a version string. Several
 * platforms share a vendor: BIGQUERY and TRINO parse as ANSI, DATABRICKS, ATHENA and FOUNDRY as
 * Hive, and YELLOWBRICK as PostgreSQL. Because of this, getDb alone cannot tell those platforms
 * apart.
 */
package com.quabevel.pro.platform.gsqlwrapper.api;

import gudusoft.gsqlparser.EDbVendor;

public enum PlatformDb {
    ANSI(EDbVendor.dbvansi, "SQL2008"),
    HIVE(EDbVendor.dbvhive, "2.0"),
    GREENPLUM(EDbVendor.dbvgreenplum, "4.3"),
    MSSQL(EDbVendor.dbvmssql, "12.0"),
    POSTGRES(EDbVendor.dbvpostgresql, "9.2"),
    NETEZZA(EDbVendor.dbvnetezza, "6.0"),
    REDSHIFT(EDbVendor.dbvredshift, "2012.12.01"),
    SNOWFLAKE(EDbVendor.dbvsnowflake, "3.2"),
    DB2(EDbVendor.dbvdb2, "10.0"),
    BIGQUERY(EDbVendor.dbvansi, "1.0"),
    YELLOWBRICK(EDbVendor.dbvpostgresql, "9.2"),
    DATABRICKS(EDbVendor.dbvhive, "2.0"),
    TRINO(EDbVendor.dbvansi, "SQL2016"),
    ATHENA(EDbVendor.dbvhive, "2.0"),
    ORACLE(EDbVendor.dbvoracle, "12.1.0.1"),
    TERADATA(EDbVendor.dbvteradata, "16.0"),
    MYSQL(EDbVendor.dbvmysql, "8.0"),
    FOUNDRY(EDbVendor.dbvhive, "2.0");

    private final EDbVendor db;
    private final String version;

    PlatformDb(EDbVendor dbvendor, String version) {
        db = dbvendor;
        this.version = version;
    }

    /**
     * Platforms sharing a vendor get identical parsing from anything keyed on this value.
     */
    public EDbVendor getDb() {
        return db;
    }

    public String getVersion() {
        return version;
    }
}
