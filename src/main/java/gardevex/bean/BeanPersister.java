package gardevex.bean;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.beanutils.RowSetDynaClass;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Nullable;

import gardevex.DateUtility;
import gardevex.Hash;
import gardevex.Util;
import gardevex.sql.Condition;
import gardevex.sql.Database;
import gardevex.sql.DatabaseException;
import gardevex.sql.DatabaseFactory;
import gardevex.sql.DatabaseStatement;

/**
 * A helper class for DatabaseBeans that handles querying the database
 * and loading/storing data.
 *
 */
public class BeanPersister {

	/**
	 * BeanPersister has no instance fields, so this one instance serves every caller.
	 */
	private static BeanPersister singleton = new BeanPersister();

	// a string used for synchronizing calls to incrementAndStore
	private static final String INC_SEMIPHORE = "Increment and Store Semiphore";
	private static final String NULL = "_!null!_";

	/**
	 * The constructor is protected so subclasses can be made, while other callers go through
	 * getInstance.
	 */
	protected BeanPersister() {
	}

	/**
	 * Retrieves an instance of the BeanPersister.  There is only one
	 * instance of the BeanPersister, and it is thread-safe.
	 */
	public static BeanPersister getInstance() {
		return singleton;
	}

	int fillStatement(DatabaseBean bean, DatabaseStatement ds, int count) {
		return fillStatement(bean, ds, count, null);
	}

	int fillStatement(DatabaseBean bean, DatabaseStatement ds, int count, @Nullable List<String> exclusions) {
		return fillStatement(bean, ds, count, exclusions, bean.getBrakes());
	}

	int fillStatement(DatabaseBean bean, DatabaseStatement ds, int count, @Nullable List<String> exclusions, Hash<Class<? extends DatabaseBean>, String> brakes) {
		return fillStatement(bean, ds, count, null, exclusions, brakes);
	}


	int fillStatement(DatabaseBean bean, DatabaseStatement ds, int count, @Nullable List<String> inclusions, @Nullable List<String> exclusions) {
		return fillStatement(bean, ds, count, inclusions, exclusions, bean.getBrakes());
	}

	int fillStatement(DatabaseBean bean, DatabaseStatement ds, int count, @Nullable List<String> inclusions, @Nullable List<String> exclusions, Hash<Class<? extends DatabaseBean>, String> brakes) {
		return fillStatement(bean, ds, count, inclusions, exclusions, brakes, false);
	}

	/**
	 * Adds the bean's columns to the statement, joining the tables of
	 * DatabaseBean type members, and returns the next free alias counter.
	 */
	int fillStatement(DatabaseBean bean, DatabaseStatement ds, int count, @Nullable List<String> inclusions, @Nullable List<String> exclusions,
				               Hash<Class<? extends DatabaseBean>, String> brakes, boolean doOuterJoin) {

		// The brakes must be loaded before getMyBrakes is checked below.
		bean.loadMyBrakes(brakes);
		// The alias is made from the counter before it moves on. For example, a top-level call
		// with count 0 takes makeName(0) and returns at least 1, which is why callers build their
		// conditions with makeName(0).
		bean.setPrefix(Util.makeName(count++));
		// Only the top-level call, made with count 0, adds its table here. Joined tables are added
		// by addInnerJoin or addOuterJoin in the calling level.
		if (count == 1) {
			ds.addTable(bean.getDatabaseTableName() + " " + bean.getPrefix());
		}

		// Add all the fields to the path.
		int i = 0, j = 0;
		String[] dbFieldNames = bean.getDatabaseFieldNames();
		// Declared field names are walked first, then the inclusions. Callers build the inclusions
		// from requested names that are not declared field names.
		while (i < dbFieldNames.length || (inclusions != null && j < inclusions.size())) {
			String field = i < dbFieldNames.length ? dbFieldNames[i++] : inclusions.get(j++);
			if (exclusions != null && (exclusions.contains(field))) {
				// do nothing...
			} else {
				if (!bean.getMyBrakes().contains(field)) {
					// populate reads back this lower-case prefix_field label, so the two must
					// change together.
					ds.addField(bean.getPrefix() + "." + field + " as " +
                                                bean.getPrefix().toLowerCase() + "_" + field.toLowerCase());
				}

				Class c = bean.getGetterReturnType(field);
				if (DatabaseBean.class.isAssignableFrom(c) && !bean.getMyBrakes().contains(field)) {
					DatabaseBean foreign = null;
					foreign = BeanUtil.instantiateBean(c);

					// The join uses primary key 0 only, so a referenced bean must have exactly one
					// key.
					if (foreign.getPrimaryKeySize() != 1) {
						throw new BeanException(bean.getClass().getName() + " : " + field + " is of type " + c.getName() +
										" but that DatabaseBean has " + foreign.getPrimaryKeySize() +
										" primary keys.  Must have 1.");
					}

					// initialize the exclusions list
					List<String> subExclusions = foreign.getStoreOnlyFields();

					// A nullable key, or any join below an outer join, becomes an outer join. An
					// inner join under an outer one would drop the parent rows whose referenced
					// row is missing.
					if (bean.canBeNull(field) || doOuterJoin) {
						ds.addOuterJoin(foreign.getDatabaseTableName() + " " + Util.makeName(count),
						                            bean.getPrefix() + "." + field + "=" + Util.makeName(count) + "." + foreign.getPrimaryKey(0));
						// The recursive call takes makeName(count) as the foreign bean's prefix,
						// which is the same alias just used in the join. It returns the next free
						// counter, so sibling joins get distinct aliases.
						count = fillStatement(foreign, ds, count, null, subExclusions, brakes, true);
					} else {

						String condition = bean.getPrefix() + "." + field + "=" + Util.makeName(count) + "." + foreign.getPrimaryKey(0);
						ds.addInnerJoin(foreign.getDatabaseTableName() + " " + Util.makeName(count), condition);
						// This overload passes no inclusions and no outer join, so everything
						// below this inner join stays inner unless a nullable key turns it outer.
						count = fillStatement(foreign, ds, count, subExclusions, brakes);
                    }
					// fire setWithSetter
					bean.setWithSetter(field, foreign);
				}
			}
		}

		// Finally, add the order by
		if (bean.getLoadOrder() != null) {
			// This runs after the nested calls, so a bean's own order is set after any order set
			// by the beans joined beneath it. If every load-order column is braked, an empty
			// string is passed.
			StringBuffer buf = new StringBuffer();
			for (String col : bean.getLoadOrder()) {
				if (!bean.getMyBrakes().contains(col)) {
					buf.append(buf.length() > 0 ? ", " : "").append(bean.getPrefix()).append(".").append(col);
				}
			}
			ds.setOrderBy(buf.toString());
        }

		// Returns the next free alias counter, which the caller uses for its next join.
		return count;
	}

	/**
	 * Populates a bean with values from an input object.  The <i>result</i> object must
	 * be a DynaBean or a ResultSet.  All fields which have valid <i>prefix_field</i>
	 * fields in <i>result</i> are used to populate the bean.
	 * A field is valid if it is not in the brakes collection of <i>master</i>.
	 *
	 * @param master	the original bean, holder of brakes
	 * @param bean      the bean to populate
	 * @param result    the DynaBean to get values from
	 */
	void populate(DatabaseBean master, DatabaseBean bean, Object result) throws SQLException {
		populate(master, bean, result, null);
	}

	/**
	 * Populates a bean with values from an input object.  The <i>result</i> object must
	 * be a DynaBean or a ResultSet.  All fields which have valid <i>prefix_field</i>
	 * fields in <i>result</i> are used to populate the bean.
	 * A field is valid if it is neither
	 * in the <i>exclusions</i> list, nor in the brakes collection of <i>master</i>.
	 *
	 * @param master	the original bean, holder of brakes
	 * @param bean      the bean to populate
	 * @param result    the DynaBean to get values from
	 * @param exclusions a list of field names that can be ignored
	 */
	void populate(DatabaseBean master, DatabaseBean bean, Object result, @Nullable List<String> exclusions) throws SQLException {
		populate(master, bean, result, null, exclusions);
	}

	/**
	 * Populates a bean with values from an input object.  The <i>result</i> object must
	 * be a DynaBean or a ResultSet.  All fields which have valid <i>prefix_field</i>
	 * fields in <i>result</i> are used to populate the bean.
	 * A field is valid if it is neither
	 * in the <i>exclusions</i> list, nor in the brakes collection of <i>master</i>.
	 *
	 * @param master	the original bean, holder of brakes
	 * @param bean      the bean to populate
	 * @param result    the DynaBean to get values from
	 * @param inclusions a list of fields to include in the results
	 * @param exclusions a list of field names that can be ignored
	 */
	void populate(DatabaseBean master, DatabaseBean bean, Object result, @Nullable List<String> inclusions, @Nullable List<String> exclusions) throws SQLException {
		// The prefix is only set by fillStatement, so fillStatement must be called first on the
		// same master.
		if (master.getPrefix() == null)
			throw new BeanException("populate() called without fillStatement being called on this object first");
		int i = 0, j = 0;
		// Field names, getter types and brakes come from master, while the values go into bean.
		// For a joined bean, master is the instance fillStatement stored and prefixed, and bean is
		// a fresh one.
		String[] dbFieldNames = master.getDatabaseFieldNames();
		while (i < dbFieldNames.length || (inclusions != null && j < inclusions.size())) {
			String field = i < dbFieldNames.length ? dbFieldNames[i++] : inclusions.get(j++);
			if ((exclusions != null && exclusions.contains(field)) ||
			        master.getMyBrakes().contains(field)) {
				// do nothing...
			} else {
				Object o;
				String columnName = master.getPrefix().toLowerCase() + "_" + field.toLowerCase();


				if (result instanceof ResultSet) {
					// Important: getObject(String) is CASE-INSENSITIVE
					o = ((ResultSet)result).getObject(columnName);
				} else if (result instanceof DynaBean) {
					o = ((DynaBean)result).get(columnName);
				} else {
					throw new BeanException("Result was of the wrong object type: " + result.getClass().getName());
				}
				Class c = master.getGetterReturnType(field);

				try {
					// A null column cannot go through a primitive setter, so int and long become
					// -1, double and float become 0, and boolean becomes false. Every other type
					// stays null.
					if (o == null) {
						if (c.getName().equals("int"))
							o = -1;
						else if (c.getName().equals("double"))
							o = 0.0;
						else if (c.getName().equals("long"))
							o = -1L;
						else if (c.getName().equals("float"))
							o = new Float(0);
						else if (c.getName().equals("boolean"))
							o = false;
					} else if (DatabaseBean.class.isAssignableFrom(c)) {
						DatabaseBean mbean = (DatabaseBean)master.getWithGetter(field);
						if (mbean == null)
							throw new BeanException("Field " + field + " never got set during fillStatement()");
						// A fresh instance per row keeps the stored template from being handed out
						// as a loaded value.
						DatabaseBean foreign = BeanUtil.instantiateBean(mbean.getClass());
						// A key value of -1 in a reference column is read as no reference and
						// leaves the member null.
						if (o instanceof Number && ((Number)o).intValue() == -1) {
							foreign = null;
						} else {
							// The key comes from the referencing column. The other columns are
							// read under mbean's prefix, skipping the foreign store-only fields
							// just as fillStatement did.
							foreign.setWithSetter(foreign.getPrimaryKey(0), o);
							populate(mbean, foreign, result, foreign.getStoreOnlyFields());
						}
						o = foreign;
					} else if (c.getName().equals("boolean") || c.getName().equals("java.lang.Boolean")) {
						o = Util.toBoolean(o);
					}

					if (o instanceof Date) {
						// The target type comes from bean's getter. A Date column becomes a
						// DateUtility or a Calendar when the setter expects one, and otherwise
						// stays a Date.
						if (DateUtility.class.isAssignableFrom(bean.getGetterReturnType(field))) {
							o = new DateUtility((Date)o);
						} else if (java.util.Calendar.class.isAssignableFrom(bean.getGetterReturnType(field))) {
							Calendar cal = Calendar.getInstance();
							cal.setTime((Date)o);
							o = cal;
						}
					}
					// A new DatabaseFieldClass is built with its no-argument constructor for each
					// value, and translateDatabaseValue turns the column value into the field
					// value. A Collection field held as text is decoded, which reverses
					// encodeCollection on writes.
					if (DatabaseFieldClass.class.isAssignableFrom(c)) {
						Class[] args = {Object.class};
						DatabaseFieldClass dfc = (DatabaseFieldClass)c.newInstance();
						Method method = c.getMethod("translateDatabaseValue", args);
						Object[] argv = {o};
						o = method.invoke(dfc, argv);
					} else if (Collection.class.isAssignableFrom(c) && o instanceof String) {
						// intercept collections
						o = BeanUtil.decodeCollection(((String)o));
					}
					bean.setWithSetter(field, o);
				} catch (InstantiationException e) {
					// Reflection failures reach the caller as an unchecked BeanException.
					throw new BeanException(e);
				} catch (IllegalAccessException e) {
					throw new BeanException(e);
				} catch (InvocationTargetException e) {
					throw new BeanException(e);
				} catch (NoSuchMethodException e) {
					throw new BeanException(e);
				}
			}
		}
	}

	/**
	 * Loads the values of a bean's members
	 * from a database.  The members which have types derived from DatabaseBean are
	 * loaded through joins.
	 * @param bean the bean which will be populated.
	 */
	public void load(DatabaseBean bean) throws SQLException, NotFoundException {
		DatabaseStatement ds = new DatabaseStatement();
		// The key fields are the search values and are already set, so they are neither selected
		// nor overwritten. Store-only fields are never read on load.
		List<String> exclusions = new ArrayList<String>(bean.getPrimaryKey());
		if (bean.getStoreOnlyFields() != null)
			exclusions.addAll(bean.getStoreOnlyFields());
		// The same exclusions list goes to populate below, so the select and the read skip the
		// same fields.
		fillStatement(bean, ds, 0, exclusions);

		// add the primary key if not exception throw
		for (int i = 0; i < bean.getPrimaryKeySize(); i++) {
			Object o = bean.getWithGetter(bean.getPrimaryKey(i));
			if (o == null) {
                                throw new BeanException("Primary key " + bean.getPrimaryKey(i) + " is null");
			} else if (o instanceof DatabaseBean) {
				// A key that is itself a bean is matched by that bean's primary key 0.
				o = ((DatabaseBean)o).getWithGetter(((DatabaseBean)o).getPrimaryKey(0));
			}
			if (o != null && o instanceof DatabaseFieldClass) {
				o = ((DatabaseFieldClass)o).getDatabaseValue();
			}
			if (o != null && o instanceof Collection) {
				o = BeanUtil.encodeCollection((Collection)o);
			}
			// The top-level table has alias makeName(0), which fillStatement gave it for count 0.
			ds.addCondition(Util.makeName(0) + "." + bean.getPrimaryKey(i), o);
		}

		// run the query
		List rows = DatabaseFactory.getDatabase().select(ds).getRows();
		// Exactly one row must match the key.
		if (rows.size() < 1) {
			throw new NotFoundException();
		} else if (rows.size() > 1) {
                        throw new BeanException("Multiple matches found.  The given primary key is incorrect.");
		}

		// populate the bean
		populate(bean, bean, rows.get(0), exclusions);
		bean.initChildren();
		// The brakes are reset so later loads of this bean are not limited by the ones used here.
		bean.setBrakes(new Hash<Class<? extends DatabaseBean>, String>());
	}

	/**
	 * Retrieves a single bean from the database based on the primary key.
	 *
	 * @param clazz	  the class to load a bean of
	 * @param key	   the value of the primary key of the object to load
	 */
	public <T extends DatabaseBean> T loadByKey(Class<T> clazz, Object key) throws SQLException, NotFoundException {
		T bean = BeanUtil.instantiateBean(clazz);
		// Only single-key classes are accepted. The key is set before load reads it as the
		// condition.
		if (bean.getPrimaryKey().size() != 1)
			throw new BeanException("loadByKey called on " + clazz.getName() + ", which has " + bean.getPrimaryKey().size() + " primary keys.  Must have 1.");
		bean.setWithSetter(bean.getPrimaryKey(0), key);
		load(bean);
		return bean;
	}

	/**
	 * Retrieves a single bean from the database based on the primary key.
	 *
	 * @param clazz	  the class to load a bean of
	 * @param key	   the value of the primary key of the object to load
	 * @param fields		the fields to load in the query
	 */
	public <T extends DatabaseBean> T loadByKey(Class<T> clazz, Object key, String fields) throws SQLException, NotFoundException {
		T bean = BeanUtil.instantiateBean(clazz);
		if (bean.getPrimaryKey().size() != 1)
			throw new BeanException("loadByKey called on " + clazz.getName() + ", which has " + bean.getPrimaryKey().size() + " primary keys.  Must have 1.");
		bean.setWithSetter(bean.getPrimaryKey(0), key);
		load(bean, fields);
		return bean;
	}

	/**
	 * Loads the values of a bean's members
	 * from a database.  The members which have types derived from DatabaseBean are
	 * loaded through joins.
	 * @param bean the bean which will be populated.
	 * @param fields a list of the fields to be loaded into the bean.
	 */
	public void load(DatabaseBean bean, String fields) throws SQLException, NotFoundException {
		List<String> fieldList = Util.tokenize(fields, ", ");
		// Fields are split on commas and spaces. Unrequested declared fields become exclusions,
		// and requested names that are not declared fields become inclusions. The keys are always
		// excluded because they are the search values.
		List<String> exclusions = inverse(Arrays.asList(bean.getDatabaseFieldNames()), fieldList);
		List<String> inclusions = new Vector<String>();
		for (String field : fieldList) {
			if (!bean.isFieldName(field))
				inclusions.add(field);
		}

		for (String pk : bean.getPrimaryKey()) {
			if (!exclusions.contains(pk))
				exclusions.add(pk);
		}

		DatabaseStatement ds = new DatabaseStatement();
		fillStatement(bean, ds, 0, inclusions, exclusions);

		for (String pk : bean.getPrimaryKey()) {
			Object o = bean.getWithGetter(pk);
			if (o == null) {
                                throw new BeanException("Primary key " + pk + " is null");
			} else if (o instanceof DatabaseBean) {
				o = ((DatabaseBean)o).getWithGetter(((DatabaseBean)o).getPrimaryKey(0));
			}
			if (o instanceof DatabaseFieldClass) {
				o = ((DatabaseFieldClass)o).getDatabaseValue();
			}
			if (o != null && o instanceof Collection) {
				o = BeanUtil.encodeCollection((Collection)o);
			}
			ds.addCondition(Util.makeName(0) + "." + pk, o);
		}

		List rows = DatabaseFactory.getDatabase().select(ds).getRows();
		if (rows.size() < 1) {
			throw new NotFoundException();
		} else if (rows.size() > 1) {
                        throw new BeanException("Multiple matches found.  The given primary key is incorrect.");
		}
		populate(bean, bean, rows.get(0), inclusions, exclusions);
		bean.initChildren();
		bean.setBrakes(new Hash<Class<? extends DatabaseBean>, String>());
	}

	/**
	 * Loads the values of a bean's members
	 * from a database.  The members which have types derived from DatabaseBean are
	 * loaded through joins.
	 * @param bean the bean which will be populated.
	 * @param constraints a list of the fields which will be used to select which
	 * 	                   object to load.
	 */
	public void loadFirst(DatabaseBean bean, String constraints) throws SQLException, NotFoundException {
		List<String> factors = new Vector<String>();
		// The constraint fields are the search values, so they are excluded from the select and
		// keep the values the caller set.
		StringTokenizer tok = new StringTokenizer(constraints, ", ");
		while (tok.hasMoreTokens()) {
			factors.add(tok.nextToken());
		}

		// initialize the exclusions list
		List<String> exclusions = new ArrayList<String>(factors);
		if (bean.getStoreOnlyFields() != null)
			exclusions.addAll(bean.getStoreOnlyFields());

		DatabaseStatement ds = new DatabaseStatement();
		fillStatement(bean, ds, 0, exclusions);

		for (String factor : factors) {
			Object o = bean.getWithGetter(factor);
			if (o != null && o instanceof DatabaseBean) {
				o = ((DatabaseBean)o).getWithGetter(((DatabaseBean)o).getPrimaryKey(0));
			}
			if (o != null && o instanceof DatabaseFieldClass) {
				o = ((DatabaseFieldClass)o).getDatabaseValue();
			}
			if (o != null && o instanceof Collection) {
				o = BeanUtil.encodeCollection((Collection)o);
			}
			ds.addCondition(Util.makeName(0) + "." + factor, o);
		}
		// Only the first matching row is used. Unlike load, several matches are not an error.
		ds.setLimit(1);
		List rows = DatabaseFactory.getDatabase().select(ds).getRows();
		if (rows.size() < 1) {
			throw new NotFoundException();
		}
		populate(bean, bean, rows.get(0), exclusions);
		bean.initChildren();
		bean.setBrakes(new Hash<Class<? extends DatabaseBean>, String>());
	}

	/**
	 * Loads the values of a bean's members
	 * from a database.  The members which have types derived from DatabaseBean are
	 * loaded through joins.
	 * @param bean the bean which will be populated.
	 * @param fields a list of the fields to be loaded into the bean.
	 * @param constraints a list of the fields which will be used to select which
	 * 	                   object to load.
	 */
	public void loadFirst(DatabaseBean bean, String fields, String constraints) throws SQLException, NotFoundException {
		List<String> fieldlist = Util.tokenize(fields, ", ");
		List<String> exclusions = inverse(Arrays.asList(bean.getDatabaseFieldNames()), fieldlist);
		List<String> factors = Util.tokenize(constraints, ", ");
		for (String factor : factors) {
			if (!exclusions.contains(factor))
				exclusions.add(factor);
		}

		List<String> inclusions = new Vector<String>();
		for (String field : fieldlist) {
			if (!bean.isFieldName(field))
				inclusions.add(field);
		}

		DatabaseStatement ds = new DatabaseStatement();
		fillStatement(bean, ds, 0, inclusions, exclusions);
		for (String factor : factors) {
			Object o = bean.getWithGetter(factor);
			if (o != null && o instanceof DatabaseBean) {
				o = ((DatabaseBean)o).getWithGetter(((DatabaseBean)o).getPrimaryKey(0));
			}
			if (o != null && o instanceof DatabaseFieldClass) {
				o = ((DatabaseFieldClass)o).getDatabaseValue();
			}
			if (o != null && o instanceof Collection) {
				o = BeanUtil.encodeCollection((Collection)o);
			}
			ds.addCondition(Util.makeName(0) + "." + factor, o);
		}
		ds.setLimit(1);
		List rows = DatabaseFactory.getDatabase().select(ds).getRows();
		if (rows.size() < 1) {
			throw new NotFoundException();
		}

		populate(bean, bean, rows.get(0), inclusions, exclusions);
		bean.initChildren();
		bean.setBrakes(new Hash<Class<? extends DatabaseBean>, String>());
	}


	/**
	 * Loads multiple beans from a database.
	 *
	 * @param bean the bean to load
	 * @param searchFactors a comma-delimited list of fields to search for
	 */
	@SuppressWarnings("CollectionAddAllCanBeReplacedWithConstructor")
	public <T extends DatabaseBean> List<T> loadMultiple(T bean, String searchFactors) throws SQLException {
		// fillStatement replaces every joined DatabaseBean member of the bean with a fresh
		// instance, so the caller's values are saved here and set back once the query is built.
		// Search factors are excluded, so fillStatement leaves those members alone, and their
		// values are still the caller's when the conditions are read below.
		Hashtable fk = saveForeignKeys(bean);
		List<String> factors = Util.tokenize(searchFactors, ", ");
		List<String> exclusions = new ArrayList<String>(factors);
		if (bean.getStoreOnlyFields() != null)
			exclusions.addAll(bean.getStoreOnlyFields());

		DatabaseStatement ds = new DatabaseStatement();
		fillStatement(bean, ds, 0, exclusions);
		for (String factor : factors) {
			Object o = bean.getWithGetter(factor);
			if (o != null && o instanceof DatabaseBean) {
				o = ((DatabaseBean)o).getWithGetter(((DatabaseBean)o).getPrimaryKey(0));
			}
			if (o != null && o instanceof DatabaseFieldClass) {
				o = ((DatabaseFieldClass)o).getDatabaseValue();
			}
			if (o != null && o instanceof Collection) {
				o = BeanUtil.encodeCollection((Collection)o);
			}
			ds.addCondition(Util.makeName(0) + "." + factor, o);
		}

		RowSetDynaClass rsdc = DatabaseFactory.getDatabase().select(ds);

		// The clone is made from the bean as fillStatement left it, before the caller's members
		// are restored.
		List<T> retval = BeanUtil.rowSetDynaClassToBeanList(rsdc, (T) bean.clone(), factors, null, exclusions);

		// Sets the caller's DatabaseBean members back to the values saved before fillStatement
		// ran.
		resaveForeignKeys(bean, fk);

		return retval;
	}

	/**
	 * Loads multiple beans from a database.
	 *
	 * @param bean the bean to load
	 * @param searchFactors a comma-delimited list of fields to search for
	 * @param con the database connection to use
	 */
	public <T extends DatabaseBean> BeanEnumeration<T> loadMultiple(T bean, String searchFactors, Connection con) throws SQLException {
		Hashtable<String, Object> fk = saveForeignKeys(bean);
		List<String> factors = Util.tokenize(searchFactors, ", ");
		// initialize the exclusions list
		List<String> exclusions = new ArrayList<String>(factors);
		if (bean.getStoreOnlyFields() != null)
			exclusions.addAll(bean.getStoreOnlyFields());

		DatabaseStatement ds = new DatabaseStatement();
		fillStatement(bean, ds, 0, exclusions);
		for (String factor : factors) {
			Object o = bean.getWithGetter(factor);
			if (o != null && o instanceof DatabaseBean) {
				o = ((DatabaseBean)o).getWithGetter(((DatabaseBean)o).getPrimaryKey(0));
			}
			if (o != null && o instanceof DatabaseFieldClass) {
				o = ((DatabaseFieldClass)o).getDatabaseValue();
			}
			if (o != null && o instanceof Collection) {
				o = BeanUtil.encodeCollection((Collection)o);
			}
			ds.addCondition(Util.makeName(0) + "." + factor, o);
		}

		ResultSet r = DatabaseFactory.getDatabase().select(ds, con);

		BeanEnumeration<T> retval = new ResultSetBeanEnumeration<T>((T) bean.clone(), r, factors, exclusions);

		resaveForeignKeys(bean, fk);

		return retval;
	}

	/**
	 * Loads multiple beans from a database.
	 *
	 * @param bean the bean to load
	 * @param fields a comma-delimited list of fields to load
	 * @param searchFactors a comma-delimited list of fields to search for
	 */
	public <T extends DatabaseBean> List<T> loadMultiple(T bean, String fields, String searchFactors) throws SQLException {
		Hashtable fk = saveForeignKeys(bean);
		List<String> fieldlist = Util.tokenize(fields, ", ");
		List<String> exclusions = inverse(Arrays.asList(bean.getDatabaseFieldNames()), fieldlist);
		List<String> inclusions = new Vector<String>();

		List<String> factors = Util.tokenize(searchFactors, ", ");
		for (String factor : factors) {
			if (!exclusions.contains(factor))
				exclusions.add(factor);
		}
		for (String field : fieldlist) {
			if (!bean.isFieldName(field))
				inclusions.add(field);
		}

		DatabaseStatement ds = new DatabaseStatement();
		fillStatement(bean, ds, 0, inclusions, exclusions);

		for (String factor : factors) {
			Object o = bean.getWithGetter(factor);
			if (o != null && o instanceof DatabaseBean) {
				o = ((DatabaseBean)o).getWithGetter(((DatabaseBean)o).getPrimaryKey(0));
			}
			if (o != null && o instanceof DatabaseFieldClass) {
				o = ((DatabaseFieldClass)o).getDatabaseValue();
			}
			if (o != null && o instanceof Collection) {
				o = BeanUtil.encodeCollection((Collection)o);
			}
			ds.addCondition(Util.makeName(0) + "." + factor, o);
		}

		RowSetDynaClass rsdc = DatabaseFactory.getDatabase().select(ds);

		List<T> retval = BeanUtil.rowSetDynaClassToBeanList(rsdc, (T) bean.clone(), factors, inclusions, exclusions);

		resaveForeignKeys(bean, fk);

		return retval;
	}

	/**
	 * Loads multiple beans from a database.
	 *
	 * @param bean the bean to load
	 * @param fields a comma-delimited list of fields to load
	 * @param searchFactors a comma-delimited list of fields to search for
	 * @param con the database connection to use
	 */
	public <T extends DatabaseBean> BeanEnumeration<T> loadMultiple(T bean, String fields, String searchFactors, Connection con) throws SQLException {
		Hashtable<String, Object> fk = saveForeignKeys(bean);
		List<String> fieldlist = Util.tokenize(fields, ", ");
		List<String> exclusions = inverse(Arrays.asList(bean.getDatabaseFieldNames()), fieldlist);
		List<String> inclusions = new Vector<String>();
		List<String> factors = Util.tokenize(searchFactors, ", ");
		for (String factor : factors) {
			if (!exclusions.contains(factor))
				exclusions.add(factor);
		}

		for (String field : fieldlist) {
			if (!bean.isFieldName(field))
				inclusions.add(field);
		}

		DatabaseStatement ds = new DatabaseStatement();
		fillStatement(bean, ds, 0, inclusions, exclusions);

		for (String factor : factors) {
			Object o = bean.getWithGetter(factor);
			if (o != null && o instanceof DatabaseBean) {
				o = ((DatabaseBean)o).getWithGetter(((DatabaseBean)o).getPrimaryKey(0));
			}
			if (o != null && o instanceof DatabaseFieldClass) {
				o = ((DatabaseFieldClass)o).getDatabaseValue();
			}
			if (o != null && o instanceof Collection) {
				o = BeanUtil.encodeCollection((Collection)o);
			}
			ds.addCondition(Util.makeName(0) + "." + factor, o);
		}

		ResultSet rs = DatabaseFactory.getDatabase().select(ds, con);

		BeanEnumeration<T> retval = new ResultSetBeanEnumeration<T>((T) bean.clone(), rs, factors, inclusions, exclusions);

		resaveForeignKeys(bean, fk);

		return retval;
	}



	/**
	 * Loads multiple beans from a database that match the given condition.
	 *
	 * @param clazz the peer class to load
	 * @param condition a condition to search for matches on
	 */
	@SuppressWarnings("CollectionAddAllCanBeReplacedWithConstructor")
	public <T extends DatabaseBean> List<T> loadMultiple(Class<T> clazz, Condition condition) throws SQLException {
		T bean = BeanUtil.instantiateBean(clazz);
		if (condition.isEmpty())
			throw new BeanException("Condition is empty.");
		Hashtable fk = saveForeignKeys(bean);

		List<String> factors = new Vector<String>();

		// The condition is cloned before its names are rewritten with the alias.
		Condition c = (Condition) condition.clone();
		// Take a single equality, or the equality terms of an AND, on a DatabaseBean member whose
		// current key already equals the searched value. Such a member becomes a search factor and
		// is neither selected nor joined. An OR term does not hold for every row, so a disjunction
		// is skipped.
		if (c.isAtom() && (c.getOp() == null || c.getOp().equals("="))) {
			// A name that raises BeanConfigurationException is simply not taken as a factor.
			try {
				if (DatabaseBean.class.isAssignableFrom(bean.getGetterReturnType(c.getName()))) {
					T dbn = (T) bean.getWithGetter(c.getName());
					if (dbn != null && dbn.getWithGetter(dbn.getPrimaryKey(0)).equals(c.getValue())) {
						factors.add(c.getName());
					}
				}
			} catch (BeanConfigurationException e) {
			}
		} else if (!c.isDisjunction()) {
			for (Condition term : c.getTerms()) {
				if (term.isAtom() && (term.getOp() == null || term.getOp().equals("="))) {
					try {
						if (DatabaseBean.class.isAssignableFrom(bean.getGetterReturnType(term.getName()))) {
							T dbn = (T) bean.getWithGetter(term.getName());
							if (dbn != null && dbn.getWithGetter(dbn.getPrimaryKey(0)).equals(term.getValue())) {
								factors.add(term.getName());
							}
						}
					} catch (BeanConfigurationException e) {
					}
				}
			}
		}

		List<String> exclusions = new ArrayList<String>(factors);
		if (bean.getStoreOnlyFields() != null)
			exclusions.addAll(bean.getStoreOnlyFields());

		DatabaseStatement ds = new DatabaseStatement();
		// An empty exclusions list is passed as null.
		fillStatement(bean, ds, 0, exclusions.size() == 0 ? null : exclusions);

		// Condition names get the top-level alias, since joined tables can have columns of the
		// same name.
		addTableAliasToConditions(c, Util.makeName(0));
		ds.addCondition(c);

		RowSetDynaClass rsdc = DatabaseFactory.getDatabase().select(ds);

		List<T> retval = BeanUtil.rowSetDynaClassToBeanList(rsdc, (T) bean.clone(), factors, null, exclusions);

		resaveForeignKeys(bean, fk);

		return retval;
	}

	/**
	 * Loads multiple beans from a database that match the given condition.
	 *
	 * @param clazz the peer class to load
	 * @param condition a condition to search for matches on
	 * @param con the database connection to use
	 */
	public <T extends DatabaseBean> BeanEnumeration<T> loadMultiple(Class<T> clazz, Condition condition, Connection con) throws SQLException {
		DatabaseBean bean = BeanUtil.instantiateBean(clazz);
		if (condition.isEmpty())
			throw new BeanException("Condition is empty.");
		Hashtable fk = saveForeignKeys(bean);

		List<String> factors = new Vector<String>();

		Condition c = (Condition) condition.clone();
		if (c.isAtom() && (c.getOp() == null || c.getOp().equals("="))) {
			if (DatabaseBean.class.isAssignableFrom(bean.getGetterReturnType(c.getName()))) {
				DatabaseBean dbn = (DatabaseBean) bean.getWithGetter(c.getName());
				if (dbn != null && dbn.getWithGetter(dbn.getPrimaryKey(0)).equals(c.getValue())) {
					factors.add(c.getName());
				}
			}
		} else if (!c.isDisjunction()) {
			for (Condition term : c.getTerms()) {
				if (term.isAtom() && (term.getOp() == null || term.getOp().equals("=")) &&
						DatabaseBean.class.isAssignableFrom(bean.getGetterReturnType(term.getName()))) {
					DatabaseBean dbn = (DatabaseBean) bean.getWithGetter(term.getName());
					if (dbn != null && dbn.getWithGetter(dbn.getPrimaryKey(0)).equals(term.getValue())) {
						factors.add(term.getName());
					}
				}
			}
		}

		// initialize the exclusions list
		List<String> exclusions = new ArrayList<String>(factors);
		if (bean.getStoreOnlyFields() != null)
			exclusions.addAll(bean.getStoreOnlyFields());

		DatabaseStatement ds = new DatabaseStatement();
		fillStatement(bean, ds, 0, exclusions.size() == 0 ? null : exclusions);

		addTableAliasToConditions(c, Util.makeName(0));
		ds.addCondition(c);

		ResultSet rs = DatabaseFactory.getDatabase().select(ds, con);

		BeanEnumeration<T> retval = new ResultSetBeanEnumeration<T>((T) bean.clone(), rs, factors, exclusions);

		resaveForeignKeys(bean, fk);

		return retval;
	}

	/**
	 * Loads multiple beans from a database that match the given condition.
	 *
	 * @param clazz the peer class to load
	 * @param fields a comma-delimited list of fields to load
	 * @param condition a condition to search for matches on
	 */
	public <T extends DatabaseBean> List<T> loadMultiple(Class<T> clazz, String fields, Condition condition) throws SQLException {
		T bean = BeanUtil.instantiateBean(clazz);
		if (condition.isEmpty())
			throw new BeanException("Condition is empty.");

		List<String> factors = new Vector<String>();

		Condition c = (Condition) condition.clone();
		if (c.isAtom() && (c.getOp() == null || c.getOp().equals("="))) {
			if (DatabaseBean.class.isAssignableFrom(bean.getGetterReturnType(c.getName()))) {
				DatabaseBean dbn = (DatabaseBean) bean.getWithGetter(c.getName());
				if (dbn != null && dbn.getWithGetter(dbn.getPrimaryKey(0)).equals(c.getValue())) {
					factors.add(c.getName());
				}
			}
		} else if (!c.isDisjunction()) {
			for (Condition term : c.getTerms()) {
				if (term.isAtom() && (term.getOp() == null || term.getOp().equals("=")) &&
						DatabaseBean.class.isAssignableFrom(bean.getGetterReturnType(term.getName()))) {
					DatabaseBean dbn = (DatabaseBean) bean.getWithGetter(term.getName());
					if (dbn != null && dbn.getWithGetter(dbn.getPrimaryKey(0)).equals(term.getValue())) {
						factors.add(term.getName());
					}
				}
			}
		}

		List<String> fieldlist = Util.tokenize(fields, ", ");
		List<String> exclusions = inverse(Arrays.asList(bean.getDatabaseFieldNames()), fieldlist);
		List<String> inclusions = new ArrayList<String>();
		for (String factor : factors) {
			if (!exclusions.contains(factor))
				exclusions.add(factor);
		}

		for (String field : fieldlist) {
			if (!bean.isFieldName(field))
				inclusions.add(field);
		}

		DatabaseStatement ds = new DatabaseStatement();
		fillStatement(bean, ds, 0, inclusions, factors.size() == 0 ? null : exclusions);

		addTableAliasToConditions(c, Util.makeName(0));
		ds.addCondition(c);

		RowSetDynaClass rsdc = DatabaseFactory.getDatabase().select(ds);

		return BeanUtil.rowSetDynaClassToBeanList(rsdc, bean, factors, inclusions, exclusions);
	}

	/**
	 * Loads multiple beans from a database that match the given condition.
	 *
	 * @param clazz the peer class to load
	 * @param fields a comma-delimited list of fields to load
	 * @param condition a condition to search for matches on
	 * @param con the database connection to use
	 */
	public <T extends DatabaseBean> BeanEnumeration<T> loadMultiple(Class<T> clazz, String fields, Condition condition, Connection con) throws SQLException {
		T bean = BeanUtil.instantiateBean(clazz);
		if (condition.isEmpty())
			throw new BeanException("Condition is empty.");

		List<String> factors = new Vector<String>();

		Condition c = (Condition) condition.clone();
		if (c.isAtom() && (c.getOp() == null || c.getOp().equals("="))) {
			if (DatabaseBean.class.isAssignableFrom(bean.getGetterReturnType(c.getName()))) {
				DatabaseBean dbn = (DatabaseBean) bean.getWithGetter(c.getName());
				if (dbn != null && dbn.getWithGetter(dbn.getPrimaryKey(0)).equals(c.getValue())) {
					factors.add(c.getName());
				}
			}
		} else if (!c.isDisjunction()) {
			for (Condition term : c.getTerms()) {
				if (term.isAtom() && (term.getOp() == null || term.getOp().equals("=")) &&
						DatabaseBean.class.isAssignableFrom(bean.getGetterReturnType(term.getName()))) {
					DatabaseBean dbn = (DatabaseBean) bean.getWithGetter(term.getName());
					if (dbn != null && dbn.getWithGetter(dbn.getPrimaryKey(0)).equals(term.getValue())) {
						factors.add(term.getName());
					}
				}
			}
		}

		List<String> fieldlist = Util.tokenize(fields, ", ");
		List<String> exclusions = inverse(Arrays.asList(bean.getDatabaseFieldNames()), fieldlist);
		List<String> inclusions = new ArrayList<String>();
		for (String factor : factors) {
			if (!exclusions.contains(factor))
				exclusions.add(factor);
		}

		for (String field : fieldlist) {
			if (!bean.isFieldName(field))
				inclusions.add(field);
		}

		DatabaseStatement ds = new DatabaseStatement();
		fillStatement(bean, ds, 0, inclusions, factors.size() == 0 ? null : exclusions);

		addTableAliasToConditions(c, Util.makeName(0));
		ds.addCondition(c);

		ResultSet rs = DatabaseFactory.getDatabase().select(ds, con);

		return new ResultSetBeanEnumeration<T>(bean, rs, factors, inclusions, exclusions);
	}

	public <T extends DatabaseBean> List<T> load(Class<T> clazz, Collection<?> ids) throws SQLException {

		// A null or empty id collection returns an empty list without running a query.
		if (ids == null || ids.isEmpty()) {
			return new Vector<T>();
		}

		T bean = BeanUtil.instantiateBean(clazz);
		if (bean.getPrimaryKey().size() != 1)
			throw new BeanException("load(Vector) called on " + clazz.getName() + ", which has " + bean.getPrimaryKeySize() + " primary keys.  Must have 1.");

		Hashtable<String, Object> fk = saveForeignKeys(bean);

		DatabaseStatement ds = new DatabaseStatement();
		List<String> exclusions = bean.getStoreOnlyFields();
		fillStatement(bean, ds, 0, exclusions);
		// A single condition matches the key against the whole collection of ids.
		ds.addCondition(Util.makeName(0) + "." + bean.getPrimaryKey(0), ids);

		RowSetDynaClass rsdc = DatabaseFactory.getDatabase().select(ds);

		List<T> retval = BeanUtil.rowSetDynaClassToBeanList(rsdc, (T) bean.clone(), null, null, exclusions);

		resaveForeignKeys(bean, fk);

		return retval;
	}

	public <T extends DatabaseBean> BeanEnumeration<T> load(Class<T> clazz, Collection<?> ids, Connection con) throws SQLException {

		if (ids == null || ids.isEmpty()) {
			return new EmptyBeanEnumeration<T>();
		}
		DatabaseBean bean = BeanUtil.instantiateBean(clazz);
		if (bean.getPrimaryKey().size() != 1)
			throw new BeanException("load(Vector) called on " + clazz.getName() + ", which has " + bean.getPrimaryKeySize() + " primary keys.  Must have 1.");

		Hashtable fk = saveForeignKeys(bean);

		DatabaseStatement ds = new DatabaseStatement();
		List<String> exclusions = bean.getStoreOnlyFields();
		fillStatement(bean, ds, 0, exclusions);
		ds.addCondition(Util.makeName(0) + "." + bean.getPrimaryKey(0), ids);

		ResultSet rs = DatabaseFactory.getDatabase().select(ds, con);

		BeanEnumeration<T> retval = new ResultSetBeanEnumeration<T>((T) bean.clone(), rs, null, exclusions);

		resaveForeignKeys(bean, fk);

		return retval;
	}

	/**
	 * Loads all the beans with the given table name
	 *
	 * @param clazz	 the peer class
	 * @return List<DatabaseBean>
	 */
	public <T extends DatabaseBean> List<T> loadAll(Class<T> clazz) throws SQLException {
		T bean = BeanUtil.instantiateBean(clazz);

		DatabaseStatement ds = new DatabaseStatement();
		List<String> exclusions = bean.getStoreOnlyFields();
		fillStatement(bean, ds, 0, exclusions);
		RowSetDynaClass rsdc = DatabaseFactory.getDatabase().select(ds);

		return BeanUtil.rowSetDynaClassToBeanList(rsdc, bean, null, null, exclusions);
	}

	/**
	 * Loads all the beans with the given table name
	 *
	 * @param clazz	 the peer class
	 * @param con	the database connection to use
	 * @return BeanEnumeration
	 */
	public <T extends DatabaseBean> BeanEnumeration<T> loadAll(Class<T> clazz, Connection con) throws SQLException {
		T bean = BeanUtil.instantiateBean(clazz);

		DatabaseStatement ds = new DatabaseStatement();
		List<String> exclusions = bean.getStoreOnlyFields();
		fillStatement(bean, ds, 0, exclusions);
		ResultSet rs = DatabaseFactory.getDatabase().select(ds, con);

		return new ResultSetBeanEnumeration<T>(bean, rs, null, exclusions);
	}

	/**
	 * Loads all the beans with the given table name
	 *
	 * @param clazz	 the peer class
	 * @param fields	a comma-delimited list of fields to load
	 * @return List<DatabaseBean>
	 */
	public <T extends DatabaseBean> List<T> loadAll(Class<T> clazz, String fields) throws SQLException {
		T bean = BeanUtil.instantiateBean(clazz);

		List<String> fieldlist = Util.tokenize(fields, ", ");
		// Exclusions start as every declared field, and each requested field is taken out.
		// Requested names that are not declared fields go to inclusions.
		List<String> exclusions = new Vector<String>(Arrays.asList(bean.getDatabaseFieldNames()));
		List<String> inclusions = new ArrayList<String>();

		for (String field1 : fieldlist) {
			exclusions.remove(field1);
			if (!bean.isFieldName(field1))
				inclusions.add(field1);
		}

		DatabaseStatement ds = new DatabaseStatement();
		fillStatement(bean, ds, 0, inclusions, exclusions);
		RowSetDynaClass rsdc = DatabaseFactory.getDatabase().select(ds);

		return BeanUtil.rowSetDynaClassToBeanList(rsdc, bean, null, inclusions, exclusions);
	}

	/**
	 * Loads all the beans with the given table name
	 *
	 * @param clazz	 the peer class
	 * @param fields	a comma-delimited list of fields to load
	 * @param con	the database connection to use
	 * @return BeanEnumeration
	 */
	public <T extends DatabaseBean> BeanEnumeration loadAll(Class<T> clazz, String fields, Connection con) throws SQLException {
		T bean = BeanUtil.instantiateBean(clazz);

		List<String> exclusions = new Vector<String>(Arrays.asList(bean.getDatabaseFieldNames()));
		List<String> inclusions = new Vector<String>();
		List<String> fieldList = Util.tokenize(fields, ", ");
		for (String field : fieldList) {
			exclusions.remove(field);
			if (!bean.isFieldName(field))
				inclusions.add(field);
		}

		DatabaseStatement ds = new DatabaseStatement();
		fillStatement(bean, ds, 0, inclusions, exclusions);
		ResultSet rs = DatabaseFactory.getDatabase().select(ds, con);

		return new ResultSetBeanEnumeration<T>(bean, rs, null, inclusions, exclusions);
	}


	/**
	 * Loads the results of a query into a list of beans.  Retrieves only the
	 * columns retrieved by the resultset
	 *
	 * @param clazz the type of bean to load
	 * @param sql  a select...from...where...order by statement
	 * @param keys the parameters of the statement
	 */
	public <T extends DatabaseBean> List<T> loadFromQuery(Class<T> clazz, String sql, Object... keys) throws SQLException {

		RowSetDynaClass rsdc = DatabaseFactory.getDatabase().executeStatement(sql, keys);

		List<T> beans = new Vector<T>();
		for (Object row : rsdc.getRows()) {
			T bean = BeanUtil.instantiateBean(clazz);
			BeanUtil.populateFromResult(bean, row);
			beans.add(bean);
		}
		return beans;
	}

	/**
	 * Loads the results of a query into an enumeration of beans.  Retrieves only the
	 * columns retrieved by the resultset
	 *
	 * @param clazz the type of bean to load
	 * @param sql  a select...from...where...order by statement
	 * @param con a connection to use for the query
	 * @param keys the parameters of the statement
	 */
	public <T extends DatabaseBean> BeanEnumeration<T> loadFromQuery(Class<T> clazz, String sql, Connection con, Object... keys) throws SQLException {

		ResultSet rs = DatabaseFactory.getDatabase().executeStatement(sql, con, keys);

		return new ResultSetBeanEnumeration<T>(BeanUtil.instantiateBean(clazz), rs, null, null);
	}

	/**
	 * Runs the SQL count function on the given table.  Does not set up tables
	 * from foreign keys.
	 *
	 * @param clazz	 the peer class
	 * @access public
	 */
	public int count(Class<? extends DatabaseBean> clazz) throws SQLException {
		DatabaseBean bean = BeanUtil.instantiateBean(clazz);

		DatabaseStatement ds = new DatabaseStatement();
		// The table is added without an alias and no joins are made, so condition names are used
		// as given.
		ds.addTable(bean.getDatabaseTableName());
		ds.addField("count(*) as cnt");

		List rows = DatabaseFactory.getDatabase().select(ds).getRows();
		if (rows.isEmpty())
			throw new DatabaseException("Count operator returned no results");

		DynaBean row = (DynaBean) rows.get(0);
		// The count is read through Number because its Java type depends on the driver. intValue
		// keeps only the low 32 bits of a larger count.
		return ((Number)row.get("cnt")).intValue();
	}

	/**
	 * Runs the SQL count function on the given table.  Does not set up tables
	 * from foreign keys.
	 *
	 * @param bean	  the peer which's class will be counted and matched
	 * @param searchFactors	a comma-delimited list of fields to match
	 * @access public
	 */
	public int count(DatabaseBean bean, String searchFactors) throws SQLException {
		StringTokenizer tok = new StringTokenizer(searchFactors, ", ");
		List<String> factors = new Vector<String>();
		while (tok.hasMoreTokens()) {
			factors.add(tok.nextToken());
		}

		DatabaseStatement ds = new DatabaseStatement();
		ds.addTable(bean.getDatabaseTableName());
		ds.addField("count(*) as cnt");

		for (String factor : factors) {
			Object o = bean.getWithGetter(factor);
			if (o != null && o instanceof DatabaseBean) {
				o = ((DatabaseBean)o).getWithGetter(((DatabaseBean)o).getPrimaryKey(0));
			}
			if (o != null && o instanceof DatabaseFieldClass) {
				o = ((DatabaseFieldClass)o).getDatabaseValue();
			}
			if (o != null && o instanceof Collection) {
				o = BeanUtil.encodeCollection((Collection)o);
			}
			ds.addCondition(factor, o);
		}

		List rows = DatabaseFactory.getDatabase().select(ds).getRows();
		if (rows.isEmpty())
			throw new DatabaseException("Count operator returned no results");

		DynaBean row = (DynaBean) rows.get(0);
		return ((Number)row.get("cnt")).intValue();
	}

	/**
	 * Runs the SQL count function on the given table.  Does not set up tables
	 * from foreign keys.
	 *
	 * @param clazz	 the peer class
	 * @param c	a condition to apply to the count
	 * @access public
	 */
	public int count(Class<? extends DatabaseBean> clazz, Condition c) throws SQLException {
		DatabaseBean bean = BeanUtil.instantiateBean(clazz);

		if (c.isEmpty()) {
			throw new BeanException("Condition is empty.");
		}

		DatabaseStatement ds = new DatabaseStatement();
		ds.addTable(bean.getDatabaseTableName());
		ds.addField("count(*) as cnt");

		ds.addCondition(c);
		List rows = DatabaseFactory.getDatabase().select(ds).getRows();
		if (rows.isEmpty())
			throw new DatabaseException("Count operator returned no results");

		DynaBean row = (DynaBean) rows.get(0);
		return ((Number)row.get("cnt")).intValue();
	}


	/**
	 * Stores a DatabaseBean in the database
	 * @param bean the bean to be stored
	 */
	public void store(DatabaseBean bean) throws SQLException {
		Connection con = null;
		try {
			// The connection from getConnection(false) is committed only after store and its child
			// updates succeed. On any failure, handleErrorDuringTransaction rolls it back if
			// auto-commit is off.
			con = DatabaseFactory.getConnection(false);
			store(bean, con);
			con.commit();
		} catch (Throwable t) {
			// The helper either throws the SQLException itself or returns the exception to throw,
			// so this line always ends in a throw.
			throw handleErrorDuringTransaction(t, con);
		} finally {
			// The connection is closed on success and failure alike.
			DatabaseFactory.close(con);
		}
	}

	/**
	 * Stores a DatabaseBean in the database using the specified connection
	 * @param bean the bean to be stored
	 * @param con the connection to use
	 */
	public void store(DatabaseBean bean, Connection con) throws SQLException {

		DatabaseStatement ds = new DatabaseStatement();
		ds.addTable(bean.getDatabaseTableName());

		String[] dbFieldNames = bean.getDatabaseFieldNames();
		// Every declared field is written, keys included. A DatabaseBean member is written as its
		// primary key 0, a DatabaseFieldClass as its database value, and a Collection in encoded
		// form.
		for (String fieldName : dbFieldNames) {
			Object o = bean.getWithGetter(fieldName);
			if (o != null && o instanceof DatabaseBean) {
				o = ((DatabaseBean)o).getWithGetter(((DatabaseBean)o).getPrimaryKey(0));
			}
			if (o != null && o instanceof DatabaseFieldClass) {
				o = ((DatabaseFieldClass)o).getDatabaseValue();
			}
			if (o != null && o instanceof Collection) {
				o = BeanUtil.encodeCollection((Collection)o);
			}
			ds.addField(fieldName, o);
		}

		// check for manual references to database beans
		for (int i = 0; i < bean.getManualReferences().size(); i++) {
			Object o = bean.getWithGetter(bean.getManualReferences().get(i));
			// A manual reference must hold a DatabaseBean or null, and null is written as a null
			// column.
			if (o != null && !(o instanceof DatabaseBean)) {
				throw new BeanException("Manual reference " + bean.getManualReferences().get(i) +
										" must reference a DatabaseBean.  Found " + o.getClass().getName());
			}
			ds.addField(bean.getManualReferences().get(i), o == null ? null : ((DatabaseBean)o).getWithGetter(((DatabaseBean)o).getPrimaryKey(0)));
		}

		DatabaseFactory.getDatabase().insert(ds, con);
		// Children are updated after the insert, on the same connection.
		RelationshipUtil.updateChildren(bean, con);
	}

	/**
	 * Updates all the non-primary key fields of a DatabaseBean in the database
	 * using the primary key of the parameter bean.
     *
	 * @param bean the bean to be edited
     * @return true if a row was updated
	 */
	public boolean edit(DatabaseBean bean) throws SQLException {
		Connection con = null;
		try {
			con = DatabaseFactory.getConnection(false);

			boolean retval = edit(bean, con);

			con.commit();
			return retval;
		} catch (Throwable t) {
			throw handleErrorDuringTransaction(t, con);
		} finally {
			DatabaseFactory.close(con);
		}
	}

	/**
	 * Updates all the non-primary key fields of a DatabaseBean in the database
	 * using the primary key of the parameter bean.
     *
	 * @param bean the bean to be edited
	 * @param con the connection to use
     * @return true if a row was updated
	 */
	public boolean edit(DatabaseBean bean, Connection con) throws SQLException {

		DatabaseStatement ds = new DatabaseStatement();
		ds.addTable(bean.getDatabaseTableName());

		String[] dbFieldNames = bean.getDatabaseFieldNames();
		for (String fieldName : dbFieldNames) {
			// Key fields are left out of SET and used only in the WHERE below.
			if (!bean.isPrimaryKey(fieldName)) {
				Object o = bean.getWithGetter(fieldName);
				if (o instanceof DatabaseBean) {
					o = ((DatabaseBean)o).getWithGetter(((DatabaseBean)o).getPrimaryKey(0));
				}
				if (o instanceof DatabaseFieldClass) {
					o = ((DatabaseFieldClass)o).getDatabaseValue();
				}
				if (o != null && o instanceof Collection) {
					o = BeanUtil.encodeCollection((Collection)o);
				}
				ds.addField(fieldName, o);
			}
		}

		// check for manual references to database beans
		for (int i = 0; i < bean.getManualReferences().size(); i++) {
			Object o = bean.getWithGetter(bean.getManualReferences().get(i));
			// A null manual reference is left out of the update, so its column keeps its value.
			// store writes null instead.
			if (o != null) {
				if (!(o instanceof DatabaseBean)) {
					throw new BeanException("Manual reference " + bean.getManualReferences().get(i) +
											" must reference a DatabaseBean.  Found " + o.getClass().getName());
				}
				ds.addField(bean.getManualReferences().get(i), ((DatabaseBean)o).getWithGetter(((DatabaseBean)o).getPrimaryKey(0)));
			}
		}

		for (int i = 0; i < bean.getPrimaryKeySize(); i++) {
			Object o = bean.getWithGetter(bean.getPrimaryKey(i));
			if (o == null) {
                                throw new BeanException("Primary key " + bean.getPrimaryKey(i) + " is null");
			} else if (o instanceof DatabaseBean) {
				o = ((DatabaseBean)o).getWithGetter(((DatabaseBean)o).getPrimaryKey(0));
			}
			if (o instanceof DatabaseFieldClass) {
				o = ((DatabaseFieldClass)o).getDatabaseValue();
			}
			if (o != null && o instanceof Collection) {
				o = BeanUtil.encodeCollection((Collection)o);
			}
			ds.addCondition(bean.getPrimaryKey(i), o);
		}

		// The result is true when at least one row changed. Children are updated whatever the
		// count.
		boolean result = DatabaseFactory.getDatabase().update(ds, con) > 0;
		RelationshipUtil.updateChildren(bean, con);
		return result;
	}

	/**
	 * Voo Doo Man Voo Woo.  This method is not for the faint of heart!
	 * It updates a certain set of DatabaseBean fields, whose names are
	 * passed to the method.  The primary key of the passed bean should
	 * match something in the database.
	 *
	 * @param bean the data to place in the database
	 * @param fields to be updated
	 * @return true if a row was updated
	 */
	public boolean edit(DatabaseBean bean, String fields) throws SQLException {
		Connection con = null;
		try {
			// This connection comes from getConnection(true) and is not committed or rolled back
			// here. Unlike the other edit, children are not updated.
			con = DatabaseFactory.getConnection(true);

			return edit(bean, fields, con);
		} finally {
			DatabaseFactory.close(con);
		}
	}

	/**
	 * Voo Doo Man Voo Woo.  This method is not for the faint of heart!
	 * It updates a certain set of DatabaseBean fields, whose names are
	 * passed to the method.  The primary key of the passed bean should
	 * match something in the database.
	 *
	 * @param bean the data to place in the database
	 * @param fields to be updated
	 * @param con the connection to use
	 * @return true if a row was updated
	 */
	public boolean edit(DatabaseBean bean, String fields, Connection con) throws SQLException {

		DatabaseStatement ds = new DatabaseStatement();
		ds.addTable(bean.getDatabaseTableName());

		// Fields are split on commas and spaces. Each listed field is written, null values
		// included.
		StringTokenizer tok = new StringTokenizer(fields, ", ");
		while (tok.hasMoreTokens()) {
			String key = tok.nextToken();
			Object o = bean.getWithGetter(key);
			if (o != null && o instanceof DatabaseBean) {
				o = ((DatabaseBean)o).getWithGetter(((DatabaseBean)o).getPrimaryKey(0));
			}
			if (o != null && o instanceof DatabaseFieldClass) {
				o = ((DatabaseFieldClass)o).getDatabaseValue();
			}
			if (o != null && o instanceof Collection) {
				o = BeanUtil.encodeCollection((Collection)o);
			}
			ds.addField(key, o);
		}

		for (int i = 0; i < bean.getPrimaryKeySize(); i++) {
			Object o = bean.getWithGetter(bean.getPrimaryKey(i));
			if (o == null) {
                                throw new BeanException("Primary key " + bean.getPrimaryKey(i) + " is null");
			} else if (o instanceof DatabaseBean) {
				o = ((DatabaseBean)o).getWithGetter(((DatabaseBean)o).getPrimaryKey(0));
			}
			if (o instanceof DatabaseFieldClass) {
				o = ((DatabaseFieldClass)o).getDatabaseValue();
			}
			if (o != null && o instanceof Collection) {
				o = BeanUtil.encodeCollection((Collection)o);
			}
			ds.addCondition(bean.getPrimaryKey(i), o);
		}

		return DatabaseFactory.getDatabase().update(ds, con) > 0;
	}

	/**
	 * Removes a DatabaseBean from the database using the primary key of the parameter bean.
	 *
	 * @param bean the bean to be removed
	 * @return true if a row was deleted
	 */
	public boolean delete(DatabaseBean bean) throws SQLException {
		Connection con = null;
		try {
			con = DatabaseFactory.getConnection(false);
			boolean result = delete(bean, con);
			con.commit();
			return result;
		} catch (Throwable t) {
			throw handleErrorDuringTransaction(t, con);
		} finally {
			DatabaseFactory.close(con);
		}
	}

	/**
	 * Removes a DatabaseBean from the database using the primary key of the parameter bean.
	 *
	 * @param bean the bean to be removed
	 * @param con the connection to use
	 * @return true if a row was deleted
	 */
	public boolean delete(DatabaseBean bean, Connection con) throws SQLException {

		// For each listener, every field typed exactly as this bean's class (not a subclass) is
		// pointed at this bean. The rows matching it are deleted before this bean's own row, and
		// the listener instance is left holding this bean.
		for (DatabaseBean listener : bean.getDeleteListeners()) {
			String[] dbFieldNames = listener.getDatabaseFieldNames();
			for (String fieldName : dbFieldNames) {
				if (bean.getClass().equals(listener.getGetterReturnType(fieldName))) {
					listener.setWithSetter(fieldName, bean);
					deleteMultiple(listener, fieldName, con);
				}
			}
		}

		DatabaseStatement ds = new DatabaseStatement();
		ds.addTable(bean.getDatabaseTableName());

		for (int i = 0; i < bean.getPrimaryKeySize(); i++) {
			Object o = bean.getWithGetter(bean.getPrimaryKey(i));
			if (o == null) {
                                throw new BeanException("Primary key " + bean.getPrimaryKey(i) + " is null");
			} else if (o instanceof DatabaseBean) {
				o = ((DatabaseBean)o).getWithGetter(((DatabaseBean)o).getPrimaryKey(0));
			}
			if (o instanceof DatabaseFieldClass) {
				o = ((DatabaseFieldClass)o).getDatabaseValue();
			}

			if (o != null && o instanceof Collection) {
				o = BeanUtil.encodeCollection((Collection)o);
			}
			ds.addCondition(bean.getPrimaryKey(i), o);
		}

		return DatabaseFactory.getDatabase().delete(ds, con) > 0;
	}

	/**
	 * Deletes a bean by its primary key
	 *
	 * @param clazz	the class of bean to delete
	 * @param key	the primary key of the bean
	 */
	public boolean deleteByKey(Class<? extends DatabaseBean> clazz, Object key) throws SQLException {
		DatabaseBean bean = BeanUtil.instantiateBean(clazz);
		if (bean.getPrimaryKey().size() != 1)
			throw new BeanException("This method requires a bean class with only 1 primary key.  Class " + clazz.getName() + " has " + bean.getPrimaryKey().size());
		// delete(bean) opens and commits its own connection.
		bean.setWithSetter(bean.getPrimaryKey(0), key);
		return delete(bean);
	}

	/**
	 * Deletes a bean by its primary key.  The given connection will be used
	 * to communicate with the database
	 *
	 * @param clazz	the class of bean to delete
	 * @param key	the primary key of the bean
	 * @param con   the database connection to use
	 */
	public boolean deleteByKey(Class<? extends DatabaseBean> clazz, Object key, Connection con) throws SQLException {
		DatabaseBean bean = BeanUtil.instantiateBean(clazz);
		if (bean.getPrimaryKey().size() != 1)
			throw new BeanException("This method requires a bean class with only 1 primary key.  Class " + clazz.getName() + " has " + bean.getPrimaryKey().size());
		bean.setWithSetter(bean.getPrimaryKey(0), key);
		return delete(bean, con);
	}

	/**
	 * Removes multiple beans from the database.
	 *
	 * @param bean  the bean containing the data to search for and remove
	 * @param searchFactors  the fields to match
	 */
	public int deleteMultiple(DatabaseBean bean, String searchFactors) throws SQLException {
		Connection con = null;
		try {
			con = DatabaseFactory.getConnection(false);
			int retval = deleteMultiple(bean, searchFactors, con);
			con.commit();
			return retval;
		} catch (Throwable t) {
			throw handleErrorDuringTransaction(t, con);
		} finally {
			DatabaseFactory.close(con);
		}
	}

	/**
	 * Removes multiple beans from the database.
	 *
	 * @param bean  the bean containing the data to search for and remove
	 * @param searchFactors  the fields to match
	 * @param con    a connection to use
	 */
	public int deleteMultiple(DatabaseBean bean, String searchFactors, Connection con) throws SQLException {
		// The matching rows must be loaded to find their keys, which is only possible before they
		// are deleted, so the listeners run first.
		if (!bean.getDeleteListeners().isEmpty()) {
			deleteAutoDeletes(bean, searchFactors, con);
		}

		StringTokenizer tok = new StringTokenizer(searchFactors, ", ");
		List<String> factors = new Vector<String>();
		while (tok.hasMoreTokens()) {
			factors.add(tok.nextToken());
		}

		DatabaseStatement ds = new DatabaseStatement();
		ds.addTable(bean.getDatabaseTableName());

		for (String factor : factors) {
			Object o = bean.getWithGetter(factor);
			if (o != null && o instanceof DatabaseBean) {
				o = ((DatabaseBean)o).getWithGetter(((DatabaseBean)o).getPrimaryKey(0));
			}
			if (o != null && o instanceof DatabaseFieldClass) {
				o = ((DatabaseFieldClass)o).getDatabaseValue();
			}

			if (o != null && o instanceof Collection) {
				o = BeanUtil.encodeCollection((Collection)o);
			}
			ds.addCondition(factor, o);
		}

		return DatabaseFactory.getDatabase().delete(ds, con);
	}

	/**
	 * Removes multiple beans from the database.
	 *
	 * @param clazz  the class of beans to remove
	 * @param c	an object signifying the condition to be applied
	 */
	public int deleteMultiple(Class<? extends DatabaseBean> clazz, Condition c) throws SQLException {
		Connection con = null;
		try {
			con = DatabaseFactory.getConnection(false);
			int retval = deleteMultiple(clazz, c, con);
			con.commit();
			return retval;
		} catch (Throwable t) {
			throw handleErrorDuringTransaction(t, con);
		} finally {
			DatabaseFactory.close(con);
		}
	}

	/**
	 * Removes multiple beans from the database.
	 *
	 * @param clazz  the class of beans to remove
	 * @param c	an object signifying the condition to be applied
	 * @param con    a connection to use
	 */
	public int deleteMultiple(Class<? extends DatabaseBean> clazz, Condition c, Connection con) throws SQLException {
		DatabaseBean bean = BeanUtil.instantiateBean(clazz);

		// An empty condition is rejected rather than passed on to the delete.
		if (c.isEmpty()) {
			throw new BeanException("Condition is empty.");
		}

		if (!bean.getDeleteListeners().isEmpty()) {
			deleteAutoDeletes(bean, c, con);
		}

		DatabaseStatement ds = new DatabaseStatement();
		ds.addTable(bean.getDatabaseTableName());
		// No alias is added here, because the statement has a single unaliased table.
		ds.addCondition(c);

		return DatabaseFactory.getDatabase().delete(ds, con);
	}


	/**
	 * Returns the field names of the full set which are not in the partial set.
	 */
	List<String> inverse(Collection<String> completeList, List<String> vec) {
		// This works on a copy, so the caller can add to the result. remove takes out only the
		// first match, and names missing from completeList are ignored.
		List<String> fields = new Vector<String>(completeList);
		for (String el : vec) {
			fields.remove(el);
		}

		return fields;
	}

	private void addTableAliasToConditions(Condition c, String alias) {
		// A compound condition has no name, so only its terms are rewritten.
		if (c.getName() != null) {
			// A function call keeps its wrapper, and the alias goes after the last opening
			// parenthesis. With alias x, "max(lower(title))" becomes "max(lower(x.title))" and
			// "title" becomes "x.title".
			if (c.getName().contains("(")) {
				int idx = c.getName().lastIndexOf("(") + 1;
				c.setName(c.getName().substring(0, idx) + alias + "." + c.getName().substring(idx));
			} else
				c.setName(alias + "." + c.getName());
		}
		for (Condition term : c.getTerms()) {
			addTableAliasToConditions(term, alias);
		}
	}

	/**
	 * Removes the beans of the delete listeners which reference the beans
	 * matching the condition.
	 *
	 * @param bean the bean whose delete listeners are processed
	 * @param condition	a search factor string or a Condition object
	 * @param con    a connection to use
	 */

	void deleteAutoDeletes(DatabaseBean bean, Object condition, Connection con) throws SQLException {
		// The loaded rows are collected by primary key 0, so exactly one key is required.
		if (bean.getPrimaryKeySize() != 1) {
			throw new BeanException("This DatabaseBean has a primary key size of " + bean.getPrimaryKeySize() +
									", but DatabaseBeans must have a primary key size of 1 to use delete listeners");
		}

		List<? extends DatabaseBean> beansToDelete;
		// A String is a search-factor list read against the bean's own values. Anything else is
		// cast to Condition.
		if (condition instanceof String)
			beansToDelete = loadMultiple(bean, (String) condition, con).getVector();
		else {
			beansToDelete = loadMultiple(bean.getClass(), (Condition) condition, con).getVector();
		}

		if (!beansToDelete.isEmpty()) {
			for (DatabaseBean listener : bean.getDeleteListeners()) {
				// A listener with listeners of its own is deleted row by row through
				// deleteMultiple, so the cascade continues downward. Otherwise one statement
				// deletes all of its rows at once.
				if (!listener.getDeleteListeners().isEmpty()) {
					for (DatabaseBean beanToDelete : beansToDelete) {
						String[] dbFieldNames = listener.getDatabaseFieldNames();
						for (String fieldName : dbFieldNames) {
							if (bean.getClass().equals(listener.getGetterReturnType(fieldName))) {
								listener.setWithSetter(fieldName, beanToDelete);
								deleteMultiple(listener, fieldName, con);
							}
						}
					}
				} else {
					List<Object> ids = new Vector<Object>();
					for (DatabaseBean beanToDelete : beansToDelete) {
						ids.add(beanToDelete.getWithGetter(beanToDelete.getPrimaryKey(0)));
					}
					DatabaseStatement ds = new DatabaseStatement();
					// Disjunction: a listener row is deleted if any of its fields of this class
					// points at one of the ids.
					ds.disjunction();
					ds.addTable(listener.getDatabaseTableName());

					boolean found = false;
					String[] dbFieldNames = listener.getDatabaseFieldNames();
					for (String fieldName : dbFieldNames) {
						if (bean.getClass().equals(listener.getGetterReturnType(fieldName))) {
							ds.addCondition(fieldName, ids);
							found = true;
						}
					}
					// A listener with no field of this class is left untouched.
					if (found)
						DatabaseFactory.getDatabase().delete(ds, con);
				}
			}
		}
	}

	/**
	 * Loads a List of beans.  The beans are grouped by class and each group
	 * is reloaded at once, then the loaded values are copied back into the
	 * original beans.
	 */
	static void loadBeanList(List<? extends DatabaseBean> beanList, Hash<Class<? extends DatabaseBean>, String> brakes) throws SQLException {

		// create vectors for all of each similar DatabaseBeans
		Hash<Class, DatabaseBean> hash = new Hash<Class, DatabaseBean>().allowDuplication(true);
		// Duplicates are allowed, so every bean of a class lands in that class's bucket.
		for (DatabaseBean bean : beanList) {
			hash.put(bean.getClass(), bean);
		}

		for (Class clazz : hash.keySet()) {
			List<DatabaseBean> rawbeans = hash.getBucket(clazz);
			BeanVector<DatabaseBean> beans = new BeanVector<DatabaseBean>(rawbeans);

			if (brakes != null && beans.size() > 0) {
				// The brakes go onto the first bean of each group before it is reloaded.
				beans.getBean(0).setBrakes(brakes);
			}

			// load tags
			beans.reloadAll();

			// set those tags back into the original beans
			if (rawbeans.size() > beans.size()) {
				for (DatabaseBean rawbean : rawbeans) {
					DatabaseBean bean = beans.getBean(rawbean);
					String[] dbFieldNames = bean.getDatabaseFieldNames();
					for (String fieldName : dbFieldNames) {
						rawbean.setWithSetter(fieldName, bean.getWithGetter(fieldName));
					}
				}
			}
		}
	}

	/**
	 * Checks to see if this bean already exists in the database
	 *
	 * @param bean  the bean
	 * @return boolean true if exists
	 */
	public boolean existsInDatabase(DatabaseBean bean) throws SQLException {

		DatabaseStatement ds = new DatabaseStatement();
		ds.addTable(bean.getDatabaseTableName());
		ds.addField("count(*) as cnt");
		for (int i = 0; i < bean.getPrimaryKeySize(); i++) {
			Object o = bean.getWithGetter(bean.getPrimaryKey(i));
			if (o == null) {
                                throw new BeanException("Primary key " + bean.getPrimaryKey(i) + " is null");
			} else if (o instanceof DatabaseBean) {
				o = ((DatabaseBean)o).getWithGetter(((DatabaseBean)o).getPrimaryKey(0));
			}
			if (o instanceof DatabaseFieldClass) {
				o = ((DatabaseFieldClass)o).getDatabaseValue();
			}
			if (o != null && o instanceof Collection) {
				o = BeanUtil.encodeCollection((Collection)o);
			}
			ds.addCondition(bean.getPrimaryKey(i), o);
		}

		// run the select and return the count
		List rows = DatabaseFactory.getDatabase().select(ds).getRows();
		// No row is read as not present.
		if (rows.isEmpty())
			return false;

		DynaBean row = (DynaBean) rows.get(0);
		return ((Number)row.get("cnt")).intValue() > 0;

	}


	/**
	 * Stores the bean, obtaining the next value of its single numeric
	 * primary key in the way the database supports.
	 *
	 * @param bean  the bean to be stored
	 */
	public void incrementAndStore(DatabaseBean bean) throws SQLException {
		Connection con = null;
		try {
			con = DatabaseFactory.getConnection(false);
			incrementAndStore(bean, con);
			con.commit();
		} catch (Throwable t) {
			throw handleErrorDuringTransaction(t, con);
		} finally {
			DatabaseFactory.close(con);
		}
	}

	/**
	 * Stores the bean, obtaining the next value of its single numeric
	 * primary key in the way the database supports.
	 *
	 * @param bean  the bean to be stored
	 * @param con	a database connection to use
	 */
	public void incrementAndStore(DatabaseBean bean, Connection con) throws SQLException {
		// The key must be single and numeric: int, long or a Number type. Every strategy below
		// sets it through an int.
		if (bean.getPrimaryKeySize() != 1)
			throw new BeanConfigurationException("Primary key size is " + bean.getPrimaryKeySize() +
										".  You must use incrementAndStore(String incField).");
		String incField = bean.getPrimaryKey(0);
		if (!bean.getGetterReturnType(incField).getName().equals("int") &&
		        !bean.getGetterReturnType(incField).getName().equals("long") &&
				!Number.class.isAssignableFrom(bean.getGetterReturnType(incField))) {
			throw new BeanConfigurationException("Auto increment field is of type " +
										bean.getGetterReturnType(incField).getName() +
										".  Must be a number.");
		}

		int incrementMethod = DatabaseFactory.getDatabase().getIncrementMethod();

		// The database in use picks the strategy. An unknown strategy fails before anything is
		// written.
		if (incrementMethod == Database.INCREMENT_OMIT_ID) {
			incrementAndStoreByOmittingID(bean, incField, con);
		} else if (incrementMethod == Database.INCREMENT_MANUALLY) {
			incrementAndStoreByManuallyIncrementing(bean, incField, con);
		} else if (incrementMethod == Database.INCREMENT_WITH_SEQUENCE) {
			incrementAndStoreWithSequence(bean, incField, con);
		} else {
			throw new BeanConfigurationException("incrementAndStore for this database type hasn't been implemented yet");
		}
	}

	private int incrementAndStoreByManuallyIncrementing(DatabaseBean bean, String incField, Connection con) throws SQLException {
		Database database = DatabaseFactory.getDatabase();
		Number storeVal;
		if (database.supportsSubqueries()) {
			// database supports subqueries: specify subquery in field
			DatabaseStatement ds = new DatabaseStatement();
			ds.addTable(bean.getDatabaseTableName());

			// fill statement, using a subquery for the primary key fields
			String[] dbFieldNames = bean.getDatabaseFieldNames();
			for (String fieldName : dbFieldNames) {
				if (bean.isPrimaryKey(fieldName)) {
					// use subquery for this field
					DatabaseStatement innerds = new DatabaseStatement();
					innerds.addTable(bean.getDatabaseTableName());
					// isNull turns the max of an empty table into 0, so the first key is 1. For
					// example, a max of 41 gives 42.
					innerds.addField("isNull(max(" + fieldName + "), 0) + 1");

					ds.addField(fieldName, innerds);
				} else {
					Object o = bean.getWithGetter(fieldName);
					if (o != null && o instanceof DatabaseBean) {
						o = ((DatabaseBean)o).getWithGetter(((DatabaseBean)o).getPrimaryKey(0));
					}
					if (o != null && o instanceof DatabaseFieldClass) {
						o = ((DatabaseFieldClass)o).getDatabaseValue();
					}
					if (o != null && o instanceof Collection) {
						o = BeanUtil.encodeCollection((Collection)o);
					}
					ds.addField(fieldName, o);
				}
			}

			// The lock pairs the insert with the max read inside this JVM, so another thread going
			// through this class cannot insert between them. It does not cover other processes.
			synchronized (INC_SEMIPHORE) {
				database.insert(ds, con);

				// now we need to query the database for the real value
				ds = new DatabaseStatement();
				ds.addTable(bean.getDatabaseTableName());
				ds.addField("max(" + incField + ") as maxval");

				ResultSet rs = database.select(ds, con);
				// No row reads as 0.
				storeVal = rs.next() ? (Number) rs.getObject("maxval") : Integer.valueOf(0);
				DatabaseFactory.close(null, rs);
				bean.setWithSetter(incField, storeVal.intValue());

				// Children are updated only once the real key is set on the bean.
				RelationshipUtil.updateChildren(bean, con);
			}
		} else {
			// the database does not support subqueries.  See if we can make do with
			// an update and invoking store()
			DatabaseStatement ds = new DatabaseStatement();
			ds.addTable(bean.getDatabaseTableName());
			ds.addField(incField, Integer.valueOf(1));
			ds.addCondition(incField, Integer.valueOf(1));
			database.update(ds, con);

			// now query for max
			ds = new DatabaseStatement();
			ds.addTable(bean.getDatabaseTableName());
			ds.addField("max(" + incField + ") as maxval");

			// An empty table or a null max gives maxId 0 and a first key of 1. For example, a max
			// of 41 gives 42.
			int maxId = 0;
			// Reading the max and inserting max+1 happen under one lock, so two threads of this
			// JVM do not take the same key.
			synchronized (INC_SEMIPHORE) {
				ResultSet rs = database.select(ds, con);
				if (rs.next()) {
					Number maxval = (Number)rs.getObject("maxval");
					if (maxval != null) {
						maxId = maxval.intValue();
					}
				}
				DatabaseFactory.close(null, rs);

				storeVal = maxId + 1;
				bean.setWithSetter(incField, storeVal);

				store(bean, con);
			}
		}
		return storeVal.intValue();
	}

	private int incrementAndStoreByOmittingID(DatabaseBean bean, String incField, Connection con) throws SQLException {
		DatabaseStatement ds = new DatabaseStatement();
		ds.addTable(bean.getDatabaseTableName());

		String[] dbFieldNames = bean.getDatabaseFieldNames();
		for (String fieldName : dbFieldNames) {
			// The key column is left out so the database assigns it.
			if (!fieldName.equals(incField)) {
				Object o = bean.getWithGetter(fieldName);
				if (o != null && o instanceof DatabaseBean) {
					o = ((DatabaseBean)o).getWithGetter(((DatabaseBean)o).getPrimaryKey(0));
				}
				if (o != null && o instanceof DatabaseFieldClass) {
					o = ((DatabaseFieldClass)o).getDatabaseValue();
				}
				if (o != null && o instanceof Collection) {
					o = BeanUtil.encodeCollection((Collection)o);
				}
				ds.addField(fieldName, o);
			}
		}

		// check for manual references to database beans
		for (String manualReference : bean.getManualReferences()) {
			Object o = bean.getWithGetter(manualReference);
			if (o != null && !(o instanceof DatabaseBean)) {
				throw new BeanException("Manual reference " + manualReference +
										" must reference a DatabaseBean.  Found " + o.getClass().getName());
			}
			if (o != null) {
				o = ((DatabaseBean)o).getWithGetter(((DatabaseBean)o).getPrimaryKey(0));
			}
			if (o != null && o instanceof DatabaseFieldClass) {
				o = ((DatabaseFieldClass)o).getDatabaseValue();
			}
			if (o != null && o instanceof Collection) {
				o = BeanUtil.encodeCollection((Collection)o);
			}
			ds.addField(manualReference, o);
		}
		synchronized (INC_SEMIPHORE) {
			DatabaseFactory.getDatabase().insert(ds, con);

			PreparedStatement ps = null;
			ResultSet rs = null;
			try {
				// LAST_INSERT_ID reports the id generated by the last insert on this connection,
				// so it must run on the same connection and under the same lock as the insert.
				ps = con.prepareStatement ("SELECT LAST_INSERT_ID()");
				rs = ps.executeQuery();
				if (rs.next()) {
					Number nextVal = (Number) rs.getObject(1);
					bean.setWithSetter(incField, nextVal.intValue());
					RelationshipUtil.updateChildren(bean, con);
					return nextVal.intValue();
				} else {
					throw new SQLException("Unexpected error: Last insert ID not found");
				}
			} catch (SQLException e) {
				throw new DatabaseException(e);
			} finally {
				DatabaseFactory.close(null, ps, rs);
			}
		}
	}

	private int incrementAndStoreWithSequence(DatabaseBean bean, String incField, Connection con) throws SQLException {

		// A blank sequence name is rejected before any statement runs.
		if (StringUtils.isBlank(bean.getSequenceName())) {
			throw new BeanException("Cannot increment and store. No sequence specified in bean class.");
		}

		ResultSet rs = null;
		try {
			String sql = DatabaseFactory.getDatabase().getNextSequenceStatement(bean.getSequenceName());
			rs = DatabaseFactory.getDatabase().executeStatement(sql, con);

			// The sequence supplies the key before the insert, so no lock is taken. store then
			// writes the bean with that key.
			if (rs.next()) {
				int nextId = rs.getInt(1);
				bean.setWithSetter(incField, nextId);
				store(bean, con);
				return nextId;
			} else
				throw new BeanException("Error retrieving nextval from sequence " + bean.getSequenceName());
		} finally {
			DatabaseFactory.close(null, rs);
		}
	}

	/**
	 * Saves the values of all the DatabaseBean type members of the bean,
	 * using a marker string for null values.
	 */
	Hashtable<String, Object> saveForeignKeys(DatabaseBean bean) {
		Hashtable<String, Object> hash = new Hashtable<String, Object>();
		String[] dbFieldNames = bean.getDatabaseFieldNames();
		for (String fieldName : dbFieldNames) {
			if (DatabaseBean.class.isAssignableFrom(bean.getGetterReturnType(fieldName))) {
				Object val = bean.getWithGetter(fieldName);
				// A Hashtable cannot hold null values, so a null member is saved as this marker
				// string. resaveForeignKeys turns the marker back into null.
				hash.put(fieldName, val == null ? "_!null!_" : val);
			}
		}

		return hash;
	}

	/**
	 * Sets back the values saved by saveForeignKeys
	 */
	void resaveForeignKeys(DatabaseBean bean, Hashtable hash) {
		Enumeration keys = hash.keys();
		while (keys.hasMoreElements()) {
			String key = (String)keys.nextElement();
			// This marker must match the one written in saveForeignKeys exactly. Any other saved
			// value is set back as it was.
			bean.setWithSetter(key, hash.get(key).equals("_!null!_") ? null : hash.get(key));
		}
	}

	private RuntimeException handleErrorDuringTransaction(Throwable t, Connection con) throws SQLException {
		// Rollback happens only when the connection is in a transaction.
		if (con != null && !con.getAutoCommit()) {
			con.rollback();
		}
		// A SQLException is rethrown unchanged and a RuntimeException is returned as it is. Any
		// other Throwable is wrapped in a BeanException for the caller to throw.
		if (t instanceof SQLException) {
			throw (SQLException)t;
		} else if (t instanceof RuntimeException) {
			return (RuntimeException) t;
		} else {
			return new BeanException(t);
		}
	}
}
