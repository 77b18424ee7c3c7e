/*
 * Tests the Oa2JDBC static wrapper against a Belretix environment in a temporary folder. It covers
 * connection options, statement status and update counts, and the Belretix result-column
 * attributes and row getters. It also checks database metadata, driver tracing and the memory
 * report. Each test opens its own connection through environment() and disconnects at the end.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import belretix.jdbc.OdxJDBCResultSetMetaData;

class Oa2JDBCTest
{
  @TempDir
  Path folder;

  /**
   * The URL is the driver prefix followed by the environment path, and getEnvironmentFile returns
   * that path without the prefix.
   */
  private String environment()
  {
    return "jdbc:belretix:" + folder.resolve("oa2");
  }

  @Test
  void connectWithAndWithoutOptions() throws Exception
  {
    Connection conn = Oa2JDBC.getConnection(environment(), null);
    assertEquals(folder.resolve("oa2").toString(), Oa2JDBC.getEnvironmentFile(conn));
    assertTrue(conn.getAutoCommit());
    Oa2JDBC.disconnect(conn);
    assertTrue(conn.isClosed());

    // The options string AUTOCOMMIT=FALSE turns off autocommit, which is on when no options are
    // given.
    conn = Oa2JDBC.getConnection(environment(), "AUTOCOMMIT=FALSE");
    assertFalse(conn.getAutoCommit());
    Oa2JDBC.disconnect(conn);

    // An unknown setting is rejected with error code 90113, and the message names the setting.
    SQLException e = assertThrows(SQLException.class, () -> Oa2JDBC.getConnection(environment(), "NOSUCHOPTION=1"));
    assertEquals(90113, Oa2JDBC.getErrorCode(e));
    assertTrue(Oa2JDBC.getErrorMessage(e).startsWith("Unsupported connection setting \"NOSUCHOPTION\""));
  }

  @Test
  void executeAndStatus() throws Exception
  {
    Connection conn = Oa2JDBC.getConnection(environment(), null);
    Statement stmt = Oa2JDBC.createStatement(conn);
    assertFalse(Oa2JDBC.execute(stmt, "create table t(id int, name varchar(10))"));
    assertFalse(Oa2JDBC.execute(stmt, "insert into t values (1, 'a'), (2, 'b')"));
    // getBelretixStatus returns the error code and the update count: {0, 2} after a successful
    // two-row insert.
    assertArrayEquals(new int[] {0, 2}, Oa2JDBC.getBelretixStatus(stmt));
    assertEquals(2, Oa2JDBC.getUpdateCount(stmt));

    SQLException e = assertThrows(SQLException.class, () -> Oa2JDBC.execute(stmt, "insert into nosuch values (1)"));
    // After a failure the first element is the exception's error code, 42102 for a missing table,
    // and the update count is -1.
    assertArrayEquals(new int[] {e.getErrorCode(), -1}, Oa2JDBC.getBelretixStatus(stmt));
    assertEquals(42102, e.getErrorCode());

    assertTrue(Oa2JDBC.execute(stmt, "select id from t"));
    // A successful query has no update count, so its status is {0, -1}.
    assertArrayEquals(new int[] {0, -1}, Oa2JDBC.getBelretixStatus(stmt));
    Oa2JDBC.closeStatement(stmt);
    Oa2JDBC.disconnect(conn);
  }

  @Test
  void queryResult() throws Exception
  {
    Connection conn = Oa2JDBC.getConnection(environment(), null);
    Statement stmt = Oa2JDBC.createStatement(conn);
    Oa2JDBC.execute(stmt, "create table items(id bigint, name varchar(12), qty smallint, price double, weight real, code int)");
    Oa2JDBC.execute(stmt, "insert into items values (7, 'bolt', 3, 2.5, 0.25, null)");
    Oa2JDBC.execute(stmt, "select id, name as label, qty, price, weight, code from items");
    ResultSet rs = Oa2JDBC.getResultSet(stmt);
    OdxJDBCResultSetMetaData meta = (OdxJDBCResultSetMetaData)Oa2JDBC.getResultSetMetaData(rs);

    assertEquals(6, Oa2JDBC.getResultColumnCount(meta));
    // For the varchar(12) name column, the type, the datatype and the requested datatype are all
    // VARCHAR, and both lengths are 12.
    assertEquals(Types.VARCHAR, Oa2JDBC.getResultColumnType(meta, 2));
    assertEquals(Types.VARCHAR, Oa2JDBC.getResultColumnDatatype(meta, 2));
    assertEquals(Types.VARCHAR, Oa2JDBC.getResultColumnReqDatatype(meta, 2));
    assertEquals(12, Oa2JDBC.getResultColumnLength(meta, 2));
    assertEquals(12, Oa2JDBC.getResultColumnReqLength(meta, 2));
    // The alias is the select-list name "label", while the name, table, database and environment
    // describe the source column. Here the environment is the file's base name, oa2.
    assertEquals("label", Oa2JDBC.getResultColumnAlias(meta, 2));
    assertEquals("name", Oa2JDBC.getResultColumnName(meta, 2));
    assertEquals("items", Oa2JDBC.getResultColumnTable(meta, 2));
    assertEquals("public", Oa2JDBC.getResultColumnDatabase(meta, 2));
    assertEquals("oa2", Oa2JDBC.getResultColumnEnvironment(meta, 2));
    assertEquals(0, Oa2JDBC.getResultColumnSubtype(meta, 2));
    assertEquals(0, Oa2JDBC.getResultColumnUsage(meta, 2));
    assertEquals(0, Oa2JDBC.getResultColumnReqUsage(meta, 2));
    assertEquals(1, Oa2JDBC.getResultColumnOccur(meta, 2));
    assertEquals("", Oa2JDBC.getResultColumnOptions(meta, 2));
    assertEquals("", Oa2JDBC.getResultColumnReqOptions(meta, 2));
    // The double price column reports a scale of 0.
    assertEquals(0, Oa2JDBC.getResultColumnScale(meta, 4));

    assertTrue(Oa2JDBC.nextRow(rs));
    assertEquals(7L, Oa2JDBC.getLong(rs, 1));
    assertEquals("bolt", Oa2JDBC.getString(rs, 2));
    assertEquals((short)3, Oa2JDBC.getShort(rs, 3));
    assertEquals(2.5, Oa2JDBC.getDouble(rs, 4));
    assertEquals(0.25f, Oa2JDBC.getFloat(rs, 5));
    // wasNull refers only to the last getter, so it is false after the non-null float.
    assertFalse(Oa2JDBC.wasNull(rs));
    // The null int is returned as 0, and only wasNull tells it apart from a real zero.
    assertEquals(0, Oa2JDBC.getInt(rs, 6));
    assertTrue(Oa2JDBC.wasNull(rs));
    // The single inserted row is the only one, so a second nextRow returns false.
    assertFalse(Oa2JDBC.nextRow(rs));
    Oa2JDBC.closeResultSet(rs);
    Oa2JDBC.disconnect(conn);
  }

  @Test
  void databaseMetaDataMemoryAndTrace() throws Exception
  {
    Path trace = folder.resolve("trace.log");
    // setTraceFile sends driver tracing to the file. The finally clears the DriverManager log
    // writer so later tests do not trace.
    Oa2JDBC.setTraceFile(trace.toString());
    try
    {
      Connection conn = Oa2JDBC.getConnection(environment(), null);
      assertTrue(Oa2JDBC.getDatabaseProductVersion(Oa2JDBC.getDatabaseMetaData(conn)).startsWith("2.2.224"));
      Oa2JDBC.disconnect(conn);
    }
    finally
    {
      DriverManager.setLogWriter(null);
    }
    // The trace records the getConnection call with its full URL.
    assertTrue(Files.readString(trace).contains("DriverManager.getConnection(\"" + environment() + "\")"));
    // The memory report has the form Free: n,Total: n,Max: n.
    assertTrue(Oa2JDBC.getMemoryInfo().matches("Free: \\d+,Total: \\d+,Max: \\d+"));
  }
}
