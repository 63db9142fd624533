package eventManager;

import scheduler.Action;

//
//  The Action scheduled by StatementVisitorImpl.schedule() which
//  notifies the filter identified by hashKey when the alarm fires.
//

class InputFilterVisitorAlarm
  extends Action {
  private final String hashKey;

  /**
   * Holds only the key; the registry finds the filter when the alarm fires.
   */
  public void doIt() {
    EventSourceRegistryImpl.getRegistry().notifyFilter(hashKey);
  }

  InputFilterVisitorAlarm(String hashKey, String name) {

    super(name);

    this.hashKey = hashKey;
  }
}
