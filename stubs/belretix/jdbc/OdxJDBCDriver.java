/*
 * Stand-in for the Belretix JDBC driver, which is the maker's and can't be had here.
 * It hands the SQL on to an embedded H2 database: jdbc:belretix:<environment> opens the H2
 * database file <environment> (relative to the working folder), created on first connect.
 */
package belretix.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.h2.engine.Constants;

public class OdxJDBCDriver extends org.h2.Driver
{
  private static final String URL_PREFIX = "jdbc:belretix:";
  /**
   * Display size given for a column that H2 reports with no declared length (H2 then answers its
   * maximum, up to Integer.MAX_VALUE); a Belretix server column always has a length.
   */
  private static final int UNDECLARED_DISPLAY_SIZE = 255;

  static
  {
    try
    {
      DriverManager.registerDriver(new OdxJDBCDriver());
    }
    catch(SQLException e)
    {
      throw new ExceptionInInitializerError(e);
    }
  }

  public boolean acceptsURL(String url)
  {
    return url != null && url.startsWith(URL_PREFIX);
  }

  /**
   * Opens the environment's H2 database; the HOSTOACONNECTOPTIONS property is appended to the
   * H2 URL as its connection settings (NAME=value;...).
   */
  public Connection connect(String url, Properties info)
  throws SQLException
  {
    if(!acceptsURL(url))
      return null;

    String environment = url.substring(URL_PREFIX.length());
    String h2Url = "jdbc:h2:" + Paths.get(environment).toAbsolutePath() + ";DATABASE_TO_LOWER=TRUE";
    String options = (info == null ? null : info.getProperty("HOSTOACONNECTOPTIONS"));
    if(options != null)
      h2Url += ";" + options;

    return (Connection)wrap(super.connect(h2Url, new Properties()), environment, Connection.class);
  }

  private static Object wrap(Object target, String environment, Class<?>... types)
  {
    return Proxy.newProxyInstance(OdxJDBCDriver.class.getClassLoader(), types, new Handler(target, environment));
  }

  /**
   * Answers the Belretix members and hands every other call on to the H2 object, giving a column
   * with no declared length a fixed display size; statements, result sets and result set metadata
   * that H2 returns are wrapped in turn.
   */
  private static class Handler implements InvocationHandler
  {
    private final Object m_target;
    private final String m_environment;
    private int[]        m_status;

    Handler(Object target, String environment)
    {
      m_target = target;
      m_environment = environment;
    }

    public Object invoke(Object proxy, Method method, Object[] args)
    throws Throwable
    {
      if(method.isDefault())
        return InvocationHandler.invokeDefault(proxy, method, args);
      String name = method.getName();
      if(name.equals("getBelretixStatus"))
        return m_status;
      if(name.equals("getCatalog") && m_target instanceof Connection)
        return m_environment;

      boolean execute = name.startsWith("execute") && m_target instanceof Statement;
      Object result;
      try
      {
        result = method.invoke(m_target, args);
      }
      catch(InvocationTargetException e)
      {
        if(execute && e.getCause() instanceof SQLException)
          m_status = new int[] {((SQLException)e.getCause()).getErrorCode(), -1};
        throw e.getCause();
      }
      if(execute)
        m_status = new int[] {0, ((Statement)m_target).getUpdateCount()};
      if(name.equals("getColumnDisplaySize") && (Integer)result >= Constants.MAX_STRING_LENGTH)
        return UNDECLARED_DISPLAY_SIZE;

      if(result instanceof Statement)
        return wrap(result, m_environment, OdxJDBCStatement.class, method.getReturnType());
      if(result instanceof ResultSet)
        return wrap(result, m_environment, ResultSet.class);
      if(result instanceof ResultSetMetaData)
        return wrap(result, m_environment, OdxJDBCResultSetMetaData.class);
      return result;
    }
  }
}
