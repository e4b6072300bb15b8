package gardevex.bean;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.beanutils.RowSetDynaClass;
import org.jetbrains.annotations.Nullable;

import gardevex.Util;

/**
 * A collection of static methods to help with DatabaseBeans.
 * 
 */
public class BeanUtil {
    /**
     * Instantiates a new bean.
     * 
     * @param <E>
     *            the E
     * @param beanClass
     *            the bean class
     * @return the E
     */
    public static <E extends DatabaseBean> E instantiateBean(Class<E> beanClass) {
        // Needs a public no-argument constructor. Abstract classes, interfaces or classes without
        // a nullary constructor give InstantiationException, and a constructor that can't be
        // accessed gives IllegalAccessException.
        try {
            return beanClass.newInstance();
        } catch (ClassCastException e) {
            throw new BeanConfigurationException(beanClass.getName() + " is not a DatabaseBean");
        } catch (InstantiationException e) {
            throw new BeanConfigurationException(beanClass.getName() + " could not be instantiated", e);
        } catch (IllegalAccessException e) {
            throw new BeanConfigurationException(e);
        }
    }

    /**
     * Takes a ResultSet or DynaBean, finds the values in the database fields of
     * a bean, and then sets the bean's value.
     * 
     * @param bean
     *            the bean
     * @param obj
     *            the ResultSet or DynaBean
     */
    public static void populateFromResult(DatabaseBean bean, Object obj) {
        try {
            String[] dbFieldNames = bean.getDatabaseFieldNames();
            for (String field : dbFieldNames) {
                try {
                    Object o;
                    if (obj instanceof ResultSet) {
                        // An unknown column makes getObject throw SQLException, which the catch
                        // below turns into "leave the field at its default", so a query may select
                        // only some of the bean's fields.
                        o = ((ResultSet) obj).getObject(field);
                    } else if (obj instanceof DynaBean) {
                        // An unknown property makes the DynaBean throw IllegalArgumentException,
                        // handled the same way as a missing ResultSet column.
                        o = ((DynaBean) obj).get(field);
                    } else {
                        throw new BeanException("populateFromResultSet can only take a ResultSet or DynaBean");
                    }
                    Class c = bean.getGetterReturnType(field);

                    if (o != null) {
                        if (DatabaseFieldClass.class.isAssignableFrom(c)) {
                            o = ((DatabaseFieldClass) c.newInstance()).translateDatabaseValue(o);
                        } else if (Collection.class.isAssignableFrom(c) && o instanceof String) {
                            o = decodeCollection((String) o);
                        }

                        // Databases won't return a value for a "foreign key"
                        // field, they'll just return an ID int, which just
                        // causes a headache.
                        if (DatabaseBean.class.isAssignableFrom(c)) {
                            o = null;
                        }

                        // Databases don't usually like putting booleans in, so
                        // they're usually integers that we need to convert to
                        // booleans.
                        if ((c.getName().equals("boolean") || c.getName().equals("java.lang.Boolean"))
                                && (Number.class.isAssignableFrom(o.getClass()))) {
                            // Any non-zero number becomes true, e.g. 2 gives true and 0 gives
                            // false. intValue truncates first, so 0.5 gives false.
                            o = ((Number) o).intValue() == 0 ? false : true;
                        }
                    }

                    // A SQL NULL reaches the setter as null. An IllegalArgumentException thrown by
                    // the setter itself is also swallowed by the catch below.
                    bean.setWithSetter(field, o);
                } catch (IllegalArgumentException e) {
                    // Probably didn't select a field here. Just leave it at the
                    // default.
                } catch (SQLException e) {
                    // Probably didn't select a field here. Just leave it at the
                    // default.
                }
            }
        } catch (InstantiationException e) {
            throw new BeanException(e);
        } catch (IllegalAccessException e) {
            throw new BeanException(e);
        }
    }

    /**
     * Takes a set of paramaters from an HttpServletRequest and populates the
     * corresponding fields of a DatabaseBean.
     * 
     * @param bean
     *            the bean
     * @param request
     *            the HttpServletRequest
     */
    public static void populateFromRequest(DatabaseBean bean, HttpServletRequest request) {
        populateFromRequest(bean, request, null);
    }

    /**
     * Populates a bean's field using the request parameter with the given
     * prefix.
     * 
     * @param bean
     *            the bean to be poplated
     * @param request
     *            the HttpServletRequest containing the parameters
     * @param prefix
     *            the prefix
     */
    public static void populateFromRequest(DatabaseBean bean, HttpServletRequest request, String prefix) {
        // With prefix "addr" the field "street" is read from parameter "addr.street". A null
        // prefix reads "street".
        String p = (prefix == null ? "" : prefix + ".");
        String[] dbFieldNames = bean.getDatabaseFieldNames();
        for (String field : dbFieldNames) {
            Object o = request.getParameter(p + field);
            Class c = bean.getGetterReturnType(field);

            // This would almost certainly be a "foreign-key" here, so skip it.
            if (DatabaseBean.class.isAssignableFrom(c)) {
                o = null;
            }

            // If it's a non-String primitive or wrapper object, do some
            // conversion here. Fields without a parameter are left untouched.
            if (o != null) {
                if (c.getName().equals("boolean") || c.getName().equals("java.lang.Boolean")) {

                    // Spec'ed out conversion to boolean from "true/false" and
                    // "t/f" special cases.

                    if (((String) o).equalsIgnoreCase("true") || ((String) o).equalsIgnoreCase("t")) {
                        o = true;
                    } else if (((String) o).equalsIgnoreCase("false") || ((String) o).equalsIgnoreCase("f")) {
                        o = false;
                    } else {
                        try {
                            // Numeric text counts as a boolean, so "2" gives true and "0" gives
                            // false. An empty string or "yes" fails to parse and ends in
                            // BeanException.
                            o = Integer.parseInt((String) o) != 0;
                        } catch (NumberFormatException e) {
                            throw new BeanException("Trying to assign " + field + " in " + bean.getClass().getName()
                                    + " to \"" + o
                                    + "\".  Needs a value that can be somehow understood as a boolean.");
                        }
                    }
                } else if (c.getName().equals("int") || c.getName().equals("java.lang.Integer")) {
                    if (o.equals("")) {
                        // An empty int parameter is stored as -1, not null or 0.
                        o = -1;
                    } else {
                        try {
                            // Values outside the int range, such as "3000000000", or text with
                            // spaces throw NumberFormatException and end in BeanException.
                            o = new Integer((String) o);
                        } catch (NumberFormatException e) {
                            throw new BeanException("Trying to assign " + field + " in " + bean.getClass().getName()
                                    + " to \"" + o
                                    + "\".  Needs a value that can be somehow understood as an integer.");
                        }
                    }
                } else if (c.getName().equals("double") || c.getName().equals("java.lang.Double")) {
                    if (o.equals("")) {
                        // An empty double parameter is stored as 0.0.
                        o = 0.0;
                    } else {
                        try {
                            o = new Double((String) o);
                        } catch (NumberFormatException e) {
                            throw new BeanException("Trying to assign " + field + " in " + bean.getClass().getName()
                                    + " to \"" + o
                                    + "\".  Needs a value that can be somehow understood as a double.");
                        }
                    }
                } else if (o.equals("")) {

                    // It's not a primitive type, so let's assume null is okay.

                    o = null;
                } else if (!c.getName().equals("java.lang.String")) {
                    // Reached only for non-empty values of types other than boolean, int, double
                    // and String. An empty value of any such type, including String, was already
                    // set to null above, and a non-empty String goes to the setter unchanged.
                    boolean tryConstructor = true;

                    if (DatabaseFieldClass.class.isAssignableFrom(c)) {
                        try {
                            // If creating the DatabaseFieldClass or translating the value throws,
                            // the String constructor below is tried instead.
                            DatabaseFieldClass dfc = (DatabaseFieldClass) c.newInstance();
                            o = dfc.translateDatabaseValue(o);
                            tryConstructor = false;
                        } catch (Exception e) {
                            // Don't try anything here. Leave tryConstructor at
                            // true.

                        }
                    } else if (Collection.class.isAssignableFrom(c) && o instanceof String) {
                        o = decodeCollection((String) o);
                        tryConstructor = false;
                    }

                    if (tryConstructor) {

                        // We'll just try to send the parameter to the
                        // constructor of the field and see what happens.

                        boolean worked = false;
                        try {
                            // Works for any type with a public constructor taking one String, e.g.
                            // Long or BigDecimal.
                            Constructor constructor = c.getConstructor(new Class[] { String.class });
                            o = constructor.newInstance(new Object[] { o });
                            worked = true;
                        } catch (NoSuchMethodException e) {
                        } catch (IllegalAccessException e) {
                        } catch (InstantiationException e) {
                            e.printStackTrace();
                        } catch (ExceptionInInitializerError e) {
                            e.printStackTrace();
                        } catch (InvocationTargetException e) {
                            // The constructor ran but rejected the value, so its own exception is
                            // rethrown.
                            throw new BeanException(e.getTargetException());
                        }

                        // Any other failure, such as no String constructor, leaves worked false
                        // and ends here.
                        if (!worked)
                            throw new BeanException(
                                    "populateWithRequest failed: Couldn't find a way to convert a String parameter into a "
                                            + c.getName() + " for field " + field);
                    }
                }

                bean.setWithSetter(field, o);
            }
        }
    }

    /**
     * Takes a Collection of Strings and encodes it into a single string for
     * storing in a database field.
     * 
     * @param c
     *            the Collection of String's
     * @return the encoded String
     */
    public static String encodeCollection(Collection<String> c) {
        StringBuffer buf = new StringBuffer();
        boolean first = true;
        for (String s : c) {
            // Elements are joined with the control character \001, e.g. ["a", "b"] gives "a\001b".
            // An element containing \001 splits into extra elements when decoded.
            buf.append(first ? "" : "\001").append(s);
            first = false;
        }
        return buf.toString();
    }

    /**
     * Decodes a string that has been encoded by encodeCollection().
     * 
     * @param s
     *            the encoded String
     * @return the decoded java.util.Collection
     */
    public static List<String> decodeCollection(String s) {
        if (s == null) {
            return null;
        }
        List<String> tok = Util.tokenizeAllowBlank(s, "\001");
        // The tokens are copied into a new Vector before it is returned.
        List<String> list = new Vector<String>();
        for (String nt : tok) {
            list.add(nt);
        }
        return list;
    }

    /**
     * The key is boxed to an Integer because the comparison uses equals. An Integer 5 never equals
     * a Long 5, so the getter must return int or Integer.
     */
    public static <E extends DatabaseBean> E findBeanByKey(Collection<E> beanList, int key) {
        return findBeanByKey(beanList, new Integer(key));
    }

    /**
     * Returns the DatabaseBeanId from a list with a single-int primary key that
     * matches the key.
     */
    public static <E extends DatabaseBean> E findBeanByKey(Collection<E> beanList, Object key) {
        for (E bean : beanList) {
            // Beans with composite keys are skipped. A null key matches a bean whose key is null,
            // and the first match is returned.
            if (bean.getPrimaryKey().size() == 1) {
                Object keyValue = bean.getWithGetter(bean.getPrimaryKey(0));
                if (keyValue == null && key == null || keyValue != null && keyValue.equals(key))
                    return bean;
            }
        }
        return null;
    }

    public static List<Object> getKeys(Collection<? extends DatabaseBean> beanList) {
        List<Object> keys = new Vector<Object>();
        for (DatabaseBean bean : beanList) {
            if (bean.getPrimaryKey().size() != 1) {
                // One composite-key bean anywhere in the collection makes the whole call fail.
                throw new BeanConfigurationException(
                        "getKeys can only be called on a list of DatabaseBeans with a single primary key.  Class "
                                + bean.getClass().getName() + " has " + bean.getPrimaryKey().size());
            }

            Object keyValue = bean.getWithGetter(bean.getPrimaryKey(0));
            // Null keys are left out, so the result can be shorter than the input.
            if (keyValue != null) {
                keys.add(keyValue);
            }
        }
        return keys;
    }

    public static List<Integer> getIds(Collection<? extends DatabaseIdBean> beanList) {
        List<Integer> keys = new Vector<Integer>();
        for (DatabaseIdBean bean : beanList) {
            if (bean.getPrimaryKey().size() != 1
                    || !(Integer.class.isAssignableFrom(bean.getGetterReturnType(bean.getPrimaryKey(0))) || int.class.equals(bean.getGetterReturnType(bean.getPrimaryKey(0))))) {
                throw new BeanConfigurationException(
                        "getIds can only be called on a list of DatabaseBeans with a single integer primary key: "
                                + bean.getClass().getName());
            }

            // This cast relies on the int or Integer check above.
            Integer keyValue = (Integer) bean.getWithGetter(bean.getPrimaryKey(0));
            if (keyValue != null) {
                keys.add(keyValue);
            }
        }
        return keys;
    }

    /**
     * Finds a bean in a list using a single-int primary key and removes it.
     * Returns true if a bean was removed.
     */
    public static boolean removeBeanByKey(Collection<? extends DatabaseBean> beanList, int key) {
        return removeBeanByKey(beanList, new Integer(key));
    }

    /**
     * Finds a bean in a list using a single-int primary key and removes it.
     * Returns true if a bean was removed.
     */
    public static <E extends DatabaseBean> boolean removeBeanByKey(Collection<E> beanList, Object key) {
        boolean removedSomething = false;
        Iterator<E> iter = beanList.iterator();
        // Unlike findBeanByKey, every matching bean is removed, not just the first. The
        // collection's iterator must support remove.
        while (iter.hasNext()) {
            DatabaseBean bean = iter.next();
            if (bean.getPrimaryKeySize() == 1) {
                Object keyValue = bean.getWithGetter(bean.getPrimaryKey(0));
                if (keyValue == null && key == null || keyValue != null && keyValue.equals(key)) {
                    iter.remove();
                    removedSomething = true;
                }
            }
        }
        return removedSomething;
    }

    /**
     * Populates an RowSetDynaClass into a list of the appropriate
     * DatabaseBean.
     */
    static <T extends DatabaseBean> List<T> rowSetDynaClassToBeanList(RowSetDynaClass rsdc, T master,
            @Nullable List<String> factors, @Nullable List<String> inclusions, @Nullable List<String> exclusions)
            throws SQLException {
        List<T> beans = new Vector<T>();
        for (Object row : rsdc.getRows()) {
            // Each row gets a new instance of the master's runtime class with the master's prefix.
            T bean = instantiateBean((Class<T>) master.getClass());
            bean.setPrefix(master.getPrefix());
            if (factors != null) {
                for (String factor : factors) {
                    // Factor fields are copied from the master before the row is populated.
                    bean.setWithSetter(factor, master.getWithGetter(factor));
                }
            }
            BeanPersister.getInstance().populate(master, bean, row, inclusions, exclusions);
            beans.add(bean);
        }
        return beans;
    }

    /**
     * Returns a field name in Hungarian Notation using underscores. For
     * instance, testField would become TestField and test_field would also
     * become TestField.
     */
    static String hungarianize(String s) {
        if (s == null) {
            return null;
        }
        if (s.length() == 0) {
            return "";
        }
        if (s.length() == 1) {
            // A single character is only upper-cased, so "_" comes back unchanged.
            return s.toUpperCase();
        }
        int uscore;
        // Underscores are removed one at a time and the next character is upper-cased.
        // "test_field" gives "TestField", "ab_c" gives "AbC", and a trailing underscore is
        // dropped, so "a_" gives "A".
        while ((uscore = s.indexOf("_")) != -1) {
            if (uscore == s.length() - 1) {
                s = s.substring(0, uscore);
            } else if (uscore == s.length() - 2) {
                s = s.substring(0, uscore) + (s.substring(uscore + 1).toUpperCase());
            } else {
                s = s.substring(0, uscore) + s.substring(uscore + 1, uscore + 2).toUpperCase()
                        + s.substring(uscore + 2);
            }
        }
        return s.substring(0, 1).toUpperCase() + s.substring(1);
    }
}
