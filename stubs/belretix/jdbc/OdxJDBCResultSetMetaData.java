/*
 * Stand-in for the Belretix driver's result set metadata: the Belretix members are answered from
 * the standard ones that H2 gives. What H2 has no counterpart for is plain (subtype and usage 0,
 * one occurrence, no options), and the required attributes equal the column's own, since the
 * stand-in converts nothing.
 */
package belretix.jdbc;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public interface OdxJDBCResultSetMetaData extends ResultSetMetaData
{
  default int getType(int column)
  throws SQLException
  {
    return getColumnType(column);
  }

  default int getSubtype(int column)
  throws SQLException
  {
    return 0;
  }

  default String getAlias(int column)
  throws SQLException
  {
    return getColumnLabel(column);
  }

  default int getOaDatatype(int column)
  throws SQLException
  {
    return getColumnType(column);
  }

  default int getOaLength(int column)
  throws SQLException
  {
    return getPrecision(column);
  }

  default int getUsage(int column)
  throws SQLException
  {
    return 0;
  }

  default int getOccurrences(int column)
  throws SQLException
  {
    return 1;
  }

  default String getOptions(int column)
  throws SQLException
  {
    return "";
  }

  default int getRequiredDatatype(int column)
  throws SQLException
  {
    return getOaDatatype(column);
  }

  default int getRequiredLength(int column)
  throws SQLException
  {
    return getOaLength(column);
  }

  default int getRequiredUsage(int column)
  throws SQLException
  {
    return getUsage(column);
  }

  default String getRequiredOptions(int column)
  throws SQLException
  {
    return getOptions(column);
  }
}
