/*
 * Gathers parent beans that each have one integer primary key, then loads in one query every bean
 * of a goal class whose linking field points at any of them, and passes each loaded bean to its
 * parent through a named adder. Callers add beans with add, name the goal class and linking field
 * with setGoal and the adder with setAdder, then call load. The added beans sit in a map by id,
 * and the lowest and highest ids bound the scan that load uses to build its where clause. load
 * joins the goal table to the tables of its other bean-typed fields and rebuilds each result row
 * into a new goal bean.
 */
package gardevex.bean;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.beanutils.DynaBean;

import gardevex.Util;
import gardevex.sql.Condition;
import gardevex.sql.Database;
import gardevex.sql.DatabaseException;
import gardevex.sql.DatabaseFactory;
import gardevex.sql.DatabaseStatement;

/**
 * Sometimes you may find yourself querying the database for a list of beans that share a quality, e.g.:
 * 
 * for (TgWeapon weap : weapons) {
 *   DatabaseStatement stmt = new DatabaseStatement<TgSkill>(TgSkill.class);
 *   Condition c = new Condition();
 *   c.addTerm("weapon", weap);
 *   stmt.addCondition(c);
 *   BeanVector skills = BeanRegistry.getInstance().selectBeans(stmt);
 *   for (TgSkill skill : skills) {
 *      ...do something...
 *   }
 * }
 * 
 * Often you can convert this type of query into a single database query.  The trick is getting the data as plain old 
 * DataBean objects and then recreating the bean objects with the correct objects for their complex fields.  The 
 * QueryAccumulator handles all these details for you.
 * 
 * QueryAccumulators are tricky.  Proceed with caution.
 * 
 * IMPORTANT: If you really want to keep abstraction, always proceed the beans you need to add with Database
 * Transaction.assumeDatabaseImmutability(...).  It is too easy to make burst of changes to a DatabaseBean that get
 * thrown out the window when you request a DatabaseQuery with a list of beans.
 */
public class QueryAccumulator {
	/**
	 * Name of the method on each parent bean that receives a loaded goal bean; it is passed to
	 * addWithAdder at the end of load.
	 */
	private String _adder;
	/**
	 * Lowest and highest id added so far; -1 means no bean has been added yet, which is why add
	 * rejects an id of -1.
	 */
	private int _low, _high;
	/**
	 * Parent beans by primary key; load looks rows up here to find the parent of each loaded bean.
	 */
	private Map<Integer,DatabaseBean> _beans;
	/**
	 * Class of the beans load creates, one per result row.
	 */
	private Class<? extends DatabaseBean> _goal;
	/**
	 * Field of the goal class that holds a parent's id; load filters on it and replaces its value
	 * with the matching parent bean.
	 */
	private String _field;

	public QueryAccumulator() {
		_adder = null;
		_low = -1;
		_high = -1;
		_beans = new Hashtable<Integer,DatabaseBean>();
		_goal = null;
		_field = null;
	}

	/**
	 * Adds every bean of the vector, so the same checks as add apply; setGoal and setAdder are
	 * still needed before load.
	 */
	public QueryAccumulator(BeanVector v) {
		this();
		add(v);
	}

	public void setAdder(String name) {
		_adder = name;
	}

	public int size() {
		return _beans.size();
	}

	public void setGoal(Class<? extends DatabaseBean> goal, String field) {
		_goal = goal;
		_field = field;
	}

	/**
	 * Each bean goes through add, so one bad bean throws partway through and leaves the earlier
	 * ones added.
	 */
	public void add(BeanVector vec) {
		for (int i=0; i<vec.size(); i++) {
			add(vec.getBean(i));
		}
	}

	public void add(DatabaseBean bean) {
		// load maps each row's single link value back to a parent by this one key, so composite
		// keys are refused.
		if (bean.getPrimaryKeySize() != 1) {
			throw new BeanException("DatabaseBean objects added to a query accumulator must have a primary key size " + 
									"of 1.  The primary key size of " + bean.getClass().getName() + " is " + 
									bean.getPrimaryKeySize() + ".");
		}

		Object keyval = bean.getWithGetter(bean.getPrimaryKey(0));
		if (keyval == null) {
			throw new NullPointerException(bean.getClass().getName() + " object added to query accumulator with a " + 
										   "null primary key.");
		}
		// The key must be exactly an Integer, so a Long key is rejected even though it is a
		// Number.
		if (!(keyval instanceof Integer)) {
			throw new BeanException("In this version of gardevex, only integer primary keys can be used for " + 
									"DatabaseBeans in query accumulators.");
		}
	
		int id = ((Number)keyval).intValue();

		if (id == -1) {
			throw new BeanException("DatabaseBean object with id -1 added to Query Accumulator.");
		}

		// The bean at _low stands in for the whole set: a new bean must be of the same class or a
		// subclass of it.
		if (_beans.size() > 0) {
			DatabaseBean checkbean = _beans.get(_low);
			if (!checkbean.getClass().isAssignableFrom(bean.getClass())) {
				throw new BeanException("All members of a load queue must have the same type.  Expected " + 
										checkbean.getClass().getName() + ", found " + bean.getClass().getName());
			}
		}

		// Duplicates are refused rather than replaced, because each id must map to a single
		// parent.
		if (_beans.get(id) != null) {
			throw new BeanException("A " + bean.getClass().getName() + " object with primary key " + id + 
									" has already been added to this query accumulator.");
		}

		_beans.put(id,bean);
	
		// The -1 tests handle the first bean, when no bounds exist yet.
		if (_low == -1 || id < _low) {
			_low = id;
		}
		if (_high == -1 || id > _high) {
			_high = id;
		}
	}

	/**
	 * Needs setGoal and setAdder to have been called first, since _goal, _field and _adder are all
	 * used below; with no beans added it returns without querying.
	 */
	public void load() throws SQLException {
		if (_beans.size() == 0) {
			return;
		}

		Database database = DatabaseFactory.getDatabase();

		if (database == null) {
			throw new DatabaseException("Database object is null");
		}
	
		// Template instance of the goal class: it shapes the statement and, through its setters,
		// stores a sample bean for each joined field, which the row loop reads back to learn the
		// class it must build.
		DatabaseBean loader = BeanUtil.instantiateBean(_goal);

		DatabaseStatement ds = new DatabaseStatement();
		int count = 0;
		// tables.fields
		loader.setPrefix(Util.makeName(count++));
		ds.addTable(loader.getDatabaseTableName() + " " + loader.getPrefix());
		String[] dbFieldNames = loader.getDatabaseFieldNames();
		for (String fieldName : dbFieldNames) {
			ds.addField(loader.getPrefix() + "." + fieldName + " as " + loader.getPrefix().toLowerCase() + "_" +
						fieldName.toLowerCase());
			Class<? extends DatabaseBean> c = loader.getGetterReturnType(fieldName);
			// The linking field is not joined because its values are resolved from _beans; any
			// other bean-typed field gets its table joined, outer when the field may be null so
			// rows without a reference are still returned.
			if (!fieldName.equals(_field) && DatabaseBean.class.isAssignableFrom(c)) {
				DatabaseBean bean = BeanUtil.instantiateBean(c);
				if (bean.getPrimaryKeySize() != 1) {
					throw new BeanException(loader.getClass().getName() + " references a DatabaseBean object of type " + 
											c.getName() + ", but the size of its primary key is not 1.");
				}
				String condition = loader.getPrefix() + "." + fieldName + "=" + Util.makeName(count) + "." + bean.getPrimaryKey(0);
				if (loader.canBeNull(fieldName)) {
					ds.addOuterJoin(bean.getDatabaseTableName() + " " + Util.makeName(count), condition);
				} else {
					ds.addInnerJoin(bean.getDatabaseTableName() + " " + Util.makeName(count), condition);
				}
				// fillStatement receives the current alias counter and returns the updated one, so
				// each later join gets a fresh alias from Util.makeName.
				count = BeanPersister.getInstance().fillStatement(bean,ds,count,null,null,bean.getBrakes(),loader.canBeNull(fieldName));
				loader.setWithSetter(fieldName,bean);
			}
		}

		// Sorts rows by the goal class's load order columns, qualified by the template's prefix,
		// so each parent's adder receives beans in that order.
		if (loader.getLoadOrder() != null) {
			StringBuffer buf = new StringBuffer();
			for (int i=0; i<loader.getLoadOrder().length; i++) {
				buf.append(buf.length() > 0 ? ", " : "").append(loader.getPrefix()).append(".").append(
					loader.getLoadOrder()[i]);
			}
			ds.setOrderBy(buf.toString());
		}

		// Key columns that are not ordinary fields are selected here as well; a bean-typed key is
		// joined through an extra table and a where condition.
		for (int i=0; i<loader.getPrimaryKeySize(); i++) {
			if (!loader.isFieldName(loader.getPrimaryKey(i))) {
				ds.addField(loader.getPrefix() + "." + loader.getPrimaryKey(i) + " as " + loader.getPrefix().toLowerCase() + 
							"_" + loader.getPrimaryKey(i).toLowerCase());
				Class<? extends DatabaseBean> c = loader.getGetterReturnType(loader.getPrimaryKey(i));
				if (!loader.getPrimaryKey(i).equals(_field) && DatabaseBean.class.isAssignableFrom(c)) {
					DatabaseBean bean = BeanUtil.instantiateBean(c);
					count = BeanPersister.getInstance().fillStatement(bean,ds,count);
					ds.addTable(bean.getDatabaseTableName() + " " + bean.getPrefix());
					ds.addCondition(loader.getPrefix() + "." + loader.getPrimaryKey(i) + "=" + bean.getPrefix() + "." + 
									bean.getPrimaryKey(0));
					loader.setWithSetter(loader.getPrimaryKey(i),bean);
				}
			}
		}

		List<Integer> in = new Vector<Integer>();

		// single where clause 
		Condition disjunction = new Condition();
		disjunction.disjunction();
		// Scans runs of consecutive ids. For ids 2,3,4,10 to 15 and 20: run 2 to 4 spans 2, within
		// the limit of 4, so 2, 3 and 4 go into the value list; run 10 to 15 spans 5, so it
		// becomes a range condition from 10 to 15; 20 joins the list. The pieces are combined as
		// alternatives.
		int counter = _low;
		int loc;
		while (counter <= _high) {
			loc = counter;
			while (_beans.get(loc + 1) != null) {
				loc++;
			}

			if (loc - counter <= 4) {
				for (int i=counter; i<=loc; i++) {
					in.add(i);
				}
			} else {
				Condition condition = new Condition();
				condition.addTerm(Util.makeName(0)+"."+_field,counter,">=");
				condition.addTerm(Util.makeName(0)+"."+_field,loc,"<=");
				disjunction.addTerm(condition);
			}

			counter = loc + 1;
			// Skips the gap to the next id that is present; _high bounds the scan, so the loop
			// ends after the last run.
			while (counter <= _high && _beans.get(counter) == null) {
				counter++;
			} 
		}
	
		if (in.size() > 0) {
			disjunction.addTerm(Util.makeName(0)+"."+_field,in);
		}

		if (!disjunction.getTerms().isEmpty()) {
			ds.addCondition(disjunction);
		}

		// Each row carries the goal columns and the joined columns under the aliases built above.
		List<DynaBean> rows = database.select(ds).getRows();

		for (DynaBean row : rows) {
			DatabaseBean beanrow = BeanUtil.instantiateBean(_goal);

			for (String fieldName : dbFieldNames) {
				Object o = row.get(loader.getPrefix() + "_" + fieldName.toLowerCase());
				Class c = loader.getGetterReturnType(fieldName);
				try {
					// A null cannot be passed to a primitive setter, so primitive fields get a
					// default value instead.
					if (o == null) {
						// unfortunately a really stupid call has to be made for ints and floats
						if (c.getName().equals("int")) {
							o = -1;  // yes, we assume that -1 is not a valid value
						} else if (c.getName().equals("double")) {
							o = 0.0;
						} else if (c.getName().equals("long")) {
							o = (long)-1;
						} else if (c.getName().equals("float")) {
							o = new Float(0.0);
						} else if (c.getName().equals("boolean")) {
							o = false;
						}
					} else if (fieldName.equals(_field)) {
						// The linking column holds a parent id, which is swapped for the parent
						// bean added under that id.
						o = _beans.get(((Number)o).intValue());
					} else {
						if (DatabaseBean.class.isAssignableFrom(c)) {
							if (o instanceof Number) {
								// The sample bean stored during statement building gives the class
								// to create and drives populate, which fills the new bean from its
								// columns in this row.
								DatabaseBean mbean = (DatabaseBean)loader.getWithGetter(fieldName);
								if (mbean == null) {
									throw new BeanException("Field " + fieldName + " never got set during fillStatement()");
								}
								DatabaseBean bean = BeanUtil.instantiateBean(mbean.getClass());
								bean.setWithSetter(bean.getPrimaryKey(0),o);
								BeanPersister.getInstance().populate(mbean,bean,row);
								o = bean;
							} else {
								throw new BeanException("Field " + fieldName + " references DatabaseBean " + c.getName() + 
														" but the database entry is not a number.  Cannot join.");
							}
						} else if ((c.getName().equals("boolean") || Boolean.class.equals(c)) && 
								   Number.class.isAssignableFrom(o.getClass())) {
							// Numeric database values for boolean fields map nonzero to true, so 0
							// is false and 1 or 2 are true.
							o = ((Number)o).intValue() != 0;
						}
					}
			
					// Field classes convert their own raw value: a fresh instance's
					// translateDatabaseValue is called by reflection.
					if (DatabaseFieldClass.class.isAssignableFrom(c)) {
						Class[] args = { Object.class };
						DatabaseFieldClass dfc = (DatabaseFieldClass)c.newInstance();
						Method method = c.getMethod("translateDatabaseValue",args);
						Object[] argv = { o };
						o = method.invoke(dfc,argv);
					} else if (Collection.class.isAssignableFrom(c) && 
							   o instanceof String) {
						// Collection fields stored as a string are decoded before being set.
						o = BeanUtil.decodeCollection((String)o);
					}
					beanrow.setWithSetter(fieldName,o);
				} catch (NoSuchMethodException nsme) {
					throw new BeanException(nsme);
				} catch (InvocationTargetException ite) {
					throw new BeanException(ite);
				} catch (InstantiationException ie) {
					throw new BeanException(ie);
				} catch (IllegalAccessException iae) {
					throw new BeanException(iae);
				}
			}

			// Repeats the field conversion for key columns not in the field list, with fewer
			// primitive defaults for nulls.
			for (int i=0; i<loader.getPrimaryKeySize(); i++) {
				if (!loader.isFieldName(loader.getPrimaryKey(i))) {
					Object o = row.get(loader.getPrefix() + "_" + loader.getPrimaryKey(i).toLowerCase());
					Class c = loader.getGetterReturnType(loader.getPrimaryKey(i));
					try {
						if (o == null) {
							if (c.getName().equals("int")) {
								o = -1;
							} else if (c.getName().equals("boolean")) {
								o = false;
							}
						} else if (loader.getPrimaryKey(i).equals(_field)) {
							o = _beans.get(((Number)o).intValue());
						} else {
							if (DatabaseBean.class.isAssignableFrom(c)) {
								if (o instanceof Number) {
									DatabaseBean mbean = (DatabaseBean)loader.getWithGetter(beanrow.getPrimaryKey(i));
									if (mbean == null) {
										throw new BeanException("Field " + loader.getPrimaryKey(i) + " never got set during " + 
																"fillStatement()");
									}
									DatabaseBean bean = BeanUtil.instantiateBean(mbean.getClass());
									bean.setWithSetter(bean.getPrimaryKey(0),o);
									BeanPersister.getInstance().populate(mbean,bean,row);
									o = bean;
								} else {
									throw new BeanException("Field " + beanrow.getPrimaryKey(i) + " references DatabaseBean " + 
															c.getName() + " but the database entry is not a number.  Cannot join.");
								}
							} else if ((c.getName().equals("boolean") || Boolean.class.equals(c)) && 
									   Number.class.isAssignableFrom(o.getClass())) {
								o = ((Number)o).intValue() != 0;
							}
						}
						if (DatabaseFieldClass.class.isAssignableFrom(c)) {
							Class[] args = { Object.class };
							DatabaseFieldClass dfc = (DatabaseFieldClass)c.newInstance();
							Method method = c.getMethod("translateDatabaseValue",args);
							Object[] argv = { o };
							o = method.invoke(dfc,argv);
						} else if (Collection.class.isAssignableFrom(c) && 
								   o instanceof String) {
							o = BeanUtil.decodeCollection((String)o);
						}
						beanrow.setWithSetter(loader.getPrimaryKey(i),o);
					} catch (InstantiationException ie) {
						throw new BeanException(ie);
					} catch (IllegalAccessException iae) {
						throw new BeanException(iae);
					} catch (NoSuchMethodException nsme) {
						throw new BeanException(nsme);
					} catch (InvocationTargetException ite) {
						throw new BeanException(ite);
					} 
				}
			}

			// The link value is usually the parent bean already put in place above; an Integer
			// still left there is looked up in _beans.
			Object key = beanrow.getWithGetter(_field);
			DatabaseBean topBean; 
			if (key instanceof Integer) {
				topBean = _beans.get(key);
			} else if (key instanceof DatabaseBean) {
				topBean = (DatabaseBean)key;
			} else {
				throw new BeanException("Field " + _field + " is of type " + key.getClass().getName() + 
										".  Not sure how to handle this class.");
			}
			// Hands the finished bean to its parent through the adder named by setAdder.
			topBean.addWithAdder(_adder,beanrow);
		}
	}
}
