/*
 * An interactive console that loads a JDBC driver, optionally connects to a named environment and
 * runs a script file, then reads lines from standard input, joins them into statements and
 * executes each one. Results print as fixed-width columns or as an update count. main turns
 * options into setQA, setAutoExit and the arguments of run, which passes each line to
 * parseCommand. parseCommand gathers text in m_sql and dispatches to use, connect, disconnect or
 * execSql; use feeds file lines back through parseCommand, so scripts and keyboard input share the
 * same rules and the same m_sql buffer. The connection and statement live in m_conn and m_stmt
 * from connect until disconnect, which run calls in its finally block.
 */
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;

public class JDBCSql
{
  private Connection		m_conn;
  private Statement		m_stmt;
  private ResultSet		m_rs;
  /**
   * Statement text gathered across lines; it is reset only when parseCommand starts a line outside
   * continuation mode.
   */
  private String		m_sql;
  /**
   * Update count of the last execution, or -1 when it produced a result set.
   */
  private int			m_count;
  /**
   * Header and dash line cached for the current result set; execSql clears both so the next
   * display rebuilds them from new metadata.
   */
  private String		m_header;
  private String		m_headerLine;
  /**
   * When set, a line ending in neither ';' nor '\' completes the statement at once instead of
   * continuing it.
   */
  private boolean		m_qa;
  private boolean		m_autoExit;

  public static void main(String[] args)
  {
    JDBCSql jdbcSql = new JDBCSql();

    if(jdbcSql.initialize())
    {
      if(args.length == 0)
      {
        jdbcSql.run();
      }
      else
      {
        String useFile     = null;
        String environment = null;
        // Flags are only recorded here and acted on after the loop, so their position among the
        // arguments does not matter; printUsage exits, so a help flag, an unknown option, a second
        // or empty -use, or a second environment ends the program before run.
        for(String arg : args)
        {
          if(arg.equals("-qa"))
          {
            jdbcSql.setQA(true);
          }
          else if(arg.equals("-exit"))
          {
            jdbcSql.setAutoExit(true);
          }
          else if(arg.equals("-help") || arg.equals("-?"))
          {
            jdbcSql.printUsage();
          }
          else if(arg.startsWith("-use="))
          {
            if(useFile != null)
            {
              jdbcSql.printUsage();
            }
            else
            {
              useFile = arg.substring(5);
              if(useFile.length() == 0)
              {
                jdbcSql.printUsage();
              }
            }
          }
          else if(arg.startsWith("-"))
          {
            jdbcSql.printUsage();
          }
          else 
          {
            if(environment != null)
            {
              jdbcSql.printUsage();
            }
            environment = arg;
          }
        }
        
        jdbcSql.run(useFile, environment);
      }
    }
  }

  private void setQA(boolean qa)
  {
    m_qa = qa;
  }
  
  private void setAutoExit(boolean autoExit)
  {
    m_autoExit = autoExit;
  }

  private void printString(String out)
  {
    System.out.println(out);
  }

  private void printLine()
  {
    System.out.println("");
  }

  private void printError(String error)
  {
    System.out.println("*E* " + error);
  }

  private String prompt(String p)
  {
    System.out.print(p);
    // The buffer starts at 512 bytes and doubles when full: a 600-byte line grows it once, to
    // 1024.
    byte[] buffer = new byte[512];
    int    len = 0;
    int    c = 0;
    try
    {
      // One line is read, up to '\n' or the end of input; the buffer grows for a longer line.
      while((c = System.in.read()) != -1 && c != '\n')
      {
        if(len == buffer.length)
          buffer = Arrays.copyOf(buffer, len * 2);
        buffer[len++] = (byte)c;
      }
    }
    catch(IOException e)
    {
      printError(e.getMessage());
    }

    // An empty line returns an empty string, which the caller skips; only the end of input returns
    // null.
    if(len != 0)
    {
      // Strips a trailing carriage return, so "abc\r\n" is read as "abc\r" and returned as "abc".
      while(len != 0 && (buffer[len-1] == '\n' || buffer[len-1] == '\r'))
      {
        len--;
      }
    }

    // A last line with no '\n' before end of input is still returned, because len is non-zero;
    // bytes are decoded with the platform default charset.
    return (len != 0 || c != -1 ? new String(buffer, 0, len) : null);
  }

  private boolean initialize()
  {
    printString("Belretix JDBC SQL program.");
    printString("Sample Vendor Ltd (c) 2013.");
    printLine();

    try
    {
      // Loading the class by name lets the driver register itself with DriverManager; on failure
      // main does nothing further.
      Class.forName("belretix.jdbc.OdxJDBCDriver");
    }
    catch(ClassNotFoundException e)
    {
      printError("Unable to find Belretix JDBC driver.");
      return false;
    }
    
    return true;
  }

  private void printUsage()
  {
    printString("Syntax:   java JDBCSql [environment] [options]");
    printLine();
    printString("Options:  -use=filename    Execute statements in the named file");
    printString("          -exit            Exit after completion of use file");
    printString("          -qa              QA mode, line terminator needed");
    printString("          -? -help         print this help message");
    printLine();
    System.exit(0);
  }

  private void run()
  {
    run(null, null);
  }
  
  private void run(String useFile, String environment)
  {
    try
    {
      boolean sqlMode = false;
      
      // The connection is made before the script runs, so statements in the script can use it.
      if(environment != null)
      {
        parseCommand("connect " + environment, false);
      }
      
      if(useFile != null)
      {
        sqlMode = parseCommand("use " + useFile, sqlMode);
        // With -exit the program ends after the script, and the finally block still closes the
        // connection.
        if(m_autoExit)
        {
          return;
        }
      }
      
      // This loop ends through System.exit (exit, quit or a usage message), at the end of input,
      // or through an exception escaping parseCommand.
      while(true)
      {
        String line = null;
        // The ">> " prompt tells the user that the previous line left a statement unfinished.
        if(sqlMode)
          line = prompt(">> ");
        else
          line = prompt("> ");
        if(line != null)
        {
          line = line.trim();
            
          if(line.length() != 0)
          {
            sqlMode = parseCommand(line, sqlMode);
          }
        }
        else
        {
          return;
        }
      }
    }
    finally
    {
      disconnect(true);
    }
  }
  
  private boolean parseCommand(String line, boolean sqlMode)
  {
    try
    {
      // A lone ";" is ignored between statements but, in continuation mode, falls through and
      // completes the pending statement.
      if(line.equals(";"))
      {
        if(sqlMode == false)
          return sqlMode;
      }
      else if(line.startsWith(";"))
      {
        // Any other line starting with ';' is a comment; it is skipped and leaves the mode
        // unchanged.
        return sqlMode;
      }
      
      if(sqlMode == false)
      {
        m_sql = null;
      }
      
      boolean endOfStatement = false;
      // A trailing '\' forces continuation: "select *\" followed by "from t;" yields m_sql "select
      // * from t".
      if(line.endsWith("\\"))
      {
        sqlMode = true;
        line = line.substring(0, line.length() - 1);
      }
      else if(line.endsWith(";"))
      {
        sqlMode = false;
        line = line.substring(0, line.length() - 1);
        endOfStatement = true;
      }
      else if(m_qa == true)
      {
        sqlMode = false;
        endOfStatement = true;
      }
      
      if(m_sql == null)
      {
        m_sql = line;
      }
      else
      {
        m_sql = m_sql + " " + line;
      }
      
      if(sqlMode == false)
      {
        // Exit is tested on the whole gathered text, ignoring case.
        if(m_sql.equalsIgnoreCase("exit") || m_sql.equalsIgnoreCase("quit"))
        {
          System.exit(0);
        }
        
        String command;
        String argument;
        
        // The command is the text before the first space, so use, connect and disconnect act even
        // without a ';'.
        int index = m_sql.indexOf(' ');
        if(index == -1)
        {
          command = m_sql;
          argument = null;
        }
        else
        {
          command  = m_sql.substring(0, index);
          argument = m_sql.substring(index+1).trim();
        }
        
        if(command.equalsIgnoreCase("use"))
        {
          use(argument);
        }
        else if(command.equalsIgnoreCase("connect"))
        {
          connect(argument);
        }
        else if(command.equalsIgnoreCase("disconnect"))
        {
          disconnect(false);
        }
        else if(endOfStatement)
        {
          if(m_conn == null)
          {
            printError("This statement requires a connection to an environment file");
          }
          else
          {
            execSql(m_sql);
          }
        }
        else
        {
          // An unterminated line that is not a known command waits for more text: "select *"
          // followed by "from t;" runs as one statement.
          sqlMode = true;
        }
      }
    }
    catch(Exception e)
    {
      // Errors, including a missing use file and SQL failures, are printed, and the mode reached
      // so far is returned.
      printError(e.getMessage());
    }
    return sqlMode;
  }

  private void use(String fileName)
  throws Exception
  {
    BufferedReader bufferedReader = null;
    FileReader     fileReader = null;
        
    try
    {
      fileReader = new FileReader(fileName);
      bufferedReader = new BufferedReader(fileReader);
      
      String line;
      boolean sqlMode = false;
      while ((line = bufferedReader.readLine()) != null)
      {
        line = line.trim();
        printString(">> " + line);
        if(line.length() != 0)
        {
          // Each file line goes through the same parser and shares m_sql, so a use line inside the
          // file runs that file in turn.
          sqlMode = parseCommand(line, sqlMode);
        }
      }
        
      // A statement left unfinished at the end of the file is completed by feeding a ';'.
      if(sqlMode)
      {
        line = ";";
        printString(">> " + line);
        sqlMode = parseCommand(line, sqlMode);
      }
    }
    finally
    {
      if (bufferedReader != null)
        bufferedReader.close();
      if (fileReader != null)
        fileReader.close();
    }
  }

  private boolean isExitCommand(String line)
  {
    if(line.equalsIgnoreCase("exit") || line.equalsIgnoreCase("quit"))
      return true;
    else
      return false;
  }
  
  public void connect(String environment)
  {
    try
    {
      // Any earlier connection is closed first, printing "Disconnected" if one was open.
      disconnect(false);
      m_conn = DriverManager.getConnection("jdbc:belretix:" + environment, null);
      // This one scroll-insensitive, read-only statement is reused by every later execSql.
      m_stmt = m_conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
      printString("Connected to " + environment);
    }
    catch (SQLException e)
    {
      printError("Unable to connect to " + environment);
      e.printStackTrace();
      // Clears whatever part was opened, for example a connection whose statement could not be
      // created.
      disconnect(true);
    }
  }
  
  private void disconnect(boolean quiet)
  {
    if(m_stmt != null)
    {
      try{m_stmt.close();}catch(Exception e){}
      // Fields are set to null even when close fails, so later statements report that no
      // connection exists.
      m_stmt = null;
    }
    if(m_conn != null)
    {
      try
      {
        m_conn.close();
        if(quiet == false) printString("Disconnected");
      }
      catch(Exception e)
      {
        if(quiet == false) printError(e.getMessage());
      }
      m_conn = null;
    }
  }
  
  private void execSql(String sql)
  throws Exception
  {
    // The previous result set is closed before the shared statement runs again.
    if(m_rs != null)
    {
      m_rs.close();
      m_rs = null;
    }
    
    m_count = -1;
    // execute returns true for a result set and false for an update count.
    if(m_stmt.execute(sql))
    {
      m_rs = m_stmt.getResultSet();
    }
    else
    {
      m_count = m_stmt.getUpdateCount();
    }
    m_header     = null;
    m_headerLine = null;
    displayResult();
  }

  private int getRowSize(ResultSetMetaData rsmd, int columns, int[] sizes)
  {
    int rowSize = 0;
    
    try
    {
      // sizes is indexed 1 to columns, matching JDBC's 1-based columns; slot 0 is unused.
      for(int i = 1; i <= columns; i++)
      {
        sizes[i] = rsmd.getColumnDisplaySize(i);
        // Each column takes its display width plus two spaces of gap: widths 4 and 10 give a row
        // of 16.
        rowSize += sizes[i] + 2;
      }
    }
    catch (SQLException e)
    {
      // On failure the width summed so far is returned and the remaining sizes stay 0.
      e.printStackTrace();
    }
    
    return rowSize;
  }
  
  private void displayHeader(ResultSetMetaData rsmd, int columns, int rowSize, int[] sizes)
  {
    if(m_header == null)
    {
      try
      {
        char[] cHeader = " ".repeat(rowSize).toCharArray();
        char[] cHeaderLine = " ".repeat(rowSize).toCharArray();
  
        int off = 0;
        for(int i = 1; i <= columns; i++)
        {
          String label = rsmd.getColumnLabel(i);
          int size = sizes[i];
          // A label longer than its column is cut: "NAME" in a width-3 column becomes "NAM".
          label.getChars(0, (label.length() < size ? label.length() : size), cHeader, off);
          for(int j = 0; j < size; j++)
          {
            cHeaderLine[off + j] = '-';
          }
          off += size + 2;
        }
  
        m_header = new String(cHeader);
        m_headerLine = new String(cHeaderLine);
      }
      catch (SQLException e)
      {
        e.printStackTrace();
        // Empty strings are cached, so a failed header prints as two blank lines.
        m_header = "";
        m_headerLine = "";
      }
    }
  
    printString(m_header);
    printString(m_headerLine);
  }
  
  private void displayResult()
  {
    if(m_rs == null)
    {
      if(m_count != -1)
      {
        printString("Number of row(s) affected: " + m_count);
      }
      else
      {
        printString("No result set.");
      }
      printLine();
    }
    else
    {
      try
      {
        int rows = 0;
        ResultSetMetaData rsmd = m_rs.getMetaData();
        int columns = rsmd.getColumnCount();
        int[] sizes = new int[columns + 1];
        int rowSize = getRowSize(rsmd, columns, sizes);
        // The row buffer is reused; only column cells are overwritten, so the gaps stay spaces.
        char[] cRow = " ".repeat(rowSize).toCharArray();
  
        printLine();
        displayHeader(rsmd, columns, rowSize, sizes);
        
        while(m_rs.next())
        {
          int off = 0;
          for(int i = 1; i <= columns; i++)
          {
            int size = sizes[i];
            for(int j = 0; j < size; j++)
              cRow[off + j] = ' ';
            String data = m_rs.getString(i);
            // Data longer than the column width is cut to the width, as the labels are.
            if(data != null)
              data.getChars(0, (data.length() < size ? data.length() : size), cRow, off);
            off += size + 2;
          }
          printString(new String(cRow));
          ++rows;
        }
        
        printLine();
        // Zero and one both use the singular form, as in "0 row returned".
        if(rows < 2)
          printString(rows + " row returned");
        else
          printString(rows + " rows returned");
      }
      catch(SQLException e)
      {
        printError(e.getMessage());
      }
    }
  }
}
