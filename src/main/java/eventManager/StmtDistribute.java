package eventManager;

import java.util.Vector;

/**
 * A leaf node: it distributes the event and ends. It has no condition, no child and no alarms.
 */
public class StmtDistribute implements Statement {

  //
  //  The String used to mark a Distribute
  //  node in the externalized Filter.
  //

  public String getName() { return "Distribute"; }

  //
  //  This is the entry point into a StmtDistribute node for a StatementVisitor.
  //  There are a different Visitor methods for each different type of node.
  //  This is the visit method which is appropriate for visiting a StmtDistribute
  //  node.
  //

  public void accept(StatementVisitor visitor) {
    visitor.visitDistribute(this);
  }

  //
  //  The StmtDistribute does not have a Condition and so always returns
  //  null in response to this method.  It is here just to allow all of
  //  the nodes in the tree to be treated as Statements and also for
  //  external code to determine if a Statement (and its base node) has
  //  a Condition.
  //

  public Condition getCondition() {
    return null;
  }

  //
  //  This is the method used to extrenalize a Distribute node.
  //  It takes the passed in indent value (padding is 2 spaces
  //  for each indent level) and then outputs
  //  a text representation of this node to the caller.
  //

  public String externalize(int indent) {
    // Example: indent 2 gives "    Distribute\n".
    String s = "";
    for (int i = 0; i < indent; i++) s += "  ";
    s += "Distribute\n";
    return s;
  }

  /**
   * Only the exact name "Distribute" matches. A leaf has no deeper path, so "Distribute.X" returns
   * null.
   */
  public Statement determineStatement(String name) {
    if (name.equals(getName())) return this;
    return null;
  }

  //
  //  A Distribute node sets no alarms.
  // 

  public void getAlarms(Vector v, long time, boolean oddWhileCount) {
  }

  //
  //  This constructor is used externally to create a StmtDistribute node
  //  in a Filter.
  //

  public StmtDistribute() {
  }

}
