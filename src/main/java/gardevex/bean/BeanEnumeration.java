package gardevex.bean;

import java.sql.SQLException;
import java.util.Vector;

/**
 * An enumeration class for DatabaseBean objects.
 *
 *  
 */


public abstract class BeanEnumeration<E extends DatabaseBean> {

	/**
	 * Returns the next bean in the enumeration or null.
	 */

	public abstract E nextBean() throws SQLException;


	/**
	 * Reads the entire query response set, returning a vector of
	 * DatabaseBean.
	 */

	public Vector<E> getVector() throws SQLException {
		Vector<E> v = new Vector<E>();
		E bean;
		while ( ( bean = nextBean()) != null ) {
			v.add( bean );
		}
		return v;
	}


	/**
	 * Reads the entire query response set, returning a BeanVector of
	 * DatabaseBean.
	 */

	public BeanVector<E> getBeanVector() throws SQLException {
		BeanVector<E> v = new BeanVector<E>();
		E bean;
		while ( ( bean = nextBean()) != null ) {
			v.add( bean );
		}
		return v;
	}
}
