/*
 * Lists the database kinds a JDBC data source can be marked as resembling, bound to XML as enum
 * values.
 */
package rallemex.iccube.builder.datasource.jdbc;

import jakarta.xml.bind.annotation.XmlEnum;

@XmlEnum
public enum OlapBuilderJdbcSimilarTo
{
    ACCESS_JDK, AWS_REDSHIFT, DB2, HIVE, HYPER_SQL, MYSQL, ORACLE, POSTGRES, SQL_SERVER, SYBASE, KYLIN, SAP_SQL_ANYWHERE,
    SNOWFLAKE, SIMBA_BIGQUERY, PLAIN_SQL, TRINO, ATHENA
}
