// Stand-in for the vendor enum of the commercial gsqlparser, which no registry serves.
// It holds only the constants this program names; nothing else of that parser is used.
package gudusoft.gsqlparser;

public enum EDbVendor {
    dbvansi,
    dbvhive,
    dbvgreenplum,
    dbvmssql,
    dbvpostgresql,
    dbvnetezza,
    dbvredshift,
    dbvsnowflake,
    dbvdb2,
    dbvoracle,
    dbvteradata,
    dbvmysql
}
