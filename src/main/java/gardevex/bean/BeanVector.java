/*
 * Holds DatabaseBeans in insertion order in a Vector while also indexing them by primary key in a
 * DataTree, one tree level per key field. Every add, remove and clear updates both structures
 * together, so position-based and key-based access see the same beans. The key-based lookups,
 * getKeys, indexOf and deleteAll first call validateSingleKey, which checks the bean type recorded
 * by the first add. reloadAll and deleteAll hand the keys to BeanPersister to read or delete the
 * matching rows.
 */
package gardevex.bean;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Vector;

import gardevex.DataTree;
import gardevex.sql.Condition;


public class BeanVector<E extends DatabaseBean> {
    /**
     * Random tag used only by toString to tell instances apart in output.
     */
    private int _id = new Random().nextInt();

    /**
     * Must hold exactly the beans in _beans, keyed by their primary key values.
     */
    private DataTree _beanTree;

    private Vector<E> _beans = new Vector<E>();

    /**
     * Taken from the first bean added and reset by clear; while it is null, validateSingleKey
     * accepts any call.
     */
    private Class<E> _beanType;

    //~ Constructors ...............................................................................

    public BeanVector() {
        _beanTree = new DataTree();
        _beanType = null;
    }

    public BeanVector(Collection<E> c) {
        this();
        addAll(c);
    }

    /**
     * Descends one tree level per primary key field, so a key of (5, 2) reaches node 5 and then
     * its child 2; that leaf's value is the bean.
     */
    public void add(E bean) {
        if (_beanType == null) {
            _beanType = (Class<E>) bean.getClass();
        }
        DataTree tree = _beanTree;
        for (String pk: bean.getPrimaryKey()) {
            tree = tree.add(bean.getWithGetter(pk));
        }
        E oldbean = (E) tree.getValue();
        tree.setValue(bean);

        // A bean already stored under the same key is replaced in its slot, so size and order stay
        // the same; otherwise the bean is appended.
        if (oldbean == null) {
            _beans.add(bean);
        } else {
            _beans.set(_beans.indexOf(oldbean), bean);
        }
    }

    public E getBeanByKey(int i) {
        validateSingleKey();
        return (E) _beanTree.getValue(i);
    }

    public E getBeanByKey(Object o) {
        validateSingleKey();
        return (E) _beanTree.getValue(o);
    }

    public E getBean(int i) {
        return _beans.get(i);
    }

    public void clear() {
        _beans.clear();
        _beanType = null;
        _beanTree = new DataTree();
    }

    public boolean contains(E bean) {
        return getBean(bean) != null;
    }

    /**
     * Walks the key path with get, which stops at the first missing level and yields null instead
     * of adding nodes.
     */
    public E getBean(E bean) {
        DataTree tree = _beanTree;
        for (Iterator iter = bean.getPrimaryKey().iterator(); iter.hasNext() && tree != null;) {
            tree = tree.get(bean.getWithGetter((String) iter.next()));
        }
        return tree == null ? null : (E) tree.getValue();
    }

    public boolean contains(int id) {
        validateSingleKey();
        return _beanTree.hasChild(id);
    }

    /**
     * Keeps the parent and the last key value so the leaf can be detached from its parent; for
     * multi-field keys the upper levels stay in the tree.
     */
    public boolean remove(E bean) {
        DataTree tree = _beanTree, parent = null;
        Object key = null;
        for (Iterator iter = bean.getPrimaryKey().iterator(); iter.hasNext() && tree != null;) {
            parent = tree;
            key = bean.getWithGetter((String) iter.next());
            tree = tree.get(key);
        }
        if (tree == null || tree.getValue() == null) {
            return false;
        } else {
            E b = (E) tree.getValue();
            _beans.remove(b);
            parent.remove(key);
            return true;
        }
    }

    public boolean removeElement(int id) {
        validateSingleKey();
        DataTree tree = _beanTree.get(id);
        if (tree == null || tree.getValue() == null) {
            return false;
        } else {
            E b = (E) tree.getValue();
            _beans.remove(b);
            _beanTree.remove(id);
            return true;
        }
    }

    public boolean removeElement(E key) {
        validateSingleKey();
        Object id = key.getWithGetter(key.getPrimaryKey(0));
        DataTree tree = _beanTree.get(id);
        if (tree == null || tree.getValue() == null) {
            return false;
        } else {
            E b = (E) tree.getValue();
            _beans.remove(b);
            _beanTree.remove(id);
            return true;
        }
    }

    public void removeElementAt(int loc) {
        remove(getBean(loc));
    }

    public boolean addAll(Collection<E> c) {
        for (E bean: c) {
            add(bean);
        }
        return true;
    }

    public void removeAll(Collection<E> c) {
        for (E bean: c) {
            remove(bean);
        }
    }

    /**
     * With a single-field key, the root's children are exactly the key values.
     */
    public List<Integer> getKeys() {
        validateSingleKey();
        return new Vector(_beanTree.getChildren());
    }

    public int indexOf(int id) {
        validateSingleKey();
        E bean = getBeanByKey(id);
        return bean == null ? -1 : _beans.indexOf(bean);
    }

    /**
     * Loads fresh copies by key, matches each to the held bean by key and copies every database
     * field into it, so callers holding the old objects see the new values.
     */
    void reloadAll() throws SQLException {
        if (_beans.isEmpty()) {
            return;
        }

        List<E> newthis = BeanPersister.getInstance().load(_beanType, getKeys());
        for (E newBean: newthis) {
            E bean = getBean(newBean);
            String[] dbFieldNames = bean.getDatabaseFieldNames();
            for (String fieldName: dbFieldNames) {
                bean.setWithSetter(fieldName, newBean.getWithGetter(fieldName));
            }
        }
    }

    public Iterator iterator() {
        return _beans.iterator();
    }

    public int size() {
        return _beans.size();
    }

    /**
     * Deletes the rows whose id is in getKeys in one call; the beans held here are not removed.
     */
    public void deleteAll() throws SQLException {
        if (size() == 0)
            return;
        Condition c = new Condition();
        c.addTerm("id", getKeys());    // throws exception if there's not exactly 1 key
        BeanPersister.getInstance().deleteMultiple(_beanType, c);
    }

    /**
     * Returns a string representation of the Vector
     * 
     * @return The String representation of the Vector
     */
    @Override
    public String toString() {
        if (size() == 0) {
            return _id + ": Empty list";
        }
        StringBuffer buf = new StringBuffer();
        buf.append("Bean Vector ").append(_id).append(":").append("\n");
        for (int i = 0; i < size(); i++) {
            buf.append("  ").append(getBean(i).toString()).append("\n");
        }
        return buf.toString();
    }

    public Vector<E> toVector() {
        // The internal Vector itself, so changes made through it do not reach _beanTree.
        return _beans;
    }

    /**
     * Builds a throwaway instance of _beanType only to count its primary key fields.
     */
    private void validateSingleKey() throws BeanConfigurationException {
        if (_beanType == null)
            return; // empty: no bean type to check yet
        E bean = BeanUtil.instantiateBean(_beanType);
        if (bean.getPrimaryKey().size() != 1)
            throw new BeanConfigurationException(
                    "This operation can only be performed on a BeanVector with DatabaseBeans having only one primary key");
    }
}
