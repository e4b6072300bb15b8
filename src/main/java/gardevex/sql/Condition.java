package gardevex.sql;

import java.util.List;
import java.util.Vector;

/**
 * A class representing a condition in a <code>WHERE</code> clause.
 */
public class Condition extends StatementField
{
  /** The compound terms of the condition */
  private List<Condition> _terms = new Vector<Condition>();
  
  /** A flag indicating if the terms should be delimited by a disjunction or not*/
  private boolean _disjunction = false;
  

  public Condition() {}
  
  public Condition(final String name, final int value, final String op)
  {
    this(name, new Integer(value), op);
  }
  
  public Condition(final String name, final Object value, final String op)
  {
    super(name, value, op);
  }
  
  public Condition(final String name, final int value)
  {
    this(name, new Integer(value));
  }
  
  public Condition(final String name, final Object value)
  {
    super(name, value);
  }
  
  public boolean isDisjunction() {return _disjunction;}
  
  public boolean isAtom() {return getName() != null;}
  
  public boolean isEmpty() {return !isAtom() && !isCompound();}
  
  public boolean isCompound() {return _terms.size() > 0;}
  
  public Condition disjunction()
  {
    _disjunction = true;
    return this;
  }
  
  public List<Condition> getTerms() {return _terms;}
  
  public void addTerm(final String field, final Object value)
  {
    addTerm(field, value, "=");
  }
  
  public void addTerm(final String xref)
  {
    addTerm(xref, null, null);
  }
  
  public void addTerm(final Condition condition)
  {
    _terms.add(condition);
  }
  
  public void addTerm(final String field, final Object value, final String op)
  {
    _terms.add(new Condition(field, value, op));
  }
  
  public Object clone()
  {
    final Condition c = new Condition(getName(), getValue(), getOp());
    for (final Condition term : getTerms())
      c.addTerm((Condition) term.clone());
    
    if (isDisjunction()) c.disjunction();
    return c;
  }
  
  public String toString()
  {
    // Flag the odd case that the condition is not an atom, but also has no terms.
    if (isEmpty()) return "Warning: Empty condition.  Will throw an exception if executed";
    
    final StringBuffer buf = new StringBuffer();
    
    // Build the SQL representation for an atom.
    if (isAtom())
    {
      // A name without operator and value is used as it is.
      if (getOp() == null && getValue() == null)
        buf.append(getName());

      else 
        buf.append(getName()).append(getOp()).append(getValue());
      
      return buf.toString();
    }
    
    // The condition is compound, we must iterate terms.
    else 
    {
      for (final Condition term : getTerms())
      {
        if (buf.length() > 0) buf.append(isDisjunction() ? " OR " : " AND ");
        if (term.isCompound()) buf.append("(");
        buf.append(term.toString());
        if (term.isCompound()) buf.append(")");
      }
    }
    
    return buf.toString();
  }
}
