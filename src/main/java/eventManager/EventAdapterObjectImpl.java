/*
 * Carries one event occurrence from a source adapter to the event manager: the adapter, the proxy
 * used for data lookups, the event type, and an optional event object. getEventData does not store
 * data itself. It asks the proxy, passing the event type name along with the key. externalize
 * flattens the occurrence into a map of strings and elements. The MapElem constructor rebuilds an
 * occurrence from such a map by looking the adapter up in the source registry.
 */
package eventManager;

import core.Element;
import core.MapElem;
import core.NoSuchElementException;
import core.StringElem;

import logging.Severity;
import logging.log;

public class EventAdapterObjectImpl
    implements EventAdapterObject
{
    /**
     * Fields are set only by the constructors and never reassigned afterwards.
     */
    private EventSourceAdapter _eventSourceAdapter;
    private EventSourceProxy _eventSourceProxy;
    private EventType _eventType;
    private Object _eventObject;

    // implementation of EventAdapterObject interface

    public EventSourceAdapter getEventSourceAdapter() {
	return _eventSourceAdapter;
    }

    public EventSourceProxy getEventSourceProxy() {
	return _eventSourceProxy;
    }

    public EventType getEventType() {
	return _eventType;
    }

    /**
     * The proxy keeps event data per event type name, so the type name selects which recorded
     * event the key is read from.
     */
    public String getEventData(String key) {
	return _eventSourceProxy.getEventData(getEventType().getEventTypeName(),key);
    }

    public Object getEventObject() {
	return _eventObject;
    }

    /**
     * externalize the EventAdapterObjectImpl object
     * @return a Map Element that contains all externalized data
     */
    public Element externalize() {

	// The _eventObject is cast to Element below, so it must be an Element or null for this method
	// to succeed.
	MapElem result = new MapElem();

	// save _eventSourceAdapter:
	String eventSourceAdapter = _eventSourceAdapter.getAdapterName() + "." + _eventSourceAdapter.getName();
	result.addChild( "_eventSourceAdapter", new StringElem(eventSourceAdapter) );

	// save _eventSourceProxy:
	String eventSourceProxy = _eventSourceProxy.getProxyName();
	result.addChild( "_eventSourceProxy", new StringElem(eventSourceProxy) );

	// save _eventType:
	MapElem eventType = new MapElem();
	if (_eventType.isCategory())
	    eventType.addChild( "type", new StringElem("category") );
	else
	    eventType.addChild( "type", new StringElem("event") );
	eventType.addChild( "name", new StringElem(_eventType.getEventTypeName()) );
	result.addChild( "_eventType", eventType );

	// save _eventObject:
	result.addChild( "_eventObject", (Element)_eventObject );

	return result;
    }

    // Constructors

    public EventAdapterObjectImpl(
	EventSourceAdapter eventSourceAdapter,
	EventSourceProxy eventSourceProxy,
	EventType eventType
    ) {
	_eventSourceAdapter = eventSourceAdapter;
	_eventSourceProxy = eventSourceProxy;
	_eventType = eventType;
	// This three-argument form leaves the event object null, and externalize then stores a null
	// child.
	_eventObject = null;
    }

    public EventAdapterObjectImpl(
	EventSourceAdapter eventSourceAdapter,
	EventSourceProxy eventSourceProxy,
	EventType eventType,
	Object eventObject
    ) {
	_eventSourceAdapter = eventSourceAdapter;
	_eventSourceProxy = eventSourceProxy;
	_eventType = eventType;
	_eventObject = eventObject;
    }

    public EventAdapterObjectImpl(
	MapElem eventAdapterObjectMapElem
    ) {
	try {
	    // parse _eventSourceAdapter:
	    String eventSourceAdapter = eventAdapterObjectMapElem.getChild( "_eventSourceAdapter" )
		.stringValue();
	    EventSourceElement eventSourceElement = EventSourceRegistryImpl.getRegistry()
		.getSourceElement(eventSourceAdapter, false);
	    _eventSourceAdapter = eventSourceElement.getEventSourceAdapter();
	    _eventSourceProxy = eventSourceElement.getEventSourceProxy();

	    // parse _eventType:
	    MapElem eventType = (MapElem)eventAdapterObjectMapElem.getChild( "_eventType" );
	    String type = eventType.getChild("type").stringValue();
	    String name = eventType.getChild("name").stringValue();
	    // Any type other than "category" falls back to EventTypeImpl.
	    if (type.equals( "category" ))
		_eventType = new EventTypeCategory( name );
	    else
		_eventType = new EventTypeImpl( name );

	    // parse _eventObject:
	    _eventObject = eventAdapterObjectMapElem.getChild( "_eventObject" );

	} catch (NoSuchElementException e) {
	    // The object is still built. Fields assigned before the missing child keep their values,
	    // and the rest stay null.
	    log.write( "action.persist", Severity.ERROR,
		       "EventAdapterObjectImpl.EventAdapterObjectImpl(MapElem) - " + 
		       "child missing from MapElem: ", e);
	}

    }



};
