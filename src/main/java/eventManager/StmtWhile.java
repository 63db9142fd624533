package eventManager;

import java.util.Date;
import java.util.Vector;

//
//  A While within a Filter.
//

public class StmtWhile
  implements Statement {

  //
  //  The String used to mark a While
  //  node in the externalized Filter.
  //

  public String getName() { return "While"; }

  //
  //  The Condition and Statement portions of 
  //  the While.
  //

  private Condition _condition;
  private Statement _statement;

  //
  //  This is the entry point into a StmtWhile node for a StatementVisitor.
  //  There are a different Visitor methods for each different type of node.
  //  This is the visit method which is appropriate for visiting a StmtWhile
  //  node.
  //

  public void accept(StatementVisitor visitor) {
    visitor.visitWhile(this);
  }

  //
  //  This returns the Condition portion of this While
  //  node.  It is mostly used by the StatementVisitor.
  //

  public Condition getCondition() {
    return _condition;
  }

  //
  //  This returns the Statement portion of this While
  //  node.  It is mostly used by the StatementVisitor.
  //

  public Statement getStatement() {
    return _statement;
  }

  //
  //  This is the method used to extrenalize a StmtWhile node.
  //  It takes the passed in indent value (padding is 2 spaces
  //  for each indent level) and then outputs
  //  a text representation of this node to the caller.
  //

  public String externalize(int indent) {
    String s = "";
    for (int i = 0; i < indent; i++) s += "  ";
    // Example at indent 0: "While(<condition>)\n", then the body at indent 1.
    s += "While(";
    s += _condition.externalize();
    s += ")\n";
    s += _statement.externalize(indent+1);
    return s;
  }

  /**
   * Same path rule as IfThen: "While.IfThen" matches "While" and passes "IfThen" to the body. A
   * bare "While" returns this node, which is how a popped run stack resumes the loop.
   */
  public Statement determineStatement(String name) {
    int dot = name.indexOf(".");
    String currentName;
    if (dot == -1) currentName = name;
    else currentName = name.substring(0, dot);

    //  Check to see if currentName matches the name
    //  of this Statement.  If it does, then either we
    //  are done, or we dig deeper.

    if (currentName.equals(getName())) {

      //  If there is no dot in the name at all, then
      //  we are all done and can just return the (this)
      //  Statement which represents the currentName. 

      if (dot == -1) return this;

      //  There is a dot in the name, and therefore we
      //  need to dig further into things.

      return _statement.determineStatement(name.substring(dot+1));
    }
    return null;
  }

  public void getAlarms(Vector v, long time, boolean oddWhileCount) {
    // Only on an odd count does this add an alarm, 1000 ms after the current time, e.g. now=5000
    // gives 6000. An even count adds nothing.
    if (oddWhileCount) {
      Date date = new Date();
      v.addElement(new Long(date.getTime() + 1000));
    }
  }

  //
  //  This constructor is used externally to create a StmtWhile
  //  node in a Filter.
  //

  public StmtWhile(Condition condition, Statement statement) {
    _condition = condition;
    _statement = statement;
  }

}
