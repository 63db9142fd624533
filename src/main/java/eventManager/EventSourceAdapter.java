/*
 * The source side of the model: sinks register and unregister here, event types are switched on or
 * off per user reference, and state converts to and from an Element.
 */
package eventManager;

import core.Element;

public
interface EventSourceAdapter {
     public void addListener (EventSinkElement eventSink);
     public void removeListener(EventSinkElement eventSink);
     public String getName();
     public String getAdapterName();
     public void enableEventType(EventElementCollection eventTypes, 
                                 boolean state, String userRef);
    public Element externalize();
    public void internalize(Element data);
}
