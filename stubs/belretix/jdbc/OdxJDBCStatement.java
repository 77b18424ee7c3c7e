/*
 * Stand-in for the Belretix driver's statement: every statement of the stand-in driver
 * (OdxJDBCDriver) implements it over an H2 statement.
 */
package belretix.jdbc;

import java.sql.SQLException;
import java.sql.Statement;

public interface OdxJDBCStatement extends Statement
{
  /**
   * The status of the last execute: {0, update count} after one that ran (update count -1 after a
   * query), {SQL error code, -1} after one that failed; null before any execute.
   */
  int[] getBelretixStatus()
  throws SQLException;
}
