package gardevex.bean;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * This utility class contains methods for manipulating relationships between DatabaseBeans.  A "child" of a bean is a bean of
 * another class whose foreign key references that bean.  A "sibling" of a bean is reached through a relationship bean with a
 * two-column primary key:  one key references the given bean, and the value of the other key is the sibling.<br/><br/>
 *
 * @see gardevex.bean.ForeignKey
 *
 */

public class RelationshipUtil
{
  /**
   * This method attempts to find the ForeignKey on the given relationship DatabaseBean class that stores
   * the given DatabaseBeanClass, and then return all of the value of the corresponding member for all relationships.
   */
  public static <T extends DatabaseBean,S extends DatabaseBean>Vector<S> getSiblings(DatabaseBean bean, Class<T> relationshipClass,Class<S> siblingClass) throws SQLException
  {
    // Finds the single field of relationshipClass whose type can hold this bean's class. It throws
    // if no field matches or if several do.
    return getSiblings(bean, findForeignKey(bean.getClass(),relationshipClass), siblingClass);
  }

  /**
   * This method uses the given ForeignKey to retrieve the related DatabaseBean, which in turn contains the other foreign key.  It returns
   * the value for the second ForeignKey from each matching relationship object.
   * @return Vector containing each of the corresponding DatabaseBean objects from the second foreign key found on DatabaseBean relationshipClass.
   */
  public static <T extends DatabaseBean,S extends DatabaseBean>Vector<S> getSiblings(DatabaseBean bean, ForeignKey<T> foreign,Class<S> siblingClass)
      throws SQLException
  {
    // Uses the cached relationship list when there is one, and queries only when none has been
    // loaded yet.
    return getSiblings(bean, foreign, siblingClass, false);
  }


  /**
   * This method attempts to find the ForeignKey on the given relationship DatabaseBean class that stores
   * the given DatabaseBeanClass, and then return all of the value of the corresponding member for all relationships.
   */
  public static <T extends DatabaseBean,S extends DatabaseBean>Vector<S> loadSiblings(DatabaseBean bean, Class<T> relationshipClass,Class<S> siblingClass) throws SQLException
  {
    return loadSiblings(bean, findForeignKey(bean.getClass(),relationshipClass), siblingClass);
  }

  /**
   * This method uses the given ForeignKey to retrieve the related DatabaseBean, which in turn contains the other foreign key.  It returns
   * the value for the second ForeignKey from each matching relationship object.
   * @return Vector containing each of the corresponding DatabaseBean objects from the second foreign key found on DatabaseBean relationshipClass.
   */
  public static <T extends DatabaseBean,S extends DatabaseBean>Vector<S> loadSiblings(DatabaseBean bean, ForeignKey<T> foreign,Class<S> siblingClass)
      throws SQLException
  {
    // Always queries, replacing any cached relationship list and making the journal current with
    // the new rows.
    return getSiblings(bean, foreign, siblingClass, true);
  }

  //This method uses the given ForeignKey to retrieve the related DatabaseBean, which in turn contains the other foreign key.  It returns
  //the value for the second ForeignKey from each matching relationship object.
  private static <T extends DatabaseBean,S extends DatabaseBean>Vector<S> getSiblings(DatabaseBean bean, ForeignKey<T> foreign,Class<S> siblingClass,boolean forceReload) throws SQLException
  {
    T rel = BeanUtil.instantiateBean(foreign.getBeanClass());
    // Must run before the primary key is read by index. Any key other than exactly two columns
    // throws here.
    assertRelationship(rel);

    // The sibling column is whichever key column the foreign key does not name. With key (a, b)
    // and foreign field "a", otherKey is 1 and siblings are read from "b". If the field names
    // neither column, column 0 is used.
    int otherKey = rel.getPrimaryKey(0).equals(foreign.getFieldName()) ? 1 : 0;

    String otherField = rel.getPrimaryKey(otherKey);

    List<T> relationships = forceReload ? loadChildren(bean, foreign) : getChildren(bean,foreign);

    Vector<S> siblings = new Vector<S>();

    for (T relationship : relationships)
    {
      // The cast to S is unchecked, so a wrong siblingClass shows up only when the caller reads an
      // element.
      siblings.add((S)relationship.getWithGetter(otherField));
    }

    return siblings;
  }


  /**
   * This method attempts to find the ForeignKey on the given relationship DatabaseBean class that stores
   * the given DatabaseBeanClass, and then adds a relationship between the given bean and the given sibling.
   */
  public static void addSibling(DatabaseBean bean, Class<? extends DatabaseBean> relationshipClass,DatabaseBean sibling) throws SQLException
  {
    addSibling(bean, findForeignKey(bean.getClass(),relationshipClass), sibling);
  }

  public static <T extends DatabaseBean> void addSibling(DatabaseBean bean, ForeignKey<T> foreign,DatabaseBean sibling) throws SQLException
  {
    T rel = BeanUtil.instantiateBean(foreign.getBeanClass());

    int otherKey = rel.getPrimaryKey(0).equals(foreign.getFieldName()) ? 1 : 0;

    String otherField = rel.getPrimaryKey(otherKey);

    rel.setWithSetter(foreign.getFieldName(),bean);
    // Both keys are set here, so addChild finds the foreign field already holding bean and does
    // not throw.
    rel.setWithSetter(otherField,sibling);

    addChild(bean, foreign, rel);
  }

  /**
   * Throws AmbiguityException when the child's class has more than one field that can hold this
   * bean.
   */
  public static <T extends DatabaseBean> void addChild(DatabaseBean bean, T child) throws SQLException
  {
    Class<T> clazz = (Class<T>)child.getClass();

    addChild(bean,findForeignKey(bean.getClass(),clazz),child);
  }

  public static <T extends DatabaseBean> void addChild(DatabaseBean bean, ForeignKey<T> foreign,T child) throws SQLException
  {
    if (!foreign.getBeanClass().isAssignableFrom(child.getClass()))
    {
      throw new BeanConfigurationException("Cannot add a bean of type "+child.getClass().getName()+" to a foreign key of class "+foreign.getBeanClass().getName());
    }

    // An unset foreign field is filled with this bean, which changes the child. A field already
    // set to any other bean throws.
    if (child.getWithGetter(foreign.getFieldName()) == null)
    {
      child.setWithSetter(foreign.getFieldName(),bean);
    }
    else if (!child.getWithGetter(foreign.getFieldName()).equals(bean))
    {
      throw new BeanConfigurationException("The given bean is not a child of this bean, because its value for "+foreign.getFieldName()+" is not equal to this bean");
    }

    // getChildren returns a copy, so the change takes effect only through setChildren below.
    List<T> children = getChildren(bean, foreign);
    // A child equal to a freshly constructed bean is appended as it is. Any other child first
    // replaces an equal entry, so adding the same child twice leaves one copy.
    if (!child.equals(BeanUtil.instantiateBean(child.getClass())))
    {
      children.remove(child);
    }
    children.add(child);
    bean.setChildren(foreign,children);
  }

  /**
   * Matches every database field of foreignClass whose getter type accepts thisClass, so a field
   * declared as a supertype such as DatabaseBean matches too. Exactly one match is required: none
   * throws BeanException, and more than one throws AmbiguityException.
   */
  public static <T extends DatabaseBean> ForeignKey<T> findForeignKey(Class thisClass,Class<T> foreignClass)
  {
    T bean = BeanUtil.instantiateBean(foreignClass);

    String field = null;

    String[] dbFieldNames = bean.getDatabaseFieldNames();
    for (String fieldName : dbFieldNames)
    {
      if (bean.getGetterReturnType(fieldName).isAssignableFrom(thisClass))
      {
        if (field != null)
        {
          throw new AmbiguityException("Multiple members of class "+foreignClass.getName()+" reference beans of this type.  Use a ForeignKey object as an argument to clarify.");
        }
        else
        {
          field = fieldName;
        }
      }
    }

    if (field != null)
    {
      return new ForeignKey(foreignClass,field);
    }
    else
    {
      throw new BeanException("Class "+foreignClass.getName()+" does not contain any members that reference this bean.");
    }
  }

  /**
   * Sibling relationships need a relationship bean with a two-column primary key, one column for
   * each side.
   */
  static void assertRelationship(DatabaseBean bean)
  {
    int pks = bean.getPrimaryKey().size();

    if (pks != 2)
    {
      throw new BeanConfigurationException("DatabaseBean "+bean.getClass().getName()+" must have a primary key of size 2 to be used here.  Found primary key of size "+pks);
    }
  }

  /**
   * This method attempts to find the ForeignKey on the given foreign DatabaseBean class that stores
   * the given DatabaseBeanClass, and then return all of the instances of the foreign bean that are related.
   */
  public static <T extends DatabaseBean> List<T> getChildren(DatabaseBean bean,Class<T> foreignClass)
    throws SQLException
  {
    return getChildren(bean, findForeignKey(bean.getClass(),foreignClass));
  }

  public static <T extends DatabaseBean> List<T> getChildren(DatabaseBean bean,ForeignKey<T> foreign)
    throws SQLException
  {
    T foreignBean = BeanUtil.instantiateBean(foreign.getBeanClass());

    // Rejects a foreign key whose field type cannot hold this bean's class.
    if (!foreignBean.getGetterReturnType(foreign.getFieldName()).isAssignableFrom(bean.getClass()))
    {
      throw new BeanConfigurationException(foreign.toString()+" cannot be a child of "+bean.getClass().getName());
    }

    List<T> children = bean.getChildren(foreign);

    // Null means the list was never loaded. An empty list is a loaded result and is not queried
    // again.
    if (children == null)
    {
      children = loadChildrenPrivate(bean, foreign);
    }

    // Returns a copy, so callers can edit it without touching the bean's own list.
    return new Vector(children);
  }

  public static <T extends DatabaseBean> List<T> loadChildren(DatabaseBean bean,Class<T> foreignClass)
    throws SQLException
  {
    return loadChildren(bean, findForeignKey(bean.getClass(),foreignClass));
  }

  public static <T extends DatabaseBean> List<T> loadChildren(DatabaseBean bean,ForeignKey<T> foreign)
    throws SQLException
  {
    T foreignBean = BeanUtil.instantiateBean(foreign.getBeanClass());

    if (!foreignBean.getGetterReturnType(foreign.getFieldName()).isAssignableFrom(bean.getClass()))
    {
      throw new BeanConfigurationException(foreign.toString()+" cannot be a child of "+bean.getClass().getName());
    }

    // Always queries, replacing the cached list and making the journal current with it.
    return new Vector(loadChildrenPrivate(bean,foreign));
  }

  public static <T extends DatabaseBean> void setChildren(DatabaseBean bean,Class<T> foreignClass, List<T> children) throws SQLException
  {
    setChildren(bean,findForeignKey(bean.getClass(),foreignClass),children);
  }

  public static <T extends DatabaseBean> void setChildren(DatabaseBean bean,ForeignKey<T> foreign,List<T> children) throws SQLException
  {
    T foreignBean = BeanUtil.instantiateBean(foreign.getBeanClass());

    if (!foreignBean.getGetterReturnType(foreign.getFieldName()).isAssignableFrom(bean.getClass()))
    {
      throw new BeanConfigurationException(foreign.toString()+" cannot be a child of "+bean.getClass().getName());
    }

    // Loads first so the journal is made current with the stored rows before the given list
    // replaces them.
    if (bean.getChildren(foreign) == null)
    {
      loadChildrenPrivate(bean, foreign);
    }

    bean.setChildren(foreign, children);
  }

  public static void setSiblings(DatabaseBean bean,Class<? extends DatabaseBean> relationshipClass, List<? extends DatabaseBean> children) throws SQLException
  {
    setSiblings(bean,findForeignKey(bean.getClass(),relationshipClass),children);
  }

  public static <T extends DatabaseBean> void setSiblings(DatabaseBean bean,ForeignKey<T> foreign,List<? extends DatabaseBean> siblings)
    throws SQLException
  {
    T foreignBean = BeanUtil.instantiateBean(foreign.getBeanClass());

    if (!foreignBean.getGetterReturnType(foreign.getFieldName()).isAssignableFrom(bean.getClass()))
    {
      throw new BeanConfigurationException(foreign.toString()+" cannot be a child of "+bean.getClass().getName());
    }

    if (bean.getChildren(foreign) == null)
    {
      loadChildrenPrivate(bean, foreign);
    }

    // The list is cleared first. Each addSibling then appends to this empty list through
    // getChildren and setChildren.
    bean.setChildren(foreign,new Vector<T>());

    for (DatabaseBean sibling : siblings)
    {
      addSibling(bean, foreign, sibling);
    }
  }

  public static boolean hasChild(DatabaseBean bean, DatabaseBean child) throws SQLException
  {
    return getChildren(bean,child.getClass()).contains(child);
  }

  public static <T extends DatabaseBean> boolean hasChild(DatabaseBean bean, ForeignKey<T> foreign, T child) throws SQLException
  {
    return getChildren(bean,foreign).contains(child);
  }

  public static boolean hasSibling(DatabaseBean bean, Class<? extends DatabaseBean> relationshipClass, DatabaseBean sibling) throws SQLException
  {
    // DatabaseBean.class only satisfies the generic signature. contains compares elements with
    // equals.
    return getSiblings(bean,relationshipClass,DatabaseBean.class).contains(sibling);
  }

  public static boolean hasSibling(DatabaseBean bean, ForeignKey<?> foreign, DatabaseIdBean sibling) throws SQLException
  {
    return getSiblings(bean,foreign,DatabaseBean.class).contains(sibling);
  }

  //**************removes********************//

  public static <T extends DatabaseBean>void removeChild(DatabaseBean bean, T child) throws SQLException
  {
    Class<T> clazz = (Class<T>)child.getClass();

    removeChild(bean,findForeignKey(bean.getClass(),clazz),child);
  }

  public static <T extends DatabaseBean>void removeChild(DatabaseBean bean, ForeignKey<T> foreign,T child) throws SQLException
  {
    if (!foreign.getBeanClass().isAssignableFrom(child.getClass()))
    {
      throw new BeanException("Cannot remove a bean of type "+child.getClass().getName()+" from a foreign key of class "+foreign.getBeanClass().getName());
    }

    // As in addChild, an unset foreign field is filled with this bean before matching.
    if (child.getWithGetter(foreign.getFieldName()) == null)
    {
      child.setWithSetter(foreign.getFieldName(),bean);
    }
    else if (!child.getWithGetter(foreign.getFieldName()).equals(bean))
    {
      throw new BeanException("The given bean is not a child of this bean, because its value for "+foreign.getFieldName()+" is not equal to this bean");
    }

    List<T> children = getChildren(bean, foreign);
    // Removes the first equal element. A child that is not in the list leaves it unchanged.
    children.remove(child);
    bean.setChildren(foreign,children);
  }

  public static void removeSibling(DatabaseBean bean, Class<? extends DatabaseBean> relationshipClass,DatabaseBean sibling) throws SQLException
  {
    removeSibling(bean, findForeignKey(bean.getClass(),relationshipClass), sibling);
  }

  /**
   * The entry to remove is matched by equals against a new relationship bean holding both keys,
   * not by identity.
   */
  public static <T extends DatabaseBean> void removeSibling(DatabaseBean bean, ForeignKey<T> foreign,DatabaseBean sibling) throws SQLException
  {
    T rel = BeanUtil.instantiateBean(foreign.getBeanClass());

    int otherKey = rel.getPrimaryKey(0).equals(foreign.getFieldName()) ? 1 : 0;

    String otherField = rel.getPrimaryKey(otherKey);

    rel.setWithSetter(foreign.getFieldName(),bean);
    rel.setWithSetter(otherField,sibling);

    removeChild(bean, foreign, rel);
  }

  private static <T extends DatabaseBean> List<T> loadChildrenPrivate(DatabaseBean bean, ForeignKey<T> foreign)
    throws SQLException
  {
    // The list is cached and then the journal is made current with that same list, so both start
    // from the loaded rows.
    List<T> children = foreign.loadByValue(bean);

    bean.setChildren(foreign,children);

    bean.getJournal().makeCurrent(foreign, children);

    return children;
  }

  /**
   * Executes the journaled changes to the children of this bean for every foreign key that references it.
   */
  public static void updateChildren(DatabaseBean bean) throws SQLException
  {
    for (ForeignKey fk : bean.getForeignKeysForChildren())
    {
      updateChildren(bean, fk);
    }
  }

  /**
   * Executes the journaled changes to the children of this bean for every foreign key that references it,
   * using the given connection.
   */
  public static void updateChildren(DatabaseBean bean, Connection con) throws SQLException
  {
    for (ForeignKey fk : bean.getForeignKeysForChildren())
    {
      updateChildren(bean, fk,con);
    }
  }

  /**
   * Saves all changes to the children of the given bean that share the given foreign key relationship.
   */
  public static void updateChildren(DatabaseBean bean, Class<? extends DatabaseBean> foreignClass) throws SQLException
  {
    updateChildren(bean, findForeignKey(bean.getClass(),foreignClass));
  }

  public static <T extends DatabaseBean> void updateChildren(DatabaseBean bean, ForeignKey<T> foreign) throws SQLException
  {
    List<T> children = bean.getChildren(foreign);

    // A foreign key that was never loaded has a null list. An empty list is passed instead, so the
    // journal still runs.
    if (children == null)
    {
      children = new ArrayList<T>();
    }

    bean.getJournal().executeChanges(foreign,children);
  }

  public static void updateChildren(DatabaseBean bean, ForeignKey<?> foreign, Connection con) throws SQLException
  {
    List children = bean.getChildren(foreign);

    if (children == null)
    {
      children = new ArrayList();
    }

    bean.getJournal().executeChanges(foreign,children,con);
  }
}
