/*
 * Joins a set of event sources to a set of sinks for a chosen set of event types, and is itself a
 * sink that the sources call. addConnection runs the source's access check, marks the sinks in
 * use, then visits each source to enable the event types and register this connection;
 * removeConnection reverses that. Incoming events enter acceptEvent and must match a type. They
 * then pass an optional input filter, run through the registry, and the output filter, before the
 * distributer invokes each sink. The constructor resolves acceptEvent and creates the distributer
 * that later calls rely on.
 */
package eventManager;

import core.Element;
import core.NullElem;

import java.beans.MethodDescriptor;
import java.lang.reflect.Method;
import java.util.Enumeration;

import logging.Severity;
import logging.log;

public final
class EventConnectionImpl implements EventConnection {

	private String _name;
	private EventElementCollection _eventSources;
	private EventElementCollection _eventSinks;
	private EventElementCollection _eventTypes;
	private Statement _inputFilter = null;
	private OutputFilter _outputFilter = null;
	private EventDistributer _eventDistributer;
	private Method _eventSinkMethod;

/**
 * Returns false without touching any source when no sinks are left after the access check;
 * otherwise returns true after registering on every source.
 */
public boolean	addConnection() {

	// check user access rights
	    // get 1st event source in collection
	    String sourceName = null;
	    boolean result = true;
	    for(Enumeration sources = _eventSources.enumerate();
	        sources.hasMoreElements(); ) {
		// Only the first element the Hashtable enumeration yields supplies the name for the access
		// check; with no sources the check is skipped.
		EventSourceElementImpl sourceElem =
		        (EventSourceElementImpl)(sources.nextElement());
		sourceName = sourceElem.
				getEventSourceAdapter().
				getAdapterName();
		break;
	    }
	    if (sourceName != null)
	    {
		EventSourceRegistryImpl.
						getRegistry().
						getSourceDescr(sourceName).
						checkAccess(this.getName(), this._eventSinks);
	    }
	    if (_eventSinks.numElements() == 0)
	    {
		log.write("action.connection",
			Severity.INFORMATION,
			"EventConnectionImpl.addConnection() - "+
			 "user has no access to folder");
		return false;
	    }
	    
	    // mark all remaining sinks as in use
	    for(Enumeration sinks = _eventSinks.enumerate();
		sinks.hasMoreElements(); ) {
		((EventSinkElement)(sinks.nextElement())).setInUse(true);
	    }
	    // Registration holds the monitor of the current sources collection, the same object that
	    // removeConnection and setEventSources lock.
	    synchronized(_eventSources) {
		log.write("action.connection",
			Severity.INFORMATION,
			"EventConnectionImpl.addConnection()");
			_eventSources.accept(
			   new EventSourceElementVisitorAdd(this));
	    }
	    return result;
	
}

/**
 * Each source disables this connection's event types and drops it as a listener. The sources are
 * then replaced by an empty collection, so a later addConnection registers nowhere until
 * setEventSources supplies new ones. Last, the registry stops the input filters keyed by this
 * connection's name.
 */
public void	removeConnection() {
	synchronized(_eventSources) {
				_eventSources.accept(
					   new EventSourceElementVisitorRemove(this));
			_eventSources = null;
			_eventSources = new EventElementCollectionImpl();			
			}	
		// stop the input filters belonging to this connection
		EventSourceRegistryImpl.getRegistry().
				stopFiltersForConnection(getName());
}

public EventElementCollection	 getEventSources() {
	synchronized(_eventSources) {
		return _eventSources;
	}
	
}

public void setEventSources(EventElementCollection eventSources) {
	synchronized(_eventSources) {
		_eventSources = eventSources;
	}
}

public EventElementCollection	 getEventSinks() {
	synchronized(_eventSinks) {
		return _eventSinks;
	}
	
}

public EventElementCollection	 getEventTypes() {
	return _eventTypes;
}

public void setEventTypes(EventElementCollection eventTypes) {
	synchronized(_eventTypes) {
		_eventTypes = eventTypes;
	}
}

public void addListener(EventSinkElement eventSink) {
	synchronized(_eventSinks) {
		_eventSinks.addElement(eventSink);
		// The distributer gets the same collection object back, so the next distribute sees the
		// change.
		_eventDistributer.setEventSinkElements(_eventSinks);
	}
}

public void removeListener(EventSinkElement eventSink) {
	synchronized(_eventSinks) {
		_eventSinks.removeElement(eventSink);
		_eventDistributer.setEventSinkElements(_eventSinks);
	}
}

public String getName() {
	return _name;
}

public String getAdapterName() {
	return _name;
}

/**
 * Enables the event types on a source under the connection's name, then adds the connection as a
 * listener, in that order.
 */
private class EventSourceElementVisitorAdd
    implements EventElementVisitor {
    private EventSinkElement _eventConnection;

    public void
    operation(EventElement element) {
	EventSourceAdapter eventSourceAdapter =
            ((EventSourceElement)element).getEventSourceAdapter();

	synchronized(_eventTypes) {
		eventSourceAdapter.
		enableEventType(_eventTypes, true, 
				_eventConnection.getName());
	}
 		eventSourceAdapter.
 		addListener(_eventConnection);
    }
    public EventSourceElementVisitorAdd(EventSinkElement connection) {
	_eventConnection = connection;
    }
}

/**
 * Mirror of the add visitor: disables the types with false, then removes the listener.
 */
private class EventSourceElementVisitorRemove
    implements EventElementVisitor {
    private EventSinkElement _eventConnection;

    public void
    operation(EventElement element) {
	EventSourceAdapter eventSourceAdapter =
            ((EventSourceElement)element).getEventSourceAdapter();
	
	synchronized(_eventTypes) {
		eventSourceAdapter.
	    		enableEventType(_eventTypes, false,
				_eventConnection.getName());
	}
		eventSourceAdapter.
	    		removeListener(_eventConnection);
    }

    public EventSourceElementVisitorRemove(EventSinkElement connection) {
	_eventConnection = connection;
    }
}

// ---from EventSourceAdapter
public void enableEventType(EventElementCollection eventTypes,
                                 boolean state,
                                 String userRef) {
}
// ---from EventSinkAdapter
public String getUser() {
	return "";
}
public String getUserRef() {
	return "";
}
// ---from EventSinkElement
public boolean isInUse() {
	// No in-use state is kept: this always answers false, and setInUse ignores its argument.
	return false;
}
public void setInUse(boolean inUse) {
}

public MethodDescriptor[] getEventSinkMethods()
   throws NoSuchMethodException {
	MethodDescriptor[] acceptMethod = {
	   new MethodDescriptor(_eventSinkMethod)
	};
	return acceptMethod;
}

/**
 * The connection is its own adapter, so invoking getEventSinkMethod on getEventSinkAdapter calls
 * this object's acceptEvent.
 */
public EventSinkAdapter getEventSinkAdapter() {
	return this;
}

public Method getEventSinkMethod() {
	return _eventSinkMethod;
}

public void acceptEvent(EventAdapterObject eventObj) {
	//find if we have an interest in this event
	EventTypeElementVisitor eventTypeVisitor =
		new EventTypeElementVisitor(eventObj.getEventType());
	// Types are checked under their lock; an empty type collection leaves the event uninteresting,
	// and it is dropped.
	synchronized(_eventTypes) {
		_eventTypes.accept(eventTypeVisitor);
	}
	
	// if we have an interest forward the event if and when it passes our
	//   filters
	if (eventTypeVisitor.isEventOfInterest()) {
		if (_inputFilter == null) {
			distribute(eventObj);
		}
		else {
			// hook into EventSourceRegistry
			String filterName="";
			String connectionName = getName();
			String sourceName =
				   eventObj.getEventSourceAdapter().
				       getName();
			String eventTypeName = eventObj.getEventType().
					getEventTypeName();
			// For connection c1, source Clock and type tick, the filter name is c1.Clock.tick, one
			// name per connection, source and type.
			filterName += (connectionName+"."+sourceName+"."+
				       eventTypeName);
			EventSourceRegistryImpl.getRegistry().
						notifyOrStartFilter(filterName, 
						 this, eventObj, _inputFilter);
		}
	}
}

public void accept(EventElementVisitor visitor) {
}

	/**
	 * The output filter judges the connection's sources and types rather than the event; only a
	 * true result forwards it.
	 */
	public void distribute(EventAdapterObject eventObject) {
		// apply Filter here and if passed..
		if (_outputFilter == null) {
			_eventDistributer.distribute(eventObject);		
		} else if(_outputFilter.
			eval(_eventSources, _eventTypes) == true) {
		_eventDistributer.distribute(eventObject);
		}
	}

public Element externalize() {
	return NullElem.getInstance();
}

public void internalize(Element data) {
}

public Statement  getInputFilter() {
	return	_inputFilter;
}

private class EventTypeElementVisitor
    implements EventElementVisitor {
	private boolean _eventOfInterest = false;
    private EventType _eventType;

    public void
    operation(EventElement element) {
	// The flag is OR-ed, so once any type contains the event type it stays true.
	_eventOfInterest |= ((EventType)element).contains(_eventType);
    }

    public boolean
    isEventOfInterest() {
	return _eventOfInterest;
    }

    public EventTypeElementVisitor(EventType eventType) {
	super();
	_eventType = eventType;
    }
}

public EventConnectionImpl(String name, EventElementCollection eventSources,
		    			EventElementCollection eventSinks, 
					EventElementCollection eventTypes,
					Statement inputFilter,
					OutputFilter outputFilter) {

	Class params[] = { EventAdapterObject.class };
	// An empty name becomes Connection: plus the hash code, e.g. Connection:12345; a null name
	// throws NullPointerException here.
	if (name.equals("")) {
		_name = "Connection:" + hashCode();
	}
	else _name = name;
	_eventSources = eventSources;
	_eventSinks = eventSinks;
	_eventTypes = eventTypes;
	_inputFilter = inputFilter;
	_outputFilter = outputFilter;
	// Lookup and distributer creation share one try, so if acceptEvent were not found, the
	// distributer would stay null as well as the method.
	try {		
		_eventSinkMethod =
			getClass().getMethod(
				"acceptEvent",
			 	params);
		_eventDistributer = new EventDistributerImpl();
		_eventDistributer.setEventSinkElements(_eventSinks);

	}
	catch (NoSuchMethodException ex) {
 			log.write("action", Severity.ERROR,
		      	"EventConnectionImpl() - "+ 
		       "no acceptEvent() method: ", ex);
	}
}

}
