/*
 * Common contract for parsed statements: a name, visitor dispatch, a condition, externalizing with
 * a space count, lookup by id and alarm collection.
 */
package eventManager;

import java.util.Vector;

public interface Statement {

   public String    getName();
   public void      accept(StatementVisitor v);
   public Condition getCondition();
   public String    externalize(int spaceCount);
   public Statement determineStatement(String id);

   public void getAlarms(Vector v, long time, boolean oddWhileCount);

}
