package belretix.java;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Column selection tool which can be used with any JDBC database. It calculates
 * the count of rows matching the specified criteria and, if a distinct column
 * is set, the distinct row count. Value lists and range values can be requested
 * for columns or SQL statements, and the criteria can be saved to and opened
 * from a string or a file.
 */
public class OmniSearch
{
	/** Used together with getCount(int) to get row count. */
	final static public int ROW_COUNT        = 1;
	/** Used together with getCount(int) to get distinct row count. */
	final static public int DISTINCT_COUNT   = 2;
	/** Used together with getCount(int) to get distinct row count, or row count if there is no distinct column. */
	final static public int COUNT            = 3;

	private Connection _jdbcConnection;
	private Statement  _jdbcStatement;
	private DatabaseMetaData _jdbcMetaData;
	private String     _tableName;
	private String     _distinctColumn;
	/**
	 * Insertion order is kept, so criteria are joined and saved in the order the lists were
	 * created.
	 */
	private LinkedHashMap<String, ValueList> _columns;
	private long       _count;
	private long       _distinctCount;
	/**
	 * Set whenever criteria change. getCount recalculates lazily and clears it.
	 */
	private boolean    _recalcCount;
	private boolean    _recalcDistinct;
	private ArrayList<ChangeListener> _listeners;

	static private PrintWriter _logWriter;
	static private String ACTIVECOUNT_KEY = "$AC_";
	static private String KWDSEARCH_KEY   = "$KS_";
	static private String SQL_KEY         = "$SQL_";
	static private String RANGECOUNT_KEY  = "$RAC_";
	static private String RANGESQL_KEY    = "$RSQL_";
	static private String CRITERIA_KEY    = "$CRIT_";

	static private String OMNISEARCH_TAG   = "\"omniSearch\"";
	static private String TABLE_TAG        = "\"table\"";
	static private String DISTINCT_TAG     = "\"distinct\"";
	static private String VALUELIST_TAG    = "\"valueList\"";

	/**
	* Create new object to do database searches.
	* @param connection Open JDBC connection.
	*/
	public OmniSearch(Connection connection)
	{
		_jdbcConnection = connection;
		_jdbcStatement = null;
		_columns = new LinkedHashMap<String, ValueList>();
		_listeners = new ArrayList<ChangeListener>();
		initialize();
	}

	private void initialize()
	{
		_tableName = null;
		_distinctColumn = null;
		_distinctCount = 0;
		_count = 0;
		_recalcCount = false;
		// The distinct count starts stale so the first request computes it. The row count is
		// recalculated only after criteria change.
		_recalcDistinct = true;

	}

	/**
	* Specify writer for debug messages. If writer is not specified then OmniSearch does not expand any debug
	* messages during the execution.
 	* @param logWriter A writer for debug messages.
 	*/
	static public void setLogWriter(PrintWriter logWriter)
	{
		synchronized (OmniSearch.class)
		{
			_logWriter = logWriter;
		}
		// The start line is written only after the new writer is stored, since writeTrace uses the
		// static field.
		if (logWriter != null)
		{
			StringBuilder sb = formatTrace("OmniSearch", "setLogWriter", true);
			sb.append(" started on ");
			sb.append(new SimpleDateFormat("MM/dd/yyyy").format(new Date()));
			writeTrace(sb);
		}
	}

	/**
 	* Return writer for debug messages. If writer is not specified then OmniSearch does not expand any debug
	* messages during the execution.
 	* @return A writer for debug message.
 	*/
	static public PrintWriter getLogWriter()
	{
		return (_logWriter);
	}

	/**
 	* Return connection to the database.
 	* @return Open JDBC connection.
 	*/
	public Connection getConnection()
	{
		return (_jdbcConnection);
	}

	/**
 	* Returns the row count or the distinct row count of the dataset filtered by all criteria.
 	* @param type Possible values: ROW_COUNT, DISTINCT_COUNT and COUNT
 	* @return Count of the dataset filtered by all criteria.
	* @throws SQLException
 	*/
	public long getCount(int type) throws SQLException
	{
		if (isTrace()) trace(this, "getCount", true, type);

		// With no table or no lists there is nothing to count, and no query is run.
		if (_tableName == null || _columns.size() == 0)
		{
			return (0);
		}

		if (_recalcCount)
		{
			calculateCount();
			// Listeners run only after a fresh row count, so they see the new value.
			executeListeners();
		}

		switch (type)
		{
		  case ROW_COUNT:

			return (_count);

		  case DISTINCT_COUNT:
		  case COUNT:

			// COUNT falls back to the row count when no distinct column is set. DISTINCT_COUNT
			// without one is an error.
			if (_distinctColumn == null)
			{
				if (type == DISTINCT_COUNT)
				{
					throw new SQLException("There is no distinct column.");
				}
				_distinctCount = _count;
				return (_distinctCount);
			}
			if (_recalcDistinct)
			{
				// With no matching rows the distinct count must also be 0, so the query is
				// skipped.
				if (_count == 0)
				{
					_distinctCount = 0;
					_recalcDistinct = false;
					return (_distinctCount);
				}

				calcDistinctCount();
			}

			return (_distinctCount);

		}

		throw new SQLException("Unknown count type.");
	}

	/**
 	* Generate SQL statement to get row count and distinct row count filtered
	* by all selected criteria. You can use the sentence for your own purposes.
 	* @return SQL statement consisting of all selected criteria.
	* @throws SQLException
 	*/
	public String getSql() throws SQLException
	{
		if (isTrace()) trace(this, "getSql", true);

		if (_tableName == null || _columns.size() == 0)
		{
			return (null);
		}

		String criteria = getCriteria(null);

		if (criteria == null)
		{
			return (null);
		}

		StringBuilder sb = new StringBuilder();

		sb.append("select count(*)");
		if (_distinctColumn != null)
		{
			sb.append(", count(distinct ");
			sb.append(_distinctColumn);
			sb.append(")");
		}
		sb.append(" from ");
		sb.append(_tableName);
		sb.append(" where ");
		sb.append(criteria);

		return (sb.toString());
	}

	/**
	* Set default table name. If name is different from previously set table name then
	* this method will remove all value lists except the criteria added by addCriteria.
	* @param tableName Table name used by all value lists.
	* @throws SQLException
 	*/
	public void setTable(String tableName) throws SQLException
	{
		if (isTrace()) trace(this, "setTable", true, tableName);

		String newName = checkTableName(tableName);

		// The name is compared after metadata resolution, so "t" and "T" can both resolve to the
		// same table. Setting the same table again keeps all lists.
		if (newName.equals(_tableName))
		{
			return;
		}

		// This drops every list except addCriteria entries and notifies listeners before the new
		// name is set.
		clearCriteria();

		// Counts are invalidated only when a previous table existed. The first setTable leaves
		// listeners un-notified here.
		if (_tableName != null)
		{
			_recalcCount = true;
		}

		_tableName = newName;
		_recalcDistinct = true;

		if (_recalcCount)
		{
			executeListeners();
		}
	}

	/**
 	* Returns default table name used in all value lists.
 	* @return Default table name
 	*/
	public String getTable()
	{
		return (_tableName);
	}

	/**
	* Set distinct column name used for distinct counts.
 	* @param name Distinct column name or null.
	* @throws SQLException
 	*/
	public void setDistinctColumn(String name) throws SQLException
	{
		if (isTrace()) trace(this, "setDistinctColumn", true, name);

		checkTableName();

		if (name != null)
		{
			name = name.trim();
		}
		// A null name clears the distinct column without a metadata check. A blank name is
		// rejected by checkColumnName.
		if (name == null)
		{
			if (_distinctColumn == null)
			{
				return;
			}
			// Do not check the field name
		}
		else
		{
			if (name.equals(_distinctColumn))
			{
				return;
			}

			name = checkColumnName(name);
		}

		_distinctColumn = name;
		_recalcDistinct = true;

		// Every list must use the same distinct column as this object, or list counts and total
		// counts would disagree.
		synchronized (_columns)
		{
			for (ValueList valueList : _columns.values())
			{
				valueList.setDistinctColumn(_distinctColumn);
			}
		}

		executeListeners();
	}

	/**
 	* Returns distinct column name.
 	* @return Previously specified distinct column name or null.
 	*/
	public String getDistinctColumn()
	{
		return (_distinctColumn);
	}

	/**
	* Get value list for given column. You can remove it later.
	* @param columnName Column name.
	* @return Value list for given column.
	* @throws SQLException
 	*/
	public ValueList getValueList(String columnName) throws SQLException
	{
		if (isTrace()) trace(this, "getValueList", true, columnName);

		return (createValueList(columnName, ACTIVECOUNT_KEY));
	}

	/**
	* Get value list based on given SQL statement. You can remove it later.
	* @param sql SQL statement.
	* @param loadIndex Index (zero-based) of the load column.
	* @param saveIndex Index (zero-based) of the save column.
	* @param countIndex Index (zero-based) of the count column.
	* @return Advanced value list based on given SQL statement.
	* @throws SQLException
 	*/
	public ValueList getValueList(String sql, int loadIndex, int saveIndex, int countIndex) throws SQLException
	{
		if (isTrace()) trace(this, "getValueList", true, sql, loadIndex, saveIndex, countIndex);

		return (createValueList(sql, loadIndex, saveIndex, countIndex, SQL_KEY));
	}

	/**
	* Remove active or inactive value list for given column or SQL statement.
	* @param valueList Active or inactive value list which must be removed.
 	*/
	public void removeValueList(ValueList valueList)
	{
		if (isTrace()) trace(this, "removeValueList", true, valueList);

		try
		{
			synchronized (_columns)
			{
				_columns.remove(valueList.getKey());
			}

			valueList.setActive(false); 

			_recalcDistinct = true;
			_recalcCount = true;

			// Passing null marks all remaining lists stale without taking counts from any list.
			setCountChanged(null);

			executeListeners();
		}
		catch (Exception e)
		{
		}
	}

	/**
	* Get range values for given column. You can remove them later.
	* @param columnName Column name.
	* @return Range value list for given column.
	* @throws SQLException
 	*/
	public RangeValues getRangeValues(String columnName) throws SQLException
	{
		if (isTrace()) trace(this, "getRangeValues", true, columnName);

		return ((RangeValues) createValueList(columnName, RANGECOUNT_KEY));
	}

	/**
	* Get range values based on given SQL statement. You can remove them later.
	* @param selectSql SELECT statement for which range is created.
	* @param loadIndex Index (zero-based) of the load column.
	* @param saveIndex Index (zero-based) of the save column.
	* @param rangeIndex Index (zero-based) of the range column.
	* @return Advanced range value list.
	* @throws SQLException
 	*/
	public RangeValues getRangeValues(String selectSql, int loadIndex, int saveIndex, int rangeIndex) throws SQLException
	{
		if (isTrace()) trace(this, "getRangeValues", true, selectSql, loadIndex, saveIndex, rangeIndex);

		return ((RangeValues) createValueList(selectSql, loadIndex, saveIndex, rangeIndex, RANGESQL_KEY));
	}

	/**
	* Remove active or inactive range values for given column or SQL statement.
	* @param rangeValues Active or inactive range values which must be removed.
 	*/
	public void removeRangeValues(RangeValues rangeValues)
	{
		if (isTrace()) trace(this, "removeRangeValues", true, rangeValues);

		removeValueList(rangeValues);
	}

	/**
	* You can specify any criteria which may include any number of columns (FIELD1=VALUE AND FIELD2 IN VALUES).
	* This criteria will be added to each SQL statement.
	* @param where Criterion which will be added to each value list as part of WHERE section.
	* @throws SQLException
 	*/
	public void addCriteria(String where) throws SQLException
	{
		if (isTrace()) trace(this, "addCriteria", true, where);

		where = checkString(where, "criteria.");

		ValueList valueList = createValueList(where, CRITERIA_KEY);

		// Identical criteria text shares one entry, and removeCriteria finds it by the same
		// trimmed text.
		if (valueList != null)
		{
			_recalcDistinct = true;
			_recalcCount = true;
			valueList.addCriteria(where);
		}
	}

	/**
	* Remove criteria.
	* @param where Criterion which needs to be removed as part part of the WHERE section.
	* @throws SQLException
 	*/
	public void removeCriteria(String where) throws SQLException
	{
		if (isTrace()) trace(this, "removeCriteria", true, where);

		where = checkString(where, "criteria.");

		String key = CRITERIA_KEY + where;
		ValueList valueList = _columns.get(key);

		if (valueList != null)
		{
			removeValueList(valueList);
		}
	}

	/**
	* The easiest way to specify criteria for one column.
	* @param columnName Column name for which criteria is set.
	* @param keywordsList Criteria for given column.
	* @throws SQLException
 	*/
	public void setCriteria(String columnName, String keywordsList) throws SQLException
	{
		if (isTrace()) trace(this, "setCriteria", true, columnName, keywordsList);

		keywordsList = checkString(keywordsList, "criteria.");

		ValueList valueList = createValueList(columnName, KWDSEARCH_KEY);

		if (valueList != null)
		{
			_recalcDistinct = true;
			_recalcCount = true;
			valueList.addCriteria(keywordsList);
		}
	}

	/**
	* Clear criteria previously set by setCriteria for given column and notify all listeners.
	* @param columnName Column name which needs to be set for criteria clearing.
	* @throws SQLException
 	*/
	public void clearCriteria(String columnName) throws SQLException
	{
		if (isTrace()) trace(this, "clearCriteria", true, columnName);

		columnName = checkColumnName(columnName);

		String key = KWDSEARCH_KEY + columnName;
		ValueList valueList = null;

		synchronized (_columns)
		{
			valueList = _columns.get(key);
		}

		if (valueList != null)
		{
			// Only the keyword criteria of this column are cleared. The list itself stays in the
			// map.
			valueList.clearCriteria(true);

			_recalcDistinct = true;
			_recalcCount = true;

			executeListeners();
		}
	}

	/**
	* Remove all value lists except the criteria added by addCriteria, set all counts to 0
	* and notify all listeners.
	* @throws SQLException
 	*/
	public void clearCriteria() throws SQLException
	{
		if (isTrace()) trace(this, "clearCriteria", true);

		boolean isActive = false;
		ArrayList<String> clearKeys = new ArrayList<String>();

		// Keys are collected first and removed after the loop. Removing while iterating the map's
		// values would throw ConcurrentModificationException.
		synchronized (_columns)
		{
			for (ValueList valueList : _columns.values())
			{
				if (!valueList.getKey().startsWith(CRITERIA_KEY))
				{
					valueList.setActive(false);
					clearKeys.add(valueList.getKey());
				}
			}

			for (String key : clearKeys)
			{
				_columns.remove(key);
			}

			isActive = _columns.size() != 0;
		}

		_distinctCount = 0;
		_count = 0;

		// Counts need recalculating only if addCriteria entries remain. With an empty map getCount
		// returns 0 without querying.
		_recalcDistinct = isActive;
		_recalcCount = isActive;

		executeListeners();
	}

	/**
	* Add "changeListener" to the object. The listener is notified whenever the criteria or counts change.
	* @param changeListener ChangeListener object
 	*/
	public void addChangeListener(ChangeListener changeListener)
	{
		if (isTrace()) trace(this, "addChangeListener", true, changeListener);

		if (changeListener != null && !_listeners.contains(changeListener))
		{
			_listeners.add(changeListener);
		}
	}

	/**
	* Remove "changeListener" from the object.
	* @param changeListener ChangeListener object
 	*/
	public void removeChangeListener(ChangeListener changeListener)
	{
		if (isTrace()) trace(this, "removeChangeListener", true, changeListener);

		if (changeListener != null)
		{
			_listeners.remove(changeListener);
		}
	}

	/**
	* Save all criteria as JSON into file.
	* @param file Non empty file name.
	* @throws IOException
 	*/
	public void save(String file) throws IOException
	{
		if (isTrace()) trace(this, "save", true, file);

		BufferedWriter writer = null;

		try
		{
			writer = new BufferedWriter(new FileWriter(file, false));
			writer.write(save());
		}
		finally
		{
			if (writer != null)
			{
				writer.close();
			}
		}
	}

	/**
	* Save current criteria as JSON expression. This criteria can be saved as file or entry into database.
 	* @return JSON expression
 	*/
	public String save()
	{
		if (isTrace()) trace(this, "save", true);

		StringBuilder sb = new StringBuilder();

		sb.append("{");
		sb.append(OMNISEARCH_TAG);
		sb.append(":{");

		// The output has the shape {"omniSearch":{"table":"T","distinct":"C","valueList":[...]}}.
		// Tag names carry their own quotes.
		if (_tableName != null)
		{
			setEntry(sb, TABLE_TAG, _tableName, null);
		}

		if (_distinctColumn != null)
		{
			setEntry(sb, DISTINCT_TAG, _distinctColumn, ",");
		}

		synchronized (_columns)
		{
			if (_columns.size() != 0)
			{
				// A null value writes only the tag and colon, so the array follows directly.
				setEntry(sb, VALUELIST_TAG, null, ",");
				sb.append("[");

				boolean isFirst = true;

				for (ValueList valueList : _columns.values())
				{
					String str = valueList.save();

					// A list whose save returns null is left out, and commas are placed only
					// between written lists.
					if (str != null)
					{
						if (isFirst)
						{
							isFirst = false;
						}
						else
						{
							sb.append(",");
						}

						sb.append(str);
					}
				}

				sb.append("]");
			}
		}

		sb.append("}}");

		return (sb.toString());
	}

	/**
	* Open JSON expression and build criteria. The criteria previously
	* set will be lost.
	* @param source Either JSON expression or file with JSON expression.
	* @throws SQLException IOException
 	*/
	public void open(String source) throws SQLException, IOException
	{
		if (isTrace()) trace(this, "open", true, source);

		// Counts and names are reset before the lists are dropped. setTable below then finds an
		// empty map when it clears criteria.
		initialize();

		synchronized (_columns)
		{
			for (ValueList list : _columns.values())
			{
				list.setActive(false);
			}

			_columns.clear();
		}

		String save = checkString(source, "query.");

		// Any source not starting with "{" is taken as a file name whose contents must be the JSON
		// expression.
		if (save.startsWith("{") == false) // Assume file
		{
			BufferedReader reader = null;
			try
			{
				reader = new BufferedReader(new FileReader(save));
				StringBuilder sb = new StringBuilder();
				char[] buffer = new char[4096];
				int read;
				while ((read = reader.read(buffer)) != -1)
				{
					sb.append(buffer, 0, read);
				}
				save = sb.toString();
			}
			finally
			{
				if (reader != null)
				{
					reader.close();
				}
			}
		}

		char[] cSave = save.toCharArray();
		// Parse bounds are inclusive: pos[0] is the next character to read and pos[1] the last one
		// allowed. The helpers below move them inward.
		int[] pos = new int[] {0, cSave.length - 1};

		checkBraces(cSave, pos);

		if (compareTag(cSave, pos, OMNISEARCH_TAG) == false)
		{
			throw new SQLException("Missing omniSearch name tag.");
		}

		checkBraces(cSave, pos);

		// Entries are matched only at the current position, so a document must list table,
		// distinct and valueList in that order. An entry out of order is skipped rather than
		// found.
		if (entryExist(cSave, pos, TABLE_TAG))
		{
			setTable(getString(cSave, pos));
		}

		if (entryExist(cSave, pos, DISTINCT_TAG))
		{
			setDistinctColumn(getString(cSave, pos));
		}

		if (entryExist(cSave, pos, VALUELIST_TAG))
		{
			checkArray(cSave, pos);
			skipLastSpaces(cSave, pos);

			// This is the last character inside the array brackets. Each list's parse narrows
			// pos[1], so the outer end is kept here.
			int lastPosition = pos[1];

			for (;;)
			{
				// pos[1] is narrowed to the brace closing the current value list, so
				// ValueList.create parses only that object. lastValueListPosition is the first
				// character after it, where a comma means another list follows.
				pos[1] = pos[0] + getEntryLength(cSave, pos);
				int lastValueListPosition = pos[1] + 1;

				ValueList.create(this, cSave, pos);

				while (cSave[lastValueListPosition] == ' ')
				{
					++lastValueListPosition;
				}

				if (cSave[lastValueListPosition] != ',')
				{
					break;
				}

				pos[0] = lastValueListPosition + 1;
				// Restore the outer end of the array, which the narrowing above overwrote, before
				// parsing the next list.
				pos[1] = lastPosition;

				skipSpaces(cSave, pos);
			}
		}

		_recalcDistinct = true;
		_recalcCount = true;
	}

	protected Statement getStatement() throws SQLException
	{
		// Created lazily with double-checked locking. The one shared scroll-insensitive, read-only
		// statement is used by all queries, and callers synchronize on it because each execution
		// closes the statement's previous result set.
		if (_jdbcStatement == null)
		{
			synchronized (this)
			{
				if (_jdbcStatement == null)
				{
					_jdbcStatement = _jdbcConnection.createStatement(
															 ResultSet.TYPE_SCROLL_INSENSITIVE,
															 ResultSet.CONCUR_READ_ONLY
					);
				}
			}
		}

		// Checked on every call, since a cached statement outlives a closed connection.
		if (_jdbcConnection.isClosed())
		{
			throw new SQLException("Connection is closed.");
		}

		return (_jdbcStatement);
	}

	protected String getSql(String columnName, String criteria, boolean distinct)
	{
		if (isTrace()) trace(this, "getSql", false, columnName, criteria, distinct);

		StringBuilder sb = new StringBuilder();

		sb.append("select ");

		if (_distinctColumn != null)
		{
			sb.append("count(distinct ");
			sb.append(_distinctColumn);
			sb.append("), ");
		}
		if (distinct)
		{
			// With distinct set, this trims the trailing ", " so the query selects only the
			// distinct count. For example, "select count(distinct CUST), " becomes "select
			// count(distinct CUST)". It is reached only from calcDistinctCount, which getCount
			// calls only once a distinct column is set.
			sb.setLength(sb.length() - 2);
		}
		else
		{
			// Without distinct, the row count follows the optional distinct count. For example,
			// with distinct column CUST and column C, the query is "select count(distinct CUST),
			// count(*), C from T where ... group by C".
			sb.append("count(*)");

			if (columnName != null)
			{
				sb.append(", ");
				sb.append(columnName);
			}
		}

		sb.append(" from ");
		sb.append(_tableName);

		if (criteria != null)
		{
			sb.append(" where ");
			sb.append(criteria);
		}

		if (columnName != null)
		{
			sb.append(" group by ");
			sb.append(columnName);
		}

		String sql = sb.toString();

		if (isTrace()) trace(this, "getSql", false, sql);

		return (sql);
	}

	protected String getRangeSql(String selectedColumn, String criteria)
	{
		if (isTrace()) trace(this, "getRangeSql", false, selectedColumn, criteria);

		StringBuilder sb = new StringBuilder();

		sb.append("select min(");

		sb.append(selectedColumn);
		sb.append("), max(");
		sb.append(selectedColumn);
		sb.append(") from ");
		sb.append(_tableName);

		if (criteria != null)
		{
			sb.append(" where ");
			sb.append(criteria);
		}

		String sql = sb.toString();

		if (isTrace()) trace(this, "getRangeSql", false, sql);

		return (sql);
	}

	protected String getCriteria(ValueList exceptValueList) throws SQLException
	{
		if (isTrace()) trace(this, "getCriteria", false, exceptValueList);

		StringBuilder sb = new StringBuilder();

		synchronized (_columns)
		{
			// Skipping exceptValueList gives a list its counts under all the other filters.
			// Filters are joined with " and "; for example, "A=1" and "B=2" give "A=1 and B=2".
			// The result is null when no list has criteria.
			for (ValueList valueList : _columns.values())
			{
				if (valueList == exceptValueList) continue;

				String criteria = valueList.getCriteria();

				if (criteria != null)
				{
					if (sb.length() != 0)
					{
						sb.append(" and ");
					}

					sb.append(criteria);
				}
			}
		}

		String criteria = (sb.length() == 0 ? null : sb.toString());

		if (isTrace()) trace(this, "getCriteria", false, criteria);

		return (criteria);
	}

	protected void setCountChanged(ValueList activeValueList)
	{
		if (isTrace()) trace(this, "setCountChanged", false, activeValueList);

		_recalcDistinct = true;

		synchronized (_columns)
		{
			for (ValueList valueList : _columns.values())
			{
				// Every other list is marked stale. The active list already holds counts that
				// reflect the current criteria.
				if (valueList == activeValueList)
				{
					continue;
				}
				valueList.setCountChanged(true);
			}
		}

		if (activeValueList != null)
		{
			// The list's distinct count is adopted only when the list reports it as reliable.
			// Otherwise only the row count is taken, and the distinct count stays marked for
			// recalculation.
			if (activeValueList.isDistinctReliable())
			{
				updateCounts(activeValueList.getCount(), activeValueList.getDistinctCount());
			}
			else
			{
				setCount(activeValueList.getCount());
			}
		}
	}

	protected void setCount(long count)
	{
		if (isTrace()) trace(this, "setCount", false, count);

		_count = count;
	}

	protected void updateCounts(long count, long distinctCount)
	{
		if (isTrace()) trace(this, "updateCounts", false, count, distinctCount);

		synchronized (_columns)
		{
			for (ValueList valueList : _columns.values())
			{
				// Counts are pushed to every list, including the one they came from.
				valueList.updateCounts(count, distinctCount);
			}
		}

		_count = count;
		_distinctCount = distinctCount;
		_recalcDistinct = false;
	}

	protected void setRecalcCount(boolean recalc)
	{
		if (isTrace()) trace(this, "setRecalcCount", false, recalc);

		_recalcCount = recalc;
	}

	protected void executeListeners()
	{
		if (isTrace()) trace(this, "executeListeners", false);

		// Lists are notified before this object's listeners, so listeners see lists that have
		// already refreshed.
		for (ValueList valueList : _columns.values())
		{
			valueList.executeListeners();
		}

		ChangeEvent event = new ChangeEvent(this);
		for (ChangeListener changeListener : _listeners)
		{
			changeListener.stateChanged(event);
		}
	}

	private ValueList createValueList(String columnName, String columnType) throws SQLException
	{
		if (isTrace()) trace(this, "createValueList", false, columnName, columnType);

		// addCriteria text is a free WHERE fragment and is not checked against the metadata.
		if (!columnType.equals(CRITERIA_KEY))
		{
			columnName = checkColumnName(columnName);
		}

		// The key combines the kind prefix and the name, so the same column can hold a value list,
		// range values and keyword criteria side by side. Repeated calls return the existing
		// entry.
		String key = columnType + columnName;
		ValueList valueList = null;

		synchronized (_columns)
		{
			valueList = _columns.get(key);

			if (valueList == null)
			{
				if (columnType.equals(ACTIVECOUNT_KEY))
				{
					valueList = new ValueList(key, this, columnName, _distinctColumn, false);
				}
				else if (columnType.equals(RANGECOUNT_KEY))
				{
					valueList = new RangeValues(key, this, columnName, _distinctColumn);
				}
				else if (columnType.equals(KWDSEARCH_KEY))
				{
					valueList = new ValueList(key, this, columnName, _distinctColumn, true);
				}
				else if (columnType.equals(CRITERIA_KEY))
				{
					valueList = new ValueList(key, this, null, _distinctColumn, true);
				}
				if (valueList != null)
				{
					_columns.put(key, valueList);
				}
			}
		}

		if (isTrace()) trace(this, "createValueList", false, valueList);

		return (valueList);
	}

	private ValueList createValueList(String selectSql, int loadColumnIndex, int saveColumnIndex, int countColumnIndex, String columnType) throws SQLException
	{
		if (isTrace()) trace(this, "createValueList", false, selectSql, loadColumnIndex, saveColumnIndex, countColumnIndex, columnType);

		checkTableName();

		selectSql = checkString(selectSql, "sql statement.");

		// The key holds only the SQL text, so a later call with the same SQL but other indices
		// returns the first list unchanged.
		String key = columnType + selectSql;
		ValueList valueList = null;

		synchronized (_columns)
		{
			valueList = _columns.get(key);

			if (valueList == null)
			{
				if (columnType.equals(SQL_KEY))
				{
					// Zero-based indices become the one-based column numbers used by JDBC.
					valueList = new ValueList(key, this, selectSql, _distinctColumn, loadColumnIndex + 1, saveColumnIndex + 1, countColumnIndex + 1);
				}
				else if (columnType.equals(RANGESQL_KEY))
				{
					valueList = new RangeValues(key, this, selectSql, _distinctColumn, loadColumnIndex + 1, saveColumnIndex + 1, countColumnIndex + 1);
				}
				if (valueList != null)
				{
					_columns.put(key, valueList);
				}
			}
		}

		if (isTrace()) trace(this, "createValueList", false, valueList);

		return (valueList);
	}

	private DatabaseMetaData getMetaData() throws SQLException
	{
		// Metadata is fetched once and reused. Callers synchronize on it while a metadata result
		// set is open.
		if (_jdbcMetaData == null)
		{
			synchronized (this)
			{
				if (_jdbcMetaData == null)
				{
					_jdbcMetaData = _jdbcConnection.getMetaData();
				}
			}
		}

		if (_jdbcConnection.isClosed())
		{
			throw new SQLException("Connection is closed.");
		}

		return (_jdbcMetaData);
	}

	private String checkTableName(String tableName) throws SQLException
	{
		if (isTrace()) trace(this, "checkTableName", false, tableName);

		tableName = checkString(tableName, "table name.");

		String schemaPattern = null;
		String schema = null;

		// "SCHEMA.TABLE" is split into a schema pattern and a table name. Only the first two parts
		// are used.
		String[] token = tableName.split("[.]");

		if (token.length > 1)
		{
			schemaPattern = token[0];
			tableName = token[1];
		}

		DatabaseMetaData databaseMetaData = getMetaData();
		ResultSet rs = null;

		synchronized (databaseMetaData)
		{
			try
			{
				if (isTrace()) trace(this, "DatabaseMetaData.getTables", false, schemaPattern, tableName);

				rs = databaseMetaData.getTables(null, schemaPattern, tableName, null);

				if (rs.next() == false)
				{
					throw new SQLException("Unknown table name (" + tableName + ").");
				}

				// The name is returned as stored in the metadata, so later comparisons with
				// _tableName match it. The schema is prefixed only when the caller gave one.
				tableName = rs.getString(3);

				if (schemaPattern != null)
				{
					schema = rs.getString(2);

					if (schema != null && schema.length() != 0)
					{
						tableName = schema + "." + tableName;
					}
				}
			}
			finally
			{
				if (rs != null)
				{
					rs.close();
				}
			}
		}

		if (isTrace()) trace(this, "checkTableName", false, tableName);

		return (tableName);
	}

	private String checkColumnName(String columnName) throws SQLException
	{
		if (isTrace()) trace(this, "checkColumnName", false, columnName);

		checkTableName();

		columnName = checkString(columnName, "column name.");

		DatabaseMetaData databaseMetaData = null;
		ResultSet rs = null;
		String tableName = null;

		// Accepts "COL", "TABLE.COL" or "SCHEMA.TABLE.COL". A qualified name must resolve to the
		// current table.
		String[] token = columnName.split("[.]");

		if (token.length > 2)
		{
			tableName = checkTableName(token[0] + "." + token[1]);
			columnName = token[2];
		}
		else if (token.length > 1)
		{
			tableName = checkTableName(token[0]);
			columnName = token[1];
		}
		if (tableName != null && !tableName.equals(_tableName))
		{
			throw new SQLException("Incorrect table name specified (" + columnName + ").");
		}

		databaseMetaData = getMetaData();

		synchronized (databaseMetaData)
		{
			try
			{
				if (isTrace()) trace(this, "DatabaseMetaData.getColumns", false, _tableName, columnName);

				// a schema-qualified table name is looked up as its schema and table
				String[] table = _tableName.split("[.]");
				rs = databaseMetaData.getColumns(null, (table.length > 1 ? table[0] : null), table[table.length - 1], columnName);

				if (rs.next() == false)
				{
					throw new SQLException("Unknown column name (" + columnName + ").");
				}

				columnName = rs.getString(4);

				// A qualified input keeps the resolved table prefix. For example, "t.col" comes
				// back as "T.COL" when _tableName is "T".
				if (tableName != null) // Prepend table name once column name is confirmed
				{
					columnName = _tableName + "." + columnName;
				}
			}
			finally
			{
				if (rs != null)
				{
					rs.close();
				}
			}
		}

		if (isTrace()) trace(this, "checkColumnName", false, columnName);

		return (columnName);
	}

	private String checkString(String string, String object) throws SQLException
	{
		// Both null and blank input throw. The message ends with the caller's object text, such as
		// "Blank table name.".
		if (string == null)
		{
			throw new SQLException("NULL " + object);
		}

		string = string.trim();

		if (string.length() == 0)
		{
			throw new SQLException("Blank " + object);
		}

		return (string);
	}

	private void checkTableName() throws SQLException
	{
		if (_tableName == null)
		{
			throw new SQLException("TableName is not yet specified.");
		}
	}

	private void calculateCount() throws SQLException
	{
		if (isTrace()) trace(this, "calculateCount", false);

		boolean isCriteria = false;

		synchronized (_columns)
		{
			for (ValueList valueList : _columns.values())
			{
				// Lists are asked in map order, and the first that reports criteria ends the loop.
				// If none does, the row count is taken from the first list that has values.
				if (valueList.calculateCount())
				{
					isCriteria = true;
					break;
				}
			}
		}

		if (isCriteria == false)
		{
			synchronized (_columns)
			{
				for (ValueList valueList : _columns.values())
				{
					if (valueList.getValues() != null)
					{
						setCount(valueList.getCount());
						break;
					}
				}
			}
		}

		// The flag is cleared even when no list supplied a count, so _count keeps its previous
		// value.
		_recalcCount = false;
	}

	private void calcDistinctCount() throws SQLException
	{
		if (isTrace()) trace(this, "calcDistinctCount", false);

		_distinctCount = 0;

		String criteria = getCriteria(null);
		String sql = getSql(null, criteria, true);

		Statement statement = getStatement();
		synchronized (statement)
		{
			ResultSet rs = null;

			try
			{
				if (isTrace()) trace(this, "Statement.executeQuery", false, sql);

				rs = statement.executeQuery(sql);

				// With no result row the distinct count stays 0.
				if (rs.next())
				{
					_distinctCount = rs.getLong(1);
				}
			}
			finally
			{
				if (rs != null)
				{
					rs.close();
				}
			}
		}

		_recalcDistinct = false;
	}

	protected void skipSpaces(char[] source, int[] bounds)
	{
		while (bounds[0] < bounds[1] && source[bounds[0]] == ' ')
		{
			++bounds[0];
		}
	}

	protected void skipLastSpaces(char[] source, int[] bounds)
	{
		while (bounds[0] < bounds[1] && source[bounds[1]] == ' ')
		{
			--bounds[1];
		}
	}

	protected void checkBraces(char[] source, int[] bounds) throws SQLException
	{
		skipSpaces(source, bounds);
		skipLastSpaces(source, bounds);

		// Both bounds move past the braces, leaving only the object's contents between them.
		if (source[bounds[0]++] != '{')
		{
			throw new SQLException("Missing left brace.");
		}
		if (source[bounds[1]--] != '}')
		{
			throw new SQLException("Missing right brace.");
		}
	}

	protected void checkArray(char[] source, int[] bounds) throws SQLException
	{
		skipSpaces(source, bounds);
		skipLastSpaces(source, bounds);

		if (source[bounds[0]++] != '[')
		{
			throw new SQLException("Missing left bracket.");
		}
		if (source[bounds[1]--] != ']')
		{
			throw new SQLException("Missing right bracket.");
		}
	}

	protected boolean compareTag(char[] source, int[] bounds, String tag) throws SQLException
	{
		boolean doesMatch = compareString(source, bounds, tag);

		if (doesMatch)
		{
			skipSpaces(source, bounds);

			// A matched tag must be followed by ':', which is consumed so the value parser starts
			// at the value.
			if (source[bounds[0]++] != ':')
			{
				throw new SQLException("Missing ':' after " + tag + " tag.");
			}
		}
		return (doesMatch);
	}

	protected String getString(char[] source, int[] bounds) throws SQLException
	{
		String value = null;
		skipSpaces(source, bounds);

		if (source[bounds[0]++] != '"')
		{
			throw new SQLException("Missing starting quote.");
		}
		int length = 0;
		// Reads up to the next double quote; there is no escape handling. Afterwards bounds[0]
		// sits just past the closing quote.
		while (source[bounds[0] + length] != '"' && bounds[0] + length < bounds[1])
		{
			++length;
		}

		if (source[bounds[0] + length] != '"')
		{
			throw new SQLException("Missing ending quote.");
		}
		value = new String(source, bounds[0], length);
		bounds[0] += length + 1;
		return (value);
	}

	protected int getInt(char[] source, int[] bounds) throws SQLException
	{
		int value = 0;
		int length = 0;

		skipSpaces(source, bounds);

		// Only plain digits are read, so a sign makes this report a missing value.
		// Integer.parseInt throws NumberFormatException for digit runs beyond the int range.
		while (Character.isDigit(source[bounds[0] + length]))
		{
			++length;
		}

		if (length == 0)
		{
			throw new SQLException("Missing numeric entry value.");
		}

		value = Integer.parseInt(new String(source, bounds[0], length));
		bounds[0] += length;
		return (value);
	}

	protected boolean getBoolean(char[] source, int[] bounds) throws SQLException
	{
		char[] trueValue = {'T', 'R', 'U', 'E'};
		char[] falseValue = {'F', 'A', 'L', 'S', 'E'};

		skipSpaces(source, bounds);

		int index = 0;

		// Matching is case-insensitive and stops once either word is ruled out or fully compared.
		// bounds[0] then advances by the full length of the word still left.
		while (trueValue != null && falseValue != null)
		{
			char c = Character.toUpperCase(source[bounds[0] + index]);
			if (trueValue != null)
			{
				if (index >= trueValue.length)
				{
					break;
				}
				if (trueValue[index] != c)
				{
					trueValue = null;
				}
			}
			if (falseValue != null)
			{
				if (index >= falseValue.length)
				{
					break;
				}
				if (falseValue[index] != c)
				{
					falseValue = null;
				}
			}
			++index;
		}

		boolean value;

		if (trueValue != null)
		{
			value = true;
			bounds[0] += trueValue.length;
		}
		else if (falseValue != null)
		{
			value = false;
			bounds[0] += falseValue.length;
		}
		else
		{
			throw new SQLException("Missing boolean entry value.");
		}
		return (value);
	}

	protected void setEntry(StringBuilder sb, String name, String value, String delimiter)
	{
		if (delimiter != null)
		{
			sb.append(delimiter);
		}

		sb.append(name);
		sb.append(":");

		// String values are quoted. Number and boolean overloads write the bare value.
		if (value != null)
		{
			sb.append("\"");
			sb.append(value);
			sb.append("\"");
		}
	}

	protected void setEntry(StringBuilder sb, String name, int value, String delimiter)
	{
		if (delimiter != null)
		{
			sb.append(delimiter);
		}

		sb.append(name);
		sb.append(":");
		sb.append(value);
	}

	protected void setEntry(StringBuilder sb, String name, long value, String delimiter)
	{
		if (delimiter != null)
		{
			sb.append(delimiter);
		}

		sb.append(name);
		sb.append(":");
		sb.append(value);
	}

	protected void setEntry(StringBuilder sb, String name, boolean value, String delimiter)
	{
		if (delimiter != null)
		{
			sb.append(delimiter);
		}

		sb.append(name);
		sb.append(":");
		sb.append(value);
	}

	protected boolean entryExist(char[] source, int[] bounds, String name) throws SQLException
	{
		skipSpaces(source, bounds);

		// A leading comma is consumed even when the tag then fails to match. A later entryExist
		// call starts after it.
		if (source[bounds[0]] == ',')
		{
			++bounds[0];
		}

		return (compareTag(source, bounds, name));
	}

	// Returns the offset of the brace closing the first entry, or the remaining length if it is not closed
	protected int getEntryLength(char[] source, int[] bounds)
	{
		int openCount = 0;
		int closeCount = 0;
		int length = 0;

		while (bounds[0] + length < bounds[1])
		{
			if (source[bounds[0] + length] == '{')
			{
				++openCount;
			}
			else if (source[bounds[0] + length] == '}')
			{
				++closeCount;
			}

			if (openCount != 0 && openCount == closeCount)
			{
				break;
			}

			++length;
		}

		return (length);
	}

	private boolean compareString(char[] source, int[] bounds, String string)
	{
		skipSpaces(source, bounds);

		// The tag must fit before the end bound. On a mismatch bounds[0] is not advanced, so the
		// caller can try another tag at the same place.
		if (bounds[0] + string.length() > bounds[1])
		{
			return (false);
		}

		boolean doesMatch = true;
		char[] cString = string.toCharArray();

		for (int i = 0; i < cString.length; ++i)
		{
			if (source[bounds[0] + i] != cString[i])
			{
				doesMatch = false;
				break;
			}
		}

		if (doesMatch)
		{
			bounds[0] += cString.length;
		}
		return (doesMatch);
	}

	protected void trace(Object javaObject, String methodName, boolean isEntering)
	{
		writeTrace(formatTrace(javaObject, methodName, isEntering));
	}

	protected void trace(Object javaObject, String methodName, boolean isEntering, Object value)
	{
		StringBuilder sb = formatTrace(javaObject, methodName, isEntering);
		traceObject(sb, "[ ", value, " ]");
		writeTrace(sb);
	}

	protected void trace(Object javaObject, String methodName, boolean isEntering, Object value1, Object value2)
	{
		StringBuilder sb = formatTrace(javaObject, methodName, isEntering);
		traceObject(sb, "[ ", value1, null);
		traceObject(sb, " , ", value2, " ]");
		writeTrace(sb);
	}

	protected void trace(Object javaObject, String methodName, boolean isEntering, Object value1, Object value2, Object value3)
	{
		StringBuilder sb = formatTrace(javaObject, methodName, isEntering);
		traceObject(sb, "[ ", value1, null);
		traceObject(sb, " , ", value2, null);
		traceObject(sb, " , ", value3, " ]");
		writeTrace(sb);
	}

	protected void trace(Object javaObject, String methodName, boolean isEntering, Object value1, Object value2, Object value3, Object value4)
	{
		StringBuilder sb = formatTrace(javaObject, methodName, isEntering);
		traceObject(sb, "[ ", value1, null);
		traceObject(sb, " , ", value2, null);
		traceObject(sb, " , ", value3, null);
		traceObject(sb, " , ", value4, " ]");
		writeTrace(sb);
	}

	protected void trace(Object javaObject, String methodName, boolean isEntering, Object value1, Object value2, Object value3, Object value4, Object value5)
	{
		StringBuilder sb = formatTrace(javaObject, methodName, isEntering);
		traceObject(sb, "[ ", value1, null);
		traceObject(sb, " , ", value2, null);
		traceObject(sb, " , ", value3, null);
		traceObject(sb, " , ", value4, null);
		traceObject(sb, " , ", value5, " ]");
		writeTrace(sb);
	}

	private static StringBuilder formatTrace(Object javaObject, String methodName, boolean isEntering)
	{
		StringBuilder sb = new StringBuilder();

		sb.append("T");
		sb.append(Thread.currentThread().getId());
		sb.append(" ");
		sb.append(new SimpleDateFormat("HH:mm:ss.S").format(new Date()));
		traceObject(sb, " [", javaObject, "] ");

		// Entries traced with isEntering false are prefixed with "_". For example, "T1 14:03:05.7
		// [OmniSearch@1b6d] _getSql".
		if (isEntering == false)
		{
			sb.append("_");
		}

		sb.append(methodName);

		return (sb);
	}

	private static void writeTrace(StringBuilder sb)
	{
		// synchronized on a null writer throws NullPointerException, so every caller checks
		// isTrace() first.
		synchronized (_logWriter)
		{
			_logWriter.println(sb.toString());
			_logWriter.flush();
		}
	}

	private static void traceObject(StringBuilder sb, String before, Object javaObject, String after)
	{
		String valueString = null;

		if (javaObject == null)
		{
			valueString = "null";
		}
		else
		{
			valueString = javaObject.toString();

			String pkgName = "belretix.java.";
			// For example, "belretix.java.ValueList@1b6d" is written as "ValueList@1b6d".
			if (valueString.startsWith(pkgName)) // Do adjustment because string returns full path of the entity
			{
				valueString = valueString.substring(pkgName.length());
			}
		}

		if (before != null)
		{
			sb.append(before);
		}

		sb.append(valueString);

		if (after != null)
		{
			sb.append(after);
		}
	}

	
	protected boolean isTrace()
	{
		return(_logWriter != null);
	}

}
