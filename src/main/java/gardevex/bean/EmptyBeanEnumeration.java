package gardevex.bean;

/**
 * This is just an almost-trivial subclass of <tt>BeanEnumeration</tt>
 * intended to include nothing at all.
 */
class EmptyBeanEnumeration<E extends DatabaseBean> extends BeanEnumeration<E>
{
    /**
     * Returns <tt>null</tt> for each request.
     */
    @Override
    public E nextBean()
    {
        return null;
    }
}
