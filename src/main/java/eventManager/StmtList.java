package eventManager;

import java.util.Enumeration;
import java.util.Vector;

//
//  A List within a Filter.
//

public class StmtList
  implements Statement {

  //
  //  The String used to mark a List
  //  node in the externalized Filter.
  //

  public String getName() { return "List"; }

  //
  //  The list of child Statements which are to be executed
  //  within this List.
  //

  private Vector _statements;

  //
  //  Add a Statement to the List. 
  //

  public void addStatement(Statement statement) {
    synchronized (_statements) {
      _statements.addElement(statement);
    }
  }

  //
  //  Remove a Statement from the list.
  //

  public void removeStatement(Statement statement) {
    synchronized (_statements) {
      _statements.removeElement(statement);
    }
  }

  //
  //  This is the entry point into a List node for a StatementVisitor.
  //  There are a different Visitor methods for each different type of node.
  //  This is the visit method which is appropriate for visiting a List
  //  node.
  //

  public void accept(StatementVisitor visitor) {
    visitor.visitList(this);
  }
 
  //
  //  Returns an Enumeration of the child Statements of this List.
  //

  public Enumeration enumerateStatements() {
    synchronized (_statements) {
      // The lock covers creating the Enumeration, not walking it.
      return _statements.elements();
    }
  }

  //
  //  This is used to determine how many elements are in the
  //  List.
  //

  public int numStatements() {
    synchronized (_statements) {
      return _statements.size();
    }
  }

  //
  //  This method is used by the StatementVisitor to
  //  get a particular List element so that it can be executed.
  //

  public Statement getStatement(int index) {
    Statement result = null;
    synchronized (_statements) {
      // Valid indexes run from 0 to numStatements()-1.
      result = (Statement) _statements.elementAt(index);
    }
    return result;
  }

  //
  //  The StmtList does not have a Condition and so always returns
  //  null in response to this method.  It is here just to allow all of
  //  the nodes in the tree to be treated as Statements and also for
  //  external code to determine if a Statement (and its base node) has
  //  a Condition.
  //

  public Condition getCondition() {
    return null;
  }

  //
  //  This is the method used to extrenalize a List node.
  //  It takes the passed in indent value (padding is 2 spaces
  //  for each indent level) and then outputs
  //  a text representation of this node to the caller.
  //

  public String externalize(int indent) {
    String s = "";
    for (int i = 0; i < indent; i++) s += "  ";
    // Example at indent 1 with one Distribute child: "  {\n    Distribute\n  }\n".
    s += "{\n";
    synchronized (_statements) {
      for (Enumeration e = _statements.elements(); e.hasMoreElements();) {
        Statement statement = (Statement) e.nextElement();
        s += statement.externalize(indent+1);
      }
    }
    for (int i = 0; i < indent; i++) s += "  ";
    s += "}\n";
    return s;
  }

  public Statement determineStatement(String name) {
    int dot = name.indexOf(".");
    String currentName;
    if (dot == -1) currentName = name;
    else currentName = name.substring(0, dot);
    // A List segment must carry an index, e.g. "List[2]". A plain "List" returns null.
    int open = currentName.indexOf("[");
    if (open == -1) return null;

    //  Check to see if currentName matches the name
    //  of this Statement.  If it does, then either we
    //  are done, or we dig deeper.

    if (currentName.substring(0,open).equals(getName())) {

      //  If there is no dot in the name at all, then
      //  we are all done and can just return the (this)
      //  Statement which represents the currentName. 

      if (dot == -1) return this;

      //  There is a dot in the name, and therefore we
      //  need to dig further into things.
      //  Note that our current StrPos ends with an "[<int value>]."

      int close = currentName.indexOf("]");
      if (close == -1) return null;

      // A non-numeric index throws NumberFormatException. An index outside 0..size-1 makes
      // getStatement throw ArrayIndexOutOfBoundsException. Neither is caught here.
      Integer idx = Integer.valueOf(currentName.substring(open+1, close));
   
      // Example: "List[2].While" resolves "While" against child 2.
      return getStatement(idx.intValue()).determineStatement(name.substring(dot+1));
    }
    return null;
  }

  public void getAlarms(Vector v, long time, boolean oddWhileCount) {
  }

  //
  //  This constructor is used externally to create a List
  //  node in a Filter.
  //

  public StmtList() {
    _statements = new Vector();
  }

  //
  //  This constructor creates a List from the given
  //  Vector of Statements.
  //

  public StmtList(Vector statements) {
    // The given Vector is kept as is, not copied. Later changes to it show up in this List, and
    // its own lock guards the methods here.
    _statements = statements;
  }

}
