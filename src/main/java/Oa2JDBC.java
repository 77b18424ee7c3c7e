/*
 * Static helpers that walk a JDBC session step by step: getConnection loads the driver and opens a
 * connection, createStatement and execute run SQL, getResultSet, nextRow and the typed getters
 * read rows, and the metadata helpers describe columns. The close helpers release the result set,
 * statement and connection in that order. getErrorCode and getErrorMessage turn any caught
 * Throwable into plain values. The only shared state is the trace writer that setTraceFile
 * installs as DriverManager's log writer for the whole JVM.
 */
import java.io.FileWriter;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import belretix.jdbc.OdxJDBCResultSetMetaData;
import belretix.jdbc.OdxJDBCStatement;

/**
 * Static pass-through wrappers over JDBC and the Belretix driver, with every call declared as
 * throwing Exception, so callers handle failures in one generic way.
 */
public class Oa2JDBC
{
  /**
   * Kept so a later setTraceFile can close the writer it replaces.
   */
  private static PrintWriter m_traceWriter;

  /**
   * Holds no state, since every method is static.
   */
  public Oa2JDBC()
  {
  }
  
  public static Connection getConnection(String environment, String options)
  throws Exception
  {
    // The driver class is loaded on every call; the environment string is used unchanged as the
    // connection URL.
    Class.forName("belretix.jdbc.OdxJDBCDriver");
    if(options == null)
    {
      /**
       ** Use the default options
       **/
      return DriverManager.getConnection(environment);
    }
    else
    {
      /**
       ** Build the Properties object
       **/
      Properties props = new Properties();
      // The whole options string travels in this single property.
      props.setProperty("HOSTOACONNECTOPTIONS", options);
      return DriverManager.getConnection(environment, props);
    }
  }
  
  public static String getEnvironmentFile(Connection conn)
  throws Exception
  {
    // The environment file is reported as the connection's catalog.
    return conn.getCatalog();
  }
  
  public static Statement createStatement(Connection conn)
  throws Exception
  {
    return conn.createStatement();
  }
  
  public static boolean execute(Statement stmt, String sql)
  throws Exception
  {
    // true means a result set is available through getResultSet; false means getUpdateCount
    // applies.
    return stmt.execute(sql);
  }
  
  public static int[] getBelretixStatus(Statement stmt)
  throws Exception
  {
    // Fails with ClassCastException unless the statement came from the Belretix driver.
    return ((OdxJDBCStatement)stmt).getBelretixStatus();
  }
  
  public static int getUpdateCount(Statement stmt)
  throws Exception
  {
    // Under JDBC this is -1 when the current result is a result set or there are no more results.
    return stmt.getUpdateCount();
  }
  
  public static ResultSet getResultSet(Statement stmt)
  throws Exception
  {
    return stmt.getResultSet();
  }
  
  public static ResultSetMetaData getResultSetMetaData(ResultSet rs)
  throws Exception
  {
    return rs.getMetaData();
  }
  
  public static int getResultColumnCount(ResultSetMetaData rsMeta)
  throws Exception
  {
    // Column indexes passed to the other helpers run from 1 to this count.
    return rsMeta.getColumnCount();
  }
  
  /**
   * The methods taking OdxJDBCResultSetMetaData need metadata from the Belretix driver; a plain
   * ResultSetMetaData must be cast by the caller first.
   */
  public static int getResultColumnType(OdxJDBCResultSetMetaData rsMeta, int index)
  throws Exception
  {
    return rsMeta.getType(index);
  }
  
  public static int getResultColumnSubtype(OdxJDBCResultSetMetaData rsMeta, int index)
  throws Exception
  {
    return rsMeta.getSubtype(index);
  }
  
  public static String getResultColumnEnvironment(OdxJDBCResultSetMetaData rsMeta, int index)
  throws Exception
  {
    // Environment maps to the JDBC catalog name.
    return rsMeta.getCatalogName(index);
  }
  
  public static String getResultColumnDatabase(OdxJDBCResultSetMetaData rsMeta, int index)
  throws Exception
  {
    // Database maps to the JDBC schema name.
    return rsMeta.getSchemaName(index);
  }
  
  public static String getResultColumnTable(OdxJDBCResultSetMetaData rsMeta, int index)
  throws Exception
  {
    return rsMeta.getTableName(index);
  }
  
  public static String getResultColumnName(OdxJDBCResultSetMetaData rsMeta, int index)
  throws Exception
  {
    return rsMeta.getColumnName(index);
  }
  
  public static String getResultColumnAlias(OdxJDBCResultSetMetaData rsMeta, int index)
  throws Exception
  {
    return rsMeta.getAlias(index);
  }
  
  public static int getResultColumnDatatype(OdxJDBCResultSetMetaData rsMeta, int index)
  throws Exception
  {
    return rsMeta.getOaDatatype(index);
  }
  
  public static int getResultColumnLength(OdxJDBCResultSetMetaData rsMeta, int index)
  throws Exception
  {
    return rsMeta.getOaLength(index);
  }
  
  public static int getResultColumnUsage(OdxJDBCResultSetMetaData rsMeta, int index)
  throws Exception
  {
    return rsMeta.getUsage(index);
  }
  
  public static int getResultColumnOccur(OdxJDBCResultSetMetaData rsMeta, int index)
  throws Exception
  {
    return rsMeta.getOccurrences(index);
  }
  
  public static String getResultColumnOptions(OdxJDBCResultSetMetaData rsMeta, int index)
  throws Exception
  {
    return rsMeta.getOptions(index);
  }
  
  public static int getResultColumnScale(ResultSetMetaData rsMeta, int index)
  throws Exception
  {
    // Scale is standard JDBC, so it takes plain metadata with no cast.
    return rsMeta.getScale(index);
  }
  
  public static int getResultColumnReqDatatype(OdxJDBCResultSetMetaData rsMeta, int index)
  throws Exception
  {
    return rsMeta.getRequiredDatatype(index);
  }
  
  public static int getResultColumnReqLength(OdxJDBCResultSetMetaData rsMeta, int index)
  throws Exception
  {
    return rsMeta.getRequiredLength(index);
  }
  
  public static int getResultColumnReqUsage(OdxJDBCResultSetMetaData rsMeta, int index)
  throws Exception
  {
    return rsMeta.getRequiredUsage(index);
  }
  
  public static String getResultColumnReqOptions(OdxJDBCResultSetMetaData rsMeta, int index)
  throws Exception
  {
    return rsMeta.getRequiredOptions(index);
  }
  
  public static boolean nextRow(ResultSet rs)
  throws Exception
  {
    // Must be called before the first getter; returns false once the rows are exhausted.
    return rs.next();
  }
  
  public static String getString(ResultSet rs, int index)
  throws Exception
  {
    return rs.getString(index);
  }
  
  public static long getLong(ResultSet rs, int index)
  throws Exception
  {
    // Numeric getters return 0 for SQL NULL, so wasNull must be checked to tell the two apart.
    return rs.getLong(index);
  }
  
  public static int getInt(ResultSet rs, int index)
  throws Exception
  {
    return rs.getInt(index);
  }
  
  public static short getShort(ResultSet rs, int index)
  throws Exception
  {
    return rs.getShort(index);
  }
  
  public static double getDouble(ResultSet rs, int index)
  throws Exception
  {
    return rs.getDouble(index);
  }
  
  public static float getFloat(ResultSet rs, int index)
  throws Exception
  {
    return rs.getFloat(index);
  }
  
  public static boolean wasNull(ResultSet rs)
  throws Exception
  {
    // Refers to the most recent getter call on the same result set.
    return rs.wasNull();
  }
  
  public static DatabaseMetaData getDatabaseMetaData(Connection conn)
  throws Exception
  {
    return conn.getMetaData();
  }
  
  public static String getDatabaseProductVersion(DatabaseMetaData dbMeta)
  throws Exception
  {
    return dbMeta.getDatabaseProductVersion();
  }
  
  public static void closeResultSet(ResultSet rs)
  throws Exception
  {
    rs.close();
  }
  
  public static void closeStatement(Statement stmt)
  throws Exception
  {
    stmt.close();
  }
  
  public static void disconnect(Connection conn)
  throws Exception
  {
    conn.close();
  }
  
  public static int getErrorCode(Throwable t)
  {
    // 0 is returned for anything that is not an SQLException.
    int errorCode = 0;
    if(t instanceof SQLException)
    {
      errorCode = ((SQLException)t).getErrorCode();
    }
    return errorCode;
  }
  
  public static String getErrorMessage(Throwable t)
  {
    // May be null when the Throwable has no message.
    return t.getMessage();
  }
  
  public static String getMemoryInfo()
  {
    // Values are in bytes, joined as "Free: 100,Total: 200,Max: 400".
    return "Free: " + Runtime.getRuntime().freeMemory() + ",Total: " + Runtime.getRuntime().totalMemory() + ",Max: " + Runtime.getRuntime().maxMemory();
  }
  
  public static void setTraceFile(String fileName)
  throws Exception
  {
    // The trace file is opened in append mode; the writer of an earlier call is closed, which
    // flushes it.
    PrintWriter earlier = m_traceWriter;
    m_traceWriter = new PrintWriter(new FileWriter(fileName, true));
    // The new writer is installed before the old one is closed, so driver logging never goes to a
    // closed writer; it has no autoflush, so output is buffered until closed.
    DriverManager.setLogWriter(m_traceWriter);
    if(earlier != null)
      earlier.close();
  }
}
