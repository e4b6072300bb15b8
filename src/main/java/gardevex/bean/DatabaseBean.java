package gardevex.bean;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import gardevex.Hash;
import gardevex.Util;

/**
 * Superclass of all beans which are configured to be saved to
 * the database.  Various methods are provided for basic functionality.
 * Some must be overridden in subclasses.  Further functionality is
 * available by setting certain fields.
 * @see PersistentBean
 * @see BeanPersister
 * @see gardevex.sql.Database
 */
public abstract class DatabaseBean implements Cloneable
{
    private List<String> _primaryKey;
    private String _tableName;
    private String _prefix;
    private List<String> _manual;
    private Collection<String> _storeOnly;
    private Collection<String> _canBeNull;
    private Hash<Class<? extends DatabaseBean>, String> _brakes;
    private List<String> _mybrakes;
    private List<DatabaseBean> _autoDelete = new Vector<>();
    private Map<ForeignKey, List<? extends DatabaseBean>> _children = new Hashtable<>();
    private BeanListChangeJournal _journal = new BeanListChangeJournal();

    static Log log = LogFactory.getLog(DatabaseBean.class);

    /**
     * Creates a DatabaseBean.  The table name defaults to the class name
     * without package prefix.
     */
    public DatabaseBean()
    {
        _primaryKey = new Vector<>();
        final String className = this.getClass().getName();
        final int dot = className.lastIndexOf(".");
        if (dot == -1)
        {
            _tableName = className;
        }
        // With no dot, dot+1 is 0 and the whole name is kept; "a.b.Order" gives the table "Order".
        _tableName = className.substring(dot+1);
        _prefix = null;
        _manual = new Vector<>();
        _storeOnly = null;
        _canBeNull = null;
        _brakes = new Hash<>();
        _mybrakes = null;
    }

    void setPrefix(String p)
    {
        _prefix = p;
    }
    String getPrefix()
    {
        return _prefix;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object o)
    {
        if (o == null)
        {
            return false;
        }
        // Any DatabaseBean subclass passes this check. Beans of different classes are equal when
        // their table names and the key values named by this bean's key list match.
        if (!DatabaseBean.class.isAssignableFrom(o.getClass()))
        {
            return false;
        }
        final DatabaseBean bean = (DatabaseBean)o;
        if (! getDatabaseTableName().equals(bean.getDatabaseTableName()))
        {
            return false;
        }
        // With an empty primary key, any two beans on the same table are equal.
        for (int i = 0; i < getPrimaryKeySize(); i++)
        {
            // Key values are compared through their getters, so a bean whose key fields lack
            // getters makes equals throw BeanConfigurationException.
            Object get1 = getWithGetter(getPrimaryKey(i));
            Object get2 = bean.getWithGetter(getPrimaryKey(i));
            // Two null key values count as equal, while null against a value does not.
            if (get1 == null && get2 != null)
            {
                return false;
            }
            if (get1 != null && !get1.equals(get2))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        int hashCode = getDatabaseTableName().hashCode();
        for (int i = 0; i < getPrimaryKeySize(); i++)
        {
            // This sums the hashes of the key field names, not their values. All beans with one
            // table name and key list therefore share a hash code.
            hashCode += (getPrimaryKey(i) == null ? 0 : getPrimaryKey(i).hashCode());
        }
        return hashCode;
    }

    /**
     * Returns a list of database fields to be used in this bean's table.
     * This is used to determine which setters in the bean should be used
     * in persisting to the database via the {@link BeanPersister} tool.
     * <BR /><BR />
     * The list should be the names of the fields as they will appear in the
     * database table, not in the Java code.
     * @return a list of database fields to be used in saving this bean to the database
     */
    protected abstract String[] getDatabaseFieldNames();

    /**
     * Called by an object to set a comma separated list of fields that comprise
     * the primary key for this bean.  If the primary key is a single value, a
     * single field can be passed.
     * @param keys the fields for the primary key
     */
    protected void setPrimaryKey(String keys)
    {
        // Each call replaces the whole key. Commas and spaces both split, and empty tokens are
        // dropped, so "id, name" gives the key fields id and name.
        _primaryKey.clear();
        final StringTokenizer tok = new StringTokenizer(keys, ", ");
        while (tok.hasMoreTokens())
        {
            _primaryKey.add(tok.nextToken());
        }
    }

    /**
     * Overridden by subclasses to return the order in which non-
     * primary-key fields should be loaded.
     * @return the load ordering of the fields that need to be given special treatment
     */
    protected String[] getLoadOrder()
    {
        return null;
    }

    /**
     * Specify a comma separated list of field names to ignore in the
     * loading process for this bean's class.
     * @param fields the comma-separated list of fields to ignore
     */
    public void skipFields(String fields)
    {
        skipFields(getClass(), fields);
    }
    /**
     * Specifies a comma-separated list of field names to ignore in the loading
     * process for the specified class.
     * See {@link #skipFields(String)} for more details.
     * @param clazz the class whose fields to ignore
     * @param fields the comma-separated list of fields to ignore
     */
    public void skipFields(Class<? extends DatabaseBean> clazz, String fields)
    {
        final List<String> fieldList = Util.tokenize(fields, ", ");
        for (String field : fieldList)
        {
            // Entries are keyed by the given class, so fields skipped for another class leave this
            // bean's own class unaffected.
            _brakes.put(clazz, field);
        }
    }

    void setBrakes(Hash<Class<? extends DatabaseBean>, String> hash)
    {
        _brakes = hash;
    }
    Hash<Class<? extends DatabaseBean>, String> getBrakes()
    {
        return _brakes;
    }

    void loadMyBrakes(Hash<Class<? extends DatabaseBean>, String> h)
    {
        if (h == null)
        {
            // A null hash leaves an empty list, so getMyBrakes is not null after this load.
            _mybrakes = new Vector<>();
        }
        else
        {
            _mybrakes=h.getBucket(this.getClass());
        }
    }
    List<String> getMyBrakes()
    {
        return _mybrakes;
    }
    void setMyBrakes(List<String> vec)
    {
        _mybrakes = vec;
    }


    int getPrimaryKeySize()
    {
        return _primaryKey.size();
    }
    String getPrimaryKey(int i)
    {
        return _primaryKey.get(i);
    }
    List<String> getPrimaryKey()
    {
        return _primaryKey;
    }

    List<String> getManualReferences()
    {
        return _manual;
    }
    boolean isFieldName(String name)
    {
        final String[] fields = getDatabaseFieldNames();
        // The match is exact and case-sensitive against the names as they appear in the table.
        // getDatabaseFieldNames is called anew each time.
        return Arrays.asList(fields).contains(name);
    }
    boolean isPrimaryKey(String name)
    {
        for (int i = 0; i < getPrimaryKeySize(); i++)
        {
            if (getPrimaryKey(i).equals(name))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets the name of the database table.  Note that the default table name
     * is set to be the class name without package prefix, and this works in most
     * cases.
     * @param tablename the table to access
     */
    protected final void setDatabaseTableName(String tablename)
    {
        _tableName = tablename;
    }
    /**
     * Returns the name of the database table.  By default, the package-less
     * classname is used.
     * @return the database table to access
     */
    protected final String getDatabaseTableName()
    {
        return _tableName;
    }

    /**
     * Adds a field that is normally not modified by the bean, but
     * which references another table (e.g. "status_id -> status").
     * @param ref this reference to another bean
     */
    protected final void addManualReference(String ref)
    {
        _manual.add(ref);
    }
    void setManualReferences(List<String> vec)
    {
        _manual = vec;
    }

    /**
     * Sets the fields that can be set to <tt>NULL</tt> in this table.
     * Pass in a comma separated list of field names that should be
     * allowed to be set to <tt>NULL</tt>.
     * @param refs the comma separated list of fields that can be set to <tt>NULL</tt>
     */
    protected final void setNullFields(String refs)
    {
        // Each call replaces the earlier null-field set instead of adding to it.
        final StringTokenizer tok = new StringTokenizer(refs, ", ");
        _canBeNull = new HashSet<>();
        while (tok.hasMoreTokens())
        {
            _canBeNull.add(tok.nextToken());
        }
    }

    /**
     * Specifies a list of fields to be saved to the database
     * but not loaded from it.
     * <BR /><BR />
     * The default for this is <tt>null</tt>.
     * @return a list of fields not to load (<tt>null</tt> for none)
     */
    protected List<String> getStoreOnlyFields()
    {
        return null;
    }
    boolean canBeNull(String field)
    {
        // Until setNullFields is called, no field may be null.
        return _canBeNull != null && _canBeNull.contains(field);
    }
    boolean storeOnly(String field)
    {
        if (_storeOnly == null)
        {
            // Fetched lazily once. When getStoreOnlyFields returns null, it is asked again on
            // every call and no field is store-only.
            _storeOnly = getStoreOnlyFields();
        }
        return _storeOnly != null && _storeOnly.contains(field);
    }

    /**
     * Gets the name of the database sequence used to provide primary key values.
     * @return the name of the database sequence, <tt>null</tt> by default
     */
    protected String getSequenceName()
    {
        return null;
    }

    /**
     * Invokes the getter method for the given property, which must
     * be present in this class.
     * @param property the bean property whose value we want
     * @return the value of the requested property
     * @throws BeanConfigurationException if the getter cannot be found, accessed or executed
     */
    protected final Object getWithGetter(String property)
    {
        try
        {
            // A missing getter propagates as BeanConfigurationException from findGetterForField.
            final Method method = findGetterForField(property);
            return method.invoke(this);
        }
        catch (IllegalAccessException e)
        {
            throw new BeanConfigurationException("Could not access getter for property "+property, e);
        }
        catch (InvocationTargetException e)
        {
            // The getter's own exception is unwrapped and becomes the cause, so callers see what
            // the getter threw, not the reflection wrapper.
            throw new BeanConfigurationException("Exception thrown while executing getter for property "+property, e.getTargetException());
        }
    }

    /**
     * Returns a map whose keys are field names and whose values are the properties
     * whose getters should be used for those fields instead of the default ones.
     * @return the field-to-property map, or <tt>null</tt> for none
     */
    protected Map<String, String> getParameterMappings()
    {
        return null;
    }

    /**
     * Returns the getter method for the given property of this class.
     * First, tries to use <tt>getProperty()</tt>
     * and failing that, <tt>isProperty()</tt>.
     * @param property the property to find
     * @throws BeanConfigurationException if the method could not be found in this class
     * @return the method that can report on the property
     */
    protected Method findGetterForField(String property) throws BeanConfigurationException
    {
        String end = BeanUtil.hungarianize(property);
        List<String> permutations = new ArrayList<>();
        final Map<String, String> params = getParameterMappings();
        // A mapped property replaces the field's own name when forming the getter name.
        final String customProperty = params == null ? null : params.get(property);
        if (customProperty != null)
        {
            end = BeanUtil.hungarianize(customProperty);
        }
        permutations.add("get"+end);
        permutations.add("is"+end);
        // The Id fallbacks apply only without a custom mapping. If end is "StatusId", the tries
        // run getStatusId, isStatusId, getStatus, getStatusID, isStatusID, and the first public
        // method found wins.
        if ((end.endsWith("Id") || end.endsWith("ID")) && customProperty == null)
        {
            final String endNoId = end.substring(0, end.length()-2);
            permutations.add("get"+endNoId);
            if (end.endsWith("Id"))
            {
                permutations.add("get"+endNoId+"ID");
                permutations.add("is"+endNoId+"ID");
            }
        }
        for (String methodName : permutations)
        {
            try
            {
                // getMethod finds only public no-argument methods, inherited ones included. A
                // non-public getter counts as missing.
                return this.getClass().getMethod(methodName);
            }
            catch (NoSuchMethodException e)
            {
                // try next one
            }
        }
        // if we got here, all methods failed
        throw new BeanConfigurationException("Getter not found for field "+property+" in class "+this.getClass().getName());
    }

    /**
     * Returns the class of the return type for a getter method for the given field.
     * @param field the field to examine
     * @return the return type of the named getter
     * @throws BeanConfigurationException if the getter could not be found
     */
    final Class getGetterReturnType(String field)
    {
        return findGetterForField(field).getReturnType();
    }

    /**
     * Sets the value of a field through the bean's setter, which is
     * located from the name and return type of the field's getter.
     * @param property the property name
     * @param o the value to set
     * @throws BeanConfigurationException the setter could not be called upon or an unspecified problem occurred during invocation
     */
    protected final void setWithSetter(String property, Object o)
    {
        final Method getter = findGetterForField(property);
        // The setter name follows the getter actually found, not the property: getStatus gives
        // setStatus and isActive gives setActive. So a field resolved through the Id fallback sets
        // through the shortened name too.
        final String methodName = "set"+getter.getName().substring(getter.getName().startsWith("get")
                ? 3
                : 2);
        final Class<?> type = getter.getReturnType();
        try
        {
            // getMethod matches parameter types exactly, so the setter must take the getter's
            // return type. A setter that takes a primitive is not found when the getter returns
            // the wrapper, or the other way round.
            Method method = getClass().getMethod(methodName, new Class[] { type });
            method.invoke(this, new Object[] { o });
        }
        catch (NoSuchMethodException e)
        {
            throw new BeanConfigurationException("Method "+methodName+"("+type.getName()+") in class "+getClass().getName()+" could not be found", e);
        }
        catch (IllegalArgumentException e)
        {
            // Reflection raises this when o cannot be converted to the declared parameter type,
            // including null passed to a primitive setter.
            throw new BeanConfigurationException("Type mismatch: "+methodName+"("+type.getName()+") called with a parameter "+o+" which is of type "+(o == null ? "null" : o.getClass().getName()));
        }
        catch (IllegalAccessException e)
        {
            throw new BeanConfigurationException(e);
        }
        catch (InvocationTargetException e)
        {
            // Unwrapped so that the setter's own exception is the cause.
            throw new BeanConfigurationException(e.getTargetException());
        }
    }

    /**
     * Adds an object to a list field using an adder.  The adder for the given
     * property will be located using hungarian notation on the provided parameter.  No
     * casting will be performed at this point, but the given parameter must have the
     * same type as the adder's parameter.
     * @param property the property name
     * @param o the value to add
     * @throws BeanConfigurationException <tt>NoSuchMethodException</tt> or <tt>InvocationTargetException</tt> is thrown
     */
    protected final void addWithAdder(String property, Object o)
    {
        final String methodName = "add"+BeanUtil.hungarianize(property);
        try
        {
            // The adder is looked up by the exact runtime class of o. An adder declared for a
            // supertype or interface of o is not found, and o must not be null.
            Method method = getClass().getMethod(methodName, new Class[] { o.getClass() });
            method.invoke(this, new Object[] { o });
        }
        catch (NoSuchMethodException e)
        {
            throw new BeanConfigurationException("Method "+methodName+"("+o.getClass().getName()+") in class "+getClass().getName()+" could not be found", e);
        }
        catch (IllegalArgumentException e)
        {
            throw new BeanConfigurationException("Type mismatch: "+methodName+"("+o.getClass().getName()+") called with a parameter "+o+" which is of type "+o.getClass().getName());
        }
        catch (IllegalAccessException e)
        {
            throw new BeanConfigurationException(e);
        }
        catch (InvocationTargetException e)
        {
            throw new BeanConfigurationException(e.getTargetException());
        }
    }

    /**
     * Registers a bean of the given class to be notified when this bean
     * is deleted.
     * @param c the class to delete
     */
    protected void addDeleteListener(Class<? extends DatabaseBean> c)
    {
        // A new instance of c is created at registration time. c therefore needs whatever
        // BeanUtil.instantiateBean requires to build it.
        _autoDelete.add(BeanUtil.instantiateBean(c));
    }
    void setDeleteListeners(List<DatabaseBean> vec)
    {
        _autoDelete = vec;
    }

    List<DatabaseBean> getDeleteListeners()
    {
        return _autoDelete;
    }

    /**
     * Creates a copy of this bean.  All fields of this bean are copied
     * over by reference.
     * @return a new bean with all of the same fields as this one
     */
    @Override
    public DatabaseBean clone()
    {
        try
        {
            // Object.clone copies references only. The copy shares _children, _journal,
            // _autoDelete, _primaryKey and the other collections with this bean until they are
            // replaced.
            return (DatabaseBean) super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            // Object.clone does not throw this here, because the class implements Cloneable.
            return null;
        }
    }

    /**
     * Returns the list of all beans in another bean fulfilling a one-to-many relationship
     * with this bean (across the given foreign key).  If this bean list has yet to be
     * set, returns <tt>null</tt>.
     * @param foreign the foreign key establishing the relationship
     * @return the bean's children
     */
    <T extends DatabaseBean> List<T> getChildren(ForeignKey<T> foreign)
    {
        // This unchecked cast holds only because setChildren stores a List<T> under a
        // ForeignKey<T>. It returns null until children are set for that key.
        return (List<T>)_children.get(foreign);
    }
    /**
     * Sets the bean list of all beans in another bean fulfilling a one-to-many
     * relationship with this bean (across the given foreign key).
     * @param foreign the foreign key establishing the relationship
     * @param children the beans that reference this one
     */
    <T extends DatabaseBean> void setChildren(ForeignKey<T> foreign, List<T> children)
    {
        _children.put(foreign, children);
    }

    /**
     * Returns the journal for noting changes to this bean's children.
     * @return the list of changes that have been made to this bean's children
     */
    BeanListChangeJournal getJournal()
    {
        return _journal;
    }

    /**
     * Returns a collection of all foreign keys for which children
     * have been set on this bean.
     * @return a collection of all referencing foreign keys
     */
    Collection<ForeignKey> getForeignKeysForChildren()
    {
        return _children.keySet();
    }

    /**
     * Initializes the children and journal variables
     */
    void initChildren()
    {
        // Gives this bean its own children map and journal. A clone otherwise keeps writing into
        // the original's.
        _children = new HashMap<>();
        _journal = new BeanListChangeJournal();
    }
}
