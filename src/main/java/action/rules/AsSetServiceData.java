package action.rules;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.NullElem;
import core.ObjectStore;
import core.OperationElem;

import logging.Severity;
import logging.log;

/**
 * Rule: AsSetServiceData
 * <p>
 * usage: <code><b>AsSetServiceData</b> (
 * <i>key</i>, <i>value</i> ) = <code>""</code></code>
 * <p>
 * Gets the "Action" service from the serviceManager and calls its
 * <code>Configure( "Set", <i>key</i>, <i>value</i> )</code> method.
 * Errors are logged as warnings; the rule always returns a null element.
 */
public class AsSetServiceData extends OperationElem {
	public Element eval(Element env, ListElem args) {
		
		// Both arguments are read before the try block, so a missing argument propagates to the
		// caller instead of being logged as a warning.
		String key = args.getChild(0).stringValue(); 
		String value = args.getChild(1).stringValue();
		try {
			// The service returned by the inner call is the target of Configure; the payload map
			// carries key under "name" and value under "data".
			ObjectStore.callMethod(
			    ObjectStore.callMethod("serviceManager","GetService", 
			    (new ListElem()).add("Action")),
			   "Configure", (new ListElem()).add("Set").add(new MapElem().add("name", key).
			   add("data", value)));
		} catch (Exception e) {
			log.write("action", Severity.WARNING,
				"Error while setting " + key + ": " + e);
		}
		return NullElem.getInstance();
	}

	public AsSetServiceData() {}

	public AsSetServiceData(ListElem args) {}
}
