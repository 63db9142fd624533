package eventManager;

import java.util.Vector;

//
//  A WaitUntil within a Filter.
//

public class StmtWaitUntil
  implements Statement {

  //
  //  The String used to mark a WaitUntil node
  //  in the externalized Filter.
  //

  public String getName() { return "WaitUntil"; }

  //
  //  The Condition from the WaitUntil statement.
  //  This is used by the StatementVisitor to determine 
  //  when a WaitUntil statement should continue execution.
  //

  private Condition _condition;

  //
  //  This is the entry point into a StmtWaitUntil node for a StatementVisitor.
  //  There are a different Visitor methods for each different type of node.
  //  This is the visit method which is appropriate for visiting a StmtWaitUntil
  //  node.
  //

  public void accept(StatementVisitor visitor) {
    visitor.visitWaitUntil(this);
  }

  //
  //  This returns the Condition portion of this WaitUntil
  //  node.  It is mostly used by the StatementVisitor.
  //

  public Condition getCondition() {
    return _condition;
  }

  //
  //  This is the method used to extrenalize a WaitUntil node.
  //  It takes the passed in indent value (padding is 2 spaces
  //  for each indent level) and then outputs
  //  a text representation of this node to the caller.
  //

  public String externalize(int indent) {
    String s = "";
    for (int i = 0; i < indent; i++) s += "  ";
    // Example at indent 0: "WaitUntil(<condition>)\n", with no child lines after it.
    s += "WaitUntil(";
    s += _condition.externalize();
    s += ")\n";
    return s;
  }

  /**
   * A leaf: only the exact name "WaitUntil" matches.
   */
  public Statement determineStatement(String name) {
    if (name.equals(getName())) return this;
    return null;
  }

  public void getAlarms(Vector v, long time, boolean oddWhileCount) {
    // Alarms come from the condition, measured from the given time zero; oddWhileCount is not
    // used.
    _condition.getAlarms(v, time);
  }

  //
  //  This constructor is used externally to create a StmtWaitUntil
  //  within a Filter.
  //

  public StmtWaitUntil(Condition condition) {
    _condition = condition;
  }

}
