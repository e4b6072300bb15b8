package gardevex.bean;

import java.sql.SQLException;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import gardevex.Hash;
import gardevex.Util;
import gardevex.sql.Condition;
import gardevex.sql.Database;
import gardevex.sql.DatabaseException;
import gardevex.sql.DatabaseFactory;
import gardevex.sql.DatabaseStatement;

/**
 * This class is used in the situation in which many distinct bean objects
 * require the loading of a single dependent bean.  For example, when there
 * are many <tt>Part</tt> objects that require a <tt>Status</tt> object,
 * this class is a way of coalescing the request for status.
 * <BR /><BR />
 * An accumulator is given the field to load, then members are added,
 * and then the accumulator is loaded.
 * <BR /><BR />
 * All beans added to the accumulator must be of the same type.  The class
 * of the value to be loaded into each bean is determined by the getter
 * corresponding to the name of the field.
 */
public class FunctionalQueryAccumulator
{
    private int _low, _high;
    private Map<Integer, DatabaseBean> _beans;
    private String _field;
    private Hash<Class<? extends DatabaseBean>, String> _brakes;

    static Log log = LogFactory.getLog(NestedQuery.class);

    public FunctionalQueryAccumulator()
    {
        _low = -1;
        _high = -1;
        _beans = new Hashtable<>();
        _field = null;
        _brakes = new Hash<>();
    }

    /**
     * Returns the number of beans queued.
     */
    public int size()
    {
        return _beans.size();
    }
    /**
     * Sets the field name whose value is to be set by each bean in the load queue.
     */
    public void setField(String field)
    {
        _field = field;
    }
    /**
     * Adds a bean to the load queue.
     * @param bean adds a bean to the load queue
     */
    public void add(DatabaseBean bean)
    {
        if (_beans.size() > 0)
        {
            final DatabaseBean checkbean = _beans.get(_low);
            if (! checkbean.getClass().isAssignableFrom(bean.getClass()))
            {
                throw new BeanException("All members of a load queue must have the same type.  Expected "+checkbean.getClass().getName()+", found "+bean.getClass().getName());
            }
        }
        if (bean.getPrimaryKey().size() != 1)
        {
            throw new BeanException("Bean must have a primary key of size 1 to be added to this accumulator. "+bean.getClass().getName()+" has size "+bean.getPrimaryKey().size());
        }
        final String pkField = bean.getPrimaryKey(0);
        final int id = ((Number)bean.getWithGetter(pkField)).intValue();
        _beans.put(Integer.valueOf(id), bean);
        if (_low == -1 || id < _low)
        {
            _low = id;
        }
        if (_high == -1 || id > _high)
        {
            _high = id;
        }
    }

    /**
     * Specifies a comma-separated list of field names to ignore for the given class.
     */
    public void skipFields(Class<? extends DatabaseBean> clazz, String fields)
    {
        final List<String> v = Util.tokenize(fields, ", ");
        for (String field : v)
        {
            _brakes.put(clazz, field);
        }
    }
    private boolean hasBrakes(DatabaseBean bean, String field)
    {
        final List<String> brakes = _brakes.getBucket(bean.getClass());
        if (brakes == null)
        {
            return false;
        }
        return brakes.contains(field);
    }

    /**
     * Makes the pending load into each bean.
     * @throws SQLException a database error is encountered
     */
    public void load() throws SQLException
    {
        if (_beans.size() == 0)
        {
            return;
        }
        final DatabaseBean sample = _beans.get(Integer.valueOf(_low));
        final String pkField = sample.getPrimaryKey(0);
        Database database = DatabaseFactory.getDatabase();
        if (database == null)
        {
            database = DatabaseFactory.getDatabase();
        }
        if (database == null)
        {
            throw new DatabaseException("Database object is null");
        }
        final Class<? extends DatabaseBean> goal = sample.getGetterReturnType(_field);
        final DatabaseBean loader = BeanUtil.instantiateBean(goal);
        final String loaderPkField = loader.getPrimaryKey(0);

        final DatabaseStatement ds = new DatabaseStatement();
        ds.addTable(sample.getDatabaseTableName()+" "+Util.makeName(0));
        ds.addField(Util.makeName(0)+"."+pkField);
        ds.addCondition(Util.makeName(0)+"."+_field+"="+Util.makeName(1)+"."+loaderPkField);
        ds.addTable(loader.getDatabaseTableName()+" "+Util.makeName(1));
        BeanPersister.getInstance().fillStatement(loader, ds, 1, null, _brakes);
        // Now put in the conditions.  Runs of more than five consecutive ids
        // become range conditions; the remaining ids are collected in one list.
        final List<Integer> in = new Vector<>();
        final Condition disjunction = new Condition();
        disjunction.disjunction();
        int counter = _low;
        while (counter <= _high)
        {
            // we have a bean at counter
            int loc = counter;
            while (_beans.get(Integer.valueOf(loc+1)) != null)
            {
                loc++;
            }
            // loc is the last bean of the consecutive run starting at counter
            if (loc - counter <= 4)
            {
                // collect these in a list
                for (int i = counter; i <= loc; i++)
                {
                    in.add(Integer.valueOf(i));
                }
            }
            else
            {
                final Condition condition = new Condition();
                condition.addTerm(Util.makeName(0)+"."+pkField, Integer.valueOf(counter), ">=");
                condition.addTerm(Util.makeName(0)+"."+pkField, Integer.valueOf(loc), "<=");
                disjunction.addTerm(condition);
            }
            counter = loc + 1;
            // find the next bean
            while (counter <= _high && _beans.get(Integer.valueOf(counter)) == null)
            {
                counter++;
            }
        }
        // now add the collected ids as a single term
        if (in.size() > 0)
        {
            disjunction.addTerm(Util.makeName(0)+"."+pkField, in);
        }
        ds.addCondition(disjunction);
        final List<DynaBean> rows = database.select(ds).getRows();
        for (DynaBean row : rows)
        {
            final DatabaseBean bean = BeanUtil.instantiateBean(goal);
            BeanPersister.getInstance().populate(loader, bean, row);
            // put this into the right bean
            final int id = ((Number)row.get(pkField.toLowerCase())).intValue();
            final DatabaseBean topBean = _beans.get(Integer.valueOf(id));
            topBean.setWithSetter(_field, bean);
        }
    }
}
