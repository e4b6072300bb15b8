package gardevex.bean;

import java.sql.SQLException;
import java.util.List;
import java.util.Vector;

/**
 * A foreign key is a reference from a bean of one type to a bean of another
 * type.  The user can use this to load the referencing members from the table
 * of the foreign key in bulk.
 */
public class ForeignKey<E extends DatabaseBean>
{
    private Class<E> _beanClass;
    private String _fieldName;

    /**
     * Constructs a foreign key identifying the given class and the given field.
     * @param beanClass the class from which beans will be loaded in bulk
     * @param fieldName the field of that bean that will reference some other bean
     */
    public ForeignKey(Class<E> beanClass, String fieldName)
    {
        _beanClass = beanClass;
        _fieldName = fieldName;
    }

    /**
     * Returns the class from which beans will be loaded in bulk
     * @return the loadable bean's class
     */
    public Class<E> getBeanClass()
    {
        return _beanClass;
    }
    /**
     * Returns the field of that bean that will reference some other bean
     * @return the field of the foreign-key-bearing bean
     */
    public String getFieldName()
    {
        return _fieldName;
    }

    /**
     * Returns a hash code which takes into account both the string name
     * of the class and the field name.
     */
    @Override
    public int hashCode()
    {
        return (getBeanClass().getName().hashCode()*10)+getFieldName().hashCode();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object o)
    {
        if (! (o instanceof ForeignKey))
        {
            return false;
        }
        final ForeignKey bfp = (ForeignKey)o;
        return getBeanClass().getName().equals(bfp.getBeanClass().getName())
            && getFieldName().equals(bfp.getFieldName());
    }

    /**
     * Returns the beans of this class for which the value of the foreign key
     * field matches the given bean.
     * @param value the value that we are checking for in this field
     * @throws SQLException an underlying database error was encountered
     * @return the list of beans that match the given bean on this foreign key
     */
    public List<E> loadByValue(DatabaseBean value) throws SQLException
    {
        validate();
        final String primaryKey = value.getPrimaryKey(0);
        final Object keyValue = value.getWithGetter(primaryKey);
        if (keyValue == null || keyValue instanceof Number && ((Number)keyValue).intValue() == -1)
        {
            // non-persisted value, so there's no loading
            return new Vector<>();
        }
        final E bean = BeanUtil.instantiateBean(getBeanClass());
        bean.setWithSetter(getFieldName(), value);
        return BeanPersister.getInstance().loadMultiple(bean, getFieldName());
    }

    /**
     * Returns a string containing the information about this class and field.
     */
    @Override
    public String toString()
    {
        return getBeanClass() + ": " + getFieldName();
    }

    /**
     * Validates this foreign key
     */
    private void validate()
    {
        if (! DatabaseBean.class.isAssignableFrom(getBeanClass()))
        {
            throw new BeanException("The class of a ForeignKey must be a DatabaseBean");
        }
        final DatabaseBean foreignBean = BeanUtil.instantiateBean(getBeanClass());
        if (! DatabaseBean.class.isAssignableFrom(foreignBean.getGetterReturnType(getFieldName())))
        {
            throw new BeanException("Field "+getFieldName()+" of class "+getBeanClass().getName()+" must reference a DatabaseBean");
        }
    }
}
