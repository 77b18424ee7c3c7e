/*
 * Tests the JDBCSql command-line tool by calling its main method and checking the text it prints.
 * typed swaps System.in and System.out for the call and always restores them. run writes the
 * statement lines to a use file and adds the -use and -exit arguments before calling typed. Each
 * database path lies in a fresh temporary folder, so tests share no data.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JDBCSqlTest
{
  /**
   * JUnit creates a new temporary folder for each test and removes it afterwards.
   */
  @TempDir
  Path folder;

  /** Runs JDBCSql.main on a use file holding the lines, with -exit, and returns what it printed. */
  private String run(String file, String lines, String... args) throws Exception
  {
    Path use = folder.resolve(file);
    Files.writeString(use, lines);
    // Two slots are added after the caller's arguments: args {db} becomes {db, -use=<folder>/file,
    // -exit}.
    String[] all = new String[args.length + 2];
    System.arraycopy(args, 0, all, 0, args.length);
    all[args.length] = "-use=" + use;
    all[args.length + 1] = "-exit";
    return typed("", all);
  }

  /** Runs JDBCSql.main with the text as standard input and returns what it printed. */
  private String typed(String input, String... args) throws Exception
  {
    PrintStream out = System.out;
    InputStream in = System.in;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    // Autoflush is on, so everything main prints reaches the buffer before it is read.
    System.setOut(new PrintStream(buffer, true));
    System.setIn(new ByteArrayInputStream(input.getBytes()));
    try
    {
      JDBCSql.main(args);
    }
    finally
    {
      // The streams are restored in finally, so a main that throws does not leave later tests
      // writing into the buffer.
      System.setOut(out);
      System.setIn(in);
    }
    return buffer.toString();
  }

  @Test
  void typedLinesRunOneAtATimeUntilEndOfInput() throws Exception
  {
    // 200 repeats of " + 1" make one long statement whose total is 201, which checks that a long
    // typed line is read whole.
    String sum = "select 1" + " + 1".repeat(200) + " as total;";
    // The input mixes a CRLF line end with a blank line. The last statement has no line end, so
    // end of input must still run it.
    String out = typed("create table t(id int);\r\n\ninsert into t values (7);\n" + sum + "\nselect id from t;", folder.resolve("typed").toString());
    // The blank line adds a second prompt before the insert reports one affected row.
    assertTrue(out.contains("> Number of row(s) affected: 0\n\n> > Number of row(s) affected: 1\n"));
    assertTrue(out.contains("\n201          \n"));
    assertTrue(out.contains("\n7            \n\n1 row returned\n> "));
    assertFalse(out.contains("*E*"));
  }

  @Test
  void connectAndDisconnect() throws Exception
  {
    String first = folder.resolve("first").toString();
    String second = folder.resolve("second").toString();
    String out = run("connect.sql", "disconnect\nconnect " + second + "\ncreate table t(id int);\n", first);
    // Lines from a use file are echoed after ">> ". The disconnect and connect lines switch from
    // the first environment to the second before the table is created.
    assertTrue(out.contains("Connected to " + first + "\n>> disconnect\nDisconnected\n>> connect " + second + "\nConnected to " + second + "\n"));
    assertTrue(out.contains("Number of row(s) affected: 0"));
    // The table is created in the second environment, so its database file must exist under that
    // name.
    assertTrue(Files.exists(folder.resolve("second.mv.db")));
  }

  @Test
  void statementsPrintColumns() throws Exception
  {
    String env = folder.resolve("db").toString();
    // A trailing backslash continues a statement on the next line, both in the insert and in the
    // select.
    String out = run("sql.sql",
      "create table t(id int, name varchar(6), stage varchar(5));\n"
      + "insert into t values (1, 'alpha', 'new'), \\\n(22, 'beta', null);\n"
      + "select * \\\nfrom t;\n"
      + "select 1 as z, date '123456789-01-01' as d;\n", env);
    assertTrue(out.contains("Number of row(s) affected: 2"));
    // Each column is padded to its width plus two spaces: 11 for int, 6 for varchar(6), 5 for
    // varchar(5). The null stage prints as blanks.
    assertTrue(out.contains("\n"
      + "id           name    stage  \n"
      + "-----------  ------  -----  \n"
      + "1            alpha   new    \n"
      + "22           beta           \n"
      + "\n2 rows returned\n"));
    // The null value must not leak a NUL character into the output.
    assertFalse(out.contains("\0"));
    // a value wider than its column is cut to the width
    assertTrue(out.contains("\n1            123456789-  \n"));

    // The same environment is reused with the -qa option, and the name column is still padded to 6
    // plus two spaces.
    out = run("qa.sql", "select name from t where id = 22\n", env, "-qa");
    assertTrue(out.contains("beta    \n\n1 row returned"));
  }

  @Test
  void columnsWithNoDeclaredLength() throws Exception
  {
    // varchar and clob are declared without a length, so only the value texts are checked and not
    // the column widths.
    String out = run("note.sql", "create table note (id int, body varchar, memo clob);\n"
      + "insert into note values (1, 'first note', 'kept'), (2, 'second', null);\n"
      + "select id, body, memo from note order by id;\n", folder.resolve("db").toString());
    assertTrue(out.contains("\n1            first note "));
    assertTrue(out.contains(" kept "));
    assertTrue(out.contains("\n2            second "));
    assertTrue(out.contains("\n2 rows returned\n"));
  }

  @Test
  void useFileInsideUseFile() throws Exception
  {
    Files.writeString(folder.resolve("inner.sql"), "select count(*) as n from t;\n");
    String out = run("outer.sql", "create table t(id int);\nuse " + folder.resolve("inner.sql") + "\n", folder.resolve("db").toString());
    // Lines of the nested use file are echoed with ">> " just like those of the outer file.
    assertTrue(out.contains(">> select count(*) as n from t;\n\nn"));
    // The count column is printed wider than an int column, so 0 is followed by 21 spaces.
    assertTrue(out.contains("\n0                     \n\n1 row returned"));
  }

  @Test
  void mistakesAreReported() throws Exception
  {
    // No environment argument is given, so the statement fails with the connection error.
    String out = run("none.sql", "select 1;\n");
    assertTrue(out.contains(">> select 1;\n*E* This statement requires a connection to an environment file"));

    // Each failure is printed with *E* and the run goes on to the next line, so both errors
    // appear.
    out = run("bad.sql", "select nosuch from nothing;\nuse " + folder.resolve("missing.sql") + "\n", folder.resolve("db").toString());
    assertTrue(out.contains("*E* Table \"nothing\" not found"));
    assertTrue(out.contains("*E* " + folder.resolve("missing.sql") + " (No such file or directory)"));
  }
}
