/*
 * Rule operation that reads an event name from its first argument and returns the action service's
 * getEventDataKeys result for it unchanged.
 */
package action.rules;

import action.ActionService;

import core.Element;
import core.ListElem;
import core.OperationElem;

public class AsGetEventDataKeys extends OperationElem {
    public Element eval ( Element env, ListElem args )
    {
	// ( GetEventDataKeys eventName )
	String eventName = args.getChild(0).stringValue();
	Element returnData = ActionService.getActionService().getEventDataKeys(eventName);
	return returnData;
    }

    public AsGetEventDataKeys() {}

    public AsGetEventDataKeys(ListElem args) {}
}
