/*
 * Tests OmniSearch on a customers table of five rows, created fresh in each test's temporary
 * environment. It checks value lists and their counts, and how selections and criteria change the
 * row counts and the generated SQL. It also covers custom-SQL lists, ranges, save and open,
 * listeners and error messages. The static log writer is cleared after each test so a trace set in
 * one test does not reach the next.
 */
package belretix.java;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OmniSearchTest
{
  @TempDir
  Path _folder;

  private Connection _connection;
  private OmniSearch _search;

  @BeforeEach
  void createTable() throws Exception
  {
    Class.forName("belretix.jdbc.OdxJDBCDriver");
    _connection = DriverManager.getConnection("jdbc:belretix:" + _folder.resolve("search"));
    _connection.createStatement().execute("create table customers(id int, state varchar(2), age int)");
    PreparedStatement insert = _connection.prepareStatement("insert into customers values (?, ?, ?)");
    // States are CA 2, NY 2, TX 1, and ages are 30 three times, 40 once and null once. Every
    // expected count string follows from these rows.
    Object[][] rows = {{1, "TX", 30}, {2, "CA", 40}, {3, "NY", 30}, {4, "CA", null}, {5, "NY", 30}};
    for (Object[] row : rows)
    {
      for (int i = 0; i < row.length; i++)
        insert.setObject(i + 1, row[i]);
      insert.executeUpdate();
    }
    _search = new OmniSearch(_connection);
    _search.setTable("customers");
  }

  @AfterEach
  void close() throws Exception
  {
    OmniSearch.setLogWriter(null);
    _connection.close();
  }

  /**
   * Formats each value as text=count with * after selected ones, such as "CA=2* NY=2 TX=1". The
   * trim drops the last space.
   */
  private static String texts(Value[] values)
  {
    StringBuilder sb = new StringBuilder();
    for (Value value : values)
      sb.append(value.getText()).append('=').append(value.count()).append(value.selected() ? "* " : " ");
    return (sb.toString().trim());
  }

  @Test
  void selectingValuesSetsCountAndSql() throws Exception
  {
    ValueList states = _search.getValueList("state");
    assertEquals("CA=2 NY=2 TX=1", texts(states.getValues()));
    // The null age comes first as N/A, ahead of 30 and 40.
    assertEquals("N/A=1 30=3 40=1", texts(_search.getValueList("age").getValues()));

    // Index 0 is CA, with 2 rows. One value is written as "=", and two values as "in".
    states.getValues()[0].selected(true);
    assertEquals(2, _search.getCount(OmniSearch.ROW_COUNT));
    assertEquals("select count(*) from customers where state = 'CA'", _search.getSql());

    states.getValues()[1].selected(true);
    // CA and NY together match rows 2 to 5, which gives 4.
    assertEquals(4, _search.getCount(OmniSearch.ROW_COUNT));
    assertEquals("select count(*) from customers where state in ('CA','NY')", _search.getSql());

    // the other list follows the selection, and reading it keeps the count
    assertEquals("N/A=1 30=2 40=1", texts(_search.getValueList("age").getValues()));
    assertEquals(4, _search.getCount(OmniSearch.ROW_COUNT));

    states.getValues()[0].selected(false);
    // Clearing CA leaves NY, rows 3 and 5, which gives 2.
    assertEquals(2, _search.getCount(OmniSearch.ROW_COUNT));
    assertEquals("select count(*) from customers where state = 'NY'", _search.getSql());
  }

  @Test
  void notAvailableValueSelectsNullRows() throws Exception
  {
    ValueList ages = _search.getValueList("age");
    // N/A becomes "age is null". Only row 4, which is CA, has a null age.
    ages.getValues()[0].selected(true);
    assertEquals("select count(*) from customers where age is null", _search.getSql());
    assertEquals("CA=1", texts(_search.getValueList("state").getValues()));

    ages.getValues()[2].selected(true);
    // N/A combined with 40 becomes a bracketed "or", matching rows 2 and 4, both CA.
    assertEquals("select count(*) from customers where (age = '40' or age is null)", _search.getSql());
    assertEquals("CA=2", texts(_search.getValueList("state").getValues()));
    assertEquals(2, _search.getCount(OmniSearch.ROW_COUNT));
  }

  @Test
  void schemaQualifiedTable() throws Exception
  {
    _connection.createStatement().execute("create schema sales");
    _connection.createStatement().execute("create table sales.orders(id int, state varchar(2))");
    _connection.createStatement().execute("insert into sales.orders values (1, 'TX'), (2, 'TX')");
    // A schema-qualified table is accepted and returned as given.
    _search.setTable("sales.orders");
    assertEquals("sales.orders", _search.getTable());
    assertEquals("TX=2", texts(_search.getValueList("state").getValues()));
  }

  @Test
  void distinctColumnCounts() throws Exception
  {
    ValueList ages = _search.getValueList("age");
    ages.getValues()[1].selected(true);
    // Index 1 is age 30, with 3 rows. With no distinct column, COUNT gives the row count and
    // DISTINCT_COUNT throws.
    assertEquals(3, _search.getCount(OmniSearch.COUNT));
    SQLException e = assertThrows(SQLException.class, () -> _search.getCount(OmniSearch.DISTINCT_COUNT));
    assertEquals("There is no distinct column.", e.getMessage());

    _search.setDistinctColumn("state");
    // Adding 40 matches rows 1, 2, 3 and 5, which gives 4 rows over 3 distinct states. COUNT now
    // returns the distinct count.
    ages.getValues()[2].selected(true);
    assertEquals(4, _search.getCount(OmniSearch.ROW_COUNT));
    assertEquals(3, _search.getCount(OmniSearch.DISTINCT_COUNT));
    assertEquals(3, _search.getCount(OmniSearch.COUNT));
    assertEquals("select count(*), count(distinct state) from customers where age in ('30','40')", _search.getSql());
  }

  @Test
  void keywordAndFreeCriteria() throws Exception
  {
    // setCriteria takes a column and a comma list of quoted values, which becomes "state in
    // (...)".
    _search.setCriteria("state", "'CA','NY'");
    assertEquals(4, _search.getCount(OmniSearch.ROW_COUNT));
    _search.setCriteria("age", "30");
    // The unquoted 30 is written as '30', and criteria are joined with "and". Only NY rows 3 and 5
    // have age 30.
    assertEquals(2, _search.getCount(OmniSearch.ROW_COUNT));
    assertEquals("select count(*) from customers where state in ('CA','NY') and age = '30'", _search.getSql());

    _search.clearCriteria("age");
    assertEquals(4, _search.getCount(OmniSearch.ROW_COUNT));
    // addCriteria adds free SQL text. With CA and NY, id > 2 keeps rows 3, 4 and 5.
    _search.addCriteria("id > 2");
    assertEquals(3, _search.getCount(OmniSearch.ROW_COUNT));
    assertEquals("select count(*) from customers where state in ('CA','NY') and id > 2", _search.getSql());
    // removeCriteria removes a free criterion given the same text.
    _search.removeCriteria("id > 2");
    assertEquals(4, _search.getCount(OmniSearch.ROW_COUNT));

    _search.addCriteria("id > 2");
    // clearCriteria with no argument drops the column criteria but keeps the free one, so id > 2
    // alone gives rows 3, 4 and 5.
    _search.clearCriteria();
    assertEquals(3, _search.getCount(OmniSearch.ROW_COUNT));
    assertEquals("select count(*) from customers where id > 2", _search.getSql());
  }

  @Test
  void sqlValueListsAndRanges() throws Exception
  {
    _search.addCriteria("state <> 'TX'");
    // The custom query selects the count and then the state twice. %CRITERIA% takes the current
    // criteria, so TX is left out.
    ValueList states = _search.getValueList("select count(*), state, state from customers where %CRITERIA% group by state", 1, 2, 0);
    assertEquals("CA=2 NY=2", texts(states.getValues()));

    RangeValues ages = _search.getRangeValues("age");
    assertEquals(4, _search.getCount(OmniSearch.ROW_COUNT));
    // With TX excluded, the ages are N/A, 30 and 40, so index 1 is 30, which matches NY rows 3 and
    // 5.
    ages.getValues()[1].selected(true);
    assertEquals(2, _search.getCount(OmniSearch.ROW_COUNT));
    // a range forgets its selection when it is queried again
    states.getValues()[0].selected(true);
    assertEquals("30=2", texts(ages.getValues()));

    RangeValues ids = _search.getRangeValues("select count(*), id, id from customers where %CRITERIA% group by id", 1, 2, 0);
    assertEquals("3=1 5=1", texts(ids.getValues()));

    _search.removeValueList(states);
    _search.removeRangeValues(ages);
    // With the state list and the age range removed, only the free criterion state <> 'TX' is
    // left, so ids 2 to 5 appear.
    assertEquals("2=1 3=1 4=1 5=1", texts(ids.getValues()));
    // A removed list can no longer be read.
    assertThrows(SQLException.class, () -> ages.getValues());
  }

  @Test
  void saveAndOpen() throws Exception
  {
    _search.setDistinctColumn("state");
    ValueList ages = _search.getValueList("age");
    ages.getValues()[1].selected(true);
    _search.setCriteria("id", "'1','2','3','4'");
    _search.addCriteria("id < 4");
    _search.getValueList("select count(*), state, state from customers where %CRITERIA% group by state", 1, 2, 0);
    _search.getRangeValues("id");
    // save returns the whole search as text, and a search opened from it must save the same text.
    String saved = _search.save();

    OmniSearch opened = new OmniSearch(_connection);
    opened.open(saved);
    assertEquals(saved, opened.save());
    assertEquals("customers", opened.getTable());
    // Age 30, id in 1 to 4 and id < 4 leave rows 1 and 3, which are 2 rows with states TX and NY.
    assertEquals(2, opened.getCount(OmniSearch.ROW_COUNT));
    assertEquals(2, opened.getCount(OmniSearch.DISTINCT_COUNT));
    assertEquals(_search.getSql(), opened.getSql());
    // Only selected values are saved, so the reopened age list holds just 30, selected, with count
    // 2.
    assertEquals("30=2*", texts(opened.getValueList("age").getSelectedValues()));

    String file = _folder.resolve("criteria.json").toString();
    _search.save(file);
    OmniSearch fromFile = new OmniSearch(_connection);
    // Given the file path, open yields the same saved text as the string form.
    fromFile.open(file);
    assertEquals(saved, fromFile.save());
  }

  @Test
  void listenersAndTrace() throws Exception
  {
    List<Object> events = new ArrayList<Object>();
    StringWriter trace = new StringWriter();
    OmniSearch.setLogWriter(new PrintWriter(trace));
    ValueList states = _search.getValueList("state");
    _search.addChangeListener(e -> events.add(e.getSource()));
    states.addChangeListener(e -> events.add(e.getSource()));

    // One selection notifies both the search's listeners and the list's listeners, each as its own
    // event source.
    states.getValues()[2].selected(true);
    assertTrue(events.contains(_search));
    assertTrue(events.contains(states));
    // The trace records the getValueList call with its column.
    assertTrue(trace.toString().contains("getValueList[ state ]"));
  }

  @Test
  void mistakes() throws Exception
  {
    assertEquals("Unknown table name (orders).", assertThrows(SQLException.class, () -> _search.setTable("orders")).getMessage());
    assertEquals("Unknown column name (city).", assertThrows(SQLException.class, () -> _search.getValueList("city")).getMessage());
    assertEquals("Blank criteria.", assertThrows(SQLException.class, () -> _search.setCriteria("state", " ")).getMessage());
    assertEquals("Missing right brace.", assertThrows(SQLException.class, () -> _search.open("{\"omniSearch\":{\"table\":\"customers\"}")).getMessage());
    // A saved value without a text entry is rejected, even though it has a value entry.
    assertEquals("Missing text entry.", assertThrows(SQLException.class, () -> _search.open("{\"omniSearch\":{\"table\":\"customers\",\"valueList\":[{\"column\":\"state\",\"selectedValues\":[{\"value\":\"CA\"}]}]}}")).getMessage());

    ValueList states = _search.getValueList("state");
    Value ca = states.getValues()[0];
    // Removing the list makes the list and its values unusable. With no criteria left, getSql
    // returns null.
    _search.removeValueList(states);
    assertThrows(SQLException.class, () -> states.getValues());
    assertThrows(SQLException.class, () -> ca.selected(true));
    assertNull(_search.getSql());
  }
}
