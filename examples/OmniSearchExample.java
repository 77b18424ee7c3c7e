// OmniSearch example: opens a connection through the Belretix driver, creates a small table,
// selects values, prints the counts and the SQL, and saves the criteria.
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import belretix.java.OmniSearch;
import belretix.java.Value;
import belretix.java.ValueList;

public class OmniSearchExample
{
  public static void main(String[] args) throws Exception
  {
    // Loading the driver class registers it with DriverManager before getConnection is called.
    Class.forName("belretix.jdbc.OdxJDBCDriver");
    Connection connection = DriverManager.getConnection("jdbc:belretix:target/example");
    Statement statement = connection.createStatement();
    statement.execute("drop table if exists customers");
    statement.execute("create table customers(id int, state varchar(2), age int)");
    // Row 4 has a null age, which OmniSearch lists under the text N/A.
    statement.execute("insert into customers values (1, 'TX', 30), (2, 'CA', 40), (3, 'NY', 30), (4, 'CA', null)");

    OmniSearch search = new OmniSearch(connection);
    search.setTable("customers");
    // With state as the distinct column, DISTINCT_COUNT counts the distinct states among the
    // selected rows.
    search.setDistinctColumn("state");
    ValueList ages = search.getValueList("age");
    for (Value value : ages.getValues())
    {
      System.out.println(value.getText() + ": " + value.count());
      // Every age but N/A is selected, so rows 1, 2 and 3 match. That gives 3 rows and 3 states,
      // TX, CA and NY. Each change updates the counts and notifies listeners.
      value.selected(!value.getText().equals("N/A"));
    }
    System.out.println("Rows: " + search.getCount(OmniSearch.ROW_COUNT) + ", states: " + search.getCount(OmniSearch.DISTINCT_COUNT));
    System.out.println(search.getSql());
    // Writes the criteria to the file. save() with no argument returns the same criteria as a
    // string.
    search.save("target/criteria.json");
    System.out.println("Saved: " + search.save());
    connection.close();
  }
}
