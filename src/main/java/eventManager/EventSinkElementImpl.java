/*
 * Holds an adapter, the method events are invoked through, and an in-use flag; accept passes the
 * element itself to the visitor.
 */
package eventManager;

import java.lang.reflect.Method;

public final
class EventSinkElementImpl  implements EventSinkElement {
	private String _eventSinkName;
	private Method _eventSinkMethod;
	private EventSinkAdapter _eventSinkAdapter;
	private boolean _inUse;
	
public String getName() {
	return _eventSinkName;
}

public EventSinkAdapter getEventSinkAdapter() {
	return _eventSinkAdapter;
}

public Method getEventSinkMethod() {
	return _eventSinkMethod;
}

public void accept(EventElementVisitor visitor) {
	visitor.operation(this);
}

public boolean isInUse() {
	return _inUse;
}

public void setInUse(boolean inUse) {
	_inUse = inUse;
} 

public EventSinkElementImpl(EventSinkAdapter adapter, Method eventSinkMethod) {
	_inUse = false;
	// The name joins the adapter name and the method name, e.g. Logger and logStatus give
	// Logger::logStatus; new elements start not in use.
	_eventSinkName = adapter.getName() + "::" + eventSinkMethod.getName();
	_eventSinkAdapter = adapter;
	_eventSinkMethod = eventSinkMethod;
}
}
