/*
 * Visitor over the five statement kinds built by InputFilterParser, one visit method each, plus
 * run and waiting checks, an Element externalization and alarm collection as a MapElem.
 */
package eventManager;

import core.Element;
import core.MapElem;

public interface StatementVisitor {

   public boolean run();
   public boolean isWaiting();
   public boolean checkWait();

   public void visitDistribute(StmtDistribute stmt);
   public void visitIfThen(StmtIfThen stmt);
   public void visitList(StmtList stmt);
   public void visitWaitUntil(StmtWaitUntil stmt);
   public void visitWhile(StmtWhile stmt);

   public Element externalize();
   
   public MapElem getAlarms();

}
