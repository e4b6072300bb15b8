package gardevex.bean;

/**
 * Superclass of all beans that have an integer id as their
 * primary keys.
 * @see DatabaseBean
 * @see PersistentBean
 * @see BeanPersister
 * @see gardevex.sql.Database
 */
public abstract class DatabaseIdBean extends DatabaseBean
{
    /**
     * The default limit on how many objects are returned per chunk.
     */
    public static final int CHUNK_LIMIT = 100;

    private int _id = -1;

    /**
     * Returns the id number of this bean.
     * @return the bean id
     */
    public int getId()
    {
        return _id;
    }
    /**
     * Sets the id number.
     * @param n the new id number
     */
    public void setId(int n)
    {
        _id = n;
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        return getId()+": "+super.toString();
    }
    /**
     * This declaration forbids the overriding class from defining a compound
     * key, because of the nature of this class.
     */
    @Override
    protected void setPrimaryKey(String field)
    {
        if (field.indexOf(",") != -1)
        {
            throw new RuntimeException("In a DatabaseIdBean, there cannot be a compound primary key");
        }
        super.setPrimaryKey(field);
    }
}
