/*
 * Delivers an event to each sink in a held collection by reflectively calling the sink's method on
 * its adapter; setEventSinkElements must come first.
 */
package eventManager;

import java.util.Enumeration;

import logging.Severity;
import logging.log;

public
class EventDistributerImpl implements EventDistributer {
	private EventElementCollection _eventSinkElements;

public void setEventSinkElements(EventElementCollection sinkElements) {
	_eventSinkElements = sinkElements;
}

public void distribute(EventAdapterObject eventObject) {
	Object param[] = {eventObject};
	for (Enumeration sinks = _eventSinkElements.enumerate();
		sinks.hasMoreElements();) {
		// Each sink's call is wrapped on its own, so a failing invoke is logged and the remaining
		// sinks still receive the event.
		try{
			EventSinkElement eventSink = (EventSinkElement)(sinks.nextElement());			
			eventSink.getEventSinkMethod().invoke(eventSink.getEventSinkAdapter(), param);
		}
		catch (Exception ex) {
	 			log.write("action", Severity.ERROR,
			      	"EventDistributerImpl.distribute()"+ 
				" - exception on invoke():" + ex.toString());
		}
	}
}
}
