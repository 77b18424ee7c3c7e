package belretix.java;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This class represents a list of values for a column.  The selected
 * values of all valuelists are combined into the criteria for a search.<p>
 *
 * A valuelist is based either on a column or on custom SQL.  Both
 * constructors are protected; the lists are created by OmniSearch.<p>
 *
 * A valuelist can also operate as a range instead of a set of distinct
 * values.
 */
public class ValueList
{
  /**
   * The OmniSearch that constructed this object.
   */
  protected OmniSearch _omniSearch;

  /**
   * The key for the ValueList.
   */
  private String _key;

  /**
   * The name of the column for this value list.  When the valuelist
   * is based on SQL, it is determined from the result set metadata.
   */
  protected String _columnName;

  /**
   * The SQL that is combined with criteria to produce the values
   * for the column.  This is the sql that has been changed to
   * include the distinctColumn if distinct is in use.
   */
  protected String _sql;

  /**
   * This is the original SQL as passed in.  It is turned into the
   * SQL above by copySql.
   */
  private String _origSql;

  /**
   * The current criteria.  Without a column name this is the raw
   * criteria; with a column name it is the quoted values joined
   * by commas, as built by addCriteria.
   */
  private String _criteria;

  /**
   * This is the total for this valuelist. It results from the
   * sum of the counts of all selected values in the valuelist.
   */
  protected long _count;

  /**
   * This is the total distinct count for this valuelist.  When more
   * than one value is selected, isDistinctReliable is false.
   */
  private long _distinctCount;

  /**
   * The result set column index of the display text.
   */
  private int _displayIndex;

  /**
   * The result set column index of the value used in the criteria.
   */
  private int _criteriaIndex;

  /**
   * This index is the index of the query for the value count.
   */
  private int _countIndex;

  /**
   * This index is the index of the query for the distinct count.
   */
  private int _distinctIndex;

  /**
   * This flag determines if the valuelist is still valid.
   */
  private boolean _active;

  /**
   * This flag identifies that the counts have changed since the last
   * query, so the values have to be requeried.
   */
  protected boolean _countChanged;

  /**
   * This flag identifies the type of search for this valuelist.  If
   * it is true, the associated valuelist is used to deliver the
   * keyword query.
   */
  private boolean _kwdSearch;

  /**
   * This holds the current distinct list of values, descriptions and
   * counts.  It is initially set to null.
   */
  protected Value[] _values;

  /**
   * This is the type of the column.
   */
  protected int _columnType;

  /**
   * This is the optional column name used for the distinct counts.
   */
  private String _distinctColumn;

  /**
   * Whether the valuelist is visible.  Listeners are only notified
   * while it is visible.
   */
  private boolean _visible;

  /**
   * This identifies whether the list operates as a range.
   */
  protected boolean _range;

  /**
   * The listeners that are notified when the valuelist changes.
   */
  private ArrayList<ChangeListener> _listeners;

  // constants
  protected static String CRITERIA_TOKEN = "%CRITERIA%";
  /**
   * The tags include their double quotes, as they appear in the saved text.
   */
  private static String SQL_TAG = "\"sql\"";
  private static String DISPLAYINDEX_TAG = "\"displayIndex\"";
  private static String CRITERIAINDEX_TAG = "\"criteriaIndex\"";
  private static String COUNTINDEX_TAG = "\"countIndex\"";
  private static String COLUMN_TAG = "\"column\"";
  private static String CRITERIA_TAG = "\"criteria\"";
  private static String RANGE_TAG = "\"range\"";
  private static String KWDSEARCH_TAG = "\"kwdSearch\"";
  private static String VALUES_TAG = "\"selectedValues\"";

/*******************************************************************************
 * The constructor only identifies the major elements of the
 * class.  By setting most of the members to null, the detailed
 * information is determined at a later time.
 */

  /**
   * This constructor is used with a column name.
   */
  protected ValueList(String key, OmniSearch omniSearch, String columnName, String distinctColumn, boolean kwdSearch)
  {
    // A column list reads its count from column 1 and its display text and criteria value from
    // column 2. With a distinct column, setDistinctColumn moves these to 2 and 3 and reads the
    // distinct count from column 1.
    initialize(key, omniSearch, columnName, null, distinctColumn, kwdSearch, 2, 2, 1, 1);
  }

  /**
   * This constructor is used when custom SQL is provided.  The
   * criteria is inserted into the SQL in place of the criteria token.
   */
  protected ValueList(String key, OmniSearch omniSearch, String sql, String distinctColumn, int displayIndex, int criteriaIndex, int countIndex)
  {
    // The distinct count starts on the count column and only gets its own column once
    // setDistinctColumn adds one.
    initialize(key, omniSearch, null, sql, distinctColumn, false, displayIndex, criteriaIndex, countIndex, countIndex);
  }

  /**
   * This method initializes the object.
   */
  private void initialize(String key, OmniSearch omniSearch, String columnName, String sql, String distinctColumn, boolean kwdSearch, int displayIndex, int criteriaIndex, int countIndex, int distinctIndex)
  {
    _key = key;
    _omniSearch = omniSearch;
    _columnName = columnName;
    _sql = null;
    _origSql = sql;
    _criteria = null;
    _distinctCount = 0;
    _count = 0;
    _displayIndex = displayIndex;
    _criteriaIndex = criteriaIndex;
    _countIndex = countIndex;
    _distinctIndex = distinctIndex;
    _countChanged = true;
    _active = true;
    _kwdSearch = kwdSearch;
    _values = null;
    _columnType = 0;
    // This starts out null so that setDistinctColumn shifts the indexes exactly once for the
    // column passed in.
    _distinctColumn = null;
    _visible = true;
    _range = false;
    _listeners = new ArrayList<ChangeListener>();

    setDistinctColumn(distinctColumn);
  }

/****************************************************************************
 * A few properties are needed to help the valuelist along.
 */

  /**
   * This method returns the OmniSearch object associated with
   * the class.
   */
  public OmniSearch getOmniSearch()
  {
    return (_omniSearch);
  }

  /**
   * This method returns the column name of the valuelist.
   */
  public String getColumnName()
  {
    return (_columnName);
  }

/*******************************************************************************
 * Getting the values, selecting all of them and clearing the selection.
 */

  /**
   * This method returns the list of values for the column for the
   * current selection criteria of the other valuelists.<p>
   *
   * The rows are compared with the previously selected values, which
   * are kept selected.  Selected values that no longer appear in the
   * result are added with zero counts.  For a range the previous
   * selection is ignored.  Text that is null is shown as 'N/A'.
   */
  public Value[] getValues() throws SQLException
  {
    if (_omniSearch.isTrace())
      _omniSearch.trace(this, "getValues", true);

    String criteria, sql;
    ArrayList<Value> newValues;
    Value value;
    long count, distinctCount;
    int selectedIndex;

    checkForActive();
    if (_kwdSearch)
      return (null);

    // The cached array is reused until some list reports a count change.
    if (_values != null && !_countChanged)
      return (_values);

    criteria = _omniSearch.getCriteria(this);

    if (_origSql == null)
    {
      sql = _omniSearch.getSql(_columnName, criteria, false);
    }
    else
    {
      // The criteria token must be replaced by a valid predicate, so an always-true one stands in
      // when no criteria apply.
      if (criteria == null)
        criteria = "1 = 1";

      if (_sql == null)
        copySql();

      sql = _sql.replace(CRITERIA_TOKEN, criteria);
    }

    selectedIndex = 0;
    newValues = new ArrayList<Value>();
    Statement st = _omniSearch.getStatement();

    synchronized (st)
    {
      ResultSet rs = null;
      try
      {
        if (_omniSearch.isTrace())
          _omniSearch.trace(this, "Statement.executeQuery", false, sql);
        rs = st.executeQuery(sql);
        // A SQL-based list reads its column name and type from the first result. A column list
        // fetches only the type, and only once, since 0 means not yet known.
        if (_columnName == null)
        {
          getColumnInfo(rs);
        }
        else if (_columnType == 0)
        {
          if (_omniSearch.isTrace())
            _omniSearch.trace(this, "ResultSetMetaData.getColumnType", false, _criteriaIndex);
          _columnType = rs.getMetaData().getColumnType(_criteriaIndex);
        }

        // The total is rebuilt from the selected rows of this result.
        _count = 0;
        while (rs.next())
        {
          // Null text becomes 'N/A' before the comparison, so a null row matches a selected value
          // whose text is 'N/A'. Its criteria value can still be null, which getCriteria turns
          // into 'is null'.
          String text = rs.getString(_displayIndex);
          if (rs.wasNull())
            text = "N/A";
          String criteriaValue = rs.getString(_criteriaIndex);
          boolean selected = false;

          // A range ignores the previous selection, so its new values start unselected and its old
          // values are not deactivated.
          if (!_range && _values != null)
          {
            synchronized(_values)
            {
              // Only selected old values take part in the merge. Unselected ones are skipped, and
              // selectedIndex only moves forward, so each old value is looked at once.
              while (selectedIndex < _values.length)
              {
                if (_values[selectedIndex].selected())
                {
                  value = _values[selectedIndex];
                  // Both the rows and the old values are walked in ascending text order, so the
                  // rows must come back sorted the same way String.compareTo sorts. A negative
                  // result means this row sorts before the next selected value, which then waits
                  // for a later row. A positive result means that value is missing from the result
                  // and is kept with zero counts, in its sorted place.
                  int result = text.compareTo(value.getText());
                  if (result < 0)
                    break;
                  if (result == 0)
                  {
                    selected = true;
                    selectedIndex++;
                    break;
                  }

                  newValues.add(new Value(this, value.getText(), value.getValue(), 0, 0, true, _range));
                }

                selectedIndex++;
              }
            }
          }

          // Without a distinct column both indexes are the same, so the distinct count equals the
          // count.
          count = rs.getLong(_countIndex);
          distinctCount = rs.getLong(_distinctIndex);
          if (selected)
            _count += count;

          newValues.add(new Value(this, text, criteriaValue, count, distinctCount, selected, _range));
        }
      }
      finally
      {
        if (rs != null)
          rs.close();
      }
    }

    // now add any values that were not part of the list, but at the end
    boolean hasSelection = false;
    if (!_range && _values != null)
    {
      synchronized(_values)
      {
        // Selected values that sort after the last row are appended here, again with zero counts.
        while (selectedIndex < _values.length)
        {
          value = _values[selectedIndex++];
          if (value.selected())
            newValues.add(new Value(this, value.getText(), value.getValue(), 0, 0, true, _range));
        }

        // The old array is being replaced, so its values are marked inactive.
        for (Value val: _values)
        {
          val.active(false);
          hasSelection |= val.selected();
        }
      }

      // only a selection in this list decides the total count
      if (hasSelection)
        _omniSearch.setCount(_count);
    }

    // An empty result resets the list to null and throws, so the next call queries again.
    if (newValues.size() == 0)
    {
      _values = null;
      throw new SQLException("No valuelist for this column.");
    }

    // The new array and the cleared flag are set together under the lock on this object.
    synchronized(this)
    {
      _values = newValues.toArray(new Value[newValues.size()]);
      _countChanged = false;
    }

    setValueIndexes();
    return (_values);
  }

  /**
   * This method returns the selected values for the column, after
   * making sure that the current values are up to date.
   */
  public Value[] getSelectedValues() throws SQLException
  {
    if (_omniSearch.isTrace())
      _omniSearch.trace(this, "getSelectedValues", true);

    checkForActive();

    // a keyword search valuelist has no values to select
    if (getValues() == null)
      return (new Value[0]);
    ArrayList<Value> newValues = new ArrayList<Value>();
    synchronized(_values)
    {
      for (Value value: _values)
        if (value.selected())
          newValues.add(value);
    }

    return (newValues.toArray(new Value[newValues.size()]));
  }

  /**
   * This method selects all of the values in the list and notifies
   * the listeners.
   */
  public void selectAll() throws SQLException
  {
    if (_omniSearch.isTrace())
      _omniSearch.trace(this, "selectAll", true);

    checkForActive();
    if (getValues() == null)
      return;

    synchronized(_values)
    {
      for (Value value: _values)
        value.selected(true);
    }

    // Other lists are flagged to requery before the listeners are notified.
    _omniSearch.setCountChanged(this);
    _omniSearch.executeListeners();
  }

  /**
   * This method immediately clears the criteria for the column and
   * notifies the listeners.
   */
  public void clearCriteria() throws SQLException
  {
    if (_omniSearch.isTrace())
      _omniSearch.trace(this, "clearCriteria", true);

    checkForActive();
    clearCriteria(false);
    _omniSearch.executeListeners();
  }

/*******************************************************************************
 * The listener code allows the application to be notified of changes.
 */

  /**
   * Attach a listener to the list.  The listener is only told that
   * something has changed; the current status has to be read from
   * the list.
   */
  public void addChangeListener(ChangeListener listener)
  {
    if (_omniSearch.isTrace())
      _omniSearch.trace(this, "addChangeListener", true, listener);

    // Null listeners and duplicates are ignored, so each listener is notified at most once per
    // change.
    if (listener != null)
      if (!_listeners.contains(listener))
        _listeners.add(listener);
  }

  /**
   * Remove a ChangeListener object from the list of listeners.
   */
  public void removeChangeListener(ChangeListener listener)
  {
    if (_omniSearch.isTrace())
      _omniSearch.trace(this, "removeChangeListener", true, listener);

    if (listener != null)
      _listeners.remove(listener);
  }

/*******************************************************************************
 * Then there are some worker methods that are used from the
 * OmniSearch class.
 */

  /**
   * This method shows or hides the entire valuelist.  Listeners of a
   * hidden valuelist are not notified.
   */
  public void setVisible(boolean visible)
  {
    _visible = visible;
  }

  /**
   * This method returns whether the valuelist is visible.
   */
  public boolean isVisible()
  {
    return (_visible);
  }

  /**
   * This method returns the key for the valuelist.
   */
  protected String getKey()
  {
    return (_key);
  }

  /**
   * This method returns the SQL criteria that is passed to other
   * valuelists for their calculations.  A values valuelist builds it
   * from the selected values.  A keyword valuelist has a different
   * format.
   */
  protected String getCriteria() throws SQLException
  {
    if (_omniSearch.isTrace())
      _omniSearch.trace(this, "getCriteria", false);

    if (_kwdSearch)
    {
      if (_columnName == null)
      {
        if (_omniSearch.isTrace())
          _omniSearch.trace(this, "getCriteria", false, _criteria);
        return (_criteria);
      }
      else
      {
        return (getKeywordSearchCriteria());
      }
    }

    if (_values == null)
    {
      if (_omniSearch.isTrace())
        _omniSearch.trace(this, "getCriteria", false, "null_values");
      return (null);
    }

    StringBuilder sb;
    int count;
    boolean isNull;

    sb = new StringBuilder();
    count = 0;
    isNull = false;

    synchronized (_values)
    {
      for (Value value: _values)
      {
        if (value.selected())
        {
          String text = value.getValue();
          // a null value (shown as N/A) stands for the rows where the column is null
          if (text == null)
          {
            isNull = true;
            continue;
          }
          sb.append("'");
          // double embedded quotes so the literal stays intact
          sb.append(text.replace("'", "''"));
          sb.append("',");
          count++;
        }
      }
    }

    // With nothing selected the list adds no criteria at all.
    if (sb.length() == 0 && !isNull)
    {
      if (_omniSearch.isTrace())
        _omniSearch.trace(this, "getCriteria", false, "null_criteria");
      return (null);
    }

    // get rid of the last comma
    if (count != 0)
      sb.setLength(sb.length() - 1);

    // if the value was never determined, get the information
    // needed to set up criteria
    if (_columnName == null)
      getColumnInfo("1 = 1");

    // One value gives "col = 'a'" and several give "col in ('a','b')". A selected null adds "col
    // is null", or wraps both parts as "(col in ('a','b') or col is null)".
    if (count == 1)
    {
      sb.insert(0, _columnName + " = ");
    }
    else if (count > 1)
    {
      sb.insert(0, _columnName + " in (");
      sb.append(")");
    }

    if (isNull)
    {
      if (count == 0)
      {
        sb.append(_columnName + " is null");
      }
      else
      {
        sb.insert(0, "(");
        sb.append(" or " + _columnName + " is null)");
      }
    }

    String crit = sb.toString();
    if (_omniSearch.isTrace())
      _omniSearch.trace(this, "getCriteria", false, crit);
    return (crit);
  }

  /**
   * This method adds criteria to the valuelist.  Without a column the
   * criteria is replaced, otherwise the value is appended quoted.
   */
  protected void addCriteria(String value)
  {
    if (_omniSearch.isTrace())
      _omniSearch.trace(this, "addCriteria", false, value);

    // simple criteria is the easiest
    if (_columnName == null)
    {
      _criteria = value;
    }
    else
    {
      StringBuilder buf = new StringBuilder();

      synchronized(this)
      {
        if (_criteria != null)
        {
          buf.append(_criteria);
          buf.append(",");
        }

        // not all values are embedded in quotes
        if (isQuotedLiterals(value))
        {
          buf.append(value);
        }
        else
        {
          buf.append("'");
          // double embedded quotes so the literal stays intact
          buf.append(value.replace("'", "''"));
          buf.append("'");
        }

        _criteria = buf.toString();
      }
    }

    if (_omniSearch.isTrace())
      _omniSearch.trace(this, "addCriteria", false, _criteria);
  }

  /**
   * This method queries the count and distinct count for the current
   * criteria when there are no values.  It returns whether a
   * calculation was done.
   */
  protected boolean calculateCount() throws SQLException
  {
    if (_omniSearch.isTrace())
      _omniSearch.trace(this, "calculateCount", false);

    // if values are set, do not do a calculation
    if (_values != null)
      return (false);

    // A list without values needs criteria to be counted, unless it is a range.
    if (!_range && _criteria == null)
      return (false);

    _distinctCount = 0;
    _count = 0;

    // The query uses the combined criteria of all lists, not this list's own, and only its first
    // row is read.
    String sql = _omniSearch.getSql(null, _omniSearch.getCriteria(null), false);

    Statement st = _omniSearch.getStatement();
    synchronized (st)
    {
      ResultSet rs = null;
      try
      {
        if (_omniSearch.isTrace())
          _omniSearch.trace(this, "Statement.executeQuery", false, sql);
        rs = st.executeQuery(sql);
        if (rs.next())
        {
          _count = rs.getLong(_countIndex);
          _distinctCount = rs.getLong(_distinctIndex);
        }
      }
      finally
      {
        if (rs != null)
          rs.close();
      }
    }

    _omniSearch.setCountChanged(this);

    // send to others listening for changes
    _omniSearch.updateCounts(_count, _distinctCount);
    return (true);
  }

  /**
   * This method updates the totals for the valuelist in case other lists
   * have changed them.  It only applies when there are no values.
   */
  protected void updateCounts(long count, long distinctCount)
  {
    if (_omniSearch.isTrace())
      _omniSearch.trace(this, "updateCounts", false, count, distinctCount);

    // A list with values sums its counts from the selected values, so pushed totals are ignored.
    if (_values == null)
    {
      _count = count;
      _distinctCount = distinctCount;
    }
  }

  /**
   * This method returns the total count for the valuelist.  When values
   * exist the total is the sum of the counts of the selected values.
   */
  protected long getCount()
  {
    long count = 0;

    // A keyword list and a list without values keep their total in _count. All other lists sum the
    // counts of their selected values.
    if (_kwdSearch || _values == null)
    {
      count = _count;
    }
    else
    {
      synchronized(_values)
      {
        for (Value value: _values)
          if (value.selected())
            count += value.count();
      }
    }

    if (_omniSearch.isTrace())
      _omniSearch.trace(this, "getCount", false, count);

    return (count);
  }

  /**
   * This method returns the total distinct count for the valuelist.
   */
  protected long getDistinctCount()
  {
    if (_omniSearch.isTrace())
      _omniSearch.trace(this, "getDistinctCount", false, _distinctCount);

    return (_distinctCount);
  }

  /**
   * This method returns whether the distinct count is reliable, which
   * is only the case when at most one value is selected.  In that case
   * the distinct count is taken from that value.
   */
  protected boolean isDistinctReliable()
  {
    long distinctCount;
    int count;

    if (_omniSearch.isTrace())
      _omniSearch.trace(this, "isDistinctReliable", false, _values);

    // when there is no list, the initial count is reliable
    if (_values == null)
      return (true);

    distinctCount = 0;
    count = 0;
    synchronized(_values)
    {
      for (Value value: _values)
      {
        if (!value.selected())
          continue;
        distinctCount = value.distinctCount();
        count++;
      }
    }

    // With exactly one selected value, its distinct count becomes the list's distinct count. With
    // no selected value the distinct count is reset to 0 and still reported as reliable.
    if (count <= 1)
    {
      _distinctCount = distinctCount;
      return (true);
    }

    return (false);
  }

  /**
   * This method removes the criteria from the valuelist,
   * and sets the related flags.
   */
  protected void clearCriteria(boolean affectValues) throws SQLException
  {
    if (_omniSearch.isTrace())
      _omniSearch.trace(this, "clearCriteria", false, affectValues);

    // A keyword list has no values. Only one with a column holds criteria to clear.
    if (_kwdSearch)
    {
      if (_columnName != null)
      {
        synchronized(this)
        {
          _criteria = null;
          _count = 0;
        }

        _omniSearch.setCountChanged(this);
      }

      return;
    }

    // This path only deselects existing values. It runs no query and reports no count change.
    if (affectValues)
    {
      if (_values != null)
        synchronized(_values)
        {
          for (Value value: _values)
           value.selected(false);
        }

      return;
    }

    // The values are loaded first so there is a list to deselect. This throws when the query
    // returns no rows.
    getValues();

    synchronized(_values)
    {
      for (Value value: _values)
        value.selected(false);
    }

    _omniSearch.setCountChanged(this);
  }

/*******************************************************************************
 * And finally, there are those few bits that are purely of the
 * housekeeping nature.
 */

  /**
   * This method toggles the active flag.  If the active flag is different
   * than the value to which it is set, it is set to the new value.  If
   * there is currently a value list, all of the values for the list are
   * set to the same value.
   */
  protected void setActive(boolean active)
  {
    // Values are only updated when the state actually changes.
    if (active != _active)
    {
      _active = active;

      if (_values != null)
      {
        synchronized(_values)
        {
          for (Value value: _values)
            value.active(active);
        }
      }
    }
  }

  /**
   * Somebody else is reporting that the counts have changed.  There is
   * no reason to update, if there is already a notice.
   */
  protected void setCountChanged(boolean countChanged)
  {
    // Once a change is flagged, this stays set until getValues clears it. Later calls do nothing.
    if (!_countChanged)
    {
      _countChanged = countChanged;

      if (_values != null)
      {
        synchronized(_values)
        {
          for (Value value: _values)
            value.countChanged(countChanged);
        }
      }
    }
  }

  /**
   * This method returns the name of the distinct column in use.
   */
  protected String getDistinctColumn()
  {
    return (_distinctColumn);
  }

  /**
   * This method can remove the distinct column, or set or replace it.
   * The distinct count is the first column, so the other indexes shift.
   */
  protected void setDistinctColumn(String distinctColumn)
  {
    // if clearing the distinct column, and there was one, reduce the indexes
    if (distinctColumn == null)
    {
      if (_distinctColumn != null)
      {
        _displayIndex--;
        _criteriaIndex--;
        _countIndex--;
        // Without a distinct column the distinct count reads the count column. For example,
        // indexes 3, 3, 2 become 2, 2, 1, and the distinct index becomes 1.
        _distinctIndex = _countIndex;
      }
    }

    // no column, bump up the count -- could be modifying on top of one
    else if (_distinctColumn == null)
    {
      // Replacing one distinct column with another reaches neither branch, so the indexes are not
      // shifted twice.
      _distinctIndex = 1;
      _displayIndex++;
      _criteriaIndex++;
      _countIndex++;
    }

    // eventually set the current column
    _distinctColumn = distinctColumn;

    // always clear the last SQL, so it gets redone
    _sql = null;
  }

  /**
   * This method notifies all of the listeners of the ValueList,
   * as long as it is visible.
   */
  protected void executeListeners()
  {
    // A hidden list notifies no listeners, but it stays registered.
    if (_visible)
    {
      ChangeEvent evt = new ChangeEvent(this);

      for (ChangeListener listener : _listeners)
        listener.stateChanged(evt);
    }
  }

  /**
   * This method makes sure that the valuelist is still valid.
   */
  protected void checkForActive() throws SQLException
  {
    if (!_active)
      throw new SQLException("The valuelist for this column is no longer valid.");
  }

  /**
   * This method copies the original SQL statement and adds the
   * distinct count into it.  The count is inserted after the first
   * seven characters, which are assumed to be 'select '.
   */
  protected void copySql()
  {
    if (_distinctColumn == null)
    {
      _sql = _origSql;
    }
    else
    {
      // The distinct count becomes the first selected column, which is why setDistinctColumn
      // shifts the other indexes. For example, "select a, count(*) from t where %CRITERIA% group
      // by a" becomes "select count(distinct x), a, count(*) ...". The SQL must start with the
      // seven characters 'select ' and be at least that long.
      _sql = _origSql.substring(0, 7) + "count(distinct " + _distinctColumn + "), " + _origSql.substring(7);
    }
  }

  /**
   * This method takes the SQL received, executes it,
   * and gets the valuelist information.
   */
  protected void getColumnInfo(String criteria) throws SQLException
  {
    if (_omniSearch.isTrace())
      _omniSearch.trace(this, "getColumnInfo", false, criteria);

    // need a where statement, for valuelist to function properly
    if (criteria == null)
      criteria = "1 = 1";

    if (_sql == null)
      copySql();

    String sql = _sql.replace(CRITERIA_TOKEN, criteria);

    Statement st = _omniSearch.getStatement();
    synchronized (st)
    {
      ResultSet rs = null;
      try
      {
        if (_omniSearch.isTrace())
          _omniSearch.trace(this, "Statement.executeQuery", false, sql);
        rs = st.executeQuery(sql);
        getColumnInfo(rs);
      }
      finally
      {
        if (rs != null)
          rs.close();
      }
    }
  }

  /**
   * This method determines the information about the columns
   * from the metadata.
   */
  protected void getColumnInfo(ResultSet rs) throws SQLException
  {
    if (_omniSearch.isTrace())
      _omniSearch.trace(this, "getColumnInfo", false);

    ResultSetMetaData meta = rs.getMetaData();
    int columnCount = meta.getColumnCount();

    // if the index is off, the configuration is wrong
    if (_displayIndex > columnCount)
      throw new SQLException("Invalid displayIndex");
    if (_criteriaIndex > columnCount)
      throw new SQLException("Invalid criteriaIndex");
    if (_countIndex > columnCount)
      throw new SQLException("Invalid countIndex");

    // validate the type of the count column
    int columnType = meta.getColumnType(_countIndex);
    // Counts are read with getLong, so only INTEGER, BIGINT and SMALLINT columns are accepted
    // here. Types such as NUMERIC or DECIMAL are rejected.
    if (columnType != Types.INTEGER &&
        columnType != Types.BIGINT &&
        columnType != Types.SMALLINT)
      throw new SQLException("Column type for count is not numeric");
 
    // column name for the criteria and its type
    _columnName = meta.getColumnName(_criteriaIndex);
    _columnType = meta.getColumnType(_criteriaIndex);
  }

/*******************************************************************************
 * Now comes the part about saving and loading the lists.  The state is
 * saved as an object with entries for the range flag, the SQL and its
 * indexes or the column, the criteria, the keyword search flag and the
 * selected values.
 */

  /**
   * This method returns the values needed to re-create the valuelist.
   */
  protected String save()
  {
    // A keyword list without criteria has nothing to restore, so it produces no entry.
    if (_kwdSearch && _criteria == null)
      return (null);

    String nextField;
    StringBuilder buffer;
    boolean moreFields;
    
    buffer = new StringBuilder();
    buffer.append("{");

    // range remains the same, regardless of SQL or column
    nextField = null;
    // The range flag is only written when it is set, so a missing entry reads back as false.
    if (_range)
    {
      _omniSearch.setEntry(buffer, RANGE_TAG, _range, null);
      nextField = ",";
    }

    if (_origSql != null)
    {
      // The saved indexes are one less than the current ones, or two less with a distinct column.
      // For example, a display index of 3 with a distinct column is saved as 1. create passes the
      // saved numbers on unchanged.
      int indexBump = 1;

      // the distinct column shifts the indexes, as setDistinctColumn does
      if (_distinctColumn != null)
        indexBump = 2;

      _omniSearch.setEntry(buffer, SQL_TAG, _origSql, nextField);      
      nextField = ",";

      _omniSearch.setEntry(buffer, DISPLAYINDEX_TAG, _displayIndex - indexBump, nextField);
      _omniSearch.setEntry(buffer, CRITERIAINDEX_TAG, _criteriaIndex - indexBump, nextField);
      _omniSearch.setEntry(buffer, COUNTINDEX_TAG, _countIndex - indexBump, nextField);
    }
    else
    {
      // a column and its criteria are dependent on each other
      if (_columnName != null)
      {
        _omniSearch.setEntry(buffer, COLUMN_TAG, _columnName, nextField);
        nextField = ",";

        if (_criteria != null)
          _omniSearch.setEntry(buffer, CRITERIA_TAG, _criteria, nextField);

        if (_kwdSearch)
          _omniSearch.setEntry(buffer, KWDSEARCH_TAG, _kwdSearch, nextField);
      }

      // criteria is used without a column
      else if (_criteria != null)
      {
        _omniSearch.setEntry(buffer, CRITERIA_TAG, _criteria, nextField);
      }
    }

    // range does not use the actual list of values
    if (!_range && _values != null)
    {
      synchronized(_values)
      {
        // do not bother creating the selectedValues tag, if there are none
        int count = 0;
        for (Value value: _values)
          if (value.selected())
            count++;

        // The tag is left out when nothing is selected. Only selected values are saved, because
        // only they are restored.
        if (count != 0)
        {
          // The tag is always preceded by a comma, and the array follows it directly.
          _omniSearch.setEntry(buffer, VALUES_TAG, null, ",");
          buffer.append("[");

          moreFields = false;
          for (Value value: _values)
          {
            if (value.selected())
            {
              if (moreFields)
                buffer.append(",");
              else
                moreFields = true;

              buffer.append(value.save());
            }
          }

          buffer.append("]");
        }
      }
    }

    // end the valuelist
    buffer.append("}");

    return (buffer.toString());
  }

  /**
   * This method reads saved valuelist settings.  Depending on the
   * entries, it creates a valuelist from SQL or a column, sets keyword
   * criteria, or adds plain criteria.  A created valuelist then reads
   * its selected values.
   */
  protected static void create(OmniSearch omniSearch, char[] text, int[] index) throws SQLException
  {
    String column, criteria, sql;
    boolean kwdSearch, range;
    int displayIndex, criteriaIndex, countIndex;
    ValueList valueList;

    valueList = null;
    omniSearch.checkBraces(text, index);

    range = false;
    // Entries are checked in the same order save writes them.
    if (omniSearch.entryExist(text, index, RANGE_TAG))
      range = omniSearch.getBoolean(text, index);

    if (omniSearch.entryExist(text, index, SQL_TAG))
    {
      sql = omniSearch.getString(text, index);

      if (!omniSearch.entryExist(text, index, DISPLAYINDEX_TAG))
        throw new SQLException("Missing displayIndex entry.");
      displayIndex = omniSearch.getInt(text, index);

      if (!omniSearch.entryExist(text, index, CRITERIAINDEX_TAG))
        throw new SQLException("Missing criteriaIndex entry.");
      criteriaIndex = omniSearch.getInt(text, index);

      if (!omniSearch.entryExist(text, index, COUNTINDEX_TAG))
        throw new SQLException("Missing countIndex entry.");
      countIndex = omniSearch.getInt(text, index);

      if (range)
        valueList = omniSearch.getRangeValues(sql, displayIndex, criteriaIndex, countIndex);
      else
        valueList = omniSearch.getValueList(sql, displayIndex, criteriaIndex, countIndex);
    }
    else if (omniSearch.entryExist(text, index, COLUMN_TAG))
    {
      column = omniSearch.getString(text, index);

      criteria = null;
      if (omniSearch.entryExist(text, index, CRITERIA_TAG))
        criteria = omniSearch.getString(text, index);

      kwdSearch = false;
      if (omniSearch.entryExist(text, index, KWDSEARCH_TAG))
        kwdSearch = omniSearch.getBoolean(text, index);

      // A keyword entry creates no valuelist here, so no selected values are read for it.
      if (kwdSearch)
        omniSearch.setCriteria(column, criteria);
      else if (range)
        valueList = omniSearch.getRangeValues(column);
      else
        valueList = omniSearch.getValueList(column);
    }
    else if (omniSearch.entryExist(text, index, CRITERIA_TAG))
    {
      omniSearch.addCriteria(omniSearch.getString(text, index));
    }

    if (valueList != null)
      valueList.open(text, index);

    return;
  }

  /**
   * This method reads the selected values of the valuelist from a
   * saved application state.
   */
  protected void open(char[] string, int[] index) throws SQLException
  {
    if (_omniSearch.entryExist(string, index, VALUES_TAG))
    {
      _omniSearch.checkArray(string, index);
      _omniSearch.skipLastSpaces(string, index);
      // This holds the end of the whole array, which is restored before each following entry is
      // read.
      int lastPosition = index[1];

      ArrayList<Value> values = new ArrayList<Value>();
      Value value;

      while (true)
      {
        // index[1] is narrowed to the current entry so that Value.open reads only that entry.
        index[1] = index[0] + _omniSearch.getEntryLength(string, index);
        int lastValuePosition = index[1] + 1;

        value = new Value(this, _range);
        value.open(string, index);
        values.add(value);

        // Spaces before the separator are skipped. Anything other than a comma ends the array.
        while (string[lastValuePosition] == ' ')
          lastValuePosition++;

        if (string[lastValuePosition] != ',')
          break;

        index[0] = lastValuePosition + 1;
        index[1] = lastPosition;
        _omniSearch.skipSpaces(string, index);
      }

      _values = values.toArray(new Value[values.size()]);
      // The restored values carry no current counts, so the next getValues queries again and
      // merges with them.
      _countChanged = true;
      setValueIndexes();
    }
  }

  /**
   * This method returns whether the text is one or more complete quoted
   * SQL string literals, separated by commas.
   */
  private static boolean isQuotedLiterals(String value)
  {
    int i = 0;
    int n = value.length();

    while (true)
    {
      // Each item must start with a quote. Empty text, or text with a space after a comma, fails
      // this test.
      if (i >= n || value.charAt(i) != '\'')
        return (false);
      i++;

      while (true)
      {
        if (i >= n)
          return (false);
        if (value.charAt(i) == '\'')
        {
          // A doubled quote is an escaped quote inside the literal, not its end.
          if (i + 1 < n && value.charAt(i + 1) == '\'')
          {
            i += 2;
            continue;
          }
          i++;
          break;
        }
        i++;
      }

      if (i == n)
        return (true);
      // After a closing quote, only a comma or the end of the text is allowed. For example, "'a'x"
      // is rejected.
      if (value.charAt(i) != ',')
        return (false);
      i++;
    }
  }

  /**
   * This method sets each Value's index to its position in the array.
   */
  private void setValueIndexes()
  {
    synchronized(_values)
    {
      // Each value's index is its position in the current array, so this must run whenever the
      // array is replaced.
      for (int i = 0; i < _values.length; i++)
        _values[i].index(i);
    }
  }

  /**
   * This method builds the SQL criteria for a keyword search valuelist.
   * Without criteria nothing is returned.  A single value is compared
   * with '=', several comma separated values with 'in'.
   */
  private String getKeywordSearchCriteria()
  {
    if (_criteria == null)
    {
      if (_omniSearch.isTrace())
        _omniSearch.trace(this, "getKeywordSearchCriteria", false, "null");
      return (null);
    }
    StringBuilder buf = new StringBuilder();

    buf.append(_columnName);

    // A single comma anywhere switches to 'in', even one inside a quoted value. A one-item 'in'
    // list still matches that one value.
    if (_criteria.indexOf(',') == -1)
    {
      buf.append(" = ");
      buf.append(_criteria);
    }
    else
    {
      buf.append(" in (");
      buf.append(_criteria);
      buf.append(")");
    }

    String criteria = buf.toString();
    if (_omniSearch.isTrace())
      _omniSearch.trace(this, "getKeywordSearchCriteria", false, criteria);
    return (criteria);
  }
}
