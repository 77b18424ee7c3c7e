// Oa2JDBC example: connects through the Belretix driver, creates and fills a table, queries it
// and prints the Belretix column attributes and the rows.
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import belretix.jdbc.OdxJDBCResultSetMetaData;

public class Oa2JDBCExample
{
  public static void main(String[] args) throws Exception
  {
    // A null second argument passes no connection options. The environment file is created under
    // target/example.
    Connection conn = Oa2JDBC.getConnection("jdbc:belretix:target/example", null);
    Statement stmt = Oa2JDBC.createStatement(conn);
    // Dropping the table first lets the example run again on the same environment file.
    Oa2JDBC.execute(stmt, "drop table if exists parts");
    Oa2JDBC.execute(stmt, "create table parts(id int, name varchar(10))");
    Oa2JDBC.execute(stmt, "insert into parts values (1, 'bolt'), (2, 'nut')");
    // The two-row insert should give an update count of 2.
    System.out.println("Inserted: " + Oa2JDBC.getUpdateCount(stmt));

    Oa2JDBC.execute(stmt, "select id, name from parts");
    ResultSet rs = Oa2JDBC.getResultSet(stmt);
    // The cast is needed because the Belretix column accessors take OdxJDBCResultSetMetaData
    // rather than plain ResultSetMetaData.
    OdxJDBCResultSetMetaData meta = (OdxJDBCResultSetMetaData)Oa2JDBC.getResultSetMetaData(rs);
    // Result columns are numbered from 1, as in JDBC.
    for(int i = 1; i <= Oa2JDBC.getResultColumnCount(meta); i++)
    {
      System.out.println(Oa2JDBC.getResultColumnAlias(meta, i) + ": datatype " + Oa2JDBC.getResultColumnDatatype(meta, i)
                         + ", length " + Oa2JDBC.getResultColumnLength(meta, i) + ", usage " + Oa2JDBC.getResultColumnUsage(meta, i));
    }
    // nextRow moves to the next row and returns false after the last one.
    while(Oa2JDBC.nextRow(rs))
    {
      System.out.println(Oa2JDBC.getInt(rs, 1) + " " + Oa2JDBC.getString(rs, 2));
    }
    Oa2JDBC.disconnect(conn);
  }
}
