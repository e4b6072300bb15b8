package gardevex.bean;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * BeanListChangeJournal tracks the changes that have been made
 * to a list of beans.  It can also insert, delete, and edit beans
 * of a list that have been loaded.  The "list" can be
 * considered any object collection that has one bean type (called
 * the child type) that is related to the parent bean (or bean list)
 * that loaded that bean list by a foreign key.
 *
 *  
 */


class BeanListChangeJournal {

	/**
	 * Keyed by foreign key, each value is a cloned snapshot of the children as last made current.
	 * Every diff is computed against it.
	 */
	private Map<ForeignKey, List> _loadedChildren = new HashMap<ForeignKey, List>();


	/**
	 *  Executes all of the changes pending for the given foreign key and list.
	 *
	 */

	public <T extends DatabaseBean> void executeChanges( ForeignKey<T> key, List<T> newList ) throws SQLException {

		// find all the removals

		for ( T bean : getRemovals( key, newList )) {
			// delete data in database
			BeanPersister.getInstance().delete( bean );
		}

		// handle modifications

		for ( T bean : getChanges( key, newList )) {
			// Changes are only found for beans equal to a snapshot bean, so the new list must hold
			// beans that compare equal to the loaded ones.
			BeanPersister.getInstance().edit( bean );
		}

		// handle additions
		// if there is only one primary key, check to see if it is an integer
		// and if not positive, increment and store

		for ( T bean : getAdditions( key, newList )) {
			boolean incrementAndStore = false;
			if ( bean.getPrimaryKey().size() == 1 ) {
				// Primitive key types report their names as "int" and "long".
				Class c = bean.getGetterReturnType( bean.getPrimaryKey().get( 0 ));
				if ( c.getName().equals( "int" ) || c.getName().equals( "long" ) ||
					 c.equals( Integer.class ) || c.equals( Long.class )) {
					// The key is narrowed to int. A key of zero or less is treated as unassigned,
					// so a new key is generated instead of storing the given one.
					int value = ((Number) bean.getWithGetter( bean.getPrimaryKey().get( 0 ))).intValue();
					incrementAndStore = ( value <= 0 );
				}
			}
			if ( incrementAndStore ) {
				BeanPersister.getInstance().incrementAndStore( bean );
			} else {
				BeanPersister.getInstance().store(bean);
			}
		}

		// make the current list the new list

		makeCurrent( key, newList );
	}



	/**
	 *  Executes all of the changes pending for the given foreign key and list.
	 * This method re-uses the given connection.
	 */

	public <T extends DatabaseBean> void executeChanges( ForeignKey<T> key, List<T> newList, Connection con ) throws SQLException {

		// find all the removals

		for ( T bean : getRemovals( key, newList )) {
			// delete data in database
			BeanPersister.getInstance().delete( bean, con );
		}

		// handle modifications

		for ( T bean : getChanges( key, newList )) {
			BeanPersister.getInstance().edit( bean, con );
		}

		// handle additions
		// if there is only one primary key, check to see if it is an integer
		// and if not positive, increment and store

		for ( T bean : getAdditions( key, newList )) {
			boolean incrementAndStore = false;
			if ( bean.getPrimaryKey().size() == 1 ) {
				Class c = bean.getGetterReturnType( bean.getPrimaryKey().get( 0 ));
				if ( c.getName().equals( "int" ) || c.getName().equals( "long" ) ||
					 c.equals( Integer.class ) || c.equals( Long.class )) {
					int value = ((Number) bean.getWithGetter( bean.getPrimaryKey().get( 0 ))).intValue();
					incrementAndStore = ( value <= 0 );
				}
			}
			if ( incrementAndStore ) {
				BeanPersister.getInstance().incrementAndStore( bean, con );
			} else {
				BeanPersister.getInstance().store( bean, con );
			}
		}

		// make the current list the new list

		makeCurrent( key, newList );
	}


	/**
	 * Records a copy of the given list as the current state, with no changes pending
	 */

	public <T extends DatabaseBean> void makeCurrent( ForeignKey<T> key, List<T> children ) {
		// Beans are cloned so later edits through the caller's list leave the snapshot untouched.
		// Without the copy, changed() would compare each bean with itself and find nothing.
		_loadedChildren.put( key, dupList( children ));
	}


	/**
	 * Duplicates a list, cloning each bean
	 */

	private <T extends DatabaseBean> List<T> dupList( List<T> list ) {
		List<T> listCopy = new ArrayList<T>();
		for ( T bean : list ) {
			listCopy.add((T) bean.clone() );
		}
		return listCopy;
	}


	/**
	 * Return a list of the additions in the new list
	 */

	private <T extends DatabaseBean> List<T> getAdditions( ForeignKey<T> key, List<T> newList ) {
		List<T> oldList = _loadedChildren.get( key );
		if ( oldList == null ) {
			// With no snapshot for this key, every bean is an addition and there are no removals
			// or changes.
			return new ArrayList<T>( newList );
		}
		List<T> additions = new ArrayList<T>();
		for ( T newChild : newList ) {
			// Membership is decided by the beans' equals(), not by field values.
			if ( !oldList.contains( newChild )) {
				additions.add( newChild );
			}
		}
		return additions;
	}


	/**
	 * Return a list of the removals from the old list
	 */

	private <T extends DatabaseBean> List<T> getRemovals( ForeignKey<T> key, List<T> newList ) {
		List<T> oldList = _loadedChildren.get( key );
		if ( oldList == null ) {
			return new ArrayList<T>();
		}
		List<T> removals = new ArrayList<T>();
		for ( T oldChild : oldList ) {
			if ( !newList.contains( oldChild )) {
				removals.add( oldChild );
			}
		}
		return removals;
	}


	/**
	 * Return a list of the new versions of the changed items
	 */

	private <T extends DatabaseBean> List<T> getChanges( ForeignKey<T> key, List<T> newList ) {
		List<T> oldList = _loadedChildren.get( key );
		if ( oldList == null ) {
			return new ArrayList<T>();
		}
		List<T> changes = new ArrayList<T>();
		for ( T oldChild : oldList ) {
			// indexOf pairs each old bean with its equal in the new list, and changed() then
			// compares their field values.
			int index = newList.indexOf( oldChild );
			if ( index != -1 ) {
				T newChild = newList.get( index );
				if ( changed( oldChild, newChild )) {
					changes.add( newChild );
				}
			}
		}
		return changes;
	}


	/**
	 * Returns true if two beans of the same type have different values in the database
	 */

	private boolean changed( DatabaseBean one, DatabaseBean two ) {
		// Only database fields are compared, via getters. Two nulls count as unchanged.
		for ( int i = 0; i < one.getDatabaseFieldNames().length; i++ ) {
			String field = one.getDatabaseFieldNames()[i];
			if ( one.getWithGetter( field ) == null ) {
				if ( two.getWithGetter( field ) != null ) return true;
			} else if ( !one.getWithGetter( field ).equals( two.getWithGetter( field ))) {
				return true;
			}
		}
		return false;
	}
}
