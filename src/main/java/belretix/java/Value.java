package belretix.java;

import java.sql.SQLException;

/**
 * This class represents one entry of a valuelist: the text that is
 * shown, the value used in the criteria and the counts of the rows
 * with that value.  Values are created by their ValueList.
 */
public class Value
{
  /**
   * The valuelist that the value belongs to.
   */
  private ValueList _valueList;

  /**
   * The text that is shown for the value.
   */
  private String _text;

  /**
   * The value that is used in the criteria.
   */
  private String _value;

  /**
   * The count of rows with the value.
   */
  private long _count;

  /**
   * The distinct count of rows with the value.
   */
  private long _distinctCount;

  /**
   * Whether the value is selected.
   */
  private boolean _selected;

  /**
   * Whether the value belongs to a range.
   */
  private boolean _range;

  /**
   * Whether the value is still valid.
   */
  private boolean _active;

  /**
   * Whether the counts have changed since the value was read.
   */
  private boolean _countChanged;

  /**
   * The position of the value in its valuelist.
   */
  private int _index;

  // constants
  private static String TEXT_TAG = "\"text\"";
  /**
   * The tags include their quotes because they are written and matched as JSON keys.
   */
  private static String VALUE_TAG = "\"value\"";

  /**
   * This constructor is used for a value read from the database.
   */
  protected Value(ValueList valueList, String text, String value, long count, long distinctCount, boolean selected, boolean range)
  {
    _valueList = valueList;
    _text = text;
    _value = value;
    _count = count;
    _distinctCount = distinctCount;
    _selected = selected;
    _range = range;
    // A new value stays usable until active(false); after that selected(boolean) throws.
    _active = true;
  }

  /**
   * This constructor is used for a value that is read by open.
   */
  protected Value(ValueList valueList, boolean range)
  {
    // Text and value stay null until open reads them.
    this(valueList, null, null, 0, 0, false, range);
  }

  /**
   * This method returns the text that is shown for the value.
   */
  public String getText()
  {
    return (_text);
  }

  /**
   * This method returns the value that is used in the criteria.
   */
  public String getValue()
  {
    return (_value);
  }

  /**
   * This method returns the count of rows with the value.
   */
  public long count()
  {
    return (_count);
  }

  /**
   * This method returns the distinct count of rows with the value.
   */
  public long distinctCount()
  {
    return (_distinctCount);
  }

  /**
   * This method returns whether the value is selected.
   */
  public boolean selected()
  {
    return (_selected);
  }

  /**
   * This method selects or clears the value.  When the selection
   * changes, the counts of the OmniSearch change and the listeners
   * are notified.
   */
  public void selected(boolean selected) throws SQLException
  {
    // Stops a value of a removed valuelist from changing the criteria.
    if (!_active)
      throw new SQLException("The value is no longer valid.");

    // An unchanged selection triggers no recount and no listener calls.
    if (selected != _selected)
    {
      _selected = selected;
      // The counts are flagged before the listeners run, so a listener never runs while the
      // OmniSearch still holds the old counts.
      _valueList.getOmniSearch().setCountChanged(_valueList);
      _valueList.getOmniSearch().executeListeners();
    }
  }

  /**
   * This method sets whether the value is still valid.
   */
  void active(boolean active)
  {
    _active = active;
  }

  /**
   * This method sets whether the counts have changed.
   */
  void countChanged(boolean countChanged)
  {
    _countChanged = countChanged;
  }

  /**
   * This method sets the position of the value in its valuelist.
   */
  void index(int index)
  {
    _index = index;
  }

  /**
   * This method returns the value as an entry object.
   */
  protected String save()
  {
    StringBuilder buffer = new StringBuilder();
    OmniSearch omniSearch = _valueList.getOmniSearch();

    buffer.append("{");
    // The first entry has no separator; later entries are preceded by a comma.
    omniSearch.setEntry(buffer, TEXT_TAG, _text, null);
    // a null value is left out, and read back as null
    if (_value != null)
      omniSearch.setEntry(buffer, VALUE_TAG, _value, ",");
    buffer.append("}");

    return (buffer.toString());
  }

  /**
   * This method reads a saved value.  Only selected values are saved,
   * so the value is selected.
   */
  protected void open(char[] string, int[] index) throws SQLException
  {
    // index is a one-element array so the helpers can move the shared read position.
    OmniSearch omniSearch = _valueList.getOmniSearch();

    // An entry not wrapped in braces is rejected here.
    omniSearch.checkBraces(string, index);

    // Text is required; a saved value without it is rejected.
    if (!omniSearch.entryExist(string, index, TEXT_TAG))
      throw new SQLException("Missing text entry.");
    _text = omniSearch.getString(string, index);

    // The value entry is optional, and _value stays null when it is absent.
    if (omniSearch.entryExist(string, index, VALUE_TAG))
      _value = omniSearch.getString(string, index);

    _selected = true;
  }
}
