/*
 * Loads a tree of beans under one root bean with a single SQL join per level stack. Callers stack
 * levels with addLevel, each naming a bean class, the field in it that points at the previous
 * level, and the adder used to attach it. load builds one statement for the deepest level through
 * fillStatement, which joins every non-nullable reference and restricts the first level's link
 * field to the root's key. populate turns each row into fresh beans, reusing parents already
 * recorded per level by id and attaching children through has/add methods. Nullable references
 * become stubs loaded in one batch afterwards, and upper levels are filled by a recursive query
 * over the shallower stack.
 */
package gardevex.bean;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import gardevex.Hash;
import gardevex.Util;
import gardevex.sql.DatabaseException;
import gardevex.sql.DatabaseFactory;
import gardevex.sql.DatabaseStatement;

public class NestedQuery {
	/**
	 * Ordered stack of levels; index 0 links directly to the root, and the last entry is the type
	 * the main query selects.
	 */
	private Vector<Level> _levels;
	private DatabaseBean _root;
	/**
	 * Fields to leave out per bean class; one class can hold several field names, read back as a
	 * list by getBucket.
	 */
	private Hash<Class<? extends DatabaseBean>, String> _brakes;
	/**
	 * _completeLines stops the recursive load of upper levels; _reloadTop asks for the root to be
	 * reloaded when that recursive load does not run.
	 */
	private boolean _completeLines, _reloadTop;
	static Log log = LogFactory.getLog(NestedQuery.class);
	
	public NestedQuery(DatabaseBean root) {
		if(root == null)
			throw new NullPointerException("Root node cannot be null");
		// A single key is needed because fillStatement compares the first level's link field with
		// the value of getPrimaryKey(0) on the root.
		if(root.getPrimaryKey().size() != 1)
			throw new BeanException("The root element must have a primary key size of 1");
		_levels = new Vector<Level>();
		_root = root;
		_brakes = new Hash<Class<? extends DatabaseBean>, String>();
		_completeLines = false;
		_reloadTop = false;
	}
	
	/**
	 * Type of the deepest level, which the next added level must reference; the root's class when
	 * no level exists yet.
	 */
	private Class<? extends DatabaseBean> getTop() {
		if(_levels.size() == 0)
			return _root.getClass();
		return _levels.get(_levels.size() - 1).getType();
	}
	
	private List<Level> getLevels() {
		return _levels;
	}
	
	public void addLevel(Class<? extends DatabaseBean> clazz, String adder) {
		addLevel(clazz, adder, null);
	}
	
	/**
	 * When linkField is null the link is found automatically: the new class must have exactly one
	 * database field whose getter returns the current top type or a subtype, and that field must
	 * not be nullable, since fillStatement only joins non-nullable references. An explicitly given
	 * linkField is stored without these checks.
	 */
	public void addLevel(Class<? extends DatabaseBean> clazz, String adder, String linkField) {
		String f;
		Class<? extends DatabaseBean> top = getTop();
		f = linkField;
		if(!DatabaseBean.class.isAssignableFrom(top))
			throw new BeanException("The current top level of the stack must be a DatabaseBean to add new levels.  Found " + top.getName());
		if(f == null) {
			DatabaseBean bean = BeanUtil.instantiateBean(clazz);
			String[] dbFieldNames = bean.getDatabaseFieldNames();
			for(String dbFieldName : dbFieldNames) {
				if(top.isAssignableFrom(bean.getGetterReturnType(dbFieldName))) {
					if(f != null)
						throw new BeanException("Ambiguity in new level: both " + f + " and " + dbFieldName + " refer to " + top.getName() + " objects.  Use addLevel(Class c, String adder, String field) instead.");
					else
						f = dbFieldName;
				}
			}
			if(f == null)
				throw new BeanException("No database fields in class " + clazz.getName() + " reference objects of type " + top.getName());
			if(bean.canBeNull(f))
				throw new BeanException(bean.getClass().getName() + "." + f + " can be null.  Nested queries cannot involve fields that can be null.");
		}
		_levels.add(new Level(clazz, adder, f));
	}
	/**
	 * Used by load to copy levels into the recursive query, keeping the same Level objects and the
	 * beans they have recorded.
	 */
	void addLevel(Level l) {
		_levels.add(l);
	}
	
	/**
	 * Calling this method will have the loading occur in a complete-lines mode.
	 * The upper levels are then not loaded again by a separate nested query;
	 * only the objects reached through the rows of the full join are built.
	 */
	public void completeLinesOnly() {
		_completeLines = true;
	}
	
	/**
	 * Reloads the root bean through BeanPersister after the load. This only
	 * takes effect when completeLinesOnly() has been called or when there is
	 * at most one level.
	 */
	public void reloadTop() {
		_reloadTop = true;
	}
	
	/**
	 * The listed fields of the given class will be skipped when filling the
	 * statement and reading the data.
	 */
	public void skipFields(Class<? extends DatabaseBean> clazz, String fields) {
		// Names may be separated by commas or spaces, e.g. "name, notes" adds two entries for
		// clazz.
		List<String> fieldList = Util.tokenize(fields, ", ");
		for(String f : fieldList)
			_brakes.put(clazz, f);
	}
	
	void setBrakes(Hash<Class<? extends DatabaseBean>, String> hash) {
		_brakes = hash;
	}
	
	/**
	 * A class with no entry gives a null bucket, which means nothing is skipped for it.
	 */
	private boolean hasBrakes(DatabaseBean o, String field) {
		List<String> brakes = _brakes.getBucket(o.getClass());
		if(brakes == null)
			return false;
		return brakes.contains(field);
	}
	
	public void load() throws SQLException, NotFoundException {
		DatabaseStatement ds = new DatabaseStatement();
		// Template bean of the deepest type; fillStatement stores its prefix and the joined
		// template beans in it, which populate later reads.
		DatabaseBean bean = BeanUtil.instantiateBean(getTop());
		fillStatement(ds, bean, 0, false);
		List<DynaBean> rows = DatabaseFactory.getDatabase().select(ds).getRows();
		List<DatabaseBean> loadLater = new Vector<DatabaseBean>();
		// Each row starts at the last level index, so populate walks up the stack towards the root
		// through link fields.
		for(DynaBean row : rows)
			populate(row, bean, getLevels().size() - 1, loadLater);
		// Nullable references were not joined; their stubs gathered during populate are loaded
		// here in one call, with the skip list passed only when non-empty.
		BeanPersister.loadBeanList(loadLater, _brakes.size() == 0 ? null : _brakes);
		// The join only reaches upper-level beans that have at least one child row at the deepest
		// level, so a second query over the stack without its top fills in the rest; this repeats
		// until one level remains.
		if(!_completeLines && getLevels().size() > 1) {
			NestedQuery recursive = new NestedQuery(_root);
			for(int i = 0; i < getLevels().size() - 1; i++)
				recursive.addLevel(getLevels().get(i));
			if(_brakes != null && _brakes.size() != 0)
				recursive.setBrakes(_brakes);
			recursive.load();
		} else if(_reloadTop) {
			if(_brakes != null && _brakes.size() != 0)
				_root.setBrakes(_brakes);
			BeanPersister.getInstance().load(_root);
		}
	}
	
	/**
	 * Runs the same join but selects only count(*); any failure, including SQLException, is
	 * wrapped in a BeanException.
	 */
	public int countRows() throws SQLException {
		DatabaseStatement ds = new DatabaseStatement();
		try {
			DatabaseBean bean = BeanUtil.instantiateBean(getTop());
			fillStatement(ds, bean, 0, true);
			List rows = DatabaseFactory.getDatabase().select(ds).getRows();
			if(rows.isEmpty())
				throw new DatabaseException("Unexpected database error, no rows returned from count request");
			return ((Number)PropertyUtils.getProperty(rows.get(0), "cnt")).intValue();
		} catch(Exception e) {
			throw new BeanException(e);
		}
	}
	
	/**
	 * Adds this bean's table and columns under a fresh alias and recurses into every non-nullable
	 * bean reference. count is the next alias number and the returned value is the next free one:
	 * the top table takes alias 0, a referenced X takes 1, X's own reference takes 2, and the top
	 * bean's next reference takes 3.
	 */
	private int fillStatement(DatabaseStatement ds, DatabaseBean bean, int count, boolean rowcount) {
		Class c;
		DatabaseBean newbean;
		String prefix = Util.makeName(count++);
		bean.setPrefix(prefix);
		String pkField = _root.getPrimaryKey(0);
		ds.addTable(bean.getDatabaseTableName() + " " + prefix);
		// After the increment, count is 1 only for the outermost table, so count(*) is added once.
		if(rowcount && count == 1)
			ds.addField("count(*) as cnt");
		String[] dbFieldNames = bean.getDatabaseFieldNames();
		for(String dbFieldName : dbFieldNames) {
			if(bean.storeOnly(dbFieldName) || hasBrakes(bean, dbFieldName))
				continue;
			if(!rowcount)
				ds.addField(prefix + "." + dbFieldName + " as " + prefix + "_" + dbFieldName.toLowerCase());
			c = bean.getGetterReturnType(dbFieldName);
			// The first level's link field is compared with the root's key value instead of being
			// joined, which restricts the result to children of this root.
			if(c.isAssignableFrom(_root.getClass()) &&
					bean.getClass().isAssignableFrom(getLevels().get(0).getType()) &&
					dbFieldName.equals(getLevels().get(0).getField()))
				ds.addCondition(prefix + "." + dbFieldName, _root.getWithGetter(pkField));
			else if(DatabaseBean.class.isAssignableFrom(c)) {
				newbean = BeanUtil.instantiateBean(c);
				// If a field can be null, we don't have to join tables. 
				if(bean.canBeNull(dbFieldName)) {
					;
				} else {
					// The joined alias is the one the recursive call on the next line assigns,
					// because it uses the current count. The far-side join column is always named
					// id.
					ds.addCondition(prefix + "." + dbFieldName + "=" + Util.makeName(count) + ".id");
					count = fillStatement(ds, newbean, count, rowcount);
				}
				// The template bean is stored even when not joined, so populate can reach the
				// referenced class through the getter.
				bean.setWithSetter(dbFieldName, newbean);
			}
		}
		// Primary key parts that are not database fields get the same treatment as the fields
		// above.
		for(int i = 0; i < bean.getPrimaryKeySize(); i++) {
			// If the PK is actually a database field, we've already added it.
			if(bean.isFieldName(bean.getPrimaryKey(i)))
				continue;
			if(bean.storeOnly(bean.getPrimaryKey(i)) || hasBrakes(bean, bean.getPrimaryKey(i)))
				continue;
			if(!rowcount)
				ds.addField(prefix + "." + bean.getPrimaryKey(i) + " as " + prefix + "_" + bean.getPrimaryKey(i).toLowerCase());
			c = bean.getGetterReturnType(bean.getPrimaryKey(i));
			if(c.isAssignableFrom(_root.getClass()) &&
					bean.getClass().isAssignableFrom(getLevels().get(0).getType()) &&
					bean.getPrimaryKey(i).equals(getLevels().get(0).getField()))
				ds.addCondition(prefix + "." + bean.getPrimaryKey(i), _root.getWithGetter(pkField));
			else if(DatabaseBean.class.isAssignableFrom(c)) {
				newbean = BeanUtil.instantiateBean(c);
				if(bean.canBeNull(bean.getPrimaryKey(i))) {
					;
				} else {
					ds.addCondition(prefix + "." + bean.getPrimaryKey(i) + "=" + Util.makeName(count) + ".id");
					count = fillStatement(ds, newbean, count, rowcount);
				}
				bean.setWithSetter(bean.getPrimaryKey(i), newbean);
			}
		}
		// Ordering uses the bean's load order columns qualified by its alias; each joined bean
		// appends its own ORDER BY part in join order.
		if(!rowcount && bean.getLoadOrder() != null) {
			StringBuffer buf = new StringBuffer();
			for(int i = 0; i < bean.getLoadOrder().length; i++) {
				buf.append(buf.length() > 0 ? ", " : "").append(prefix).append(".").append(bean.getLoadOrder()[i]);
			}
			ds.addOrderBy(buf.toString());
		}
		return count;
	}
	
	/**
	 * Builds a new bean of the template's class from one row, recursing into joined templates, and
	 * returns it. level is the stack index whose link field, if met, points to the level above;
	 * for other references the recursion keeps the same level.
	 */
	@SuppressWarnings("unchecked")
	private DatabaseBean populate(DynaBean db, DatabaseBean master, int level, List<DatabaseBean> loadLater) {
		if(master.getPrefix() == null)
			throw new BeanException("populate() called without fillStatement being called on this object first");
		Object o;
		int id, newLevel;
		Class c;
		String pkField;
		DatabaseBean parent, mbean;
		DatabaseBean bean = (DatabaseBean)BeanUtil.instantiateBean(master.getClass());
		for(int i = 0; i < master.getPrimaryKeySize(); i++) {
			if(master.storeOnly(master.getPrimaryKey(i)) || hasBrakes(master, master.getPrimaryKey(i)))
				continue;
			o = db.get(master.getPrefix() + "_" + master.getPrimaryKey(i).toLowerCase());
			c = master.getGetterReturnType(master.getPrimaryKey(i));
			// Missing values become -1 for int and false for boolean; other types keep null.
			if(o == null) {
				if(c.getName().equals("int"))
					o = -1;
				else if(c.getName().equals("boolean"))
					o = false;
			} else if(DatabaseBean.class.isAssignableFrom(c)) {
				if(!(o instanceof Number))
					throw new BeanException("Field " + bean.getPrimaryKey(i) + " references DatabaseBean " + c.getName() + " but the database entry is not a number.  Cannot join.");
				id = ((Number)o).intValue();
				newLevel = level;
				parent = null;
				// On the link field the parent comes from the level above, or the root when level
				// is 0, so children from many rows attach to one parent instance.
				if(bean.getPrimaryKey(i).equals(getLevels().get(level).getField())) {
					if(--newLevel < 0)
						parent = _root;
					else
						parent = getLevels().get(newLevel).getBean(id);
				}
				if(parent == null) {
					mbean = (DatabaseBean)master.getWithGetter(master.getPrimaryKey(i));
					if(mbean == null)
						throw new BeanException("Field " + master.getPrimaryKey(i) + " never got set during fillStatement()");
					// Nullable references were not joined, so they are loaded after the rows are read
					if(master.canBeNull(master.getPrimaryKey(i))) {
						// The stub carries only the key; id -1 marks a null column, so no load is
						// queued for it.
						parent = BeanUtil.instantiateBean(mbean.getClass());
						pkField = parent.getPrimaryKey(0);
						parent.setWithSetter(pkField, id);
						if(id > -1)
							loadLater.add(parent);
					} else
						parent = populate(db, mbean, newLevel, loadLater);
					// Records the newly built parent in the level above so later rows with the
					// same id reuse it.
					if(master.getPrimaryKey(i).equals(getLevels().get(level).getField()))
						getLevels().get(newLevel).addBean(parent);
				}
				// -1 came from a null column, so the field is left null.
				if(id == -1)
					parent = null;
				if(master.getPrimaryKey(i).equals(getLevels().get(level).getField()))
					addWithAdder(parent, getLevels().get(level).getSetter(), bean);
				o = parent;
			} else if((c.getName().equals("boolean") || Boolean.class.equals(c)) &&
					Number.class.isAssignableFrom(o.getClass())) {
				// Numeric booleans: any non-zero value is true, e.g. 2 becomes true and 0 false.
				o = ((Number)o).intValue() != 0;
			}
			bean.setWithSetter(master.getPrimaryKey(i), translate(c, o));
		}
		String[] dbFieldNames = master.getDatabaseFieldNames();
		for(String dbFieldName : dbFieldNames) {
			// Key fields were already set by the loop above.
			if(master.isPrimaryKey(dbFieldName) || master.storeOnly(dbFieldName) || hasBrakes(master, dbFieldName))
				continue;
			o = db.get(master.getPrefix() + "_" + dbFieldName.toLowerCase());
			c = master.getGetterReturnType(dbFieldName);
			if(o == null) {
				if(c.getName().equals("int"))
					o = -1;
				else if(c.getName().equals("boolean"))
					o = false;
			} else if(DatabaseBean.class.isAssignableFrom(c)) {
				if(!(o instanceof Number))
					throw new BeanException("Field " + dbFieldName + " references DatabaseBean " + c.getName() + " but the database entry is not a number.  Cannot join.");
				id = ((Number)o).intValue();
				newLevel = level;
				parent = null;
				if(dbFieldName.equals(getLevels().get(level).getField())) {
					if(--newLevel < 0)
						parent = _root;
					else
						parent = getLevels().get(newLevel).getBean(id);
				}
				if(parent == null) {
					mbean = (DatabaseBean)master.getWithGetter(dbFieldName);
					if(mbean == null)
						throw new BeanException("Field " + dbFieldName + " never got set during fillStatement()");
					if(master.canBeNull(dbFieldName)) {
						parent = BeanUtil.instantiateBean(mbean.getClass());
						pkField = parent.getPrimaryKey().get(0);
						parent.setWithSetter(pkField, id);
						if(id > -1)
							loadLater.add(parent);
					} else
						parent = populate(db, mbean, newLevel, loadLater);
					if(dbFieldName.equals(getLevels().get(level).getField()))
						getLevels().get(newLevel).addBean(parent);
				}
				if(id == -1)
					parent = null;
				if(dbFieldName.equals(getLevels().get(level).getField()))
					addWithAdder(parent, getLevels().get(level).getSetter(), bean);
				o = parent;
			} else  if((c.getName().equals("boolean") || Boolean.class.equals(c)) &&
					Number.class.isAssignableFrom(o.getClass())) {
				o = ((Number)o).intValue() != 0;
			}
			bean.setWithSetter(dbFieldName, translate(c, o));
		}
		return bean;
	}
	
	/** Translates a column value for a DatabaseFieldClass or collection field, as BeanPersister.populate does. */
	private Object translate(Class c, Object o) {
		try {
			if(DatabaseFieldClass.class.isAssignableFrom(c))
				return ((DatabaseFieldClass)c.newInstance()).translateDatabaseValue(o);
		} catch(InstantiationException e) {
			throw new BeanException(e);
		} catch(IllegalAccessException e) {
			throw new BeanException(e);
		}
		if(Collection.class.isAssignableFrom(c) && o instanceof String)
			return BeanUtil.decodeCollection((String)o);
		return o;
	}

	/**
	 * Calls has<Adder>(child) on the parent and skips the add when it returns true, so a child met
	 * in several rows is attached once. Both methods are looked up with the child's exact runtime
	 * class as parameter type.
	 */
	private void addWithAdder(DatabaseBean parent, String adder, DatabaseBean child) {
		// Duplicate check
		try {
			try {
				Class[] params = {child.getClass()};
				Method method = parent.getClass().getMethod("has" + BeanUtil.hungarianize(adder), params);
				Object[] values = {child};
				boolean has = ((Boolean)method.invoke(parent, values)).booleanValue();
				if(has)
					return;
			} catch(NoSuchMethodException e) {
				throw new BeanException("Method has" + BeanUtil.hungarianize(adder) + " should be defined in class " + parent.getClass().getName());
			}
			Class[] params = {child.getClass()};
			Method method = parent.getClass().getMethod("add" + BeanUtil.hungarianize(adder), params);
			Object[] values = {child};
			method.invoke(parent, values);
		} catch(NoSuchMethodException e) {
			throw new BeanException("Method add" + BeanUtil.hungarianize(adder) + "(" + child.getClass().getName() + ") not found in class " + parent.getClass().getName(), e);
		} catch(InvocationTargetException e) {
			// Unwraps the exception thrown inside the invoked method.
			throw new BeanException(e.getTargetException());
		} catch(IllegalAccessException e) {
			throw new BeanException(e);
		}
	}
}
