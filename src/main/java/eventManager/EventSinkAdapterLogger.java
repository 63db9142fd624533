/*
 * A sink adapter named Logger whose single sink method, logStatus, prints the source name, event
 * type and event body of each event to standard output.
 */
package eventManager;

import core.ListElem;

import java.beans.MethodDescriptor;
import java.lang.reflect.Method;

import logging.Severity;
import logging.log;

public class EventSinkAdapterLogger implements EventSinkAdapter {

	public String getName() {
		return "Logger";
	}

	public String getUser() {
		return "";
	}

	public String getUserRef() {
		return "";
	}

	public synchronized void logStatus(EventAdapterObject eventObject) {
		try {
			String eventTypeString = eventObject.getEventType().getEventTypeName();
			// The body is the second child of the event object, which must be a ListElem; any
			// failure, such as a bad cast or a missing child, is logged rather than thrown.
			String eventBody = ((ListElem)eventObject.getEventObject()).
						     getChild(1).stringValue();
			String source = eventObject.getEventSourceAdapter().getName();
			System.out.println("\nEventSinkAdapterLogger - " + source + "." +
				eventTypeString + " - " + eventBody);
		}
		catch (Exception e) {
			log.write("action", Severity.ERROR,
				"EventSinkAdapterLogger.logStatus() - exception:", e);
		}
	}

	public MethodDescriptor[] getEventSinkMethods()
		throws NoSuchMethodException {
		Class params[] = { EventAdapterObject.class };
		// The method is looked up by reflection on every call, matching
		// logStatus(EventAdapterObject).
		Method logStatusMethod =
			getClass().getMethod("logStatus", params);
		MethodDescriptor[] sinkMethods = {
			 new MethodDescriptor(logStatusMethod)
		};
		return sinkMethods;
	}
}
