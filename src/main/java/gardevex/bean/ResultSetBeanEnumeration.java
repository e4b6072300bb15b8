/*
 * Turns each row of an open JDBC ResultSet into a new bean of the master's runtime class, one row
 * per nextBean call, first copying the named factor values from the master and then filling the
 * rest from the row. It returns null and closes the set once rows run out, and closes it before
 * rethrowing any SQL or runtime failure.
 */
package gardevex.bean;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import gardevex.sql.DatabaseFactory;

public class ResultSetBeanEnumeration<E extends DatabaseBean>
  extends BeanEnumeration<E>
{
  private ResultSet _rs;
  private List<String> _factors;
  private List<String> _exclusions;
  private List<String> _inclusions;
  private E _master;


  ResultSetBeanEnumeration(E master,ResultSet rs,List<String> factors,List<String> exclusions)
  {
    this(master, rs, factors, null, exclusions);
  }


  ResultSetBeanEnumeration(E master,ResultSet rs,List<String> factors, List<String> inclusions, List<String> exclusions)
  {
    _master = master;
    _rs = rs;
    _factors = factors;
    _exclusions = exclusions;
    _inclusions = inclusions;
  }

  @Override
  public E nextBean()
    throws SQLException
  {
    try
    {
      // Checking isClosed first lets a call after the end return null again instead of advancing a
      // closed set.
      if (_rs.isClosed() || !_rs.next())
      {
        DatabaseFactory.close(null,_rs);
        return null;
      }

      // newInstance needs an accessible no-argument constructor; otherwise the reflection error is
      // wrapped in BeanException.
      E bean = (E)_master.getClass().newInstance();

      bean.setPrefix(_master.getPrefix());

      if (_factors != null)
      {
        for (String factor : _factors)
        {
          bean.setWithSetter(factor,_master.getWithGetter(factor));
        }
      }

      if (_master.getPrefix() == null)
      {
        BeanUtil.populateFromResult(bean,_rs);
      }
      else
      {
        // With a prefix, inclusions and exclusions go to the persister; inclusions are null when
        // the four-argument constructor built this.
        BeanPersister.getInstance().populate(_master,bean,_rs,_inclusions,_exclusions);
      }

      return bean;
    }
    catch (SQLException | RuntimeException e)
    {
      DatabaseFactory.close(null,_rs);
      throw e;
    }
    catch (InstantiationException e)
    {
      throw new BeanException(e);
    }
    catch (IllegalAccessException e)
    {
      throw new BeanException(e);
    }
  }

  @Override
  protected void finalize()
    throws Throwable
  {
    super.finalize();
    DatabaseFactory.close(null,_rs);
  }
}
