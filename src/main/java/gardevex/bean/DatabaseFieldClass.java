package gardevex.bean;

/**
 * This interface is meant to be used for a field type that needs to be
 * converted in order to be saved and loaded as a database field.
 */
public interface DatabaseFieldClass
{
    /**
     * Returns a value that can be saved as a database field.
     * @return the value to be saved in the database in place of this field
     */
    Object getDatabaseValue();
    /**
     * Translates the database value received back into the actual field value
     * (the inverse operation of {@link #getDatabaseValue()}).
     * @param obj the database conversion of the field
     * @return the java language translation back into the field
     */
    Object translateDatabaseValue(Object obj);
}
