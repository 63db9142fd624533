package eventManager;

import scheduler.Action;

//
//  The Action scheduled by StatementVisitorImpl.schedule() which
//  notifies the filter identified by hashKey when the alarm fires.
//

class StatementVisitorImpl$1
  extends Action {
  private final StatementVisitorImpl outerVisitor;
  private final String hashKey;

  public void doIt() {
    EventSourceRegistryImpl.getRegistry().notifyFilter(hashKey);
  }

  StatementVisitorImpl$1(StatementVisitorImpl visitor, String hashKey, String name) {

    super(name);

    this.hashKey = hashKey;
    this.outerVisitor = visitor;
    initialize(visitor, name);
  }

  private final void initialize(StatementVisitorImpl visitor, String name) {}
}
