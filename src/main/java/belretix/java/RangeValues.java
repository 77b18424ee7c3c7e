package belretix.java;

/**
 * This class represents a valuelist that operates as a range.  A range
 * forgets its earlier selection when it is queried again, saves no
 * selected values, and counts even before its values are read.
 */
public class RangeValues extends ValueList
{
  /**
   * This constructor is used with a column name.
   */
  protected RangeValues(String key, OmniSearch omniSearch, String columnName, String distinctColumn)
  {
    // _range is set after super returns, so it is still false while ValueList's constructor runs.
    super(key, omniSearch, columnName, distinctColumn, false);
    _range = true;
  }

  /**
   * This constructor is used when custom SQL is provided.
   */
  protected RangeValues(String key, OmniSearch omniSearch, String sql, String distinctColumn, int loadIndex, int saveIndex, int rangeIndex)
  {
    // The three indexes pick columns of the SQL's result, as in getRangeValues(sql, 1, 2, 0).
    super(key, omniSearch, sql, distinctColumn, loadIndex, saveIndex, rangeIndex);
    _range = true;
  }
}
