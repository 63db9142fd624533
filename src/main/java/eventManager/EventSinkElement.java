/*
 * A visitable sink pairing an adapter with the method to invoke on it, plus an in-use flag.
 */
package eventManager;

import java.lang.reflect.Method;

public
interface EventSinkElement  extends EventElement {
    public String getName();
    public EventSinkAdapter getEventSinkAdapter();
    public Method getEventSinkMethod();
    public boolean isInUse();
    public void setInUse(boolean inUse);
}
