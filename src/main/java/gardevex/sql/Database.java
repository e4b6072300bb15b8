package gardevex.sql;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import gardevex.DateUtility;
import gardevex.FifoHashtable;
import gardevex.StringUtility;
import gardevex.Util;

/**
 * Superclass for all databases.  This is where any differences in syntax
 * are resolved between different databases.
 */
public abstract class Database
{
  /**
   * When true, select, insert, update and delete of a DatabaseStatement strip non-ASCII characters
   * from string values first.
   */
  private boolean _charFilter = true;
  private static Log log = LogFactory.getLog(Database.class);

  /**
   * int to indicate to the construct table routine in Installer
   * to construct the id manually, outside the database.
   */
  public static final int INCREMENT_MANUALLY = 1;

  /**
   * int to indicate to the construct table routine in Installer
   * to construct the id (and corresonding sequence and trigger)
   * using the native features of the database.
   */
  public static final int INCREMENT_WITH_SEQUENCE = 2;

  /**
   * int to indicate that the id will be omitted from the SQL statement and will
   * therefore be retrieved with a trigger.
   */
  public static final int INCREMENT_OMIT_ID = 3;


  /**
   * For databases use sequences.  This is used to indicate to the
   * construct table routine in Installer to construct the id (and
   * corresonding sequence and trigger) for you if you so desire.  The
   * truth is, you can overload this to do what you want and generate the
   * tables how you like them.
   */
  public abstract int getIncrementMethod();

  /**
   * Whether this database supports subqueries.
   */
  public boolean supportsSubqueries()
  {
    return false;
  }

  /**
   * Should execute this statement
   *
   * @param queryId Query ID, corresponds to key in database properties
   * @param keys Place holder field values, if any
   * @exception java.sql.SQLException if a database error occurs
   * @return Result set
   */
  @SuppressWarnings("unchecked")
  public RowSetDynaClassResultSet executePreparedStatement( String queryId, Object... keys )
    throws SQLException
  {
    return executeStatement( DatabaseFactory.getStatement( queryId ), keys );
  }

  /**
   * Should execute this statement
   *
   * @param query Statement
   * @param keys Place holder field values, if any
   * @exception java.sql.SQLException if a database error occurs
   * @return Result set
   */
  @SuppressWarnings("unchecked")
  public RowSetDynaClassResultSet executeStatement( String query, Object... keys )
    throws SQLException
  {
    Connection con = null;
    ResultSet rs = null;
    try {
      con = DatabaseFactory.getConnection( true );
      rs = executeStatement( query, con, keys );
      // The return value is built from rs before finally runs, so rs is read while the connection
      // is still open.
      return new RowSetDynaClassResultSet(rs);
    } finally {
      DatabaseFactory.close(con, rs);
    }
  }

  /**
   * Should execute this statement
   *
   * @param queryId Query ID, corresponds to key in database properties
   * @param con Connection to database
   * @param keys Place holder field values, if any
   * @exception java.sql.SQLException if a database error occurs
   * @return Result set
   */
  @SuppressWarnings("unchecked")
  public ResultSet executePreparedStatement( String queryId, Connection con, Object... keys )
    throws SQLException
  {
    return executeStatement( DatabaseFactory.getStatement( queryId ), con, keys );
  }

  /**
   * Should execute this statement
   *
   * @param query Statement
   * @param con Connection to database
   * @param keys Place holder field values, if any
   * @exception java.sql.SQLException if a database error occurs
   * @return Result set
   */
  @SuppressWarnings("unchecked")
  public ResultSet executeStatement( String query, Connection con, Object... keys )
    throws SQLException
  {
    // The statement stays open because the returned ResultSet reads from it; the caller owns
    // closing both.
    PreparedStatement ps = con.prepareStatement( query );
    if ( keys != null ) {
      for ( int i = 0; i < keys.length; i++ ) {
        // filterDates runs first so that objectConversion sees Timestamps, not Calendars. JDBC
        // parameters are numbered from 1. Null keys bind nothing.
        ps.setObject( i + 1, objectConversion( filterDates( keys[ i ] ) ) );
      }
    }
    return ps.executeQuery();
  }

  /**
   * Should execute this statement
   *
   * @param queryId Query ID, corresponds to key in database properties
   * @param keys Place holder field values, if any
   * @exception java.sql.SQLException if a database error occurs
   * @return Number of rows updated
   */
  @SuppressWarnings("unchecked")
  public int executePreparedUpdate( String queryId, Object... keys )
    throws SQLException
  {
    return executeUpdate( DatabaseFactory.getStatement( queryId ), keys );
  }

  /**
   * Should execute this statement
   *
   * @param query Statement
   * @param keys Place holder field values, if any
   * @exception java.sql.SQLException if a database error occurs
   * @return Number of rows updated
   */
  @SuppressWarnings("unchecked")
  public int executeUpdate( String query, Object... keys )
    throws SQLException
  {
    Connection con = null;
    ResultSet rs = null;
    try {
      con = DatabaseFactory.getConnection( true );
      return executeUpdate( query, con, keys );
    } finally {
      DatabaseFactory.close( con, rs );
    }
  }

  /**
   * Should execute this statement
   *
   * @param queryId Query ID, corresponds to key in database properties
   * @param con Connection to database
   * @param keys Place holder field values, if any
   * @exception java.sql.SQLException if a database error occurs
   * @return Number of rows updated
   */
  @SuppressWarnings("unchecked")
  public int executePreparedUpdate( String queryId, Connection con, Object... keys )
    throws SQLException
  {
    return executeUpdate( DatabaseFactory.getStatement( queryId ), con, keys );
  }

  /**
   * Should execute this statement
   *
   * @param query Statement
   * @param con Connection
   * @param keys Place holder field values, if any
   * @exception java.sql.SQLException if a database error occurs
   * @return Number of rows updated
   */
  @SuppressWarnings("unchecked")
  public int executeUpdate( String query, Connection con, Object... keys )
    throws SQLException
  {
    PreparedStatement ps = con.prepareStatement( query );
    try {
      if ( keys != null ) {
        for ( int i = 0; i < keys.length; i++ ) {
          ps.setObject( i + 1, objectConversion( filterDates( keys[ i ] ) ) );
        }
      }
      return ps.executeUpdate();
    } finally {
      // ps is closed here because nothing returned reads from it.
      DatabaseFactory.close( null, ps );
    }
  }

  /**
   * This is how to get an instance of the specific database implementation
   * that you want.  Like this
   * gardevex.sql.Database.getInstance( gardevex.sql.Oracle.class );
   *
   * @param dbclass Class object that refers to Oracle, Sybase, etc.
   * @return Returns the appropriate database.
   */
  public static Database getInstance(Class<? extends Database> dbclass) {
    Database t;
    try {
      // Needs an accessible no-argument constructor. Reflection failures are rethrown as
      // DatabaseException, which this method does not declare.
      t = (Database)dbclass.newInstance();
    }
    catch(IllegalAccessException e) {
      throw new DatabaseException(e.getMessage());
    }
    catch(InstantiationException e) {
      throw new DatabaseException(e.getMessage());
    }
    return t;
  }

  /**
   * To filter out errant characters.  If you have problems
   * where you character fields are getting truncated after
   * some value, set this.  The errant characters will be
   * erased and it will be smiles all around.
   */
  public Database setCharacterFilter(boolean on) {
    // Returns this so the call can be chained after getInstance.
    _charFilter = on;
    return this;
  }

  /**
   * Return the character filter.
   */
  public boolean getCharacterFilter() {
    return _charFilter;
  }


/* database calls */
  /**
   * Runs a select statement.  Note that ?s can be used
   * in Fields, Conditions, and Joins.  Note that the
   * select statement uses any group by and order by
   * clauses that are part of the passed statement.
   *
   * @param ds database statement to be executed
   */
  public final synchronized RowSetDynaClassResultSet select(DatabaseStatement ds)
    throws SQLException
  {
    Connection con = null;
    ResultSet rs = null;
    try {
      con = DatabaseFactory.getConnection( true );
      rs = select( ds, con );
      return new RowSetDynaClassResultSet(rs);
    } finally {
      DatabaseFactory.close( con, rs );
    }
  }

  /**
   * Runs a select statement given a bound connection.  Note that ?s can be used
   * in Fields, Conditions, and Joins.  Note that the
   * select statement uses any group by and order by
   * clauses that are part of the passed statement.
   *
   * @param ds database statement to be executed
   * @param con Connection (see getConnection)
   */
  public final synchronized ResultSet select( DatabaseStatement ds, Connection con )
    throws SQLException
  {
    // With the filter on, which is the default, ds is changed in place before the query is built.
    if ( _charFilter ) { filterIllegalCharacters( ds ); }
    List<Object> psfields = new ArrayList<Object>();
    String stmt = null;
    try {
      stmt = buildSelectStatement(ds, psfields);
      log.debug( getStatement( stmt, psfields ) );
      PreparedStatement ps = buildPreparedStatement( con, stmt, psfields );
      return ps.executeQuery();
    } catch(SQLException sqle) {
      if ( stmt != null ) {
        log.error( "Error running query: " + getStatement( stmt, psfields ) );
      }
      throw sqle;
    }
  }

  /**
   * Runs a select statement.  Note that ?s can be used
   * in Fields, Conditions, and Joins.  Note that the
   * select statement uses any group by and order by
   * clauses that are part of the passed union,
   * and applies them to the overall union as a whole.
   * A batch of union queries can be passed in.
   *
   * @param stmt the statements in the union to be executed
   */
  public final synchronized RowSetDynaClassResultSet select(Union stmt)
    throws SQLException
  {
    Connection con = null;
    ResultSet rs = null;
    try {
      con = DatabaseFactory.getConnection( true );
      rs = select( stmt, con );
      return new RowSetDynaClassResultSet(rs);
    } finally {
      DatabaseFactory.close( con, rs );
    }
  }

  /**
   * Runs a select statement given a bound connection.  Note that ?s can be used
   * in Fields, Conditions, and Joins.  Note that the
   * select statement uses any group by and order by
   * clauses that are part of the passed union,
   * and applies them to the overall union as a whole.
   * A batch of union queries can be passed in.
   *
   * @param stmt the statements in the union to be executed
   * @param con Connection (see getConnection)
   */
  public final synchronized ResultSet select(Union stmt, Connection con)
    throws SQLException
  {
    // A single-statement union runs as a plain select, so the union's own group by and order by
    // are not applied.
    if ( stmt.getNumberOfDatabaseStatements() == 1 ) {
      return select(stmt.getDatabaseStatement(0), con);
    }
    List<Object> psfields = new ArrayList<Object>();
    String query = null;
    try {
      query = buildSelectStatement( stmt, psfields );
      log.debug( getStatement( query, psfields ) );
      PreparedStatement ps = buildPreparedStatement( con, query, psfields );
      return ps.executeQuery();
    } catch(SQLException sqle) {
      if ( query != null ) {
        log.error( "Error running query: " + getStatement( query, psfields ), sqle );
      }
      throw sqle;
    }
  }

  /**
   * Runs an update statement.
   * @param ds database statement to be executed
   */
  public final synchronized int update(DatabaseStatement ds)
    throws SQLException
  {
    Connection con = null;
    try {
      con = DatabaseFactory.getConnection( true );
      return update( ds, con );
    } finally {
      DatabaseFactory.close( con );
    }
  }

  /**
   * Runs an update statement.
   * @param ds database statement to be executed
   * @param con Connection (see getConnection)
   */
  public final synchronized int update(DatabaseStatement ds, Connection con)
    throws SQLException
  {
    if ( _charFilter ) { filterIllegalCharacters( ds ); }
    List<Object> psfields = new ArrayList<Object>();
    PreparedStatement ps = null;
    String query = null;
    try {
      query = buildUpdateStatement( ds, psfields );
      log.debug( getStatement( query, psfields ) );
      ps = buildPreparedStatement( con, query, psfields );
      return ps.executeUpdate();
    } catch(SQLException sqle) {
      if ( query != null ) {
        log.error( "Error running query: " + getStatement( query, psfields ), sqle );
      }
      throw sqle;
    } finally {
      DatabaseFactory.close( null, ps );
    }
  }

  /**
   * Runs an insert statement.
   * @param ds database statement to be executed
   */
  public final synchronized int insert(DatabaseStatement ds)
    throws SQLException
  {
    Connection con = null;
    try {
      con = DatabaseFactory.getConnection( true );
      return insert( ds, con );
    } finally {
      DatabaseFactory.close( con );
    }
  }

  /**
   * Runs an insert statement.
   * @param ds database statement to be executed
   * @param con Connection (see getConnection)
   */
  public final synchronized int insert(DatabaseStatement ds, Connection con)
    throws SQLException
  {
    if ( _charFilter ) { filterIllegalCharacters( ds ); }
    List<Object> psfields = new ArrayList<Object>();
    PreparedStatement ps = null;
    String query = null;
    try {
      query = buildInsertStatement( ds, psfields );
      log.debug( getStatement( query, psfields ) );
      ps = buildPreparedStatement( con, query, psfields );
      return ps.executeUpdate();
    } catch(SQLException sqle) {
      if ( query != null ) {
        log.error( "Error running query: " + getStatement( query, psfields ), sqle );
      }
      throw sqle;
    } finally {
      DatabaseFactory.close( null, ps );
    }
  }

  /**
   * Runs a delete statement.
   * @param ds database statement to be executed
   */
  public final synchronized int delete(DatabaseStatement ds)
    throws SQLException
  {
    Connection con = null;
    try {
      con = DatabaseFactory.getConnection( true );
      return delete( ds, con );
    } finally {
      DatabaseFactory.close( con );
    }
  }

  /**
   * Runs a delete statement.
   * @param ds database statement to be executed
   * @param con Connection (see getConnection)
   */
  public final synchronized int delete(DatabaseStatement ds, Connection con)
    throws SQLException
  {
    if ( _charFilter ) { filterIllegalCharacters( ds ); }
    List<Object> psfields = new ArrayList<Object>();
    PreparedStatement ps = null;
    String query = null;
    try {
      query = buildDeleteStatement( ds, psfields );
      ps = buildPreparedStatement( con, query, psfields );
      log.debug( getStatement( query, psfields ) );
      return ps.executeUpdate();
    } catch(SQLException sqle) {
      if ( query != null ) {
        log.error( "Error running query: " + getStatement( query, psfields ), sqle );
      }
      throw sqle;
    } finally {
      DatabaseFactory.close( null, ps );
    }
  }

  /**
   * Returns a select statement for the database
   * statement.  Doesn't get applied against the
   * database.  Only used for printing statements.
   * @param ds database statement to be executed
   */
  public String getSelectStatement(DatabaseStatement ds)
    throws SQLException
  {
    List<Object> psfields = new ArrayList<Object>();
    return getStatement( buildSelectStatement( ds, psfields ), psfields );
  }

  /**
   * Returns an insert statement for the database
   * statement.  Doesn't get applied against the
   * database.  Only used for printing statements.
   * @param ds database statement to be executed
   */
  public String getInsertStatement(DatabaseStatement ds)
    throws SQLException
  {
    List<Object> psfields = new ArrayList<Object>();
    return getStatement( buildInsertStatement( ds, psfields), psfields );
  }

  /**
   * Returns an update statement for the database
   * statement.  Doesn't get applied against the
   * database.  Only used for printing statements.
   * @param ds database statement to be executed
   */
  public String printUpdateStatement(DatabaseStatement ds)
    throws SQLException
  {
    List<Object> psfields = new ArrayList<Object>();
    return getStatement( buildUpdateStatement( ds, psfields ), psfields );
  }

  /**
   * Returns a delete statement for the database
   * statement.  Doesn't get applied against the
   * database.  Only used for printing statements.
   * @param ds database statement to be executed
   */
  public String printDeleteStatement(DatabaseStatement ds)
    throws SQLException
  {
    List<Object> psfields = new ArrayList<Object>();
    return getStatement( buildDeleteStatement( ds, psfields ), psfields );
  }

  /**
   * By default, Offsets are not supported.  Overload this if
   * they are in your database.
   */
  protected boolean isOffsetImplemented()
  {
    return false;
  }

  /**
   * By default, limits aren't implemented as TOP.  This
   * works for Sybase.
   */
  protected boolean isLimitImplementedAsTop()
  {
    return false;
  }

  /**
   * By default, limits aren't implemented as an
   * additional rownum condition.  This
   * works for Oracle.
   */
  protected boolean isLimitImplementedAsRowNumCondition()
  {
    return false;
  }


  /**
   * Build a select statement given a database statement.
   *
   * @param ds statement to build query from
   * @param psfields an empty collections that gets populated with fields
   * @return a SQL query that could be put into a PreparedStatement
   */
  String buildSelectStatement(DatabaseStatement ds, List<Object> psfields)
    throws SQLException
  {
    // This builder never writes an offset clause, so any positive offset is rejected unless a
    // subclass reports offsets as implemented.
    if ( ds.getOffset() > 0 ) { // offsets
      if ( !isOffsetImplemented() ) {
        throw new DatabaseException( "Offsets are not supported on a " + getClass().getName() + " database" );
      }
    }

    // With a rownum-style limit, the limit becomes a condition. When there is an ORDER BY, the
    // sorted query is wrapped so rows are numbered after sorting: limit 10 gives "SELECT * FROM
    // (... ORDER BY x) WHERE rownum <= 10". The inner call runs with limit 0, so it does not wrap
    // again.
    if ( isLimitImplementedAsRowNumCondition() && ds.getLimit() > 0 ) { // limits
      // The limit and condition changes below are made on a new DatabaseStatement built from ds.
      ds = new DatabaseStatement( ds );
      if ( ds.getOrderBy() != null ) { // sort first, then limit
        int limit = ds.getLimit();
        ds.setLimit( 0 );
        return "SELECT * FROM (" + buildSelectStatement( ds, psfields ) + ") WHERE rownum <= " + limit;
      }
      ds.addCondition( "rownum <= " + ds.getLimit() );
    }
    
    String query = "SELECT ";
    
    // distinct?
    if ( ds.isDistinct() ) {
      query += "DISTINCT ";
    }

    // limits
    if (isLimitImplementedAsTop() && ds.getLimit() > 0) { //Sybase
      query += "TOP " + ds.getLimit() + " ";
    }

    query += Util.commaDelim( ds.getFieldNames() );

    // default all field selection
    if (ds.getFields().isEmpty())
      query += "*";

    // tables
    query += " FROM " + Util.commaDelim( ds.getTables() );

    // joins
    query += buildJoin(ds.getInnerJoins(), true, psfields);
    query += buildJoin(ds.getOuterJoins(), false, psfields);

    // conditions
    if ( !ds.getCondition().getTerms().isEmpty() ) {
      query += " WHERE " + buildCondition( ds.getCondition(), psfields );
    }

    // group bys
    if ( ds.getGroupBy() != null ) {
      query += " GROUP BY " + ds.getGroupBy();
    }

    // order bys
    if ( ds.getOrderBy() != null ) {
      query += " ORDER BY " + ds.getOrderBy();
    }

    return query;
  }

  /**
   * Build a select statement given a batch of union queries.
   *
   * @param u statement to build query from
   * @param psfields an empty collections that gets populated with fields
   * @return a SQL query that could be put into a PreparedStatement
   */
  String buildSelectStatement(Union u, List<Object> psfields)
    throws SQLException
  {
    // An empty union is rejected before any SQL is built.
    if (u.getNumberOfDatabaseStatements() == 0) {
      throw new SQLException("Union error: Empty vector");
    }

    StringBuffer query = new StringBuffer();
    for (int i=0; i < u.getNumberOfDatabaseStatements(); i++) {
      if (i > 0) {
        query.append(" UNION ");
        // UNION ALL keeps duplicate rows; plain UNION removes them.
        if (u.duplicatesAllowed()) {
          query.append("ALL ");
        }
      }
      
      String part = buildSelectStatement(u.getDatabaseStatement(i), psfields);
      // Each part is wrapped in parentheses, so a trailing ";" would break the text and is cut.
      if (part.endsWith(";"))
        part = part.substring(0, part.length()-1);

      query.append("(").append(part).append(")");
    }

    // no more than one of these
    if (u.getGroupBy() != null) {
      query.append(" GROUP BY ").append(u.getGroupBy());
    }

    if (u.getOrderBy() != null) {
      query.append(" ORDER BY ").append(u.getOrderBy());
    }
    
    return query.toString();
  }

  /* build an insert statement */
  String buildInsertStatement(DatabaseStatement ds, List<Object> psfields)
    throws SQLException
  {
    if ( ds.getTables().size() > 1 ) {
      log.warn( "Database statement used to Insert has more than one table.  Only the first will be used." );
    }
    
    // Only the first table is used.
    String query = "INSERT INTO " + ds.getTables().get(0) + " (";
    query += Util.commaDelim( ds.getFieldNames() );

    // anticipating an embedded query
    DatabaseStatement subquery = null;
    StringBuffer values = new StringBuffer();
    
    // fields/values
    for (StatementField field : ds.getFields()) {
      
      if (values.length() > 0) {
        values.append(", ");
      }
      
      // value isn't specified
      if (field.getValue() == null) {
        values.append("NULL");
      }
      
      // oooh, embedded query
      else if (field.getValue() instanceof DatabaseStatement) {

        // only one embedded query allowed
        if (subquery != null) {
          throw new SQLException("This database only supports one embedded query on inserts.");
        }
        
        subquery = (DatabaseStatement)field.getValue();

        // it should have only one field
        if (subquery.getFields().size() != 1) {
          throw new SQLException("Subqueries must have exactly one field.");
        }

        // Only the subquery's single field name goes into the value list; that column supplies
        // this field's value.
        values.append(subquery.getFields().get(0).getName());
      }

      // normal field.
      else {
        values.append("?");
        psfields.add(field.getValue());     
      }
    }

    if (subquery == null) { //normal insert
      // Plain inserts end in ";".
      return query + ") VALUES (" + values.toString() + ");";
    }
    else { //insert with query
      query += ") SELECT " + values.toString() + " FROM ";
      
      String innersql = buildSelectStatement(subquery, psfields);

      // reuse everything after the subquery's FROM
      return query + innersql.substring(innersql.toUpperCase().indexOf(" FROM ") + 6);
    }
  }

  /* build an update statement */
  String buildUpdateStatement(DatabaseStatement ds, List<Object> psfields)
    throws SQLException
  {
    if ( ds.getTables().size() > 1 ) {
      log.warn( "WARNING: Database statement used to Delete has more than one table.  Only the first will be used." );
    }

    String query = "UPDATE " + ds.getTables().get(0) + " SET ";

    List<StatementField> fields = ds.getFields();
    for (int i=0; i < fields.size(); i++) {

      if (i != 0)
        query += ", ";

      StatementField field = fields.get(i);

      query += field.getName();

      // not specifying value?
      if (field.getValue() == null) {
        // A name that already contains "=" carries its own assignment, such as "n=n+1", and is
        // used as is.
        if (field.getName().indexOf("=") == -1)
          query += "=NULL"; 
      }

      // a subquery
      else if (field.getValue() instanceof DatabaseStatement) {

        String innersql = 
               buildSelectStatement((DatabaseStatement)field.getValue(), psfields);

        // get rid of the trailing ;
        if (innersql.endsWith(";"))
          innersql = innersql.substring(0, innersql.length()-1);
        
        query += "=(" + innersql + ")";
      }

      // normal field
      else {
        query += "=?";
        psfields.add(field.getValue());
      }
    }

    // conditions (usually)
    if (!ds.getCondition().getTerms().isEmpty()) {
      query += " WHERE " + buildCondition( ds.getCondition(), psfields );
    }

    return query;
  }

  /* build a delete statement */
  String buildDeleteStatement(DatabaseStatement ds, List<Object> psfields)
    throws SQLException
  {
    if ( ds.getTables().size() > 1 ) {
      log.warn( "WARNING: Database statement used to Delete has more than one table.  Only the first will be used.\n\n" );
    }

    // WHERE is always written, and buildCondition throws on an empty condition, so a delete with
    // no conditions fails with "Condition is empty." instead of removing every row.
    return "DELETE FROM " + ds.getTables().get(0) + " WHERE " + buildCondition(ds.getCondition(), psfields) + ";";
  }

  String
  buildJoin(FifoHashtable<String, ?> joins, boolean inner, List<Object> psfields)
    throws SQLException
  {
    StringBuffer buf = new StringBuffer();
    for (String table : joins.getKeys()) {
      buf.append(inner ? " INNER JOIN " : " LEFT OUTER JOIN ").append(table).append(" ON ");
      // A String join condition is written verbatim; a Condition join binds its values into
      // psfields.
      if (joins.get(table) instanceof String) {
        buf.append((String)joins.get(table));
      }
      else if (joins.get(table) instanceof Condition) {
        buf.append(buildCondition((Condition)joins.get(table), psfields));
      }
    }
    return buf.toString();
  }

  String buildCondition(Condition c, List<Object> psfields)
    throws SQLException
  {
    // select and update check for terms before calling, so an empty condition reaching here is an
    // error.
    if (c.isEmpty()) {
      throw new SQLException("Condition is empty.");
    }

    String query = "";
    // just the term
    if (c.isAtom()) {

      // field is null ****************************/
      if (c.getValue() == null) {
        query += c.getName();

        // A name containing "=" carries the whole test. Otherwise a null value with "=" becomes
        // "is null", with "!=" or "<>" becomes "is not null", and any other op writes the name
        // alone.
        if (c.getName().indexOf("=") == -1 
            && c.getOp() != null) { //that way it can be set in the name, too.
          if (c.getOp().equals("=")) {
            query += " is null";
          }
          else if (c.getOp().equals("!=") || c.getOp().equals("<>")) {
            query += " is not null";
          }
        }
      }

      // a vector of values ****************************
      else if (c.getValue() instanceof Collection) {
        // The values are copied because getRanges removes the ones it turns into ranges; the
        // condition's own collection is left as given.
        List<Object> v = new Vector<Object>((Collection)c.getValue());

        if (v.size() == 0) {
          throw new SQLException("Vector of possible values for " + c.getName() + " is empty.");
        }

        // Runs of five or more consecutive integers become literal range tests, and whatever is
        // left goes into a bound IN list. Values 1 to 7 plus 10 on a conjunctive "id" give
        // "((id>=1 AND id<=7) OR id IN (?))", with 10 added to psfields. If every value falls into
        // ranges, no IN clause is written.
        FifoHashtable ranges = getRanges(v, 5);

        boolean outerParen = ranges.size() > 1 && !c.isDisjunction();
        outerParen = outerParen || (ranges.size() == 1 && v.size() > 0 && !c.isDisjunction());
        if (outerParen) { query += "("; }

        Enumeration keys = ranges.keys();
        while (keys.hasMoreElements()) {
          boolean innerParen = ranges.size() != 1 || v.size() > 0 || c.isDisjunction();
          //for the first range only if no other condition
          
          int start = (Integer)keys.nextElement();
          int finish = (Integer)ranges.get(start);

          // write out the range
          if (innerParen) {
            query += "(";
          }

          // Range bounds are written into the SQL text, not bound, so they add nothing to
          // psfields.
          query += c.getName() + ">=" + start + " AND " + c.getName() + "<=" + finish;
          if (innerParen) {
            query += ")";
          }

          if (keys.hasMoreElements()) {
            query += " OR ";
          }
          
        }
        if (ranges.size() > 0 && v.size() > 0) {
          query += " OR ";
        }
        if (v.size() > 0) {
          query += c.getName() + " IN (";
          for (int i=0; i < v.size(); i++) { //the (?s)
            if (i > 0) { query += ", "; }
            query += "?";
            psfields.add(v.get(i));
          }
          query += ")";
        }

        if (outerParen) { query += ")"; }
      }

      // operation from name ****************************
      else {
        // This rewrites the op on the passed condition itself, so later builds of the same
        // condition see "<>".
        if (c.getOp().equals("!=")) 
          c.setOp("<>"); //to be agnostic
        
        if (c.getOp().equals("=")
            || c.getOp().equals("<>")
            || c.getOp().equals(">")
            || c.getOp().equals(">=")
            || c.getOp().equals("<=")
            || c.getOp().equals("<")
            || c.getOp().equals("!=")
            ) {
          query += c.getName() + c.getOp();
        }
        else {
          // Word operators such as LIKE need spaces around them; symbol operators are written
          // tight.
          query += c.getName() + " " + c.getOp() + " ";
        }

        // subquery ****************************
        if (c.getValue() instanceof DatabaseStatement) {
          String innersql = 
                 buildSelectStatement((DatabaseStatement)c.getValue(), psfields);

          //get rid of the trailing ;
          if (innersql.endsWith(";"))
            innersql = innersql.substring(0, innersql.length()-1);
        
          query += "(" + innersql + ")";
        }

        // plain old value ****************************
        else {
          query += "?";
          psfields.add(c.getValue());
        }
      }
    }

    // dissect the condition        
    else {
      for (Iterator termIterator = c.getTerms().iterator(); termIterator.hasNext();) {
        Condition nextTerm = (Condition)termIterator.next();
        // Single-term wrappers are unwrapped, so nesting alone adds no parentheses.
        while (nextTerm.getTerms().size() == 1) {
          nextTerm = nextTerm.getTerms().get(0);
        }
        
        if (StringUtils.isNotEmpty(query)) { query += (c.isDisjunction() ? " OR " : " AND "); }
        // Parentheses are added only when a multi-term child joins its terms differently from this
        // level. Children of the same kind flatten: a AND (b AND c) gives "a AND b AND c".
        boolean parenWrap = (nextTerm.getTerms().size() > 1 && c.isDisjunction() != nextTerm.isDisjunction());
        if (parenWrap) { query += "("; }
        query += buildCondition(nextTerm, psfields);
        if (parenWrap) { query += ")"; }
        
      }
    }
    return query;
  }

  /**
   * Pulls runs of at least minsize consecutive Integers out of ints and returns them as start to
   * end pairs, in the order found. ints is changed: every value that went into a run is removed.
   * Non-Integer entries are ignored and stay in the list. With [1, 2, 3, 4, 5, 9] and minsize 5
   * the result is {1=5} and ints is left as [9]. If ints holds no Integer, the result is empty.
   */
  FifoHashtable getRanges(List<Object> ints, int minsize) 
  {
    int high = -1;
    int low = -1;
    Iterator<Object> iter = ints.iterator();
    while(iter.hasNext()) {
      Object obj = iter.next();
      if (!(obj instanceof Integer))
        continue;
      int in = (Integer)obj;
      if (high == -1 || in > high)
        high = in;
      if (low == -1 || in < low)
        low = in;
    }

    int trav = low;

    FifoHashtable<Integer, Integer> hash = new FifoHashtable<Integer, Integer>();
    
    if (trav == -1)
      return hash;

    for (;trav <= high;) {
      // Advance while the next integer is present, so trav ends one past the current run.
      while (ints.contains(trav))
        ++trav;

      if (trav - low >= minsize) {
        hash.put(low, trav-1);
        for (int i=low; i < trav; i++)
          ints.remove(Integer.valueOf(i));
      }

      // Skip the gap up to the next present value or to high; that value starts the next run.
      while (trav < high && !ints.contains(trav))
        ++trav;
      
      low = trav;
    }
    
    return hash;
  }        

  /**
   * Returns prepared statement.
   */
  PreparedStatement buildPreparedStatement(Connection con, String query,
                                           List<Object> psfields)
    throws SQLException
  {
    // Binds psfields in list order to parameters 1 to n, after the same date filtering and
    // conversion used for logging.
    PreparedStatement ps = con.prepareStatement(query);
    for (int i=0; i < psfields.size(); i++) {
      ps.setObject(i + 1, objectConversion(filterDates(psfields.get(i))));
    } 
    return ps;
  }

  ////////////////////////////////////////////////////////
  // FEATURES
  ////////////////////////////////////////////////////////
  
  /* return whether this database supports transactions or not */
  public boolean supportsTransactions()
    throws SQLException
  {
    Connection con = null;
    try {
      con = DatabaseFactory.getConnection(true);
      // A connection is opened only to read the driver metadata, and is closed again.
      return con.getMetaData().supportsTransactions();    
    } finally {
      DatabaseFactory.close(con);
    }
  }

  /* get a sequence */
  public String getNextSequenceStatement(String sequenceName) {
    // Something like select nextval from sequencename
    return "select nextval from " + sequenceName;
  }


  ////////////////////////////////////////////////////////
  // Miscellaneous helpful routines
  ////////////////////////////////////////////////////////

  /* overloadable for data conversion */
  protected Object objectConversion(Object obj) { return obj; }

  /* to make dates okay */
  Object filterDates(Object o) {

    // sql dates
    if ( o instanceof Date 
         || o instanceof Time 
         || o instanceof Timestamp ) {

      return o;

    }
    
    // java dates
    else if ( o instanceof java.util.Date ) {
      java.util.Date d = (java.util.Date)o;
      // A java.util.Date keeps its millisecond instant as a Timestamp.
      return new Timestamp( d.getTime() );
    }

    // a calendar
    else if ( o instanceof Calendar ) {
      
      // If we have a calendar, we have to adjust for its time zone
      // relative to the default timezone.
      Calendar thisCalendar = (Calendar)o;      
      
      // Taking into account daylight savings time we
      // need to evaluate what the default timezone offset is for the specific day
      // and what the offset is for the timezone we're in
      long defaultTimezoneOffset = TimeZone.getDefault().getOffset(thisCalendar.getTimeInMillis());
      long thisTimezoneOffset = thisCalendar.getTimeZone().getOffset(thisCalendar.getTimeInMillis());
      // Shifts the instant by the difference between the calendar's zone and the default zone, so
      // the Timestamp shows the calendar's wall-clock time in the default zone. A calendar at
      // 12:00 in UTC+2 with a UTC default gives a delta of +2h and a Timestamp of 12:00 UTC. Both
      // offsets are taken at this instant, so daylight saving on that day is counted.
      long delta = thisTimezoneOffset - defaultTimezoneOffset;
      
      return new Timestamp(thisCalendar.getTimeInMillis() + delta);
    }

    return o;

  }

  /**
   * Returns the sql statement as text.  No prepared statements here.
   *
   * @param query SQL query
   * @param psfields Fields to replace ?s
   */
  String getStatement(String query, List<Object> psfields) {
    // Text form used only for logging and the print methods. Each value in psfields, after the
    // same date filtering and conversion used for binding, replaces a ? in list order.
    StringUtility su = new StringUtility(query);
    su.startPointer();

    for (Object field : psfields) {
      Object obj = objectConversion(filterDates(field));
      if (obj == null) {
        su.searchAndReplace("?", "NULL");
      }
      else if (obj instanceof Number) {
        su.searchAndReplace("?", obj.toString());
      }
      else if (obj instanceof java.util.Date) {
        DateUtility du = new DateUtility((java.util.Date)obj);
        // Dates print as year-MM-dd H:mm:ss, with milliseconds only when nonzero, padded to three
        // digits. MONTH is zero-based, hence the "< 9" test and the +1. Five milliseconds print as
        // ".005".
        String sqldate = du.get(Calendar.YEAR) + "-"; 
        if (du.get(Calendar.MONTH) < 9)
          sqldate += "0";
        sqldate += (du.get(Calendar.MONTH) + 1) + "-";
        if (du.get(Calendar.DATE) < 10)
          sqldate += "0";
        sqldate += du.get(Calendar.DATE) + " " + du.get(Calendar.HOUR_OF_DAY) + ":";
        if (du.get(Calendar.MINUTE) < 10)
          sqldate += "0";
        sqldate += du.get(Calendar.MINUTE) + ":";
        if (du.get(Calendar.SECOND) < 10)
          sqldate += "0";
        sqldate += du.get(Calendar.SECOND);
        if (du.get(Calendar.MILLISECOND) > 0) {
          sqldate += ".";
          if (du.get(Calendar.MILLISECOND) < 10)
            sqldate += "0";
          if (du.get(Calendar.MILLISECOND) < 100)
            sqldate += "0";
          sqldate += du.get(Calendar.MILLISECOND);
        }
        su.searchAndReplace("?", "'" + sqldate + "'");
      }
      else {
        su.searchAndReplace("?", "'" + obj.toString() + "'");
      }
    }

    return su.toString();
  }

  /**
   * Strips every char at or above 128 from the String values of fields and of the condition's
   * direct terms. Nested terms and collection values are not visited. "café" becomes "caf". ds is
   * changed in place.
   */
  void filterIllegalCharacters(DatabaseStatement ds) {
    // filter fields
    Iterator<StatementField> fieldIterator = ds.getFields().iterator();
    while (fieldIterator.hasNext()) {
      StatementField field = fieldIterator.next();
      if (field.getValue() == null || !(field.getValue() instanceof String))
        continue;

      String value = (String)field.getValue();
      StringBuffer buf = new StringBuffer();
      for (int j=0; j < value.length(); j++) {
        if (value.charAt(j) < 128)
          buf.append(value.charAt(j));
      }
      field.setValue(buf.toString());
    }

    // filter conditions
    Iterator<Condition> conditionsIterator = ds.getCondition().getTerms().iterator();
    while (conditionsIterator.hasNext()) {
      Condition condition = conditionsIterator.next();
      if (condition.getValue() == null || !(condition.getValue() instanceof String))
        continue;
      String value = (String)condition.getValue();
      StringBuffer buf = new StringBuffer();
      for (int j=0; j < value.length(); j++) {
        if (value.charAt(j) < 128)
          buf.append(value.charAt(j));
      }
      condition.setValue(buf.toString());
    }
  }

}
