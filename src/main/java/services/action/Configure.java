/*
 * Action operation that reads or writes a named entry in the service data of the given context.
 * The first parameter selects "Get" or "Set", and the second carries a record with "name" and, for
 * Set, "data".
 */
package services.action;

import core.Element;
import core.ListElem;
import core.NoSuchElementException;
import core.NullElem;
import core.ObjectStoreException;
import core.OperationElem;

import logging.Severity;
import logging.log;

public class Configure extends OperationElem {

	private static final String LoggingId = "services.action";
	private static final String MsgGet = "Action Configure: get()- ";
	private static final String MsgSet = "Action Configure: set()- ";

	public Element eval(Element theContext, ListElem theParameters) throws ObjectStoreException {
		// removeChild takes the method name off the caller's list, so the record then sits at
		// index 0; when none follows, parameters stays null.
		String method = theParameters.removeChild(0).stringValue();
		Element parameters = null;
		try {
			parameters = theParameters.getChild(0);
		}
		catch (NoSuchElementException e) {}

		if (method.equals("Get")) {
			return get(theContext, parameters);
		}
		else if (method.equals("Set")) {
			return set(theContext, parameters);
		}
		else
			return NullElem.getInstance();
	}

	private Element get(Element context, Element parameters) {
		String name = parameters.getChild("name").stringValue();
		log.write(LoggingId, Severity.INFORMATION, MsgGet + name);
		Element serviceData = services.Service.getServiceData(context);
		return serviceData.getChild(name);
	}

	private Element set(Element context, Element parameters) {
		String name = parameters.getChild("name").stringValue();
		Element valueElem = parameters.getChild("data");

		log.write(LoggingId, Severity.INFORMATION, MsgSet + valueElem.print('\n' + name));

		Element serviceData = services.Service.getServiceData(context);
		// Set stores valueElem under the name and returns NullElem, while Get returns the child
		// with that name.
		serviceData.addChild(name, valueElem);
		return NullElem.getInstance();
	}
}
